/*
 * Produces a usage report whose rows depend on the "group" parameter. With "b" there is one row
 * per user, tcode, program and type, with "u" one row per user, and with "t" one row per tcode.
 * The constructor runs the grouped SQL from getStatement through readUsage into a Usage object.
 * populateRows then walks its records and appends optional mapping, user, assignment and role
 * columns. Role lookups go through getUserRoles, which keeps the last user's direct roles in
 * static state and reuses one prepared statement, so it and getAssigningRoles share data across
 * calls.
 */
package um.report;

import cn.DB;
import cn.Log;
import cn.Memory;
import cn.Role;
import cn.SapUser;
import cn.Tcode;
import cn.Utils;
import cn.fendalix.CSVline;
import cn.rallalin.Task;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import um.Usage;
import um.UsageMapping;
import um.UsageRecord;
import um.UsageRole;

class UsageOnly extends Report {

   UsageOnly(Task task, Parameters params) {
      super(task, params);
      Log.log("Loading usage data.");
      // Usage is loaded here in the constructor, so the query runs before any headers or rows are
      // produced.
      usage = readUsage();
      
      // Mapping is bound to this system and client only when mapping columns are requested;
      // populateRows relies on this before calling UsageMapping.getMapping.
      if (params.getBoolean("addUsageMapping")) {
         Log.log("Preping usage mapping.");
         UsageMapping.setSystemClient(params.system, params.client);
      }
      
      
   }
   
