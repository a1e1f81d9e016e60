/*
 * Checks under Robolectric that the welcome screen and several controls use visibly different
 * colours. Each welcome page must have its own background colour. The page dots must swap their
 * selected and unselected colours when the pager moves to the second page. Three selected/default
 * bitmap pairs and the three states of one selector must also be far apart. One helper reads a
 * colour from whatever a drawable currently shows, and another compares two colours by their
 * summed channel distance.
 */
package resources;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

import me.obvenia.peiwo.R;
import me.obvenia.peiwo.main.activity.WelcomeActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 21: the placeholder art shows. The welcome pages differ from each other, the page dots show
 * which page is current, and a few controls' state drawables differ by colour; the drawables the code
 * shows are images.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaceholderArtTest {

    @Test
    public void welcomePagesDotsAndControlStatesDifferByColour() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ViewPager pager = welcome.findViewById(R.id.vp_welcome);
        Set<Integer> pages = new HashSet<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Samples the background of each page's first child. The HashSet keeps only distinct
            // colours, so its size equals the page count only when no two pages share a colour.
            pages.add(colour(((ViewGroup) pager.getChildAt(i)).getChildAt(0).getBackground()));
        }
        // With a single page the size check below would pass trivially, so at least two pages are
        // required.
        assertTrue(pager.getChildCount() > 1);
        assertEquals(pager.getChildCount(), pages.size());

        ViewGroup dots = welcome.findViewById(R.id.ll_dots);
        // Before any page change, dot 0 is the current one, so its colour is taken as the selected
        // colour.
        int selected = colour(((ImageView) dots.getChildAt(0)).getDrawable());
        int unselected = colour(((ImageView) dots.getChildAt(1)).getDrawable());
        assertDiffer(selected, unselected);
        pager.setCurrentItem(1, false);
        // Runs pending main-looper work so the dot update caused by the page change has happened
        // before the dots are read again.
        shadowOf(Looper.getMainLooper()).idle();
        // The colours must swap exactly, not merely change: dot 0 takes the old unselected colour
        // and dot 1 the selected one.
        assertEquals(unselected, colour(((ImageView) dots.getChildAt(0)).getDrawable()));
        assertEquals(selected, colour(((ImageView) dots.getChildAt(1)).getDrawable()));

        Resources res = welcome.getResources();
        for (int[] states : new int[][]{{R.drawable.moments_like_selected, R.drawable.moments_like_default},
                {R.drawable.live_create_wechat_selected, R.drawable.live_create_wechat_default},
                {R.drawable.user_normal_label_selected, R.drawable.user_normal_label_default}}) {
            // decodeResource returns null for a resource it can't decode as a bitmap, so the
            // asserts below name the failing entry.
            Bitmap on = BitmapFactory.decodeResource(res, states[0]);
            Bitmap off = BitmapFactory.decodeResource(res, states[1]);
            assertNotNull(res.getResourceEntryName(states[0]), on);
            assertNotNull(res.getResourceEntryName(states[1]), off);
            // Only the top-left pixel of each bitmap is compared.
            assertDiffer(on.getPixel(0, 0), off.getPixel(0, 0));
        }
        // call history's like button: enabled, pressed and disabled (liked)
        Drawable like = res.getDrawable(R.drawable.call_history_like_selector, welcome.getTheme());
        like.setState(new int[]{android.R.attr.state_enabled});
        int enabled = colour(like);
        like.setState(new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed});
        int pressed = colour(like);
        // An empty state set means not enabled, so the selector falls to its disabled item.
        like.setState(new int[0]);
        int disabled = colour(like);
        assertDiffer(enabled, pressed);
        assertDiffer(enabled, disabled);
        assertDiffer(pressed, disabled);
    }

    /**
     * getCurrent resolves a selector to the child for its current state. A GradientDrawable yields
     * the default colour of its colour list; any other kind is read as a bitmap's top-left pixel,
     * so a different drawable type fails the test with a ClassCastException.
     */
    private static int colour(Drawable drawable) {
        Drawable current = drawable.getCurrent();
        if (current instanceof GradientDrawable) return ((GradientDrawable) current).getColor().getDefaultColor();
        return ((BitmapDrawable) current).getBitmap().getPixel(0, 0);
    }

    /** Clearly different: the channels differ by 60 or more in all. */
    private static void assertDiffer(int a, int b) {
        int distance = 0;
        // Shifts 0, 8 and 16 sum the blue, green and red differences; alpha is ignored. Example:
        // #FF102030 against #FF304050 gives 32+32+32 = 96 and passes, while #FF102030 against
        // #FF152530 gives 0+5+5 = 10 and fails.
        for (int shift = 0; shift < 24; shift += 8) distance += Math.abs((a >> shift & 0xFF) - (b >> shift & 0xFF));
        assertTrue(String.format("#%08X and #%08X", a, b), distance >= 60);
    }
}
