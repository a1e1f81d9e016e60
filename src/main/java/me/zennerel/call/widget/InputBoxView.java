package me.zennerel.call.widget;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

/**
 * Input box for a custom reply: the text typed is handed to the listener when confirmed.
 */
public class InputBoxView extends DialogFragment {

    public interface OnInputConfirmListener {
        void onInputConfirm(String input);
    }

    private OnInputConfirmListener listener;

    public static InputBoxView newInstance() {
        return new InputBoxView();
    }

    public void setOnInputConfirmListener(OnInputConfirmListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText input = new EditText(getActivity());
        input.setSingleLine(true);
        return new AlertDialog.Builder(getActivity())
                .setView(input)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (listener != null) {
                        listener.onInputConfirm(input.getText().toString());
                    }
                })
                .create();
    }
}
