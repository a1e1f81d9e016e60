/*
 * Drives the screen where the user picks or types a topic for a moment. readIntent loads the
 * caller's extras into shared state, shows the text, attaches the topic list and fetches it.
 * Tapping a topic in the adapter runs applyTopic, which overwrites topicId and topicContent.
 * submitTopic then either hands the text back to the caller (source 1) or forwards it to
 * MomentsPostActivity. In both cases the id is sent only while the text still equals topicContent.
 * trackExpressFeed reports an analytics event that classifies the submitted text.
 */
package app.moments.ui

import android.content.Intent
import app.api.ApiClient
import app.base.BasePresenter
import app.core.AppState
import app.event.JsonRxTransformers
import app.moments.comment.TopicAdapter
import app.net.observer.impl.PwErrorObserver
import app.res.LayoutIds
import app.res.MomentsSettings
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import io.reactivex.disposables.Disposable
import me.zennerel.core.model.PwError
import me.zennerel.core.model.moments.MomentsTopic
import me.zennerel.core.model.moments.MomentsTopicsModel
import me.zennerel.moments.activity.MomentsEditTopicActivity
import me.zennerel.moments.activity.MomentsPostActivity
import org.json.JSONObject
import java.util.regex.Pattern

class MomentsEditTopicPresenter(activity: MomentsEditTopicActivity) :
    BasePresenter<MomentsEditTopicActivity>(activity) {
    /**
     * Built in init with a callback into applyTopic; readIntent hands it to the view and
     * loadTopics fills it.
     */
    lateinit var topicsAdapter: TopicAdapter
    /**
     * -1 means no topic is chosen; set from the intent or by a tapped topic.
     */
    var topicId = -1
    var topicContent = ""
    /**
     * The text the screen was opened with, before any default is substituted; submitTopic compares
     * against it to choose the result code.
     */
    var originalContent = ""
    var isAnonymous = false
    /**
     * The "from" extra: 1 returns the result to the caller, and any other value forwards to
     * MomentsPostActivity.
     */
    var source = -1
    val defaultTopicText: String = MomentsSettings.defaultTopic

    init {
        // view!! throws if the presenter is built without a view.
        topicsAdapter = TopicAdapter(view!!) { topic ->
            applyTopic(topic)
        }
    }

    fun submitTopic(content: String?) {
        // The character class also contains '+', so input made only of whitespace and plus signs
        // is rejected as empty, not just blank input.
        val pattern = Pattern.compile("[\\s+\t\r\n]+")
        val matcher = pattern.matcher(content?.trim() ?: "")
        if (matcher.replaceAll("").isEmpty()) {
            view?.showToastText("\u60c5\u7eea\u6807\u9898\u4e0d\u53ef\u4e3a\u7a7a")
            return
        }
        if (source == 1) {
            val intent = Intent()
            intent.putExtra("topic_content", content)
            // Pick topic 7 and submit its text unchanged, and the id goes along; edit one
            // character and only the text is sent.
            if (topicId != -1 && topicContent == content) {
                intent.putExtra("topic_id", topicId)
            }
            // 0 and -1 are Android's RESULT_CANCELED and RESULT_OK, so the caller sees OK only
            // when the text differs from what it passed in.
            if (content == originalContent) {
                view?.setResult(0, intent)
            } else {
                view?.setResult(-1, intent)
            }
            view?.finish()
        } else view?.run {
            val intent = Intent()
            intent.putExtra("topic_content", content)
            if (topicId != -1 && topicContent == content) {
                intent.putExtra("topic_id", topicId)
            }
            intent.setClass(this, MomentsPostActivity::class.java)
            startActivity(intent)
            finish()
        }
    }

    fun filterTopics(topic: String) {
        topicsAdapter.selectTopic(topic)
    }

    /**
     * Always false when returning to a caller; otherwise true when the text differs from the
     * current topic.
     */
    fun isTopicChanged(text: String?): Boolean {
        return topicContent != text && source != 1
    }

    /**
     * Returns a resource id: the "next" label when forwarding, "complete" when returning to the
     * caller.
     */
    fun getSubmitButtonText(): Int {
        return if (source != 1) {
            LayoutIds.moments_next
        } else LayoutIds.moments_complete
    }

    fun loadTopics() {
        ApiClient.apiService.fetchMomentTopics()
            .compose(JsonRxTransformers.ioToMain())
            .subscribe(object : PwErrorObserver<MomentsTopicsModel>() {
                override fun onSubscribe(d: Disposable) {
                    compositeDisposable.add(d)
                }

                override fun onNext(topicsModel: MomentsTopicsModel) {
                    topicsAdapter.setData(topicsModel.topics)
                }

                // Failures leave the adapter as it was, with no message.
                override fun onPwError(error: PwError) {}
            })
    }

    fun readIntent() {
        val intent = view?.intent
        // Missing extras fall back to -1 and the empty string.
        source = intent?.getIntExtra("from", -1) ?: -1
        topicId = intent?.getIntExtra("topic_id", -1) ?: -1
        topicContent = intent?.getStringExtra("topic_content") ?: ""
        originalContent = topicContent
        // Only empty incoming text is replaced. originalContent stays empty, so submitting the
        // default text counts as changed: "" != default gives setResult(-1).
        if (originalContent.isEmpty()) {
            topicContent = defaultTopicText
        }
        view?.setTopic(topicContent)
        view?.setSelectedLabelsAdapter(topicsAdapter)
        loadTopics()
    }

    /**
     * Applies the selected topic's content and id to the data model and shows to the UI.
     */
    private fun applyTopic(topic: MomentsTopic) {
        topicId = topic.topicId
        topicContent = topic.content
        view?.setTopic(topicContent)
    }

    fun trackExpressFeed(text: String) {
        // No event is sent when the screen only returns a result.
        if (source == 1) {
            return
        }
        val `object` = JSONObject()
        `object`.put("feed_id", "")
        `object`.put("source", "")
        // Default text with no positive id gives "default". Text equal to the chosen topic with a
        // positive id gives "official". Anything else, such as an edited official topic, gives
        // "user_defined".
        if (text == defaultTopicText && topicId <= 0) {
            `object`.put("topic_type", "default")
        } else if (text == topicContent && topicId > 0) {
            `object`.put("topic_type", "official")
        } else {
            `object`.put("topic_type", "user_defined")
        }
        `object`.put("topic_text", text)
        // Apart from topic_type, topic_text and is_anonymous, every field in this event is a
        // constant.
        `object`.put("has_text", false)
        `object`.put("feed_text", "")
        `object`.put("has_picture", false)
        `object`.put("picture_num", 0)
        `object`.put("has_location", false)
        `object`.put("is_anonymous", isAnonymous)
        `object`.put("has_voice", false)
        `object`.put("voice_duration", 0)
        `object`.put("has_recognition", false)
        `object`.put("recognition_type", "")
        `object`.put("recognition_text", "")
        `object`.put("operation", "bounce")
        `object`.put("bounce_page", "topic")
        SensorsDataAPI.sharedInstance(AppState.application).track("expressFeed", `object`)
    }
}
