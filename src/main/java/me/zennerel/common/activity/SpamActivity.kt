/*
 * Lets the user flag another user: pick one of four reasons, optionally add up to 100 characters
 * of text and one photo, toggle blocking, then submit through SpamPresenter. The activity keeps
 * only view state; the presenter holds textId, content, image data and the block choice, and does
 * the album, preview and submit work. onCreate calls presenter.readIntent before initViews and
 * loadReasons. Whether submit is allowed is recomputed in selectOption, afterTextChanged,
 * showPhoto and removePhoto.
 */
package me.zennerel.common.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import jp.wasabeef.glide.transformations.RoundedCornersTransformation
import kotlinx.android.synthetic.main.common_activity_spam.*
import app.base.BaseWebActivity
import app.base.ImageOptionsProvider
import app.presenter.SpamPresenter
import me.zennerel.core.R
import me.zennerel.core.model.setting.Reason

/**
 * 不喜欢/拉黑用户
 */
class SpamActivity : BaseWebActivity(), View.OnClickListener, TextWatcher, CompoundButton.OnCheckedChangeListener {

    companion object

    /**
     * The presenter is created the first time presenter is read, without locking, and receives
     * this activity.
     */
    private val presenterDelegate = lazy(LazyThreadSafetyMode.NONE) { SpamPresenter(this@SpamActivity) }
    /**
     * Holds the reason icons in the order initViews adds them. Index 3 is the last option, which
     * has the stricter submit rule, so this order must line up with reasons and getReasonId.
     */
    private val optionViews = mutableListOf<ImageView>()
    /**
     * Stays empty until loadReasons runs. Any size other than four keeps the layout's labels and
     * the fallback ids.
     */
    private var reasons: MutableList<Reason> = mutableListOf()
    /**
     * Mirrors tv_commit.isEnabled and is checked again in onClick before submitSpam is called.
     */
    private var commitEnabled: Boolean = false

