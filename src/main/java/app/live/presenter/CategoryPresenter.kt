/*
 * Backs a dialog where the user picks a voice category for a live room. init reads the live id and
 * owner gender from the fragment arguments, creates the adapter and loads the categories for that
 * gender into it. Tapping an item stores it as the selection. confirmCategory posts the selection
 * to the server, and on success the activity's comment label is hidden and the dialog is told it
 * has hidden. Both requests are skipped while liveId is null.
 */
package app.live.presenter

import app.base.BasePresenter
import app.api.ApiClient
import app.net.observer.impl.ToastErrorObserver
import app.event.JsonRxTransformers
import live.adapter.LiveCategoryAdapter
import io.reactivex.disposables.Disposable
import me.zennerel.core.model.live.LiveCategory
import me.zennerel.core.model.live.LiveCategoryList
import me.zennerel.live.activity.LiveActivity
import me.zennerel.live.fragment.LiveCategoryDialogFragment
import org.json.JSONObject

public class CategoryPresenter(presentable: LiveCategoryDialogFragment) : BasePresenter<LiveCategoryDialogFragment>(presentable) {
    private var liveId: String? = null
    /**
     * Stays 0 until readArguments replaces it.
     */
    private var ownerGender: Int = 0
    private var categoryAdapter: LiveCategoryAdapter? = null
    private var selectedCategory: LiveCategory? = null
    /**
     * Does nothing when liveId is null. On success it calls closeLiveAndDismiss, and the
     * subscription goes into the presenter's disposables.
     */
    public fun changeCategory(voiceId: Int) {
        val apiService = ApiClient.apiService
        liveId?.let {

            apiService
                    .setLiveVoiceCategory(
                            it,
                            voiceId)
                    .compose(JsonRxTransformers.scheduledJsonTransformer())
                    .subscribe(object : ToastErrorObserver<JSONObject>() {

                        override fun onSubscribe(d: Disposable) {
                            disposables.add(d)
                        }

                        override fun onNext(json: JSONObject) {
                            closeLiveAndDismiss()
                        }
                    })
        }
    }

    public fun loadCategories() {
        val apiService = ApiClient.apiService
        liveId?.let {
            apiService
                    .fetchLiveVoiceCategories(
                            liveId = it,
                            gender = ownerGender)
                    .compose(JsonRxTransformers.ioToMain())
                    .subscribe(object : ToastErrorObserver<LiveCategoryList>() {
                        override fun onNext(categories: LiveCategoryList) {
                            categoryAdapter?.setCategories(categories.categories)
                        }

                        override fun onSubscribe(d: Disposable) {
                            disposables.add(d)
                        }
                    })
        }

    }

    /**
     * With no selection, this shows a prompt toast and sends nothing. Otherwise it posts the
     * selected category's voiceId.
     */
    public fun confirmCategory() {

        if (selectedCategory == null) {
            view?.showToast("请选择一个标签")
        }else{
            changeCategory(selectedCategory!!.voiceId)
        }
    }

    /**
     * The comment label is hidden only when the host activity is a LiveActivity. onHideFinished is
     * called in either case.
     */
    public fun closeLiveAndDismiss() {
        val activity = view?.activity
        if (activity is LiveActivity) {
            activity.hideCommentLabel()
        }
        view?.onHideFinished()
    }

    private fun readArguments() {
        liveId = view?.arguments?.getString("liveId")
        // A null view or null arguments gives 1. A Bundle without the key returns 0 from getInt.
        ownerGender = view?.arguments?.getInt("ownerGender") ?: 1

        // Dismissal is only requested: init still runs initAdapter and loadCategories after this.
        if (liveId.isNullOrEmpty()) {
            view?.dismiss()
        }
    }

    private fun initAdapter() {
        categoryAdapter = LiveCategoryAdapter(view?.activity, 0, this)
        view?.setupAdapter(categoryAdapter)
    }

    public fun init() {
        readArguments()
        initAdapter()
        loadCategories()
    }


    /**
     * Keeps the item for confirmCategory, flags it as selected and redraws the whole list.
     */
    public fun selectCategory(liveLabelModel: LiveCategory) {
        selectedCategory = liveLabelModel
        categoryAdapter?.clearSelection()
        liveLabelModel.isSelected = true
        categoryAdapter?.notifyDataSetChanged()
    }


}
