/*
 * Dialog fragment that shows an inflated layout inside an AlertDialog. onCreateDialog keeps a
 * reference to the image view, onStart starts that image's frame animation, and both dismiss paths
 * stop the animation and clear the image before the fragment closes.
 */
package me.zennerel.call.fragment;

import android.support.v7.app.AlertDialog;

import android.app.Dialog;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import app.call.R;
import app.call.ViewIds;

/**
 * 匹配/接通过程中显示的弹框
 */

public class CallWaitingDialogFragment extends DialogFragment {

    /**
     * Assigned in onCreateDialog and null before then, so onStart and dismissAllowingStateLoss
     * both check it first.
     */
    public ImageView callingImage;

    public static CallWaitingDialogFragment newInstance() {
        CallWaitingDialogFragment callWaitingDialogFragment = new CallWaitingDialogFragment();

        return callWaitingDialogFragment;
    }

    /**
     * Routed to the state-loss variant so that a dismiss after the host has saved its state does
     * not throw, and so that the image cleanup runs on this path too.
     */
    @Override
    public void dismiss() {
        dismissAllowingStateLoss();
    }

    /**
     * Stops the frame animation and clears the image before calling the superclass; dismiss() also
     * routes through here.
     */
    @Override
    public void dismissAllowingStateLoss() {
        // 停止动画并释放图片
        if (callingImage != null) {
            Drawable drawable = callingImage.getDrawable();
            if (drawable instanceof AnimationDrawable) {
                ((AnimationDrawable) drawable).stop();
            }
            callingImage.setImageBitmap(null);
        }
        super.dismissAllowingStateLoss();
    }


    @Override
    public void onStart() {
        super.onStart();
        if (callingImage != null) {
            // Started here because super.onStart() is what shows the dialog window, so the
            // animation begins only once it is visible.
            AnimationDrawable drawable = (AnimationDrawable) callingImage.getDrawable();
            if (drawable != null) {
                drawable.start();
            }
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The parent is null because the view is attached by builder.setView, not inflated into a
        // container here.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.call_activity_dispatch, null);
        callingImage = (ImageView) view.findViewById(ViewIds.iv_calling);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AnimDialogLoading);
        builder.setView(view);
        AlertDialog dialog = builder.create();
        return dialog;
    }
}
