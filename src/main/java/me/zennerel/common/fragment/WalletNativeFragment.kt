/*
 * Hosts a native wallet screen whose payment work is done by WalletPayPresenter, created together
 * with the fragment. The presenter starts in onActivityCreated, its state is saved and restored
 * with the fragment's Bundle, and it is released when the view is destroyed. setUpRecycler,
 * showBalance, showPayTypeDialog, pay and charge are public entry points that update the view or
 * start a payment. A help link opens the finance page in WebViewActivity.
 */
package me.zennerel.common.fragment

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.api.UrlConstants
import app.cache.user.UserDao
import me.obvenia.peiwo.R.id as IdRes
import me.obvenia.peiwo.R.layout as LayoutRes
import app.core.StringIds
import app.event.EventBus
import app.model.types.PayChannel
import app.picker.adapter.ProductAdapter
import app.presenter.WalletPayPresenter
import io.reactivex.android.schedulers.AndroidSchedulers
import android.support.v7.widget.DividerItemDecoration
import me.zennerel.common.activity.WebViewActivity
import me.zennerel.common.base.BaseFragment
import me.zennerel.core.event.ChargeEvent

class WalletNativeFragment : BaseFragment() {

    /**
     * Created once per fragment instance and given this fragment; it outlives individual views,
     * while release is called on each view destruction.
     */
    val presenter = WalletPayPresenter(this)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(LayoutRes.common_fragment_wallet_native, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        presenter.release()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        presenter.saveState(outState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(IdRes.tv_charge_help).setOnClickListener {
            val intent = Intent(context, WebViewActivity::class.java)
            intent.putExtra("url", UrlConstants.financeUrl)
            startActivity(intent)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs after onViewCreated, so the view exists by the time payment setup starts.
        presenter.initPayment()
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        // savedInstanceState is null on first creation and is passed to the presenter as is.
        presenter.restoreState(savedInstanceState)
    }

    fun setUpRecycler(adapter: ProductAdapter?) {
        // The list never scrolls by itself; with nested scrolling also switched off, scrolling is
        // left to the enclosing layout.
        val layoutManager = object : LinearLayoutManager(context) {
            override fun canScrollVertically(): Boolean {
                return false
            }
        }
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        // view!! throws if this runs before onCreateView or after onDestroyView, so setUpRecycler
        // may be called only while the view exists.
        view!!.findViewById<RecyclerView>(IdRes.recycler_product).layoutManager = layoutManager
        view!!.findViewById<RecyclerView>(IdRes.recycler_product).isNestedScrollingEnabled = false
        view!!.findViewById<RecyclerView>(IdRes.recycler_product).setHasFixedSize(true)
        // Each call adds another divider decoration, so this is meant to run once per view.
        view!!.findViewById<RecyclerView>(IdRes.recycler_product).addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        view!!.findViewById<RecyclerView>(IdRes.recycler_product).isFocusable = false
        view!!.findViewById<RecyclerView>(IdRes.recycler_product).adapter = adapter
    }


    fun pay(productId: String?, channelType: Int) {
        // check product id.
        if (productId.isNullOrEmpty()) {
            showToastRes(StringIds.toast_charge_empty_productId)
            return
        }
        // Channel codes other than these two are ignored without feedback; for example, productId
        // "p1" with channelType equal to PayChannel.ALIPAY.code goes to payWithAlipay("p1").
        if (channelType == PayChannel.ALIPAY.code) {
            presenter.payWithAlipay(productId)
        } else if (channelType == PayChannel.WECHAT.code) {
            presenter.payWithWeChat(productId)
        }
    }

    fun showBalance(balance: String) {
        // Does nothing if the view is already gone.
        view?.findViewById<TextView>(IdRes.tv_balance)?.text = balance
    }

    fun showPayTypeDialog(productId: String) {
        // Added through the child fragment manager, so the dialog belongs to this fragment; commit
        // throws if the fragment's state has already been saved.
        val dialog = PayTypeDialogFragment.newInstance(productId)
        with(childFragmentManager.beginTransaction()) {
            add(dialog, "payType")
            commit()
        }
    }

    fun charge(amount: Int) {
        // update balance and notify.
        view?.findViewById<TextView>(IdRes.tv_balance)?.text = amount.toString()
        // Subscribers to ChargeEvent receive the same amount.
        EventBus.getDefault().post(ChargeEvent(amount))

        // The stored balance is updated asynchronously, and the subscription is handed to the
        // presenter so it is tracked with the presenter's other work.
        val disposable = UserDao.updateBalance(amount)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { }
        presenter.addDisposable(disposable)
    }

    companion object {

    }

}
