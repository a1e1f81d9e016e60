/*
 * Robolectric tests that drive the own-profile editor, the tag picker and the label editor against
 * the stub server, then check what the server stored, what the screens show and what they hand
 * back. Each test starts from a reset server with one logged-in session, opens a screen either
 * through a row of the Me tab or from an intent built here, and drives it with clicks, typed text
 * and dialog buttons. Robolectric only records the activities a screen starts, so each started
 * intent is read off the shadow, the next screen is built from it with Users.start, and any result
 * it gives is passed back by hand through receiveResult. Waits on asynchronous requests go through
 * Backend.await with a timeout in milliseconds.
 */
package users;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.yalantis.ucrop.UCrop;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import app.cache.user.UserDao;
import me.obvenia.peiwo.R;
import me.obvenia.peiwo.main.fragment.TabMineFragment;
import me.zennerel.common.activity.AlbumCompatActivity;
import me.zennerel.core.model.user.PWUserModel;
import me.zennerel.user.userinfo.activity.AddTagsActivity;
import me.zennerel.user.userinfo.activity.EditLabelsActivity;
import me.zennerel.user.userinfo.activity.UpdateMottoActivity;
import me.zennerel.user.userinfo.activity.UpdateNickNameActivity;
import me.zennerel.user.userinfo.activity.UpdateProfileActivity;
import stubserver.BackendState.Session;
import stubserver.BackendState.User;
import stubserver.StubServer;
import stubserver.UserState.Group;
import stubserver.UserState.Label;
import stubserver.UserState.Profile;
import testing.Backend;
import testing.Screens;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static users.Users.row;
import static users.Users.rows;
import static users.Users.start;
import static users.Users.text;

/** USER-17 … USER-19: editing the own profile, its tags, and the labels. */
@RunWith(RobolectricTestRunner.class)
public class EditJobsTest {
    /**
     * One stub server serves every test of the class; it is started once and reset before each
     * test, so state seeded in one test does not reach the next.
     */
    private static StubServer server;
    /**
     * The session each test acts as; its user object is read at the end of a test to see what the
     * server saved for it.
     */
    private Session me;

    @BeforeClass
    public static void backend() {
        server = Backend.start();
    }

    @Before
    public void setUp() {
        server.reset();
        me = Users.loggedIn(server, "13800000001", "Me");
    }

    @After
    public void settle() {
        // A condition that never holds turns the call into a plain wait of 300 ms, giving requests
        // the screens still have in flight time to end before the next test resets the server.
        Backend.await(() -> false, 300);
    }

    /** The Me tab, and what its row opened. */
    private Intent fromMeTab(int row) {
        // A bare AppCompatActivity brought to the resumed state hosts the Me tab, since the
        // fragment needs a FragmentActivity and a content view to sit in.
        FragmentActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Fragment tab = TabMineFragment.Companion.create();
        // commitNow adds the fragment at once, so its view exists for the click below; a plain
        // commit would leave getView null until the main looper ran.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        // The click makes the tab start a screen; the intent returned through Users.next is what
        // the caller builds that screen from.
        tab.getView().findViewById(row).performClick();
        return Users.next(host);
    }

