package me.zennerel.im.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.text.InputFilter
import android.view.View
import com.jakewharton.rxbinding2.view.RxView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.im_activity_chatroom_red_envelope.*
import app.base.BaseWebActivity
import app.device.monitor.NetworkManager
import me.zennerel.im.R
import app.im.adapter.RedEnvelopeSelectAdapter
import im.presenter.RedEnvelopePresenter
import java.util.concurrent.TimeUnit

/**
 * Sends a red envelope to one contact (extra "contactId"). The 1:1 counterpart of
 * ChatRoomRedEnvelopeActivity, on the same layout without the packet count; the sent envelope
 * comes back to the chat as the result extra "redEnvelope".
 */
class ChatRedEnvelopeActivity : BaseWebActivity() {

    /**
     * LazyThreadSafetyMode.NONE does no locking, so the presenter must be first touched from a
     * single thread.
     */
    val presenter by lazy(LazyThreadSafetyMode.NONE) { RedEnvelopePresenter(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.im_activity_chatroom_red_envelope)
        initInputs()
        presenter.init()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenter.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.destroy()
    }

    private fun initInputs() {
        setTitle(R.string.title_red_envelope)
        // One packet to one contact: the count row of the room layout is not used.
        et_redbag_sum.visibility = View.GONE
        v_lable_redbag_count.visibility = View.GONE
        v_lable_redbag_unit.visibility = View.GONE
        tv_group_members_count.visibility = View.GONE
        et_redbag_leaveword.filters = arrayOf(InputFilter.LengthFilter(16))
        et_money_total.filters = arrayOf(InputFilter.LengthFilter(8))
        et_money_total.keyListener = AmountKeyListener()

        presenter.addDisposable(RxView.clicks(v_send_redbag)
                .throttleFirst(1L, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<Any> {
                    if (!NetworkManager.isNetworkConnected(this)) {
                        showToast(R.string.err_http_req)
                        return@Consumer
                    }
                    val money = et_money_total.text.toString().toIntOrNull() ?: 0
                    if (money > 0) {
                        presenter.sendRedEnvelope(money, getLeaveWord())
                    }
                }))

        v_more_packets.setOnClickListener {
            presenter.openStyleList()
        }
    }

    /**
     * An empty message falls back to the hint text, as in the room version.
     */
    private fun getLeaveWord(): String {
        return if (et_redbag_leaveword.text.isNullOrEmpty()) et_redbag_leaveword.hint.toString() else et_redbag_leaveword.text.toString()
    }

    fun setupRecyclerView(adapter: RedEnvelopeSelectAdapter) {
        v_recycler_redbags.setHasFixedSize(true)
        val linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.orientation = LinearLayoutManager.HORIZONTAL
        v_recycler_redbags.layoutManager = linearLayoutManager
        v_recycler_redbags.adapter = adapter
    }

    fun showDescription(description: String?) {
        tv_redbag_img_provider.text = description
    }

    /**
     * Without envelope styles there is nothing to send.
     */
    fun showLoadError() {
        v_send_redbag.isEnabled = false
    }

    fun showInsufficientBalance() {
        AlertDialog.Builder(this)
                .setMessage(R.string.balance_not_enough_for_redbag)
                .setNegativeButton("充值") { _, _ -> presenter.openWallet() }
                .setPositiveButton("取消", null)
                .create()
                .show()
    }
}
