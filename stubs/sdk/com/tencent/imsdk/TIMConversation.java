// Stand-in for the Tencent IM SDK (old TIM API) conversation: sends through the in-process store and reads its history.
package com.tencent.imsdk;

import java.util.ArrayList;
import java.util.List;

public class TIMConversation {
    private final TIMManager manager;
    private final String fixedOwner;
    private final TIMConversationType type;
    private final String peer;

    TIMConversation(TIMManager manager, String owner, TIMConversationType type, String peer) {
        this.manager = manager;
        this.fixedOwner = owner == null || owner.isEmpty() ? null : owner;
        this.type = type == null ? TIMConversationType.Invalid : type;
        this.peer = peer == null ? "" : peer;
    }

    /** The user whose conversation this is: fixed when it was opened, else whoever is logged in now. */
    private String owner() {
        if (fixedOwner != null) {
            return fixedOwner;
        }
        if (manager != null) {
            String user = manager.getLoginUser();
            return user.isEmpty() ? null : user;
        }
        return null;
    }

    public TIMConversationType getType() {
        return type;
    }

    public String getPeer() {
        return peer;
    }

    /**
     * Stores the message in this conversation, then (on the main thread) delivers a copy to the
     * peer, or to every other member of the group, and reports the result to {@code cb}. Once the
     * conversation's user is logged out (or forced offline), it is stored as failed (6014).
     */
    public void sendMessage(final TIMMessage msg, final TIMValueCallBack<TIMMessage> cb) {
        final String owner = owner();
        if (msg == null || (type != TIMConversationType.C2C && type != TIMConversationType.Group) || peer.isEmpty()) {
            IMServer.fail(cb, IMServer.ERR_INVALID_PARAMETERS, "invalid message or conversation");
            return;
        }
        if (owner == null || (manager != null && !owner.equals(manager.getLoginUser()))) {
            if (owner != null) {
                synchronized (IMServer.LOCK) {
                    msg.attach(owner, IMServer.conv(owner, type, peer, true), owner, true);
                    msg.setStatus(TIMMessageStatus.SendFail);
                }
            }
            IMServer.fail(cb, IMServer.ERR_NOT_LOGGED_IN, "not logged in");
            return;
        }
        synchronized (IMServer.LOCK) {
            msg.prepareSend();
            msg.attach(owner, IMServer.conv(owner, type, peer, true), owner, true);
            msg.setStatus(TIMMessageStatus.Sending);
        }
        IMServer.post(new Runnable() {
            @Override
            public void run() {
                deliver(owner, msg, cb);
            }
        });
    }

    /**
     * The SDK sends through the IM service's servers, but here each recipient's copy goes straight
     * to TIMManager.dispatch in this process, one message per batch, after cb has heard the
     * result.
     */
    private void deliver(String owner, TIMMessage msg, TIMValueCallBack<TIMMessage> cb) {
        int code = 0;
        String desc = null;
        List<String> recipients = new ArrayList<>();
        List<TIMMessage> copies = new ArrayList<>();
        synchronized (IMServer.LOCK) {
            if (msg.getElementCount() == 0) {
                code = IMServer.ERR_INVALID_PARAMETERS;
                desc = "message has no element";
            } else if (type == TIMConversationType.C2C) {
                if (!peer.equals(owner)) {
                    recipients.add(peer);
                    copies.add(msg.copyFor(peer, IMServer.conv(peer, type, owner, true),
                            TIMGroupReceiveMessageOpt.ReceiveAndNotify));
                }
            } else {
                IMServer.Group group = IMServer.groups.get(peer);
                if (group == null) {
                    code = IMServer.ERR_GROUP_NOT_FOUND;
                    desc = "group not found: " + peer;
                } else if (!group.members.containsKey(owner)) {
                    code = IMServer.ERR_NO_PERMISSION;
                    desc = "not a member of group " + peer;
                } else {
                    for (java.util.Map.Entry<String, IMServer.Member> e : group.members.entrySet()) {
                        String member = e.getKey();
                        if (member.equals(owner)) {
                            continue;
                        }
                        recipients.add(member);
                        copies.add(msg.copyFor(member, IMServer.conv(member, type, peer, true), e.getValue().recvOpt));
                    }
                }
            }
            msg.setStatus(code == 0 ? TIMMessageStatus.SendSucc : TIMMessageStatus.SendFail);
        }
        if (cb != null) {
            if (code == 0) {
                cb.onSuccess(msg);
            } else {
                cb.onError(code, desc);
            }
        }
        for (int i = 0; i < recipients.size(); i++) {
            List<TIMMessage> batch = new ArrayList<>();
            batch.add(copies.get(i));
            TIMManager.dispatch(recipients.get(i), batch);
        }
    }

