/*
 * Wraps an inflated layout holding a text field (et_content), a delete button container
 * (fl_delete) and an account icon (iv_show_account), and keeps the delete button visible only
 * while the field has text. A tap on the delete button clears the field, and a tap on the icon is
 * forwarded to the registered listener. The three view subscriptions are built in init and kept in
 * one CompositeDisposable. Detaching disposes them, and reattaching rebuilds them only when that
 * composite is missing or already disposed.
 */
package me.zennerel.user.widget

import android.content.Context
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
import kotlinx.android.synthetic.main.user_layout_deletable_edittext.view.*
import java.util.concurrent.TimeUnit

class DeletableEditText @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * This is replaced by a fresh instance after disposal, because RxJava disposes anything added
     * to a disposed CompositeDisposable straight away.
     */
    private var compositeDisposable: CompositeDisposable? = null
    var content: String
        get() {
            return et_content.text.toString()
        }
        set(value) {
            et_content.setText(value)
        }
    /**
     * Returns a new observable that compositeDisposable does not track, so the caller owns the
     * subscription and must dispose it.
     */
    fun contentChanges(): Observable<TextViewAfterTextChangeEvent> {
        return RxTextView.afterTextChangeEvents(et_content)
    }

    interface OnIconClickListener {
        fun onIconClick()
    }

    fun hideDeleteButton() {
        fl_delete.visibility = View.GONE
    }

    fun hideAccountImage() {
        iv_show_account.visibility = View.GONE
    }

    fun showDeleteButton() {
        fl_delete.visibility = View.VISIBLE
    }

    fun showAccountImage() {
        iv_show_account.visibility = View.VISIBLE
    }

    init {
        initView(context)
    }

    /**
     * Inflating with attachToRoot true makes the layout's views children of this view. That must
     * happen before subscribeViews, whose synthetic lookups search this view's children.
     */
    private fun initView(context: Context) {
        compositeDisposable = CompositeDisposable()
        LayoutInflater.from(context).inflate(ResLayout.user_layout_deletable_edittext, this, true)
        subscribeViews()
    }

    private fun subscribeViews() {
        compositeDisposable?.add(RxTextView.afterTextChangeEvents(et_content)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    // A null editable counts as empty. For example, typing "a" shows the delete
                    // button and erasing it hides the button again.
                    if ((it.editable()?.toString() ?: "").isNotEmpty()) {
                        fl_delete.visibility = View.VISIBLE
                    } else {
                        fl_delete.visibility = View.GONE
                    }
                }))

        // Only the first tap in each 200 ms window clears the text. Clearing fires the text
        // watcher above, which then hides the button. throttleFirst runs on RxJava's computation
        // scheduler, hence observeOn the main thread before touching views.
        compositeDisposable?.add(RxView.clicks(fl_delete)
                .throttleFirst(200, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { et_content.setText("") }))

        // The listener is read at tap time, so setClickListener works before or after
        // subscription, and taps do nothing while it is null.
        compositeDisposable?.add(RxView.clicks(iv_show_account)
                .throttleFirst(200, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { clickListener?.onIconClick() }))
    }

    private var clickListener: OnIconClickListener? = null
    fun setClickListener(listener: OnIconClickListener?) {
        clickListener = listener
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // `!= false` is true when the composite is null or disposed, so the first attach after
        // init does not subscribe a second time.
        if (compositeDisposable?.isDisposed != false) {
            compositeDisposable = CompositeDisposable()
            subscribeViews()
        }
    }

    override fun onDetachedFromWindow() {
        // Disposing here stops view callbacks after detach. onAttachedToWindow rebuilds them if
        // the view is attached again.
        compositeDisposable?.dispose()
        super.onDetachedFromWindow()
    }

    /**
     * Sets the text and then moves the cursor to its end.
     */
    fun setContentAndSelection(content: String) {
        this.content = content
        setSelection()
    }

    fun setHint(hint: String) {
        et_content.hint = hint
    }

    fun setSelection() {
        // Using the text length puts the cursor after the last character, for example position 3
        // for "abc".
        et_content.setSelection(et_content.text.length)
    }

    /**
     * Only swaps the icon's drawable. Visibility is handled separately by showAccountImage and
     * hideAccountImage.
     */
    fun setShowAccountImage() {
        iv_show_account.setImageDrawable(ContextCompat.getDrawable(context, DrawableIds.user_delete_edittext_up))
    }

    fun setHideAccountImage() {
        iv_show_account.setImageDrawable(ContextCompat.getDrawable(context, DrawableIds.user_delete_edittext_down))
    }
}
