/*
 * Robolectric tests drive the album picker, its two preview screens, the image pager and the
 * report screen against a stub backend server. One server starts for the whole class and is reset
 * before each test. Each test then logs a user in, grants storage permissions, writes three small
 * PNGs to public storage and registers a fake media-store provider that lists them in order. Tests
 * build activities from intents and click their views. Result intents are handed back by hand with
 * receiveResult, and Backend.await polls for asynchronous work such as list loading, uploads and
 * image downloads.
 */
package common;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.util.FileManager;
import me.obvenia.peiwo.R;
import me.zennerel.common.activity.AlbumCompatActivity;
import me.zennerel.common.activity.AlbumPreviewActivity;
import me.zennerel.common.activity.ImagePagerActivity;
import me.zennerel.common.activity.PostPreviewActivity;
import me.zennerel.common.activity.SpamActivity;
import stubserver.BackendState.Session;
import stubserver.BackendState.User;
import stubserver.Discovery.Report;
import stubserver.StubServer;
import testing.Backend;
import testing.LoggedIn;
import testing.Screens;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** DISC-5 (album and camera), DISC-6 (preview and remove), DISC-7 (image viewer), DISC-8 (report). */
@RunWith(RobolectricTestRunner.class)
public class PickerJobsTest {
    /**
     * Shared by every test in the class: started once in backend() and cleared in setUp, so no
     * test may rely on state left by another.
     */
    private static StubServer server;
    private Application app;
    /**
     * The logged-in session; its user id is used to read the block list the report test expects to
     * grow.
     */
    private Session me;
    /**
     * Filled in setUp in a fixed order, a.png, b.png, c.png, which the fake media store returns
     * unchanged, so index 0 and index 2 are the first and third rows of the picker grid.
     */
    private final List<File> photos = new ArrayList<>();

    @BeforeClass
    public static void backend() {
        server = Backend.start();
    }

