/*
 * Shows the user's block list in a SwipeRefreshTableView driven by BlockListPresenter, which is
 * created in onCreate and released in onDestroy. The presenter supplies the adapter through
 * setUpView. A pull-to-refresh calls loadBlockList(true) and a load-more calls
 * loadBlockList(false). The refresh indicator is switched through startRefreshing and
 * stopRefreshing, and showBlockOptions turns a chosen entry into an unblockUser call.
 */
package me.obvenia.peiwo.setting.activity

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import app.base.BaseWebActivity
import keep.peiwo.peiwo.R
import kotlinx.android.synthetic.main.activity_block_list.*
import adapter2.BlockListAdapter
import app.account.bind.BlockListPresenter
import me.zennerel.common.widget.SwipeRefreshTableView
import me.zennerel.core.model.userInfo.BlockModel

class BlockListActivity : BaseWebActivity() {
    private var presenter: BlockListPresenter? = null

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_block_list)
        setTitle(R.string.title_block_list)
        presenter = BlockListPresenter(this)
    }

    override fun onDestroy() {
        presenter?.onDestroy()
        super.onDestroy()
    }

    fun setUpView(adapter: BlockListAdapter) {
        // Every view access uses ?., so these calls do nothing if the synthetic view lookup yields
        // null.
        table_view_block_list?.setAdapter(adapter)
        table_view_block_list?.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                presenter?.loadBlockList(true)
            }
        })
        table_view_block_list?.setOnLoadMoreListener(object : SwipeRefreshTableView.OnLoadMoreListener {
            override fun onLoadMore() {
                presenter?.loadBlockList(false)
            }
        })
    }

    /**
     * Only item index 0 triggers unblockUser. Index 1 and back presses just close the dialog, and
     * the row position is passed along with the model.
     */
    fun showBlockOptions(model: BlockModel, position: Int) {
        AlertDialog.Builder(this).setTitle("选择操作").setItems(arrayOf("解除黑名单", "取消"),
                DialogInterface.OnClickListener { _, which ->
                    if (which == 0) {
                        presenter?.unblockUser(model, position)
                    }
                }).create().show()
    }

    fun startRefreshing() {
        table_view_block_list?.setRefreshing(true)
    }

    fun stopRefreshing() {
        table_view_block_list?.setRefreshing(false)
    }
}