    val presenter: SpamPresenter
        get() = presenterDelegate.value

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.common_activity_spam)
        presenter.readIntent()
        initViews()
        loadReasons()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenter.onActivityResult(requestCode, resultCode, data)
    }

    fun loadReasons() {
        reasons = presenter.loadReasons()
        if (reasons.size == 4) {
            tv_report_reason_ad.text = reasons[0].desc
            tv_report_reason_car.text = reasons[1].desc
            tv_report_reason_talk.text = reasons[2].desc
            tv_report_reason_other.text = reasons[3].desc
        }
    }

    fun getReasonId(index: Int): Int {
        // With exactly four loaded reasons, the reason's textId is used. Otherwise the id is the
        // position plus one, so index 2 gives 3.
        return if (reasons.size == 4) reasons[index].textId else index + 1
    }

    fun initViews() {
        setTitle(R.string.title_spam)
        optionViews.add(iv_report_user_ad)
        optionViews.add(iv_report_user_drive)
        optionViews.add(iv_report_user_theme)
        optionViews.add(iv_report_user_other)
        iv_report_user_ad.setOnClickListener(this)
        iv_report_user_drive.setOnClickListener(this)
        iv_report_user_theme.setOnClickListener(this)
        iv_report_user_other.setOnClickListener(this)
        iv_report_user_add_photo.setOnClickListener(this)
        iv_report_user_photo.setOnClickListener(this)
        iv_report_user_delete.setOnClickListener(this)
        tv_commit.isEnabled = false
        tv_commit.alpha = 0.5f
        tv_commit.setOnClickListener(this)
        // Caps the extra text at 100 characters.
        et_report_user.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(100))
        et_report_user.addTextChangedListener(this)
        switch_block.setOnCheckedChangeListener(this)
    }

    fun hideFriendLayout() {
        fl_de_friend.visibility = View.GONE
    }

    override fun onClick(v: View) {
        when {
            // Uses identity checks against the views. Each reason click selects that icon and
            // stores its id on the presenter.
            v === iv_report_user_ad -> {
                selectOption(iv_report_user_ad.id)
                presenter.textId = getReasonId(0)
            }
            v === iv_report_user_drive -> {
                selectOption(iv_report_user_drive.id)
                presenter.textId = getReasonId(1)
            }
            v === iv_report_user_theme -> {
                selectOption(iv_report_user_theme.id)
                presenter.textId = getReasonId(2)
            }
            v === iv_report_user_other -> {
                selectOption(iv_report_user_other.id)
                presenter.textId = getReasonId(3)
            }
            v === iv_report_user_add_photo -> {
                presenter.openAlbum()
            }
            v === iv_report_user_photo -> {
                presenter.openPreview()
            }
            v === iv_report_user_delete -> {
                removePhoto()
            }
            v === tv_commit -> {
                if (commitEnabled) {
                    presenter.submitSpam()
                }
            }
        }
    }

    fun selectOption(viewId: Int) {
        val size = optionViews.size
        (0 until size).forEach {
            optionViews[it].isSelected = viewId == optionViews[it].id
        }
        // Choosing any of the first three options enables submit at once. Choosing the last one
        // with the text "abcd" (four characters) and no photo disables it.
        if (viewId != optionViews[3].id) {
            tv_commit.isEnabled = true
            tv_commit.alpha = 1f
            commitEnabled = true
        } else if (viewId == optionViews[3].id && (et_report_user.text.length > 4 || iv_report_user_photo.visibility == View.VISIBLE)) {
            tv_commit.isEnabled = true
            tv_commit.alpha = 1f
            commitEnabled = true
        } else {
            // 不可提交
            tv_commit.isEnabled = false
            tv_commit.alpha = 0.5f
            commitEnabled = false
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        presenter.content = s.toString()
        // Here only the last option reacts to text: five or more characters enable submit.
        if (s.toString().length > 4 && optionViews[3].isSelected) {
            tv_commit.isEnabled = true
            tv_commit.alpha = 1f
            commitEnabled = true
        }
        // Falling below five characters disables submit only when no photo is shown, because a
        // photo alone is enough.
        if (s.toString().length < 5 && optionViews[3].isSelected && iv_report_user_photo.visibility == View.GONE) {
            tv_commit.isEnabled = false
            tv_commit.alpha = 0.5f
            commitEnabled = false
        }
    }

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // Turning the switch on calls selectReason(1), and turning it off calls selectReason(0).
        if (buttonView.id == switch_block.id) {
            if (isChecked) {
                presenter.selectReason(1)
            } else {
                presenter.selectReason(0)
            }
        }
    }

    public fun finishWithResult() {
        setResult(Activity.RESULT_OK, Intent())
        finish()
    }

    fun showPhoto(path: String?) {
        // Returns before touching any view or starting a Glide load when isActivityAlive reports
        // the activity is not alive.
        if (!isActivityAlive(this@SpamActivity)) {
            return
        }

        iv_report_user_photo.visibility = View.VISIBLE
        iv_report_user_add_photo.visibility = View.GONE
        iv_report_user_delete.visibility = View.VISIBLE

        // A photo alone satisfies the last option, so submit is enabled whatever the text length.
        if (optionViews[3].isSelected) {
            tv_commit.isEnabled = true
            tv_commit.alpha = 1f
            commitEnabled = true
        }

        // Loads the path with the avatar options, then rounds the corners with radius 10 and no
        // margin.
        Glide.with(this)
            .load(path)
            .apply(ImageOptionsProvider.avatarOptions(this, 0))
            .apply(RequestOptions.bitmapTransform(RoundedCornersTransformation(10, 0)))
            .into(iv_report_user_photo)
    }

    fun removePhoto() {
        // The removed photo is not reported.
        presenter.imageKey = null
        presenter.selectedImages.clear()
        iv_report_user_add_photo.visibility = View.VISIBLE
        iv_report_user_photo.visibility = View.GONE
        iv_report_user_delete.visibility = View.GONE

        // Without the photo, the last option falls back to the text rule. The other options keep
        // their current submit state.
        if (optionViews[3].isSelected && et_report_user.text.length < 5) {
            tv_commit.isEnabled = false
            tv_commit.alpha = 0.5f
            commitEnabled = false
        }
    }
}
