/*
 * Loads purchasable top-up products into a list, shows the wallet balance, and sends a chosen
 * product through either Alipay or WeChat Pay. Each payment path asks the server to create an
 * order, keeps the returned order id in a field, and hands the signed order to the payment SDK. It
 * later asks the server to verify that order id, and the response carries the new balance. Every
 * balance goes through updateBalance, which animates the shown number and writes it to the UserDao
 * cache; server balances also post a ChargeEvent. initPayment must run before the WeChat path can
 * work, release tears down the WeChat registration and tracked subscriptions, and
 * saveState/restoreState carry both order ids across recreation so verification can still find
 * them.
 */
package app.presenter

import android.os.Bundle
import app.picker.adapter.ProductAdapter
import app.base.BasePresenter
import app.core.AppConfig
import app.lib.core.R
import app.cache.user.UserDao
import app.event.EventBus
import app.event.JsonRxTransformers
import app.api.ApiClient
import app.net.observer.impl.ToastErrorObserver
import app.net.params.RequestParams
import com.alipay.sdk.app.PayTask
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import me.zennerel.common.fragment.WalletNativeFragment
import me.zennerel.core.event.ChargeEvent
import me.zennerel.core.event.WeChatPaymentDownEvent
import me.zennerel.core.model.AliPayResult
import me.zennerel.core.model.PwError
import me.zennerel.core.model.recharge.Product
import me.zennerel.core.model.recharge.ProductList
import org.json.JSONObject
import java.util.concurrent.TimeUnit

class WalletPayPresenter(fragment: WalletNativeFragment): BasePresenter<WalletNativeFragment>(fragment) {

    /**
     * Stays null until initPayment runs; payWithWeChat refuses to pay while it is null.
     */
    private var wxApi: IWXAPI? = null

    // wx order id
    private var wxOrderId: String? = null

    /**
     * Set inside payWithAlipay before the Alipay SDK is launched and read by pollAliPayOrder, so
     * verification always targets the most recently created Alipay order.
     */
    private var aliOrderId: String? = null

    private var adapter: ProductAdapter? = null

    /**
     * Handle of the running balance animation, kept apart from disposables so that a new
     * animateBalance call can cancel only the previous animation.
     */
    private var disposable: Disposable? = null

