/*
 * Wraps a TIMMessage and, when built from one, classifies it once into an int messageType by
 * walking its elements; the no-arg constructor leaves timMessage null and the type 0. setHasTime,
 * called with the preceding message, decides whether a time header shows, and the other methods
 * delegate to the wrapped message.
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

public class ChatMessage implements IModel {

    public TIMMessage timMessage;
    public boolean hasTime;
    public int messageType;
    public int playStatus; //用于标识Sound类型消息的播放状态

    public ChatMessage() {}

    public ChatMessage(TIMMessage message) {
        this.timMessage = message;
        parseMessage();
    }

    /**
     * Text, Image, Sound and Face stop the scan at the first match; Custom sets a type but keeps
     * scanning, so a later element can overwrite it. Unmatched element types change nothing, and a
     * message with no elements keeps 0.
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
                // A GifSticker at this face index gives 901; any other sticker, or none, gives
                // 902.
                if (StickerManager.INSTANCE.getStickerById(timFaceElem.getIndex()) instanceof GifSticker) {
                    messageType = 901;
                } else {
                    messageType = 902;
                }
                break;
            } else if (elemType == TIMElemType.Custom) {
                TIMCustomElem timCustomElem = (TIMCustomElem) element;
                // The payload bytes are decoded with the platform default charset before JSON
                // parsing.
                String s = new String(timCustomElem.getData());
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    // Payloads with dialog_type use their own numbering: 13 maps to 5, 14 to 8, 1
                    // to 6, 6 to 7, and anything else to 999.
                    if (jsonObject.has("dialog_type")) {
                        int msgType = jsonObject.optInt("dialog_type");
                        if (msgType == 13) {
                            messageType = 5;
                        } else if (msgType == 14) {
                            messageType = 8;
                        } else if (msgType == 1) {
                            messageType = 6;
                        } else if (msgType == 6) {
                            messageType = 7;
                        } else {
                            messageType = 999;
                        }
                    } else {
                        // Known msgType codes pass through unchanged, e.g. 903 stays 903; a
                        // missing key reads as 0 through optInt and becomes 999.
                        int msgType = jsonObject.optInt("msgType");
                        if (msgType == 5) {
                            messageType = 5;
                        } else if (msgType == 8) {
                            messageType = 8;
                        } else if (msgType == 6) {
                            messageType = 6;
                        } else if (msgType == 7) {
                            messageType = 7;
                        } else if (msgType == 903) {
                            messageType = 903;
                        } else if (msgType == 37) {
                            messageType = 37;
                        } else {
                            messageType = 999;
                        }
                    }

                } catch (JSONException e) {
                    // Malformed JSON leaves the type as an earlier element set it, or 0.
                    e.printStackTrace();
                }
            }
        }
    }

    public String getDisplayTime() {
        // The seconds timestamp is scaled to milliseconds for the formatter.
        return TimeFormatter.formatTime(timMessage.timestamp() * 1000);
    }

    public void setHasTime(TIMMessage preMessage) {
        if (preMessage == null) {
            hasTime = true;
        } else {
            // A gap of more than 60 seconds shows a time, e.g. 100 then 161 gives true, 100 then
            // 160 false; a null predecessor always shows one.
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
