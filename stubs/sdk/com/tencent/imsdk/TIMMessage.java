// Stand-in for the Tencent IM SDK (old TIM API) message: a list of elements plus what the store knows about it.
package com.tencent.imsdk;

import java.util.ArrayList;

public class TIMMessage {
    private final ArrayList<TIMElem> elements = new ArrayList<>();
    private long uniqueId;
    private String msgId;
    private long timestamp;
    private TIMMessageStatus status = TIMMessageStatus.Sending;
    private String sender = "";
    private TIMMessagePriority priority = TIMMessagePriority.Normal;
    private TIMMessageOfflinePushSettings offlinePushSettings;
    private TIMGroupReceiveMessageOpt recvFlag = TIMGroupReceiveMessageOpt.ReceiveAndNotify;
    private int customInt;
    private boolean read = true;

    // Set once the message is held by a user's conversation store.
    private String owner;
    private IMServer.ConvStore store;

    public TIMMessage() {
        uniqueId = IMServer.newId();
        msgId = String.valueOf(uniqueId);
        timestamp = System.currentTimeMillis() / 1000;
    }

    /** Adds an element; returns 0, or 1 for a null element. */
    public int addElement(TIMElem elem) {
        if (elem == null) {
            return 1;
        }
        elements.add(elem);
        return 0;
    }

    public TIMElem getElement(int i) {
        return i >= 0 && i < elements.size() ? elements.get(i) : null;
    }

    public long getElementCount() {
        return elements.size();
    }

    /** Seconds since the epoch: creation time, then send (or save) time. */
    public long timestamp() {
        return timestamp;
    }

    public boolean isSelf() {
        return owner == null || owner.equals(sender);
    }

    public boolean isRead() {
        return isSelf() || read;
    }

    public TIMMessageStatus status() {
        return status;
    }

    public String getSender() {
        return sender;
    }

    public void getSenderProfile(TIMValueCallBack<TIMUserProfile> cb) {
        IMServer.succeed(cb, TIMFriendshipManager.profileOf(sender));
    }

    public String getMsgId() {
        return msgId;
    }

    public long getMsgUniqueId() {
        return uniqueId;
    }

    public int getCustomInt() {
        return customInt;
    }

    public void setCustomInt(int value) {
        this.customInt = value;
    }

    public void setPriority(TIMMessagePriority priority) {
        this.priority = priority == null ? TIMMessagePriority.Normal : priority;
    }

    public TIMMessageOfflinePushSettings getOfflinePushSettings() {
        return offlinePushSettings;
    }

    public void setOfflinePushSettings(TIMMessageOfflinePushSettings settings) {
        this.offlinePushSettings = settings;
    }

    /** The receive option of the receiver's group membership when the message arrived. */
    public TIMGroupReceiveMessageOpt getRecvFlag() {
        return recvFlag;
    }

    /** The conversation holding this message, or null if it was neither sent nor saved. */
    public TIMConversation getConversation() {
        IMServer.ConvStore s = store;
        return s == null ? null : new TIMConversation(null, owner, s.type, s.peer);
    }

    /** Deletes the message from local storage. */
    public boolean remove() {
        synchronized (IMServer.LOCK) {
            if (store == null || !store.messages.remove(this)) {
                return false;
            }
            detach();
            return true;
        }
    }

    // ---- store side (caller holds IMServer.LOCK) ----

    void attach(String owner, IMServer.ConvStore store, String sender, boolean read) {
        if (this.store != null && this.store != store) {
            this.store.messages.remove(this);
        }
        this.owner = owner;
        this.store = store;
        this.sender = sender == null ? "" : sender;
        this.read = read;
        this.timestamp = System.currentTimeMillis() / 1000;
        if (!store.messages.contains(this)) {
            store.messages.add(this);
        }
    }

    void detach() {
        store = null;
        status = TIMMessageStatus.HasDeleted;
    }

    void setStatus(TIMMessageStatus status) {
        this.status = status;
    }

    void setRead(boolean read) {
        this.read = read;
    }

    void prepareSend() {
        for (TIMElem e : elements) {
            e.onSend();
        }
    }

    /** The copy the server hands to {@code recipient}, stored in its conversation {@code to}. */
    TIMMessage copyFor(String recipient, IMServer.ConvStore to, TIMGroupReceiveMessageOpt flag) {
        TIMMessage copy = new TIMMessage();
        copy.uniqueId = uniqueId;
        copy.msgId = msgId;
        for (TIMElem e : elements) {
            copy.elements.add(e.copyForReceiver());
        }
        copy.priority = priority;
        copy.offlinePushSettings = offlinePushSettings;
        copy.recvFlag = flag;
        copy.status = TIMMessageStatus.SendSucc;
        copy.owner = recipient;
        copy.store = to;
        copy.sender = sender;
        copy.read = false;
        copy.timestamp = timestamp;
        to.messages.add(copy);
        return copy;
    }
}
