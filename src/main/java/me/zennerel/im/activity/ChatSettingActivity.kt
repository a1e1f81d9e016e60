/*
 * Chat settings screen for one contact. User actions go to ChatSettingPresenter, and the presenter
 * calls back the public setters to update the avatar, name, note, switches and the rows shown for
 * each relation type. onCreate calls initContact and then binds the click and switch listeners.
 * When the code itself changes a switch, it sets the switch's tag first, so onCheckedChanged
 * ignores that change. Back navigation, activity results and destruction are all passed on to the
 * presenter.
 */
package me.zennerel.im.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.CompoundButton
import app.base.BaseWebActivity
import app.base.ImageOptionsProvider
import app.base.buildAvatarUrl
import app.core.AppState
import app.model.types.RelationType
import me.zennerel.im.R
import com.bumptech.glide.Glide
import kotlinx.android.synthetic.main.im_activity_chat_setting.*
import im.presenter.ChatSettingPresenter
import me.zennerel.common.fragment.DeleteFriendDialogFragment
import me.zennerel.core.model.userInfo.DelFriendInfo

/**
 * 名字，头像，创建聊天室 清除聊天记录  拉黑 举报  删除好友
 */
class ChatSettingActivity : BaseWebActivity(), CompoundButton.OnCheckedChangeListener, View.OnClickListener {
  /**
   * Routes through onBackPressed, so closing the page also goes through presenter.saveNote.
   */
  override fun finishPage() {
    onBackPressed()
  }

