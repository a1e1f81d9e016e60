package liveroom;

import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMCustomElem;
import com.tencent.imsdk.TIMElem;
import com.tencent.imsdk.TIMGroupManager;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMTextElem;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.ImState;

/** Another user in the room's IM group (its own IM login): what it got, and what it sends there. */
final class RoomMember {
    final int userId;
    final String groupId;
    /** The custom JSON of each room message it got, with the text element's text as "text". */
    final List<JSONObject> received = new CopyOnWriteArrayList<>();
    private final TIMManager im;
    private volatile boolean joined;

    private RoomMember(int userId, String groupId) {
        this.userId = userId;
        this.groupId = groupId;
        im = TIMManager.getInstanceById("member" + userId);
        im.login(String.valueOf(userId), ImState.sign(String.valueOf(userId)), null);
        im.addMessageListener(messages -> {
            for (TIMMessage m : messages) {
                if (groupId.equals(m.getConversation().getPeer())) {
                    received.add(json(m));
                }
            }
            return false;
        });
    }

    /** The owner of another device: creates the room's group (an AVChatRoom named by the room id). */
    static RoomMember owner(int userId, String liveId) {
        RoomMember owner = new RoomMember(userId, liveId);
        TIMGroupManager.CreateGroupParam param = new TIMGroupManager.CreateGroupParam("AVChatRoom", liveId);
        param.setGroupId(liveId);
        TIMGroupManager.getInstanceById("member" + userId).createGroup(param, null);
        return owner;
    }

    /** A guest on another device, in the group once join() got through. */
    static RoomMember guest(int userId, String groupId) {
        return new RoomMember(userId, groupId);
    }

    /** Asks to join the group (again, until it exists); true once in it. */
    boolean join() {
        if (!joined) {
            TIMGroupManager.getInstanceById("member" + userId).applyJoinGroup(groupId, "", new TIMCallBack() {
                @Override
                public void onError(int code, String desc) {
                }

                @Override
                public void onSuccess() {
                    joined = true;
                }
            });
        }
        return joined;
    }

    /** Sends a room message of this type, with the sender's user as the app builds it. */
    void send(int msgType, String text, Object... keysAndValues) {
        try {
            JSONObject data = new JSONObject().put("msgType", msgType)
                    .put("user", new JSONObject().put("userId", userId).put("name", "user" + userId));
            if (text != null) {
                data.put("content", text);
            }
            for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
                data.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
            TIMMessage message = new TIMMessage();
            TIMCustomElem elem = new TIMCustomElem();
            elem.setData(data.toString().getBytes(StandardCharsets.UTF_8));
            message.addElement(elem);
            if (msgType == 1) {
                TIMTextElem textElem = new TIMTextElem();
                textElem.setText(text);
                message.addElement(textElem);
            }
            im.getConversation(TIMConversationType.Group, groupId).sendMessage(message, null);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The room messages of this type it got. */
    List<JSONObject> got(int msgType) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject o : received) {
            if (o.optInt("msgType") == msgType) {
                list.add(o);
            }
        }
        return list;
    }

    private static JSONObject json(TIMMessage m) {
        JSONObject data = new JSONObject();
        String text = null;
        for (int i = 0; i < m.getElementCount(); i++) {
            TIMElem e = m.getElement(i);
            try {
                if (e instanceof TIMCustomElem) {
                    data = new JSONObject(new String(((TIMCustomElem) e).getData(), StandardCharsets.UTF_8));
                } else if (e instanceof TIMTextElem) {
                    text = ((TIMTextElem) e).getText();
                }
            } catch (JSONException x) {
                throw new IllegalStateException(x);
            }
        }
        try {
            return text == null ? data : data.put("text", text);
        } catch (JSONException x) {
            throw new IllegalStateException(x);
        }
    }
}
