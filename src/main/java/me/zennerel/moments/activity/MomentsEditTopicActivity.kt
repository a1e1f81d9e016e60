/*
 * Runs the screen where the user enters a moment topic. The screen has a text field, a list of
 * topics from the presenter laid out in a flow, and a submit action that sends the field's text to
 * the presenter. FeatureSwitch picks between two submit modes. When isDisabled() is false, an
 * options menu submits, and its first item is enabled only while the field holds text. When it is
 * true, the iv_confirm view submits, and each edit filters the topics. Leaving through back or
 * toolbar navigation passes through confirmExit, which records the text before finishing.
 */
package me.zennerel.moments.activity

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View

import app.base.BaseWebActivity
import app.ui.SpaceItemDecoration
import app.core.FeatureSwitch
import app.moments.R.id as IdResources
import app.moments.R.layout as LayoutResources
import app.res.StringIds
import app.moments.comment.TopicAdapter
import app.moments.ui.MomentsEditTopicPresenter

import kotlinx.android.synthetic.main.moments_activity_edit_topic.*

import me.zennerel.common.widget.FlowLayoutManager

class MomentsEditTopicActivity : BaseWebActivity() {

    /**
     * The presenter is built on first use without locking, because Android calls every method that
     * touches it on the main thread.
     */
    private val presenter: MomentsEditTopicPresenter by lazy(LazyThreadSafetyMode.NONE) { MomentsEditTopicPresenter(this) }
    private var spacing: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutResources.moments_activity_edit_topic)
        initViews()
        // Runs after initViews, so the views and listeners exist before the presenter reads its
        // intent.
        presenter.readIntent()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.dispose()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (!FeatureSwitch.isDisabled()) {
            menuInflater.inflate(presenter.getSubmitButtonText(), menu)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        if (!FeatureSwitch.isDisabled()) {
            // Index 0 means the inflated menu must have at least one item. invalidateOptionsMenu
            // in the text watcher re-runs this check after each edit.
            menu.getItem(0).isEnabled = et_moment_topic.length() > 0
        }
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (!FeatureSwitch.isDisabled()) {
            // Both menu ids submit the same text. Returning true marks the click as handled.
            if (item.itemId == IdResources.menu_complete || item.itemId == IdResources.menu_next) {
                presenter.submitTopic(et_moment_topic.text.toString())
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        confirmExit()
    }

    private fun initViews() {
        if (!FeatureSwitch.isDisabled()) {
            line.visibility = View.VISIBLE
        }
        // Converts 30dp to pixels, truncating the result. At density 2.0 this gives 60, and
        // normalSpacing is 30.
        spacing = (30 * resources.displayMetrics.density).toInt()
        val normalSpacing = spacing / 2
        setTitle(StringIds.moments_topic_title)
        toolbar.setNavigationOnClickListener { confirmExit() }
        tv_refresh_topic.setOnClickListener({ presenter.loadTopics() })
        iv_refresh_topic.setOnClickListener({ presenter.loadTopics() })
        et_moment_topic.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // The first branch is the inline-confirm mode. It enables iv_confirm only while
                // the field has text and filters the topic list by the current text.
                if (FeatureSwitch.isDisabled()) {
                    iv_confirm.setEnabled(et_moment_topic.length() > 0)
                    presenter.filterTopics(s.toString())
                } else invalidateOptionsMenu()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

        })
        iv_confirm.setOnClickListener { presenter.submitTopic(et_moment_topic.text.toString()) }
    }

    fun setTopic(topic: String) {
        et_moment_topic.setText(topic)
        // Places the caret at the end of the new text, or at 0 if the text is null.
        et_moment_topic.setSelection(et_moment_topic.text?.length ?: 0)
    }

    fun setSelectedLabelsAdapter(adapter: TopicAdapter?) {
        val flow = FlowLayoutManager()
        // A 7.5dp unit doubled to 15dp for two sides. At density 3.0, 7.5 × 3 = 22.5 truncates to
        // 22, so each side gets 44px.
        val spacing = (7.5f * resources.displayMetrics.density).toInt()
        rcv_moments_topics.addItemDecoration(SpaceItemDecoration(0, 0, spacing * 2, spacing * 2))
        rcv_moments_topics.layoutManager = flow
        rcv_moments_topics.adapter = adapter
    }

    private fun confirmExit() {
        // The dialog opens only when the field is non-empty and the presenter reports the text as
        // changed. An empty field exits at once.
        if (et_moment_topic.length() != 0 && presenter.isTopicChanged(et_moment_topic.text.toString())) {
            // The negative button records the text and finishes. The positive button has no
            // listener, so it only closes the dialog and the user stays on the screen.
            android.app.AlertDialog.Builder(this@MomentsEditTopicActivity).setTitle("\u63d0\u793a").setMessage("\u9000\u51fa\u6b64\u6b21\u7f16\u8f91\uff1f").setNegativeButton("\u9000\u51fa", object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    presenter.trackExpressFeed(et_moment_topic.text.toString())
                    this@MomentsEditTopicActivity.finish()
                }
            }).setPositiveButton("\u53d6\u6d88", null).create().show()
        } else {
            // The exit path without a prompt records the text the same way before finishing.
            presenter.trackExpressFeed(et_moment_topic.text.toString())
            this.finish()
        }
    }

    companion object {
    }
}
