package me.zennerel.user.userinfo.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import app.base.BaseWebActivity
import me.zennerel.user.R

/**
 * Edits the nickname: the extra "uname" fills the box; the complete menu returns the text under
 * "uname" with RESULT_OK, back returns nothing. UpdateMottoActivity edits the motto the same way.
 */
open class UpdateNickNameActivity : BaseWebActivity() {

    protected open val extraKey = "uname"
    protected open val titleRes = R.string.update_profile_nickname
    protected open val singleLine = true

    private lateinit var etNickname: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        etNickname = EditText(this)
        etNickname.id = R.id.et_user_nickname
        etNickname.setSingleLine(singleLine)
        val root = FrameLayout(this)
        root.addView(etNickname, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        setContentView(root)
        setTitle(titleRes)
        val name = intent.getStringExtra(extraKey) ?: ""
        etNickname.setText(name)
        etNickname.setSelection(name.length)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.user_complete, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_complete) {
            val data = Intent()
            data.putExtra(extraKey, etNickname.text.toString().trim())
            setResult(Activity.RESULT_OK, data)
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
