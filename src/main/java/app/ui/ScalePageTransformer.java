/*
 * Page transformer that changes the text size of each page's tab in a sliding tab layout as the
 * page moves: maxSize at position 0, falling linearly to minSize at -1 and 1, and held at minSize
 * beyond. The tab is picked from the page's laid-out position, so each page sizes its own tab
 * whatever currentIndex holds.
 */
package app.ui;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import me.zennerel.common.widget.SlidingScaleTabLayout;

public class ScalePageTransformer implements ViewPager.PageTransformer {
    public int startIndex;
    public int currentIndex;
    public float maxSize, minSize;
    public SlidingScaleTabLayout tabLayout;
    public PagerAdapter adapter;

    public ScalePageTransformer(SlidingScaleTabLayout tabLayout, PagerAdapter adapter, float maxSize, float minSize, int currentIndex) {
        this.tabLayout = tabLayout;
        this.adapter = adapter;
        this.maxSize = maxSize;
        this.minSize = minSize;
        this.currentIndex = currentIndex;
        this.startIndex = currentIndex;
    }

    @Override
    public void transformPage(View page, float position) {
        // The tab is chosen from the page's laid-out offset in the pager, so each page
        // sizes its own tab.
        if (currentIndex == -1) {
            // A value of -1 becomes the index after startIndex, and the next check resets anything
            // at or past the page count back to startIndex.
            currentIndex = startIndex + 1;
        }
        if (currentIndex >= adapter.getCount()) {
            currentIndex = startIndex;
        }
        final TextView view;
        ViewPager pager = (ViewPager) page.getParent();
        // With page left 1100, pager padding 20, page width 500 and margin 40: (1100-20)/540 = 2,
        // so tab 2 is sized.
        view = tabLayout.getTabView(Math.round((page.getLeft() - pager.getPaddingLeft())
                / (float) (page.getWidth() + pager.getPageMargin())));
        //Prevent null pointer exception
        if (view == null) {
            return;
        }

        // The size change is posted to the tab's message queue and runs after the transform pass,
        // using the position captured here.
        view.post(() -> {
            if (position >= -1 && position <= 1) {
                // With maxSize 20, minSize 14 and position 0.5: 20 - 6*0.5 = 17 px.
                float textSize = maxSize - Math.abs((maxSize - minSize) * position);
                view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            } else {
                view.setTextSize(TypedValue.COMPLEX_UNIT_PX, minSize);
            }
        });
    }
}
