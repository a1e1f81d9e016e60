/*
 * Splash screen that prepares startup and then lets a LaunchPresenter drive it. It applies
 * full-screen layout and turns vendor push extras into a MainBundle on its own intent. It then
 * creates the presenter and starts it, unless the activity was only brought to the front, in which
 * case it finishes at once. The presenter calls back into showAd and the four permission dialogs.
 * The dialogs either finish the activity or call the presenter again, and onActivityResult
 * restarts the presenter's permission flow. The timer and subscriptions are released in onDestroy,
 * and views are found through a lazily built id cache.
 */
package me.obvenia.peiwo.main.activity

import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.jakewharton.rxbinding2.view.RxView
import io.reactivex.android.schedulers.AndroidSchedulers
import keep.peiwo.peiwo.R
import app.util.layoutFullScreenSupport
import app.base.BaseWebActivity
import app.base.ImageOptionsProvider
import app.discovery.tab.LaunchPresenter
import me.zennerel.core.device.DeviceHelper
import me.zennerel.core.model.main.ADs
import me.zennerel.core.model.main.MainBundle
import org.json.JSONObject
import java.util.concurrent.TimeUnit

class LaunchActivity : BaseWebActivity() {
    /**
     * Created in onCreate and null before then, so every use goes through ?.; the dialogs'
     * positive buttons and ad clicks call into it.
     */
    var presenter: LaunchPresenter? = null
    /**
     * Map from view id to the view found for it, created on first use by findViewCached.
     */
    private var viewCache3: HashMap<Int, View?>? = null

    public override fun isTokenInviteEnabled(): Boolean {
        return false
    }

    public override fun isInCall(): Boolean {
        return true
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        layoutFullScreenSupport(17170445)
        setContentView(R.layout.activity_launch)
        // Runs before the presenter is created, so the intent already carries any push-derived
        // "mb" extra when startup begins.
        this.attachPushBundle()
        this.presenter = LaunchPresenter(this)
        // 4194304 is FLAG_ACTIVITY_BROUGHT_TO_FRONT: an existing task was only brought forward
        if ((this.getIntent().flags and 4194304) == 0) {
            this.presenter?.resumeStartup()
        } else {
            // An existing task was only brought forward, so this extra splash copy closes instead
            // of running startup a second time.
            this.finish()
        }
    }

    public override fun onDestroy() {
        // Stops the splash timer, then disposes the presenter's subscriptions, including the
        // ad-click one added in showAd.
        this.presenter?.cancelTimer()
        this.presenter?.dispose()
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Results go straight to the presenter with an empty string argument, and super is not
        // called.
        this.presenter?.onRequestPermissionsResult(this, "", requestCode, permissions, grantResults)
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Whatever activity returned, and whatever its codes or result, the presenter's permission
        // flow is started again.
        this.presenter?.startPermissionFlowOnce()
    }

