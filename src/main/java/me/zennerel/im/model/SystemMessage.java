/*
 * Wraps a TIMMessage and sets messageType from its first element only: Text gives 1, a Custom
 * element's JSON msgType of 9 or 8 is kept, any other code gives 999, and other element types
 * leave 0. The time, sender, status and removal methods delegate to the wrapped message.
 */
package me.zennerel.im.model;

import com.tencent.imsdk.TIMCustomElem;
import com.tencent.imsdk.TIMElem;
import com.tencent.imsdk.TIMElemType;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMMessageStatus;

import app.util.TimeFormatter;

import me.zennerel.core.model.IModel;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemMessage implements IModel {

    public TIMMessage timMessage;
    public boolean hasTime;
    public int messageType;

    public SystemMessage(TIMMessage message) {
        this.timMessage = message;
        parseMessage();
    }

    private void parseMessage() {
        TIMElem timElem = timMessage.getElement(0);
        TIMElemType elemType = timElem.getType();
        if (elemType == TIMElemType.Text) {
            messageType = 1;
        } else if (elemType == TIMElemType.Custom) {
            TIMCustomElem timCustomElem = (TIMCustomElem) timMessage.getElement(0);
            String s = new String(timCustomElem.getData());
            // Defaults to 0 so unparsable JSON falls through to 999 rather than leaving the type
            // unset.
            int msgType = 0;
            try {
                JSONObject jsonObject = new JSONObject(s);
                msgType = jsonObject.optInt("msgType");

            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (msgType == 9) {
                messageType = 9;
            } else if (msgType == 8){
                messageType = 8;
            } else {
                messageType = 999;
            }
        }
    }

    public String getDisplayTime() {
        return TimeFormatter.formatTime(timMessage.timestamp() * 1000);
    }

    public void setHasTime(TIMMessage preMessage) {
        if (preMessage == null) {
            hasTime = true;
        } else {
            // Same 60-second rule as the chat models: a gap of 61 seconds or more shows the time.
            hasTime = timMessage.timestamp() - preMessage.timestamp() > 60;
        }
    }

    public boolean isSelf() {
        return timMessage.isSelf();
    }

    public TIMMessageStatus status() {
        return timMessage.status();
    }

    public void remove() {
        if (timMessage != null) {
            timMessage.remove();
        }
    }
}