   @Override
   protected ArrayList<String> createHeaders() {
      ArrayList<String> line = new ArrayList<String>();
      
      // The header set must match the per-record group columns in populateRows. An unknown group
      // adds no group headers.
      switch (params.getString("group")) {
         case "b" : {
            line.add(translator.getText("User"));
            line.add(translator.getText("Tcode"));
            line.add(translator.getText("Program"));
            line.add(translator.getText("Type"));
            if (params.getBoolean("addUsageMappingType"))   line.add(translator.getText("Type description"));
            line.add(translator.getText("Days used"));
            if (params.getBoolean("addUsageMapping")) {
               line.add(translator.getText("Mapped transaction"));
               line.add(translator.getText("Mapped program"));
               line.add(translator.getText("Mapped type"));
            }
            break; 
         }
         case "u" : {
            line.add(translator.getText("User"));
            line.add(translator.getText("Tcodes used"));
            break; 
         }
         case "t" : {
            line.add(translator.getText("Tcode"));
            line.add(translator.getText("Program"));
            line.add(translator.getText("Type"));
            if (params.getBoolean("addUsageMappingType"))   line.add(translator.getText("Type description"));
            line.add(translator.getText("Users who have used tcode"));
            if (params.getBoolean("addUsageMapping")) {
               line.add(translator.getText("Mapped transaction"));
               line.add(translator.getText("Mapped program"));
               line.add(translator.getText("Mapped type"));
            }
            break;
         }
      }
      
      return line;
   }
   
   
   @Override
   protected boolean populateRows(CSVline line) {
      String group = params.getString("group");
      
      int numberOfRecords = usage.getUsageArray().length;
      // Progress is reported whenever counter is a multiple of the value derived from the record
      // count and 25; with no records the loop never evaluates the modulo.
      int tellPoint = Utils.ceilDivider(numberOfRecords, 25);
      int counter = 0;
      
      String maxOutput = numberOfRecords + "";
      UsageRole[] assigningRoles = UsageRole.EMPTY_ROLEARRAY;
            

      // After the group columns, each record adds its usage count. Its meaning comes from
      // getStatement: distinct days for "b", distinct tcodes for "u", and distinct users for "t".
      for (UsageRecord ur : usage.getUsageArray()) {
         
         // Group specifics
         switch (group) {
            case "b" : {
               line.add(ur.getUser());
               line.add(ur.getTcode());
               line.add(ur.getProgram());
               line.add(ur.getType());
               if (params.getBoolean("addUsageMappingType"))   line.add(usage.getTypeDescription(ur.getType()));
               break; 
            }
            case "u" : {
               line.add(ur.getUser());
               break; 
            }
            case "t" : {
               line.add(ur.getTcode());
               line.add(ur.getProgram());
               line.add(ur.getType());
               if (params.getBoolean("addUsageMappingType"))   line.add(usage.getTypeDescription(ur.getType()));
               break;
            }
         }
         
         // both the same for all
         line.add("" + ur.getUsage());
         
         // Mapping is looked up by tcode, program and type, which the "u" group does not output,
         // so it is skipped there.
         if (params.getBoolean("addUsageMapping") && !group.equals("u")) {
            UsageMapping mapping = UsageMapping.getMapping(ur.getTcode(), ur.getProgram(), ur.getType());
            line.add(mapping.mapped_transaction);
            line.add(mapping.mapped_program);
            line.add(mapping.mapped_type);
         }
         
         if (params.getBoolean("addMonthOfLastUsage"))   line.add(ur.getLast_used().toString());
         if (params.getBoolean("addTcodeDesc"))          line.add(Tcode.getById(ur.getTcode_id()).description);
         
         // A SapUser is built from the record's user name for the per-user columns and the role
         // lookups that follow.
         SapUser user = new SapUser(ur.getUser(), params.system, params.client);
         
         Report.addUserInformation(params, line, user, translator);
         
         if (params.getBoolean("addAssignmentIndicator")) {
            line.add(isTcodeAssigned(user, ur.getTcode()) ? translator.getText("Yes") : translator.getText("No"));
         }
         
         if (params.getBoolean("addAssigningRoles")) {
            // Records without a tcode get no assigning roles rather than a role search.
            assigningRoles = ur.getTcode() == null ? UsageRole.EMPTY_ROLEARRAY : getAssigningRoles(user, ur.getTcode());
            // Split mode puts all assigning role names into one comma-separated cell and writes a
            // single line for the record.
            if (params.getBoolean("addAssigningRolesSplit")) {
               if (assigningRoles.length > 0) {
                  ArrayList<String> roleNames = new ArrayList<String>();
                  for (Role assigningRole : assigningRoles) {
                     roleNames.add(assigningRole.name);
                  }
                  line.add(String.join(", ", roleNames.toArray(Utils.EMPTYSTRINGARRAY)));
               } else {
                  line.add("");
               }
               line.write();
               
            } else {
               if (assigningRoles.length > 0) {
                  // Otherwise write() is called once per assigning role, so a record with three
                  // such roles produces three written lines, each ending in that role's name and
                  // its enabled detail cells.
                  line.start();
                  for (UsageRole assigningRole : assigningRoles) {
                     line.add(assigningRole.name);
                     if (params.getBoolean("addAssigningRolesDescription"))    line.add(assigningRole.description);
                     if (params.getBoolean("addAssigningRolesSapStar"))        line.add(assigningRole.getSapStarLicense(translator));
                     if (params.getBoolean("addAssigningRolesLicense"))        line.add(assigningRole.getLicenseCategoryName());
                     if (params.getBoolean("addAssigningRolesAlternatives"))   line.add(getAlternativeRoles(user, ur.getTcode()));
                     line.write();
                     line.reset();
                  }
                  line.clear();
                  
               } else {
                  // With no assigning roles, a blank cell is added for each enabled role column so
                  // the row has the same width as rows that do have roles.
                  line.add("");
                  if (params.getBoolean("addAssigningRolesDescription"))    line.add("");
                  if (params.getBoolean("addAssigningRolesSapStar"))        line.add("");
                  if (params.getBoolean("addAssigningRolesLicense"))        line.add("");
                  if (params.getBoolean("addAssigningRolesAlternatives"))   line.add(getAlternativeRoles(user, ur.getTcode()));
                  line.write();
               }
            }
         } else {
            // Without assigning-role columns, the alternatives column can still be added on its
            // own before the single write.
            if (params.getBoolean("addAssigningRolesAlternatives")) { line.add(getAlternativeRoles(user, ur.getTcode())); }

            line.write();
         }
         
         
         
         counter++;
         if (counter % tellPoint == 0) {
            String s = translator.getText("Writing {1} of {2}", new String[] { "" + counter, maxOutput});
            Log.log(Memory.statement(s));
            task.setStatusDetails(s);
         }
      }
      
      return true;
   }
   
   

