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
 * Edits the motto: the extra "slogan" fills the box; the complete menu returns the text under
 * "slogan" with RESULT_OK, back returns nothing.
 */
class UpdateMottoActivity : BaseWebActivity() {

    private lateinit var etMotto: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        etMotto = EditText(this)
        val root = FrameLayout(this)
        root.addView(etMotto, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        setContentView(root)
        setTitle(R.string.title_userinfo_update_motto)
        val motto = intent.getStringExtra("slogan") ?: ""
        etMotto.setText(motto)
        etMotto.setSelection(motto.length)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.user_complete, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_complete) {
            val data = Intent()
            data.putExtra("slogan", etMotto.text.toString().trim())
            setResult(Activity.RESULT_OK, data)
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
