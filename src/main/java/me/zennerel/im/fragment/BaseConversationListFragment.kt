/*
 * Base conversation-list fragment whose hooks do nothing by default and whose view cache is
 * emptied when the view is destroyed.
 */
package me.zennerel.im.fragment

import android.view.View
import me.zennerel.common.base.BaseFragment

/**
 * 会话列表界面基础类
 */
open class BaseConversationListFragment : BaseFragment() {

    var cachedViews: HashMap<Int, View>? = null

    /**
     * 初始化数据：由子类进行实现
     */
    open fun initData() {}

    /**
     * 释放资源：需要子类实现
     */
    open fun releaseResources() {}

    override fun clearViewCache() {
        cachedViews?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Runs after super.onDestroyView; a null map is skipped.
        clearViewCache()
    }

}
