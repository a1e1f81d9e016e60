/*
 * Shows one user's moments list and hands loading, reporting and deleting to a
 * MomentsFeedPresenter, which calls back into the public show and setup methods. The presenter is
 * built in onCreate from the arguments, binds its adapter in onViewCreated, and is detached in
 * onDestroyView. Each onResume subscribes to the post button and gives that subscription to the
 * presenter, and onPause clears it, so the two must stay paired. Dialog fields are kept so that an
 * open menu is dismissed before a new one replaces it.
 */
package me.zennerel.user.userinfo.fragment

import android.support.v7.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.jakewharton.rxbinding2.view.RxView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.user_fragment_moments.*
import app.core.FeatureSwitch
import app.activitystack.navigate
import app.util.UiUtils
import me.zennerel.common.base.BaseFragment
import me.zennerel.common.fragment.CustomReasonDialogFragment
import me.zennerel.common.fragment.MomentsDissDialogFragment
import me.zennerel.common.widget.SwipeRefreshTableView
import me.zennerel.core.model.moments.Moment
import me.zennerel.user.R
import app.user.profile.adapter.MomentsAdapter
import app.buddy.list.MomentsFeedPresenter

class MomentsUserFragment : BaseFragment() {

    companion object {
        /**
         * The bundle keys must match the ones onCreate reads, or the fragment falls back to
         * defaults.
         */
        fun newInstance(userId: Int, isSelf: Boolean): MomentsUserFragment {
            val momentsUserFragment = MomentsUserFragment()
            val bundle = Bundle()
            bundle.putInt("userId", userId)
            bundle.putBoolean("isSelf", isSelf)
            momentsUserFragment.arguments = bundle
            return momentsUserFragment
        }
    }

    var isSelf = false
    /**
     * Stays null when the fragment has no arguments, and every call goes through a safe call, so
     * the screen then does nothing.
     */
    var presenter: MomentsFeedPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing "userId" key gives 0 from getInt.
        arguments?.let {
            val userId = it.getInt("userId")
            isSelf = arguments?.getBoolean("isSelf") ?: false
            presenter = MomentsFeedPresenter(this, userId)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.user_fragment_moments, container, false)
    }

    override fun onDestroyView() {
        presenter?.detach()
        super.onDestroyView()
    }

    override fun onPause() {
        // A null presenter yields null, not false, so the reset is skipped as well.
        if (presenter?.isDetailOpening() == false) presenter?.resetFeedState()
        // Removes the click subscription added in onResume, so resuming again does not stack a
        // second listener.
        presenter?.clearDisposables()
        super.onPause()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        presenter?.bindAdapter()
        // Extra bottom padding of 70dp is applied only when viewing another user's moments.
        if (!isSelf) fl_user_moments.setPadding(0, 0, 0, UiUtils.dpToPx(context, 70f))
    }

    override fun onResume() {
        super.onResume()
        // throttleFirst drops taps within one second of the first one, so taps at 0 ms and 400 ms
        // open the post screen once.
        var disposable = RxView.clicks(moments_post)
                .throttleFirst(1L, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<Any> {
                    openPostActivity()
                })
        presenter?.addDisposable(disposable)
    }

    /**
     * A pull-to-refresh requests a reload with true, and reaching the end requests the next page
     * with false.
     */
    fun setupView(adapter: MomentsAdapter) {
        rcv_user_moments.setAdapter(adapter)
        rcv_user_moments.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                presenter?.loadMoments(true)
            }
        })

        rcv_user_moments.setOnLoadMoreListener(object : SwipeRefreshTableView.OnLoadMoreListener {
            override fun onLoadMore() {
                presenter?.loadMoments(false)
            }
        })
    }

    fun showTimeline() {
        v_timeline.visibility = View.VISIBLE
        tv_empty_tips.visibility = View.GONE
        moments_post.visibility = View.GONE
    }

    /**
     * The parameter shadows the isSelf field, so the caller decides which text appears.
     */
    fun showEmptyState(isSelf: Boolean) {
        tv_empty_tips.visibility = View.VISIBLE
        v_timeline.visibility = View.GONE
        if (isSelf) {
            tv_empty_tips.text = "有小事的人会有更多人喜欢～"
            // The post button appears only for the user's own profile and only while
            // FeatureSwitch.isDisabled() returns true.
            if (FeatureSwitch.isDisabled())
                moments_post.visibility = View.VISIBLE
        } else {
            tv_empty_tips.setText("此人还没发布过小事")
        }
    }

    fun showRefreshing() {
        rcv_user_moments.isRefreshing = true
    }

    fun hideRefreshing() {
        rcv_user_moments.isRefreshing = false
    }

    fun scrollToTop() {
        rcv_user_moments.recyclerView.layoutManager?.scrollToPosition(0)
    }

    var dissDialog: MomentsDissDialogFragment? = null
    fun showDissDialog(position: Int, momentId: String, moment: Moment) {
        // The old dialog is dismissed even when no reasons are available, in which case nothing
        // new is shown.
        if (dissDialog?.isVisible == true) dissDialog?.dismiss()
        presenter?.getReportReasons()?.let {
            dissDialog = MomentsDissDialogFragment.newInstance(it)
            dissDialog?.setOnDissTypeChangedListener { perTypeId, allow ->
                if (perTypeId == 1 && allow) {
                    showCustomReasonDialog(position, momentId, moment)
                } else {
                    presenter?.reportMoment(position, momentId, moment, perTypeId, allow, null)
                }
            }
            showDialog(dissDialog, "momentsDissDialog")
        }
    }

    var selfDialog: AlertDialog? = null
    var otherDialog: AlertDialog? = null
    fun showMomentMenu(moment: Moment, position: Int) {
        // Owners get a delete entry and others get a diss entry, with index 0 as the action and
        // index 1 as cancel.
        if (moment.isOwner) {
            if (selfDialog?.isShowing == true) selfDialog?.dismiss()
            // If the fragment has no context, return leaves the whole method, and the previous
            // dialog stays dismissed.
            selfDialog = AlertDialog.Builder(context ?: return)
                    .setItems(arrayOf("删除情绪", "取消"), object : DialogInterface.OnClickListener {
                        override fun onClick(di: DialogInterface?, i: Int) {
                            if (i == 0) {
                                presenter?.deleteMoment(moment.momentId, position)
                            } else {
                                selfDialog?.dismiss()
                            }
                        }
                    })
                            .create()
            selfDialog?.show()
        } else {
            if (otherDialog?.isShowing == true) otherDialog?.dismiss()
            otherDialog = AlertDialog.Builder(context ?: return)
                    .setItems(arrayOf("Diss", "取消"), object : DialogInterface.OnClickListener {
                        override fun onClick(di: DialogInterface?, i: Int) {
                            if (i == 0) {
                                showDissDialog(position, moment.momentId, moment)
                            } else {
                                otherDialog?.dismiss()
                            }
                        }
                    })
                            .create()
            otherDialog?.show()
        }
    }

    fun showCustomReasonDialog(position: Int, momentId: String, moment: Moment) {
        val dialog = CustomReasonDialogFragment.newInstance();
        dialog.setOnDissTypeChangedListener { content: String ->
            presenter?.reportMoment(position, momentId, moment, 1, true, content)
        }
        showDialog(dialog, "custom")
    }

    fun openPostActivity() {
        activity?.let {
            // Navigation happens only while the fragment is attached to an activity.
            it.navigate("/moments/MomentsPostActivity")
        }
    }
}
