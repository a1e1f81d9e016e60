package app.buddy.list

import android.app.Activity
import android.content.Intent
import android.text.TextUtils
import app.api.ApiClient
import app.base.BasePresenter
import app.event.JsonRxTransformers
import app.net.observer.impl.ToastErrorObserver
import app.user.profile.adapter.TagListAdapter
import io.reactivex.disposables.Disposable
import me.zennerel.user.userinfo.activity.AddTagsActivity
import me.zennerel.user.userinfo.model.Tag
import org.json.JSONObject

class AddTagsPresenter(activity: AddTagsActivity) : BasePresenter<AddTagsActivity>(activity) {
    var tagList = ArrayList<Tag>()
    /**
     * Tags passed in through the intent; each entry that matches a fetched tag is blanked to an
     * empty string during the merge.
     */
    private var initialTags: Array<String> = arrayOf()
    private var selectedTags = ArrayList<Tag>()
    var maxCount = 10
        private set
    /**
     * The adapter holds this same tagList instance, so every change to the list is followed by
     * notifyDataSetChanged.
     */
    private val adapter = TagListAdapter(activity, tagList) { toggleTag(it) }

    /**
     * Order matters: the view gets the adapter first, the intent tags are read before the selected
     * tags are shown, and the fetch comes last because its response is merged with the intent
     * tags.
     */
    fun initData() {
        view?.setUpView(adapter)
        readIntentTags()
        refreshViews()
        fetchTags()
    }

    // 检查标签是否存在
    fun containsTag(tagContent: String): Boolean {
        tagList.forEach {
            if (it.tagContent == tagContent) return true
        }
        return false
    }

    // 通知界面并刷新标签列表
    fun addNewTag() {
        view?.apply {
            addNewTag()
        }
        adapter.notifyDataSetChanged()
    }

    // 自定义添加一个标签
    fun addCustomTag(tagContent: String) {
        // A custom tag is selected at once and put first, in both the selection and the displayed
        // list.
        val tag = Tag(tagContent, true)
        selectedTags.add(tag)
        tagList.add(0, tag)
        adapter.notifyDataSetChanged()
        view?.showSelectedTags(selectedTags)
    }

    // 切换标签的选中状态
    private fun toggleTag(tag: Tag) {
        if (!tag.isSelected) {
            // The limit is checked only when selecting; deselecting always succeeds.
            if (isSelectionFull()) {
                view?.showToastText("最多添加${maxCount}个")
                return
            }
            tag.isSelected = true
            selectedTags.add(tag)
        } else {
            // Removal matches on tag content, not identity, because tags read from the intent are
            // separate objects from the ones in tagList, and every entry with that content is
            // removed.
            val iterator = selectedTags.iterator()
            while (iterator.hasNext()) {
                if (iterator.next().tagContent == tag.tagContent) {
                    iterator.remove()
                }
            }
            tag.isSelected = false
        }
        view?.showSelectedTags(selectedTags)
        adapter.notifyDataSetChanged()
    }

    // 获取tag列表
    private fun fetchTags() {
        ApiClient.apiService.fetchUserTags()
                .compose(JsonRxTransformers.scheduledJsonTransformer())
                .subscribe(object : ToastErrorObserver<JSONObject>() {
                    override fun onSubscribe(d: Disposable) {
                        // The subscription is kept in the presenter's disposables.
                        disposables.add(d)
                    }

                    override fun onNext(o: JSONObject) {
                        val json = o.optJSONArray("tags")
                        // Each response replaces the whole list, so the merge must run again
                        // afterwards to restore the selection.
                        tagList.clear()
                        val size = json.length()
                        for (i in 0 until size) {
                            val tag = Tag(json.optString(i), false)
                            tagList.add(tag)
                        }
                        mergeInitialTags()
                        adapter.notifyDataSetChanged()
                    }

                    override fun getDefaultMessage(): String {
                        return "网络请求失败"
                    }
                })
    }

    // 是否已达到选择上限
    fun isSelectionFull(): Boolean {
        var count = 0
        val tagSize = tagList.size
        for (i in 0 until tagSize) {
            if (tagList[i].isSelected) {
                count++
            }
        }
        // The count comes from the isSelected flags in tagList, not from selectedTags.
        return count >= maxCount
    }

    // 合并初始标签数据
    private fun mergeInitialTags() {
        if (initialTags.isEmpty()) return
        for (i in 0 until tagList.size) {
            for (j in 0 until initialTags.size) {
                if (tagList[i].tagContent == initialTags[j]) {
                    tagList[i].isSelected = true
                    initialTags[j] = ""
                    break
                }
            }
        }
        // 其他没有存在的添加到第一个
        for (i in initialTags.size - 1 downTo 0) {
            if (!TextUtils.isEmpty(initialTags[i])) {
                tagList.add(0, Tag(initialTags[i], true))
            }
        }
    }

    // 刷新界面
    private fun refreshViews() {
        view?.showSelectedTags(selectedTags)
        view?.initEditText()
        view?.initSubmitButton()
    }

    /** 读取Intent数据 */
    private fun readIntentTags() {
        view?.apply {
            val tags = intent.getStringExtra("tags")
            if (!TextUtils.isEmpty(tags)) {
                // Trailing empty pieces are dropped, so "a,b," becomes [a, b]; an empty piece in
                // the middle, as in "a,,b", is kept but skipped below.
                initialTags = tags.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                for (i in initialTags.indices) {
                    if (!TextUtils.isEmpty(initialTags[i]))
                        selectedTags.add(Tag(initialTags[i], true))
                }
            }
        }
    }

    /** 回传数据 */
    fun finishWithResult() {
        // Tags are joined with commas in selection order, so [a, b] becomes "a,b"; with no
        // selection the result is an empty string.
        val buf = StringBuffer()
        for (i in 0 until selectedTags.size) {
            if (buf.isNotEmpty()) {
                buf.append(",")
            }
            buf.append(selectedTags[i].tagContent)
        }
        val intent = Intent()
        intent.putExtra("tags", buf.toString())
        // This sets the activity result on the view but does not close the activity.
        view?.setResult(Activity.RESULT_OK, intent)
    }
}
