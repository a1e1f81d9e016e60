/*
 * A horizontally scrolling tab strip that mirrors a ViewPager. It inflates one tab per adapter
 * page into an inner LinearLayout, colors and bolds the selected title, and draws dividers, an
 * underline and a sliding indicator on its own canvas. setupWithViewPager records the pager and
 * its current item, then bindViewPager registers this view as page-change listener, installs a
 * scale transformer when the two text sizes differ, and rebuilds the tabs. During a swipe,
 * onPageScrolled stores the page index and fraction in currentTab and positionOffset, which
 * calcIndicatorRect, scrollToCurrentTab and onDraw all read to interpolate between the current tab
 * and the next. setupWithViewPager must run before any method that reads viewPager.
 */
package me.zennerel.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import me.obvenia.peiwo.R;
import app.util.UiUtils;
import app.ui.ScalePageTransformer;

import java.util.Objects;

public class SlidingScaleTabLayout extends HorizontalScrollView implements ViewPager.OnPageChangeListener {


        public Context context;
        public ViewPager viewPager;
        public LinearLayout tabContainer;

        /**
         * Only left and right are set, by calcIndicatorRect, in tab-container coordinates; onDraw
         * supplies the vertical extent and adds the left padding.
         */
        public Rect indicatorRect = new Rect();//滑块的矩形
        /**
         * Interpolated bounds of the whole tab, without the title or fixed-width adjustments;
         * scrollToCurrentTab uses its width to center the strip.
         */
        public Rect tabRect = new Rect();
        public int tabCount;//tab数量
        /**
         * The style also picks several attribute defaults in loadAttributes, so it is read before
         * them.
         */
        public int indicatorStyle = 0;//0:普通 1:三角形 2:块
        public int currentTab; //当前位置
        /**
         * Fraction from 0 to 1 reported by the ViewPager: how far the swipe has moved from
         * currentTab toward currentTab + 1.
         */
        public float positionOffset;//偏移量
        /**
         * Lets scrollToCurrentTab skip scrollTo when the target has not changed between scroll
         * callbacks.
         */
        public int lastScrollX;//上一次滑动x轴的距离
        /**
         * Shared by styles 0 and 2; its bounds and radius are set again on every draw.
         */
        public GradientDrawable indicatorDrawable = new GradientDrawable();

        public Paint underlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public Paint dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public Path indicatorPath = new Path();
        /**
         * Used only to measure title widths; its text size is copied from each TextView before
         * measureText.
         */
        public Paint textMeasurePaint = new Paint(Paint.ANTI_ALIAS_FLAG);


        /**
         * For style 2 a negative value is replaced in onDraw by the view height minus the vertical
         * margins, and that result is kept in this field.
         */
        public float indicatorHeight;
        /**
         * A negative value makes the indicator follow the tab or title width; any other value
         * gives a fixed width centered on the tab.
         */
        public float indicatorWidth;
        /**
         * For style 2, onDraw replaces a negative value, or one above half the height, with half
         * the height.
         */
        public float indicatorCornerRadius;
        public float indicatorMarginLeft;
        public float indicatorMarginTop;
        public float indicatorMarginRight;
        public float indicatorMarginBottom;
        public int indicatorColor;
        public int indicatorGravity;
        /**
         * Recomputed by calcIndicatorRect as half the free space beside the title, and
         * interpolated toward the next tab's value.
         */
        public float textOffset;//指示器与标题等宽时的偏移量
        public boolean indicatorWidthEqualTitle;


        public int underlineColor;
        public float underlineHeight;
        public int underlineGravity;


        public int dividerColor;
        public float dividerWidth;
        public float dividerPadding;


        public float textUnSelectSize;
        public float textSelectSize;
        public int textSelectColor;
        public int textUnSelectColor;
        public int textBold;//0:不加粗 1:选中加粗 2:全部加粗
        public boolean textAllCaps;

        public boolean tabSpaceEqual;
        /**
         * addTab applies this only when it is positive, and it then overrides tabSpaceEqual.
         */
        public float tabWidth;


        public int tabMarginTop;
        public int tabMarginBottom;
        public int tabGravity;//0:顶部 1:底部 2:居中

