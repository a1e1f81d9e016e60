/*
 * Shows a chat room's members in a vertical list with a search box, and leaves the actions to a
 * GroupMemberPresenter that is given this activity. Its public methods let that presenter set the
 * adapter, show or hide the member count, open the kick dialog and allow editing. The menu depends
 * on two flags: editable decides whether a menu appears, and editing decides which one. Tapping a
 * menu item flips editing, rebuilds the menu and passes the new mode to the presenter. Searches
 * reach the presenter only when the query is submitted.
 */
package me.zennerel.im.activity

import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.SearchView
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import kotlinx.android.synthetic.main.im_activity_chatroom_member_list.*
import app.base.BaseWebActivity
import app.core.FeatureSwitch
import me.zennerel.core.model.im.ChatRoomMember
import me.zennerel.im.R
import app.im.adapter.ChatRoomMemberAdapter
import im.presenter.GroupMemberPresenter

class ChatRoomMemberListActivity : BaseWebActivity(), SearchView.OnQueryTextListener {

    /**
     * Built on first access without locking, so it should only be touched from the main thread;
     * onCreate first reaches it through init.
     */
    val presenter by lazy(LazyThreadSafetyMode.NONE) { GroupMemberPresenter(this) }
    /**
     * Read only in onCreateOptionsMenu, so a change made through setEditable shows once the
     * options menu is next rebuilt.
     */
    private var editable = false
    private var editing = false

    fun setEditable(editable: Boolean) {
        this.editable = editable
    }

    /**
     * super.onBackPressed is not called, so leaving the screen depends on presenter.exit.
     */
    override fun onBackPressed() {
        presenter.exit()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.im_activity_chatroom_member_list)
        presenter.init()
        setupSearchView()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The edit menu is only offered when the member list may be edited
        if (editable) {
            // While editing, the complete menu replaces the edit menu.
            if (editing) {
                menuInflater.inflate(R.menu.complete, menu)
            } else {
                menuInflater.inflate(R.menu.im_chatroom_edit, menu)
            }
        }
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.destroy()
    }

    /**
     * For example, tapping edit sets editing to true, the menu is rebuilt with complete, and the
     * presenter gets true. Any other item leaves editing as it is but still rebuilds the menu and
     * passes the current mode again.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_edit -> editing = true
            R.id.menu_complete -> editing = false
        }
        invalidateOptionsMenu()
        presenter.setSelectionMode(editing)
        return super.onOptionsItemSelected(item)
    }

    override fun finishPage() {
        presenter.exit()
    }

    override fun onQueryTextChange(key: String): Boolean {
        // Typing does not search; only a submitted query reaches the presenter.
        return false
    }

    override fun onQueryTextSubmit(key: String): Boolean {
        presenter.onSearchChanged(key)
        // Returning false leaves the SearchView's default submit handling in place.
        return false
    }

    fun hideMemberCount() {
        // The safe call skips the change if the synthetic view lookup gives null.
        tv_member_count?.visibility = View.GONE
    }

    fun setMemberCount(count: String?) {
        tv_member_count?.text = count
    }

    fun setupRecyclerView(adapter: ChatRoomMemberAdapter?) {
        val layoutManager = LinearLayoutManager(this@ChatRoomMemberListActivity)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        recycler_members.layoutManager = layoutManager
        recycler_members.adapter = adapter
    }

    fun setupSearchView() {
        setTitle(R.string.title_chatroom_member_list)
        // Reaches into the SearchView's own text field; the cast throws if that view is missing or
        // of another type.
        val searchAutoComplete = search_member.findViewById<View>(
                R.id.search_src_text) as SearchView.SearchAutoComplete
        // When the switch is disabled, the text is set to 14 with colours c9 and c6; otherwise
        // only the hint colour changes, to c4.
        if (FeatureSwitch.isDisabled()) {
            searchAutoComplete.textSize = 14f
            searchAutoComplete.setHintTextColor(ContextCompat.getColor(this, R.color.zennerel_color_c9))
            searchAutoComplete.setTextColor(ContextCompat.getColor(this, R.color.zennerel_color_c6))
        } else {
            searchAutoComplete.setHintTextColor(ContextCompat.getColor(this, R.color.zennerel_color_c4))
        }
        // Center the search icon without any side margins
        val searchIcon: ImageView = search_member.findViewById(R.id.search_mag_icon)
        // New params replace the icon's existing ones completely, so any size or weight it had
        // before is dropped.
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.CENTER
        params.leftMargin = 0
        params.marginStart = 0
        params.rightMargin = 0
        params.marginEnd = 0
        searchIcon.layoutParams = params
        search_member.setOnQueryTextListener(this)
        // Clears focus so the search box does not start out focused.
        search_member.clearFocus()
    }

    /**
     * The member is removed only after the positive button; position is passed on with the model
     * unchanged.
     */
    fun showKickDialog(model: ChatRoomMember, position: Int) {
        AlertDialog.Builder(this)
                .setMessage(R.string.kick_this_person)
                .setPositiveButton(R.string.ok) { _, _ ->
                    presenter.removeMember(model, position)
                }
                .setNegativeButton(R.string.cancel, null)
                .create().show()
    }

    fun showMemberCount() {
        tv_member_count?.visibility = View.VISIBLE
    }

    companion object
}
