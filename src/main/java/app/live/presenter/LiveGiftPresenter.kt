/*
 * Runs a live-room gift grid: it fetches a gift list into a GiftAdapter, turns taps into send
 * requests, and groups quick repeat taps of one gift into combos. Taps flow from the adapter
 * through a timestamped scan that sets comboTotal and comboId, then into sendGift, whose result
 * records the confirmed count in comboCounts and queues one chat JSON per receiver that succeeded.
 * A countdown, restarted on every tap and sized by gift style and combo count, shows the remaining
 * combo window on the selected item. When the selection changes, pauses or is reset, flushCombo
 * posts one summary message per receiving guest; if the send result has not arrived yet, the combo
 * id waits in pendingComboIds and the result flushes it instead. Queued JSONs leave one at a time
 * through a Handler drain.
 */
package app.live.presenter

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.CountDownTimer
import android.os.Handler
import android.os.Message
import android.support.v7.app.AlertDialog
import android.support.v7.widget.GridLayoutManager
import app.base.BasePresenter
import app.cache.user.UserDao
import app.event.EventBus
import app.event.JsonRxTransformers
import app.api.ApiClient
import app.net.observer.impl.PwErrorObserver
import app.net.params.RequestParams
import live.adapter.GiftAdapter
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONException
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import io.reactivex.schedulers.Timed
import me.zennerel.common.activity.WalletActivity
import me.zennerel.common.activity.WebViewActivity
import me.zennerel.core.event.ChargeEvent
import me.zennerel.core.model.PwError
import me.zennerel.core.model.gift.Gift
import me.zennerel.core.model.gift.GiftCombo
import me.zennerel.core.model.gift.GiftList
import me.zennerel.core.model.gift.GiftMode
import me.zennerel.core.model.gift.GiftStyle
import me.zennerel.core.model.gift.SendGiftResult
import me.zennerel.core.model.live.LiveGuest
import me.zennerel.core.model.user.PWUserModel
import me.zennerel.live.activity.LiveActivity
import me.zennerel.live.event.LiveGiftRefreshEvent
import me.zennerel.live.fragment.LiveGiftsGridFragment
import me.zennerel.live.model.GiftParams
import me.zennerel.live.model.GiftUnit
import org.json.JSONArray
import org.json.JSONObject
import java.util.LinkedList
import java.util.concurrent.TimeUnit

