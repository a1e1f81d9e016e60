/*
 * Base fragment that sends toast and loading requests to a hosting BaseWebActivity, shows dialog
 * fragments through its child fragment manager, and passes permission results on to its children.
 * The helpers use a safe cast on the activity, so they do nothing when the host is another type or
 * the fragment is detached. The private view cache is emptied in onDestroyView.
 */
package me.zennerel.common.base

import android.annotation.SuppressLint
import android.support.v4.app.DialogFragment
import android.support.v4.app.Fragment
import android.view.View
import app.base.BaseWebActivity
import app.base.ItemMarker

open class BaseFragment : Fragment(), ItemMarker {

    private var viewCache: HashMap<Int, View>? = null

    fun showDialog(dialog: DialogFragment?, tag: String) {
        // A null dialog is skipped. The dialog is added to the child manager, which ties it to
        // this fragment's lifecycle; commit() throws if it is called after the state has been
        // saved.
        if (dialog != null) {
            val fragmentManager = childFragmentManager
            val ft = fragmentManager.beginTransaction()
            ft.add(dialog, tag)
            ft.commit()
        }
    }

    fun showToast(text: String) {
        val baseActivity = activity as? BaseWebActivity
        baseActivity?.showToastText(text)
    }

    fun showToastRes(resId: Int) {
        val baseActivity = activity as? BaseWebActivity
        baseActivity?.showToast(resId)
    }

    fun hideLoading() {
        val activity = activity as? BaseWebActivity
        activity?.dismissLoading()
    }

    open fun showLoading() {
        val activity = activity as? BaseWebActivity
        activity?.showLoading(false)
    }

    @SuppressLint("RestrictedApi")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>,
                                            grantResults: IntArray) {
        // Without this forwarding, children would not receive the results of requests they
        // started, so each child gets them here.
        childFragmentManager.fragments.forEach {
            it.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    open fun getSwitcherTag(viewId: Int, index: Int): String {
        // Builds the tag FragmentPagerAdapter gives its pages, for use with findFragmentByTag; for
        // example, viewId 42 and index 1 give "android:switcher:42:1".
        return "android:switcher:$viewId:$index"
    }

    /** The fragment's view; throws before onCreateView or after onDestroyView. */
    fun requireView(): View = view ?: throw IllegalStateException("Fragment $this did not return a View from onCreateView() or this was called before onCreateView().")

    open fun clearViewCache() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Runs after super, so the cache is empty before any new view is created.
        clearViewCache()
    }
}
