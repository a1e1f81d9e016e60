/*
 * Shows a user's profile panel (avatar, name, ID, self-description labels, relation counts and a
 * sidebar list) and turns taps on its views into navigation. The presenter is built in onCreate
 * with this fragment and started once the views exist. It is refreshed when the fragment is shown
 * again, asked for relation counts on every resume, and destroyed with the fragment. The public
 * setters write straight into the inflated views, so they only work while the view hierarchy
 * exists.
 */
package me.obvenia.peiwo.main.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import app.discovery.tab.TabMinePresenter
import adapter2.SideBarAdapter
import user.popup.CopyAccountPopup
import android.support.v4.content.ContextCompat

import keep.peiwo.peiwo.R

import kotlinx.android.synthetic.main.main_fragment_tab_mine.*

import me.zennerel.common.base.BaseFragment
import me.zennerel.core.model.userInfo.RelationCountModel

class TabMineFragment : BaseFragment(), View.OnClickListener {

    /**
     * Shared Glide options that use the default avatar drawable while loading, on failure and for
     * a null URL, with no animation.
     */
    private val avatarOptions: RequestOptions = RequestOptions()
            .placeholder(R.drawable.ic_default_avatar)
            .error(R.drawable.ic_default_avatar)
            .fallback(R.drawable.ic_default_avatar)
            .dontAnimate()
    private var pwidPopup: CopyAccountPopup? = null
    internal var presenter: TabMinePresenter? = null

    /**
     * The value only goes into the TextView; reading the property returns an empty string, not the
     * shown text.
     */
    var drawerName: String?
        set(value) {
            tv_drawer_name.text = value
        }
        get() = ""

    var selfLabels: String?
        set(value) {
            tv_self_labels.text = value
            tv_self_labels.background = context?.let { ContextCompat.getDrawable(it, R.drawable.mine_label_bg) }
            // Converts 8 and 4 density-independent units to pixels: on a density of 2.0 that is 16
            // px horizontal and 8 px vertical padding, and 0 when there is no activity.
            val paddingH = activity?.run { (8 * resources.displayMetrics.density).toInt() } ?: 0
            val paddingV = activity?.run { (4 * resources.displayMetrics.density).toInt() } ?: 0
            tv_self_labels.setPadding(paddingH, paddingV, paddingH, paddingV)
        }
        get() = ""

    var drawerPwid: String?
        set(value) {
            // The row is made visible on every set, even when the value is null.
            tv_drawer_pwid.visibility = View.VISIBLE
            tv_drawer_pwid.text = value
        }
        get() = ""

    /*
    * 绑定 侧边栏view 事件
    */
    fun bindClickListeners() {

        fl_avatar.setOnClickListener(this)
        v_drawer_wallet.setOnClickListener(this)
        v_drawer_score.setOnClickListener(this)
        v_drawer_setting.setOnClickListener(this)
        tv_user_help.setOnClickListener(this)
        tv_rhythm_statistics.setOnClickListener(this)
        ll_buddy.setOnClickListener(this)
        ll_favorite.setOnClickListener(this)
        ll_fans.setOnClickListener(this)
        ll_cluster.setOnClickListener(this)
        tv_self_labels.setOnClickListener(this)
        editor.setOnClickListener(this)
        fl_call_record.setOnClickListener(this)
        // A long press opens a copy popup built from the presenter's user ID, anchored above the
        // ID text; returning true consumes the press, so no click follows.
        ll_account.setOnLongClickListener { v ->
            if (pwidPopup != null) {
                pwidPopup = null
            }

            CopyAccountPopup(activity, presenter?.userId.toString()).showAboveView(tv_drawer_pwid)
            true
        }
    }

    fun hideSidebar() {
        recycler_sidebar.visibility = View.GONE
    }


    /*
    * 恢复自我描述的默认提示，并清除背景和内边距
    */
    fun resetSelfLabels() {
        // Puts back the prompt text and removes the background and padding that the selfLabels
        // setter adds.
        tv_self_labels.text = String.format("%s", "修改自我描述")
        tv_self_labels.background = null
        tv_self_labels.setPadding(0, 0, 0, 0)
    }

