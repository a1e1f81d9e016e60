package imchat;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMGroupManager;
import com.tencent.imsdk.TIMGroupMemberInfo;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMValueCallBack;
import com.tencent.imsdk.ext.group.TIMGroupSelfInfo;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.core.AppState;
import app.im.tim.TimManager;
import app.util.PrefsUtils;
import login.session.SessionManager;
import me.zennerel.core.model.main.MainBundle;
import stubserver.BackendState.Session;
import stubserver.StubServer;
import testing.Backend;
import testing.LoggedIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** IM-1, IM-2, IM-3, IM-7: the IM SDK set up at start, login with the backend's signature, background notifications, live groups left. */
@RunWith(RobolectricTestRunner.class)
public class ImStartJobsTest {
    private static StubServer server;
    private Application app;

    @BeforeClass
    public static void backend() {
        server = Backend.start();
    }

    @Before
    public void setUp() {
        server.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void im1_im2_restoredLoginLogsInToImWithTheBackendsSignature() {
        Session me = Peers.me(server, "13800000001");
        assertEquals(1, server.requests("GET", "v1/tim/token").size());
        String sig = PrefsUtils.INSTANCE.getUserString(app, me.user.userId, "tim_token", "");
        assertFalse(sig.isEmpty());

        // the next start logs in with the stored signature, asking the backend for none
        TIMManager.getInstance().logout(null);
        SessionManager.SessionHelper.setUpCurrentUser(null);
        assertTrue(Backend.await(() -> !TIMManager.getInstance().getLoginUser().isEmpty(), 5000));
        assertEquals(1, server.requests("GET", "v1/tim/token").size());
    }

    @Test
    public void im2_aStoredSignatureTheImServiceRefusesIsFetchedAgain() {
        Session me = LoggedIn.user(server, "13800000001");
        PrefsUtils.INSTANCE.putUserString(app, me.user.userId, "tim_token", "stale");
        SessionManager.SessionHelper.setUpCurrentUser(null);
        String uid = String.valueOf(me.user.userId);
        assertTrue(Backend.await(() -> uid.equals(TIMManager.getInstance().getLoginUser()), 8000));
        assertEquals(1, server.requests("GET", "v1/tim/token").size());
        assertFalse("stale".equals(PrefsUtils.INSTANCE.getUserString(app, me.user.userId, "tim_token", "")));
    }

    @Test
    public void im3_aNewMessageIsNotifiedOnlyWhileTheAppIsInTheBackground() {
        Session me = Peers.me(server, "13800000001");
        Session alice = server.state().createUser("13800000002", "secret1");
        TIMManager aliceIm = Peers.other(alice);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        AppState.INSTANCE.setForeground(true);
        Peers.send(aliceIm, me.user.userId, pushed("hi", alice));
        assertEquals(0, shadowOf(nm).size());

        AppState.INSTANCE.setForeground(false);
        Peers.send(aliceIm, me.user.userId, pushed("are you there", alice));
        String peer = String.valueOf(alice.user.userId);
        Notification n = shadowOf(nm).getNotification(peer.hashCode());
        assertEquals(alice.user.name, shadowOf(n).getContentTitle().toString());
        // two unread: the count goes before the text
        assertTrue(shadowOf(n).getContentText().toString().endsWith(alice.user.name + " : are you there"));
        assertFalse(shadowOf(n).getContentText().toString().startsWith(alice.user.name));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(app.getPackageName() + ".MainDispatchActivity.action", tap.getAction());
        MainBundle mb = tap.getParcelableExtra("mb");
        assertEquals(peer, mb.userId);
        assertTrue(mb.extra.contains("\"receiver\":\"" + peer + "\""));
    }

    /** A message as the other user's app sends it, with its offline-push data. */
    private static TIMMessage pushed(String text, Session from) {
        TIMMessage msg = Peers.text(text);
        TimManager.INSTANCE.applyGreetingPush(msg, from.user.name, from.user.name + " : " + text,
                MainBundle.PUSH_TYPE_CHAT, String.valueOf(from.user.userId));
        return msg;
    }

    @Test
    public void im7_imLoginLeavesTheLiveAndLarkGroupsLeftFromBefore() {
        Session me = LoggedIn.user(server, "13800000001");
        Session host = server.state().createUser("13800000002", "secret1");
        TIMManager hostIm = Peers.other(host);
        String uid = String.valueOf(me.user.userId);
        for (String[] g : new String[][] {{"AVChatRoom", "live1001"}, {"ChatRoom", "team7lk"}, {"Public", "room5"}}) {
            TIMGroupManager.CreateGroupParam param = new TIMGroupManager.CreateGroupParam(g[0], g[1]);
            param.setGroupId(g[1]);
            param.setMembers(new ArrayList<>(Collections.singletonList(new TIMGroupMemberInfo(uid))));
            TIMGroupManager.getInstanceById("user" + host.user.userId).createGroup(param, null);
            Backend.await(() -> false, 50);
            hostIm.getConversation(com.tencent.imsdk.TIMConversationType.Group, g[1]).sendMessage(Peers.text("hello"), null);
        }
        Backend.await(() -> false, 100);

        SessionManager.SessionHelper.setUpCurrentUser(null);
        assertTrue(Backend.await(() -> uid.equals(TIMManager.getInstance().getLoginUser()), 8000));
        Backend.await(() -> false, 200);
        List<String> peers = new ArrayList<>();
        for (TIMConversation c : TIMManager.getInstance().getConversationList()) {
            peers.add(c.getPeer());
        }
        assertEquals(Collections.singletonList("room5"), peers);
        assertEquals(10007, selfInfoError("live1001"));
        assertEquals(10007, selfInfoError("team7lk"));
        assertEquals(0, selfInfoError("room5"));
    }

    private static int selfInfoError(String group) {
        int[] code = {-1};
        TIMGroupManager.getInstance().getSelfInfo(group, new TIMValueCallBack<TIMGroupSelfInfo>() {
            @Override
            public void onSuccess(TIMGroupSelfInfo info) {
                code[0] = 0;
            }

            @Override
            public void onError(int c, String desc) {
                code[0] = c;
            }
        });
        Backend.await(() -> code[0] != -1, 2000);
        return code[0];
    }

    @Test
    public void im6_aRejectedCallTellsTheCallerWhy() {
        Session me = Peers.me(server, "13800000001");
        Session caller = server.state().createUser("13800000002", "secret1");
        List<TIMMessage> got = new ArrayList<>();
        Peers.other(caller).addMessageListener(list -> {
            got.addAll(list);
            return false;
        });
        // as the incoming-call service does when the call is rejected with a reason
        TimManager.INSTANCE.sendRejectCallMessage("在开会，稍后回你", caller.user.userId, me.user.name);
        assertTrue(Backend.await(() -> got.size() == 1, 3000));
        assertEquals("在开会，稍后回你", ((com.tencent.imsdk.TIMTextElem) got.get(0).getElement(0)).getText());
        assertEquals("在开会，稍后回你", got.get(0).getOfflinePushSettings().getDescr());
        assertEquals(me.user.name, got.get(0).getOfflinePushSettings().getAndroidSettings().getTitle());
    }
}
