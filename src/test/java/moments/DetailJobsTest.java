/*
 * Tests MomentsDetailActivity against the stub backend: listing comments, text and voice replies,
 * liking, deleting, dissing with a custom report, and a missing moment. Moments and comments are
 * seeded through the server's state. `open` starts the detail as a feed card would, and `comments`
 * finds the comment list nested in the detail list and waits for an exact row count. Alice and Bob
 * are plain users here because these tests never act as them over HTTP. Assertions read back what
 * the app sent from the server's state: comment lists, likers, dissers, reports and counts.
 */
package moments;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.iflytek.cloud.SpeechRecognizer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import me.obvenia.peiwo.R;
import me.obvenia.peiwo.main.activity.MainActivity;
import me.zennerel.moments.activity.MomentsDetailActivity;
import stubserver.BackendState.Session;
import stubserver.BackendState.User;
import stubserver.MomentsState.Comment;
import stubserver.MomentsState.Moment;
import stubserver.StubServer;
import testing.Backend;
import testing.LoggedIn;
import testing.Screens;

import static moments.Moments.row;
import static moments.Moments.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MOM-4: a moment's detail with its comments, and replies by text or voice. */
@RunWith(RobolectricTestRunner.class)
public class DetailJobsTest {
    /**
     * Shared by the class, started once and reset before each test.
     */
    private static StubServer server;
    private Session me;
    private User alice;
    private User bob;

    @BeforeClass
    public static void backend() {
        server = Backend.start();
    }

    @Before
    public void setUp() {
        server.reset();
        Application app = RuntimeEnvironment.getApplication();
        // Grants storage and audio permissions up front, which the voice reply test needs to
        // record without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        me = LoggedIn.user(server, "13800000001");
        alice = Moments.user(server, "13800000002", "Alice");
        bob = Moments.user(server, "13800000003", "Bob");
    }

    @After
    public void settle() {
        Backend.await(() -> false, 300);
    }

    @Test
    public void mom4_theDetailListsTheCommentsAndSendsACommentAndAReplyByText() {
        // Bob comments before Alice, so the newest-first list shows "谢谢" in row 0 and "带伞" in row
        // 1.
        Moment m = server.state().moments.post(alice.userId, "今天下雨");
        server.state().moments.comment(m, bob.userId, null, "带伞");
        server.state().moments.comment(m, alice.userId, null, "谢谢");
        MomentsDetailActivity detail = open(m);
        RecyclerView comments = comments(detail, 2);
        assertTrue(rows(comments).get(0).contains("谢谢") && rows(comments).get(1).contains("带伞"));

        // The toggle switches the input to text before typing; the same tap comes before each
        // typed reply below.
        detail.findViewById(R.id.iv_voice_or_text).performClick();
        Screens.type(detail.findViewById(R.id.et_text_reply), "我也是");
        detail.findViewById(R.id.tv_send).performClick();
        // The server keeps comments in posting order, so after two seeded comments the sent one is
        // at index 2. A null parent shows it went out as a top-level comment.
        assertTrue(Backend.await(() -> server.state().moments.comments(m.momentId).size() == 3, 5000));
        Comment sent = server.state().moments.comments(m.momentId).get(2);
        assertEquals("我也是", sent.content);
        assertEquals(me.user.userId, sent.userId);
        assertNull(sent.parent);
        // The new comment must show at the top of a three-row list.
        assertTrue(Backend.await(() -> rows(comments(detail, 3)).get(0).contains("我也是"), 5000));

        // Tapping the "带伞" row makes the next text a reply to it. The server records "带伞" as its
        // parent, and commentsTotal counts the reply too, giving 4.
        row(comments(detail, 3), "带伞").performClick();
        detail.findViewById(R.id.iv_voice_or_text).performClick();
        Screens.type(detail.findViewById(R.id.et_text_reply), "好主意");
        detail.findViewById(R.id.tv_send).performClick();
        assertTrue(Backend.await(() -> server.state().moments.comments(m.momentId).size() == 4, 5000));
        Comment reply = server.state().moments.comments(m.momentId).get(3);
        assertEquals("好主意", reply.content);
        assertEquals("带伞", reply.parent.content);
        assertEquals(4, m.commentsTotal);
    }

