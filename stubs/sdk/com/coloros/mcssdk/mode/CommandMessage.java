// Stand-in for the OPPO push (mcssdk) command result message.
package com.coloros.mcssdk.mode;

public class CommandMessage {
    private String content;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
