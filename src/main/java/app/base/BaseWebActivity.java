/*
 * Screens extend this activity and steer its shared behaviour by overriding boolean hooks.
 * onCreate subscribes to lark invite notifications on the EventBus when shouldHandleInvite is
 * true, onResume posts a token invite check when isTokenInviteEnabled is true, and onPostCreate
 * wires the toolbar when hasToolbar is true. One ProgressDialog is created lazily and reused by
 * every showLoading call. onDestroy disposes the invite subscription and dismisses that dialog.
 * Dialog fragments and the loading dialog are only shown while isActivityAlive holds for this
 * activity; toasts are shown without that check.
 */
package app.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import app.core.AppState;
import app.event.EventBus;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import me.obvenia.peiwo.R;
import me.zennerel.core.event.lark.LarkInviteNotify;
import me.zennerel.core.event.lark.LarkInviteNotifyHolder;
import me.zennerel.core.event.lark.LarkTokenInviteEvevt;

/**
 * Base of every screen: the toolbar with its back arrow, toasts, the loading dialog and the hooks
 * that screens override.
 */
public abstract class BaseWebActivity extends AppCompatActivity {
    /**
     * Created on the first showLoading and reused afterwards, so a later call's cancelable flag
     * and message overwrite the earlier ones.
     */
    private ProgressDialog loadingDialog;
    /**
     * Held so onDestroy can dispose it; it stays null when shouldHandleInvite returned false,
     * which onDestroy's null check covers.
     */
    private Disposable inviteSubscription;

    /** A lark invite from the socket is shown by the top screen, where that screen handles invites. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (shouldHandleInvite()) {
            inviteSubscription = EventBus.getDefault().observe(LarkInviteNotify.class)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(notify -> {
                        // Each screen created with shouldHandleInvite true holds its own
                        // subscription, so without this check one notification would be reposted
                        // once per screen in the stack; only the top screen forwards it, wrapped
                        // with itself as host.
                        if (AppState.INSTANCE.isTopActivity(this)) {
                            EventBus.getDefault().post(new LarkInviteNotifyHolder(this, notify));
                        }
                    });
        }
    }

    /** A lark invite token the user copied is looked for each time a screen that takes one comes up. */
    @Override
    protected void onResume() {
        super.onResume();
        if (isTokenInviteEnabled()) {
            EventBus.getDefault().post(new LarkTokenInviteEvevt(this));
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A screen with hasToolbar false, or whose R.id.toolbar view is not a support Toolbar,
        // gets no action bar; the instanceof check also rejects the null.
        View toolbar = hasToolbar() ? findViewById(R.id.toolbar) : null;
        if (toolbar instanceof Toolbar) {
            setSupportActionBar((Toolbar) toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(isBackEnabled());
            }
            ((Toolbar) toolbar).setNavigationOnClickListener(v -> finishPage());
        }
    }

    /** The toolbar's back arrow. */
    public void finishPage() {
        finish();
    }

    /**
     * Default hook values: back arrow shown, toolbar set up, token invites and invite
     * notifications on, while isInCall, useImmersiveMode and isSwipeBackEnabled return false;
     * screens override them.
     */
    public boolean isBackEnabled() {
        return true;
    }

    public boolean hasToolbar() {
        return true;
    }

    public boolean isTokenInviteEnabled() {
        return true;
    }

    public boolean shouldHandleInvite() {
        return true;
    }

    public boolean isInCall() {
        return false;
    }

    public boolean useImmersiveMode() {
        return false;
    }

    public boolean isSwipeBackEnabled() {
        return false;
    }

    /**
     * No cache is kept here; each call is a plain findViewById lookup.
     */
    public View findViewCached(int id) {
        return findViewById(id);
    }

    /** Target of the layouts' android:onClick="click". */
    public void click(View view) {
    }

    public boolean isActivityAlive(Activity activity) {
        // A null, finishing or destroyed activity counts as not alive; showLoading and showDialog
        // then do nothing instead of showing a window on a screen that is going away.
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    public void showToastText(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    public void showToast(String text) {
        showToastText(text);
    }

    public void showToast(int resId) {
        showToastText(getString(resId));
    }

    public void showLoading() {
        showLoading(true);
    }

    public void showLoading(boolean cancelable) {
        if (!isActivityAlive(this)) {
            return;
        }
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
        }
        loadingDialog.setCancelable(cancelable);
        loadingDialog.show();
    }

    public void showLoading(boolean cancelable, int messageRes) {
        // The message is set after show, so on a reused dialog the new text replaces the old; the
        // null check covers an activity that was not alive before any dialog was made.
        showLoading(cancelable);
        if (loadingDialog != null) {
            loadingDialog.setMessage(getString(messageRes));
        }
    }

    public void dismissLoading() {
        // Does nothing when no dialog was ever created or it is already hidden, so onDestroy can
        // call it unconditionally.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    public void showDialog(DialogFragment dialog) {
        showDialog(dialog, null);
    }

    public void showDialog(DialogFragment dialog, String tag) {
        if (isActivityAlive(this)) {
            dialog.show(getSupportFragmentManager(), tag);
        }
    }

    /** The tag a FragmentPagerAdapter gives the page at position of the pager viewId. */
    public String getFragmentTag(int viewId, int position) {
        // Example: viewId 5 and position 2 give "android:switcher:5:2".
        return "android:switcher:" + viewId + ":" + position;
    }

    @Override
    protected void onDestroy() {
        // The subscription is disposed and the dialog dismissed before super.onDestroy, so no
        // invite reaches this screen while it is torn down.
        if (inviteSubscription != null) {
            inviteSubscription.dispose();
        }
        dismissLoading();
        super.onDestroy();
    }
}
