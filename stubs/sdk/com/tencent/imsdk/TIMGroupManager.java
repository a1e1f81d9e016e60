// Stand-in for the Tencent IM SDK (old TIM API) group manager: groups and memberships kept in the process.
package com.tencent.imsdk;

import com.tencent.imsdk.ext.group.TIMGroupSelfInfo;

import java.util.ArrayList;
import java.util.List;

public class TIMGroupManager {
    private final TIMManager manager;

    TIMGroupManager(TIMManager manager) {
        this.manager = manager;
    }

    /** The group manager of TIMManager.getInstance(). */
    public static TIMGroupManager getInstance() {
        return TIMManager.getInstance().groupManager();
    }

    /** Stand-in only: the group manager of the login context TIMManager.getInstanceById(contextId). */
    public static TIMGroupManager getInstanceById(String contextId) {
        return TIMManager.getInstanceById(contextId).groupManager();
    }

    private String self() {
        String user = manager.getLoginUser();
        return user.isEmpty() ? null : user;
    }

    /**
     * Creates the group with the caller as owner plus the listed members; the group id is the one
     * set on the param, or a generated one. Reports the id.
     */
    public void createGroup(CreateGroupParam param, TIMValueCallBack<String> cb) {
        String self = self();
        if (self == null) {
            IMServer.fail(cb, IMServer.ERR_NOT_LOGGED_IN, "not logged in");
            return;
        }
        if (param == null) {
            IMServer.fail(cb, IMServer.ERR_INVALID_PARAMETERS, "no group param");
            return;
        }
        String id;
        synchronized (IMServer.LOCK) {
            id = param.groupId == null || param.groupId.isEmpty() ? "@TGS#" + IMServer.newId() : param.groupId;
            IMServer.Group existing = IMServer.groups.get(id);
            if (existing != null) {
                boolean mine = self.equals(existing.owner);
                IMServer.fail(cb, mine ? IMServer.ERR_GROUP_ID_IN_USE_BY_SELF : IMServer.ERR_GROUP_ID_IN_USE,
                        "group id already in use: " + id);
                return;
            }
            IMServer.Group group = new IMServer.Group(id, param.type, param.name, self);
            group.members.put(self, new IMServer.Member(IMServer.ROLE_OWNER));
            for (TIMGroupMemberInfo m : param.members) {
                if (m.getUser() != null && !group.members.containsKey(m.getUser())) {
                    group.members.put(m.getUser(), new IMServer.Member(m.getRole()));
                }
            }
            IMServer.groups.put(id, group);
        }
        IMServer.succeed(cb, id);
    }

    /** Joins at once (every group here accepts anyone); joining a group one is already in succeeds. */
    public void applyJoinGroup(String groupId, String reason, TIMCallBack cb) {
        String self = self();
        if (self == null) {
            IMServer.fail(cb, IMServer.ERR_NOT_LOGGED_IN, "not logged in");
            return;
        }
        synchronized (IMServer.LOCK) {
            IMServer.Group group = IMServer.groups.get(groupId);
            if (group == null) {
                IMServer.fail(cb, IMServer.ERR_GROUP_NOT_FOUND, "group not found: " + groupId);
                return;
            }
            // The group's type and add option are ignored here; on the service a Private group
            // takes no join requests, and a Public group may need approval.
            if (!group.members.containsKey(self)) {
                group.members.put(self, new IMServer.Member(IMServer.ROLE_NORMAL));
            }
        }
        IMServer.succeed(cb);
    }

    /** Leaves the group; the owner can leave only an AVChatRoom. */
    public void quitGroup(final String groupId, final TIMCallBack cb) {
        String self = self();
        if (self == null) {
            IMServer.fail(cb, IMServer.ERR_NOT_LOGGED_IN, "not logged in");
            return;
        }
        synchronized (IMServer.LOCK) {
            IMServer.Group group = IMServer.groups.get(groupId);
            if (group == null) {
                IMServer.fail(cb, IMServer.ERR_GROUP_NOT_FOUND, "group not found: " + groupId);
                return;
            }
            if (!group.members.containsKey(self)) {
                IMServer.fail(cb, IMServer.ERR_NO_PERMISSION, "not a member of group " + groupId);
                return;
            }
            if (self.equals(group.owner) && !"AVChatRoom".equals(group.type)) {
                IMServer.fail(cb, IMServer.ERR_OWNER_CANNOT_QUIT, "the owner cannot quit group " + groupId);
                return;
            }
        }
        // after the messages sent before it, as the service takes requests in order
        IMServer.post(new Runnable() {
            @Override
            public void run() {
                synchronized (IMServer.LOCK) {
                    IMServer.Group group = IMServer.groups.get(groupId);
                    if (group != null) {
                        group.members.remove(self);
                    }
                }
                if (cb != null) {
                    cb.onSuccess();
                }
            }
        });
    }