class LiveGiftPresenter(
  fragment: LiveGiftsGridFragment,
  val giftType: Int,
  private val giftParams: GiftParams
) : BasePresenter<LiveGiftsGridFragment>(fragment) {

  /**
   * These delays are mutable vars on the companion, so a change affects every presenter instance.
   */
  companion object {
    /**
     * 静态礼物连击倒计时
     */
    var STATIC_TICK_DELAY = 5000L

    /**
     * 动态礼物连击倒计时
     */
    var DYNAMIC_TICK_DELAY = 10000L

    /**
     * 全屏礼物连击倒计时
     */
    var FULL_SCREEN_TICK_DELAY = 20999L
  }

  var selfUser: PWUserModel? = null
  var adapter: GiftAdapter? = null
  /**
   * Guests that received the current combo successfully; flushCombo names each of them and then
   * empties the list.
   */
  private var liveGuests: ArrayList<LiveGuest> = ArrayList()

  /**
   * Combo window in ms, read both by the scan in setupComboStream and by startComboTimer.
   */
  private var comboTickDelay = STATIC_TICK_DELAY

  private val comboTimers by lazy(LazyThreadSafetyMode.NONE) {
    ArrayList<CountDownTimer>(10)
  }

  /**
   * Maps a combo id to the combo count confirmed by send results; an id is absent until its first
   * result arrives.
   */
  private val comboCounts = HashMap<String, Int>(16)
  var balance: Int = 0
  /**
   * Adapter position of the gift whose combo is running, or -1 when none is selected.
   */
  private var selectedIndex: Int = -1

  /**
   * Combo ids whose gift was deselected before any send result came back; sendGift's onNext
   * flushes them.
   */
  private val pendingComboIds = ArrayList<String>(16)
  /**
   * FIFO of gift chat JSONs, drained one per handler message.
   */
  private val pendingGiftJsons = LinkedList<String>()

  @SuppressLint("HandlerLeak")
  private val handler = object : Handler() {
    // Message 1 sends one queued JSON and re-posts itself every 800 ms while the queue is
    // non-empty.
    override fun handleMessage(msg: Message) {
      super.handleMessage(msg)
      when (msg.what) {
        1 -> {
          sendPendingGift()
          if (pendingGiftJsons.size > 0) {
            sendEmptyMessageDelayed(1, 800L)
          } else {
            removeMessages(1)
          }
        }
      }
    }
  }

  /**
   * Stops the countdown and the drain, then settles the selected gift's combo if a result has
   * counted it. selectedIndex is kept, and queued JSONs stay until the next enqueue restarts the
   * drain.
   */
  fun onPause() {
    cancelTimers()
    handler.removeMessages(1)
    // 结算当前选中礼物未完成的连击
    val index = selectedIndex
    if (index >= 0) {
      val gift: Gift? = adapter?.getGift(index)
      if (gift != null && comboCounts.containsKey(gift.comboId)) {
        val currentComboTotal = comboCounts[gift.comboId]
        if (currentComboTotal != null) {
          flushCombo(gift.comboId, currentComboTotal, gift.name)
        }
      }
    }
  }

  /**
   * Like clearSelection, but it also flushes a counted combo before dropping the selection.
   */
  fun resetSelection() {
    if (selectedIndex < 0) return
    val gift: Gift? = adapter?.getGifts()?.get(selectedIndex)
    gift?.timing = false
    adapter?.notifyDataSetChanged()
    // 需要判断下是连击还是一击
    if (gift != null && (comboCounts.containsKey(gift.comboId))) {
      // 连击数
      val currentComboTotal = comboCounts[gift.comboId] ?: return
      val comboId = gift.comboId
      flushCombo(comboId, currentComboTotal, gift.name)
    }
    selectedIndex = -1
  }

  /**
   * Drops the selection without flushing, so an unsettled combo gets no summary message; the send
   * error paths use this.
   */
  fun clearSelection() {
    if (selectedIndex < 0) return
    val gift: Gift? = adapter?.getGifts()?.get(selectedIndex)
    gift?.timing = false
    adapter?.notifyDataSetChanged()
    selectedIndex = -1
  }

  /**
   * Deselects the gift and either flushes its combo now or, when no result has arrived yet, defers
   * the flush to sendGift's onNext.
   */
  private fun deselectGift() {
    if (selectedIndex < 0) return
    val gift: Gift? = adapter?.getGifts()?.get(selectedIndex)
    gift?.timing = false
    adapter?.notifyItemChanged(selectedIndex)
    // 需要判断下是连击还是一击
    // comboCounts 里面还没有当前 gift.comboId 时, 先记入 pendingComboIds, 等送礼结果返回后再发送通知
    if (gift != null) {
      if (comboCounts.containsKey(gift.comboId)) {
        val currentComboTotal = comboCounts[gift.comboId] ?: return
        val comboId = gift.comboId
        flushCombo(comboId, currentComboTotal, gift.name)
      } else {
        pendingComboIds.add(gift.comboId)
      }
    }
    selectedIndex = -1
  }

  /**
   * Stores the balance and pushes it to the activity as its mic level, the same as updateMicLevel.
   */
  private fun loadBalance() {
    disposables.add(UserDao.getBalance()
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(Consumer {
        balance = it
        val activity = view?.activity
        if (activity is LiveActivity) {
          activity.setMicLevel(balance)
        }
      }))
  }

  /**
   * Sets the first combo window for a newly selected gift from its style alone: 5000, 10000 or
   * 20999 ms by default, and unknown styles use the static value.
   */
  private fun applyStyleDelay(gift: Gift) {
    comboTickDelay = when (gift.style) {
      GiftStyle.STATIC.ordinal -> {
        STATIC_TICK_DELAY
      }
      GiftStyle.DYNAMIC.ordinal -> {
        DYNAMIC_TICK_DELAY
      }
      GiftStyle.FULL_SCREEN.ordinal -> {
        FULL_SCREEN_TICK_DELAY
      }
      else -> {
        STATIC_TICK_DELAY
      }
    }
  }

  /**
   * The window shrinks by 1000 ms for every two combo clicks. With the default 5000, a comboTotal
   * of 2–3 gives 4000, 8–9 gives 1000, and 10 or more (or a negative count) gives 900.
   */
  private fun applyCountDelay(gift: Gift) {
    comboTickDelay = when (gift.comboTotal) {
      0, 1 -> {
        STATIC_TICK_DELAY
      }
      in 2..3 -> {
        STATIC_TICK_DELAY - 1000
      }
      in 4..5 -> {
        STATIC_TICK_DELAY - 2000
      }
      in 6..7 -> {
        STATIC_TICK_DELAY - 3000
      }
      in 8..9 -> {
        STATIC_TICK_DELAY - 4000
      }
      else -> {
        900L
      }
    }
  }

  /**
   * A combo above 5 shortens the full-screen window from 20999 to 15999 ms by default.
   */
  private fun applyFullScreenDelay(gift: Gift) {
    comboTickDelay = if (gift.comboTotal < 0 || gift.comboTotal > 5) {
      FULL_SCREEN_TICK_DELAY - 5000
    } else {
      FULL_SCREEN_TICK_DELAY
    }
  }

  /**
   * A combo above 5 shortens the dynamic window from 10000 to 8000 ms by default.
   */
  private fun applyDynamicDelay(gift: Gift) {
    comboTickDelay = if (gift.comboTotal < 0 || gift.comboTotal > 5) {
      DYNAMIC_TICK_DELAY - 2000
    } else {
      DYNAMIC_TICK_DELAY
    }
  }

  /**
   * Used on repeat taps of the same gift, so the window depends on how far the combo has grown.
   */
  private fun refreshComboDelay(gift: Gift) {
    when (gift.style) {
      GiftStyle.STATIC.ordinal -> applyCountDelay(gift)
      GiftStyle.DYNAMIC.ordinal -> applyDynamicDelay(gift)
      GiftStyle.FULL_SCREEN.ordinal -> applyFullScreenDelay(gift)
      else -> applyCountDelay(gift)
    }
  }

  /**
   * scan passes its first item through untouched, so only later items get a comboTotal and comboId
   * from the accumulator. A tap continues the combo only when it comes within comboTickDelay of
   * the previous one, has the same giftId, and the gift's tick is not 0. Example: two taps on one
   * static gift 3000 ms apart with a 5000 ms window give comboTotal 2 under the first tap's
   * comboId. Otherwise the tapped gift restarts at 1 with a fresh id.
   */
  private fun setupComboStream() {
    val disposable = Observable.create(adapter)
      .timestamp()
      .scan(BiFunction<Timed<Gift>, Timed<Gift>, Timed<Gift>> { lastOne, thisOne ->
        if ((thisOne.time() - lastOne.time()) <= comboTickDelay
          && thisOne.value().giftId == lastOne.value().giftId
          && thisOne.value().tick != 0L
        ) {
          // This mutates the earlier Gift object itself, so the count accumulates on that
          // instance, and the new timestamp extends the window from the latest tap.
          lastOne.value().comboTotal += 1
          Timed(lastOne.value(), thisOne.time(), TimeUnit.MILLISECONDS)
        } else {
          thisOne.value().comboTotal = 1
          thisOne.value().comboId = newComboId()
          Timed(thisOne.value(), thisOne.time(), TimeUnit.MILLISECONDS)
        }
      })
      .map(GiftTimestampMapper)
      .observeOn(Schedulers.computation())
      .subscribe({
        // Ad gifts are handled in onGiftClicked and never sent.
        if (it.mode == GiftMode.ADS.ordinal) return@subscribe
        // This covers the first item, which bypassed the scan's accumulator.
        if (it.comboId.isNullOrEmpty()) {
          it.comboId = newComboId()
        }
        sendGift(it, it.comboId, it.comboTotal)
      }, ComboErrorLogger)
    disposables.add(disposable)
  }

  /**
   * Each successful fetch builds a new adapter and grid and starts a new combo stream on it. Type
   * 1 selects the normal list, 2 the effect list and anything else the award list.
   */
  fun requestGifts(type: Int) {
    val params = HashMap<String, Int>()
    params["giftType"] = type
    params["liveOwnerId"] = giftParams.ownerId
    params["source"] = 0
    ApiClient.apiService.fetchGifts(params)
      .compose(JsonRxTransformers.ioToMain())
      .subscribe(object : PwErrorObserver<GiftList>() {
        override fun onSubscribe(d: Disposable) {
          disposables.add(d)
          view?.showProgress()
        }

        override fun onNext(result: GiftList) {
          view?.hideProgress()
          val giftList = when (type) {
            1 -> result.normal
            2 -> result.effect
            else -> result.award
          }
          // If the fragment is detached, throwViewDetached aborts with IllegalStateException.
          val context = view?.context ?: throwViewDetached()
          adapter = GiftAdapter(context, giftList, this@LiveGiftPresenter) { gift: Gift, position: Int ->
            onGiftClicked(gift, position)
          }
          // The grid has four columns.
          val layoutManager = GridLayoutManager(view?.context ?: throwViewDetached(), 4)
          view?.setupGrid(adapter, layoutManager)
          setupComboStream()
        }

        override fun onPwError(e: PwError) {
          view?.hideProgress()
        }
      })
  }

  /**
   * Handles taps in order: exhausted amount gifts, then ad gifts, then the selection cases. Every
   * path that reaches the end restarts the countdown.
   */
  fun onGiftClicked(gift: Gift, position: Int) {
    // This matches a gift counted by amount (first unit entry equal to the AMOUNT ordinal) with
    // none left. It stops any combo, and a share-mode gift also pauses the live stream.
    if (gift.unit != null
      && gift.unit.size > 1
      && gift.unit[0] == GiftUnit.AMOUNT.ordinal.toString()
      && gift.amount == 0
    ) {
      cancelTimers()
      deselectGift()
      if (gift.mode == GiftMode.SHARE.ordinal) {
        val activity = view?.activity
        if (activity is LiveActivity) {
          activity.pauseLive()
        }
      }
      return
    }

    // ads gift
    if (gift.mode == GiftMode.ADS.ordinal) {
      cancelTimers()
      deselectGift()
      // actionType 1 opens the in-app WebViewActivity, 2 opens an external browser, and anything
      // else asks LiveActivity for the ad detail with the room id.
      when (gift.actionType) {
        1 -> openWebViewFromUrl(gift.linkUrl)
        2 -> openBrowser(gift.linkUrl)
        else -> {
          val activity = view?.activity
          if (activity is LiveActivity) {
            activity.showAdGiftDetail(gift.linkUrl, giftParams.roomId)
          }
        }
      }
      return
    }

    // First selection: start a combo window sized by style.
    if (selectedIndex == -1) {
      gift.timing = true
      selectedIndex = position
      adapter?.notifyItemChanged(position)
      applyStyleDelay(gift)
    } else if (selectedIndex != position) {
      // 切换礼物时结算上一个礼物的连击
      val oldGift = adapter?.getGift(selectedIndex) ?: return
      if (oldGift.timing) {
        if (comboCounts.containsKey(oldGift.comboId)) {
          val currentComboTotal = comboCounts[oldGift.comboId] ?: return
          val comboId = oldGift.comboId
          flushCombo(comboId, currentComboTotal, oldGift.name)
        } else {
          pendingComboIds.add(oldGift.comboId)
        }
      }
      adapter?.clearTiming(selectedIndex)
      adapter?.notifyItemChanged(selectedIndex)
      gift.timing = true
      selectedIndex = position
      adapter?.notifyItemChanged(selectedIndex)
      applyStyleDelay(gift)
    } else if (selectedIndex == position) {
      // Same gift tapped again: the window now depends on the grown combo count.
      refreshComboDelay(gift)
    }
    startComboTimer()
  }

  /**
   * tick is in ms. The seconds part always shows, and two fractional digits appear only below 10
   * seconds. Example: 4230 gives tickSeconds "4" and tickMillisSeconds ".23". The stored tick
   * feeds the scan's tick != 0 check.
   */
  fun onTimerTick(tick: Long) {
    // Guards against a selection that points past a refreshed or shrunk list.
    if (selectedIndex >= (adapter?.getGifts()?.size ?: 0) || selectedIndex < 0) return
    val gift: Gift? = adapter?.getGifts()?.get(selectedIndex)
    val millis = 1000L
    val decimalTickSeconds = tick % millis / 10
    val v = if (decimalTickSeconds < 10L) decimalTickSeconds * 10 else decimalTickSeconds
    gift?.tickSeconds = (tick / millis).toString()
    if (tick / millis < 10) {
      gift?.tickMillisSeconds = ".$v"
    } else {
      gift?.tickMillisSeconds = ""
    }
    gift?.tick = tick
    adapter?.notifyItemChanged(selectedIndex)
  }

  fun cancelTimers() {
    comboTimers.forEach { it.cancel() }
  }

  /**
   * Each tap replaces the running countdown. The tick interval is a hundredth of the window (5000
   * gives 50 ms), with a 100 ms floor for windows of 1000 ms or less.
   */
  private fun startComboTimer() {
    cancelTimers()
    val interval = if (comboTickDelay > 1000) {
      comboTickDelay / 100
    } else {
      100L
    }
    val timer = WeakCountDownTimer(this, comboTickDelay, interval).start()
    comboTimers.add(timer)
  }

  /**
   * Sends the gift to every current guest in one request. With no guests it returns silently.
   */
  private fun sendGift(gift: Gift, comboId: String, currentComboTotal: Int) {
    val guests = (view?.activity as? LiveActivity)?.getGuests() ?: return
    if (guests.isEmpty()) return
    val receivers = JSONArray()
    guests.forEach {
      receivers.put(it.userId)
    }
    val params = RequestParams.create()
    params.put("receivers", receivers)
    params.put("source", 0)
    params.put("roomId", giftParams.roomId)
    params.put("giftId", gift.giftId)
    val requestBody = params.toRequestBody(true)
    ApiClient.apiService.sendGift(gift.giftId, requestBody)
      .compose(JsonRxTransformers.ioToMain())
      .subscribe(object : PwErrorObserver<SendGiftResult>() {
        override fun onSubscribe(d: Disposable) {
          disposables.add(d)
        }

        override fun onNext(result: SendGiftResult) {
          val activity = view?.activity as? LiveActivity ?: return
          // 连击
          val combos = comboCounts[comboId]?.let { it + 1 } ?: currentComboTotal
          comboCounts[comboId] = combos
          // offLink is checked first, then banGift, then success. A guest in none of the lists
          // gets no message and no queued JSON.
          guests.forEach {
            if (!result.offLink.isNullOrEmpty() && result.offLink.contains(it.userId)) {
              activity.sendGiftMessage("${it.name}未上麦，不可送礼", 12, 0, true)
            } else if (!result.banGift.isNullOrEmpty() && result.banGift.contains(it.userId)) {
              activity.sendGiftMessage("${it.name}开启了拒绝收礼，不可送礼", 12, 0, true)
            } else if (!result.success.isNullOrEmpty() && result.success.contains(it.userId)) {
              if (!liveGuests.contains(it)) {
                liveGuests.add(it)
              }
              // The queued JSON carries a per-receiver key, "userId-comboId", rather than the bare
              // combo id.
              val comboKey = comboKey(it.userId, comboId)
              enqueueGiftJson(gift, result.orderId, comboKey, combos, it.userId, it.name)
            }
          }
          // The gift was deselected before this result arrived, so the deferred flush happens
          // here.
          if (pendingComboIds.contains(comboId)) {
            flushCombo(comboId, combos, gift.name)
          }
          balance = result.balance
          updateMicLevel()
          // A returned amount of -1 leaves the gift's stored amount unchanged.
          val amount = result.amount
          if (amount != -1) {
            gift.amount = amount
            adapter?.notifyItemChanged(gift.position)
          }
        }

        override fun getDefaultMessage(): String {
          return "发送失败"
        }

        // Every error ends the combo without a summary. 40003 hides the panel and offers recharge,
        // 40004 finishes the live view, and anything else toasts the server message.
        override fun onPwError(e: PwError) {
          when (e.code) {
            40003 -> {
              // 余额不足, 去充值
              clearSelection()
              cancelTimers()
              hideGiftsPanel()
              showRechargeDialog()
            }
            40004 -> {
              clearSelection()
              cancelTimers()
              finishLive()
            }
            else -> {
              clearSelection()
              cancelTimers()
              view?.showToast(e.msg ?: "")
            }
          }
        }
      })
  }

  private fun openWebViewFromUrl(url: String?) {
    if (url.isNullOrEmpty()) return
    view?.context?.let {
      val intent = Intent(it, WebViewActivity::class.java)
      intent.putExtra("url", url)
      it.startActivity(intent)
    }
  }

  private fun openBrowser(url: String?) {
    if (url.isNullOrEmpty()) return
    val uri = Uri.parse(url)
    val intent = Intent(Intent.ACTION_VIEW, uri)
    // The intent has FLAG_ACTIVITY_NEW_TASK because it may be started outside an activity task.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    view?.startActivity(intent)
  }

  /**
   * Parses the chat JSON back into a GiftCombo and marks the receiver as owner when its id equals
   * the room owner's. A JSON parse failure just skips the on-screen combo.
   */
  private fun showComboFromJson(json: String) {
    val comboMessageBody = try {
      val combo = JSON.parseObject(json, GiftCombo::class.java)
      combo.receiver.isOwner = combo.receiver.userId == giftParams.ownerId
      combo
    } catch (e: JSONException) {
      return
    }
    (view?.activity as? LiveActivity)?.showGiftCombo(comboMessageBody)
  }

  /**
   * Builds one gift chat message, queues it for the drain, and shows it locally straight away.
   * Here comboId is the per-receiver key from comboKey.
   */
  private fun enqueueGiftJson(gift: Gift, orderId: String, comboId: String, currentComboTotal: Int, receiverId: Int, receiverName: String) {
    val giftJson = JSONObject()
    giftJson.put("msgType", 11)
    giftJson.put("orderId", orderId)
    giftJson.put("comboId", comboId)
    giftJson.put("comboTotal", currentComboTotal)

    val sender = JSONObject()
    sender.put("userId", giftParams.userId)
    sender.put("name", giftParams.name)
    sender.put("avatar", giftParams.avatar)
    giftJson.put("sender", sender)

    val receiver = JSONObject()
    receiver.put("userId", receiverId)
    receiver.put("name", receiverName)
    giftJson.put("receiver", receiver)

    val giftJsonObject = JSONObject()
    giftJsonObject.put("giftId", gift.giftId)
    giftJsonObject.put("name", gift.name)
    giftJsonObject.put("imageUrl", gift.imageUrl)
    giftJsonObject.put("borderUrl", gift.borderUrl)
    giftJsonObject.put("style", gift.style)
    giftJsonObject.put("mode", gift.mode)
    giftJson.put("gift", giftJsonObject)

    // The drain starts only when none is scheduled, 500 ms later; the handler
    // then keeps it running.
    if (!handler.hasMessages(1)) handler.sendEmptyMessageDelayed(1, 500)
    pendingGiftJsons.add(giftJson.toString())

    showComboFromJson(giftJson.toString())
  }

  /**
   * Runs on LiveGiftRefreshEvent. It settles the current combo, refetches the same giftType, and
   * swaps the list inside the existing adapter. Errors are ignored, and nothing changes if no
   * adapter exists yet.
   */
  private fun loadGifts() {
    cancelTimers()
    deselectGift()
    val params = HashMap<String, Int>()
    params["giftType"] = giftType
    params["liveOwnerId"] = giftParams.ownerId
    params["source"] = 0
    ApiClient.apiService.fetchGifts(params)
      .compose(JsonRxTransformers.ioToMain())
      .subscribe(object : PwErrorObserver<GiftList>() {
        override fun onSubscribe(d: Disposable) {
          disposables.add(d)
        }

        override fun onNext(result: GiftList) {
          val giftList = when (giftType) {
            1 -> result.normal
            2 -> result.effect
            else -> result.award
          }
          adapter?.getGifts()?.clear()
          adapter?.getGifts()?.addAll(giftList)
          adapter?.notifyDataSetChanged()
        }

        override fun onPwError(e: PwError) {
        }
      })
  }

  /**
   * Removing the id from both maps means a later result for the same id starts counting again from
   * its own total. Example: a total of 3 sends "3连击", while 1 sends no suffix. With no remembered
   * guests, nothing is posted, but the id is still cleared.
   */
  private fun flushCombo(comboId: String, currentComboTotal: Int, giftName: String) {
    pendingComboIds.remove(comboId)
    comboCounts.remove(comboId)
    val combos = if (currentComboTotal > 1) {
      "${currentComboTotal}连击"
    } else {
      // 一击只显示在礼物框上, 通知框上不加 1连击
      ""
    }
    val activity = view?.activity
    if (activity is LiveActivity && liveGuests.size > 0) {
      liveGuests.forEach {
        activity.sendGiftMessage(
          "${selfUser?.name} 给 ${it.name} 赠送了 【${giftName}】 $combos",
          12,
          0
        )
      }
      liveGuests.clear()
    }
  }

  private fun updateMicLevel() {
    val activity = view?.activity
    if (activity is LiveActivity) {
      activity.setMicLevel(balance)
    }
  }

  /**
   * The grid fragment is gone: what needs its context cannot go on.
   */
  private fun throwViewDetached(): Nothing = throw IllegalStateException("gift grid detached")

  /**
   * Builds a combo id from the sender id and the current time in ms.
   */
  private fun newComboId(): String {
    return "${giftParams.userId}-${System.currentTimeMillis()}"
  }

  private fun comboKey(userId: Int, comboId: String): String {
    return "$userId-$comboId"
  }

  fun hideGiftsPanel() {
    val activity = view?.activity
    if (activity is LiveActivity) {
      activity.hideGiftsPanel()
    }
  }

  private fun openWallet() {
    val activity = view?.activity
    if (activity is LiveActivity) {
      activity.hideGiftsPanel()
    }
    activity?.startActivity(Intent(activity, WalletActivity::class.java))
  }

  private fun finishLive() {
    view?.finishLive()
  }

  /**
   * The dialog cannot be dismissed by back or outside taps. Cancel only hides the panel, and
   * recharge opens the wallet.
   */
  private fun showRechargeDialog() {
    AlertDialog.Builder(view?.context ?: throwViewDetached())
      .setMessage("余额不足,快去充值")
      .setNegativeButton("取消", object : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
          hideGiftsPanel()
        }
      })
      .setPositiveButton("充值", object : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
          openWallet()
        }
      })
      .setCancelable(false)
      .create()
      .show()
  }

  /**
   * Sends at most one queued JSON per call. If the activity is not a LiveActivity, nothing is
   * polled and the handler keeps re-posting.
   */
  private fun sendPendingGift() {
    val activity = view?.activity
    if (pendingGiftJsons.size > 0 && activity is LiveActivity) {
      activity.sendChatMessage(pendingGiftJsons.poll())
    }
  }

  /**
   * Loads the sender's user data and balance, then reloads the balance on each ChargeEvent and the
   * gift list on each LiveGiftRefreshEvent. All subscriptions go into disposables.
   */
  init {
    // 用户信息
    loadSelfUser {
      selfUser = it
    }
    loadBalance()
    // 余额刷新
    disposables.add(EventBus.getDefault().observe(ChargeEvent::class.java)
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(Consumer {
        loadBalance()
      }))

    disposables.add(EventBus.getDefault().observe(LiveGiftRefreshEvent::class.java)
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe {
        // 刷新礼物配置
        loadGifts()
      })
  }
}