    /**
     * Up to {@code count} stored messages older than {@code lastMsg} (or the newest ones when it is
     * null), newest first.
     */
    public void getMessage(int count, TIMMessage lastMsg, TIMValueCallBack<List<TIMMessage>> cb) {
        // The SDK's getMessage also pulls roaming history from the server when local messages run
        // short; this stub reads only the in-process store.
        String owner = owner();
        if (owner == null) {
            IMServer.fail(cb, IMServer.ERR_NOT_LOGGED_IN, "not logged in");
            return;
        }
        List<TIMMessage> result = new ArrayList<>();
        synchronized (IMServer.LOCK) {
            IMServer.ConvStore store = IMServer.conv(owner, type, peer, false);
            if (store != null) {
                int start = store.messages.size();
                if (lastMsg != null) {
                    for (int i = 0; i < store.messages.size(); i++) {
                        if (store.messages.get(i).getMsgUniqueId() == lastMsg.getMsgUniqueId()) {
                            start = i;
                            break;
                        }
                    }
                }
                for (int i = start - 1; i >= 0 && result.size() < count; i--) {
                    result.add(store.messages.get(i));
                }
            }
        }
        IMServer.succeed(cb, result);
    }

    /** Marks messages read up to and including {@code lastMsg}, or all of them when it is null. */
    public void setReadMessage(TIMMessage lastMsg, TIMCallBack cb) {
        String owner = owner();
        if (owner == null) {
            IMServer.fail(cb, IMServer.ERR_NOT_LOGGED_IN, "not logged in");
            return;
        }
        synchronized (IMServer.LOCK) {
            IMServer.ConvStore store = IMServer.conv(owner, type, peer, false);
            if (store != null) {
                int end = store.messages.size() - 1;
                if (lastMsg != null) {
                    for (int i = 0; i < store.messages.size(); i++) {
                        if (store.messages.get(i).getMsgUniqueId() == lastMsg.getMsgUniqueId()) {
                            end = i;
                            break;
                        }
                    }
                }
                for (int i = 0; i <= end; i++) {
                    store.messages.get(i).setRead(true);
                }
            }
        }
        IMServer.succeed(cb);
    }

    public long getUnreadMessageNum() {
        String owner = owner();
        if (owner == null) {
            return 0;
        }
        synchronized (IMServer.LOCK) {
            IMServer.ConvStore store = IMServer.conv(owner, type, peer, false);
            long n = 0;
            if (store != null) {
                for (TIMMessage m : store.messages) {
                    if (!m.isRead()) {
                        n++;
                    }
                }
            }
            return n;
        }
    }

    public TIMMessage getLastMsg() {
        String owner = owner();
        if (owner == null) {
            return null;
        }
        synchronized (IMServer.LOCK) {
            IMServer.ConvStore store = IMServer.conv(owner, type, peer, false);
            return store == null || store.messages.isEmpty() ? null : store.messages.get(store.messages.size() - 1);
        }
    }

    /** Stores a message locally as sent by {@code sender}, without sending it; null when not logged in. */
    public TIMMessage saveMessage(TIMMessage msg, String sender, boolean isReaded) {
        String owner = owner();
        if (owner == null || msg == null || peer.isEmpty()) {
            return null;
        }
        synchronized (IMServer.LOCK) {
            msg.prepareSend();
            msg.attach(owner, IMServer.conv(owner, type, peer, true), sender, isReaded);
            msg.setStatus(TIMMessageStatus.SendSucc);
        }
        return msg;
    }
}