    /** Dissolves the group; only its owner may. */
    public void deleteGroup(final String groupId, final TIMCallBack cb) {
        String self = self();
        if (self == null) {
            IMServer.fail(cb, IMServer.ERR_NOT_LOGGED_IN, "not logged in");
            return;
        }
        synchronized (IMServer.LOCK) {
            IMServer.Group group = IMServer.groups.get(groupId);
            if (group == null) {
                IMServer.fail(cb, IMServer.ERR_GROUP_NOT_FOUND, "group not found: " + groupId);
                return;
            }
            if (!self.equals(group.owner)) {
                IMServer.fail(cb, IMServer.ERR_NO_PERMISSION, "only the owner can delete group " + groupId);
                return;
            }
        }
        // after the messages sent before it, as the service takes requests in order
        IMServer.post(new Runnable() {
            @Override
            public void run() {
                synchronized (IMServer.LOCK) {
                    IMServer.groups.remove(groupId);
                }
                if (cb != null) {
                    cb.onSuccess();
                }
            }
        });
    }

    /** Hands ownership to another member; only the owner may. The old owner stays as a normal member. */
    public void modifyGroupOwner(String groupId, String identifier, TIMCallBack cb) {
        String self = self();
        if (self == null) {
            IMServer.fail(cb, IMServer.ERR_NOT_LOGGED_IN, "not logged in");
            return;
        }
        synchronized (IMServer.LOCK) {
            IMServer.Group group = IMServer.groups.get(groupId);
            if (group == null) {
                IMServer.fail(cb, IMServer.ERR_GROUP_NOT_FOUND, "group not found: " + groupId);
                return;
            }
            IMServer.Member next = group.members.get(identifier);
            if (!self.equals(group.owner) || next == null) {
                IMServer.fail(cb, IMServer.ERR_NO_PERMISSION, "cannot pass ownership of " + groupId + " to " + identifier);
                return;
            }
            IMServer.Member current = group.members.get(self);
            if (current != null) {
                current.role = IMServer.ROLE_NORMAL;
            }
            next.role = IMServer.ROLE_OWNER;
            group.owner = identifier;
        }
        IMServer.succeed(cb);
    }

    /** Sets a member's receive option; only a member's own option can be changed. */
    public void modifyMemberInfo(ModifyMemberInfoParam param, TIMCallBack cb) {
        String self = self();
        if (self == null) {
            IMServer.fail(cb, IMServer.ERR_NOT_LOGGED_IN, "not logged in");
            return;
        }
        synchronized (IMServer.LOCK) {
            IMServer.Group group = IMServer.groups.get(param.groupId);
            if (group == null) {
                IMServer.fail(cb, IMServer.ERR_GROUP_NOT_FOUND, "group not found: " + param.groupId);
                return;
            }
            IMServer.Member member = group.members.get(param.identifier);
            if (member == null || !self.equals(param.identifier)) {
                IMServer.fail(cb, IMServer.ERR_NO_PERMISSION, "cannot modify " + param.identifier + " in " + param.groupId);
                return;
            }
            if (param.receiveMessageOpt != null) {
                member.recvOpt = param.receiveMessageOpt;
            }
        }
        IMServer.succeed(cb);
    }

    public void getSelfInfo(String groupId, TIMValueCallBack<TIMGroupSelfInfo> cb) {
        String self = self();
        if (self == null) {
            IMServer.fail(cb, IMServer.ERR_NOT_LOGGED_IN, "not logged in");
            return;
        }
        TIMGroupSelfInfo info;
        synchronized (IMServer.LOCK) {
            IMServer.Group group = IMServer.groups.get(groupId);
            if (group == null) {
                IMServer.fail(cb, IMServer.ERR_GROUP_NOT_FOUND, "group not found: " + groupId);
                return;
            }
            IMServer.Member member = group.members.get(self);
            if (member == null) {
                IMServer.fail(cb, IMServer.ERR_NO_PERMISSION, "not a member of group " + groupId);
                return;
            }
            info = new TIMGroupSelfInfo(
                    com.tencent.imsdk.ext.group.TIMGroupReceiveMessageOpt.valueOf(member.recvOpt.name()));
        }
        IMServer.succeed(cb, info);
    }

    public static class CreateGroupParam {
        final String type;
        final String name;
        String groupId;
        TIMGroupAddOpt addOption;
        List<TIMGroupMemberInfo> members = new ArrayList<>();

        /** {@code type} is "Public", "Private", "ChatRoom" or "AVChatRoom". */
        public CreateGroupParam(String type, String name) {
            this.type = type;
            this.name = name;
        }

        public String getGroupId() {
            return groupId;
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public TIMGroupAddOpt getAddOption() {
            return addOption;
        }

        public void setAddOption(TIMGroupAddOpt addOption) {
            this.addOption = addOption;
        }

        public List<TIMGroupMemberInfo> getMembers() {
            return members;
        }

        public void setMembers(List<TIMGroupMemberInfo> members) {
            this.members = members == null ? new ArrayList<TIMGroupMemberInfo>() : members;
        }
    }

    public static class ModifyMemberInfoParam {
        final String groupId;
        final String identifier;
        TIMGroupReceiveMessageOpt receiveMessageOpt;

        public ModifyMemberInfoParam(String groupId, String identifier) {
            this.groupId = groupId;
            this.identifier = identifier;
        }

        public void setReceiveMessageOpt(TIMGroupReceiveMessageOpt opt) {
            this.receiveMessageOpt = opt;
        }
    }
}
