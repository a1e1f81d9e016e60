/*
 * Builds the screen for sending a red envelope in a chat room, where the user enters a total
 * amount, a packet count and an optional message. View setup, style selection, wallet access and
 * sending are delegated to the lazily built presenter, while this activity validates input and
 * shows alerts. Changes to the count and amount fields are combined into one reactive stream that
 * recolours the fields, sets the alert text and enables or disables the send button. Send clicks
 * are throttled and passed to the presenter as parsed integers. Both subscriptions are handed to
 * the presenter, which is destroyed in onDestroy.
 */
package me.zennerel.im.activity

import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.text.InputFilter
import android.text.TextUtils
import com.jakewharton.rxbinding2.view.RxView
import com.jakewharton.rxbinding2.widget.RxTextView
import com.jakewharton.rxbinding2.widget.TextViewAfterTextChangeEvent
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.im_activity_chatroom_red_envelope.*
import app.base.BaseWebActivity
import app.device.monitor.NetworkManager
import me.zennerel.im.R
import app.im.adapter.RedEnvelopeSelectAdapter
import im.presenter.ChatRoomRedEnvelopePresenter
import java.util.concurrent.TimeUnit

class ChatRoomRedEnvelopeActivity : BaseWebActivity() {
    /**
     * Created on first access with no synchronisation, so it must only be touched from the main
     * thread; onCreate touches it first, through initView.
     */
    val presenter by lazy(LazyThreadSafetyMode.NONE) { ChatRoomRedEnvelopePresenter(this) }

    /**
     * Clears the alert and restores the default colour on both inputs and their labels; it is used
     * once every check has passed.
     */
    private fun resetAllInputColors() {
        tv_alert.text = null
        et_money_total.setTextColor(ContextCompat.getColor(this, R.color.im_red_envelope_text_color_default))
        et_redbag_sum.setTextColor(ContextCompat.getColor(this, R.color.im_red_envelope_text_color_default))
        v_lable_redbag_count.setTextColor(ContextCompat.getColor(this, R.color.im_red_envelope_text_color_default))
        v_lable_money_total.setTextColor(ContextCompat.getColor(this, R.color.im_red_envelope_text_color_default))
    }

    /**
     * Marks both the amount and count groups, because the per-packet minimum depends on both
     * values.
     */
    private fun showAmountTooSmallAlert() {
        tv_alert.text = "单个红包金额不得小于1口粮"
        et_money_total.setTextColor(ContextCompat.getColor(this, R.color.im_red_envelope_text_color_error))
        et_redbag_sum.setTextColor(ContextCompat.getColor(this, R.color.im_red_envelope_text_color_error))
        v_lable_redbag_count.setTextColor(ContextCompat.getColor(this, R.color.im_red_envelope_text_color_error))
        v_lable_money_total.setTextColor(ContextCompat.getColor(this, R.color.im_red_envelope_text_color_error))
    }

    /**
     * Clears the alert and resets the count group only, so that a later amount check can set its
     * own alert.
     */
    private fun resetCountInputState() {
        tv_alert.text = null
        et_redbag_sum.setTextColor(
            ContextCompat.getColor(
                this,
                R.color.im_red_envelope_text_color_default
            )
        )
        v_lable_redbag_count.setTextColor(
            ContextCompat.getColor(
                this,
                R.color.im_red_envelope_text_color_default
            )
        )
        v_lable_redbag_unit.setTextColor(
            ContextCompat.getColor(
                this,
                R.color.im_red_envelope_text_color_default
            )
        )
    }

    /**
     * Shown when the count is above 100; the count field is also limited to three digits by
     * initInputs.
     */
    private fun showMaxCountAlert() {
        tv_alert.text = "一次最多可发100个红包"
        et_redbag_sum.setTextColor(ContextCompat.getColor(this, R.color.im_red_envelope_text_color_error))
        v_lable_redbag_count.setTextColor(ContextCompat.getColor(this, R.color.im_red_envelope_text_color_error))
        v_lable_redbag_unit.setTextColor(ContextCompat.getColor(this, R.color.im_red_envelope_text_color_error))
    }

