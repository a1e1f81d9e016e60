/*
 * Lets the user send either typed text or a QR code decoded from a picked image, shown beside a
 * WebView page, with both paths ending in the presenter's reportShare. The "upload_type" extra
 * picks the mode: below 3 uses homepage title and hint strings, otherwise song strings, and type 4
 * swaps text entry for an album picker whose image goes through analyzeQrCode. In text mode, a
 * global layout listener estimates the keyboard height on every layout pass, moves the input bar
 * above the keyboard and records keyboardShown. finishPage reads that flag, so the first back
 * action dismisses the keyboard and only a later one closes the page. onUploadSuccess and
 * setResultCanceled are public and set the result seen by the caller.
 */
package me.zennerel.cyrotix.activty

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Bundle
import android.support.v7.widget.AppCompatEditText
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import app.base.BaseWebActivity
import app.call.R
import app.call.StringIds
import app.call.ViewIds
import app.scan.luminance.ImageDecoder
import app.util.UiUtils
import app.util.setupWithSettings
import cyrotix.presenter.CyroTixUploadPresenter
import me.zennerel.common.activity.AlbumCompatActivity

class CyroTixUploadActivity : BaseWebActivity() {

    companion object {
        const val REQUEST_CODE_ALBUM = 9001
    }

    /**
     * Created on first use without locking, so it should only be reached from the main thread.
     */
    private val presenter: CyroTixUploadPresenter by lazy(LazyThreadSafetyMode.NONE) { CyroTixUploadPresenter(this) }

