/*
 * Settings screen for a chat room: avatar, name, notice, nickname, a horizontal member strip and
 * two switches, one for showing nicknames and one for muting notifications. Every click, activity
 * result and permission result is passed on to a ChatRoomSettingPresenter built with this
 * activity. Back presses and finishPage both send the current switch states to
 * checkUnsavedChanges. The save dialog either finishes without saving or sends the states to
 * saveRoomSettings. The setters let the presenter fill the views and switches.
 */
package me.zennerel.im.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import kotlinx.android.synthetic.main.im_activity_chatroom_setting.*
import app.base.BaseWebActivity
import app.base.buildAvatarUrl
import me.zennerel.im.R
import app.im.adapter.ChatRoomSettingMemberAdapter
import im.presenter.ChatRoomSettingPresenter

class ChatRoomSettingActivity : BaseWebActivity() {

    /**
     * Built lazily without locking, so it should only be touched from the main thread.
     */
    val presenter by lazy(LazyThreadSafetyMode.NONE) { ChatRoomSettingPresenter(this) }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenter.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // The presenter decides whether unsaved switch changes need a confirmation
        val showNick = switch_show_nickname.isChecked
        val notNotify = switch_not_notify.isChecked
        // super.onBackPressed is not called, so the screen closes only through the presenter or
        // the save dialog.
        presenter.checkUnsavedChanges(showNick, notNotify)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.im_activity_chatroom_setting)
        presenter.bindRoomInfo()
        setupClickListeners()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.destroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>,
                                            grantResults: IntArray) {
        // Neither the result nor super is handled here; the presenter gets the activity and a
        // fixed key along with the raw result.
        presenter.onRequestPermissionsResult(this, "group_profile_picture",
                requestCode, permissions, grantResults)
    }

    override fun finishPage() {
        // Goes through the same unsaved-changes check as the back key.
        onBackPressed()
    }

    fun setMemberCountText(count: String?) {
        tv_member_count.text = count
    }

    fun setChatroomName(name: String?) {
        tv_chatroom_name.text = name
        // The same name is written to both views.
        tv_chatroom_name_label.text = name
    }

    fun setNotice(notice: String?) {
        tv_chatroom_notice.text = notice
    }

    fun setNickname(nickname: String?) {
        tv_chatroom_nickname.text = nickname
    }

    fun setupClickListeners() {
        setTitle(R.string.title_chatroom_setting)
        iv_chatroom_avatar.setOnClickListener {
            // The avatar is changed through the picker dialog, not directly.
            showPhotoPicker()
        }
        tv_member_count.setOnClickListener {
            presenter.openMemberList()
        }
        tv_invite.setOnClickListener {
            presenter.openRoomCreate()
        }
        ll_chatroom_notice.setOnClickListener {
            presenter.editNotice()
        }
        ll_chatroom_nickname.setOnClickListener {
            presenter.editNickname()
        }
        ll_chatroom_name.setOnClickListener {
            presenter.editRoomName()
        }
        ll_spam.setOnClickListener {
            presenter.openSpamReport()
        }
        tv_quit_chatroom.setOnClickListener {
            // Leaving the room needs a confirmation first.
            showQuitDialog()
        }
    }

    fun showPhotoPicker() {
        // Item 0 opens the camera and item 1 the album; the third item only closes the dialog.
        AlertDialog.Builder(this)
                .setTitle("添加照片")
                .setItems(arrayOf("拍照", "相册", "取消")) { _, which ->
                    if (which == 0) {
                        presenter.openCamera()
                    } else if (which == 1) {
                        presenter.openAlbum()
                    }
                }
                .create().show()
    }

    fun showQuitDialog() {
        AlertDialog.Builder(this)
                .setMessage(getString(R.string.quit_this_group))
                .setNegativeButton(getString(R.string.cancel), null)
                .setPositiveButton(getString(R.string.ok)) { _, _ ->
                    presenter.quitRoom()
                }
                .create().show()
    }

    fun showSaveDialog() {
        AlertDialog.Builder(this)
                .setMessage("是否保存本次修改")
                .setNegativeButton("取消") { _, _ -> finish() }
                .setPositiveButton("确定") { _, _ ->
                    val showNick = switch_show_nickname.isChecked
                    val notNotify = switch_not_notify.isChecked
                    presenter.saveRoomSettings(showNick, notNotify)
                }
                .create().show()
    }

    fun loadAvatar(url: String?, isRoom: Boolean) {
        // Stops Glide from loading into an activity that is finishing or already destroyed.
        if (isActivityAlive(this)) {
            // A room URL is used as given. Otherwise it first goes through buildAvatarUrl with 60.
            val realUrl = if (isRoom) url else buildAvatarUrl(url, 60, this)
            // The same default drawable is used as placeholder and error image, so a null or
            // failed URL shows the default avatar, cropped to a circle.
            Glide.with(this)
                    .load(realUrl)
                    .apply(RequestOptions.circleCropTransform().placeholder(R.drawable.default_avatar_chatroom).error(R.drawable.default_avatar_chatroom))
                    .into(iv_chatroom_avatar)
        }
    }

    fun setNotNotify(notNotify: Boolean) {
        // Sets the switch without any save; unsaved changes are checked only when leaving the
        // screen.
        switch_not_notify.isChecked = notNotify
    }

    fun setShowNickname(showNickname: Boolean) {
        switch_show_nickname.isChecked = showNickname
    }

    fun setupMemberList(adapter: ChatRoomSettingMemberAdapter?) {
        val layoutManager = LinearLayoutManager(this@ChatRoomSettingActivity)
        // Horizontal, unlike the vertical list on the member list screen.
        layoutManager.orientation = LinearLayoutManager.HORIZONTAL
        recycler_members.layoutManager = layoutManager
        recycler_members.adapter = adapter
    }

    companion object
}