  /**
   * Built without synchronization on first access, which first happens in onCreate through
   * initContact.
   */
  val presenter: ChatSettingPresenter by lazy(LazyThreadSafetyMode.NONE) {
    ChatSettingPresenter(this)
  }
  /**
   * Cache of delete-friend reasons, filled from AppState the first time the delete dialog opens.
   */
  private val delFriendInfos = ArrayList<DelFriendInfo>()

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    presenter.handleActivityResult(requestCode, resultCode, data)
  }

  /**
   * Does not call super, so whether the page closes is left to the presenter after saving the
   * note.
   */
  override fun onBackPressed() {
    presenter.saveNote()
  }

  override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {

    // A non-null tag means the check change came from one of the switch setters below; the tag is
    // cleared and the presenter is not called.
    if (buttonView.tag != null) {
      buttonView.tag = null
      return
    }

    val id = buttonView.id
    if (id == switch_block.id) {
      if (isChecked) {
        // Turning blocking on needs confirmation first; the switch already shows checked, and
        // cancelling flips it back through toggleBlockSwitch.
        showBlockConfirmDialog()
      } else {
        presenter.unblockUser()
      }
    } else if (id == switch_answer_free.id) {
      presenter.setMuted(isChecked)
    }
  }

  override fun onClick(v: View?) {
    when (v?.id) {
      // The avatar tap calls clearConversation directly, while the clear-messages row asks for
      // confirmation before clearChatHistory.
      R.id.iv_avatar -> presenter.clearConversation()
      R.id.tv_note -> presenter.openModifyNote()
      R.id.fl_modify_note -> presenter.openModifyNote()
      R.id.fl_create_chatroom -> presenter.openCreateRoom()
      R.id.fl_clear_message -> showClearMessageDialog()
      R.id.fl_spam -> presenter.openReport()
      R.id.tv_delete_friend -> showDeleteFriendDialog()
    }
  }

  private fun showClearMessageDialog() {
    AlertDialog.Builder(this)
      .setMessage("确定要清空聊天记录吗")
      .setPositiveButton("确定") { dialog, which ->
        presenter.clearChatHistory()
      }
      .setNegativeButton("取消", null)
      .create()
      .show()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.im_activity_chat_setting)
    // Listeners are attached after initContact, so a switch change made synchronously inside it
    // cannot reach onCheckedChanged.
    presenter.initContact()
    bindListeners()
  }

  override fun onDestroy() {
    super.onDestroy()
    presenter.destroy()
  }

  private fun bindListeners() {
    setTitle(R.string.title_chat_setting)
    iv_avatar.setOnClickListener(this)
    tv_note.setOnClickListener(this)
    fl_modify_note.setOnClickListener(this)
    switch_answer_free.setOnCheckedChangeListener(this)
    fl_create_chatroom.setOnClickListener(this)
    fl_clear_message.setOnClickListener(this)
    switch_block.setOnCheckedChangeListener(this)
    fl_spam.setOnClickListener(this)
    tv_delete_friend.setOnClickListener(this)
  }

  fun loadAvatar(url: String?) {
    // The URL is built with size 60 and loaded with the shared avatar options.
    Glide.with(this)
      .load(buildAvatarUrl(url, 60, this))
      .apply(ImageOptionsProvider.avatarOptions(this))
      .into(iv_avatar)

  }

  fun setName(name: String?) {
    tv_name.text = name
  }

  fun setNote(note: String?) {
    tv_note.text = note
  }

  /**
   * 根据用户关系, 更新界面
   * @param type 用户关系类型
   */
  fun updateViewsByType(type: Int) {
    // TYPE_FRIEND keeps the layout defaults; blocked variants hide the create-chatroom row, and
    // only TYPE_FRIEND_BLOCKED still shows the note; any other code also hides delete-friend and
    // the answer-free row.
    when (type) {
      RelationType.TYPE_FRIEND.code -> {

      }
      RelationType.TYPE_FRIEND_BLOCK_INTER.code -> {
        fl_create_chatroom.visibility = View.GONE
        tv_note.visibility = View.GONE
      }
      RelationType.TYPE_FRIEND_BLOCKED.code -> {
        fl_create_chatroom.visibility = View.GONE
        tv_note.visibility = View.VISIBLE

      }
      RelationType.TYPE_FRIEND_BLOCK.code -> {
        fl_create_chatroom.visibility = View.GONE
        tv_note.visibility = View.GONE
      }
      else -> {
        fl_create_chatroom.visibility = View.GONE
        tv_note.visibility = View.GONE
        tv_delete_friend.visibility = View.GONE
        fl_answer_free.visibility = View.GONE
      }
    }
  }

  /**
   * switch_block只用作显示状态 不用作控制 切换状态则复原
   */
  fun toggleBlockSwitch() {
    // The tag makes onCheckedChanged return early; it is cleared again here because the listener
    // only runs, and clears it, when the value really changes.
    switch_block.tag = "onlyChangeView"
    switch_block.isChecked = !switch_block.isChecked
    switch_block.tag = null
  }

  fun toggleAnswerFreeSwitch() {
    switch_answer_free.tag = "onlyChangeView"
    switch_answer_free.isChecked = !switch_answer_free.isChecked
    switch_answer_free.tag = null
  }

  fun setBlockSwitch(check: Boolean) {
    // Same tag pattern as toggleBlockSwitch, but sets an explicit state.
    switch_block.tag = "onlyChangeView"
    switch_block.isChecked = check
    switch_block.tag = null
  }

  fun setAnswerFreeSwitch(check: Boolean) {
    switch_answer_free.tag = "onlyChangeView"
    switch_answer_free.isChecked = check
    switch_answer_free.tag = null
  }

  fun showBlockConfirmDialog() {
    // Only the positive button calls blockUser; the negative button reverts the switch that the
    // user already turned on.
    AlertDialog.Builder(this)
      .setMessage("确认将对方拉黑吗？")
      .setPositiveButton("确定") { dialog, which ->
        presenter.blockUser()
      }
      .setNegativeButton("取消") { dialog, which ->
        toggleBlockSwitch()
      }
      .create()
      .show()
  }

  private fun showDeleteFriendDialog() {

    try {
      // Reasons are copied from AppState once, keeping each entry's textId and desc.
      if (delFriendInfos.isEmpty()) {
        delFriendInfos += AppState.friendDelReasons.map { DelFriendInfo(it.textId, it.desc) }
      }

      // With no reasons, a toast is shown but the dialog is still created with the empty list.
      if (delFriendInfos.isEmpty()) {
        showToastText("暂无删除理由")
      }
      val dialog = DeleteFriendDialogFragment.newInstance(delFriendInfos)
      // The selected reason type is passed straight to presenter.deleteFriend.
      dialog.setOnDissTypeChangedListener { type: Int ->
        presenter.deleteFriend(type)
      }
      // The dialog is shown by adding it to the support fragment manager under the tag
      // "delFriendDialog".
      val transaction = supportFragmentManager?.beginTransaction()
      transaction?.add(dialog, "delFriendDialog")
      transaction?.commit()
    } catch (e: NumberFormatException) {
    }
  }

  companion object

}
