/*
 * Screen for adding custom tags: the user types a tag, a button enables only while the field has
 * text, and the chosen tags are rebuilt as a row of text views. Tag state (the selection, its
 * limit, duplicate checks and the result) lives in a presenter created on first use, and onCreate
 * hands it control through initData. The public view methods (setUpView, initSubmitButton,
 * initEditText, showSelectedTags, addNewTag) are not called from within this class itself. finish
 * always asks the presenter to set the result first.
 */
package me.zennerel.user.userinfo.activity

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.widget.TextView
import app.base.BaseWebActivity
import app.util.UiUtils
import app.lib.user.R
import app.user.profile.adapter.TagListAdapter
import app.buddy.list.AddTagsPresenter
import kotlinx.android.synthetic.main.user_activity_add_tags.*
import me.zennerel.user.userinfo.model.Tag

class AddTagsActivity : BaseWebActivity() {

    /**
     * LazyThreadSafetyMode.NONE skips locking; every use in this class comes from lifecycle or UI
     * callbacks.
     */
    private val presenter: AddTagsPresenter by lazy(LazyThreadSafetyMode.NONE) {
        AddTagsPresenter(this)
    }
    /**
     * Enforced by the LengthFilter in initEditText, which rejects typing past 16 characters and
     * cuts longer pasted text to 16.
     */
    private val maxTagLength = 16

    override fun finish() {
        // Runs before super.finish so the presenter can set the result while the activity is still
        // finishing, on every path that calls finish.
        presenter.finishWithResult()
        super.finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.user_activity_add_tags)
        setTitle(R.string.title_userinfo_lable)
        presenter.initData()
    }

    fun setUpView(adapter: TagListAdapter) {
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        recycler_tags.layoutManager = layoutManager
        recycler_tags.adapter = adapter
    }

    // adds the typed tag unless the selection is full or already holds it, then hides the keyboard
    fun addNewTag() {
        if (add_new_tags_edit.text.isNotEmpty()) {
            var newTag = add_new_tags_edit.text.toString().trim()
            // Removes every space, not only the ends, so " a b " becomes "ab"; input of only
            // spaces passes the first check but ends empty here, so nothing is added and the field
            // is not cleared.
            newTag = newTag.replace(" ", "")
            if (!TextUtils.isEmpty(newTag)) {
                if (presenter.isSelectionFull()) {
                    val tips = "最多添加" + presenter.maxCount + "个"
                    showToastText(tips)
                    // Returning here keeps the typed text in the field and skips the keyboard
                    // hiding at the end.
                    return
                }
                if (presenter.containsTag(newTag)) {
                    showToastText("已存在相同标签")
                } else {
                    presenter.addCustomTag(newTag)
                }
                // Cleared both after adding and after a duplicate, but not when the selection was
                // full.
                add_new_tags_edit.setText("")
            }
        }
        UiUtils.hideKeyboardForView(add_new_tags_edit, this)
    }

    fun enableButton() {
        add_new_tags_button?.isEnabled = true
    }

    fun disableButton() {
        add_new_tags_button?.isEnabled = false
    }

    fun initSubmitButton() {
        // The click goes to the presenter's addNewTag, not to this activity's addNewTag.
        add_new_tags_button?.setOnClickListener {
            presenter.addNewTag()
        }
        // Starts disabled; the text watcher from initEditText re-enables it once the field has
        // text.
        disableButton()
    }

    fun initEditText() {
        add_new_tags_edit?.hint = "添加自我评价"
        add_new_tags_edit?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                if (s.toString().isNotEmpty()) {
                    enableButton()
                } else {
                    disableButton()
                }
            }
        })
        // Assigning filters replaces any filters already on the field.
        add_new_tags_edit?.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(maxTagLength))
    }

    // show TextView of each tag
    fun showSelectedTags(selectedTagsList: ArrayList<Tag>) {
        // The container is emptied and rebuilt from the whole list on each call, so repeated calls
        // do not pile up views.
        tags_list_selected_container?.removeAllViews()
        val layoutInflater = LayoutInflater.from(this)
        for (i in selectedTagsList.indices) {
            val tagContent = selectedTagsList[i].tagContent
            if (!TextUtils.isEmpty(tagContent)) {
                // Inflated with no parent, so layout_ attributes on the item layout's root are not
                // applied.
                val textView = layoutInflater.inflate(R.layout.user_item_tag, null) as TextView
                // The prefix depends on the current activity title matching this literal, not on
                // the tag itself.
                textView.text = if ("自我评价" == title) "#$tagContent" else tagContent // 标签前面加上#号
                tags_list_selected_container?.addView(textView)
            }
        }
    }

    companion object {
    }
}
