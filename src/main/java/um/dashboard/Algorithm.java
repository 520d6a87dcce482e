/*
 * Computes role usage figures for one system/client by matching usage records against role
 * assignments: a record counts for a role when its user holds that role and its tcode belongs to
 * that role. Each method reads the records from the given Usage, loops over the role ids from
 * RoleAssignments, and looks up that role's users and tcodes. The methods share no state, so they
 * can be called in any order.
 */
package um.dashboard;

import cn.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

import um.RoleAssignments;
import um.Usage;
import um.UsageRecord;

class Algorithm
{
    /**
     * Count the roles that have been used at least once.
     */
    public static int getUsedRolesCount(String system, String client, Usage usage)
    {
        int roleCount = 0;
        
        UsageRecord[] records = usage.getUsageArray();
        
        // With no records the role loop is skipped and the result is 0.
        if(records != null)
        {
            Log.log("Algorithm.getUsedRolesCount " + records.length + " usage records");

            for(int role_id : RoleAssignments.getRoleIds(system, client))
            {
                // Reset Role Count
                boolean roleShouldBeCounted = true;

                // Looked up once per role and reused across all records, so each role costs one
                // scan of the records.
                int[] users = RoleAssignments.getUsersWithRole(role_id);
                int[] tcodes = RoleAssignments.getTcodesInRole(role_id, system, client);

                for(UsageRecord record : records)
                {
                    if(    (roleShouldBeCounted)
                        && (ArrayUtils.contains(users, record.getUser_id()))
                        && (ArrayUtils.contains(tcodes, record.getTcode_id())) )
                    {
                        // Role used!
                        roleCount++;
                        // The flag makes a role add 1 at most once, however many records match it.
                        // For example, three matching records for one role still give a count of
                        // 1. The scan over the remaining records still runs.
                        roleShouldBeCounted = false;
                    }
                }
            }
        }
        
        return roleCount;
    }
    
    public static int getRoleUsageCount(String system, String client, Usage usage)
    {
        // Used as a set: only the keys matter, and the value is always 1.
        HashMap<String, Integer> allUserRoles = new HashMap<>();

        UsageRecord[] records = usage.getUsageArray();
        
        if(records != null)
        {
            Log.log("Algorithm.getRoleUsageCount " + records.length + " usage records");

            for(int role_id : RoleAssignments.getRoleIds(system, client))
            {
                int[] users = RoleAssignments.getUsersWithRole(role_id);
                int[] tcodes = RoleAssignments.getTcodesInRole(role_id, system, client);

                for(UsageRecord record : records)
                {
                    if(    (ArrayUtils.contains(users, record.getUser_id()))
                        && (ArrayUtils.contains(tcodes, record.getTcode_id())) )
                    {
                            // One key per used user-role combination
                            String userRoleKey = record.getUser_id() + "-" + role_id;

                            // For example, user 12 with role 5 gives the key "12-5". Later matches
                            // put the same key again, so each user-role pair is counted once
                            // however many records match it.
                            allUserRoles.put(userRoleKey, 1 );
                    }
                }
            }
        }
        
        // size returns the count of the keys so user-roles
        return allUserRoles.size();
    }

    public static HashMap<Integer, int[]> getUserRoleUsageLazy(String system, String client, Usage usage)
    {
        // Maps each user id to the role ids found for that user. Every user seen in the records
        // gets an entry, even a user with no matching role.
        HashMap<Integer, ArrayList<Integer>> allUserRoles = new HashMap<>();

        UsageRecord[] records = usage.getUsageArray();

        HashMap<Integer, Integer> tcodeCountPerUser = new HashMap<>();

        // Make sure all users included with start with a list of 0 roles
        for(UsageRecord record : records)
        {
            if(!allUserRoles.containsKey(record.getUser_id()))
            {
                allUserRoles.put(record.getUser_id(), new ArrayList<>());
                tcodeCountPerUser.put(record.getUser_id(), 0);
            }

            // A record with tcode_id 0 puts a 0 at the front of the user's list, once per such
            // record. Any other tcode adds 1 to the user's counter instead.
            if(record.getTcode_id() == 0)
            {
                ArrayList<Integer> value = allUserRoles.get(record.getUser_id());
                value.add(0, 0); // the 'tcode_id #0' is always associated with '0 roles'

                allUserRoles.put(record.getUser_id(), value);
            } else {
                int next = tcodeCountPerUser.get(record.getUser_id())+1;

                tcodeCountPerUser.put(record.getUser_id(), next);
            }
        }

        // Take any users who have transactions associated and clear the 0 list
        for(Map.Entry<Integer, Integer> entry : tcodeCountPerUser.entrySet())
        {
            // A user with at least one non-zero tcode record gets a fresh list, which drops the 0
            // placeholders. Users whose records all had tcode 0 keep their zeros.
            if(entry.getValue() > 0)
            {
                allUserRoles.put(entry.getKey(), new ArrayList<>());
            }
        }

        for(int role_id : RoleAssignments.getRoleIds(system, client))
        {
            int[] users = RoleAssignments.getUsersWithRole(role_id);
            int[] tcodes = RoleAssignments.getTcodesInRole(role_id, system, client);

            for (UsageRecord record : records) {
                if (
                  (ArrayUtils.contains(users, record.getUser_id()))
                  &&
                  (ArrayUtils.contains(tcodes, record.getTcode_id()))
                ) {
                    ArrayList<Integer> role_ids = allUserRoles.get(record.getUser_id());
                    // Keeps each role id once per user, even when several of that user's records
                    // match the role.
                    if(!role_ids.contains(role_id)) {
                        role_ids.add(role_id);
                        allUserRoles.put(record.getUser_id(),role_ids);
                    }
                }
            }
        }

        HashMap<Integer, int[]> roleIdsByUser = new HashMap<>();

        for(Map.Entry<Integer, ArrayList<Integer>> entry : allUserRoles.entrySet())
        {
            // Turns each list into an int array, keeping its order.
            roleIdsByUser.put(entry.getKey(), entry.getValue().stream().mapToInt(i -> i).toArray());
        }

        return roleIdsByUser;
    }
}
