/*
 * Drives the chat-room red envelope screen. initView reads the room from the launching intent,
 * builds the icon adapter and loads envelope styles into packetList, and the first loaded style
 * seeds the provider text and the icon choices. The style picker returns its choice through
 * handleStyleSelected, which moves selectedPacketPosition and refreshes the adapter.
 * sendRedEnvelope joins the chosen style and icon with the amount, count and message, posts them
 * for the room, records the returned balance and rpId, and hands the filled envelope back as the
 * activity result. initView must run first, because roomInfo and the adapter are only set there.
 */
package im.presenter

import android.app.Activity
import android.content.Intent
import app.base.BasePresenter
import app.cache.user.UserDao
import app.event.EventBus
import app.event.JsonRxTransformers
import app.api.ApiClient
import app.net.observer.impl.PwErrorObserver
import app.net.observer.impl.ToastErrorObserver
import app.net.params.RequestParams
import app.im.adapter.RedEnvelopeSelectAdapter
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function
import me.zennerel.common.activity.WalletActivity
import me.zennerel.core.event.ChargeEvent
import me.zennerel.core.model.PwError
import me.zennerel.core.model.im.ChatRoomInfo
import me.zennerel.core.model.im.RedEnvelope
import me.zennerel.core.model.im.RedEnvelopeList
import me.zennerel.im.activity.ChatRoomRedEnvelopeActivity
import me.zennerel.im.activity.RedEnvelopeStyleListActivity
import org.json.JSONObject

class ChatRoomRedEnvelopePresenter(activity: ChatRoomRedEnvelopeActivity) : BasePresenter<ChatRoomRedEnvelopeActivity>(activity) {

    /**
     * Created in initView, so every use goes through safe calls in case the view was gone at that
     * point.
     */
    private var envelopeAdapter: RedEnvelopeSelectAdapter? = null
    private var roomInfo: ChatRoomInfo? = null
    /**
     * Index into packetList of the chosen style; it stays 0, the first loaded style, until
     * handleStyleSelected accepts another.
     */
    private var selectedPacketPosition: Int = 0
    /**
     * Passed to startActivityForResult and checked again in handleStyleSelected, so only the style
     * picker's result is handled.
     */
    private val REQUEST_CODE = 1000

    /**
     * The same list is sent to the style picker, so the positions it returns index straight into
     * this list.
     */
    private val packetList = ArrayList<RedEnvelope>()


    /**
     * On success the first style group supplies the provider text and the icons shown. On a server
     * error the send button is disabled, so no send can start without styles.
     */
    fun requestRedEnvelopeList() {
        ApiClient.apiService.fetchRedEnvelopeIcons()
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : ToastErrorObserver<RedEnvelopeList>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                        view?.showLoading(false)
                    }

                    override fun onNext(redList: RedEnvelopeList) {
                        view?.dismissLoading()
                        if (!redList.iconGroups.isNullOrEmpty()) packetList.addAll(redList.iconGroups)
                        if (packetList.isNotEmpty()) {
                            val envelope = packetList[0]
                            view?.setRedbagProvider(envelope.desc)
                            envelopeAdapter?.setIcons(envelope.icons)
                        }
                    }