    fun showAd(ad: ADs.AD) {
        // The click subscription is handed to the presenter, so its dispose in onDestroy ends it;
        // without a presenter the ad is still loaded but has no click handler.
        if (this.presenter != null) {
            this.presenter?.addDisposable(RxView.clicks(this.findViewCached(me.obvenia.peiwo.R.id.iv_ad) as ImageView).throttleFirst(1000L, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe {
                // Cancelling the timer before openNextScreen keeps the timed path from running
                // alongside the tap.
                presenter?.cancelTimer()
                presenter?.openNextScreen(ad)
            })
        }

        // The load is skipped once the activity is no longer alive, since Glide.with rejects a
        // destroyed activity.
        if (isActivityAlive(this)) {
            Glide.with(this).load(ad.image).apply(ImageOptionsProvider.defaultOptions(this)).into(this.findViewCached(me.obvenia.peiwo.R.id.iv_ad) as ImageView)
        }

        // The timer starts once the click handler and image request are set up, whether or not the
        // image has finished loading.
        this.presenter?.startSplashTimer()
    }

    /**
     * On Oppo with API 25+ and Huawei with API 24+, plain "pushType" and "pushMsg" extras are
     * wrapped into a MainBundle whose extra is a JSON string, stored under "mb", the key
     * MainDispatchActivity also uses. For example, "chat" and "hi" give
     * {"pushType":"chat","pushMsg":"hi"}. Both values must be non-empty; otherwise, and on other
     * devices, the intent is left unchanged.
     */
    fun attachPushBundle() {
        if (DeviceHelper.isOppo() && Build.VERSION.SDK_INT >= 25) {
            val extras = this.getIntent().extras
            if (extras != null) {
                // Missing keys default to an empty string, which the checks below treat the same
                // as null.
                val pushType = extras.getString("pushType", "")
                val pushMsg = extras.getString("pushMsg", "")
                if (pushType == null || pushType.length == 0) {
                    return
                }

                if (pushMsg == null || pushMsg.length == 0) {
                    return
                }

                val json = JSONObject()
                json.put("pushType", pushType)
                json.put("pushMsg", pushMsg)
                val mainBundle = MainBundle()
                val extra = json.toString()
                mainBundle.extra = extra
                this.getIntent().putExtra("mb", mainBundle)
            }
        } else if (DeviceHelper.isHuawei() && Build.VERSION.SDK_INT >= 24) {
            val pushIntent = this.getIntent()
            if (pushIntent != null) {
                val pushType = pushIntent.getStringExtra("pushType")
                val pushMsg = pushIntent.getStringExtra("pushMsg")
                if (pushType == null || pushType.length == 0) {
                    return
                }

                // The build is nested in the check here, but as in the Oppo branch nothing is
                // written unless both strings are non-empty.
                if (pushMsg != null && pushMsg.length != 0) {
                    val json = JSONObject()
                    json.put("pushType", pushType)
                    json.put("pushMsg", pushMsg)
                    val mainBundle = MainBundle()
                    val extra = json.toString()
                    mainBundle.extra = extra
                    pushIntent.putExtra("mb", mainBundle)
                }
            }
        }

    }

    /**
     * First step for the phone-state permission: it explains the device is verified to protect the
     * account. The dialog can't be cancelled, so the user must either quit or let the presenter
     * check the permission.
     */
    fun showDeviceInfoDialog() {
        AlertDialog.Builder(this).setTitle("开启权限以正常使用" + this.getString(R.string.app_name)).setMessage("校验设备信息，以防止帐号被盗").setNegativeButton("退出", DialogInterface.OnClickListener { _, _ -> this@LaunchActivity.finish() }).setPositiveButton("开启", DialogInterface.OnClickListener { _, _ -> this@LaunchActivity.presenter?.checkPhoneStatePermission() }).setCancelable(false).create().show()
    }

    /**
     * Used when the permission has to be granted in system settings. The message names the
     * settings path, and the positive button asks the presenter to open the app settings.
     */
    fun showPhoneStateDialog() {
        AlertDialog.Builder(this).setTitle(this.getString(R.string.app_name) + "希望访问你的电话权限").setMessage("校验设备信息，以防止帐号被盗\n\n请在【设置】-【应用】-【" + this.getString(R.string.app_name) + "】-【权限】中开启电话权限").setNegativeButton("退出", DialogInterface.OnClickListener { _, _ -> this@LaunchActivity.finish() }).setPositiveButton("去设置", DialogInterface.OnClickListener { _, _ -> this@LaunchActivity.presenter?.openAppSettings() }).setCancelable(false).create().show()
    }

    /**
     * Storage counterpart of showDeviceInfoDialog, explaining that images and audio are cached to
     * save data; here each button dismisses the dialog before acting.
     */
    fun showCacheDialog() {
        AlertDialog.Builder(this).setTitle("开启权限以正常使用" + this.getString(R.string.app_name)).setMessage("缓存图片和音频，以降低流量消耗").setNegativeButton("退出", DialogInterface.OnClickListener { dialog, _ ->
            dialog.dismiss()
            this@LaunchActivity.finish()
        }).setPositiveButton("开启", DialogInterface.OnClickListener { dialog, _ ->
            dialog.dismiss()
            this@LaunchActivity.presenter?.checkStoragePermission()
        }).setCancelable(false).create().show()
    }

    /**
     * Storage counterpart of showPhoneStateDialog, pointing the user to the storage permission in
     * settings.
     */
    fun showStorageDialog() {
        AlertDialog.Builder(this).setTitle(this.getString(R.string.app_name) + "希望访问你的存储权限").setMessage("缓存图片和音频，以降低流量消耗\n\n请在【设置】-【应用】-【" + this.getString(R.string.app_name) + "】-【权限】中开启存储权限").setNegativeButton("退出", DialogInterface.OnClickListener { dialog, _ ->
            dialog.dismiss()
            this@LaunchActivity.finish()
        }).setPositiveButton("去设置", DialogInterface.OnClickListener { dialog, _ ->
            dialog.dismiss()
            this@LaunchActivity.presenter?.openAppSettings()
        }).setCancelable(false).create().show()
    }

    /**
     * The first lookup of an id calls findViewById and caches the result. A null result is stored
     * too, but because null reads as a miss, the next call looks that id up again.
     */
    override fun findViewCached(id: Int): View? {
        if (this.viewCache3 == null) {
            this.viewCache3 = HashMap()
        }

        var view = this.viewCache3!![id]
        if (view == null) {
            view = this.findViewById(id)
            this.viewCache3!!.put(id, view)
        }

        return view
    }
}
