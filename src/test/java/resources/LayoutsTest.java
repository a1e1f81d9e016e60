/*
 * Checks the app's layouts against layouts.txt, read as a class resource. Each line of that file
 * names a layout followed by id[:class[:flags]] words; lines starting with "#" are skipped, and
 * lines starting with "=" map a short class name to a full one. The first test inflates each
 * layout and collects missing or wrongly typed views. The second lays each layout out on a
 * 720x1280 screen and collects size, position, visibility, empty-container and contrast faults,
 * then passes the "tap" views to tapsSayWhatTheyAre and each tab layout to tabTitlesStandApart.
 * Faults go into one list, so a single assertion reports them all; the third test checks drawable
 * kinds and raw sounds.
 */
package resources;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.AnimationDrawable;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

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
import me.zennerel.common.widget.LevelCardView;
import me.zennerel.common.widget.MaskProgressImageView;
import me.zennerel.common.widget.SlidingScaleTabLayout;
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
        // Inflated in AppTheme so that theme attributes used by the layouts resolve in that theme.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        Resources res = context.getResources();
        String pkg = context.getPackageName();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Filled from "=" lines as the file is read, so an alias only serves lines that come after
        // it.
        Map<String, String> aliases = new HashMap<>();
        List<String> faults = new ArrayList<>();
        int layouts = 0;
        BufferedReader in = new BufferedReader(new InputStreamReader(
                LayoutsTest.class.getResourceAsStream("layouts.txt"), StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.split(" ");
            if (line.startsWith("#")) continue;
            // An alias line reads "= ShortName full.class.Name".
            if (words[0].equals("=")) {
                aliases.put(words[1], words[2]);
                continue;
            }
            // Counted before inflating, so a layout that fails to inflate still counts toward the
            // minimum checked below.
            layouts++;
            View root;
            try {
                // Inflated against a FrameLayout parent without attaching, so the root gets layout
                // params; an unknown layout name gives id 0, and the resulting exception is caught
                // below.
                root = inflater.inflate(res.getIdentifier(words[0], "layout", pkg), new FrameLayout(context), false);
            } catch (RuntimeException e) {
                // Inflation errors wrap the exception that actually failed; the deepest cause and
                // its top stack frame are reported.
                Throwable cause = e;
                while (cause.getCause() != null) cause = cause.getCause();
                faults.add(words[0] + ": " + cause + " at " + cause.getStackTrace()[0]);
                continue;
            }
            for (int i = 1; i < words.length; i++) {
                // At most 3 fields, id, class and flags: "a:TextView:hidden" gives [a, TextView,
                // hidden], and "a" gives [a].
                String[] idAndClass = words[i].split(":", 3);
                int id = res.getIdentifier(idAndClass[0], "id", pkg);
                // getIdentifier returns 0 for an unknown id name, which is reported the same way
                // as an id the layout lacks.
                View view = id == 0 ? null : root.findViewById(id);
                if (view == null) {
                    faults.add(words[0] + ": no " + idAndClass[0]);
                } else if (idAndClass.length > 1 && !idAndClass[1].isEmpty() && !viewClass(idAndClass[1], aliases).isInstance(view)) {
                    faults.add(words[0] + ": " + idAndClass[0] + " is " + view.getClass().getName() + ", not " + idAndClass[1]);
                }
            }
        }
        // Guards against a truncated list: reading 250 layouts or fewer fails the test.
        assertTrue(layouts > 250);
        assertTrue(faults.size() + " faults:\n" + String.join("\n", faults), faults.isEmpty());
    }

    /**
     * Issue 25: each layout, inflated in the app's theme into a 720x1280 screen, lays out what the code
     * shows. No view that measures as a bare View wraps its content (it would take all the room); each
     * shown view that the code looks up and that has text, an image, a click target or a list (but a web view, which has no size under Robolectric) has a size
     * inside the screen (or inside its scrolling parent); a container that the code looks up holds its
     * views, unless marked "filled" (the code fills it); views marked "in=parent" stand inside it, views
     * marked "hidden" (the code shows them on demand) start hidden; level chips have a type; shown
     * texts and tab titles stand out from what they stand on.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void everyLayoutLaysOutWhatTheCodeShowsAt720x1280() throws Exception {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        Resources res = context.getResources();
        String pkg = context.getPackageName();
        LayoutInflater inflater = LayoutInflater.from(context);
        // The theme's window background is the fallback colour behind views with no opaque
        // background up their tree.
        TypedArray window = context.obtainStyledAttributes(new int[]{android.R.attr.windowBackground});
        int page = colorOf(window.getDrawable(0));
        window.recycle();
        List<String> faults = new ArrayList<>();
        BufferedReader in = new BufferedReader(new InputStreamReader(
                LayoutsTest.class.getResourceAsStream("layouts.txt"), StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            // Alias lines are skipped because this test checks no classes.
            if (line.startsWith("#") || line.startsWith("=")) continue;
            String[] words = line.split(" ");
            // A fresh screen for each layout, so no view from an earlier layout sits behind this
            // one.
            FrameLayout screen = new FrameLayout(context);
            // Inflated with the screen as parent to get its layout params, then added by hand.
            View root = inflater.inflate(res.getIdentifier(words[0], "layout", pkg), screen, false);
            screen.addView(root);
            layOut(screen);
            List<View> all = new ArrayList<>();
            all(root, all);
            for (View v : all) {
                String name = words[0] + ": " + (v.getId() > 0 ? res.getResourceEntryName(v.getId()) : v.getClass().getSimpleName());
                ViewGroup.LayoutParams params = v.getLayoutParams();
                // A class that never overrides onMeasure sizes itself with View's default, which
                // takes the full offered room under wrap_content.
                if (measuresAsBareView(v.getClass()) && (params.width == ViewGroup.LayoutParams.WRAP_CONTENT || params.height == ViewGroup.LayoutParams.WRAP_CONTENT)) {
                    faults.add(name + " wraps its content as a bare View");
                }
                // Valid level types run from 1 to 5.
                if (v instanceof LevelCardView && (((LevelCardView) v).getLevelType() < 1 || ((LevelCardView) v).getLevelType() > 5)) {
                    faults.add(name + " has no level type");
                }
                // Only shown text that is not fully transparent is checked; below 3:1 contrast
                // against the first opaque background up the tree is a fault.
                if (shown(v, root) && v instanceof TextView && Color.alpha(((TextView) v).getCurrentTextColor()) > 0
                        && contrast(((TextView) v).getCurrentTextColor(), behind(v, page)) < 3) {
                    faults.add(name + " text can't be read on its background");
                }
                if (v instanceof SlidingScaleTabLayout && (contrast(((SlidingScaleTabLayout) v).textSelectColor, behind(v, page)) < 3
                        || contrast(((SlidingScaleTabLayout) v).textUnSelectColor, behind(v, page)) < 3)) {
                    faults.add(name + " tab titles can't be read on their background");
                }
            }
            List<View> taps = new ArrayList<>();
            for (int i = 1; i < words.length; i++) {
                String[] fields = words[i].split(":", 3);
                int id = res.getIdentifier(fields[0], "id", pkg);
                View v = id == 0 ? null : root.findViewById(id);
                if (v == null) continue;
                String name = words[0] + ": " + fields[0];
                // Flags are the third field; a word with fewer fields has none.
                String flags = fields.length > 2 ? fields[2] : "";
                if (flags.contains("hidden") && v.getVisibility() == View.VISIBLE) faults.add(name + " is shown from the start");
                for (String flag : flags.split(",")) {
                    if (flag.startsWith("in=") && !inside(v, res.getIdentifier(flag.substring(3), "id", pkg), root)) {
                        faults.add(name + " stands outside " + flag.substring(3));
                    }
                }
                // The class is compared exactly, so only plain LinearLayout, RelativeLayout and
                // FrameLayout are held to having children.
                if (!flags.contains("filled") && v instanceof ViewGroup && ((ViewGroup) v).getChildCount() == 0
                        && (v.getClass() == LinearLayout.class || v.getClass() == RelativeLayout.class || v.getClass() == FrameLayout.class)) {
                    faults.add(name + " is an empty container");
                }
                if (flags.contains("tap")) taps.add(v);
                // Images, clickables, "tap" views, lists, pagers, and text views with text or a
                // hint count as content; other views need no size.
                boolean content = v instanceof ImageView || v.isClickable() || flags.contains("tap") || v instanceof RecyclerView || v instanceof AbsListView
                        || v instanceof ViewPager
                        || v instanceof TextView && (!TextUtils.isEmpty(((TextView) v).getText()) || ((TextView) v).getHint() != null);
                if (!content || !shown(v, root)) continue;
                // Adds each view's offset and subtracts each ancestor's scroll on the way up to
                // the screen; the view's own scroll is left out because it moves only its content.
                // Example: left 10 in a parent at left 100 scrolled by 30 gives x = 10 + 100 - 30
                // = 80.
                int x = 0, y = 0;
                boolean scrolled = false;
                for (View at = v; at != screen; at = (View) at.getParent()) {
                    x += at.getLeft() - (at == v ? 0 : at.getScrollX());
                    y += at.getTop() - (at == v ? 0 : at.getScrollY());
                    // Any scrolling ancestor exempts the view from the screen-bounds check, since
                    // its content may lie beyond the screen.
                    scrolled |= at != v && (at instanceof ScrollView || at instanceof HorizontalScrollView || at instanceof NestedScrollView
                            || at instanceof AdapterView || at instanceof RecyclerView || at instanceof ViewPager);
                }
                // A zero size is a fault even inside a scroller; only the bounds check is waived
                // there.
                if (v.getWidth() <= 0 || v.getHeight() <= 0) {
                    faults.add(name + " is " + v.getWidth() + "x" + v.getHeight());
                } else if (!scrolled && (x < 0 || y < 0 || x + v.getWidth() > 720 || y + v.getHeight() > 1280)) {
                    faults.add(name + " at " + x + "," + y + " " + v.getWidth() + "x" + v.getHeight() + " is off the screen");
                }
            }
            tapsSayWhatTheyAre(words[0], taps, screen, res, faults);
            for (View v : all) {
                // all() adds tab layouts without entering them, so each is found here once.
                if (v instanceof SlidingScaleTabLayout) tabTitlesStandApart(words[0], (SlidingScaleTabLayout) v, screen, faults);
            }
        }
        assertTrue(faults.size() + " faults:\n" + String.join("\n", faults), faults.isEmpty());
    }

    /**
     * Issue 29: each control the code makes tappable ("tap"), shown with the views around it, has a
     * size inside the screen and shows a word (a text, or an image with a word on it); tappable
     * controls side by side stand apart, and those near each other differ in colour; tab titles stand apart.
     */
    private static void tapsSayWhatTheyAre(String layout, List<View> taps, FrameLayout screen, Resources res, List<String> faults) {
        // Records each view it makes visible with its old visibility; a view already seen as
        // VISIBLE on a later pass is not overwritten.
        Map<View, Integer> hidden = new HashMap<>();
        for (View v : taps) {
            for (View at = v; at != screen; at = (View) at.getParent()) {
                if (at.getVisibility() != View.VISIBLE) hidden.put(at, at.getVisibility());
                // Every ancestor up to the screen is shown as well, so controls shown on demand
                // get a real size.
                at.setVisibility(View.VISIBLE);
            }
        }
        layOut(screen);
        List<Rect> places = new ArrayList<>();
        for (View v : taps) {
            String name = layout + ": " + res.getResourceEntryName(v.getId());
            Rect place = new Rect();
            v.getGlobalVisibleRect(place);
            // null marks a control with no size, and pairs that include it are skipped below.
            places.add(v.getWidth() > 0 && v.getHeight() > 0 ? place : null);
            if (v.getWidth() <= 0 || v.getHeight() <= 0) faults.add(name + " can't be tapped: it is " + v.getWidth() + "x" + v.getHeight());
            else if (!saysWhatItIs(v)) faults.add(name + " shows no word");
        }
        for (int i = 0; i < taps.size(); i++) {
            for (int j = i + 1; j < taps.size(); j++) {
                View a = taps.get(i), b = taps.get(j);
                // A control nested in the other is part of it and is not compared with it.
                if (places.get(i) == null || places.get(j) == null || inside(a, b) || inside(b, a)) continue;
                Rect around = new Rect(places.get(i));
                // Grows the box 4 px on each side: siblings that come within 4 px of each other
                // run together.
                around.inset(-4, -4);
                if (a.getParent() == b.getParent() && Rect.intersects(around, places.get(j))) {
                    faults.add(layout + ": " + res.getResourceEntryName(a.getId()) + " and " + res.getResourceEntryName(b.getId()) + " run together");
                }
                // Grows the box 44 px more, 48 px in all, for the look-alike check, which applies
                // to any pair, siblings or not.
                around.inset(-44, -44);
                int ca = colourShown(a), cb = colourShown(b);
                // Opaque colours are compared by the sum of channel differences, and a sum below
                // 120 is a fault: 0xFF336699 against 0xFF3A6A90 gives 7 + 4 + 9 = 20.
                if (Rect.intersects(around, places.get(j)) && !sameArt(a, b) && Color.alpha(ca) == 255 && Color.alpha(cb) == 255 && Math.abs(Color.red(ca) - Color.red(cb))
                        + Math.abs(Color.green(ca) - Color.green(cb)) + Math.abs(Color.blue(ca) - Color.blue(cb)) < 120) {
                    faults.add(layout + ": " + res.getResourceEntryName(a.getId()) + " and " + res.getResourceEntryName(b.getId()) + " look alike");
                }
            }
        }
        // Restores the visibilities changed above; views that were already visible are not in the
        // map.
        hidden.forEach(View::setVisibility);
    }

    private static void tabTitlesStandApart(String layout, SlidingScaleTabLayout tabs, FrameLayout screen, List<String> faults) {
        ViewPager pager = new ViewPager(tabs.getContext());
        // Four pages with the same title, so tab widths depend only on the layout's own sizing and
        // spacing.
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 4;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return "title";
            }
        });
        tabs.setupWithViewPager(pager);
        layOut(screen);
        // Checks the pairs (0,1), (1,2) and (2,3); each gap is the right tab's left edge minus the
        // left tab's right edge and must be at least 16 px.
        for (int i = 1; i < 4; i++) {
            Rect left = new Rect(), right = new Rect();
            tabs.getTabView(i - 1).getGlobalVisibleRect(left);
            tabs.getTabView(i).getGlobalVisibleRect(right);
            if (right.left - left.right < 16) faults.add(layout + ": tab titles " + i + " and " + (i + 1) + " run together");
        }
    }

    /** A text, or an image or background with more than one colour (a word on it), in the view or in a view shown inside it. */
    private static boolean saysWhatItIs(View v) {
        // A hidden or sizeless view never counts, and neither do its children.
        if (v.getVisibility() != View.VISIBLE || v.getWidth() <= 0 || v.getHeight() <= 0) return false;
        if (v instanceof TextView && !TextUtils.isEmpty(((TextView) v).getText())) return true;
        // By precedence, the ImageView test guards only the drawable; a background with a word
        // counts for any view.
        if (v instanceof ImageView && hasWord(((ImageView) v).getDrawable()) || hasWord(v.getBackground())) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (saysWhatItIs(((ViewGroup) v).getChildAt(i))) return true;
            }
        }
        return false;
    }

    /**
     * Only bitmaps are scanned, so vectors, shapes and other drawables count as having no word;
     * any pixel that differs from the top-left one counts as a word.
     */
    private static boolean hasWord(Drawable drawable) {
        if (drawable instanceof DrawableContainer) drawable = drawable.getCurrent();
        if (!(drawable instanceof BitmapDrawable)) return false;
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (bitmap.getPixel(x, y) != bitmap.getPixel(0, 0)) return true;
            }
        }
        return false;
    }

    /**
     * A view is not inside itself; the walk stops at the first parent that is not a View.
     */
    private static boolean inside(View view, View parent) {
        for (Object at = view.getParent(); at instanceof View; at = ((View) at).getParent()) {
            if (at == parent) return true;
        }
        return false;
    }

    /** Two controls that show the same art (two doors to one place) may look alike. */
    private static boolean sameArt(View a, View b) {
        // ImageViews are compared by their image, other views by their background.
        Drawable da = a instanceof ImageView ? ((ImageView) a).getDrawable() : a.getBackground();
        Drawable db = b instanceof ImageView ? ((ImageView) b).getDrawable() : b.getBackground();
        if (da instanceof DrawableContainer) da = da.getCurrent();
        if (db instanceof DrawableContainer) db = db.getCurrent();
        // Bitmaps compare by pixels, so two loads of one image match; other drawables match only
        // when they share constant state, and a missing drawable never matches.
        if (da instanceof BitmapDrawable && db instanceof BitmapDrawable) return ((BitmapDrawable) da).getBitmap().sameAs(((BitmapDrawable) db).getBitmap());
        return da != null && db != null && da.getConstantState() == db.getConstantState();
    }

    /** The colour a control shows: its image's, else its background's. */
    private static int colourShown(View v) {
        Drawable drawable = v instanceof ImageView ? ((ImageView) v).getDrawable() : null;
        if (drawable instanceof DrawableContainer) drawable = drawable.getCurrent();
        // A bitmap image's colour is taken as its top-left pixel.
        if (drawable instanceof BitmapDrawable) return ((BitmapDrawable) drawable).getBitmap().getPixel(0, 0);
        // Otherwise the background's colour, or the image's when there is no background; drawables
        // that are not colours give transparent, which the caller's alpha check rejects.
        return colorOf(v.getBackground() != null ? v.getBackground() : drawable);
    }

    /** Lays the screen out as a 720x1280 phone does. */
    private static void layOut(FrameLayout screen) {
        // 720x1280 px is the 360x640 dp screen of the test's xhdpi config at 2x density.
        screen.measure(MeasureSpec.makeMeasureSpec(720, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1280, MeasureSpec.EXACTLY));
        screen.layout(0, 0, 720, 1280);
    }

    private static void all(View view, List<View> into) {
        into.add(view);
        // Tab layouts are added but not entered; tabTitlesStandApart checks their titles.
        if (view instanceof ViewGroup && !(view instanceof SlidingScaleTabLayout)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all(((ViewGroup) view).getChildAt(i), into);
        }
    }

    private static boolean measuresAsBareView(Class<?> type) {
        // The first class up to View that declares onMeasure itself makes this false; View.class
        // is not checked, so passing View itself returns true.
        for (; type != View.class; type = type.getSuperclass()) {
            try {
                type.getDeclaredMethod("onMeasure", int.class, int.class);
                return false;
            } catch (NoSuchMethodException ignored) {
            }
        }
        return true;
    }

    /**
     * True only if every view from this one up to and including root is VISIBLE.
     */
    private static boolean shown(View view, View root) {
        for (View at = view; ; at = (View) at.getParent()) {
            if (at.getVisibility() != View.VISIBLE) return false;
            if (at == root) return true;
        }
    }

    /**
     * Starts from the parent, so the view's own id does not count; root's id does, because it is
     * checked before the loop ends.
     */
    private static boolean inside(View view, int parentId, View root) {
        for (View at = view; at != root; ) {
            at = (View) at.getParent();
            if (at.getId() == parentId) return true;
        }
        return false;
    }

    /** The colour of the nearest background behind the view that has one (the page's where none does). */
    private static int behind(View view, int page) {
        // The first background with alpha 255 wins; translucent and non-colour backgrounds are
        // passed over.
        for (Object at = view; at instanceof View; at = ((View) at).getParent()) {
            int color = colorOf(((View) at).getBackground());
            if (Color.alpha(color) == 255) return color;
        }
        return page;
    }

    private static int colorOf(Drawable drawable) {
        // Containers give their current drawable's colour and gradients their default colour;
        // anything else, including null, gives transparent.
        if (drawable instanceof DrawableContainer) return colorOf(drawable.getCurrent());
        if (drawable instanceof ColorDrawable) return ((ColorDrawable) drawable).getColor();
        if (drawable instanceof GradientDrawable && ((GradientDrawable) drawable).getColor() != null) {
            return ((GradientDrawable) drawable).getColor().getDefaultColor();
        }
        return Color.TRANSPARENT;
    }

    /** The contrast ratio of a colour (its alpha laid over the background) with the background. */
    private static double contrast(int color, int background) {
        // Blends the colour over the background by its alpha, then divides the higher luminance by
        // the lower, each plus 0.05: black on white gives 1.05 / 0.05 = 21.
        float a = Color.alpha(color) / 255f;
        double text = luminance(a * Color.red(color) + (1 - a) * Color.red(background),
                a * Color.green(color) + (1 - a) * Color.green(background), a * Color.blue(color) + (1 - a) * Color.blue(background));
        double back = luminance(Color.red(background), Color.green(background), Color.blue(background));
        return (Math.max(text, back) + 0.05) / (Math.min(text, back) + 0.05);
    }

    private static double luminance(double r, double g, double b) {
        return 0.2126 * linear(r) + 0.7152 * linear(g) + 0.0722 * linear(b);
    }

    private static double linear(double channel) {
        double c = channel / 255;
        // Turns an sRGB channel into linear light; 0.03928 is where the linear part of the curve
        // meets the power part.
        return c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
    }

    /** The drawables the code reads as bitmaps or frame animations are of that kind; the sounds decode. */
    @Test
    public void bitmapsFramesAndSoundsTheCodeReadsAreOfTheirKind() throws Exception {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        Resources res = context.getResources();
        // Laid out at 200x200 as a circle, after which the view's icon must be loaded.
        WaveView wave = new WaveView(context);
        wave.setShapeType(WaveView.ShapeType.CIRCLE);
        wave.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY));
        wave.layout(0, 0, 200, 200);
        assertNotNull(wave.icon);
        MaskProgressImageView mask = new MaskProgressImageView(context);
        mask.setMaskBitmap(R.drawable.live_level_mask_high_level);
        assertNotNull(mask.getMaskBitmap());
        // Both numbers of every entry in the layout's sizes array must be positive.
        for (int[] size : new PeriscopeLayout(context).sizes) assertTrue(size[0] > 0 && size[1] > 0);
        // decodeResource returns null when the resource cannot be decoded as a bitmap.
        assertNotNull(BitmapFactory.decodeResource(res, R.drawable.live_create_bg_dark));
        assertNotNull(BitmapFactory.decodeResource(res, R.drawable.live_share_qrcode));
        for (int id : new int[]{R.drawable.audio_play_animation, R.drawable.call_dispatch_waiting_anim,
                R.drawable.im_audio_play_animation_me, R.drawable.im_audio_play_animation_other,
                R.drawable.im_greet_record_animation, R.drawable.lark_matching_animation,
                R.drawable.live_index_living_animation, R.drawable.user_living_animation,
                R.drawable.widget_recording_dialog_animation}) {
            // Each of these must load as a frame animation; the entry name labels a failure.
            assertTrue(res.getResourceEntryName(id), res.getDrawable(id, context.getTheme()) instanceof AnimationDrawable);
        }
        // Every raw resource, found by reflection on R.raw, must decode as audio with at least one
        // frame; buffering gives AudioSystem the mark and reset it needs to probe the format.
        for (java.lang.reflect.Field sound : R.raw.class.getFields()) {
            AudioInputStream audio = AudioSystem.getAudioInputStream(new BufferedInputStream(res.openRawResource(sound.getInt(null))));
            assertTrue(sound.getName(), audio.getFrameLength() > 0);
        }
    }

    /**
     * A dotted name is a full class name; otherwise an alias from the "=" lines, then the widget,
     * view and webkit packages in that order.
     */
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
