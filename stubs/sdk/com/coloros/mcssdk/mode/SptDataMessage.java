// Stand-in for the OPPO push (mcssdk) pass-through data message.
package com.coloros.mcssdk.mode;

public class SptDataMessage {
    private String content;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
