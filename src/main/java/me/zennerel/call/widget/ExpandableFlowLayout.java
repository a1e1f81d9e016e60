/*
 * Frame that wraps a FlowLayout and a toggle icon, both inflated from a layout. Clicking the icon
 * switches between showing every line with the frame at match_parent height and showing maxLine
 * lines at wrap_content height, rotating the icon each time. Views added through one-argument
 * addView go into the inner FlowLayout.
 */
package me.zennerel.call.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.call.R;
import app.call.ViewIds;

import me.zennerel.common.widget.FlowLayout;

/**
 * 可折叠的流式布局
 */

public class ExpandableFlowLayout extends FrameLayout {

    public ImageView expandIcon;

    public FlowLayout flowLayout;

    /**
     * True marks the limited, collapsed state: a click while true shows all lines and sets it to
     * false.
     */
    public boolean expanded = true;

    public int maxLine = 1;

    public ExpandableFlowLayout(Context context) {
        super(context);
        initView();
    }

    public ExpandableFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ExpandableFlowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public final void initView() {
        LayoutInflater.from(getContext())
                .inflate(R.layout.call_layout_expandable_flowlayout, this, true);
        flowLayout = (FlowLayout) findViewById(ViewIds.flow_layout);
        expandIcon = (ImageView) findViewById(ViewIds.iv_expandable);
        // Applies the default of 1, because initView runs in the constructor before any setMaxLine
        // call can happen.
        flowLayout.setMaxLine(maxLine);
        expandIcon.setOnClickListener(v -> {
            if (expanded) {
                // 展开
                expanded = false;
                expandIcon.setRotationX(0);
                flowLayout.setMaxLine(Integer.MAX_VALUE);

                ViewGroup.LayoutParams params = getLayoutParams();
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                setLayoutParams(params);

            } else {
                // 折叠
                expanded = true;
                expandIcon.setRotationX(180);
                flowLayout.setMaxLine(maxLine);

                ViewGroup.LayoutParams params = getLayoutParams();
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                setLayoutParams(params);

            }
            // Both branches end with a relayout of the flow layout so that the new line limit
            // takes effect.
            flowLayout.requestLayout();

        });

    }

    @Override
    public void addView(View view) {
        flowLayout.addView(view);
    }

    public void clearViews() {
        flowLayout.removeAllViews();
    }

    public void collapse() {
        // 使折叠
        expanded = true;
        // Mirrors the collapsing branch of the click listener but omits the flow layout's
        // requestLayout call.
        expandIcon.setRotationX(180);
        flowLayout.setMaxLine(maxLine);

        ViewGroup.LayoutParams params = getLayoutParams();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        setLayoutParams(params);

    }


    /**
     * Only stores the limit; it reaches the FlowLayout the next time the view collapses, through
     * collapse() or a click.
     */
    public void setMaxLine(int maxLine) {
        this.maxLine = maxLine;
    }
}
