/*
 * Runs the profile editing screen. The activity builds and wires the views, then passes every user
 * action to an UpdateProfilePresenter: clicks, menu taps, the back key, switch changes, dialog
 * choices, and permission and activity results. In the other direction, the presenter calls back
 * into the activity's setters and dialog helpers to fill in fields and ask the user questions. On
 * a fresh start the presenter loads the profile; on recreation it restores the state it saved into
 * the bundle. When the registration flag is on, a large in-page title scrolls away and the toolbar
 * title appears once the scroll passes the title's measured height.
 */
package me.zennerel.user.userinfo.activity

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.widget.NestedScrollView
import android.support.v7.app.AlertDialog
import android.support.v7.widget.GridLayoutManager
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.widget.TextView

import com.alibaba.android.arouter.facade.annotation.Route

import app.base.BaseWebActivity
import app.core.FeatureSwitch
import app.res.drawable2.AgreementChecker
import app.client.user.R
import app.user.profile.adapter.PhotoUpdateAdapter
import app.buddy.list.UpdateProfilePresenter

import kotlinx.android.synthetic.main.user_activity_update_profile.*

@Route(path = "/user/UpdateProfileActivity")
class UpdateProfileActivity : BaseWebActivity(), NestedScrollView.OnScrollChangeListener {