    @Before
    public void setUp() throws IOException {
        // Reset before anything else, so assertions such as reports().get(0) see only what the
        // current test stored.
        server.reset();
        app = RuntimeEnvironment.getApplication();
        me = LoggedIn.user(server, "13800000001");
        // Granted before any screen is built, so screens that check these permissions find them
        // already held.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Two photos in DCIM and one in Pictures give exactly two folders, which the folder test
        // expects along with a Pictures folder holding one photo.
        photos.add(photo(Environment.DIRECTORY_DCIM, "a.png"));
        photos.add(photo(Environment.DIRECTORY_DCIM, "b.png"));
        photos.add(photo(Environment.DIRECTORY_PICTURES, "c.png"));
        // the device's media store lists them, newest first
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
                // Every query, whatever its uri, projection, selection or sort order, gets the
                // same two columns with one row per photo in list order.
                MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE});
                for (File f : photos) {
                    cursor.addRow(new Object[]{f.getPath(), "image/png"});
                }
                return cursor;
            }

            // The remaining operations do nothing: no type, no inserted uri, and zero rows deleted
            // or updated, so the listed set stays exactly the photos list.
            @Override
            public String getType(Uri uri) {
                return null;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        });
    }

    /**
     * Writes a 40x30 ARGB PNG into the named public folder and returns the file; its bytes are
     * later compared with what the server received or saved.
     */
    private static File photo(String folder, String name) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(folder);
        // The result is ignored because the folder may already exist from an earlier photo.
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    private static void frames(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The rows the list shows, laid out as on a phone screen. */
    private static List<View> rows(RecyclerView list) {
        // Measured and laid out at exactly 480x4000 so the RecyclerView binds its children; the
        // height is large enough for all three photo rows, since rows outside the laid-out area
        // would not be children.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<View> rows = new ArrayList<>();
        // Only attached child views are counted, so the size of this list is the number of visible
        // rows, not the adapter's item count.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /** The picker started with the intent, once its list (page 0 folders, page 1 files) has rows. */
    private AlbumCompatActivity picker(Intent intent, int page) {
        AlbumCompatActivity picker = Robolectric.buildActivity(AlbumCompatActivity.class, intent).setup().get();
        // The list may fill asynchronously, so this polls for up to 5000 ms until the requested
        // page has rows, and fails the test if it never does.
        assertTrue(Backend.await(() -> !rows(list(picker, page)).isEmpty(), 5000));
        return picker;
    }

    private static RecyclerView list(AlbumCompatActivity picker, int page) {
        // The fragment is found by the tag the activity reports for that pager page; getView() is
        // only non-null once the fragment's view exists, which setup() in picker() ensures.
        return picker.getSupportFragmentManager().findFragmentByTag(picker.getFragmentTag(R.id.vp_album, page))
                .getView().findViewById(R.id.v_recycler_folder);
    }

    private static List<String> albumResult(Activity picker) {
        // The picker must already be finishing with RESULT_OK; the returned list holds the picked
        // file paths.
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        return shadowOf(picker).getResultIntent().getStringArrayListExtra("album_result");
    }

    private SpamActivity reportScreen(User reported) {
        // "from" 8 reappears as report.source, and the reported user's id, sent as a string,
        // reappears as report.identification.
        Intent intent = new Intent(app, SpamActivity.class).putExtra("from", 8).putExtra("spamId", String.valueOf(reported.userId));
        return Robolectric.buildActivity(SpamActivity.class, intent).setup().get();
    }

    /** The report screen's photo button, the album's first photo, and its upload. */
    private String addPhoto(SpamActivity spam) {
        spam.findViewById(R.id.iv_report_user_add_photo).performClick();
        // The intent the photo button started, which is used both to build the picker and to route
        // its result back to the report screen.
        Intent albumIntent = Screens.next(spam);
        AlbumCompatActivity picker = picker(albumIntent, 1);
        // The first row is photos.get(0), because the fake store lists photos in insertion order.
        rows(list(picker, 1)).get(0).performClick();
        shadowOf(spam).receiveResult(albumIntent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        // The thumbnail only becomes visible after the upload succeeds, so this waits up to 8000
        // ms for the exact success toast before checking it.
        assertTrue(Backend.await(() -> "上传照片成功".equals(ShadowToast.getTextOfLatestToast()), 8000));
        assertEquals(View.VISIBLE, spam.findViewById(R.id.iv_report_user_photo).getVisibility());
        return albumResult(picker).get(0);
    }

    @Test
    public void disc8_disc5_aReportWithAPhotoFromTheAlbumTextAndBlockIsStored() {
        // A second user to report, distinct from the logged-in one.
        User ann = server.state().createUser("13800000002", "x").user;
        SpamActivity spam = reportScreen(ann);
        spam.findViewById(R.id.iv_report_user_other).performClick();
        // "other" needs a photo or five characters
        assertTrue(!spam.findViewById(R.id.tv_commit).isEnabled());
        assertEquals(photos.get(0).getPath(), addPhoto(spam));
        assertTrue(spam.findViewById(R.id.tv_commit).isEnabled());
        Screens.type(spam.findViewById(R.id.et_report_user), "他一直发广告");
        // Toggling the switch is what makes the stored report carry block 1 and adds the reported
        // user to the reporter's block list.
        spam.findViewById(R.id.switch_block).performClick();
        spam.findViewById(R.id.tv_commit).performClick();

        assertTrue(Backend.await(spam::isFinishing, 5000));
        assertEquals(Activity.RESULT_OK, shadowOf(spam).getResultCode());
        assertEquals("举报成功，我们会尽快处理", ShadowToast.getTextOfLatestToast());
        // The only report stored, since the server was reset before this test.
        Report report = server.state().discovery().reports().get(0);
        assertEquals(String.valueOf(ann.userId), report.identification);
        assertEquals(8, report.source);
        // The value this reason button yields; the ad button in the next test yields 1.
        assertEquals(4, report.textId);
        assertEquals("他一直发广告", report.content);
        assertEquals(1, report.block);
        // The server keeps the uploaded bytes under report.image, and they must equal the file's
        // bytes exactly.
        assertArrayEquals(readAll(photos.get(0)), server.state().upload(report.image));
        assertEquals(ann.userId, server.state().blockList(me.user.userId).get(0).userId);
    }

    @Test
    public void disc6_aPhotoRemovedInThePreviewIsNotReported() {
        User ann = server.state().createUser("13800000002", "x").user;
        SpamActivity spam = reportScreen(ann);
        String path = addPhoto(spam);

        // Tapping the visible thumbnail opens PostPreviewActivity with the one chosen image, shown
        // with the index "1 / 1".
        spam.findViewById(R.id.iv_report_user_photo).performClick();
        Intent previewIntent = Screens.next(spam);
        PostPreviewActivity preview = Robolectric.buildActivity(PostPreviewActivity.class, previewIntent).setup().get();
        assertEquals("1 / 1", ((TextView) preview.findViewById(R.id.tv_index)).getText().toString());
        // Deleting the only image finishes the preview at once, with an empty selected_images
        // list.
        preview.findViewById(R.id.iv_delete).performClick();
        assertTrue(preview.isFinishing());
        assertEquals(0, shadowOf(preview).getResultIntent().getStringArrayListExtra("selected_images").size());
        // Handing that empty result back hides the thumbnail on the report screen.
        shadowOf(spam).receiveResult(previewIntent, Activity.RESULT_OK, shadowOf(preview).getResultIntent());
        assertEquals(View.GONE, spam.findViewById(R.id.iv_report_user_photo).getVisibility());

        // With this reason selected, commit goes through with no photo and no text.
        spam.findViewById(R.id.iv_report_user_ad).performClick();
        spam.findViewById(R.id.tv_commit).performClick();
        assertTrue(Backend.await(spam::isFinishing, 5000));
        Report report = server.state().discovery().reports().get(0);
        // The removed photo was uploaded earlier but is not attached, and since the block switch
        // was left alone, block is -1.
        assertNull(report.image);
        assertEquals(1, report.textId);
        assertEquals(-1, report.block);
        assertTrue(path.endsWith("a.png"));
    }

    @Test
    public void disc5_severalPhotosArePickedFromTheGridThroughItsPreview() {
        // as the chat opens it: flat grid, up to five
        Intent intent = new Intent(app, AlbumCompatActivity.class).putExtra("choose", 1).putExtra("max_select", 5).putExtra("from", "im");
        AlbumCompatActivity picker = picker(intent, 1);
        List<View> rows = rows(list(picker, 1));
        assertEquals(3, rows.size());
        // Tapping the selection mark, not the row, selects photo 0 and sets the counter to 1.
        rows.get(0).findViewById(R.id.iv_selected).performClick();
        // Taken again because the list is measured and laid out anew, and the earlier child views
        // may no longer be its rows.
        rows = rows(list(picker, 1));
        assertEquals("1", ((TextView) picker.findViewById(R.id.tv_selected_count)).getText().toString());

        // the preview of the third adds it and sends both
        rows.get(2).findViewById(R.id.iv_multi_image).performClick();
        Intent previewIntent = shadowOf(picker).getNextStartedActivity();
        assertEquals(AlbumPreviewActivity.class.getName(), previewIntent.getComponent().getClassName());
        AlbumPreviewActivity preview = Robolectric.buildActivity(AlbumPreviewActivity.class, previewIntent).setup().get();
        preview.findViewById(R.id.iv_select_state).performClick();
        preview.findViewById(R.id.tv_confirm).performClick();
        assertTrue(preview.isFinishing());
        shadowOf(picker).receiveResult(previewIntent, Activity.RESULT_OK, shadowOf(preview).getResultIntent());
        // The result keeps the order of selection: the grid pick first, then the one added in the
        // preview.
        assertEquals(Arrays.asList(photos.get(0).getPath(), photos.get(2).getPath()), albumResult(picker));
    }

    @Test
    public void disc5_aFolderIsOpenedAndThePhotoTakenByTheCameraIsReturned() throws IOException {
        // as a group's avatar opens it: folders, one photo
        Intent intent = new Intent(app, AlbumCompatActivity.class).putExtra("max_select", 1).putExtra("from", "group_profile_picture");
        AlbumCompatActivity picker = picker(intent, 0);
        List<View> folders = rows(list(picker, 0));
        assertEquals(2, folders.size());
        View pictures = null;
        for (View folder : folders) {
            if (((TextView) folder.findViewById(R.id.tv_album_name)).getText().toString().equals(Environment.DIRECTORY_PICTURES)) {
                pictures = folder;
            }
        }
        assertNotNull(pictures);
        pictures.performClick();
        // Opening a folder switches the pager to the file page, which then lists only c.png.
        assertEquals(1, ((ViewPager) picker.findViewById(R.id.vp_album)).getCurrentItem());
        assertEquals(1, rows(list(picker, 1)).size());

        // the camera: its permission, then the camera app writes the photo
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The menu item with id Menu.FIRST starts the camera once its permission is held.
        picker.onOptionsItemSelected(new RoboMenuItem(android.view.Menu.FIRST));
        Intent camera = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The capture writes to this URI, so the test writes the JPEG a camera app would, under
        // the URI's last path segment in FileManager's image directory.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(new File(FileManager.getImageDir(), output.getLastPathSegment()))) {
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The data intent is null because with EXTRA_OUTPUT the photo is in the output file rather
        // than in the result.
        shadowOf(picker).receiveResult(camera, Activity.RESULT_OK, null);
        assertTrue(Backend.await(picker::isFinishing, 5000));
        File taken = new File(albumResult(picker).get(0));
        assertTrue(taken.exists() && taken.length() > 0);
    }

    @Test
    public void disc7_imagesArePagedZoomedAndSaved() throws Exception {
        byte[] first = readAll(photos.get(0));
        byte[] second = readAll(photos.get(2));
        server.state().putCdnFile("img/1.png", first);
        server.state().putCdnFile("img/2.png", second);
        ArrayList<String> urls = new ArrayList<>(Arrays.asList(server.state().cdnUrl("img/1.png"), server.state().cdnUrl("img/2.png")));
        // Position 1 opens the second image, and the indicator counts from 1, giving "2/2".
        Intent intent = new Intent(app, ImagePagerActivity.class).putExtra("urls", urls).putExtra("position", 1);
        ImagePagerActivity viewer = Robolectric.buildActivity(ImagePagerActivity.class, intent).setup().get();
        TextView indicator = viewer.findViewById(R.id.tv_indicator);
        assertEquals("2/2", indicator.getText().toString());
        ((ViewPager) viewer.findViewById(R.id.viewpager)).setCurrentItem(0);
        assertEquals("1/2", indicator.getText().toString());

        // a double tap zooms the image in
        View image = null;
        ViewPager pager = viewer.findViewById(R.id.viewpager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i).findViewById(R.id.image);
            // The shown page is the child whose image left edge plus its own left edge equals the
            // pager's scroll offset.
            if (page.getLeft() + pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                image = page;
            }
        }
        assertNotNull(image);
        View shown = image;
        // The image loads from the stub CDN asynchronously, so its drawable is awaited before the
        // matrix is read.
        assertTrue(Backend.await(() -> ((android.widget.ImageView) shown).getDrawable() != null, 8000));
        float before = scale((android.widget.ImageView) shown);
        long t = android.os.SystemClock.uptimeMillis();
        // Two down and up pairs 100 ms apart, each pair 50 ms long, which is well inside the usual
        // double-tap timeout.
        for (int tap = 0; tap < 2; tap++) {
            shown.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
            shown.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 50, 0));
            t += 100;
        }
        // The double tap must double the horizontal scale, within 0.01.
        assertEquals(2 * before, scale((android.widget.ImageView) shown), 0.01f);

        viewer.findViewById(R.id.iv_save_image).performClick();
        assertTrue(Backend.await(() -> "成功保存到相册".equals(ShadowToast.getTextOfLatestToast()), 8000));
        // Saving writes exactly one file to the public Downloads folder, and its bytes are those
        // of the first image.
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
        assertEquals(1, saved.length);
        assertArrayEquals(first, readAll(saved[0]));
    }

    /**
     * Reads the horizontal scale from the ImageView's 3x3 image matrix.
     */
    private static float scale(android.widget.ImageView image) {
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /**
     * Wraps IOException in an unchecked exception so the bytes can be read inline in assertions
     * and field initialisers.
     */
    private static byte[] readAll(File f) {
        try {
            return Files.readAllBytes(f.toPath());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