    /** Runs the editor screen the profile editor opened for a result, and hands its result back. */
    private void edit(UpdateProfileActivity screen, int row, String text) {
        // The row opens its editor for a result; Robolectric only records that start, so the
        // editor is built here from the recorded intent.
        screen.findViewById(row).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(screen).getNextStartedActivityForResult();
        // Only the name row maps to the nickname editor; every other row, in these tests the motto
        // row, gets UpdateMottoActivity, which the bounded type shows to be a subclass, so both
        // share the et_user_nickname field typed into below. For example edit(screen,
        // R.id.v_slogan, "慢慢来") builds an UpdateMottoActivity.
        Class<? extends UpdateNickNameActivity> type = row == R.id.v_update_name ? UpdateNickNameActivity.class : UpdateMottoActivity.class;
        UpdateNickNameActivity editor = start(type, opened.intent);
        Screens.type(editor.findViewById(R.id.et_user_nickname), text);
        shadowOf(editor).clickMenuItem(R.id.menu_complete);
        // The editor's result code and intent, set once its complete menu item ran, go back to the
        // profile editor as if the editor had finished.
        shadowOf(screen).receiveResult(opened.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    @Test
    public void user17_editedPhotoNameMottoTagsAndBirthdayAreSaved() throws IOException {
        UpdateProfileActivity screen = start(UpdateProfileActivity.class, fromMeTab(R.id.editor));
        // The profile loads asynchronously; the name given at login showing up marks the load as
        // done.
        assertTrue(Backend.await(() -> "Me".equals(text(screen, R.id.tv_user_name)), 5000));
        // Before any change this row shows the birthday the stub server holds for the user, as a
        // date.
        assertEquals("1995-10-12", text(screen, R.id.tv_constellation));

        // A photo: picked in the album, cropped, uploaded.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The list is laid out first so its child views exist; its first cell opens the album.
        RecyclerView photos = Users.laidOut(screen.findViewById(R.id.recycler_photo_list));
        photos.getChildAt(0).performClick();
        ShadowActivity.IntentForResult album = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(AlbumCompatActivity.class.getName(), album.intent.getComponent().getClassName());
        // The album answers with the picked file's path under "album_result", after which the
        // editor starts the cropper.
        shadowOf(screen).receiveResult(album.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("album_result", new ArrayList<>(Arrays.asList(photo.getPath()))));
        ShadowActivity.IntentForResult crop = shadowOf(screen).getNextStartedActivityForResult();
        // The cropper's intent names where the cropped image should go; copying the photo there
        // and reporting success does what the cropper would. Files.copy without options fails if
        // that file already exists, so the URI must name a file not yet written.
        Uri cropped = crop.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        Files.copy(photo.toPath(), new File(cropped.getPath()).toPath());
        shadowOf(screen).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, cropped));

        edit(screen, R.id.v_update_name, "Meg");
        edit(screen, R.id.v_slogan, "慢慢来");
        assertEquals("Meg", text(screen, R.id.tv_user_name));
        assertEquals("慢慢来", text(screen, R.id.tv_slogan));

        screen.findViewById(R.id.v_constellation).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month 10 is November: 1990, 10, 15 is 15 November
        // 1990, which the screen shows as 1990-11-15.
        picker.updateDate(1990, 10, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Backend.await(() -> "1990-11-15".equals(text(screen, R.id.tv_constellation)), 2000));

        // The catalog is filled before the tag screen opens, so its load returns both tags.
        server.state().profiles.tagCatalog().addAll(Arrays.asList("猫", "旅行"));
        screen.findViewById(R.id.v_tags).performClick();
        ShadowActivity.IntentForResult tagsOpened = shadowOf(screen).getNextStartedActivityForResult();
        AddTagsActivity tags = start(AddTagsActivity.class, tagsOpened.intent);
        RecyclerView catalog = tags.findViewById(R.id.recycler_tags);
        // Wait until both catalog tags are listed before picking one.
        assertTrue(Backend.await(() -> rows(catalog).size() == 2, 5000));
        row(catalog, "旅行").performClick();
        // No button saves the picks: finishing the screen sets its result, which is then passed
        // back like the other editors'.
        tags.finish();
        shadowOf(screen).receiveResult(tagsOpened.intent, shadowOf(tags).getResultCode(), shadowOf(tags).getResultIntent());

        // The photo's upload ends meanwhile.
        Backend.await(() -> false, 1500);
        shadowOf(screen).clickMenuItem(R.id.menu_complete);
        assertTrue(Backend.await(screen::isFinishing, 8000));

        // The session's user object holds what the server saved for it, so the saved fields are
        // read from it.
        User saved = me.user;
        assertEquals("Meg", saved.name);
        assertEquals("慢慢来", saved.motto);
        assertEquals("1990-11-15", saved.birthday);
        Profile p = server.state().profiles.profile(saved.userId);
        assertEquals(Arrays.asList("旅行"), p.tags);
        assertEquals(1, p.photos.size());
        // The stored upload must match the JPEG written above byte for byte, and its URL becomes
        // the avatar.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), server.state().upload(p.photos.get(0).name));
        assertEquals(p.photos.get(0).url, saved.avatar);
        PWUserModel result = shadowOf(screen).getResultIntent().getParcelableExtra("user");
        assertEquals("Meg", result.name);
        // The result carries the constellation derived from the new birthday: 15 November falls in
        // Scorpio, 天蝎座.
        assertEquals("天蝎座", result.constellation);
        // The local user cache holds the new name as well.
        assertEquals("Meg", UserDao.INSTANCE.getUser().blockingFirst().name);
    }

