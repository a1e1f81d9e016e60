/*
 * Hosts the screen where a new user must finish their profile with a nickname, an avatar and a
 * gender before leaving. The activity only handles views and dialogs. It creates a
 * CompleteProfilePresenter in onCreate and forwards lifecycle, result and state callbacks to it,
 * and user actions such as avatar picking, submitting and registering go to the presenter as well.
 * The presenter in turn drives the view through the public methods here: initViews, setGender,
 * setNickname, showPortrait and the two dialog methods. The presenter reference is shared state
 * that every callback reaches only through a null-safe call.
 */
package me.zennerel.user.account.activity

import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.jakewharton.rxbinding2.view.RxView
import io.reactivex.android.schedulers.AndroidSchedulers
import jp.wasabeef.glide.transformations.RoundedCornersTransformation
import kotlinx.android.synthetic.main.user_activity_complete_user_profile.*
import app.base.BaseWebActivity
import app.base.ImageOptionsProvider
import app.core.AppState
import app.model.types.Gender
import app.util.UiUtils
import app.modules.user.R
import account.presenter.CompleteProfilePresenter
import java.util.concurrent.TimeUnit

class CompleteUserProfileActivity : BaseWebActivity() {

    private var presenter : CompleteProfilePresenter ? = null

    /**
     * Both icons are loaded from the application context while the activity is being constructed,
     * so AppState.application must already be set by then.
     */
    private val maleIcon   = ContextCompat.getDrawable(AppState.application, R.drawable.gender_male)
    private val femaleIcon = ContextCompat.getDrawable(AppState.application, R.drawable.gender_female)

    private var genderDialog : AlertDialog ? = null
    private var genderChangeDialog : AlertDialog ? = null

    /**
     * Reused on each touch-down so that no new Rect is allocated per event.
     */
    private var nicknameRect = Rect()

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.user_activity_complete_user_profile)
        presenter = CompleteProfilePresenter(this)
        presenter?.initData()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenter?.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Does not call super, so the back key never closes this screen and only shows the tip.
     */
    override fun onBackPressed() {
        showToastText(getString(R.string.complete_profile_tips))
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        presenter?.saveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        presenter?.restoreState(savedInstanceState)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // A touch outside the nickname field drops its focus and hides the keyboard
        if ((ev.action and MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {

            // Fills nicknameRect with the field's visible area, which is then compared against the
            // raw touch point, so a tap anywhere else clears focus; the event is still dispatched
            // normally afterwards.
            et_user_nickname.getGlobalVisibleRect(nicknameRect)

            if (!nicknameRect.contains(ev.rawX.toInt(), ev.rawY.toInt())) {
                et_user_nickname.clearFocus()
                UiUtils.hideKeyboardForActivity(this)
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onDestroy() {
        // The presenter is disposed before super.onDestroy, so the click subscriptions registered
        // in initViews are handed back while the views still exist.
        presenter?.dispose()
        super.onDestroy()
    }

    override fun isBackEnabled(): Boolean {
        return false
    }

    fun initViews() {
        setTitle(R.string.title_complete_user_profile)

        // Caps the nickname at 12 characters; longer pasted text is cut by the filter.
        et_user_nickname.filters = arrayOf(InputFilter.LengthFilter(12))
        et_user_nickname.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            // The clear icon is shown only while the field has any text, including text made only
            // of spaces.
            override fun afterTextChanged(s: Editable) {
                if (s.toString().isNotEmpty()) {
                    iv_clear.visibility = View.VISIBLE
                } else {
                    iv_clear.visibility = View.GONE
                }
            }
        })
        iv_clear.setOnClickListener(View.OnClickListener { et_user_nickname?.text?.clear() })

        // throttleFirst lets only the first click in each two-second window through, so a double
        // tap within two seconds calls pickAvatar once.
        val avatarDisposable = RxView.clicks(fl_portrait)
                .throttleFirst(2, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { presenter?.pickAvatar() }
        // The subscription is kept by the presenter so that presenter.dispose in onDestroy can
        // cover it.
        presenter?.addDisposable(avatarDisposable)

        val btnCompleteDisposable= RxView.clicks(btn_complete)
                .throttleFirst(2, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { presenter?.validateAndSubmit() }
        presenter?.addDisposable(btnCompleteDisposable)

        rl_select_user_gender.setOnClickListener { showGenderPicker() }
    }

    fun showGenderPicker() {
        // The === true check is false for a null dialog, so the first call always builds one, and
        // a second tap while it is open does nothing.
        if (genderDialog?.isShowing === true) {
            return
        }

        genderDialog = AlertDialog.Builder(this)
                .setTitle("性别选择")
                .setItems(R.array.gender_list) { dialog, which ->
                    when (which) {
                        0 -> {
                            setGender("男")
                            presenter?.gender = Gender.MALE.code
                        }
                        1 -> {
                            setGender("女")
                            presenter?.gender = Gender.FEMALE.code
                        }
                    }
                }
                .create()

        genderDialog?.show()
    }

    fun showGenderChangeTip() {
        if (genderChangeDialog?.isShowing === true) {
            return
        }

        genderChangeDialog = AlertDialog.Builder(this)
                .setMessage(R.string.gender_can_not_change_tip)
                .setPositiveButton("确定") { dialog, which -> presenter?.registerUser(getNickname()) }
                .setNegativeButton("取消", null)
                .setCancelable(false)
                .create()

        genderChangeDialog?.show()
    }

    /**
     * Only the two labels used by showGenderPicker enable the complete button and set an icon. Any
     * other string clears the icon, disables the button and is shown as a hint, which leaves the
     * current text unchanged.
     */
    fun setGender(gender: String) {
        if (gender == "男") {
            setCompleteEnabled(true)
            tv_user_gender.setCompoundDrawablesWithIntrinsicBounds(maleIcon, null, null, null)
            tv_user_gender.text = gender

        } else if (gender == "女") {
            setCompleteEnabled(true)
            tv_user_gender.setCompoundDrawablesWithIntrinsicBounds(femaleIcon, null, null, null)
            tv_user_gender.text = gender

        } else {
            tv_user_gender.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
            setCompleteEnabled(false)
            tv_user_gender.hint = gender
        }
    }

    fun setCompleteEnabled(enabled: Boolean) {
        btn_complete.isEnabled = enabled
    }

    fun setNickname(nickname: String?) {
        et_user_nickname.setText(nickname)
    }

    fun getNickname(): String {
        // Leading and trailing whitespace is removed, so a nickname of only spaces comes back
        // empty.
        return et_user_nickname.text.toString().trim()
    }

    fun showPortrait(url: String?) {
        ll_add_portrait.visibility = View.GONE
        iv_reset_portrait.visibility = View.VISIBLE

        // Glide.with fails for a destroyed activity, so the load is skipped once the activity is
        // gone, although the placeholder views above are still switched.
        if (isActivityAlive(this)) {
            Glide.with(this)
                    .load(url)
                    .apply(ImageOptionsProvider.defaultOptions(this)).apply(RequestOptions.bitmapTransform(RoundedCornersTransformation(10, 0)))
                    .into(civ_portrait)
        }
    }
}
