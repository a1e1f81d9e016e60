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

    /**
     * Sends a custom message (the payload) into the group as {@code sender} (the service's admin
     * account needs no membership); every other member gets it on the main thread.
     */
    public static void sendCustom(final String groupId, final String sender, byte[] payload) {
        final TIMMessage msg = new TIMMessage();
        TIMCustomElem elem = new TIMCustomElem();
        elem.setData(payload);
        msg.addElement(elem);
        IMServer.post(new Runnable() {
            @Override
            public void run() {
                java.util.Map<String, TIMMessage> copies = new java.util.LinkedHashMap<>();
                synchronized (IMServer.LOCK) {
                    IMServer.Group group = IMServer.groups.get(groupId);
                    if (group == null) {
                        return;
                    }
                    msg.attach(sender, IMServer.conv(sender, TIMConversationType.Group, groupId, true), sender, true);
                    for (java.util.Map.Entry<String, IMServer.Member> e : group.members.entrySet()) {
                        if (!e.getKey().equals(sender)) {
                            copies.put(e.getKey(), msg.copyFor(e.getKey(),
                                    IMServer.conv(e.getKey(), TIMConversationType.Group, groupId, true), e.getValue().recvOpt));
                        }
                    }
                }
                for (java.util.Map.Entry<String, TIMMessage> e : copies.entrySet()) {
                    TIMManager.dispatch(e.getKey(), java.util.Collections.singletonList(e.getValue()));
                }
            }
        });
    }

    /** Whether the user is a member of the group (false when there is no such group). */
    public static boolean isMember(String groupId, String member) {
        synchronized (IMServer.LOCK) {
            IMServer.Group group = IMServer.groups.get(groupId);
            return group != null && group.members.containsKey(member);
        }
    }
}
