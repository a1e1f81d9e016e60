// Stand-in for the vivo push notification message.
package com.vivo.push.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class UPSNotificationMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    private long msgId;
    private String skipContent;
    private HashMap<String, String> params;

    public long getMsgId() {
        return msgId;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    public String getSkipContent() {
        return skipContent;
    }

    public void setSkipContent(String skipContent) {
        this.skipContent = skipContent;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params == null ? null : new HashMap<>(params);
    }
}
