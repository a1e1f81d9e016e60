/*
 * Runs the banned-words dialog of a live room. It builds the word-list adapter from the fragment's
 * context, fills it from the fragment's arguments, and sends each word picked in the adapter to
 * the server. setupView must run first, since addBanWord does nothing while liveId is still null.
 */
package app.live.presenter

import app.api.ApiClient
import app.base.BasePresenter
import app.event.JsonRxTransformers
import live.adapter.BannedWordAdapter
import app.net.observer.impl.SilentObserver
import io.reactivex.disposables.Disposable
import me.zennerel.live.activity.LiveActivity
import me.zennerel.live.fragment.LiveBanWordsDialogFragment
import org.json.JSONObject
import io.reactivex.android.schedulers.AndroidSchedulers

class LiveBanWordsPresenter(fragment: LiveBanWordsDialogFragment) : BasePresenter<LiveBanWordsDialogFragment>(fragment) {

    private var liveId: String? = null
    val banWordsView: BannedWordAdapter

    init {
        val context = fragment.context
        // banWordsView is a val and must be assigned here, so a missing context aborts
        // construction with an exception.
        if (context == null) {
            throw NullPointerException()
        } else {
            // The adapter's callback sends a picked word to addBanWord.
            banWordsView = BannedWordAdapter(context) { this.addBanWord(it) }
        }
    }

    fun setupView() {
        // A missing argument or view gives an empty string rather than null, so any later
        // addBanWord call sends a request.
        liveId = view?.arguments?.getString("liveId", "") ?: ""
        view?.setUpView(banWordsView)
        val banWords = view?.arguments?.getStringArrayList("banWords")
        // A null or empty list resets the dialog's state instead of filling the adapter.
        if (banWords != null && !banWords.isEmpty()) {
            banWordsView.setData(banWords)
        } else {
            view?.resetState()
        }
    }

    private fun addBanWord(word: String) {
        val id = liveId
        if (id != null) {
            ApiClient.apiService.setLiveBanWords(id, word)
                    .compose(JsonRxTransformers.scheduledJsonTransformer())
                    .subscribe(object : SilentObserver<JSONObject>() {
                        override fun onSubscribe(d: Disposable) {
                            disposables.add(d)
                        }

                        override fun onNext(t: JSONObject) {
                            // The word is removed from the list only after the server replies. If
                            // the fragment's activity is not a LiveActivity, the safe cast gives
                            // null and the notice is skipped.
                            banWordsView.removeWord(word)
                            (view?.activity as? LiveActivity)?.onBanWordAdded(word)
                        }
                    })
        }
    }
}
