/*
 * Builds the screen for creating a group chat: choosing friends, naming the group and picking its
 * avatar. The activity only inflates the layout, binds views and forwards user actions to
 * ChatRoomCreatePresenter. The presenter calls back into the public methods here to attach
 * adapters, resize and scroll the invited-user strip, toggle the empty view and load the avatar.
 * It reads the typed name through getGroupName. setContentView has to run before the presenter is
 * set up and before listeners are bound, because the synthetic view properties look views up in
 * the inflated layout.
 */
package me.zennerel.im.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import com.bumptech.glide.Glide
import kotlinx.android.synthetic.main.im_activity_chatroom_create.*
import app.base.BaseWebActivity
import app.base.ImageOptionsProvider
import app.ui.SpaceItemDecoration
import app.res.drawable.CommonResIds
import app.im.R.layout as LayoutRes
import app.res.drawable.StringRes
import app.res.drawable.ViewIds
import app.im.adapter.InviteMemberAdapter
import app.im.adapter.InvitedUserAdapter
import im.presenter.ChatRoomCreatePresenter

class ChatRoomCreateActivity : BaseWebActivity() {

    /**
     * Group name that can be set from outside; defaultGroupNameOrEmpty reads it with null turned
     * into an empty string.
     */
    var defaultGroupName: String? = null

    /**
     * Created on first access without locking, so it must only be touched from the main thread;
     * the first access is presenter.setup in onCreate.
     */
    private val presenter: ChatRoomCreatePresenter by lazy(LazyThreadSafetyMode.NONE) {
        ChatRoomCreatePresenter(this)
    }

    val defaultGroupNameOrEmpty get() = defaultGroupName ?: ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.im_activity_chatroom_create)
        // Receives the saved state so the presenter can restore its own data after the activity is
        // recreated.
        presenter.setup(savedInstanceState)
        setupListeners()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(CommonResIds.im_complete, menu)
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.destroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The complete action only forwards to the presenter; the super result is still returned,
        // so selecting the item never consumes it here.
        if (item.itemId == ViewIds.menu_complete) {
            presenter.confirmSelection()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Every permission result is handed to the presenter with the fixed key
        // "group_profile_picture"; super is not called.
        presenter.onRequestPermissionsResult(this, "group_profile_picture", requestCode, permissions, grantResults)
    }

    fun setupListeners() {
        et_search_friend.addTextChangedListener(object : TextWatcher {
            // Fires after each edit with the whole current text, so the presenter filters on the
            // full query rather than on the changed characters.
            override fun afterTextChanged(s: Editable?) {
                presenter.onSearchInput(s.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        })
        civ_choose_album.setOnClickListener { onAvatarClicked() }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Camera and album results come back here after super has run, and the presenter picks the
        // case by requestCode.
        presenter.handleActivityResult(requestCode, resultCode, data)
    }

    fun setChooseFriendsAdapter(adapter: InviteMemberAdapter?) {
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        v_choose_friends_list.layoutManager = layoutManager
        v_choose_friends_list.adapter = adapter
    }

    fun setInvitedUserRecyclerView(adapter: InvitedUserAdapter) {
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.HORIZONTAL
        // Spacing is 4dp on the left and right converted to pixels, e.g. density 2.0 gives 8px.
        // Each call adds one more decoration, so repeated calls stack the spacing.
        rcv_invited_user.addItemDecoration(SpaceItemDecoration((4 * resources.displayMetrics.density).toInt(), 0, (4 * resources.displayMetrics.density).toInt(), 0))
        rcv_invited_user.layoutManager = layoutManager
        rcv_invited_user.adapter = adapter
    }

    fun showPhotoPickerDialog() {
        AlertDialog.Builder(this).setTitle("添加照片")
                .setItems(arrayOf("拍照", "相册", "取消")) { dialog, which ->
                    when (which) {
                        // Index 0 opens the camera and index 1 the album; the third item has no
                        // branch, so choosing it only closes the dialog.
                        0 -> presenter.openCameraForAvatar()
                        1 -> presenter.pickGroupAvatar()
                    }
                }
                .create().show()
    }

    fun hideEmptyView() {
        v_empty?.visibility = View.GONE
    }

    fun showEmptyView() {
        v_empty?.visibility = View.VISIBLE
    }

    fun updateInvitedListWidth(userCount: Int) {
        // The search icon shows only while nobody is invited.
        iv_search_friend.visibility = if (userCount > 0) View.GONE else View.VISIBLE
        // Each invited user takes 48dp, capped at 192dp from five users up. For example, 3 users
        // give 144dp, which is 432px at density 3.0. With 0 users the width is 0.
        val width = if (userCount > 4) 192 else userCount * 48
        val params = rcv_invited_user.layoutParams
        params.width = (width * resources.displayMetrics.density).toInt()
        rcv_invited_user.layoutParams = params
    }

    fun scrollInvitedListTo(position: Int) {
        // Negative positions, such as a not-found index, are ignored instead of being passed to
        // the layout manager.
        if (position < 0) {
            return
        }
        val layoutManager = rcv_invited_user.layoutManager
        layoutManager?.scrollToPosition(position)
    }

    fun setGroupName(showName: String?) {
        et_group_name?.setText(showName)
    }

    fun loadAvatar(avatar: String?) {
        Glide.with(this).load(avatar).apply(ImageOptionsProvider.avatarOptions(this)).into(civ_choose_album)
    }

    fun updateTitleWithCount(count: Int, total: Int) {
        // The title shows only the selected count.
        title = getString(StringRes.create_group_member_with_counts, count)
    }

    fun showAvatarNameLayout() {
        layout_group_avatar_name?.visibility = View.VISIBLE
    }

    fun hideAvatarNameLayout() {
        layout_group_avatar_name?.visibility = View.GONE
    }

    fun getGroupName(): String {
        // Falls back to an empty string when the view or its text is missing.
        return et_group_name?.text?.toString() ?: ""
    }

    private fun onAvatarClicked() {
        showPhotoPickerDialog()
    }

    companion object
}
