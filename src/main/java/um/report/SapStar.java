/*
 * Writes one CSV row per selected user comparing the SAP Star license step stored for that user
 * with a step worked out from recorded transaction usage. populateRows first builds a usage query
 * with getUsageStatement and loads it into a Usage object. For each user it then reads the stored
 * step and roles from um_dash_star_user and derives the usage step with getUsageSapStarStep. Both
 * steps are turned into text by SapStarLicense, and progress is reported to the task as rows are
 * written.
 */
package um.report;

import cn.DB;
import cn.Log;
import cn.Memory;
import cn.SapStarLicense;
import cn.SapUser;
import cn.Tcode;
import cn.Utils;
import cn.fendalix.CSVline;
import cn.rallalin.Task;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.apache.commons.collections4.CollectionUtils;

import um.Usage;
import um.UsageRole;

class SapStar extends Report {

   /**
    * Prepared again on every populateRows call and shared by all users in that run; only the user
    * id parameter changes between executions.
    */
   private static PreparedStatement currentLicenseRoles;
   
   SapStar(Task task, Parameters params) {
      super(task, params);
   }
   
   @Override
   protected boolean populateRows(CSVline line) {
      String statement = getUsageStatement();
      Log.log("um.report.SapStar getting data.\n" + statement);
      
      
      // A null statement means the usage table is missing, so no rows are written and the method
      // still reports success.
      if (!Utils.isEmpty(statement)) {
         Usage usage = Usage.getUsageFromStatement(statement, params.system, params.client, params.getFromDate(), params.getToDate());
         
         
         // Column 1 is the stored step and column 2 the stored roles text; both are read by index
         // below.
         currentLicenseRoles = DB.prepareStatement("SELECT step, roles FROM um_dash_star_user WHERE user_id = ?;");
         
         // These ids come from the parameters, and the loop writes exactly one row for each of
         // them.
         int[] user_ids = params.getUserIdsFromParams();
         
         int numberOfRows = user_ids.length;
         Log.log("um.report.SapStar populateRows found " + numberOfRows + " users to check.");
         // Progress is pushed whenever counter is a multiple of tellPoint, which is derived from
         // the row count and 25. The loop body does not run for zero users, so the modulo is never
         // reached in that case.
         int tellPoint = Utils.ceilDivider(numberOfRows, 25);
         int counter = 0;
         
         for (int user_id : user_ids) {
            SapUser user = SapUser.getById(user_id);
            
            line.add(user.getUserName());
            try {
               currentLicenseRoles.setInt(1, user_id);
               ResultSet rs = currentLicenseRoles.executeQuery();
               
               // With a stored row, the columns are the stored license, the license derived from
               // usage, and the stored roles.
               if (rs.next()) {
                  line.add(SapStarLicense.getLicenseText(params.system, params.client, rs.getInt(1), translator)); 
                  line.add(SapStarLicense.getLicenseText(params.system, params.client, getUsageSapStarStep(user, usage), translator)); 
                  line.add(rs.getString(2)); 
               } else {
                  // Without a stored row, the stored license and roles cells stay blank, but the
                  // usage-derived license is still computed so the columns stay aligned.
                  line.add("");
                  line.add(SapStarLicense.getLicenseText(params.system, params.client, getUsageSapStarStep(user, usage), translator));
                  line.add("");
               }
               
            } catch (Exception e) {
               Log.log("SapStar failed to load user license info for user id " + user_id);
               Log.logException(e);
            }
            
            // Optional user columns follow the four fixed ones in this fixed order, each switched
            // on by its own boolean parameter.
            if (params.getBoolean("addGroup")) { line.add(user.getUserGroup()); }
            
            if (params.getBoolean("addName")) { line.add(user.getName()); }
            
            if (params.getBoolean("addEmail")) { line.add(user.getEmail()); }
            
            if (params.getBoolean("addALic")) { line.add(user.getSU01License()); }
            
            if (params.getBoolean("addLock")) { line.add(user.isLocked() ? translator.getText("Yes") : translator.getText("No"));  }
               
            line.write();
            
            counter++;
            if (counter % tellPoint == 0) {
               String s = translator.getText("Writing {1} of {2}", new String[] { "" + counter, "" + numberOfRows});
               Log.log(Memory.statement(s));
               task.setStatusDetails(s);
            }
         }
         // Reports the final count once more, because the last in-loop update only fires on a
         // multiple of tellPoint.
         String s = translator.getText("Writing {1} of {2}", new String[] { "" + counter, "" + numberOfRows});
         Log.log(Memory.statement(s));
         task.setStatusDetails(s);
         
         Log.log("um.report.SapStar data insertion done.");
      }
      
      return true;
   }

   
   
