/*
 * Hosts the settings screen. onCreate inflates the layout, asks SettingPresenter to load settings
 * and routes each row's click to a presenter call. The public show, hide, set, enable and disable
 * methods let the presenter push version, badge and feedback state back into the views. The
 * presenter is also told when the screen is destroyed and when permission results arrive.
 */
package me.obvenia.peiwo.setting.activity

import android.os.Bundle
import android.view.View

import keep.peiwo.peiwo.R

import kotlinx.android.synthetic.main.activity_setting.*

import app.account.bind.SettingPresenter
import app.base.BaseWebActivity

class SettingActivity : BaseWebActivity() {

  /**
   * 更新版本号提示(小红点提示有新版本)
   */
  fun hideNewVersionBadge() {
    v_new_version.visibility = View.GONE
  }

  fun showNewVersionBadge() {
    v_new_version.visibility = View.VISIBLE
  }

  fun setVersionInfo(versionInfo: String) {
    tv_version_info.text = versionInfo
  }

  fun setVersionName(versionInfo: String) {
    tv_version_name.text = versionInfo
  }

  /**
   * Writes the count as text and also makes the badge visible, so a count of 0 still shows "0".
   * hideFeedbackUnread is the only method here that hides it.
   */
  fun setFeedbackUnreadCount(count: Int) {
    tv_feedback_unread.text = count.toString()
    tv_feedback_unread.visibility = View.VISIBLE
  }

  fun hideFeedbackUnread() {
    tv_feedback_unread.visibility = View.GONE
  }

  fun disableCheckVersion() {
    fl_check_version.isEnabled = false
  }

  fun enableCheckVersion() {
    fl_check_version.isEnabled = true
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_setting)
    setTitle(R.string.title_setting)
    presenter.loadSettings()
    bindClickListeners()
  }

  override fun onDestroy() {
    super.onDestroy()
    presenter.onDestroy()
  }

  /**
   * LazyThreadSafetyMode.NONE skips locking, so the presenter must only be touched from the main
   * thread. The loadSettings call in onCreate is what first builds it.
   */
  val presenter: SettingPresenter by lazy(LazyThreadSafetyMode.NONE) {
    SettingPresenter(this@SettingActivity)
  }

  /**
   * Forwards every permission result to the presenter under the "contact_us" tag.
   */
  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
    presenter.onRequestPermissionsResult(this@SettingActivity, "contact_us", requestCode, permissions, grantResults)
  }

  /**
   * Must run after setContentView, because the synthetic view properties look their views up in
   * the inflated layout.
   */
  fun bindClickListeners() {
    fl_check_version.setOnClickListener { presenter.checkUpdate() }
    fl_account_info.setOnClickListener { presenter.openAccountInfo() }
    fl_call_setting.setOnClickListener { presenter.openCallSettings() }
    fl_privacy_and_notify.setOnClickListener { presenter.openMessageSettings() }
    fl_feedback.setOnClickListener { presenter.openFeedback() }
    tv_logout.setOnClickListener { presenter.confirmLogout() }
    tv_switch_account.setOnClickListener { presenter.openSwitchAccount() }
    fl_abount_us.setOnClickListener { presenter.openAboutUs() }
  }
}
