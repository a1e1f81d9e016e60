/*
 * Gates an outgoing paid call before CallOutActivity opens. startCall refuses while CallState
 * reports a live, call or lark scene; otherwise it asks the server for the callee's price. A zero
 * price goes straight to launchCallOut, while a positive one shows a price dialog whose confirm
 * button runs checkBalance against the wallet. A shared waiting dialog covers the requests, and
 * finish disposes the permission request.
 */
package me.zennerel.call.activity

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle

import android.support.v7.app.AlertDialog

import com.alibaba.android.arouter.facade.annotation.Route

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

import app.call.StringIds
import me.zennerel.call.fragment.CallWaitingDialogFragment
import me.zennerel.common.activity.WalletActivity
import app.base.BaseWebActivity
import app.core.CallState
import app.event.JsonRxTransformers
import me.zennerel.core.model.PwError
import app.api.ApiClient
import app.net.observer.impl.PwErrorObserver
import app.packet.CoreServiceConnector
import app.model.types.ChannelScene

import org.json.JSONObject

import java.util.Locale

@Route(path = "/call/CallDispatchActivity")
class CallDispatchActivity : BaseWebActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing extras fall back to id 0 and an empty name rather than failing.
        startCall(intent.getIntExtra("remoteId", 0), intent.getStringExtra("remoteName") ?: "")
    }

    /**
     * Disposing here stops a pending permission request from calling back into a closed activity.
     * The fade pair replaces the default close animation.
     */
    override fun finish() {
        super.finish()
        disposable?.dispose()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    private var waitingDialog: CallWaitingDialogFragment? = null
    private var disposable: Disposable? = null

    fun dismissWaitingDialog() {
        waitingDialog?.dismiss()
        waitingDialog = null
    }

    /**
     * The dialog is not cancelable, so only its two buttons close it. AlertDialog buttons dismiss
     * the dialog, which fires the dismiss listener and finishes again, so the activity ends
     * whichever button is chosen; 充值 opens the wallet first.
     */
    fun showInsufficientBalanceDialog() {
        AlertDialog.Builder(this)
            .setMessage(StringIds.your_balance_is_not_enough_for_calling)
            .setPositiveButton("充值", object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    dismissWaitingDialog()
                    startActivity(Intent(this@CallDispatchActivity, WalletActivity::class.java))
                    finish()
                }
            })
            .setNegativeButton("忽略", object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    dismissWaitingDialog()
                    finish()
                }
            })
            .setCancelable(false)
            .setOnDismissListener(object : DialogInterface.OnDismissListener {
                override fun onDismiss(dialog: DialogInterface?) {
                    finish()
                }
            })
            .create().show()
    }

    fun showWaitingDialog() {
        // Guards against adding a second fragment: while one is held, further calls from
        // onSubscribe and onNext do nothing.
        if (waitingDialog != null) {
            return
        }
        waitingDialog = CallWaitingDialogFragment.newInstance()
        waitingDialog?.apply dialog@{
            supportFragmentManager.beginTransaction()
                    .apply {
                        add(this@dialog, localClassName)
                        commit()
                    }
            // Making it non-cancelable keeps back presses from closing the dialog while a request
            // is in flight; dismissWaitingDialog clears the field so the next show builds a new
            // one.
            isCancelable = false
        }
    }

    /**
     * Formats price into the confirmation text; for example, price 5 reads 按5口粮/分钟. Confirming
     * moves on to checkBalance, and cancelling ends the activity.
     */
    fun showCallPriceDialog(calleeId: Int, calleeName: String, price: Int) {
        AlertDialog.Builder(this)
            .setMessage(String.format(Locale.getDefault(), "接通后按%d口粮/分钟计费，是否继续呼叫？", price))
            .setPositiveButton("呼叫", object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    checkBalance(calleeId, calleeName, price)
                }
            })
            .setNegativeButton("取消", object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    finish()
                }
            })
            .setCancelable(false)
            .create().show()
    }

    fun startCall(calleeId: Int, calleeName: String) {
        // Each busy scene gets its own toast and ends the activity. The permission request is sent
        // only when none of the six scenes is active.
        if (CallState.getCallBusiness() == ChannelScene.LIVE_OWNER || CallState.getCallBusiness() == ChannelScene.LIVE_GUEST) {
            showToast(StringIds.call_busy_live)
            finish()
        } else if (CallState.getCallBusiness() == ChannelScene.CALL || CallState.getCallBusiness() == ChannelScene.GARROTOR) {
            showToast(StringIds.call_busy_call)
            finish()
        } else if (CallState.getCallBusiness() == ChannelScene.LARK_TEAM || CallState.getCallBusiness() == ChannelScene.LARK_ROOM) {
            showToast(StringIds.call_busy_lark)
            finish()
        } else {
            ApiClient.apiService.fetchCallPermission(calleeId)
                .compose(JsonRxTransformers.scheduledJsonTransformer())
                .subscribe(object : PwErrorObserver<JSONObject>() {
                    override fun getDefaultMessage(): String {
                        return "呼叫失败"
                    }

                    override fun onSubscribe(d: Disposable) {
                        showWaitingDialog()
                        disposable = d
                    }

                    override fun onNext(jsonObject: JSONObject) {
                        dismissWaitingDialog()
                        // optInt yields 0 when callPrice is absent, so a reply without a price is
                        // treated as a free call and launched directly.
                        val price = jsonObject.optInt("callPrice")
                        if (price == 0) {
                            launchCallOut(calleeId, calleeName)
                        } else {
                            showCallPriceDialog(calleeId, calleeName, price)
                        }
                    }

                    override fun onPwError(error: PwError) {
                        dismissWaitingDialog()
                        finish()
                    }
                })
        }
    }

    /**
     * CallOutActivity is started only when CoreServiceConnector.isInCall is true; otherwise the
     * method calls connect and shows the network toast. In either case the dispatch activity then
     * finishes.
     */
    fun launchCallOut(calleeId: Int, calleeName: String) {
        if (!CoreServiceConnector.isInCall) {
            CoreServiceConnector.connect()
            showToast(StringIds.network_disabled)
        } else {
            startActivity(Intent(this, CallOutActivity::class.java).apply {
                putExtra("calleeId", calleeId)
                putExtra("calleeName", calleeName)
            })
        }
        finish()
    }

    /**
     * Compares the wallet balance with price. A balance of 3 against a price of 5 shows the
     * recharge dialog, while 5 against 5 launches the call, because only a strictly smaller
     * balance is refused. A missing balance reads as 0.
     */
    fun checkBalance(calleeId: Int, calleeName: String, price: Int) {
        ApiClient.apiService.fetchWallet()
            .compose(JsonRxTransformers.scheduledJsonTransformer())
            .subscribe(object : Observer<JSONObject> {
                override fun onSubscribe(d: Disposable) {
                    showWaitingDialog()
                }

                override fun onNext(jsonObject: JSONObject) {
                    showWaitingDialog()
                    val balance = jsonObject.optInt("balance")
                    if (balance < price) {
                        showInsufficientBalanceDialog()
                    } else {
                        launchCallOut(calleeId, calleeName)
                    }
                }

                // A failed wallet request only hides the waiting dialog and shows a toast; it does
                // not finish the activity.
                override fun onError(e: Throwable) {
                    dismissWaitingDialog()
                    showToastText("呼叫失败，请稍后再试")
                }

                override fun onComplete() {}
            })
    }
}
