package resources;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import me.obvenia.peiwo.R;
import me.zennerel.call.widget.WaveView;
import me.zennerel.common.widget.MaskProgressImageView;
import me.zennerel.live.widget.PeriscopeLayout;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Issue 5: every layout of the app inflates in the app's theme, and holds each view id the code
 * looks up in it, as the class the code expects (layouts.txt, derived from gaps/resources-layouts.tsv).
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    @Test
    public void everyLayoutInflatesInAppThemeWithTheViewsTheCodeLooksUp() throws Exception {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        Resources res = context.getResources();
        String pkg = context.getPackageName();
        LayoutInflater inflater = LayoutInflater.from(context);
        Map<String, String> aliases = new HashMap<>();
        List<String> faults = new ArrayList<>();
        int layouts = 0;
        BufferedReader in = new BufferedReader(new InputStreamReader(
                LayoutsTest.class.getResourceAsStream("layouts.txt"), StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.split(" ");
            if (line.startsWith("#")) continue;
            if (words[0].equals("=")) {
                aliases.put(words[1], words[2]);
                continue;
            }
            layouts++;
            View root;
            try {
                root = inflater.inflate(res.getIdentifier(words[0], "layout", pkg), new FrameLayout(context), false);
            } catch (RuntimeException e) {
                Throwable cause = e;
                while (cause.getCause() != null) cause = cause.getCause();
                faults.add(words[0] + ": " + cause + " at " + cause.getStackTrace()[0]);
                continue;
            }
            for (int i = 1; i < words.length; i++) {
                String[] idAndClass = words[i].split(":");
                int id = res.getIdentifier(idAndClass[0], "id", pkg);
                View view = id == 0 ? null : root.findViewById(id);
                if (view == null) {
                    faults.add(words[0] + ": no " + idAndClass[0]);
                } else if (idAndClass.length > 1 && !viewClass(idAndClass[1], aliases).isInstance(view)) {
                    faults.add(words[0] + ": " + idAndClass[0] + " is " + view.getClass().getName() + ", not " + idAndClass[1]);
                }
            }
        }
        assertTrue(layouts > 250);
        assertTrue(faults.size() + " faults:\n" + String.join("\n", faults), faults.isEmpty());
    }

    /** The drawables the code reads as bitmaps or frame animations are of that kind; the sounds decode. */
    @Test
    public void bitmapsFramesAndSoundsTheCodeReadsAreOfTheirKind() throws Exception {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        Resources res = context.getResources();
        WaveView wave = new WaveView(context);
        wave.setShapeType(WaveView.ShapeType.CIRCLE);
        wave.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY));
        wave.layout(0, 0, 200, 200);
        assertNotNull(wave.icon);
        MaskProgressImageView mask = new MaskProgressImageView(context);
        mask.setMaskBitmap(R.drawable.live_level_mask_high_level);
        assertNotNull(mask.getMaskBitmap());
        for (int[] size : new PeriscopeLayout(context).sizes) assertTrue(size[0] > 0 && size[1] > 0);
        assertNotNull(BitmapFactory.decodeResource(res, R.drawable.live_create_bg_dark));
        assertNotNull(BitmapFactory.decodeResource(res, R.drawable.live_share_qrcode));
        for (int id : new int[]{R.drawable.audio_play_animation, R.drawable.call_dispatch_waiting_anim,
                R.drawable.im_audio_play_animation_me, R.drawable.im_audio_play_animation_other,
                R.drawable.im_greet_record_animation, R.drawable.lark_matching_animation,
                R.drawable.live_index_living_animation, R.drawable.user_living_animation,
                R.drawable.widget_recording_dialog_animation}) {
            assertTrue(res.getResourceEntryName(id), res.getDrawable(id, context.getTheme()) instanceof AnimationDrawable);
        }
        for (java.lang.reflect.Field sound : R.raw.class.getFields()) {
            AudioInputStream audio = AudioSystem.getAudioInputStream(new BufferedInputStream(res.openRawResource(sound.getInt(null))));
            assertTrue(sound.getName(), audio.getFrameLength() > 0);
        }
    }

    private static Class<?> viewClass(String name, Map<String, String> aliases) throws ClassNotFoundException {
        if (name.contains(".")) return Class.forName(name);
        if (aliases.containsKey(name)) return Class.forName(aliases.get(name));
        for (String pkg : new String[]{"android.widget.", "android.view.", "android.webkit."}) {
            try {
                return Class.forName(pkg + name);
            } catch (ClassNotFoundException ignored) {
            }
        }
        throw new ClassNotFoundException(name);
    }
}