    @Test
    public void user17_leavingWithChangesAsksToSaveOrDrop() {
        UpdateProfileActivity screen = start(UpdateProfileActivity.class, fromMeTab(R.id.editor));
        assertTrue(Backend.await(() -> "Me".equals(text(screen, R.id.tv_user_name)), 5000));
        edit(screen, R.id.v_update_name, "Meg");

        // Back with an unsaved name change opens a dialog; its positive button leaves without
        // saving.
        screen.onBackPressed();
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Backend.await(screen::isFinishing, 2000));
        // A further 300 ms wait catches a save request sent late; the name must stay "Me" and no
        // POST to the user may arrive.
        Backend.await(() -> false, 300);
        assertEquals("Me", me.user.name);
        assertTrue(server.requests("POST", "v1/users/" + me.user.userId).isEmpty());
    }

    @Test
    public void user18_tagsArePickedFromTheListOrAddedAndReturned() {
        server.state().profiles.tagCatalog().addAll(Arrays.asList("猫", "旅行", "咖啡"));
        // The "tags" extra carries the tags already held, comma separated: 咖啡 is in the catalog,
        // 自由 is not.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddTagsActivity.class).putExtra("tags", "咖啡,自由");
        AddTagsActivity tags = start(AddTagsActivity.class, intent);
        RecyclerView catalog = tags.findViewById(R.id.recycler_tags);
        // The own tag not in the list comes first; those in it are shown picked.
        assertTrue(Backend.await(() -> rows(catalog).size() == 4, 5000));
        assertEquals("自由", rows(catalog).get(0));
        assertTrue(row(catalog, "咖啡").isSelected());

        // 猫 is picked and 咖啡 unpicked, so of the earlier tags only 自由 stays.
        row(catalog, "猫").performClick();
        row(catalog, "咖啡").performClick();
        // Typed "爱 爬山" is added without its space, as "爱爬山", at the top of the list.
        Screens.type(tags.findViewById(R.id.add_new_tags_edit), "爱 爬山");
        tags.findViewById(R.id.add_new_tags_button).performClick();
        assertEquals("爱爬山", rows(catalog).get(0));

        // A tag already in the list, typed anew, is refused with a toast.
        Screens.type(tags.findViewById(R.id.add_new_tags_edit), "猫");
        tags.findViewById(R.id.add_new_tags_button).performClick();
        assertEquals("已存在相同标签", ShadowToast.getTextOfLatestToast());

        tags.finish();
        // Finishing returns the picks joined by commas in list order; the unpicked 咖啡 is left out.
        assertEquals("自由,猫,爱爬山", shadowOf(tags).getResultIntent().getStringExtra("tags"));
    }

    @Test
    public void user19_labelsArePickedFromRecommendedAndCatalogAndSaved() {
        // Label group 1 gets four labels; the one added with 0 as its last argument is not among
        // the recommended, and the user already holds 安静 in group 1.
        Group looks = server.state().profiles.addLabelGroup(1, "性格", 1);
        Label quiet = server.state().profiles.addLabel(looks, "安静", 1);
        Label funny = server.state().profiles.addLabel(looks, "有趣", 1);
        Label kind = server.state().profiles.addLabel(looks, "善良", 1);
        server.state().profiles.addLabel(looks, "秘密", 0);
        server.state().profiles.profile(me.user.userId).labels.put(1, new ArrayList<>(Arrays.asList(quiet.labelId)));

        EditLabelsActivity screen = start(EditLabelsActivity.class, fromMeTab(R.id.tv_self_labels));
        RecyclerView selected = screen.findViewById(R.id.rcv_selected_labels);
        RecyclerView recommended = screen.findViewById(R.id.rcv_recommend_labels);
        // With 安静 selected, only two recommended rows remain.
        assertTrue(Backend.await(() -> rows(selected).equals(Arrays.asList("安静")) && rows(recommended).size() == 2, 5000));
        // The counter shows the number selected against 10.
        assertEquals("1/10", text(screen, R.id.tv_label_select_number));

        row(recommended, "有趣").performClick();
        assertEquals(Arrays.asList("安静", "有趣"), rows(selected));
        // Tapping a selected label removes it, so one add and one remove leave the counter at
        // 1/10.
        row(selected, "安静").performClick();
        assertEquals(Arrays.asList("有趣"), rows(selected));
        assertEquals("1/10", text(screen, R.id.tv_label_select_number));

        screen.findViewById(R.id.tv_save_labels).performClick();
        assertTrue(Backend.await(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // Saving replaces the user's group 1 labels with the selection, 有趣 only.
        assertEquals(Arrays.asList(funny.labelId), server.state().profiles.profile(me.user.userId).labels.get(1));
        assertTrue(screen.isFinishing());
        assertTrue(kind.labelId > 0);
    }

    @Test
    public void user18_atMostTenTagsArePicked() {
        // Eleven catalog tags, one more than the picker lets be selected.
        for (int i = 1; i <= 11; i++) {
            server.state().profiles.tagCatalog().add("t" + i);
        }
        AddTagsActivity tags = start(AddTagsActivity.class, new Intent(RuntimeEnvironment.getApplication(), AddTagsActivity.class));
        RecyclerView catalog = tags.findViewById(R.id.recycler_tags);
        assertTrue(Backend.await(() -> rows(catalog).size() == 11, 5000));
        for (int i = 1; i <= 10; i++) {
            row(catalog, "t" + i).performClick();
        }
        // The eleventh pick is refused with a toast and stays unselected.
        row(catalog, "t11").performClick();
        assertEquals("最多添加10个", ShadowToast.getTextOfLatestToast());
        assertFalse(row(catalog, "t11").isSelected());
    }

    @Test
    public void user19_fromTheMatchMenuSelfDescriptionLeadsToMatchPreference() {
        Group looks = server.state().profiles.addLabelGroup(1, "性格", 1);
        Label quiet = server.state().profiles.addLabel(looks, "安静", 1);
        // editLabelType 1 opened from the match menu (from 1): saving leads on to a second label
        // screen instead of closing.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditLabelsActivity.class)
                .putExtra("editLabelType", 1).putExtra("from", 1);
        EditLabelsActivity screen = start(EditLabelsActivity.class, intent);
        RecyclerView recommended = screen.findViewById(R.id.rcv_recommend_labels);
        assertTrue(Backend.await(() -> rows(recommended).contains("安静"), 5000));
        row(recommended, "安静").performClick();

        screen.findViewById(R.id.tv_save_labels).performClick();
        Intent next = Users.next(screen);
        assertEquals(EditLabelsActivity.class.getName(), next.getComponent().getClassName());
        // The next screen is the same activity with editLabelType 2 and the same from value, and
        // the first step's pick is already saved under group 1.
        assertEquals(2, next.getIntExtra("editLabelType", 0));
        assertEquals(1, next.getIntExtra("from", 0));
        assertEquals(Arrays.asList(quiet.labelId), server.state().profiles.profile(me.user.userId).labels.get(1));
    }
}
