/*
 * Runs the matching screen for a lark room. The activity draws state and forwards taps, while
 * LarkMatchPresenter, built lazily with this activity, holds room data such as myRole and
 * memberCount and calls back into the public setters here. A role 1 user uses the start button to
 * launch a match once allMembersReady passes. Any other role uses it to toggle ready, kept in
 * ready and sent as game status 1 or 0. Two preference flags, set on the first start tap, stop the
 * guide popup beside the start button from showing again. When a LarkInfoModel arrives through
 * jumpToLark or onNewIntent, it is handed to LarkActivity and this screen finishes.
 */
package me.zennerel.larkmodule.activity

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView

import com.alibaba.android.arouter.facade.annotation.Route

import app.base.BaseWebActivity
import app.core.AppState
import app.device.monitor.NetworkManager
import app.util.PrefsUtils
import app.util.layoutFullScreenSupport
import app.main.lark.R
import app.lark.list.MatchListAdapter
import app.lark.LarkMatchPresenter

import kotlinx.android.synthetic.main.lark_activity_match.*

import me.zennerel.larkmodule.fragment.LarkHelpDialogFragment
import me.zennerel.larkmodule.fragment.LarkMatchKickDialogFragment
import me.zennerel.larkmodule.model.LarkInfoModel

@Route(path = "/lark/LarkMatchActivity")
class LarkMatchActivity : BaseWebActivity(), View.OnClickListener {

  /**
   * LazyThreadSafetyMode.NONE skips synchronisation, so the presenter must only be touched from
   * one thread. Its first access in onCreate builds it with this activity.
   */
  val presenter: LarkMatchPresenter by lazy(LazyThreadSafetyMode.NONE) { LarkMatchPresenter(this) }

  /**
   * Local copy of a non-role-1 user's ready state. The start button toggles it, cancel clears it,
   * and the presenter can set it through setReady.
   */
  private var ready = false

  private var leftAnimation: AnimationDrawable? = null
  private var rightAnimation: AnimationDrawable? = null

