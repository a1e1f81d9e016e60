/*
 * Checks whether an anonymous call may start, then opens GarrotorActivity or explains why not.
 * onCreate runs checkCallStatus and then posts a VersionEvent on the default EventBus. The post
 * happens even when the check has already called finish, since finish only schedules the close. A
 * server refusal either shows a toast and finishes, or for the sealed case shows a dialog that
 * decides when the activity ends.
 */
package me.zennerel.call.activity

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle

import android.support.v7.app.AlertDialog

import com.alibaba.android.arouter.facade.annotation.Route

import io.reactivex.disposables.Disposable

import app.call.StringIds
import me.zennerel.common.activity.WalletActivity
import app.base.BaseWebActivity
import app.core.CallState
import app.event.EventBus
import app.event.JsonRxTransformers
import me.zennerel.core.event.VersionEvent
import me.zennerel.core.model.PwError
import app.api.ApiClient
import app.net.observer.impl.PwErrorObserver
import app.model.types.ChannelScene

import org.json.JSONObject

/**
 * Gate before an anonymous call. It refuses while any other call scene is active, then asks the
 * server before opening GarrotorActivity.
 */
@Route(path = "/call/GarrotorDispatchActivity")
class GarrotorDispatchActivity : BaseWebActivity() {
    /**
     * Holds the permission request so that finish can cancel it before a late callback reaches a
     * closed activity.
     */
    private var disposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        checkCallStatus()
        EventBus.getDefault().post(VersionEvent())
    }

    fun checkCallStatus() {
        // Uses the same six busy scenes as CallDispatchActivity, each with a garrotor-specific
        // toast followed by finish.
        if (CallState.getCallBusiness() == ChannelScene.LIVE_OWNER || CallState.getCallBusiness() == ChannelScene.LIVE_GUEST) {
            showToast(StringIds.garrotor_busy_live)
            finish()
        } else if (CallState.getCallBusiness() == ChannelScene.CALL || CallState.getCallBusiness() == ChannelScene.GARROTOR) {
            showToast(StringIds.garrotor_busy_call)
            finish()
        } else if (CallState.getCallBusiness() == ChannelScene.LARK_TEAM || CallState.getCallBusiness() == ChannelScene.LARK_ROOM) {
            showToast(StringIds.garrotor_busy_lark)
            finish()
        } else {
            ApiClient.apiService.fetchGarrotorPermission()
                .compose(JsonRxTransformers.scheduledJsonTransformer())
                .subscribe(object : PwErrorObserver<JSONObject>() {
                    override fun onSubscribe(d: Disposable) {
                        showLoading(false)
                        disposable = d
                    }

                    // Any successful reply counts as permission; its content is not read.
                    override fun onNext(jsonObject: JSONObject) {
                        dismissLoading()
                        startActivity(Intent(this@GarrotorDispatchActivity, GarrotorActivity::class.java))
                        finish()
                    }

                    override fun onPwError(error: PwError) {
                        dismissLoading()
                        // 20020：被封印，弹出充值解封提示
                        if (error.code == 20020) {
                            // The activity stays open here so the dialog can offer a recharge. All
                            // other errors show the server message as a toast and close the
                            // activity.
                            showSealDialog(error.msg)
                        } else {
                            showToastText(error.msg)
                            finish()
                        }
                    }

                    override fun onComplete() {

                    }
                })
        }
    }

    override fun finish() {
        super.finish()
        disposable?.dispose()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    /**
     * The dialog is not cancelable, so only its buttons close it. AlertDialog buttons dismiss the
     * dialog, and the dismiss listener then finishes the activity after either one, so 充值解封 opens
     * the wallet and ends this screen as well.
     */
    fun showSealDialog(msg: String?) {
        AlertDialog.Builder(this)
            .setTitle("封印提示")
            .setMessage(msg)
            .setNegativeButton("充值解封", object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    startActivity(Intent(this@GarrotorDispatchActivity, WalletActivity::class.java))
                }
            })
            .setPositiveButton("忽略", object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    finish()
                }
            })
            .setCancelable(false)
            .setOnDismissListener(object : DialogInterface.OnDismissListener {
                override fun onDismiss(dialog: DialogInterface?) {
                    finish()
                }
            })
            .create()
            .show()
    }
}
