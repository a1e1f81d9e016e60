/*
 * Drives the chat settings screen for one contact. initContact reads the contact from the
 * activity's intent and fills the view from the signed-in user, the stored remark and a settings
 * fetch. The other methods send delete, block, unblock, mute and note requests through ApiClient.
 * Each request's Disposable goes into compositeDisposable, and most requests show loading in
 * onSubscribe and dismiss it on success or error. Block, unblock and mute failures flip the
 * matching switch back. The presenter keeps the contact, the edited and original note and a
 * history-cleared flag between calls, and most exit paths put that flag, plus an action code on
 * success, into the result Intent before finishing. initContact must run first, because the
 * requests read the contact's userId.
 */
package im.presenter

import android.app.Activity
import android.content.Intent
import android.text.TextUtils
import app.base.BasePresenter
import app.core.FeatureSwitch
import app.core.SettingsStore
import app.cache.user.ContactStore
import app.event.EventBus
import app.event.JsonRxTransformers
import app.api.ApiClient
import app.net.observer.impl.PwErrorObserver
import app.net.observer.impl.ToastErrorObserver
import app.net.params.RequestParams
import user.profile.UserProfileLauncher
import app.im.tim.TimManager
import app.model.types.RelationType
import com.google.gson.JsonObject
import io.reactivex.SingleObserver
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import org.json.JSONObject
import java.util.concurrent.TimeUnit
import me.zennerel.common.activity.SpamActivity
import me.zennerel.core.event.RelationshipEvent
import me.zennerel.core.event.user.UpdateInfoEvent
import me.zennerel.core.model.PwError
import me.zennerel.core.model.user.PWUserModel
import me.zennerel.core.model.userInfo.RelationshipModel
import me.zennerel.im.activity.ChatRoomCreateActivity
import me.zennerel.im.activity.ChatSettingActivity
import me.zennerel.im.activity.ChatSettingModifyActivity

/**
 * The activity is held directly as well as through view, and only clearConversation reads the
 * direct reference.
 */
class ChatSettingPresenter(private val activity: ChatSettingActivity) : BasePresenter<ChatSettingActivity>(activity) {

    /**
     * Null until initContact runs; the methods that use `?: return` then skip their request
     * silently, while loadSettings falls back to id 0.
     */
    private var contact: PWUserModel? = null
    /**
     * The edited remark, set trimmed by handleActivityResult and compared with originalNote in
     * saveNote to decide whether anything must be sent.
     */
    private var note: String? = null
    private var originalNote: String? = null
    /**
     * Holds the signed-in user's id once loadSelfUser calls back, 0 before that; deleteFriend
     * sends it as the event's userId.
     */
    private var userStatus: Int = 0
    /**
     * Set only by clearChatHistory and reported as the "clearHistory" extra on every result
     * Intent, so the caller learns of a local clear even when nothing else changed.
     */
    private var historyCleared = false

    /**
     * Both codes are matched in handleActivityResult to tell the room-creation result from the
     * note-editor result.
     */
    private val requestCodeCreateRoom = 1000
    private val requestCodeModifyNote = 1001


    /**
     * clearType is passed to the API unchanged; with no contact the method returns before any
     * request is made.
     */
    fun deleteFriend(clearType: Int) {//删除好友
        ApiClient.apiService
                .deleteFriend(contact?.userId ?: return, clearType)
                .compose(JsonRxTransformers.scheduledJsonTransformer())
                .subscribe(object : ToastErrorObserver<JSONObject>() {
                    override fun onSubscribe(d: Disposable) {
                        view?.showLoading(false)
                        compositeDisposable.add(d)
                    }

                    override fun onNext(`object`: JSONObject) {
                        // Removes the local contact record in the background; its outcome is
                        // ignored and does not delay the steps below.
                        syncStatus(this@ChatSettingPresenter.contact?.userId ?: 0)
                        TimManager.deleteConversation(this@ChatSettingPresenter.contact?.userId.toString(), false)
                        val event = RelationshipEvent()
                        event.userId = userStatus
                        event.friendId = this@ChatSettingPresenter.contact?.userId ?: 0
                        // Listeners are told the contact is now a stranger, and the same type goes
                        // into the result extra below.
                        event.relationship = RelationType.TYPE_STRANGE.code
                        EventBus.getDefault().post(event)
                        EventBus.getDefault().post(UpdateInfoEvent(null, 2))
                        view?.dismissLoading()
                        view?.showToastText("删除成功")

                        val data = Intent()
                        // Action codes in the results are 103 for delete, 102 for block and 101
                        // for a note change, so the caller can tell which one ended the screen.
                        data.putExtra("action", 103)
                        data.putExtra("relationship", RelationType.TYPE_STRANGE)
                        data.putExtra("clearHistory", this@ChatSettingPresenter.historyCleared)
                        view?.setResult(Activity.RESULT_OK, data)
                        view?.finish()
                    }

                    // On failure only the loading view is dismissed; the screen stays open and no
                    // result is set.
                    override fun onPwError(error: PwError) {
                        view?.dismissLoading()
                    }
                })
    }