    /**
     * Fills a format with one integer placeholder, so count is shown as a plain decimal number.
     */
    fun showGroupMemberCount(count: Int) {
        tv_group_members_count.text = String.format("本群共%d人", count)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result is forwarded after the base class has handled it, so the presenter sees every
        // request code.
        presenter.handleStyleSelected(requestCode, resultCode, data)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.im_activity_chatroom_red_envelope)
        // The presenter sets up views before initInputs subscribes to the fields, because the
        // layout must already be inflated.
        presenter.initView()
        initInputs()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The presenter releases the disposables registered in initInputs.
        presenter.destroy()
    }

    fun setupRecyclerView(adapter: RedEnvelopeSelectAdapter) {
        v_recycler_redbags.setHasFixedSize(true)
        val linearLayoutManager = LinearLayoutManager(this)
        // The value 0 is LinearLayoutManager.HORIZONTAL, so the envelope styles scroll sideways.
        linearLayoutManager.setOrientation(0)
        v_recycler_redbags.layoutManager = linearLayoutManager
        v_recycler_redbags.adapter = adapter
    }

    /**
     * The negative button opens the wallet through the presenter; the positive button has no
     * listener and only closes the dialog.
     */
    fun showRechargeDialog() {
        AlertDialog.Builder(this)
            .setMessage(R.string.balance_not_enough_for_redbag)
            .setNegativeButton("充值") { _, _ -> presenter.openWallet() }
            .setPositiveButton("取消", null)
            .create()
            .show()
    }

    fun disableSendButton() {
        v_send_redbag.isEnabled = false
    }

    /**
     * An empty message falls back to the field's hint text, so the presenter always receives a
     * non-null string.
     */
    fun getLeaveWord(): String {
        return if (et_redbag_leaveword.text.isNullOrEmpty()) et_redbag_leaveword.hint.toString() else et_redbag_leaveword.text.toString()
    }

    fun initInputs() {
        setTitle(R.string.title_red_envelope)
        // Length filters cap the message at 16 characters, the count at 3 digits and the amount at
        // 8 characters.
        et_redbag_leaveword.filters = arrayOf(InputFilter.LengthFilter(16))
        et_redbag_sum.filters = arrayOf(InputFilter.LengthFilter(3))
        et_money_total.filters = arrayOf(InputFilter.LengthFilter(8))
        et_money_total.keyListener = AmountKeyListener()
        val countChangeEvent = RxTextView.afterTextChangeEvents(et_redbag_sum)
        val moneyChangeEvent = RxTextView.afterTextChangeEvents(et_money_total)

        // The send button is enabled only while both the count and the amount are valid
        val disposable = Observable.combineLatest(
            countChangeEvent,
            moneyChangeEvent,
            BiFunction<TextViewAfterTextChangeEvent, TextViewAfterTextChangeEvent, Boolean> { countEvent, amountEvent ->
                fun checkInputs(): Boolean {
                    // A null or empty editable counts as 0, which keeps the button disabled
                    // without showing an alert.
                    val countStr = countEvent.editable()?.toString() ?: ""
                    val countInt = if (TextUtils.isEmpty(countStr)) 0 else Integer.parseInt(countStr)
                    val moneyStr = amountEvent.editable()?.toString() ?: ""
                    val moneyInt = if (TextUtils.isEmpty(moneyStr)) 0 else Integer.parseInt(moneyStr)

                    // Checks run in order, count first and then amount, and each check returns at
                    // its first failure.
                    if (countInt > 100) {
                        showMaxCountAlert()
                        return false
                    }

                    if (countInt == 0) {
                        return false
                    }

                    // Reached only when the count is between 1 and 100, so its earlier error
                    // colours are cleared before the amount is judged.
                    resetCountInputState()
                    if (moneyInt > 999999) {
                        showMoneyLimitAlert()
                        return false
                    }

                    if (moneyInt == 0) {
                        return false
                    }

                    resetMoneyInputState()
                    // Integer division gives the whole amount per packet: an amount of 2 over 3
                    // packets gives 0, which triggers the alert, while 10 over 5 gives 2, which
                    // passes.
                    if (moneyInt / countInt < 1) {
                        showAmountTooSmallAlert()
                        return false
                    }

                    // The amount and count checks have both passed, so the whole form returns to
                    // its default state.
                    resetAllInputColors()
                    return true
                }
                checkInputs()
            })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<Boolean> {
                // Each emission sets the enabled state; with both fields empty on the first
                // emission the button starts disabled.
                v_send_redbag.isEnabled = it
            })
        // Registered with the presenter so that destroy can end the subscription along with the
        // activity.
        presenter.addDisposable(disposable)

        // Only the first click in each one-second window is passed on, which stops a double tap
        // from sending twice.
        val sendDisposable = RxView.clicks(v_send_redbag)
            .throttleFirst(1L, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<Any> onSendClick@{
                // Without a network connection, a toast is shown and nothing is parsed or sent.
                if (NetworkManager.isNetworkConnected(this)) {
                    val s = et_money_total.text.toString()
                    val parsePennySum: Int
                    // If the amount does not parse as an integer, its colours are reset and the
                    // click is dropped with no message.
                    try {
                        parsePennySum = Integer.parseInt(s)
                    } catch (e: NumberFormatException) {
                        resetMoneyInputState()
                        return@onSendClick
                    }
                    val s1 = et_redbag_sum.text.toString()
                    val parsePacketCountSum: Int
                    try {
                        parsePacketCountSum = Integer.parseInt(s1)
                    } catch (e: NumberFormatException) {
                        resetCountInputState()
                        return@onSendClick
                    }

                    // The amount is passed first, then the count, then the message.
                    presenter.sendRedEnvelope(parsePennySum, parsePacketCountSum, getLeaveWord())
                } else {
                    showToast(R.string.err_http_req)
                }
            })
        presenter.addDisposable(sendDisposable)

        // Opens the style list; the chosen style comes back through onActivityResult.
        v_more_packets.setOnClickListener {
            presenter.openEnvelopeStyleList()
        }
    }

    /**
     * Counterpart of resetCountInputState for the amount group, including its unit label.
     */
    private fun resetMoneyInputState() {
        tv_alert.text = null
        et_money_total.setTextColor(
            ContextCompat.getColor(
                this,
                R.color.im_red_envelope_text_color_default
            )
        )
        v_lable_money_total.setTextColor(
            ContextCompat.getColor(
                this,
                R.color.im_red_envelope_text_color_default
            )
        )
        v_lable_money_unit.setTextColor(
            ContextCompat.getColor(
                this,
                R.color.im_red_envelope_text_color_default
            )
        )
    }

    /**
     * Shown when the amount is above 999999, after the count has already passed its check.
     */
    private fun showMoneyLimitAlert() {
        tv_alert.text = "红包金额不可超过999999口粮"
        et_money_total.setTextColor(ContextCompat.getColor(this, R.color.im_red_envelope_text_color_error))
        v_lable_money_total.setTextColor(ContextCompat.getColor(this, R.color.im_red_envelope_text_color_error))
        v_lable_money_unit.setTextColor(ContextCompat.getColor(this, R.color.im_red_envelope_text_color_error))
    }

    /**
     * Writes the given string into the provider label as text.
     */
    fun setRedbagProvider(img: String) {
        tv_redbag_img_provider.text = img
    }

    companion object
}
