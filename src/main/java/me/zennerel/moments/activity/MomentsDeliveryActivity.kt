/*
 * Shows the list of moment messages and passes every user action to a MomentsDeliveryPresenter.
 * The presenter in turn calls the public methods here to toggle the empty view, top notification,
 * refresh spinner and unread badge. onCreate must set the layout before creating the presenter and
 * calling initView, since the synthetic view properties need the inflated layout. setUpSwipe wires
 * pull-to-refresh to newer messages and scrolling to the end to older ones.
 */
package me.zennerel.moments.activity

import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

import com.alibaba.android.arouter.facade.annotation.Route

import app.core.FeatureSwitch
import app.base.BaseWebActivity
import app.moments.R.color as ColorResources
import app.moments.R.id as IdResources
import app.moments.R.layout as LayoutResources
import app.res.StringIds
import app.moments.comment.MomentDeliveryAdapter
import app.moments.ui.MomentsDeliveryPresenter

import kotlinx.android.synthetic.main.moments_activity_delivery.*

import me.zennerel.core.model.moments.MomentMessage

@Route(path = "/moments/MomentsDeliveryActivity")
class MomentsDeliveryActivity : BaseWebActivity(), View.OnClickListener {

    private val layoutManager = LinearLayoutManager(this)
    lateinit var presenter: MomentsDeliveryPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutResources.moments_activity_delivery)
        presenter = MomentsDeliveryPresenter(this)
        presenter.setupView()
        initView()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.onDestroy()
    }

    fun setUpSwipe(adapter: MomentDeliveryAdapter) {
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL)
        swipe_table_layout.setColorSchemeResources(ColorResources.schemeColor1, ColorResources.schemeColor2,
                ColorResources.schemeColor3, ColorResources.schemeColor4)
        swipe_table_layout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                presenter.loadLatestMessages()
            }
        })

        rlv_emotion_delivery.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Older messages load only once scrolling stops with the last adapter item visible
                // and the presenter allows more; e.g. with 20 items, position 19 must be the last
                // visible one.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (presenter.canLoadMore() && layoutManager.findLastVisibleItemPosition() == adapter.itemCount - 1) {
                        presenter.loadOlderMessages()
                    }
                }
            }
        })
        rlv_emotion_delivery.setLayoutManager(layoutManager)
        rlv_emotion_delivery.setAdapter(adapter)
    }

    fun initView() {
        setTitle(StringIds.moments_delivery_title)
        iv_settings.setVisibility(View.GONE)
        tv_settings.setVisibility(View.VISIBLE)
        ll_navigation.setOnClickListener(this)
        tv_settings.setOnClickListener(this)
        tv_top_notification.setOnClickListener(this)
    }

    fun showEmptyView() {
        // The switch decides whether the text or the image variant of the empty state is used; the
        // other one is never touched.
        if (FeatureSwitch.isDisabled()) {
            tv_empty.setVisibility(View.VISIBLE)
        } else {
            iv_empty.setVisibility(View.VISIBLE)
        }
    }

    fun hideEmptyView() {
        if (FeatureSwitch.isDisabled()) {
            tv_empty.setVisibility(View.GONE)
        } else {
            iv_empty.setVisibility(View.GONE)
        }
    }

    /**
     * The dialog lists delete and cancel; only the first item asks the presenter to delete the
     * message at that position.
     */
    fun showDeleteDialog(emotionMessage: MomentMessage, position: Int) {
        AlertDialog.Builder(this)
                .setTitle("操作")
                .setItems(arrayOf("删除", "取消")) { dialog, which ->
                    if (which == 0) {
                        presenter.deleteMessage(emotionMessage, position)
                    }
                }.create().show()
    }

    fun showTopNotification(content: String) {
        tv_top_notification.setText(content)
        tv_top_notification.setVisibility(View.VISIBLE)
    }

    fun hideTopNotification() {
        tv_top_notification.setVisibility(View.GONE)
    }

    /**
     * The navigation button also ends up here, so both ways out clear the new-message flag before
     * the activity finishes.
     */
    override fun onBackPressed() {
        presenter.clearNewMessageFlag()
        finish()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            IdResources.ll_navigation -> onBackPressed()
            IdResources.tv_settings -> {
                // Messages are cleared only after confirmation; the negative button has no
                // listener and just dismisses the dialog.
                AlertDialog.Builder(this).setMessage("是否清空所有消息")
                        .setNegativeButton("取消", null).setPositiveButton("确定",
                                { dialogInterface: DialogInterface, i: Int ->
                                    presenter.clearMessages()
                                }).create().show()
            }
            // Tapping the top notification has the presenter reload the messages.
            IdResources.tv_top_notification -> presenter.reloadMessages()
        }
    }

    fun startRefresh() {
        // Nothing happens if the synthetic property returns null.
        swipe_table_layout?.let {
            it.isRefreshing = true
        }
    }

    fun stopRefresh() {
        swipe_table_layout?.let {
            it.isRefreshing = false
        }
    }

    fun setUnreadCount(count: Long) {
        // Zero or less hides the badge, 1 to 99 shows the number, and anything above shows the
        // limit string; e.g. 42 shows "42", while 150 shows the limit text.
        if (count <= 0) {
            tv_unread_message.setVisibility(View.GONE)
        } else if (count <= 99) {
            tv_unread_message.setVisibility(View.VISIBLE)
            tv_unread_message.setText(count.toString())
        } else if (count > 99) {
            tv_unread_message.setVisibility(View.VISIBLE)
            tv_unread_message.setText(StringIds.moments_delivery_unread_limit)
        }
    }

    override fun hasToolbar(): Boolean {
        return false
    }
}