   /**
    * When the usage table is missing, an empty Usage for the same system, client and dates is
    * returned instead, so populateRows still has an object to iterate.
    */
   protected Usage readUsage() {
      String table = Usage.getUsageTable(params.system, params.client);
      
      if (DB.isTable(table)) {
         String sql = getStatement(table);
         return Usage.getUsageFromStatement(sql, params.system, params.client,params.getFromDate(),  params.getToDate());
      } else {
         Log.log("NO USAGE EXISTS for " + params.system + " / " + params.client + ". Table does not exist " + table);
         return Usage.getInstance(params.system, params.client, params.getFromDate(), params.getToDate());
      }
   }



   /**
    * Builds the grouped MySQL query, so the "usage" column and the GROUP BY clause must both
    * follow the same group value. For example, "t" counts distinct users per tcode.
    */
   private String getStatement(String table) {
      StringBuilder sql = new StringBuilder("SELECT MAX(date) AS last_used, ");
      
      switch (params.getString("group")) {
         case "b" : {
            sql.append("COUNT(DISTINCT(usagetable.date)) AS `usage`, ");
            break; 
         }
         case "u" : {
            sql.append("COUNT(DISTINCT(usagetable.tcode)) AS `usage`, ");
            break; 
         }
         case "t" : {
            sql.append("COUNT(DISTINCT(usagetable.user)) AS `usage`, ");
            break; 
         }
         // An unknown group yields a constant 0 usage and no GROUP BY clause.
         default : {
            sql.append("0 AS `usage`, ");
            break;
         }
      }
      sql.append("usagetable.* FROM `" + table + "` AS usagetable \n");
      
      // joins for selection
      if (!Utils.isEmpty(user_ids) || !Utils.isEmpty(userGroups) || params.excludeUsersExpired() || params.excludeUsersLocked()) {
         // um_user is joined as u only when an id, group, expiry or lock selection is set, and
         // only rows not marked deleted for this system and client are matched.
         sql.append("LEFT JOIN um_user AS u ON u.user = usagetable.user AND u.um_delete = 0 AND u.system = '" + params.system + "' AND u.client = '" + params.client + "'\n");
      }
      
      // um_tcode is joined only when tcode ids are selected; the ut.id filter below depends on
      // this join.
      if (!Utils.isEmpty(tcode_ids)) {
         sql.append("LEFT JOIN um_tcode AS ut ON ut.tcode = usagetable.tcode AND ut.um_delete = 0 AND ut.system = '" + params.system + "' AND ut.client = '" + params.client + "'\n");
         
      }
      
      // Zero dates are always excluded, so later clauses can all start with AND.
      sql.append("WHERE `date` <> '0000-00-00'\n");
      
      if (params.getFromDate() != null) {
         sql.append("AND `date` >= '" + params.getFromDate() + "'\n");
      }
      
      if (params.getToDate() != null) {
         sql.append("AND `date` <= '" + params.getToDate() + "'\n");
      }
      
      // selections
      if (!Utils.isEmpty(tcode_ids)) {
         sql.append("AND ut.id IN (" + Utils.toQuotedString(tcode_ids) + ")\n");
      }
      
      // User id, group, expiry and lock conditions are appended by Report.sqlAddUserSelections
      // after the date and tcode filters.
      sqlAddUserSelections(sql, this);
      
      // group by and order by
      switch (params.getString("group")) {
         // Inside each grouping, user or tcode order is ascending with the latest usage first.
         case "b" : {
            sql.append("GROUP BY `user`, `tcode`, `program`, `type` ORDER BY `user` ASC, `tcode` ASC, last_used DESC\n");
            break; 
         }
         case "u" : {
            sql.append("GROUP BY `user` ORDER BY `user` ASC, last_used DESC\n");
            break; 
         }
         case "t" : {
            sql.append("GROUP BY `tcode` ORDER BY `tcode` ASC, last_used DESC\n");
            break;
         }
      }
      
      // Excel output is capped at 1048576 rows, the sheet row limit, when no limit is set or the
      // limit is above 1,000,000. For example, Excel with limit 0 gives LIMIT 1048576, Excel with
      // limit 500 gives LIMIT 500, and non-Excel with limit 0 gives no LIMIT.
      if (params.isExcel() && (params.getLimit() == 0 || params.getLimit() > 1000000)) {
         sql.append("LIMIT 1048576;");
      } else if (params.getLimit() > 0) {
         sql.append("LIMIT " + params.getLimit() + ";");
      }
      
      Log.log("Usage statement:\n" + sql.toString());
      
      return sql.toString();
   }
   
