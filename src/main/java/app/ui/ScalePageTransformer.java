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
        // currentIndex walks from startIndex down to 0, then from startIndex + 1 up to the last
        // tab, then repeats. Start 1 with 3 tabs gives tabs 1, 0, 2, 1, 0, 2. The page argument
        // does not choose the tab.
        if (currentIndex == -1) {
            currentIndex = startIndex + 1;
        }
        if (currentIndex >= adapter.getCount()) {
            currentIndex = startIndex;
        }
        final TextView view;
        if (currentIndex > startIndex) {
            view = tabLayout.getTabView(currentIndex++);
        } else {
            view = tabLayout.getTabView(currentIndex--);
        }
        //Prevent null pointer exception
        if (view == null) {
            return;
        }

        view.post(() -> {
            if (position >= -1 && position <= 1) {
                // Position 0 gives maxSize and ±1 gives minSize, linearly between them. Max 20,
                // min 14 and position 0.5 give 17px.
                float textSize = maxSize - Math.abs((maxSize - minSize) * position);
                view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            } else {
                // Sizes are raw pixels, not sp.
                view.setTextSize(TypedValue.COMPLEX_UNIT_PX, minSize);
            }
        });
    }
}
