/*
 * Base dialog fragment that sends toast and loading-indicator requests to the hosting activity
 * when that activity is a BaseWebActivity, and passes permission results down to child fragments.
 * Every helper reaches the host through a safe cast, so a call made while detached, or from inside
 * another activity type, does nothing. A private view cache is emptied each time the view is
 * destroyed.
 */
package me.zennerel.common.base

import android.annotation.SuppressLint
import android.app.Dialog
import android.support.v4.app.DialogFragment
import android.view.View
import app.base.BaseWebActivity
import app.base.ItemMarker

open class BaseDialogFragment : DialogFragment(), ItemMarker {

    private var viewCache: HashMap<Int, View>? = null

    /**
     * Does nothing when the fragment has no activity or the host is not a BaseWebActivity; the
     * same holds for the other three helpers.
     */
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

    fun showLoading() {
        val activity = activity as? BaseWebActivity
        activity?.showLoading(false)
    }

    @SuppressLint("RestrictedApi")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>,
                                            grantResults: IntArray) {
        // Hands the result to each child fragment in the order the child manager lists them, so a
        // request started by a nested fragment reaches it.
        childFragmentManager.fragments.forEach {
            it.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Open hook around dismiss() that subclasses may override.
     */
    open fun dismissDialog() {
        dismiss()
    }

    /**
     * The view made by onCreateView; throws when there is none (as the later Fragment API does).
     */
    fun requireView(): View = view ?: throw IllegalStateException("Fragment $this did not return a View from onCreateView() or this was called before onCreateView().")

    /**
     * The dialog of this fragment; throws when there is none (as the later DialogFragment API does).
     */
    fun requireDialog(): Dialog = dialog ?: throw IllegalStateException("DialogFragment $this does not have a Dialog.")

    open fun clearViewCache() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Runs after super, so the cache holds no views of the destroyed hierarchy when a new view
        // is created.
        clearViewCache()
    }
}