    @Test
    public void mom4_aVoiceReplyIsRecordedRecognisedUploadedAndSent() {
        Moment m = server.state().moments.post(alice.userId, "唱一句");
        MomentsDetailActivity detail = open(m);
        Backend.await(() -> false, 300);

        // Sets the JSON the recognizer hands back for the next recording, whose single word is
        // "啦啦啦".
        SpeechRecognizer.setNextResult("{\"sn\":1,\"ls\":true,\"ws\":[{\"cw\":[{\"w\":\"啦啦啦\"}]}]}");
        View record = detail.findViewById(R.id.v_record_audio);
        record.performClick();
        // Waits 3.2 s while recording, so the length sent back is at least 3 seconds, as asserted
        // below.
        Backend.await(() -> false, 3200);
        // After the click on v_click in the latest dialog, the recognised text must show and the
        // audio-convert area must be visible.
        ShadowDialog.getLatestDialog().findViewById(R.id.v_click).performClick();
        assertTrue(Backend.await(() -> "啦啦啦".equals(Moments.text(detail.getWindow().getDecorView(), R.id.tv_audio_content)), 5000));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.ll_comment_audio_convert).getVisibility());

        detail.findViewById(R.id.tv_send).performClick();
        // Sending uploads the recording and posts the comment, so up to 8 s is allowed.
        assertTrue(Backend.await(() -> server.state().moments.comments(m.momentId).size() == 1, 8000));
        Comment voice = server.state().moments.comments(m.momentId).get(0);
        assertEquals("啦啦啦", voice.audioContent);
        assertTrue(voice.audioLength >= 3);
        // The upload key starts after the first "/u" slash; for example, a URL ending in "/uABC"
        // gives the key "uABC". The file must have been stored under that key.
        assertNotNull(server.state().upload(voice.audioUrl.substring(voice.audioUrl.indexOf("/u") + 1)));
        assertTrue(Backend.await(() -> String.join(",", rows(comments(detail, 1))).contains("啦啦啦"), 5000));
    }

    @Test
    public void mom4_commentsAreLikedUnlikedAndDeletedByTheirAuthorOrTheMomentsOwnerAndEmptyOnesAreNotSent() {
        Moment mine = server.state().moments.post(me.user.userId, "我的");
        Comment bobs = server.state().moments.comment(mine, bob.userId, null, "沙发");
        Comment own = server.state().moments.comment(mine, me.user.userId, null, "自己评");
        MomentsDetailActivity detail = open(mine);
        // Waits until both seeded comments are listed before acting on them.
        comments(detail, 2);

        row(comments(detail, 2), "沙发").findViewById(R.id.iv_comment_like).performClick();
        assertTrue(Backend.await(() -> bobs.likers.contains(me.user.userId), 5000));
        // A fixed 1.1 s pause separates the like tap from the unlike tap on the same comment.
        Backend.await(() -> false, 1100);
        row(comments(detail, 2), "沙发").findViewById(R.id.iv_comment_like).performClick();
        assertTrue(Backend.await(() -> !bobs.likers.contains(me.user.userId), 5000));

        detail.findViewById(R.id.iv_voice_or_text).performClick();
        // Text made only of spaces must be refused with the "评论内容不可为空" toast.
        Screens.type(detail.findViewById(R.id.et_text_reply), "   ");
        detail.findViewById(R.id.tv_send).performClick();
        assertEquals("评论内容不可为空", ShadowToast.getTextOfLatestToast());

        row(comments(detail, 2), "自己评").findViewById(R.id.iv_comment_more).performClick();
        // The first menu option on my own comment deletes it. On Bob's comment under my moment,
        // the second option deletes it.
        Moments.chooseAt(0);
        assertTrue(Backend.await(() -> own.deleted, 5000));
        row(comments(detail, 1), "沙发").findViewById(R.id.iv_comment_more).performClick();
        Moments.chooseAt(1);
        assertTrue(Backend.await(() -> bobs.deleted, 5000));
        // commentsTotal drops to 0, yet the server still holds both comments, because deletion
        // only flags them.
        assertEquals(0, mine.commentsTotal);
        assertEquals(2, server.state().moments.comments(mine.momentId).size());
    }

    @Test
    public void mom4_anothersCommentOnAnothersMomentIsDissedWithACustomReportOfMoreThanFourCharacters() {
        Moment m = server.state().moments.post(alice.userId, "随便说");
        Comment bobs = server.state().moments.comment(m, bob.userId, null, "刷屏");
        // From the feed of the app as it starts (the main screen loads the diss reasons).
        MainActivity home = Moments.openMain();
        Moments.awaitRows(Moments.feed(home, 1), "随便说", 1);
        row(Moments.feed(home, 1), "随便说").findViewById(R.id.tv_comment).performClick();
        MomentsDetailActivity detail = Robolectric.buildActivity(MomentsDetailActivity.class,
                shadowOf(home).getNextStartedActivityForResult().intent).setup().get();
        row(comments(detail, 1), "刷屏").findViewById(R.id.iv_comment_more).performClick();
        Moments.choose("Diss");
        // Choosing "Diss" adds the reasons fragment under the tag "commentFragment", and picking
        // the custom reason adds one tagged "custom".
        assertTrue(Backend.await(() -> detail.getSupportFragmentManager().findFragmentByTag("commentFragment") != null, 3000));
        RecyclerView reasons = detail.getSupportFragmentManager().findFragmentByTag("commentFragment").getView().findViewById(R.id.rcl_greeting_diss);
        Moments.awaitRows(reasons, "自定义举报理由", 1);
        row(reasons, "自定义举报理由").performClick();
        assertTrue(Backend.await(() -> detail.getSupportFragmentManager().findFragmentByTag("custom") != null, 3000));
        View custom = detail.getSupportFragmentManager().findFragmentByTag("custom").getView();
        // A reason of four characters or fewer is not sent.
        Screens.type(custom.findViewById(R.id.et_custom_reasons), "一直刷屏");
        custom.findViewById(R.id.tv_custom_send).performClick();
        // After a short pause no diss may have been recorded for the four-character reason.
        Backend.await(() -> false, 300);
        assertTrue(bobs.dissers.isEmpty());
        Screens.type(custom.findViewById(R.id.et_custom_reasons), "一直在刷屏");
        custom.findViewById(R.id.tv_custom_send).performClick();
        // The five-character reason is sent: it lands in the comment's reports, and the dissers
        // map records a count of 1 for me.
        assertTrue(Backend.await(() -> "举报成功，我们会尽快处理".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(Arrays.asList("一直在刷屏"), bobs.reports);
        assertEquals(Integer.valueOf(1), bobs.dissers.get(me.user.userId));
    }

    @Test
    public void mom4_theDetailOfAMomentNoLongerThereCloses() {
        // Moment id "999" does not exist on the freshly reset server.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MomentsDetailActivity.class)
                .putExtra("moments_id", "999").putExtra("from", "square_feed");
        MomentsDetailActivity detail = Robolectric.buildActivity(MomentsDetailActivity.class, intent).setup().get();
        // The detail must close itself, showing the "动态不存在" toast.
        assertTrue(Backend.await(detail::isFinishing, 5000));
        assertEquals("动态不存在", ShadowToast.getTextOfLatestToast());
    }

    // ---- helpers

    /** The detail screen as a card opens it. */
    private static MomentsDetailActivity open(Moment m) {
        // Besides the moment id, a card passes its list position and the source "square_feed".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MomentsDetailActivity.class)
                .putExtra("moments_id", m.momentId).putExtra("moments_position", 0).putExtra("from", "square_feed");
        return Robolectric.buildActivity(MomentsDetailActivity.class, intent).setup().get();
    }

    /** The comment list inside the detail list, once it shows that many comments. */
    private static RecyclerView comments(MomentsDetailActivity detail, int count) {
        // Comments sit in their own RecyclerView inside one row of the outer detail list, so each
        // outer child is searched for it.
        RecyclerView outer = detail.findViewById(R.id.rcv_emotion_comment);
        // A one-element array carries the matching inner list out of the lambda.
        RecyclerView[] inner = new RecyclerView[1];
        assertTrue(Backend.await(() -> {
            // Lays the outer list out on each poll so that newly bound rows are found.
            Moments.laidOut(outer);
            for (int i = 0; i < outer.getChildCount(); i++) {
                RecyclerView list = outer.getChildAt(i).findViewById(R.id.rcv_moment_comment);
                // Matches only when the inner adapter holds exactly `count` items; rows with no
                // inner list or adapter are skipped.
                if (list != null && list.getAdapter() != null && list.getAdapter().getItemCount() == count) {
                    inner[0] = list;
                    return true;
                }
            }
            return false;
        }, 5000));
        List<String> shown = rows(inner[0]);
        // Also checks that the shown rows equal the adapter count, so every comment is actually on
        // screen.
        assertEquals(String.valueOf(shown), count, shown.size());
        return inner[0];
    }
}
