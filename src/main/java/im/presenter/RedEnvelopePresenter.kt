/*
 * Drives the red-envelope send screen for one contact. init reads contactId from the launching
 * intent, closes the screen when it is 0, attaches the icon adapter and loads the envelope styles
 * into packetList, showing the first style by default. The style list screen can change the chosen
 * style and icon, which come back through onActivityResult. sendRedEnvelope posts amount, message
 * and chosen icon; BalanceFunction turns the reply into a balance update, and the envelope is
 * returned to the caller as the activity result.
 */
package im.presenter

import android.app.Activity
import android.content.Intent
import app.base.BasePresenter
import app.cache.user.UserDao
import app.api.ApiClient
import app.net.observer.impl.PwErrorObserver
import app.net.observer.impl.ToastErrorObserver
import app.net.params.RequestParams
import app.event.EventBus
import app.event.JsonRxTransformers
import app.im.adapter.RedEnvelopeSelectAdapter
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function
import me.zennerel.common.activity.WalletActivity
import me.zennerel.core.event.ChargeEvent
import me.zennerel.core.model.PwError
import me.zennerel.core.model.im.RedEnvelope
import me.zennerel.core.model.im.RedEnvelopeList
import me.zennerel.im.activity.ChatRedEnvelopeActivity
import me.zennerel.im.activity.RedEnvelopeStyleListActivity
import org.json.JSONObject

class RedEnvelopePresenter(view: ChatRedEnvelopeActivity) : BasePresenter<ChatRedEnvelopeActivity>(view) {

    /**
     * Style groups from the server; selectedPacketPosition indexes this list and the adapter's
     * selected index indexes the chosen group's icons.
     */
    private val packetList = ArrayList<RedEnvelope>()
    private var adapter: RedEnvelopeSelectAdapter? = null
    /**
     * Request code for the style list screen; onActivityResult ignores results carrying any other
     * code.
     */
    private val requestCode = 1000
    private var contactId: Int = 0
    private var selectedPacketPosition: Int = 0

    fun loadRedEnvelopes() {
        // The loading indicator is shown on subscribe and dismissed on both success and error.
        ApiClient.apiService.fetchRedEnvelopeIcons()
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : ToastErrorObserver<RedEnvelopeList>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables().add(d)
                        getView()?.showLoading(false)
                    }

                    override fun onNext(redList: RedEnvelopeList) {
                        getView()?.dismissLoading()
                        if (!redList.iconGroups.isNullOrEmpty()) {
                            // Appends without clearing, so entries from an earlier load stay in
                            // the list.
                            redList.iconGroups?.let { packetList.addAll(it) }
                        }
                        // Shows group 0, matching the default selectedPacketPosition of 0.
                        if (packetList.isNotEmpty()) {
                            val packet = packetList[0]
                            getView()?.showDescription(packet.desc)
                            adapter?.setIcons(packet.icons)
                        }
                    }

