/*
 * Screen for editing a single text value. It reads its title, starting text and mode flags from
 * the intent, and returns the trimmed text under "content" with RESULT_OK only when it differs
 * from the starting text; otherwise it returns RESULT_CANCELED. Without showEditMenu, pressing
 * back saves directly. With it, an edit menu item turns on editing and replaces itself with a
 * complete item, and pressing back with changed text asks before discarding. editing and
 * completeEnabled decide which menu onCreateOptionsMenu inflates, and invalidateOptionsMenu
 * rebuilds it.
 */
package me.zennerel.im.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import kotlinx.android.synthetic.main.im_activity_modify_setting.*
import app.base.BaseWebActivity
import app.util.UiUtils
import me.zennerel.im.R

/**
 * 修改文本内容的界面
 */
class ChatSettingModifyActivity : BaseWebActivity() {

  /**
   * Set from the intent; selects menu mode (explicit complete, confirm on back) over save-on-back
   * mode.
   */
  var showEditMenu = false

  private var editing = false
  private var completeEnabled = false //完成菜单是否可用
  /**
   * Starting text that results are compared with; it is null when the extra is missing, so even an
   * empty result then counts as changed and returns RESULT_OK.
   */
  private var content: String? = null

  override fun finishPage() {
    onBackPressed()
  }

  private fun cancelAndFinish() {
    setResult(Activity.RESULT_CANCELED)
    finish()
  }

  override fun onBackPressed() {
    // Trimmed before comparing, so an original "abc" with the field holding "abc " counts as
    // unchanged.
    val curText = et_content.text.toString().trim()
    if (showEditMenu) {
      if (curText != content) {
        // "继续编辑" only dismisses the dialog; "退出" returns RESULT_CANCELED and discards the edit.
        AlertDialog.Builder(this)
          .setMessage("退出本次编辑？")
          .setPositiveButton("继续编辑", null)
          .setNegativeButton("退出") { _, _ ->
            cancelAndFinish()
          }
          .create()
          .show()
      } else {
        cancelAndFinish()
      }
    } else {
      // In save-on-back mode, back itself commits the text.
      saveAndFinish(curText)
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.im_activity_modify_setting)
    readIntentExtras()
  }

  override fun onCreateOptionsMenu(menu: Menu): Boolean {
    if (showEditMenu) {
      if (editing) {
        menuInflater.inflate(R.menu.complete, menu)
        // The complete menu holds one item, enabled only once the text differs from the original.
        menu.getItem(0).isEnabled = completeEnabled
      } else {
        menuInflater.inflate(R.menu.im_chatroom_edit, menu)
      }
    }
    return true
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    if (item.itemId == R.id.menu_edit) {
      // Re-enables the field even when the editable extra was false, then shows the keyboard and
      // rebuilds the menu so complete replaces edit.
      et_content.isEnabled = true
      et_content.isFocusable = true
      et_content.isFocusableInTouchMode = true
      et_content.requestFocus()
      UiUtils.toggleKeyboard(this)
      editing = true
      invalidateOptionsMenu()
      return true
    } else if (item.itemId == R.id.menu_complete) {
      saveAndFinish(et_content.text.toString().trim())
    }
    return super.onOptionsItemSelected(item)
  }

  private fun saveAndFinish(curText: String) {
    // No Intent data is returned when nothing changed.
    if (curText == content) {
      setResult(Activity.RESULT_CANCELED)
    } else {
      val data = Intent()
      data.putExtra("content", curText)
      setResult(Activity.RESULT_OK, data)
    }
    finish()
  }

  private fun readIntentExtras() {
    val title = intent.getStringExtra("title")
    content = intent.getStringExtra("content")
    showEditMenu = intent.getBooleanExtra("showEditMenu", false)
    val editable = intent.getBooleanExtra("editable", true)
    val isEditArea = intent.getBooleanExtra("isEditArea", false)

    // Falls back to "编辑" when no title is passed.
    setTitle(if (title.isNullOrEmpty()) "编辑" else title)
    if (!content.isNullOrEmpty()) {
      et_content.setText(content)
      // Places the cursor at the end of the prefilled text.
      et_content.setSelection(content?.length ?: 0)
    }
    // 简易编辑模式 与 编辑区域模式
    if (isEditArea) {
      // Converts dp to pixels: at density 2.0 the height is 360 px and the top and bottom padding
      // are 24 px each.
      et_content.layoutParams.height = (180 * resources.displayMetrics.density).toInt()
      et_content.setPadding(0, (12 * resources.displayMetrics.density).toInt(), 0, (12 * resources.displayMetrics.density).toInt())
      et_content.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
      et_content.minLines = 6
      et_content.gravity = Gravity.TOP
      // The clear button appears only in single-line mode and empties the field.
      iv_clear.visibility = View.GONE
    } else {
      et_content.inputType = InputType.TYPE_CLASS_TEXT
      et_content.maxLines = 1
      et_content.setSingleLine(true)
      iv_clear.visibility = View.VISIBLE
      iv_clear.setOnClickListener {
        et_content.text.clear()
      }
    }

    // A read-only field stays disabled until the edit menu item re-enables it.
    if (!editable) {
      et_content.isEnabled = false
      et_content.isFocusable = false
      et_content.isFocusableInTouchMode = false
    }
    else {
      et_content.requestFocus()
    }

    // 显示编辑菜单时监听内容变化
    if (showEditMenu) {
      // Watches changes only in menu mode, where the complete item's enabled state depends on
      // them.
      et_content.addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(s: Editable) {
          // Compares the raw, untrimmed text with content, then rebuilds the menu to apply the new
          // state.
          completeEnabled = s.toString() != content
          invalidateOptionsMenu()
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
      })
    }
  }

  companion object
}
