/*
 * Shows a full-screen dialog listing banned words, whose keyword field hands off to LiveActivity
 * instead of taking input here. onViewCreated installs that focus handoff and asks the lazily
 * built presenter to set up the view, and setUpView wires a given BannedWordAdapter into the list.
 * Tapping the backdrop or pressing back slides the keyword container down before dismissing, and
 * onDestroy disposes the presenter.
 */
package me.zennerel.live.fragment

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.widget.AppCompatEditText
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import app.base.ItemMarker
import me.obvenia.peiwo.R.layout as LayoutIds
import me.obvenia.peiwo.R.style as StyleIds
import app.drawable.ViewIds
import me.zennerel.live.activity.LiveActivity
import live.adapter.BannedWordAdapter
import app.live.presenter.LiveBanWordsPresenter

class LiveBanWordsDialogFragment : DialogFragment(), ItemMarker {

    /**
     * NONE skips synchronization, so the presenter must only be touched on the main thread;
     * onDestroy creates it if nothing accessed it earlier.
     */
    private val presenter by lazy(LazyThreadSafetyMode.NONE) {
        LiveBanWordsPresenter(this)
    }

    companion object {
        /**
         * Packs liveId and the current words into the arguments.
         */
        fun newInstance(liveId: String?, banWords: ArrayList<String>): LiveBanWordsDialogFragment {
            return LiveBanWordsDialogFragment().apply {
                arguments = Bundle().apply {
                    putString("liveId", liveId)
                    putStringArrayList("banWords", banWords)
                }
            }
        }
    }

    private fun setupFocusListener() {
        // When the field gains focus, this list closes and closeLiveActivity calls
        // showBanWordsInput on the host, so no typing happens in this dialog.
        view!!.findViewById<AppCompatEditText>(ViewIds.et_blocked_keyword)?.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                dismiss()
                closeLiveActivity()
            }
        }
    }

    private fun animateOutLayout() {
        val showAddBlockedKeywordContainer = view!!.findViewById<LinearLayout>(ViewIds.ll_blocked_keyword_container)
        // Slides the container down by its own measured height and dismisses only when the
        // animation ends; if the container is missing, nothing happens and the dialog stays open.
        showAddBlockedKeywordContainer?.animate()?.translationY(showAddBlockedKeywordContainer.measuredHeight.toFloat())
                ?.setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        dismiss()
                    }
                })
    }

    /**
     * Does nothing when the host is not a LiveActivity.
     */
    private fun closeLiveActivity() {
        (activity as? LiveActivity)?.showBanWordsInput()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, StyleIds.AnimDialogLoading_LiveDialogStyle)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(LayoutIds.live_dialog_banword_list, container, false)?.apply {
            setOnClickListener {
                animateOutLayout()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.dispose()
    }

    override fun onStart() {
        super.onStart()
        dialog.window?.setWindowAnimations(0)
        // The window fills the screen, so a tap anywhere outside the children reaches the root
        // click listener.
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        // Only the back key's ACTION_UP is consumed; returning false on ACTION_DOWN lets the
        // dialog keep tracking the press, and consuming the up event replaces the default cancel
        // with the slide-out.
        dialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (KeyEvent.ACTION_UP == event?.action) {
                    animateOutLayout()
                    return@setOnKeyListener true
                }
            }
            return@setOnKeyListener false
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupFocusListener()
        presenter.setupView()


    }

    fun setUpView(bannedWordAdapter : BannedWordAdapter) {
        // Builds a vertical list with a fixed size, so adapter changes do not re-measure the
        // RecyclerView itself.
        view!!.findViewById<RecyclerView>(ViewIds.rlv_live_blocked_keyword).setHasFixedSize(true)
        val linearLayoutManager = LinearLayoutManager(context)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        view!!.findViewById<RecyclerView>(ViewIds.rlv_live_blocked_keyword).layoutManager = linearLayoutManager
        view!!.findViewById<RecyclerView>(ViewIds.rlv_live_blocked_keyword).adapter = bannedWordAdapter

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }



    fun resetState() {

    }
}