   /**
    * Returns -1 when the user has no usage. Otherwise it takes the smallest positive step among
    * the user's roles that contain at least one tcode the user has used. For example, matching
    * roles with steps 5, 3 and 0 in that order give 5, then 3, then 3 kept, because 0 is not
    * positive. If the only matches are non-positive, the last such step is returned.
    */
   private static int getUsageSapStarStep(SapUser user, Usage usage) {
      int step = -1;
      
      if (usage.isUsedUser(user.getId())) {
         UsageRole[] roles = UsageRole.getRolesForUser(user);
         ArrayList<Tcode> tcodesUsed = usage.getTcodesUsedByUser(user.getId());
         
         for (UsageRole role : roles) {
            ArrayList<Tcode> tcodesInRole = role.getUMTcodes();
            boolean usedTcodesInRole = CollectionUtils.intersection(tcodesInRole, tcodesUsed).size() > 0;
            
            if (usedTcodesInRole) {
               // A candidate replaces the current value when it is a smaller positive step, or
               // when no positive step has been found yet.
               if ((role.getSapStarStep() < step && role.getSapStarStep() > 0) || step <= 0) {
                  step = role.getSapStarStep();
               }
            }
            
         }
      }
      
      return step;
   }
   
   @Override
   protected ArrayList<String> createHeaders() {
      ArrayList<String> headers = new ArrayList<String>();
      
      headers.add(translator.getText("Username"));
      headers.add(translator.getText("SAP Star license"));
      headers.add(translator.getText("SAP Star license usage"));
      headers.add(translator.getText("SAP Star license roles"));
      
      
      return headers;
   }

   
   
   private String getUsageStatement() {
      Log.log("um.report.SapStar building statement.");
      
      String table = Usage.getUsageTable(params.system, params.client);
      String statement = null;
      
      // Usage counts the distinct dates per user and tcode. Empty tcodes, tcodes listed in
      // um_service or um_start for this system and client, and zero dates are left out.
      if (DB.isTable(table)) {
         statement = "SELECT COUNT(DISTINCT(`date`)) AS `usage`, MAX(date) AS last_used, t.* \n";
         statement += "FROM `" + table + "` AS t \n";
         statement += "LEFT JOIN um_user ON \tum_user.user = t.user AND um_user.system = '" + params.system + "' AND um_user.client = " + params.client + "\n";
         statement += "WHERE \n";
         statement += "\t`tcode` <> '' AND "
               + "\t`tcode` NOT IN (SELECT service FROM um_service WHERE `system` = '" + params.system + "' AND `client` = '" + params.client + "') AND "
               + "\t`tcode` NOT IN (SELECT `start` FROM um_start WHERE `system` = '" + params.system + "' AND `client` = '" + params.client + "') AND "
               + "\t`date` <> '0000-00-00' ";
         
         // An explicit user id list replaces the expiry and lock filters, which apply only when no
         // ids are given.
         if (user_ids.length > 0) {
            statement += "AND um_user.id IN (" + Utils.toQuotedString(user_ids) + ") \n"; 
            
         } else {
            if (params.excludeUsersExpired()) {
               // A NULL or zero valid_to counts as never expiring.
               statement += "AND (um_user.valid_to IS NULL OR um_user.valid_to >= CURDATE() OR um_user.valid_to = '0000-00-00') \n";
            }
            
            if (params.excludeUsersLocked()) {
               // Users with no lock value are treated as 'U' and kept; only 'L' is excluded.
               statement += "AND IFNULL(um_user.locked, 'U') <> 'L' \n";
            }
         }
         
         if (params.getFromDate() != null) {
            statement += "AND `date` >= '" + params.getFromDate() + "' \n";
         }
         
         if (params.getToDate() != null) {
            statement += "AND `date` <= '" + params.getToDate() + "' \n";
         }
         
         // One result row per user and tcode, with each user's most recently used tcodes first.
         statement += "GROUP BY user, tcode ORDER BY t.user, last_used DESC \n";
         
         return statement;
         
      } else {
         // Returning null makes populateRows skip all output.
         Log.log(table + " does not exist. There is no data to get.");
         return null;
      }
      
      
   }
}