                    override fun onPwError(error: PwError) {
                        getView()?.dismissLoading()
                        getView()?.showLoadError()
                    }
                })
    }

    fun init() {
        // Falls back to 0 when the view, its intent or the extra is missing, and 0 closes the
        // screen.
        contactId = if (getView() == null || getView()!!.intent == null) {
            0
        } else {
            getView()!!.intent.getIntExtra("contactId", 0)
        }
        if (contactId == 0) {
            getView()?.finish()
            return
        }
        val activity = getView()
        if (activity != null) {
            adapter = RedEnvelopeSelectAdapter(activity)
            activity.setupRecyclerView(adapter!!)
        }
        loadRedEnvelopes()
    }

    fun openWallet() {
        if (getView() != null) {
            getView()!!.startActivity(Intent(getView(), WalletActivity::class.java))
        }
    }

    fun openStyleList() {
        val intent = Intent(getView(), RedEnvelopeStyleListActivity::class.java)
        // Hands over the whole packetList; the picked positions come back to onActivityResult.
        intent.putParcelableArrayListExtra("envelopeList", packetList as java.util.ArrayList<out android.os.Parcelable>)
        getView()?.startActivityForResult(intent, requestCode)
    }

    fun sendRedEnvelope(money: Int, message: String) {
        // With an empty list or an out-of-range position nothing is sent and a failure toast is
        // shown.
        if (packetList.isNotEmpty() && selectedPacketPosition < packetList.size) {
            val redEnvelope = packetList[selectedPacketPosition]
            val index = adapter?.getSelectedIndex() ?: 0
            // Falls back to "" when icons is null or empty, or the index is past the end: with 3
            // icons, index 1 gives icons[1] and index 5 gives "".
            val selectedIcon = when {
                    redEnvelope.icons != null && redEnvelope.icons?.size!! > 0 -> {
                        if (index >= redEnvelope.icons?.size!!) "" else redEnvelope.icons?.get(index)!!
                    }
                    else -> ""
            }
            // Mutates the envelope held in packetList, so the one returned as the result carries
            // the chosen icon and message.
            redEnvelope.selectedIcon = selectedIcon
            redEnvelope.desc = message
            val params = RequestParams.create()
            params.put("money", money)
            params.put("content", message)
            params.put("icon", selectedIcon)
            // The parsed reply goes through BalanceFunction, which swaps it for the balance-update
            // observable; only its emitted value reaches onNext.
            ApiClient.apiService.sendRedEnvelope(contactId, params.toRequestBody()).compose(JsonRxTransformers.scheduledJsonTransformer()).flatMap(BalanceFunction(redEnvelope)).compose(JsonRxTransformers.ioToMain()).subscribe(object : PwErrorObserver<Any>() {
                override fun onSubscribe(d: Disposable) {
                    disposables().add(d)
                }

                override fun onNext(o: Any) {
                    // Any emitted value closes the screen with RESULT_OK and the envelope, which
                    // by now holds rpId.
                    onSent(o as Boolean)
                }

                fun onSent(isSuccess: Boolean) {
                    getView()?.dismissLoading()
                    val data = Intent()
                    data.putExtra("redEnvelope", redEnvelope)
                    getView()?.setResult(Activity.RESULT_OK, data)
                    getView()?.finish()
                }

                override fun onPwError(error: PwError) {
                    getView()?.dismissLoading()
                    // Code 40003 gets the insufficient-balance prompt; every other error shows its
                    // message as a toast.
                    if (error.code != 40003) {
                        getView()?.showToastText(error.msg)
                    } else {
                        getView()?.showInsufficientBalance()
                    }
                }
            })
        } else {
            getView()?.showToastText("红包发送失败")
        }
    }

    /**
     * Reads balance and rpId from the reply, where optInt gives 0 for a missing key, posts a
     * ChargeEvent with the balance, stores rpId on the envelope and continues with
     * UserDao.updateBalance.
     */
    private class BalanceFunction(private val envelope: RedEnvelope) : Function<Any, Observable<Boolean>> {
        @Throws(Exception::class)
        override fun apply(o: Any): Observable<Boolean> {
            return onBalanceResponse(o as JSONObject)
        }

        private fun onBalanceResponse(jsonObject: JSONObject): Observable<Boolean> {
            val mBalance = jsonObject.optInt("balance")
            EventBus.getDefault().post(ChargeEvent(mBalance))
            envelope.rpId = jsonObject.optInt("rpId")
            return UserDao.updateBalance(mBalance)
        }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a successful result for this presenter's request code with data is handled.
        if (resultCode == Activity.RESULT_OK && requestCode == this.requestCode && data != null) {
            val selectedEnvelopePosition = data.getIntExtra("selectedEnvelopePosition", -1)
            val selectedIconPosition = data.getIntExtra("selectedIconPosition", -1)
            // The -1 defaults reject missing extras, and the style position must fall inside
            // packetList; the icon position is not range-checked here, but sendRedEnvelope uses ""
            // if it lies past the end.
            if (selectedEnvelopePosition >= 0 && selectedIconPosition >= 0 && packetList.size > selectedEnvelopePosition) {
                this.selectedPacketPosition = selectedEnvelopePosition
                val packet = packetList[selectedEnvelopePosition]
                adapter?.setIcons(packet.icons)
                adapter?.setSelectedIndex(selectedIconPosition)
                getView()?.showDescription(packet.desc)
            }
        }
    }
}