    // Set in onCreate; every callback reaches it through a safe call, so a call that arrives while
    // it is null does nothing.
    private var presenter: UpdateProfilePresenter? = null
    // Height of tv_title in pixels, read after the first layout. Until then it stays 0, so any
    // scroll above 0 counts as past the title.
    private var titleHeight = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.user_activity_update_profile)
        presenter = UpdateProfilePresenter(this)
        // A recreated activity restores the presenter's state, which saveInstanceState writes in
        // onSaveInstanceState. Only a fresh start loads the profile.
        if (savedInstanceState != null) {
            presenter?.restoreInstanceState(savedInstanceState)
        } else {
            presenter?.loadProfile()
        }
        initViews()
    }

    private fun initViews() {
        setTitle(R.string.edit)
        // The divider under the toolbar stays visible unless the feature switch turns it off.
        if (!FeatureSwitch.isToolbarDividerVisible()) {
            val toolbarDivider = findViewById<View>(R.id.line)
            toolbarDivider.visibility = View.GONE
        }
        // The toolbar's navigation arrow runs the same presenter check as the back key instead of
        // finishing the screen directly.
        toolbar?.setNavigationOnClickListener { presenter?.confirmGeoSwitch() }
        // With the flag off, no scroll listener is set, so tv_title and toolbar_title keep
        // whatever visibility the layout gives them.
        if (AgreementChecker.isRegistrationEnabled()) {
            nestedScrollView.setOnScrollChangeListener(this)
            tv_title.visibility = View.VISIBLE
            toolbar_title.visibility = View.GONE
        }
        switch_location?.setOnCheckedChangeListener { _, isChecked ->
            presenter?.locationCheckChanged(isChecked)
        }

        // Remember the title height; the toolbar title shows once the page scrolls past it
        tv_title.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // The listener removes itself on its first call, so the height is read once and
                // later layouts never update titleHeight.
                tv_title.viewTreeObserver.removeOnGlobalLayoutListener(this)
                titleHeight = tv_title.height
            }
        })
    }

    override fun onScrollChange(v: NestedScrollView?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {

        // For example, with a title 120px tall, scrollY 121 shows the toolbar title, while 120 or
        // less hides it.
        if (scrollY > titleHeight) {
            toolbar_title.visibility = View.VISIBLE
        } else {
            toolbar_title.visibility = View.GONE
        }
    }

    fun setupPhotoList(adapter: PhotoUpdateAdapter?) {
        // Three photos per row; setHasFixedSize tells the RecyclerView that adapter changes don't
        // alter its own size.
        val mLayoutManager = GridLayoutManager(this, 3)
        recycler_photo_list?.layoutManager = mLayoutManager
        recycler_photo_list?.setHasFixedSize(true)
        recycler_photo_list?.adapter = adapter
    }

    fun showDatePicker(mYear: Int, mMonth: Int, mDay: Int) {
        // The chosen date goes to the presenter unchanged; DatePickerDialog months run 0 to 11, so
        // the initial mMonth must use the same range.
        val datePickerDialog = DatePickerDialog(this, DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
            presenter?.setBirthday(year, month, dayOfMonth)
        }, mYear, mMonth, mDay)
        datePickerDialog.show()
    }

    fun showTags(tags: Array<out String?>?) {
        // The flag picks between two displays: one styled TextView per tag in ll_lable_all, or a
        // single joined string in tv_tags.
        if (AgreementChecker.isTagFlowEnabled()) {
            // A null or empty list returns before the container is cleared, so any tag views shown
            // earlier stay on screen.
            if (tags == null || tags.isEmpty()) {
                return
            }
            ll_lable_all.visibility= View.VISIBLE
            // Cleared first, so a repeated call replaces the tags instead of appending to them.
            ll_lable_all?.removeAllViews()

            // Converts dp to pixels; at density 3.0 this gives 24px of horizontal and 18px of
            // vertical padding.
            val paddingLeft = (8 * resources.displayMetrics.density).toInt()
            val paddingTop = (6 * resources.displayMetrics.density).toInt()

            for (i in tags.indices) {
                val tv = TextView(this)

                tv.setPadding(paddingLeft, paddingTop, paddingLeft, paddingTop)
                // A null entry is formatted as the text "null".
                tv.text = "%s".format(tags[i])
                tv.setBackgroundResource(R.drawable.shape_c12_r2_rounded)
                tv.setTextColor(ContextCompat.getColor(this, R.color.zennerel_color_c7))
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)

                ll_lable_all.addView(tv)
            }

        } else {
            // Null clears the text. An empty array falls through and also ends as empty text
            // through the sb.isEmpty check.
            if (tags == null) {
                tv_tags.text = ""
                return
            }
            val sb = StringBuffer()
            for (tag in tags) {
                // Each tag is appended as "# tag,". For example, ["a","b"] builds "# a,# b," and
                // the substring below drops the last comma to give "# a,# b".
                sb.append("# %s".format(tag)).append(",")
            }
            tv_tags.text = if (sb.isEmpty()) "" else sb.substring(0, sb.length - 1)
        }
    }

    fun setConstellation(star: String?) {
        tv_constellation?.text = star
    }

    fun setLocation(location: String?) {
        tv_location?.text = location
    }

    fun setUserName(nickname: String?) {
        tv_user_name?.text = nickname
    }

    fun setSlogan(slogan: String?) {
        tv_slogan?.text = slogan
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.user_complete, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the complete item is handled here: it saves through the presenter and consumes the
        // event, while every other item goes to the base class.
        if (item.itemId == R.id.menu_complete) {
            presenter?.saveProfileChanges()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun click(view: View?) {
        // Ids not listed here are ignored.
        when(view?.id){
            R.id.v_update_name ->presenter?.openNicknameEditor()
            R.id.v_slogan ->presenter?.openMottoEditor()
            R.id.v_tags ->presenter?.openTagsEditor()
            R.id.v_constellation ->presenter?.showBirthdayPicker()
            R.id.v_music_see ->presenter?.openMusicPage()
        }
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        // Writes into the same bundle that onCreate later hands to restoreInstanceState.
        presenter?.saveInstanceState(outState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenter?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // super is not called, so the back key never closes the screen by itself; whether to leave
        // is up to the presenter.
        presenter?.confirmGeoSwitch()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // The base implementation is not called; the presenter alone handles the result.
        presenter?.onRequestPermissionsResult(this, "personal_profile", requestCode, permissions, grantResults)
    }

    fun showAvatarOptionsDialog() {
        // The tapped position maps to `which`. Index 3 has no branch, and a setItems dialog closes
        // on any tap, so that entry only dismisses the dialog.
        val items = arrayOf<CharSequence>("设置为头像", "替换", "删除", "取消")
        AlertDialog.Builder(this)
                .setTitle("操作")
                .setItems(items) { di, which ->
                    when (which) {
                        0 -> presenter?.setMainPhotoFromCurrent()
                        1 -> presenter?.openAlbumPicker()
                        2 -> presenter?.discardPhotoAtIndex()
                    }
                }
                .create()
                .show()
    }


    fun showPhotoOptionsDialog() {
        // Same layout as the avatar dialog without its first entry; index 2 only dismisses.
        val items = arrayOf<CharSequence>("替换", "删除", "取消")
        AlertDialog.Builder(this)
                .setTitle("操作")
                .setItems(items) { di, which ->
                    when (which) {
                        0 -> presenter?.openAlbumPicker()
                        1 -> presenter?.discardPhotoAtIndex()
                    }
                }
                .create()
                .show()
    }

    fun showReplaceDialog() {
        // Only index 0 acts; index 1 only dismisses.
        val items = arrayOf<CharSequence>("替换", "取消")
        AlertDialog.Builder(this)
                .setTitle("操作")
                .setItems(items) { di, which ->
                    when (which) {
                        0 -> presenter?.openAlbumPicker()
                    }
                }
                .create()
                .show()
    }


    fun turnOnLocationSwitch() {
        // Changing isChecked from code fires the change listener set in initViews when the value
        // actually changes, so presenter.locationCheckChanged runs as well.
        switch_location?.isChecked = true
    }

    fun turnOffLocationSwitch() {
        switch_location?.isChecked = false
    }

    // Returns null when switch_location is null.
    fun isLocationChecked(): Boolean? {
        return switch_location?.isChecked
    }

    fun showCurrentLocation() {
        tv_location?.text = "显示当前坐标"
    }

    fun showDiscardDialog() {
        // The positive button leaves without saving; the negative button saves instead.
        AlertDialog.Builder(this)
                .setMessage("是否放弃修改")
                .setPositiveButton("放弃", DialogInterface.OnClickListener { di, which ->
                    presenter?.finishPage()
                })
                .setNegativeButton("保存", DialogInterface.OnClickListener { di, which ->
                    presenter?.saveProfileChanges()
                })
                .create()
                .show()
    }
}
