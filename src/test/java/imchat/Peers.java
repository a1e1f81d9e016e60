package imchat;

import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMTextElem;

import app.core.SettingsStore;
import login.session.SessionManager;
import stubserver.BackendState.Session;
import stubserver.ImState;
import stubserver.StubServer;
import testing.Backend;
import testing.LoggedIn;

import static org.junit.Assert.assertTrue;

/** The app's user logged in as at a restored start, and other users on their own IM login contexts. */
final class Peers {
    private Peers() {
    }

    /** A stored login that the app restores as at its start, IM login included. */
    static Session me(StubServer server, String phone) {
        Session me = LoggedIn.user(server, phone);
        SessionManager.SessionHelper.setUpCurrentUser(null);
        String uid = String.valueOf(me.user.userId);
        assertTrue("IM login", Backend.await(() -> uid.equals(TIMManager.getInstance().getLoginUser())
                && SettingsStore.INSTANCE.getUserId() == me.user.userId, 8000));
        return me;
    }

    /** Another user, logged in to IM on its own context with the backend's signature. */
    static TIMManager other(Session user) {
        TIMManager im = TIMManager.getInstanceById("user" + user.user.userId);
        im.login(String.valueOf(user.user.userId), ImState.userSig(user.user), null);
        Backend.await(() -> false, 50);
        return im;
    }

    static TIMMessage text(String text) {
        TIMMessage msg = new TIMMessage();
        TIMTextElem elem = new TIMTextElem();
        elem.setText(text);
        msg.addElement(elem);
        return msg;
    }

    /** The other user sends msg to userId. */
    static void send(TIMManager from, int userId, TIMMessage msg) {
        from.getConversation(TIMConversationType.C2C, String.valueOf(userId)).sendMessage(msg, null);
        Backend.await(() -> false, 50);
    }
}
