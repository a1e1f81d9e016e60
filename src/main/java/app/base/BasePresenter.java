package app.base;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;

import app.cache.user.UserDao;
import app.log.Logger;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import me.zennerel.core.model.user.PWUserModel;

/**
 * Base of every presenter. The view is an Activity, a Fragment, a dialog or the Application, held
 * until the presenter is torn down. Written in Java so that Kotlin callers can use both the field
 * and the accessor forms ({@code view} / {@code getView()}, {@code disposables} / {@code disposables()}).
 */
public abstract class BasePresenter<V> {
    public V view;
    public final CompositeDisposable disposables = new CompositeDisposable();
    public final CompositeDisposable compositeDisposable = disposables;

    public BasePresenter(V view) {
        this.view = view;
    }

    public V getView() {
        return view;
    }

    public V getContext() {
        return view;
    }

    public V getAttachedActivity() {
        return view;
    }

    public V getWeakView() {
        return view;
    }

    public CompositeDisposable disposables() {
        return disposables;
    }

    public CompositeDisposable compositeDisposable() {
        return disposables;
    }

    public void addDisposable(Disposable disposable) {
        disposables.add(disposable);
    }

    /** Reads the signed-in user from the local cache and hands it to onUser on the main thread. */
    public void loadSelfUser(Consumer<PWUserModel> onUser) {
        addDisposable(UserDao.INSTANCE.getUser().observeOn(AndroidSchedulers.mainThread())
                .subscribe(onUser, error -> Logger.e(error.getMessage())));
    }

    /** Disposes every subscription and drops the view. */
    public void onDestroy() {
        disposables.clear();
        view = null;
    }

    public void destroy() {
        onDestroy();
    }

    /**
     * dispose and detach dispose every subscription; the view stays for the teardown their callers
     * do next (finish, unbind, open the next screen).
     */
    public void dispose() {
        disposables.clear();
    }

    public void detach() {
        disposables.clear();
    }

    public void onRequestPermissionsResult(Activity activity, String source, int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        reportPermissionResult(source, requestCode, granted);
        if (granted) {
            onPermissionGranted(requestCode);
            onPermissionResult(requestCode);
        } else if (activity != null && isDeniedForever(activity, permissions, grantResults)) {
            onPermissionDeniedForever(activity, requestCode);
        } else {
            onPermissionDenied(requestCode);
        }
    }

    private static boolean isDeniedForever(Activity activity, String[] permissions, int[] grantResults) {
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED
                    && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i])) {
                return true;
            }
        }
        return false;
    }

    public void handlePermissionResult(Activity activity, String source, int requestCode, String[] permissions, int[] grantResults) {
        onRequestPermissionsResult(activity, source, requestCode, permissions, grantResults);
    }

    public void onPermissionGranted(int requestCode) {
    }

    public void onPermissionResult(int requestCode) {
    }

    public void onPermissionDenied(int requestCode) {
    }

    /** The system will not ask again: only the app's settings page can grant it. */
    public void onPermissionDeniedForever(Activity activity, int requestCode) {
    }

    public void onResumeFromSettings(int requestCode) {
    }

    public void onRetryFromSettings(int requestCode) {
    }

    public void reportPermissionResult(String source, int requestCode, boolean granted) {
        Logger.info("permission " + requestCode + " (" + source + ") granted=" + granted);
    }

    /**
     * Asks the user to grant a permission in the system settings. Going there reports
     * onResumeFromSettings, staying reports onRetryFromSettings.
     */
    public void showPermissionDialog(final Activity activity, final int requestCode, int titleRes, int messageRes) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity).setTitle(titleRes).setMessage(messageRes).setCancelable(false)
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> onRetryFromSettings(requestCode))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + activity.getPackageName()));
                    activity.startActivity(intent);
                    onResumeFromSettings(requestCode);
                }).show();
    }
}
