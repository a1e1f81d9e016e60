/*
 * Grid screen of an album picker: it shows image paths in four columns, tracks how many are
 * selected and hands the chosen paths to the hosting AlbumCompatActivity. The host feeds in paths
 * through setImages, and the adapter reports back through the ImageSelectListener callbacks, which
 * update the confirm button and the count label. Tapping a preview opens AlbumPreviewActivity with
 * a window of nearby paths and the current selection. Its result is either submitted straight to
 * the host or merged back into the grid. The view must exist before any callback or setImages
 * runs, because each one looks up views through requireView().
 */
package me.zennerel.common.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.SpannableString
import android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import app.core.FeatureSwitch
import app.lib.core.R
import app.picker.adapter.ImageGridAdapter

import me.zennerel.common.activity.AlbumCompatActivity
import me.zennerel.common.activity.AlbumPreviewActivity
import me.zennerel.common.base.BaseFragment

class AlbumFileFragment : BaseFragment(), ImageGridAdapter.ImageSelectListener {

    companion object {
        fun newInstance(maxSelect: Int, isSendMode: Boolean): AlbumFileFragment {
            val bundle = Bundle()
            // The limit and send mode are stored as arguments so they survive re-creation;
            // onViewCreated reads them back.
            bundle.putInt("max_select", maxSelect)
            bundle.putBoolean("is_send_mode", isSendMode)
            val fragment = AlbumFileFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    private var adapter: ImageGridAdapter? = null

    private var viewCache: HashMap<Int, View>? = null

    private var maxSelectNum: Int = 0

    /**
     * One list instance for the fragment's whole life: the adapter is given this same object, and
     * setImages refills it in place.
     */
    private val imagePaths = ArrayList<String>()

    private var isSendMode = false

    override fun onSelectionChanged(count: Int) {
        // A count of zero disables confirm and hides the label; any positive count goes through
        // updateSelectedCount.
        if (count > 0) {
            updateSelectedCount(count)
        } else {
            requireView().findViewById<TextView>(R.id.btn_confirm).isEnabled = false
            requireView().findViewById<TextView>(R.id.tv_selected_count).visibility = View.GONE
        }
    }

    override fun onPreviewClicked(position: Int) {
        val albumImagePaths = ArrayList<String>()
        // at most 24 images on each side of the clicked one
        val start = Math.max(position - 24, 0)
        val end = Math.min(position + 24, imagePaths.size - 1)
        // Example: with 100 images, position 30 gives start 6 and end 54 (49 paths), and position
        // 5 gives start 0 and end 29.
        for (i in start..end) {
            albumImagePaths.add(imagePaths[i])
        }
        // indexOf finds the first equal path, so a duplicate earlier in the window moves the
        // index; -1 falls back to 0. For position 30 above, the index is 24.
        var index = albumImagePaths.indexOf(imagePaths[position])
        if (index == -1) {
            index = 0
        }
        val intent = Intent(activity, AlbumPreviewActivity::class.java)
        intent.putExtra("position", index)
        intent.putExtra("max_select_num", maxSelectNum)
        intent.putExtra("selected_images", adapter?.getSelectedPaths())
        intent.putExtra("preview_images", albumImagePaths)
        // Request code 1 is the one onActivityResult checks for.
        startActivityForResult(intent, 1)
    }

    fun updateSelectedCount(count: Int) {
        requireView().findViewById<TextView>(R.id.btn_confirm).isEnabled = true
        requireView().findViewById<TextView>(R.id.tv_selected_count).visibility = View.VISIBLE
        // When the switch reports disabled, the label reads count/max, coloured from character 0
        // up to length−2; for "3/9" only "3" is coloured. Otherwise the label shows the bare
        // count.
        if (FeatureSwitch.isDisabled()) {
            val spannableString = SpannableString("$count/$maxSelectNum")
            context?.let {
                spannableString.setSpan(ForegroundColorSpan(
                        ContextCompat.getColor(it, R.color.zennerel_color_c4)),
                        0, spannableString.length - 2,
                        SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            requireView().findViewById<TextView>(R.id.tv_selected_count).text = spannableString
        } else {
            requireView().findViewById<TextView>(R.id.tv_selected_count).text = count.toString()
        }
    }

    fun getImagePaths(): ArrayList<String> {
        return imagePaths
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result from the preview request is handled; a missing extra list is ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            data?.let {
                val paths = it.getStringArrayListExtra("selected_images")
                if (paths != null) {
                    // If tag_send is true, the paths go to the host at once; otherwise they become
                    // the grid's selection. The cast throws if the host is not an
                    // AlbumCompatActivity.
                    val isSend = it.getBooleanExtra("tag_send", false)
                    val activity = activity as AlbumCompatActivity
                    if (isSend) {
                        activity.submitSelectedPhotos(paths)
                    } else {
                        appendSelectedImages(paths)
                    }
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.common_fragment_album_file, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val activity = activity as AlbumCompatActivity
        // getInt gives 0 when the arguments exist but lack the key; 1 is used only when the
        // arguments are null.
        maxSelectNum = arguments?.getInt("max_select") ?: 1
        isSendMode = arguments?.getBoolean("is_send_mode", false) ?: false
        // Send mode only changes the text of the confirm button.
        if (isSendMode) {
            requireView().findViewById<TextView>(R.id.btn_confirm).text = "发送"
        }
        requireView().findViewById<RecyclerView>(R.id.v_recycler_folder).setHasFixedSize(true)
        val gridLayoutManager = GridLayoutManager(activity, 4)
        requireView().findViewById<RecyclerView>(R.id.v_recycler_folder).layoutManager =
                gridLayoutManager
        adapter = ImageGridAdapter(activity, imagePaths, activity.getSelectedPhotos(),
                maxSelectNum)
        adapter?.setonImageSelectedListener(this)
        requireView().findViewById<RecyclerView>(R.id.v_recycler_folder).adapter = adapter
        // With a limit of one, the action bar is hidden and no confirm listener is set, so picks
        // reach the host through onImageSelected.
        if (maxSelectNum == 1) {
            requireView().findViewById<FrameLayout>(R.id.fl_actionbar).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.btn_confirm).setOnClickListener {
                val currentActivity = this@AlbumFileFragment.activity
                if (currentActivity is AlbumCompatActivity) {
                    val selectedPaths = adapter?.getSelectedPaths()
                    // A missing or empty selection shows a toast instead of submitting.
                    if (selectedPaths != null && selectedPaths.isNotEmpty()) {
                        currentActivity.submitSelectedPhotos(selectedPaths)
                    } else {
                        showToast("请至少选择一张图片")
                    }
                }
            }
        }
    }

    fun setImages(imagePaths: List<String>) {
        // Replaces the contents in place and redraws, then brings the button and label in line
        // with the current selection size, which is 0 when there is no adapter yet.
        this.imagePaths.clear()
        this.imagePaths.addAll(imagePaths)
        adapter?.notifyDataSetChanged()
        onSelectionChanged(adapter?.getSelectedPaths()?.size ?: 0)
    }

    override fun onImageSelected(path: String) {
        val activity = activity
        // Wraps the single path in a list so the host receives the same shape as a multi-pick
        // submit; a host of another type is ignored.
        if (activity is AlbumCompatActivity) {
            val selectedPhotos = ArrayList<String>()
            selectedPhotos.add(path)
            activity.submitSelectedPhotos(selectedPhotos)
        }
    }

    fun appendSelectedImages(selectedPhotos: ArrayList<String>) {
        // An empty list leaves the current selection untouched.
        if (selectedPhotos.size > 0) {
            adapter?.replaceSelected(selectedPhotos)
            adapter?.getSelectedPaths()?.let {
                val selectedNum = it.size
                updateSelectedCount(selectedNum)
                adapter?.notifyDataSetChanged()
            }
        }
    }

    override fun clearViewCache() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }
}
