/*
 * Fills the DataInfoFragment profile screen from a PWUserModel and then fetches further fields for
 * that user. setData pushes the model's fields into the view and ends by calling loadProfile. That
 * response adds call duration when isSelf holds and constellation data otherwise. isSelf compares
 * the constructor's userId, not the loaded model's id, against the stored account id.
 */
package app.buddy.list

import android.content.Intent
import android.text.TextUtils
import app.base.BasePresenter
import app.core.SettingsStore
import app.api.ApiClient
import app.api.UrlConstants
import app.net.observer.impl.PwErrorObserver
import app.event.JsonRxTransformers
import app.util.TimeFormatter
import io.reactivex.disposables.Disposable
import me.zennerel.common.activity.WebViewActivity
import me.zennerel.core.model.PwError
import me.zennerel.core.model.user.PWUserModel
import me.zennerel.user.userinfo.fragment.DataInfoFragment

class UserInfoPresenter(fragment: DataInfoFragment, val userId: Int) : BasePresenter<DataInfoFragment>(fragment) {

    fun loadProfile(targetId: Int) {
        // Loading is hidden as soon as the call subscribes, before any data arrives, and again on
        // error or completion.
        ApiClient.apiService.fetchUserWithSource(targetId, 3)
            .compose(JsonRxTransformers.ioToMain())
            .subscribe(object : PwErrorObserver<PWUserModel>() {
                override fun onSubscribe(d: Disposable) {
                    view?.hideLoading()
                    disposables.add(d)
                }

                override fun onNext(model: PWUserModel) {
                    if (isSelf()) {
                        view?.setCallDuration(TimeFormatter.format(view?.context, model.callDuration))
                    } else {
                        view?.setConstellations(model.coConstellation)
                    }
                }

                override fun onPwError(error: PwError) {
                    view?.hideLoading()
                }

                override fun onComplete() {
                    view?.hideLoading()
                }
            })
    }

    fun isSelf(): Boolean {
        return userId == SettingsStore.userId
    }

    fun openWebView() {
        view?.let {
            it.context?.let {
                val intent = Intent(it, WebViewActivity::class.java)
                // The user id is appended directly to the statistics URL; a userId of 42 yields
                // statisticUrl followed by 42.
                intent.putExtra("url", UrlConstants.statisticUrl + userId)
                it.startActivity(intent)
            }
        }
    }

    fun setData(profileMode: PWUserModel) {
        view?.setName(profileMode.name)
        view?.setLevels(profileMode)
        view?.setNumber(profileMode.userId.toString())
        view?.setStar(profileMode.constellation)
        // City is preferred over province; when both are empty setLocation is not called and the
        // view keeps what it showed.
        if (!TextUtils.isEmpty(profileMode.city)) {
            view?.setLocation(profileMode.city)
        } else if (!TextUtils.isEmpty(profileMode.province)) {
            view?.setLocation(profileMode.province)
        }
        if (profileMode.medal != null) {
            // Achievements are set only for a non-empty medal list; otherwise the view is left
            // unchanged.
            if (profileMode.medal?.size ?: 0 > 0)
                view?.setAchievements(profileMode.medal)
        }
        if (TextUtils.isEmpty(profileMode.motto)) {
            view?.hideName()
        } else {
            view?.showName(profileMode.motto)
        }
        // A null or empty tag list hides the label area instead of setting labels.
        if (profileMode.tags == null || profileMode.tags?.isEmpty() ?: true) {
            view?.hideLabel()
        } else {
            view?.setLabels(profileMode.tags)
        }
        loadProfile(profileMode.userId)
    }
}
