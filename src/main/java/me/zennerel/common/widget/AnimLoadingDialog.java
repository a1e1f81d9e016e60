/*
 * Shows a loading dialog, using a DialogFragment to host an AlertDialog with the animloading
 * layout and a no-dim style. newInstance stores an optional string id, and when it is non-zero
 * onCreateDialog writes that string into the layout's text view. Because the id is kept in a field
 * and not in fragment arguments, an instance that the framework recreates starts with 0 and shows
 * the layout's own text.
 */
package me.zennerel.common.widget;

import android.support.v7.app.AlertDialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import me.obvenia.peiwo.R;

public class AnimLoadingDialog extends DialogFragment {

    public int messageRes = 0;

    public static AnimLoadingDialog newInstance(int res) {
        AnimLoadingDialog dialog = new AnimLoadingDialog();
        dialog.messageRes = res;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.animloading, null);
        if(messageRes != 0) {
            TextView tvLoading = view.findViewById(R.id.tv_loading);
            tvLoading.setText(view.getResources().getString(messageRes));
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AnimDialogLoadingNoDim);
        builder.setView(view);
        return builder.create();
    }
}
