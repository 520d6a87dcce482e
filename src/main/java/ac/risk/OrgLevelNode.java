/*
 * Builds a tree of authorization-entry nodes and flattens it into one map per root-to-leaf path.
 * The base node holds a given entry list. Each later level becomes child nodes, one per entry of
 * that level: the entry is the node's master, and the node keeps only the level's entries whose
 * current conflict list does not contain the master. distributeToNextLevel is called once per
 * level after createBaseNode, and getAuthorizationEntryMaps is then called on the base node to
 * merge each path's entries, grouped by authObject_id.
 */
package ac.risk;

import ac.analysis.AuthorizationEntry;

import cn.Log;
import cn.Memory;
import cn.Utils;

import java.util.ArrayList;
import java.util.HashMap;

class OrgLevelNode {

    static final OrgLevelNode[] EMPTYARRAY = new OrgLevelNode[0];

    static OrgLevelNode createBaseNode(final ArrayList<AuthorizationEntry> baseAuths) {
        Log.debug(Memory.statement("Creating base node with " + baseAuths.size() + " auth objects."));
        return new OrgLevelNode(baseAuths);
    }

    /**
     * Makes one node per entry, in list order, so duplicate entries give duplicate nodes;
     * distributeToNextLevel removes duplicates before calling this.
     */
    static OrgLevelNode[] createLevelNodes(final ArrayList<AuthorizationEntry> orgLevelEntries) {
        final var nodes = new ArrayList<OrgLevelNode>();
        for (final var ae : orgLevelEntries) {
            nodes.add(new OrgLevelNode(ae, orgLevelEntries));
        }
        return nodes.toArray(EMPTYARRAY);
    }

    /**
     * Stays null until a non-empty level reaches this node; getAuthorizationEntryMaps treats null
     * as a leaf.
     */
    private OrgLevelNode[] childNodes = null;
    /**
     * Null only for the base node, so toString falls back to a fixed label and
     * distributeToNextLevel reads it only on children.
     */
    private final AuthorizationEntry masterEntry;
    private final ArrayList<AuthorizationEntry> authorizationEntries;

    private OrgLevelNode(final ArrayList<AuthorizationEntry> baseAuthorizationEntries) {
        masterEntry = null;
        authorizationEntries = baseAuthorizationEntries;
    }

    private OrgLevelNode(final AuthorizationEntry masterEntry, final ArrayList<AuthorizationEntry> orgLevelEntries) {
        this.masterEntry = masterEntry;
        authorizationEntries = new ArrayList<>();
        for (final var ae : orgLevelEntries) {
            if (!ae.currentConflictingOrgLevelEntries.contains(masterEntry)) {
                authorizationEntries.add(ae);
            } else {
                if (Log.isDebug())
                    Log.debug(Memory.statement("OrgLevelNode NOT adding conflicting entry " + masterEntry.toString() + " conflicting entry: " + ae.toString()));
            }

        }
    }

    /**
     * Removes duplicates from levelData in place, so the caller's list changes. A node with no
     * children takes a non-empty level as its children and stays a leaf for an empty one;
     * otherwise the level goes down only into children whose master has no conflict with any
     * entry of the level.
     */
    static void distributeToNextLevel(final OrgLevelNode baseNode, final ArrayList<AuthorizationEntry> levelData,
            final String identifier) {
        Utils.uniquefyArrayList(levelData);
        if (baseNode.childNodes == null) {
            if (levelData.size() > 0)
                baseNode.childNodes = createLevelNodes(levelData);
        } else {
            for (final var childNode : baseNode.childNodes) {
                var canDistribute = true;
                // A child is skipped when any entry listed as conflicting with its master is in
                // the new level; its subtree then stays as it is, and the level is absent from
                // those paths.
                for (final var ae : childNode.masterEntry.currentConflictingOrgLevelEntries) {
                    if (levelData.contains(ae)) {
                        canDistribute = false;
                    }
                }
                if (canDistribute)
                    distributeToNextLevel(childNode, levelData, identifier);
            }
        }
    }

    /**
     * Returns one map per leaf below this node, with each ancestor's entries added to the leaf
     * maps. An existing object id list gets only the entries it lacks, and a missing id gets the
     * ancestor's list. Example: a base with A (object 1) and children X with B (1) and C (2), and
     * leaf Y with D (3), gives {1:[B,A], 2:[C]} and {3:[D], 1:[A]}.
     */
    ArrayList<HashMap<Integer, ArrayList<AuthorizationEntry>>> getAuthorizationEntryMaps() {
        final var map = new ArrayList<HashMap<Integer, ArrayList<AuthorizationEntry>>>();
        final var nodeMap = mapAuthorizationEntries();
        // leaf node: return its own map
        if (childNodes == null) {
            map.add(nodeMap);
            return map;
        }
        // if not last node then dive one layer deeper and merge the returned maps
        for (final var oln : childNodes) {
            final var childMaps = oln.getAuthorizationEntryMaps();
            for (final var childMap : childMaps)
                for (final var entry_object_id : nodeMap.keySet())
                    if (childMap.containsKey(entry_object_id))
                        for (final var ae : nodeMap.get(entry_object_id))
                            if (!childMap.get(entry_object_id).contains(ae))
                                childMap.get(entry_object_id).add(ae);
                            else
                                ;
                    else
                        childMap.put(entry_object_id, nodeMap.get(entry_object_id));
            // add childMaps to map
            map.addAll(childMaps);
        }
        return map;
    }

    /**
     * Groups this node's entries by authObject_id, keeping their order; a new map is built on
     * every call, so the caller may change it.
     */
    private HashMap<Integer, ArrayList<AuthorizationEntry>> mapAuthorizationEntries() {
        final var nodeMap = new HashMap<Integer, ArrayList<AuthorizationEntry>>();
        for (final var ae : authorizationEntries) {
            if (!nodeMap.containsKey(ae.authObject_id))
                nodeMap.put(ae.authObject_id, new ArrayList<>());
            nodeMap.get(ae.authObject_id).add(ae);
        }
        return nodeMap;
    }

    @Override
    public String toString() {
        return masterEntry == null ? "BaseNode" : masterEntry.toString();
    }
}