                    override fun onPwError(error: PwError) {
                        view?.dismissLoading()
                        view?.disableSendButton()
                    }

                })
    }


    /**
     * Runs after the send response is parsed. It posts the remaining balance as a ChargeEvent and
     * stores the server's rpId on the envelope so the returned result carries it. It then
     * continues with the stored balance update; optInt yields 0 for a missing key.
     */
    private class BalanceMapper(private val envelope: RedEnvelope) :
            Function<JSONObject, Observable<Boolean>> {

        @Throws(Exception::class)
        override fun apply(jsonObject: JSONObject): Observable<Boolean> {
            return handleBalanceResponse(jsonObject)
        }

        private fun handleBalanceResponse(jsonObject: JSONObject): Observable<Boolean> {
            val remain = jsonObject.optInt("balance")
            EventBus.getDefault().post(ChargeEvent(remain))
            envelope.rpId = jsonObject.optInt("rpId")
            return UserDao.updateBalance(remain)
        }
    }

    /**
     * Without a "roomModel" extra the screen closes at once and no styles are requested; the
     * member count falls back to 0.
     */
    fun initView() {
        roomInfo = view?.intent?.getParcelableExtra("roomModel")
        if (roomInfo == null) {
            view?.finish()
            return
        }

        view?.also {
            envelopeAdapter = RedEnvelopeSelectAdapter(it)
            it.setupRecyclerView(envelopeAdapter!!)
            it.showGroupMemberCount(roomInfo?.memberTotal ?: 0)
        }

        requestRedEnvelopeList()
    }

    fun openWallet() {
        view?.startActivity(Intent(view, WalletActivity::class.java))
    }

    /**
     * The result comes back through handleStyleSelected, matched by REQUEST_CODE.
     */
    fun openEnvelopeStyleList() {
        val intent = Intent(view, RedEnvelopeStyleListActivity::class.java)
        intent.putParcelableArrayListExtra("envelopeList", packetList)
        view?.startActivityForResult(intent, REQUEST_CODE)
    }

    fun sendRedEnvelope(money: Int, quantity: Int, message: String) {
        // Guards both an empty list and a stale index, showing a send-failed toast instead of
        // throwing.
        if( packetList.isEmpty() || selectedPacketPosition >= packetList.size ){
            view?.showToastText("红包发送失败")
            return
        }

        val selectedPacket = packetList[selectedPacketPosition]
        // An index outside the style's icons leaves icon empty; for example, index 5 with 3 icons
        // sends "".
        val selectedIconPosition = envelopeAdapter?.getSelectedIndex() ?: 0
        var icon : String = ""
        selectedPacket.icons?.let {
            if( it.isNotEmpty() ){
                if( selectedIconPosition < it.size )  icon = it[selectedIconPosition]
            }
        }
        // This changes the entry inside packetList itself, so the envelope put into the result
        // already holds the chosen icon and message.
        selectedPacket.selectedIcon = icon
        selectedPacket.desc = message

        val params = RequestParams.create()
        params.put("money", money)
        params.put("quantity", quantity)
        params.put("content", message)
        params.put("icon", icon)
        // When roomInfo or its roomId is null, nothing is sent and no message is shown.
        roomInfo?.roomId?.let { roomId ->
            ApiClient.apiService.sendChatRoomRedEnvelope(roomId, params.toRequestBody())
                    .compose(JsonRxTransformers.scheduledJsonTransformer())
                    .flatMap(BalanceMapper(selectedPacket))
                    .compose(JsonRxTransformers.ioToMain())
                    .subscribe(object : PwErrorObserver<Boolean>() {
                        override fun onSubscribe(d: Disposable) {

                        }

                        override fun onPwError(error: PwError) {
                            view?.dismissLoading()
                            // Only code 40003 opens the recharge dialog; any other code shows the
                            // server's message.
                            if (error.code != 40003) {
                                view?.showToastText(error.msg)
                            } else {
                                view?.showRechargeDialog()
                            }
                        }

                        // The envelope returned to the caller already holds the rpId set by
                        // BalanceMapper.
                        override fun onNext(t: Boolean) {
                            view?.dismissLoading()
                            val intent = Intent()
                            intent.putExtra("redEnvelope", selectedPacket)
                            view?.setResult(Activity.RESULT_OK, intent)
                            view?.finish()
                        }

                    })
        }
    }

    /**
     * Both indices default to -1 when missing and must be non-negative, and the style index must
     * fit packetList; with 2 styles, position 2 is ignored. The icon index is not range-checked
     * here; sendRedEnvelope checks it when sending.
     */
    fun handleStyleSelected(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE && intent != null) {
            val packetPosition = intent.getIntExtra("selectedEnvelopePosition", -1)
            val iconPosition = intent.getIntExtra("selectedIconPosition", -1)
            if (packetPosition >= 0 && iconPosition >= 0 && packetList.size > packetPosition) {
                selectedPacketPosition = packetPosition
                val envelope = packetList[packetPosition]
                envelopeAdapter?.setIcons(envelope.icons)
                envelopeAdapter?.setSelectedIndex(iconPosition)
                view?.setRedbagProvider(envelope.desc)
            }
        }
    }
}