   /**
    * One list reused by every getAssigningRoles call and cleared at its start.
    */
   private static final ArrayList<UsageRole> assigningRoles = new ArrayList<>();
   /**
    * Filters the user's direct roles down to those containing the tcode, and returns them as an
    * array so the shared list can be cleared on the next call.
    */
   private static UsageRole[] getAssigningRoles(SapUser user, String tcode) {
      assigningRoles.clear();
      
      for (UsageRole role : getUserRoles(user)) {
         if (role.hasTcode(tcode)) {
            assigningRoles.add(role);
         }
      }
      
      return assigningRoles.toArray(UsageRole.EMPTY_ROLEARRAY);
   }
   
   /**
    * Stops at the first direct role containing the tcode; a user with no loaded roles yields
    * false.
    */
   private static boolean isTcodeAssigned(SapUser user, String tcode) {
      for (UsageRole role : getUserRoles(user)) {
         if (role.hasTcode(tcode)) {
            return true;
         }
      }
      return false;
   }
   
   /**
    * Holds the direct roles of currentUser; all callers get this same list, so it changes whenever
    * a different user is requested.
    */
   private static final ArrayList<UsageRole> currentRoles = new ArrayList<>();
   private static SapUser currentUser = null;
   private static PreparedStatement PS_load_roles = null;
   
   private static ArrayList<UsageRole> getUserRoles(SapUser user) {
      // The cache check compares object references, so only the very same SapUser instance reuses
      // the loaded roles.
      if (currentUser != user) {
         currentRoles.clear();
         
         // Prepared lazily on first use and reused for every later user.
         if (PS_load_roles == null) { PS_load_roles = DB.prepareStatement("SELECT id, `role`, `description`, `type`, `system`, `client`, `license_category_id` FROM um_role WHERE id IN ("
               + "\tSELECT role_id FROM um_user_role WHERE user_id = ? AND `direct` = 1"
               + ");"); }
         
         // Users without a positive id get an empty role list without a query.
         if (user.getId() > 0) {
            try {
               PS_load_roles.setInt(1, user.getId());
               ResultSet rs = PS_load_roles.executeQuery();
               while (rs.next()) {
                  UsageRole role = new UsageRole(rs.getInt(1), rs.getString(2), rs.getString(3), Role.isComposite(rs.getString(4)), rs.getString(5), rs.getString(6), rs.getInt(7));
                  currentRoles.add(role);
               }
               rs.close();
            } catch (Exception e) {
               Log.log("UsageRole failed at getUserRoles().");
               Log.logException(e);
            }
         }
         // The user is recorded even after a failed or skipped load, so repeat calls for that
         // object return whatever was loaded.
         currentUser = user;
      }
      
      return currentRoles;
   }
}