    /*
    *侧边栏 事件分发
    */
    override fun onClick(v: View?) {
        v ?: return
        var intent: Intent? = null
        // A branch either builds an Intent, which is started below, or asks the presenter to open
        // the screen itself. The relation lists use indexes 0 to 3 for friends, idols, fans and
        // groups.
        when (v.id) {
            R.id.fl_avatar -> intent = presenter?.createUserInfoIntent()//我的头像
            R.id.v_drawer_wallet -> intent = presenter?.createWalletIntent()//我的钱包
            R.id.v_drawer_score -> intent = presenter?.createDefaultWebIntent()//我的积分
            R.id.v_drawer_setting -> intent = presenter?.createSettingsIntent()//设置
            R.id.tv_user_help -> intent = presenter?.createHelpIntent()//用户帮助
            R.id.tv_rhythm_statistics -> intent = presenter?.createUserUrlIntent()//声音管理
            R.id.ll_buddy -> presenter?.openRelationshipList(0)//好友列表
            R.id.ll_favorite -> presenter?.openRelationshipList(1)//偶像列表
            R.id.ll_fans -> presenter?.openRelationshipList(2)//粉丝列表
            R.id.ll_cluster -> presenter?.openRelationshipList(3)//群组列表
            R.id.tv_self_labels -> intent = presenter?.createEditLabelsIntent()//编辑标签
            R.id.editor -> presenter?.openUpdateProfile()//编辑个人信息
            R.id.fl_call_record -> presenter?.openCallHistory()//通话记录
        }
        // Nothing starts when the branch opened its screen itself, when there is no presenter, or
        // when the presenter returned null.
        intent ?: return
        startActivity(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The presenter is created before the view, so onViewCreated, onResume and onHiddenChanged
        // find it ready.
        presenter = TabMinePresenter(this)
    }

    /*
    * 初始化
    */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Listeners need the inflated views, so they are bound here and not in onCreate.
        bindClickListeners()
        presenter?.start()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Only the change back to shown triggers a refresh; hiding does nothing.
        if (!hidden) {
            presenter?.refresh()
        }
    }

    override fun onResume() {
        super.onResume()
        // Counts reload on every resume, not only the first.
        presenter?.loadRelationCount()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = inflater.inflate(R.layout.main_fragment_tab_mine, container, false)

    override fun onDestroy() {
        // The presenter is torn down before the base class finishes destruction.
        presenter?.destroy()
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    fun setAvatar(url: String?, genderType: Int) {
        // The load is skipped when the avatar view is not available.
        iv_avatar?.let {
            Glide.with(this).load(url).placeholder(R.color.zennerel_color_c9).error(R.color.zennerel_color_c9).apply(avatarOptions).into(it)
        }
    }

    fun setUpSideBar(adapter: SideBarAdapter?) {
        recycler_sidebar.layoutManager =
                android.support.v7.widget.LinearLayoutManager(context).apply {
                    orientation = android.support.v7.widget.OrientationHelper.VERTICAL
                }
        recycler_sidebar.adapter = adapter
    }

    fun setSettingTipsVisible(show: Boolean) {
        if ((show)) {
            v_setting_tips?.visibility = View.VISIBLE
        } else {
            v_setting_tips?.visibility = View.GONE
        }
    }

    fun setRelationCounts(model: RelationCountModel) {
        // A value of -1 leaves that label's previous text. For example, friendsCount 12 and
        // followersCount -1 show "12" for friends and leave the fans label unchanged.
        if (model.friendsCount != -1) {
            tv_friends_number.text = model.friendsCount.toString()
        }
        if (model.followeesCount != -1) {
            tv_liked_number.text = model.followeesCount.toString()
        }
        if (model.followersCount != -1) {
            tv_fans_number.text = model.followersCount.toString()
        }
        if (model.chatRoomsCount != -1) {
            tv_group_number.text = model.chatRoomsCount.toString()
        }
    }

    companion object {
        fun create(): TabMineFragment {
            return TabMineFragment()
        }
    }
}