    /**
     * Unlike deleteFriend, the response is typed as RelationshipModel through ioToMain, so the new
     * relationship comes from the server rather than a constant.
     */
    fun blockUser() {//拉黑某人
        ApiClient.apiService
                .blockUser(contact?.userId ?: return)
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : ToastErrorObserver<RelationshipModel>() {
                    override fun onSubscribe(d: Disposable) {
                        view?.showLoading(false)
                        compositeDisposable.add(d)
                    }

                    override fun onNext(`object`: RelationshipModel) {
                        syncStatus(this@ChatSettingPresenter.contact?.userId ?: 0)
                        view?.dismissLoading()
                        // The server's relationship code drives both the view update and the
                        // "relationship" result extra.
                        val type = `object`.relationship
                        view?.updateViewsByType(type)
                        view?.showToastText("拉黑成功")

                        val data = Intent()
                        data.putExtra("action", 102)
                        data.putExtra("relationship", type)
                        data.putExtra("clearHistory", this@ChatSettingPresenter.historyCleared)
                        view?.setResult(Activity.RESULT_OK, data)
                        view?.finish()
                    }

                    override fun onPwError(error: PwError) {
                        view?.dismissLoading()
                        // The block switch is flipped back so it does not show a block that
                        // failed.
                        view?.toggleBlockSwitch()
                    }
                })
    }

    /**
     * Clears only the local conversation; no server call is made, and the flag is set before the
     * deletion so the result reports it.
     */
    fun clearChatHistory() {//清空聊天记录
        view?.showLoading(false)

        this@ChatSettingPresenter.historyCleared = true
        TimManager.deleteConversation(this@ChatSettingPresenter.contact?.userId.toString(), false)
        // The one-second timer only delays the toast and hiding the loading view; it does not wait
        // for the deletion to finish.
        compositeDisposable.addAll(Observable.timer(1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<Long> {
                    override fun accept(aLong: Long?) {
                        view?.dismissLoading()
                        view?.showToastText("已清空")
                    }
                }))

    }

    /**
     * No loading view is shown; if contact is null the fetch asks for user id 0.
     */
    fun loadSettings() {//加载聊天设置的信息
        ApiClient.apiService.fetchFriendSettings(contact?.userId ?: 0)
                .compose(JsonRxTransformers.scheduledJsonTransformer())
                .subscribe(object : ToastErrorObserver<JSONObject>() {
                    override fun onSubscribe(d: Disposable) {
                        compositeDisposable.add(d)
                    }

                    override fun onNext(`object`: JSONObject) {
                        // Missing keys fall back to false and 0, so a bare response shows the
                        // switch off and no block.
                        var isFreeCall = `object`.optBoolean("isFreeCall", false)
                        view?.setAnswerFreeSwitch(isFreeCall)

                        val relationship = `object`.optInt("relationship", 0)
                        // The block switch is on for exactly these four blocked codes; any other
                        // value, including the default 0, shows it off.
                        view?.setBlockSwitch(relationship == RelationType.TYPE_FRIEND_BLOCK.code
                                || relationship == RelationType.TYPE_STRANGE_BLOCK.code
                                || relationship == RelationType.TYPE_STRANGE_BLOCK_INTER.code
                                || relationship == RelationType.TYPE_FRIEND_BLOCK_INTER.code)
                    }
                })

    }


    /**
     * The contact comes from the "contact" parcelable extra; without it the activity finishes and
     * neither the user nor the settings are loaded.
     */
    fun initContact() {//初始化用户信息
        contact = view?.intent?.getParcelableExtra<PWUserModel>("contact")
        if (contact == null) {
            view?.finish()
            return
        }

        //设置关系类型为好友
        contact?.relationship = RelationType.TYPE_FRIEND.code
        // The relationship was just forced to the friend code, so the updateViewsByType call at
        // the end of this callback always receives that code. The view is filled only once the
        // signed-in user arrives, while loadSettings below starts at once, so the two can finish
        // in either order.
        loadSelfUser { user ->
            val status = user.userId
            userStatus = status
            view?.loadAvatar(contact?.avatar)
            view?.setName(contact?.name)
            //获取用户的备注信息
            originalNote = SettingsStore.getRemark(this@ChatSettingPresenter.contact?.userId ?: 0)
            note = originalNote
            // When FeatureSwitch.isDisabled is true, an empty remark falls back to the contact's
            // name; otherwise an empty remark leaves the note view as it is.
            if (FeatureSwitch.isDisabled()) {
                if (originalNote.isNullOrEmpty()) {
                    view?.setNote(contact?.name)
                } else {
                    view?.setNote(originalNote)
                }
            } else {
                if (!originalNote.isNullOrEmpty()) {
                    view?.setNote(originalNote)
                }
            }
            view?.updateViewsByType(contact?.relationship ?: RelationType.TYPE_FRIEND.code)
        }

        loadSettings()
    }

    /**
     * Room creation runs for a result; a RESULT_OK reply closes this screen in
     * handleActivityResult.
     */
    fun openCreateRoom() {//开设房间
        val intent = Intent(view, ChatRoomCreateActivity::class.java)
        intent.putExtra("contactId", contact?.userId)
        view?.startActivityForResult(intent, requestCodeCreateRoom)
    }

    /**
     * contentNullable lets the editor return an empty text, which saveNote then turns into a
     * remark removal.
     */
    fun openModifyNote() {//打开修改备注
        val intent = Intent(view, ChatSettingModifyActivity::class.java)
        intent.putExtra("title", "修改备注")
        intent.putExtra("content", note)
        intent.putExtra("contentNullable", true)
        view?.startActivityForResult(intent, requestCodeModifyNote)
    }

    /**
     * The report screen gets source 2 and the contact id as a string; the string is "null" when no
     * contact is loaded.
     */
    fun openReport() {//开启举报
        val intent = Intent(view, SpamActivity::class.java)
        intent.putExtra("from", 2)
        intent.putExtra("spamId", contact?.userId.toString())
        view?.startActivity(intent)
    }

    /**
     * Opens the contact's profile through UserProfileLauncher with the contact's id; nothing
     * happens when contact is null.
     */
    fun clearConversation() {
        val launcher = UserProfileLauncher.fromActivity(activity)
        if (contact != null) {
            launcher.withTuid(contact!!.userId)
            launcher.navigateFromActivity()
        }
    }

    /**
     * On success the views switch to the friend code whatever the response body holds; on failure
     * the block switch is flipped back.
     */
    fun unblockUser() {//解除拉黑
        ApiClient.apiService
                .unblockUser(contact?.userId ?: return)
                .compose(JsonRxTransformers.scheduledJsonTransformer())
                .subscribe(object : ToastErrorObserver<JSONObject>() {
                    override fun onSubscribe(d: Disposable) {
                        view?.showLoading(false)
                        compositeDisposable.add(d)
                    }

                    override fun onNext(`object`: JSONObject) {
                        view?.dismissLoading()
                        view?.updateViewsByType(RelationType.TYPE_FRIEND.code)
                        view?.showToastText("解除黑名单成功")
                    }

                    override fun onPwError(error: PwError) {
                        view?.dismissLoading()
                        view?.toggleBlockSwitch()
                    }
                })
    }


    /**
     * Three paths: an unchanged note finishes with no action code; an empty note removes the
     * remark; any other note is uploaded. For example, original "Al" with note "" removes it, note
     * "Bob" uploads it, and note "Al" just finishes.
     */
    fun saveNote() {//保存用户的名称
        // Two nulls count as equal, but null against "" does not, so clearing a never-set remark
        // still takes the removal path.
        if (note == originalNote) {
            val data = Intent()
            data.putExtra("clearHistory", historyCleared)
            view?.setResult(Activity.RESULT_OK, data)
            view?.finish()
            return
        }
        if (note.isNullOrEmpty()) {
            ApiClient.apiService
                    .removeFriendNote(contact?.userId ?: return)
                    .flatMap(Function<JsonObject, Observable<Boolean>> { contactNote -> ContactStore.updateNote(contact?.userId ?: 0, "") })
                    .compose(JsonRxTransformers.ioToMain())
                    .subscribe(object : PwErrorObserver<Boolean>() {
                        override fun onNext(result: Boolean) {
                            view?.dismissLoading()
                            // The SettingsStore remark is dropped so the next initContact reads
                            // none, and the event carries the empty note with type 1.
                            SettingsStore.removeRemark(contact?.userId ?: 0)
                            EventBus.getDefault().post(UpdateInfoEvent(note, 1))
                            val data = Intent()
                            data.putExtra("action", 101)
                            data.putExtra("clearHistory", historyCleared)
                            view?.setResult(Activity.RESULT_OK, data)
                            view?.finish()
                        }

                        // Even on failure the screen finishes with RESULT_OK, but without an
                        // action code, so the caller sees no note change.
                        override fun onPwError(error: PwError) {
                            view?.dismissLoading()
                            val data = Intent()
                            data.putExtra("clearHistory", historyCleared)
                            view?.setResult(Activity.RESULT_OK, data)
                            view?.finish()
                        }

                        override fun onSubscribe(d: Disposable) {
                            view?.showLoading(false)
                            compositeDisposable.add(d)
                        }
                    })
        } else {
            // The new remark travels as the "note" field of the request body.
            val requestParams = RequestParams.create()
            requestParams.put("note", note)
            val body = requestParams.toRequestBody()
            ApiClient.apiService
                    .updateFriendNote(contact?.userId ?: return, body)
                    .flatMap(Function<JsonObject, Observable<Boolean>> { contactNote -> ContactStore.updateNote(contact?.userId ?: 0, note ?: "") })
                    .compose(JsonRxTransformers.ioToMain())
                    .subscribe(object : PwErrorObserver<Boolean>() {
                        override fun onNext(b: Boolean) {
                            view?.dismissLoading()
                            if (TextUtils.isEmpty(note)) {
                                SettingsStore.removeRemark(contact?.userId ?: 0)
                            } else {
                                // Stores the new remark so initContact shows it next time.
                                SettingsStore.putRemark(contact?.userId ?: 0, note ?: "")
                            }
                            EventBus.getDefault().post(UpdateInfoEvent(note, 1))

                            val data = Intent()
                            data.putExtra("action", 101)
                            data.putExtra("clearHistory", historyCleared)
                            view?.setResult(Activity.RESULT_OK, data)
                            view?.finish()
                        }

                        override fun onPwError(error: PwError) {
                            view?.dismissLoading()
                            val data = Intent()
                            data.putExtra("clearHistory", historyCleared)
                            view?.setResult(Activity.RESULT_OK, data)
                            view?.finish()
                        }

                        override fun onSubscribe(d: Disposable) {
                            view?.showLoading(false)
                            compositeDisposable.add(d)
                        }
                    })
        }
    }

    /**
     * The flag is sent as the "action" field. On failure, the switch flipped back is the
     * answer-free switch, which loadSettings set from isFreeCall.
     */
    fun setMuted(muted: Boolean) {
        val requestParams = RequestParams.create()
        requestParams.put("action", muted)
        val body = requestParams.toRequestBody()

        ApiClient.apiService
                .updateFriendSettings(contact?.userId ?: return, body)
                .compose(JsonRxTransformers.scheduledJsonTransformer())
                .subscribe(object : ToastErrorObserver<JSONObject>() {
                    override fun onSubscribe(d: Disposable) {
                        view?.showLoading(false)
                        compositeDisposable.add(d)
                    }

                    override fun onNext(`object`: JSONObject) {
                        view?.dismissLoading()
                        view?.showToastText("设置成功")
                    }

                    override fun onPwError(error: PwError) {
                        view?.dismissLoading()
                        view?.toggleAnswerFreeSwitch()
                    }

                    override fun onComplete() {}

                    // Replaces the base observer's default message with a failure text for this
                    // request.
                    override fun getDefaultMessage(): String {
                        return "设置失败"
                    }
                })
    }

    /**
     * Deletes the local contact record. Success and errors are both ignored, and the disposable is
     * tracked only so it is disposed with the presenter.
     */
    private fun syncStatus(friendId: Int) {
        ContactStore.deleteContact(friendId)
                .compose(JsonRxTransformers.observableSchedulers<Boolean>())
                .subscribe(object : SingleObserver<Boolean> {
                    override fun onError(e: Throwable) {}

                    override fun onSuccess(success: Boolean) {

                    }

                    override fun onSubscribe(d: Disposable) {
                        compositeDisposable.add(d)
                    }
                })
    }


    /**
     * Must be forwarded from the activity's result callback. A room created with RESULT_OK closes
     * this screen, and a returned note only updates local state; saveNote sends it later.
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == requestCodeCreateRoom) {
            if (resultCode == Activity.RESULT_OK) {
                view?.finish()
            }
        } else if (requestCode == requestCodeModifyNote) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                val content = data.getStringExtra("content") ?: ""
                // The text is trimmed, so "  Bob " becomes "Bob" and "   " becomes empty, which
                // shows the name or the placeholder instead.
                note = content.trim()
                if (note.isNullOrEmpty()) {
                    if (FeatureSwitch.isDisabled()) {
                        view?.setNote(contact?.name)
                    } else {
                        view?.setNote("点击修改备注")
                    }
                } else {
                    view?.setNote(note)
                }
            }
        }
    }
}