  /**
   * Only one popup reference is kept. guideShowing stops onWindowFocusChanged from creating a
   * second popup that would overwrite this reference while the first is still on screen.
   */
  private var guidePopup: PopupWindow? = null
  private var guideAnimator: ObjectAnimator? = null
  private var roleGuideShown = false
  private var playerGuideShown = false
  private var guideShowing = false
  private var windowFocused = false

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    layoutFullScreenSupport(android.R.color.transparent)
    setContentView(R.layout.lark_activity_match)
    // When these flags are true, the guide has already been acknowledged by a tap on start; a
    // missing key reads as false, so the guide is shown.
    roleGuideShown = PrefsUtils.getBoolean2(
      this, "show_lark_match_guide_popup_window_role", false)
    playerGuideShown = PrefsUtils.getBoolean2(
      this, "show_lark_match_guide_popup_window_player", false)
    // Listeners are bound after the presenter has read its intent, so no tap reaches it before it
    // is set up.
    presenter.initFromIntent()
    bindClickListeners()
  }

  override fun onDestroy() {
    super.onDestroy()
    dismissGuidePopup()
    presenter.resumeSession()
  }

  override fun onNewIntent(intent: Intent?) {
    super.onNewIntent(intent)
    // Without a lark_info extra nothing happens. With one, the same model is forwarded to
    // LarkActivity and this screen closes.
    val info = intent?.getParcelableExtra<LarkInfoModel>("lark_info") ?: return
    val intent1 = Intent(this, LarkActivity::class.java)
    intent1.putExtra("lark_info", info)
    startActivity(intent1)
    finish()
  }

  /**
   * Not calling super makes the back key do nothing here; leaving goes through the out-room
   * button.
   */
  override fun onBackPressed() {
  }

  override fun isTokenInviteEnabled(): Boolean {
    return false
  }

  override fun shouldHandleInvite(): Boolean {
    return false
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    presenter.handlePermissionResult(this, "lark", requestCode, permissions, grantResults)
  }


  override fun onWindowFocusChanged(hasFocus: Boolean) {
    super.onWindowFocusChanged(hasFocus)
    windowFocused = hasFocus
    // The flags are read again on every focus change, so a value stored while the window was
    // unfocused takes effect.
    roleGuideShown = PrefsUtils.getBoolean2(
      this, "show_lark_match_guide_popup_window_role", false)
    playerGuideShown = PrefsUtils.getBoolean2(
      this, "show_lark_match_guide_popup_window_player", false)
    // The popup is placed against the start button's measured size, which is only reliable once
    // the window has focus and is laid out.
    if (hasFocus && !guideShowing) {
      if (presenter.myRole == 1) {
        if (!roleGuideShown) {
          showGuidePopup(true)
        }
      } else {
        if (!playerGuideShown) {
          showGuidePopup(false)
        }
      }
    }
  }

  fun setUserListAdapter(adapter: MatchListAdapter) {
    // Three columns with fixed size: the adapter's item changes do not resize the RecyclerView
    // itself.
    val staggeredGridLayoutManager = GridLayoutManager(this, 3)
    rcy_lark_match.layoutManager = staggeredGridLayoutManager
    rcy_lark_match.setHasFixedSize(true)
    rcy_lark_match.adapter = adapter
  }

  fun setMuted() {
    iv_lark_match_mute.isSelected = true
  }

  fun setUnmuted() {
    iv_lark_match_mute.isSelected = false
  }

  fun dismissGuidePopup() {
    guideShowing = false
    guideAnimator?.cancel()
    guidePopup?.dismiss()
  }

  fun isWindowFocused(): Boolean {
    return windowFocused
  }

  /**
   * Restores the idle look that showMatching set up. Only role 1 has its label reset here; other
   * roles keep their current start text.
   */
  fun resetMatchUi() {
    tv_lark_match_start.setBackgroundResource(R.drawable.lark_match_start_bg)
    iv_lark_animation_left.visibility = View.GONE
    iv_lark_animation_right.visibility = View.GONE
    if (presenter.myRole == 1) {
      tv_lark_match_start.text = "快速开始"
    }

    tv_lark_match_title.visibility = View.VISIBLE
    ll_lark_match_count_down.visibility = View.GONE
    stopAnimations()
  }

  fun bindClickListeners() {
    iv_lark_match_out_room.setOnClickListener(this)
    iv_lark_match_rule.setOnClickListener(this)
    tv_lark_match_start.setOnClickListener(this)
    tv_lark_match_invite.setOnClickListener(this)
    iv_lark_match_mute.setOnClickListener(this)
    iv_lark_match_cancel.setOnClickListener(this)
  }

  fun jumpToLark(targetInfoModel: LarkInfoModel) {
    // In the foreground this opens LarkActivity directly. Otherwise it relaunches this activity
    // with CLEAR_TOP and the same extra; if that intent reaches this instance through onNewIntent,
    // that method does the forwarding.
    if (AppState.isTopActivity(this)) {
      val intent = Intent(this, LarkActivity::class.java)
      intent.putExtra("lark_info", targetInfoModel)
      startActivity(intent)
      finish()
    } else {
      val intent = Intent(AppState.application, LarkMatchActivity::class.java)
      intent.putExtra("lark_info", targetInfoModel)
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
      startActivity(intent)
    }
  }

  fun setReady(value: Boolean) {
    ready = value
  }

  fun isMuteSelected(): Boolean {
    return iv_lark_match_mute.isSelected
  }

  fun restartMatch() {
    presenter.exit(true, true)
  }

  /**
   * The mute and cancel buttons are not disabled here, so they stay usable. setInviteEnabled
   * reverses every change made here.
   */
  fun setInviteDisabled() {
    tv_lark_match_invite.setTextColor(Color.WHITE)
    tv_lark_match_invite.setBackgroundResource(R.drawable.lark_match_invite_disable)
    view_mongolia.visibility = View.VISIBLE
    iv_lark_match_rule.visibility = View.GONE
    iv_lark_match_out_room.isEnabled = false
    iv_lark_match_rule.isEnabled = false
    tv_lark_match_invite.isEnabled = false
    tv_lark_match_start.isEnabled = false
  }

  fun setInviteEnabled() {
    tv_lark_match_invite.setTextColor(Color.parseColor("#8bffe6"))
    tv_lark_match_invite.setBackgroundResource(R.drawable.lark_match_invite_enable)
    view_mongolia.visibility = View.GONE
    iv_lark_match_rule.visibility = View.VISIBLE
    iv_lark_match_out_room.isEnabled = true
    iv_lark_match_rule.isEnabled = true
    tv_lark_match_invite.isEnabled = true
    tv_lark_match_start.isEnabled = true
  }

  fun showHelpDialog() {
    showDialog(LarkHelpDialogFragment.newInstance())
  }

  fun showMatching() {
    tv_lark_match_start.setBackgroundResource(R.drawable.lark_matching_bg)
    iv_lark_animation_left.visibility = View.VISIBLE
    iv_lark_animation_right.visibility = View.VISIBLE
    tv_lark_match_title.visibility = View.GONE
    ll_lark_match_count_down.visibility = View.VISIBLE
    tv_lark_match_start.text = "匹配中"
    startAnimations()
  }

  fun showLeaveRoomDialog() {
    showDialog(LarkMatchKickDialogFragment.newInstance(true), "lark_match_out_room")
  }

  fun startAnimations() {
    // References are kept so stopAnimations can stop them later. Before the first start they are
    // null and stopping does nothing.
    leftAnimation = iv_lark_animation_left.drawable as AnimationDrawable
    leftAnimation?.start()
    rightAnimation = iv_lark_animation_right.drawable as AnimationDrawable
    rightAnimation?.start()
  }

  fun stopAnimations() {
    leftAnimation?.stop()
    rightAnimation?.stop()
  }

  fun showKickDialog(userName: String, userId: Int) {
    showDialog(LarkMatchKickDialogFragment.newInstance(userName, userId), "lark_match_kick")
  }

  @SuppressLint("SetTextI18n", "InflateParams")
  fun showGuidePopup(isRoleGuide: Boolean) {
    val inflate = LayoutInflater.from(this).inflate(R.layout.lark_pop_match_guide, null)
    val tvPopsMsg = inflate.findViewById<TextView>(R.id.tv_lark_match_guide)
    // A popup that is neither focusable nor outside-touchable lets taps still reach the start
    // button underneath. The transparent background drawable set below leaves only the text's own
    // background visible.
    guidePopup = PopupWindow(inflate, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    guidePopup?.isFocusable = false
    guidePopup?.isOutsideTouchable = false
    guidePopup?.animationStyle = android.R.style.Animation_Dialog
    if (isRoleGuide) {
      tvPopsMsg.setBackgroundResource(R.drawable.lark_guide_match_start_bg)
      tvPopsMsg.text = "点击\n开始游戏"
    } else {
      tvPopsMsg.setBackgroundResource(R.drawable.lark_guide_match_start_bg)
      tvPopsMsg.text = "快准备喽"
    }
    guidePopup?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    inflate.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
    // showAsDropDown places the popup below the anchor's bottom-left corner. An x offset of minus
    // the popup width puts it to the left of the button. For a 100px popup and a 60px button,
    // offsetY = 20 + 60 = 80, so the popup spans from 20px above the button's top to 20px below
    // its bottom, centred on it.
    val offsetY = (inflate.measuredHeight - tv_lark_match_start.measuredHeight) / 2 + tv_lark_match_start.measuredHeight
    guidePopup?.showAsDropDown(tv_lark_match_start, -inflate.measuredWidth, -offsetY)
    guideShowing = true
    // Nudges the text 30px left and back every 1.5 s, repeating until dismissGuidePopup cancels
    // it.
    guideAnimator = ObjectAnimator.ofFloat(
      tvPopsMsg,
      "translationX",
      tvPopsMsg.translationX,
      -30.0f,
      tvPopsMsg.translationX
    )
    guideAnimator?.duration = 1500L
    guideAnimator?.repeatCount = ObjectAnimator.INFINITE
    guideAnimator?.start()
  }

  /**
   * The owner (role 1) has no view of its own here: its start label and role guide are set by the
   * presenter right after this call.
   */
  fun showOwnerViews() {
  }

  fun setTitle2(title: String?) {
    // TextUtils.isEmpty is true for both null and "", so either one falls back to the default
    // title.
    if (TextUtils.isEmpty(title))
      tv_lark_match_title.text = "热歌抢唱"
    else
      tv_lark_match_title.text = title
  }

  fun setStartText(text: String) {
    tv_lark_match_start.text = text
  }

  @SuppressLint("SetTextI18n")
  fun setCountDown(text: String) {
    tv_lark_match_count_down.text = "已等待 $text"
  }

  fun joinMatch(userId: Int) {
    // When offline, a toast is shown and neither presenter call is made.
    if (!NetworkManager.isNetworkConnected(this)) {
      showToast(R.string.err_http_req)
      return
    }
    presenter.removeTeamMember(false, userId)
    presenter.removeMember(userId)
  }

  override fun onClick(v: View) {
    if (v == iv_lark_match_out_room) {
      // With other members present, leaving first asks for confirmation; a lone member exits at
      // once.
      if (presenter.memberCount > 1) {
        showLeaveRoomDialog()
      } else {
        presenter.exit(true, true)
      }
    } else if (v == iv_lark_match_rule) {
      showHelpDialog()
    } else if (v == tv_lark_match_start) {
      dismissGuidePopup()
      // The guide flag is stored before the readiness check, so a refused start still counts as
      // having seen the guide.
      if (presenter.myRole == 1) {
        PrefsUtils.putBoolean2(this, "show_lark_match_guide_popup_window_role", true)
        roleGuideShown = true
        if (!presenter.allMembersReady()) {
          showToastText("还有人未准备，不可开始")
          return
        }
        presenter.startTimer()
        presenter.setGameStatus(1)
      } else {
        PrefsUtils.putBoolean2(this, "show_lark_match_guide_popup_window_player", true)
        playerGuideShown = true
        // Toggle example: if ready is true, the label becomes "准备", status 0 is sent, and ready
        // turns false; the next tap does the reverse and sends status 1.
        if (ready) {
          tv_lark_match_start.text = "准备"
          presenter.setGameStatus(0)
          ready = false
        } else {
          tv_lark_match_start.text = "取消准备"
          presenter.setGameStatus(1)
          ready = true
        }
      }
    } else if (v == tv_lark_match_invite) {
      presenter.inviteMember()
    } else if (v == iv_lark_match_mute) {
      presenter.toggleMicrophone()
    } else if (v == iv_lark_match_cancel) {
      // Cancelling stops the timer and sets status 0, and a non-owner is no longer ready.
      if (presenter.myRole == 1) {
        tv_lark_match_start.text = "快速开始"
      } else {
        tv_lark_match_start.text = "准备"
        ready = false
      }
      tv_lark_match_title.visibility = View.VISIBLE
      ll_lark_match_count_down.visibility = View.GONE
      presenter.stopTimer()
      presenter.setGameStatus(0)
    }
  }
}
