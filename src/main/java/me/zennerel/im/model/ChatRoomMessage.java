/*
 * Same wrapper and element scan as the one-to-one chat model, but for room messages: custom
 * payloads are read only through their msgType key, and just 5, 8, 7 and 37 pass through. Time
 * header, display time, sender, status and removal delegate to the wrapped TIMMessage.
 */
package me.zennerel.im.model;

import com.tencent.imsdk.TIMCustomElem;
import com.tencent.imsdk.TIMElem;
import com.tencent.imsdk.TIMElemType;
import com.tencent.imsdk.TIMFaceElem;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMMessageStatus;

import app.util.TimeFormatter;
import app.res.drawable.StickerManager;

import me.zennerel.core.model.IModel;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatRoomMessage implements IModel {

    public TIMMessage timMessage;
    public boolean hasTime;
    public int messageType;
    public int playStatus; //用于标识Sound类型消息的播放状态

    public ChatRoomMessage() {}

    public ChatRoomMessage(TIMMessage message) {
        this.timMessage = message;
        parseMessage();
    }

    /**
     * Text, Image, Sound and Face stop at the first match; Custom keeps scanning, so a later
     * element may overwrite its value, and no recognised element leaves 0.
     */
    private void parseMessage() {
        int elemCount = (int) timMessage.getElementCount();
        for (int i = 0; i < elemCount; ++i) {
            TIMElem element = timMessage.getElement(i);
            TIMElemType elemType = element.getType();
            if (elemType == TIMElemType.Text) {
                messageType = 1;
                break;
            } else if (elemType == TIMElemType.Image) {
                messageType = 2;
                break;
            } else if (elemType == TIMElemType.Sound) {
                messageType = 4;
                break;
            } else if (elemType == TIMElemType.Face) {
                TIMFaceElem timFaceElem = (TIMFaceElem) element;
                if (StickerManager.INSTANCE.getStickerById(timFaceElem.getIndex()) instanceof GifSticker) {
                    messageType = 901;
                } else {
                    messageType = 902;
                }
                break;
            } else if (elemType == TIMElemType.Custom) {
                TIMCustomElem timCustomElem = (TIMCustomElem) element;
                String s = new String(timCustomElem.getData());
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    // There is no dialog_type handling here, so codes 6 and 903, kept by the
                    // one-to-one model, become 999 here; a missing key reads as 0, also 999.
                    int msgType = jsonObject.optInt("msgType");
                    if (msgType == 5) {
                        messageType = 5;
                    } else if (msgType == 8) {
                        messageType = 8;
                    } else if (msgType == 7) {
                        messageType = 7;
                    } else if (msgType == 37) {
                        messageType = 37;
                    } else {
                        messageType = 999;
                    }
                } catch (JSONException e) {
                    // Malformed JSON leaves the type unchanged.
                    e.printStackTrace();
                }
            }
        }
    }

    public String getDisplayTime() {
        // Seconds are scaled to milliseconds for the formatter.
        return TimeFormatter.formatTime(timMessage.timestamp() * 1000);
    }

    public void setHasTime(TIMMessage preMessage) {
        if (preMessage == null) {
            hasTime = true;
        } else {
            // More than 60 seconds since the previous message, e.g. 100 then 161, shows a time; a
            // null previous message always does.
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