    /**
     * Must be called once the view is attached: the adapter is built with a non-null view context
     * and fails with a NullPointerException otherwise.
     */
    fun initPayment() {
        wxApi = WXAPIFactory.createWXAPI(view?.activity, AppConfig.WX_APP_ID, true)
        wxApi?.registerApp(AppConfig.WX_APP_ID)

        // WeChat reports completion through this event rather than a callback, so each event waits
        // three seconds and then verifies the stored wxOrderId on the main thread.
        disposables.add(EventBus.getDefault().observe(WeChatPaymentDownEvent::class.java)
                .delay(3, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { pollWxPayOrder() })

        // initialize data
        adapter = ProductAdapter(view?.context!!, { onProductSelected(it) })
        view?.setUpRecycler(adapter)

        // Products and balance load independently; neither waits for the other.
        loadProducts()
        fetchBalance()
    }

    fun loadProducts() {
        ApiClient.apiService.fetchPayItems()
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : ToastErrorObserver<ProductList>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onNext(itemList: ProductList) {
                        // A null or empty product list counts as a failure: a toast is shown and
                        // the adapter keeps whatever it already held.
                        if (itemList.products.isNullOrEmpty()) {
                            view?.showToast("加载失败，请稍后重试")
                            return
                        }
                        adapter?.setProducts(itemList.products)
                    }

                    override fun getDefaultMessage(): String {
                        return "加载失败，请稍后重试"
                    }
                })
    }

    /**
     * On success the server balance is animated, cached and broadcast; on error it falls back to
     * observing the cached balance, which is shown without posting a ChargeEvent.
     */
    fun fetchBalance() {
        ApiClient.apiService.fetchWallet()
                .compose(JsonRxTransformers.scheduledJsonTransformer())
                .subscribe(object : Observer<JSONObject> {

                    override fun onSubscribe(d: Disposable) {}

                    override fun onError(e: Throwable) {
                        subscribeBalanceUpdates()
                    }

                    override fun onNext(jsonObject: JSONObject) {
                        // A response without a balance key yields 0 from optInt.
                        val balance = jsonObject.optInt("balance")
                        updateBalance(balance, true)
                    }

                    override fun onComplete() {

                    }
                })
    }

    /**
     * Each value the cache emits is animated and written back to the cache with event set to
     * false, so no ChargeEvent is posted for cached values.
     */
    private fun subscribeBalanceUpdates() {
        disposables.add(UserDao.getBalance().observeOn(AndroidSchedulers.mainThread())
                .subscribe { integer -> updateBalance(integer, false) })
    }

    /**
     * Only reached after Alipay reports status 9000; with no stored order id it just clears the
     * loading state.
     */
    private fun pollAliPayOrder() {
        if (aliOrderId.isNullOrEmpty()) {
            view?.hideLoading()
            return
        }
        ApiClient.apiService.verifyAliPayOrder(aliOrderId ?: return)
                .compose(JsonRxTransformers.scheduledJsonTransformer())
                .subscribe(object : ToastErrorObserver<JSONObject>() {
                    override fun onSubscribe(d: Disposable) {
                        view?.showLoading()
                        disposables.add(d)
                    }

                    override fun onNext(jsonObject: JSONObject) {
                        view?.hideLoading()
                        // The verification response carries the balance after the top-up, so it
                        // replaces the shown balance directly instead of adding to it.
                        val balance = jsonObject.optInt("balance")
                        updateBalance(balance, true)
                        view?.showToastRes(R.string.toast_new_finance_pay_successful)
                    }

                    override fun onComplete() {}

                    // Server-side errors only clear the loading state here; no balance change is
                    // made.
                    override fun onPwError(error: PwError) {
                        view?.hideLoading()
                    }

                    override fun getDefaultMessage(): String {
                        return "充值失败"
                    }
                })
    }

    /**
     * Driven only by WeChatPaymentDownEvent from initPayment, and otherwise mirrors
     * pollAliPayOrder with wxOrderId and the WeChat verify endpoint.
     */
    private fun pollWxPayOrder() {
        if (wxOrderId.isNullOrEmpty()) {
            view?.hideLoading()
            return
        }
        ApiClient.apiService.verifyWechatOrder(wxOrderId ?: return)
                .compose(JsonRxTransformers.scheduledJsonTransformer())
                .subscribe(object : ToastErrorObserver<JSONObject>() {
                    override fun onSubscribe(d: Disposable) {
                        view?.showLoading()
                        disposables.add(d)
                    }

                    override fun onNext(jsonObject: JSONObject) {
                        view?.hideLoading()
                        val balance = jsonObject.optInt("balance")
                        updateBalance(balance, true)
                        view?.showToastRes(R.string.toast_new_finance_pay_successful)
                    }

                    override fun onComplete() {}

                    override fun onPwError(error: PwError) {
                        view?.hideLoading()
                    }

                    override fun getDefaultMessage(): String {
                        return "充值失败"
                    }
                })
    }

    /**
     * Counts up from 0 in steps of balance / 50, or 10 when that is 0, one step every 50 ms.
     * Example: 1000 gives step 20, tick 50 shows 1000, and tick 51 computes 1020, which clamps to
     * 1000 and stops. 30 gives step 10 and shows 0, 10, 20, 30, then clamps on 40.
     */
    fun animateBalance(balance: Int) {
        // Zero or negative balances skip the animation and are shown at once.
        if (balance <= 0) {
            view?.showBalance(balance.toString())
            return
        }
        // dispose before create
        if (disposable != null) disposable!!.dispose()
        // Cancelling the previous interval first keeps two animations from writing to the balance
        // view at the same time.
        val offset = balance / 50
        val step = if (offset > 0) offset else 10
        Observable.interval(50, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<Long> {
                    override fun onSubscribe(d: Disposable) {
                        disposable = d
                        disposables.add(d)
                    }

                    override fun onError(e: Throwable) {
                        view?.showBalance(balance.toString())
                        disposable?.dispose()
                    }

                    override fun onNext(l: Long) {
                        val current = step * l + 0
                        if (current <= balance) {
                            view?.showBalance(current.toString())
                        } else {
                            // The last tick overshoots, so the exact balance is shown before the
                            // interval is disposed.
                            view?.showBalance(balance.toString())
                            disposable?.dispose()
                        }
                    }

                    override fun onComplete() {

                    }
                })
    }

    /**
     * Animates, caches and optionally broadcasts one balance; event is true only for values that
     * came from the server.
     */
    private fun updateBalance(balance: Int, event: Boolean) {
        animateBalance(balance)
        // The cache write's result is not used; the subscription is kept only so that release can
        // cancel it.
        disposables.add(UserDao.updateBalance(balance)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe())

        // post event
        if (event) EventBus.getDefault().post(ChargeEvent(balance))
    }

    /**
     * Keeps pending order ids so that a verification triggered after recreation still has an id to
     * check.
     */
    fun saveState(bundle: Bundle?) {
        bundle?.putString("wxOrderId", wxOrderId)
        bundle?.putString("aliOrderId", aliOrderId)
    }

    fun restoreState(bundle: Bundle?) {
        wxOrderId = bundle?.getString("wxOrderId")
        aliOrderId = bundle?.getString("aliOrderId")
    }

    /**
     * The dialog gets the product id, which is what payWithAlipay and payWithWeChat take.
     */
    private fun onProductSelected(product: Product) {
        view?.showPayTypeDialog(product.productId)
    }

    /**
     * Creates an Alipay order for the product, stores its orderId, then runs PayTask.pay on the
     * returned order string inside map, which blocks until the Alipay flow returns its result
     * string.
     */
    fun payWithAlipay(productId: String) {
        val param = RequestParams.create()
        param.put("productId", productId)
        val body = param.toRequestBody()
        ApiClient.apiService.createAliPayOrder(body)
                .compose(JsonRxTransformers.jsonSingleTransformer())
                .map { jsonObject ->
                    aliOrderId = jsonObject.optString("orderId")
                    val payInfo = jsonObject.optString("order")
                    val alipay = PayTask(view?.activity)
                    return@map alipay.pay(payInfo, true)
                }
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : ToastErrorObserver<String>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                        view?.showLoading()
                    }

                    override fun onNext(result: String) {
                        view?.hideLoading()
                        val aliPayResult = AliPayResult(result)
                        // Only 9000 leads to server verification and a balance update; 8000 and
                        // 6001 show a message, and any other status is reported as a failed
                        // payment.
                        when (aliPayResult.resultStatus) {
                            "9000" -> pollAliPayOrder()
                            "8000" -> view?.showToast("支付结果确认中")
                            "6001" -> view?.showToast(aliPayResult.memo)
                            else -> view?.showToastRes(R.string.pay_failed)
                        }
                    }

                    override fun onPwError(error: PwError) {
                        view?.hideLoading()
                    }

                    override fun getDefaultMessage(): String {
                        return "充值失败"
                    }
                })
    }

    /**
     * Fails early when WeChat is not installed, otherwise creates a server order and turns it into
     * a PayReq; the payment outcome arrives later as a WeChatPaymentDownEvent, not in this
     * subscription.
     */
    fun payWithWeChat(productId: String) {
        if (wxApi == null || !wxApi!!.isWXAppInstalled) {
            view?.showToastRes(R.string.toast_wechat_not_installed)
            return
        }
        val param = RequestParams.create()
        param.put("productId", productId)
        val body = param.toRequestBody()
        ApiClient.apiService.createWechatOrder(body)
                .compose(JsonRxTransformers.jsonSingleTransformer())
                .map { buildPayReq(it) }
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : ToastErrorObserver<PayReq>() {

                    override fun onSubscribe(d: Disposable) {
                        this@WalletPayPresenter.view?.showLoading()
                        disposables.add(d)
                    }

                    override fun onComplete() {
                        view?.hideLoading()
                    }

                    override fun onNext(payReq: PayReq) {
                        // sendReq returns false when WeChat cannot be launched; only then is the
                        // failure shown here, because a true result means the flow has merely
                        // started.
                        val isSuccess = wxApi != null && wxApi!!.sendReq(payReq)
                        if (!isSuccess) {
                            view?.hideLoading()
                            view?.showToastRes(R.string.pay_failed)
                        }
                    }

                    override fun onPwError(error: PwError) {
                        view?.hideLoading()
                    }

                    override fun getDefaultMessage(): String {
                        return "充值失败"
                    }
                })
    }

    /**
     * Copies the server's signed order fields into a PayReq and, as a side effect, stores orderId
     * in wxOrderId for the later verification.
     */
    private fun buildPayReq(jsonObject: JSONObject): PayReq {
        val payReq = PayReq()
        payReq.appId = AppConfig.WX_APP_ID
        wxOrderId = jsonObject.optString("orderId")
        payReq.partnerId = jsonObject.optString("partnerid")
        payReq.nonceStr = jsonObject.optString("noncestr")
        payReq.packageValue = jsonObject.optString("package")
        payReq.prepayId = jsonObject.optString("prepayid")
        payReq.timeStamp = jsonObject.optString("timestamp")
        payReq.sign = jsonObject.optString("sign")
        return payReq
    }

    /**
     * Unregisters from WeChat and cancels the animation and every subscription added to
     * disposables.
     */
    fun release() {
        wxApi?.unregisterApp()
        disposable?.dispose()
        disposables.clear()
    }
}
