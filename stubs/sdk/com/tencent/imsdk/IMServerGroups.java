// Stand-in for the IM service's server-side group API (the REST calls an app's backend makes to create groups and add or remove members): not an SDK class.
package com.tencent.imsdk;

import java.util.Collection;

/** The backend stand-in mirrors its chat rooms into the in-process IM groups through these calls. */
public final class IMServerGroups {
    private IMServerGroups() {
    }

    /** Creates (or replaces) the group with its owner and members. */
    public static void create(String groupId, String name, String owner, Collection<String> members) {
        synchronized (IMServer.LOCK) {
            IMServer.Group group = new IMServer.Group(groupId, "Private", name, owner);
            group.members.put(owner, new IMServer.Member(IMServer.ROLE_OWNER));
            IMServer.groups.put(groupId, group);
        }
        addMembers(groupId, members);
    }

    public static void addMembers(String groupId, Collection<String> members) {
        synchronized (IMServer.LOCK) {
            IMServer.Group group = IMServer.groups.get(groupId);
            for (String m : members) {
                if (group != null && !group.members.containsKey(m)) {
                    group.members.put(m, new IMServer.Member(IMServer.ROLE_NORMAL));
                }
            }
        }
    }

    public static void removeMember(String groupId, String member) {
        synchronized (IMServer.LOCK) {
            IMServer.Group group = IMServer.groups.get(groupId);
            if (group != null) {
                group.members.remove(member);
            }
        }
    }

    /** Whether the user is a member of the group (false when there is no such group). */
    public static boolean isMember(String groupId, String member) {
        synchronized (IMServer.LOCK) {
            IMServer.Group group = IMServer.groups.get(groupId);
            return group != null && group.members.containsKey(member);
        }
    }
}