    /**
     * Read from the "upload_type" extra with a default of 1, and set before initViews and
     * loadUploadPage use it.
     */
    private var uploadType: Int = 1
    /**
     * Rewritten on every layout pass by the listener; read by hideInputLayout and finishPage.
     */
    private var keyboardShown: Boolean = false
    /**
     * Set once the input bar has been hidden after the keyboard closed and never reset here, so
     * from then on every tap on the song hint re-shows the bar.
     */
    private var inputHidden: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.music_see_activity_upload)
        uploadType = intent.getIntExtra("upload_type", 1)
        initViews()
        loadUploadPage()
    }

    private fun loadUploadPage() {
        // The type is handed to the presenter first, and the string that getShareTitle returns is
        // then loaded as the page URL.
        presenter.setShareType(uploadType)
        findViewById<WebView>(ViewIds.webView)?.loadUrl(presenter.getShareTitle())
    }

    private fun initViews() {
        findViewById<WebView>(ViewIds.webView)?.setupWithSettings()
        // A plain WebViewClient keeps link navigation inside this WebView instead of passing it to
        // another app.
        findViewById<WebView>(ViewIds.webView)?.webViewClient = WebViewClient()
        // 设置导航栏标题
        setTitle(if (uploadType < 3) {
            StringIds.title_music_see_upload_homepage
        } else {
            StringIds.title_music_see_upload_song
        })
        // 设置提示内容
        findViewById<TextView>(ViewIds.tv_hint).text = getString(if (uploadType < 3) {
            StringIds.music_see_upload_homepage_hint
        } else {
            StringIds.music_see_upload_song_list_hint
        })
        // 设置输入事件, 或者拉起相册
        if (uploadType != 4) {
            setupInputListeners()
        } else {
            findViewById<FrameLayout>(ViewIds.fl_hint_qq).visibility = View.VISIBLE
            findViewById<FrameLayout>(ViewIds.fl_hint_qq).setOnClickListener {
                // Extras request a single image, which comes back to onActivityResult under
                // REQUEST_CODE_ALBUM.
                val intent = Intent(this@CyroTixUploadActivity, AlbumCompatActivity::class.java)
                intent.putExtra("choose", 1)
                intent.putExtra("max_select", 1)
                intent.putExtra("from", "music_see_QR_code_QQ")
                startActivityForResult(intent, REQUEST_CODE_ALBUM)
            }
        }
    }

    private fun setupInputListeners() {
        findViewById<FrameLayout>(ViewIds.fl_hint_song).visibility = View.VISIBLE
        findViewById<FrameLayout>(ViewIds.fl_hint_song).setOnClickListener {
            // The bar is re-shown only if the layout listener hid it earlier.
            if (inputHidden) {
                findViewById<LinearLayout>(ViewIds.ll_input).visibility = View.VISIBLE
                findViewById<AppCompatEditText>(ViewIds.et_text_input).requestFocus()
            }
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(findViewById<AppCompatEditText>(ViewIds.et_text_input), InputMethodManager.SHOW_FORCED)
        }
        findViewById<AppCompatEditText>(ViewIds.et_text_input).setOnEditorActionListener { _, actionId, event ->
            if (event == null || event.action == KeyEvent.ACTION_UP) {
                when (actionId) {
                    EditorInfo.IME_NULL, EditorInfo.IME_ACTION_SEND -> {
                        // 发送数据
                        submit()
                    }
                }
            }
            true
        }
        findViewById<Button>(ViewIds.btn_submit).setOnClickListener {
            submit()
        }
        // Submit starts disabled and dimmed until the text watcher sees non-blank text.
        findViewById<Button>(ViewIds.btn_submit).let {
            it.isEnabled = false
            it.alpha = 0.5f
        }
        findViewById<EditText>(ViewIds.et_text_input).let {
            it.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    val rect = Rect()
                    findViewById<AppCompatEditText>(ViewIds.et_text_input).getWindowVisibleDisplayFrame(rect)
                    // 按钮距离底部的距离(Input框距离屏幕底部的距离)
                    var bottomMargin: Int = findViewById<EditText>(ViewIds.et_text_input).rootView.height
                    // Root height minus the visible frame's bottom and the navigation bar
                    // approximates the keyboard height; e.g. 2000 − (1200 + 100) = 700, while 2000
                    // − (1880 + 100) = 20.
                    bottomMargin -= (rect.bottom + UiUtils.getNavigationBarHeight(this@CyroTixUploadActivity))
                    // Below 200 px the keyboard counts as closed. hideInputLayout runs before
                    // keyboardShown becomes false, so it sees the previous pass's value and hides
                    // the bar only on the first pass after the keyboard closes.
                    keyboardShown = if (bottomMargin < 200) {
                        hideInputLayout()
                        false
                    } else {
                        showInputLayout(bottomMargin)
                        true
                    }
                }
            })
        }
        findViewById<AppCompatEditText>(ViewIds.et_text_input).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Whitespace-only text keeps the button disabled.
                findViewById<Button>(ViewIds.btn_submit).isEnabled = s != null && !s.isBlank()
                findViewById<Button>(ViewIds.btn_submit).alpha = if (s != null && !s.isBlank()) 1.0f else 0.5f
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
    }

    private fun showInputLayout(bottomMargin: Int) {
        findViewById<LinearLayout>(ViewIds.ll_input).visibility = View.VISIBLE
        // The cast requires the bar's parent to be a RelativeLayout; any other parent throws
        // ClassCastException.
        val params = findViewById<LinearLayout>(ViewIds.ll_input).layoutParams as RelativeLayout.LayoutParams
        params.bottomMargin = bottomMargin
        findViewById<LinearLayout>(ViewIds.ll_input).layoutParams = params
        findViewById<AppCompatEditText>(ViewIds.et_text_input).requestFocus()
    }

    private fun hideInputLayout() {
        if (keyboardShown) {
            findViewById<LinearLayout>(ViewIds.ll_input).visibility = View.GONE
            inputHidden = true
        }
    }

    fun setResultCanceled() {
        setResult(Activity.RESULT_CANCELED)
    }

    override fun finishPage() {
        // Assumes keyboardShown is current; the next layout pass after hiding sets it false, so a
        // second call reaches super.finishPage.
        if (keyboardShown) {
            hideKeyboard()
        } else {
            super.finishPage()
        }
    }

    private fun hideKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // No decor view yet means there is no window token, so nothing is hidden.
        window.peekDecorView()?.let {
            imm.hideSoftInputFromWindow(it.windowToken, 0)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Canceled results and other request codes are ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_ALBUM) {
                val photos = data?.getStringArrayListExtra("album_result")
                // A missing or empty selection shows the result-failure toast and stops before
                // decoding.
                if (photos == null || photos.isEmpty()) {
                    showResultFailure()
                    return
                }
                // 分析二维码
                val path = photos.first()
                presenter.analyzeQrCode(path, object : ImageDecoder.DecodeCallback {
                    override fun onDecodeSuccess(bitmap: Bitmap?, result: String) {
                        // The decoded text is reported through the same reportShare call as typed
                        // text.
                        uploadPath(result)
                    }

                    override fun onDecodeFailed() {
                        showAnalysisFailure()
                    }
                })
            }
        }
    }

    private fun submit() {
        // The keyboard is dismissed before the current text is handed to the presenter.
        hideKeyboard()
        presenter.reportShare(findViewById<AppCompatEditText>(ViewIds.et_text_input).text.toString())
    }

    private fun uploadPath(result: String) {
        presenter.reportShare(result)
    }

    fun onUploadSuccess() {
        showToast(StringIds.music_see_upload_send_success)
        // The result is set before finish so the caller receives RESULT_OK.
        setResult(Activity.RESULT_OK)
        finish()
    }

    private fun showResultFailure() {
        showToast(StringIds.music_see_upload_fail_result)
    }

    private fun showAnalysisFailure() {
        showToast(StringIds.music_see_upload_fail_analysis)
    }
}
