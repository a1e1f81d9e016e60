/*
 * Password field widget with a delete button and a show/hide toggle, built by inflating a layout
 * that holds et_password, fl_delete and iv_password_visible. Unlike DeletableEditText, it creates
 * its subscriptions on every attach into a new CompositeDisposable and disposes them on detach, so
 * the buttons and the delete-visibility logic act only while the view is attached. The toggle
 * keeps the passwordVisible flag, the icon and the field's transformation method in step.
 */
package me.zennerel.user.widget

import android.content.Context
import android.text.InputFilter
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import app.res.drawable2.DrawableIds
import me.obvenia.peiwo.R.layout as ResLayout
import android.support.v4.content.ContextCompat
import com.jakewharton.rxbinding2.view.RxView
import com.jakewharton.rxbinding2.widget.RxTextView
import com.jakewharton.rxbinding2.widget.TextViewAfterTextChangeEvent
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.user_layout_deletable_password_edittext.view.*
import java.util.concurrent.TimeUnit

class DeletablePasswordEditText @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Null until the first attach, and disposed on every detach.
     */
    private var compositeDisposable: CompositeDisposable? = null

    fun contentChanges(): Observable<TextViewAfterTextChangeEvent> {
        return RxTextView.afterTextChangeEvents(et_password)
    }

    /**
     * Read-only. Callers change the text only through the field itself or the delete button.
     */
    val password: String
        get() = et_password.text.toString()

    init {
        initView(context)
    }

    /**
     * False means the next toggle reveals the text. Every branch of togglePasswordVisibility flips
     * it.
     */
    private var passwordVisible = false
    private fun initView(context: Context) {
        LayoutInflater.from(context).inflate(ResLayout.user_layout_deletable_password_edittext, this, true)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Each attach gets a new composite because the previous one was disposed on detach and
        // cannot hold new subscriptions.
        compositeDisposable = CompositeDisposable()
        compositeDisposable?.add(RxTextView.afterTextChangeEvents(et_password)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    // A null editable counts as empty, so the delete button hides when the field
                    // is cleared.
                    if ((it.editable()?.toString() ?: "").isNotEmpty()) {
                        fl_delete.visibility = View.VISIBLE
                    } else {
                        fl_delete.visibility = View.GONE
                    }
                }))

        // Clearing the text fires the watcher above, which hides the delete button. Taps within
        // 200 ms of the first are dropped.
        compositeDisposable?.add(RxView.clicks(fl_delete)
                .throttleFirst(200, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { et_password.setText("") }))

        compositeDisposable?.add(RxView.clicks(iv_password_visible)
                .throttleFirst(200, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { togglePasswordVisibility() }))
    }

    /**
     * Each call swaps both the icon and the transformation method, then puts the cursor back at
     * the end of the text.
     */
    private fun togglePasswordVisibility() {
        if (passwordVisible) {
            iv_password_visible.setImageDrawable(ContextCompat
                    .getDrawable(context, DrawableIds.user_password_invisible))
            et_password.transformationMethod = PasswordTransformationMethod.getInstance()
            et_password.setSelection(et_password.text.toString().length)
            passwordVisible = !passwordVisible
        } else {
            iv_password_visible.setImageDrawable(ContextCompat
                    .getDrawable(context, DrawableIds.user_password_visible))
            // HideReturnsTransformationMethod leaves characters readable and only replaces
            // carriage returns, which makes the password visible.
            et_password.transformationMethod = HideReturnsTransformationMethod.getInstance()
            et_password.setSelection(et_password.text.toString().length)
            passwordVisible = !passwordVisible
        }
    }

    override fun onDetachedFromWindow() {
        compositeDisposable?.dispose()
        super.onDetachedFromWindow()
    }

    fun setHint(hint: String) {
        et_password.hint = hint
    }

    fun setMaxLength(maxLength: Int) {
        // Zero or negative values are ignored and the current filters stay.
        if (maxLength <= 0) return
        // This replaces the whole filter array, so any filters set earlier (from XML, for example)
        // are dropped. setMaxLength(16) caps input at 16 characters.
        et_password.filters = (arrayOf<InputFilter>(InputFilter.LengthFilter(maxLength)))
    }
}