        /**
         * Stays null when the selected and unselected text sizes are equal.
         */
        public ScalePageTransformer pageTransformer;

    public SlidingScaleTabLayout(Context context) {
            this(context, null, 0);
        }

        public SlidingScaleTabLayout(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public SlidingScaleTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            // Stretches the container to at least the viewport width, so weighted equal-space tabs
            // can fill the strip.
            setFillViewport(true);
            // A ViewGroup otherwise skips onDraw, where the indicator, underline and dividers are
            // painted.
            setWillNotDraw(false);

            // Leaves content drawn outside a child's bounds or inside the padding visible.
            setClipChildren(false);
            setClipToPadding(false);

            this.context = context;
            this.tabContainer = new LinearLayout(context);
            addView(tabContainer);

            loadAttributes(context, attrs);


            // Reads the raw android:layout_height string; the numeric match_parent (-1) and
            // wrap_content (-2) values do not pass the check.
            String height = attrs == null ? null
                    : attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "layout_height");
            if (height != null && !height.equals(ViewGroup.LayoutParams.MATCH_PARENT + "")
                    && !height.equals(ViewGroup.LayoutParams.WRAP_CONTENT + "")) {
                int[] systemAttrs = {android.R.attr.layout_height};
                TypedArray a = context.obtainStyledAttributes(attrs, systemAttrs);
                a.recycle();
            }
        }

        /**
         * Several defaults depend on indicatorStyle. Style 1 (triangle) gets a 4dp height and a
         * 10dp width. Style 2 (block) gets -1 for height and radius, meaning fill the height and
         * round the ends fully in onDraw, plus 7dp top and bottom margins. Style 0 gets a 2dp line
         * whose width follows the tab.
         */
        public final void loadAttributes(Context context, AttributeSet attrs) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SlidingScaleTabLayout);
            indicatorStyle = ta.getInt(R.styleable.SlidingScaleTabLayout_tl_indicator_style, 0);
            indicatorColor = ta.getColor(R.styleable.SlidingScaleTabLayout_tl_indicator_color, Color.parseColor(indicatorStyle == 2 ? "#4B6A87" : "#ffffff"));
            indicatorHeight = ta.getDimension(R.styleable.SlidingScaleTabLayout_tl_indicator_height, UiUtils.dpToPx(context, indicatorStyle == 1 ? 4F : (indicatorStyle == 2 ? -1F : 2F)));
            indicatorWidth = ta.getDimension(R.styleable.SlidingScaleTabLayout_tl_indicator_width, UiUtils.dpToPx(context, indicatorStyle == 1 ? 10F : -1F));
            indicatorCornerRadius = ta.getDimension(R.styleable.SlidingScaleTabLayout_tl_indicator_corner_radius, UiUtils.dpToPx(context, indicatorStyle == 2 ? -1F : 0F));
            indicatorMarginLeft = ta.getDimension(R.styleable.SlidingScaleTabLayout_tl_indicator_margin_left, UiUtils.dpToPx(context, 0F));
            indicatorMarginTop = ta.getDimension(R.styleable.SlidingScaleTabLayout_tl_indicator_margin_top, UiUtils.dpToPx(context, indicatorStyle == 2 ? 7F : 0F));
            indicatorMarginRight = ta.getDimension(R.styleable.SlidingScaleTabLayout_tl_indicator_margin_right, UiUtils.dpToPx(context, 0F));
            indicatorMarginBottom = ta.getDimension(R.styleable.SlidingScaleTabLayout_tl_indicator_margin_bottom, UiUtils.dpToPx(context, indicatorStyle == 2 ? 7F : 0F));
            indicatorGravity = ta.getInt(R.styleable.SlidingScaleTabLayout_tl_indicator_gravity, Gravity.BOTTOM);
            indicatorWidthEqualTitle = ta.getBoolean(R.styleable.SlidingScaleTabLayout_tl_indicator_width_equal_title, false);


            underlineColor = ta.getColor(R.styleable.SlidingScaleTabLayout_tl_underline_color, Color.parseColor("#ffffff"));
            underlineHeight = ta.getDimension(R.styleable.SlidingScaleTabLayout_tl_underline_height, UiUtils.dpToPx(context, 0F));
            underlineGravity = ta.getInt(R.styleable.SlidingScaleTabLayout_tl_underline_gravity, Gravity.BOTTOM);
            dividerColor = ta.getColor(R.styleable.SlidingScaleTabLayout_tl_divider_color, Color.parseColor("#ffffff"));
            dividerWidth = ta.getDimension(R.styleable.SlidingScaleTabLayout_tl_divider_width, UiUtils.dpToPx(context, 0F));
            dividerPadding = ta.getDimension(R.styleable.SlidingScaleTabLayout_tl_divider_padding, UiUtils.dpToPx(context, 12F));
            textUnSelectSize = ta.getDimension(R.styleable.SlidingScaleTabLayout_tl_textUnSelectSize, UiUtils.spToPx(context, 14F));
            // Defaults to the unselected size, so setupPageTransformer installs nothing unless a
            // different selected size is given.
            textSelectSize = ta.getDimension(R.styleable.SlidingScaleTabLayout_tl_textSelectSize, textUnSelectSize);
            textSelectColor = ta.getColor(R.styleable.SlidingScaleTabLayout_tl_textSelectColor, Color.parseColor("#ffffff"));
            textUnSelectColor = ta.getColor(R.styleable.SlidingScaleTabLayout_tl_textUnSelectColor, Color.parseColor("#AAffffff"));
            textBold = ta.getInt(R.styleable.SlidingScaleTabLayout_tl_textBold, 0);
            textAllCaps = ta.getBoolean(R.styleable.SlidingScaleTabLayout_tl_textAllCaps, false);

            tabSpaceEqual = ta.getBoolean(R.styleable.SlidingScaleTabLayout_tl_tab_space_equal, false);
            // addTab uses a fixed tab width only when this is positive.
            tabWidth = ta.getDimension(R.styleable.SlidingScaleTabLayout_tl_tab_width, UiUtils.dpToPx(context, -1F));
            ta.getDimension(R.styleable.SlidingScaleTabLayout_tl_tab_padding,
                    tabSpaceEqual || tabWidth > 0 ? UiUtils.dpToPx(context, 0F) : UiUtils.dpToPx(context, 20F));
            tabMarginTop = ta.getDimensionPixelSize(R.styleable.SlidingScaleTabLayout_tl_tab_marginTop, 0);
            tabMarginBottom = ta.getDimensionPixelSize(R.styleable.SlidingScaleTabLayout_tl_tab_marginBottom, 0);
            // The default of 2 makes setTabLayoutParams center each title vertically.
            tabGravity = ta.getInt(R.styleable.SlidingScaleTabLayout_tl_tab_gravity, 2);

            // The TypedArray must be recycled after the last read.
            ta.recycle();

            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

            if (wm.getDefaultDisplay().getWidth() - UiUtils.dpToPx(context, 105F) < UiUtils.dpToPx(context, 332F)) {
                UiUtils.dpToPx(context, 10F);
            }

        }


        /**
         * 初始化缩放
         */
        public final void setupPageTransformer() {
            // The transformer is given this layout, the adapter, both sizes and the starting tab;
            // viewPager must already be set. Passing true to setPageTransformer reverses the
            // pager's drawing order.
            if (textUnSelectSize != textSelectSize) {
                pageTransformer = new ScalePageTransformer(this, viewPager.getAdapter(), textSelectSize, textUnSelectSize, currentTab);
                viewPager.setPageTransformer(true, pageTransformer);
            }
        }

        /**
         * 执行ViewPager 监听
         */
        public final void bindViewPager() {
            // Removing before adding keeps repeated binding from registering this listener twice
            // and delivering duplicate callbacks.
            this.viewPager.removeOnPageChangeListener((ViewPager.OnPageChangeListener) this);
            this.viewPager.addOnPageChangeListener((ViewPager.OnPageChangeListener) this);
            setupPageTransformer();
            populateTabs();
        }


        /**
         * Rebuilds every tab from the adapter. addTab inserts tab i at index i, so child index
         * equals page index, and every getChildAt(currentTab) relies on that. Throws
         * NullPointerException if the pager has no adapter.
         */
        public void populateTabs() {
            tabContainer.removeAllViews();
            this.tabCount = Objects.requireNonNull(viewPager.getAdapter()).getCount();
            View tabView = null;
            for (int i = 0; i < tabCount; i++) {
                tabView = View.inflate(context, R.layout.widget_sliding_scale_tab, null);

                TextView tv_tab_title = (TextView) tabView.findViewById(R.id.tv_tab_title);
                setTabLayoutParams(tv_tab_title);
                CharSequence pageTitle = Objects.requireNonNull(viewPager.getAdapter()).getPageTitle(i);
                // A null title leaves the inflated layout's default text in place.
                String title = pageTitle == null ? null : pageTitle.toString();
                addTab(i, title, tabView);
            }
            // Runs after all tabs exist, because updateTabStyles reads children 0 to tabCount - 1.
            updateTabStyles();
        }

        /**
         * The cast requires the title's parent in the inflated layout to be a RelativeLayout.
         * tabGravity 0 aligns the title to the top, 1 to the bottom, and any other value centers
         * it.
         */
        private void setTabLayoutParams(TextView tv_tab_title) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) tv_tab_title.getLayoutParams();
            lp.topMargin = tabMarginTop;
            lp.bottomMargin = tabMarginBottom;
            if (tabGravity == 0) {
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            } else if (tabGravity == 1) {
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            } else {
                lp.addRule(RelativeLayout.CENTER_VERTICAL);
            }
            tv_tab_title.setLayoutParams(lp);
        }


        /**
         * Scrolls so the interpolated tab is centered. Example: tab 2 spans 300 to 400, the next
         * tab spans 400 to 500, offset 0.5 and a 400px view with no padding. The start is 300 + 50
         * = 350, minus 200 gives 150, plus half of tabRect (350 to 450) gives 200. The viewport
         * center is then 400, the middle of tabRect.
         */
        public final void scrollToCurrentTab() {
            if (tabCount <= 0) {
                return;
            }
            int offset = (int) (positionOffset * tabContainer.getChildAt(currentTab).getWidth());
            int newScrollX = tabContainer.getChildAt(currentTab).getLeft() + offset;
            // The first tab at rest just scrolls to its own left edge, without centering.
            if (currentTab > 0 || offset > 0) {
                newScrollX -= getWidth() / 2 - getPaddingLeft();
                calcIndicatorRect();
                newScrollX += ((tabRect.right - tabRect.left) / 2);
            }
            // onPageScrolled calls this on every frame, so an unchanged target is not scrolled
            // again.
            if (newScrollX != lastScrollX) {
                lastScrollX = newScrollX;
                scrollTo(newScrollX, 0);
            }
        }

        /**
         * Sets color, case and bold on every title. Uppercasing replaces the displayed text, so
         * the original case is lost. textBold 1 sets bold only on the current tab and clears
         * nothing; updateTabSelection handles later changes.
         */
        public final void updateTabStyles() {
            for (int i = 0; i < tabCount; i++) {
                View v = tabContainer.getChildAt(i);
                TextView tv_tab_title = (TextView) v.findViewById(R.id.tv_tab_title);
                if (tv_tab_title != null) {
                    tv_tab_title.setTextColor(i == currentTab ? textSelectColor : textUnSelectColor);
                    if (textAllCaps) {
                        tv_tab_title.setText(tv_tab_title.getText().toString().toUpperCase());
                    }
                    if (textBold == 2) {
                        tv_tab_title.getPaint().setFakeBoldText(true);
                    } else if (textBold == 1 && i == currentTab) {
                        tv_tab_title.getPaint().setFakeBoldText(true);
                    } else if (textBold == 0) {
                        tv_tab_title.getPaint().setFakeBoldText(false);
                    }
                }
            }
        }

        @Override
        public void onDraw(Canvas canvas) {
            // ViewGroup draws its children after onDraw, so the tab views paint over the indicator
            // and lines drawn here.
            super.onDraw(canvas);
            // The edit-mode preview has no pager, and with no tabs calcIndicatorRect would read a
            // null child.
            if (isInEditMode() || tabCount <= 0) {
                return;
            }

            int height = getHeight();
            int paddingLeft = getPaddingLeft();
            // draw divider
            if (dividerWidth > 0) {
                dividerPaint.setStrokeWidth(dividerWidth);
                dividerPaint.setColor(dividerColor);
                // Draws tabCount - 1 dividers, one at the right edge of every tab except the last,
                // inset vertically by dividerPadding.
                for (int i = 0; i < tabCount - 1; i++) {
                    View tab = tabContainer.getChildAt(i);
                    canvas.drawLine(paddingLeft + tab.getRight(), dividerPadding, paddingLeft + tab.getRight(), height - dividerPadding, dividerPaint);
                }
            }

            // draw underline
            if (underlineHeight > 0) {
                underlinePaint.setColor(underlineColor);
                // Any gravity other than BOTTOM puts the underline along the top edge.
                if (underlineGravity == Gravity.BOTTOM) {
                    canvas.drawRect(paddingLeft, height - underlineHeight, tabContainer.getWidth() + paddingLeft, height, underlinePaint);
                } else {
                    canvas.drawRect(paddingLeft, 0, tabContainer.getWidth() + paddingLeft, underlineHeight, underlinePaint);
                }
            }

            // draw indicator line
            calcIndicatorRect();
            // Triangle: the base lies on the bottom edge across indicatorRect, and the apex is
            // raised by indicatorHeight at the midpoint. For example, left 100 and right 110 give
            // an apex at x 105; left/2 + right/2 uses integer division.
            if (indicatorStyle == 1) {
                if (indicatorHeight > 0) {
                    indicatorPaint.setColor(indicatorColor);

                    indicatorPath.reset();
                    indicatorPath.moveTo(paddingLeft + indicatorRect.left, height);
                    indicatorPath.lineTo(paddingLeft + indicatorRect.left / 2 + indicatorRect.right / 2, height - indicatorHeight);
                    indicatorPath.lineTo(paddingLeft + indicatorRect.right, height);
                    indicatorPath.close();

                    canvas.drawPath(indicatorPath, indicatorPaint);
                }
            } else if (indicatorStyle == 2) {
                // The computed height is stored in the field, so later draws reuse it.
                if (indicatorHeight < 0) {
                    indicatorHeight = height - indicatorMarginTop - indicatorMarginBottom;
                }

                if (indicatorHeight > 0) {
                    // Clamping to half the height gives rounded pill ends; for example, a height
                    // of 30 caps the radius at 15.
                    if (indicatorCornerRadius < 0 || indicatorCornerRadius > indicatorHeight / 2) {
                        indicatorCornerRadius = indicatorHeight / 2;
                    }

                    indicatorDrawable.setColor(indicatorColor);
                    // The horizontal margins shrink the block inside indicatorRect; its top comes
                    // from indicatorMarginTop.
                    indicatorDrawable.setBounds(paddingLeft + (int) indicatorMarginLeft + indicatorRect.left,
                            (int) indicatorMarginTop,
                            (int) (paddingLeft + indicatorRect.right - indicatorMarginRight),
                            (int) (indicatorMarginTop + indicatorHeight));
                    indicatorDrawable.setCornerRadius(indicatorCornerRadius);
                    indicatorDrawable.draw(canvas);
                }
            } else {
                if (indicatorHeight > 0) {
                    indicatorDrawable.setColor(indicatorColor);
                    // Places the line flush with the bottom or top edge, offset by the matching
                    // margin.
                    if (indicatorGravity == Gravity.BOTTOM) {
                        indicatorDrawable.setBounds(paddingLeft + (int) indicatorMarginLeft + indicatorRect.left,
                                height - (int) indicatorHeight - (int) indicatorMarginBottom,
                                paddingLeft + indicatorRect.right - (int) indicatorMarginRight,
                                height - (int) indicatorMarginBottom);
                    } else if (indicatorGravity == Gravity.TOP) {
                        indicatorDrawable.setBounds(paddingLeft + (int) indicatorMarginLeft + indicatorRect.left,
                                (int) indicatorMarginTop,
                                paddingLeft + indicatorRect.right - (int) indicatorMarginRight,
                                (int) indicatorHeight + (int) indicatorMarginTop);
                    }
                    indicatorDrawable.setCornerRadius(indicatorCornerRadius);
                    indicatorDrawable.draw(canvas);
                }
            }
        }

        /**
         * Interpolates between the current and next tab by positionOffset. Example: current tab 0
         * to 100, next tab 100 to 250, offset 0.4 gives left 40 and right 160. The last tab has no
         * neighbour, so it uses its own bounds.
         */
        public final void calcIndicatorRect() {

            View currentTabView = tabContainer.getChildAt(this.currentTab);
            float left = currentTabView.getLeft();
            float right = currentTabView.getRight();

            View nextTabView;
            // With title-width lines, textOffset is the space on each side of the title; for
            // example, a 120px tab with an 80px title gives 20.
            if (indicatorStyle == 0 && indicatorWidthEqualTitle) {
                TextView text = (TextView) currentTabView.findViewById(R.id.tv_tab_title);
                textMeasurePaint.setTextSize(text.getTextSize());
                float textWidth = textMeasurePaint.measureText(text.getText().toString());
                textOffset = (right - left - textWidth) / 2;
            }

            if (this.currentTab < tabCount - 1) {

                nextTabView = tabContainer.getChildAt(this.currentTab + 1);
                float nextTabLeft = (nextTabView.getLeft());
                float nextTabRight = (nextTabView.getRight());

                left = left + positionOffset * (nextTabLeft - left);
                right = right + positionOffset * (nextTabRight - right);

                if (indicatorStyle == 0 && indicatorWidthEqualTitle) {

                    TextView nextText = (TextView) nextTabView.findViewById(R.id.tv_tab_title);
                    textMeasurePaint.setTextSize(nextText.getTextSize());
                    float nextTextWidth = textMeasurePaint.measureText(nextText.getText().toString());
                    float nextTextOffset = (nextTabRight - nextTabLeft - nextTextWidth) / 2;

                    // The offset is interpolated as well, so the line's width morphs from one
                    // title width to the next.
                    textOffset = textOffset + positionOffset * (nextTextOffset - textOffset);
                }
            }

            indicatorRect.left = (int) left;
            indicatorRect.right = (int) right;

            if (indicatorStyle == 0 && indicatorWidthEqualTitle) {
                // Both edges move left by 1px after the title inset.
                indicatorRect.left = (int) (left + textOffset - 1);
                indicatorRect.right = (int) (right - textOffset - 1);
            }

            // tabRect keeps the plain interpolated tab bounds, even when the indicator is inset or
            // given a fixed width below.
            tabRect.left = (int) left;
            tabRect.right = (int) right;

            // A fixed indicatorWidth replaces the left and right computed above. Example: tabs 100
            // and 140 wide, width 20. indicatorLeft starts at (100 - 20) / 2 = 40. At offset 1 it
            // moves by 50 + 70 = 120 to 160, which is the centered position in the next tab (100 +
            // 60).
            if (!(indicatorWidth < 0)) {
                float indicatorLeft = currentTabView.getLeft() + (currentTabView.getWidth() - indicatorWidth) / 2;

                if (this.currentTab < tabCount - 1) {
                    nextTabView = tabContainer.getChildAt(this.currentTab + 1);

                    /**
                     * 这样处理 positionOffset 偏移系数刚好
                     */
                    indicatorLeft = indicatorLeft + (currentTabView.getWidth() / 2 + nextTabView.getWidth() / 2) * positionOffset;
                }

                indicatorRect.left = (int) indicatorLeft;
                indicatorRect.right = (int) (indicatorRect.left + indicatorWidth);
            }
        }

        /**
         * Unwraps the Bundle written by onSaveInstanceState and passes the nested parent state to
         * super, which expects its own state rather than the Bundle. The selection is reapplied
         * only when tabs already exist and the index is not 0.
         */
        @Override
        public void onRestoreInstanceState(Parcelable state) {
            if (state instanceof Bundle) {
                Bundle bundle = (Bundle) state;
                currentTab = bundle.getInt("mCurrentTab");
                state = bundle.getParcelable("instanceState");
                if (currentTab != 0 && tabContainer.getChildCount() > 0) {
                    updateTabSelection(currentTab);
                    scrollToCurrentTab();
                }
            }
            super.onRestoreInstanceState(state);
        }

        @Override
        public Parcelable onSaveInstanceState() {
            // The parent's state is nested under its own key, beside the selected index.
            Bundle bundle = new Bundle();
            bundle.putParcelable("instanceState", super.onSaveInstanceState());
            bundle.putInt("mCurrentTab", currentTab);
            return bundle;
        }


        /**
         * Entry point: it rejects a missing pager or adapter, starts from the pager's current item
         * so the first highlighted tab matches it, and then binds.
         */
        public void setupWithViewPager(ViewPager viewPager) {
            if (viewPager == null || viewPager.getAdapter() == null) {
                throw new IllegalStateException("ViewPager or ViewPager adapter can not be NULL !");
            }


                this.viewPager = viewPager;

            currentTab = this.viewPager.getCurrentItem();

            bindViewPager();
        }

        /**
         * Called for every scroll frame. It stores the position and fraction before scrolling and
         * invalidating, so the indicator is redrawn at the interpolated place.
         */
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            currentTab = position;
            this.positionOffset = positionOffset;
            scrollToCurrentTab();
            invalidate();
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        /**
         * Updates only color and bold; text size is not changed here.
         */
        @Override
        public void onPageSelected(int position) {
            updateTabSelection(position);
        }


        /**
         * A position past the end is clamped to the last tab. Null is returned when no child
         * exists at the index, for example when there are no tabs, because ViewGroup.getChildAt
         * returns null out of range.
         */
        public TextView getTabView(int position) {
            if (position >= tabCount) {
                position = tabCount - 1;
            }
            View tabView = tabContainer.getChildAt(position);
            if (tabView == null) {
                return null;
            }
            return (TextView) tabView.findViewById(R.id.tv_tab_title);
        }

        /**
         * Recolors every title. Bold is toggled only in textBold mode 1; modes 0 and 2 keep what
         * updateTabStyles set.
         */
        public final void updateTabSelection(int position) {
            for (int i = 0; i < tabCount; i++) {

                View tabView = tabContainer.getChildAt(i);
                final boolean isSelect = i == position;

                TextView tv_tab_title = (TextView) tabView.findViewById(R.id.tv_tab_title);
                if (tv_tab_title != null) {
                    tv_tab_title.setTextColor(isSelect ? textSelectColor : textUnSelectColor);

                    if (textBold == 1) {
                        tv_tab_title.getPaint().setFakeBoldText(isSelect);
                    }
                }
            }
        }


        /**
         * 创建并添加tab
         *
         * @param position 下标
         * @param title    标题
         * @param tabView  tab布局
         */
        public final void addTab(final int position, String title, View tabView) {
            // Sizes are in pixels. The tab matching currentTab at build time starts at the
            // selected size.
            TextView tv_tab_title = (TextView) tabView.findViewById(R.id.tv_tab_title);
            if (tv_tab_title != null) {
                float size = position == currentTab ? textSelectSize : textUnSelectSize;
                tv_tab_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                if (title != null) {
                    tv_tab_title.setText(title);
                }
            }

            // The index is looked up when the tab is clicked, and -1 means the view is no longer
            // in the container. setCurrentItem drives the pager, whose callbacks then update this
            // strip.
            tabView.setOnClickListener(v -> {
                int position1 = tabContainer.indexOfChild(v);
                if (position1 != -1) {
                    if (viewPager.getCurrentItem() != position1) {
                        viewPager.setCurrentItem(position1);
                    }
                }
            });

            /** 每一个Tab的布局参数 */
            LinearLayout.LayoutParams lp_tab = tabSpaceEqual ?
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f) :
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

            if (tabWidth > 0)
                lp_tab = new LinearLayout.LayoutParams((int) tabWidth, ViewGroup.LayoutParams.MATCH_PARENT);

            // Inserting at the page position keeps child index equal to page index.
            tabContainer.addView(tabView, position, lp_tab);
        }


}
