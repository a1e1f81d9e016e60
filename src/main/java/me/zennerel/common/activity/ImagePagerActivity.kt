/*
 * Displays image URLs or local paths from the launching intent in a swipeable pager, with an
 * optional title bar and a "current/total" indicator, and copies the visible image into the
 * download directory on request. onCreate reads the extras, restores the page from saved state,
 * and wires up the adapter, the page listener and the save button. saveCurrentImage either
 * downloads a remote URL or hands a local file to saveFile. Both paths add their subscriptions to
 * disposables, which onDestroy disposes so no callback runs after the activity is gone.
 */
package me.zennerel.common.activity

import android.support.v4.view.PagerAdapter
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import me.obvenia.peiwo.R.id as IdRes
import me.obvenia.peiwo.R.layout as LayoutRes
import app.event.JsonRxTransformers
import app.util.FileDownloader
import app.util.FileManager
import app.util.HashUtil
import app.base.BaseWebActivity
import app.base.ImageOptionsProvider
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import io.reactivex.Observer
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import me.zennerel.common.widget.TouchImageView
import java.io.File

/**
 * Shows the images passed in the "urls" extra in a [ViewPager] and lets the user save the current one.
 */
class ImagePagerActivity : BaseWebActivity() {

    companion object

    /**
     * Filled once in onCreate from the "urls" extra. The adapter shares this list, and both the
     * indicator and saveCurrentImage index into it by pager position.
     */
    private var urls = ArrayList<String>()
    /**
     * Collects every download and copy subscription so onDestroy can cancel them together.
     */
    var disposables = CompositeDisposable()

    private inner class ImagePagerAdapter(private val context: Context, private val images: List<String>) : PagerAdapter() {
        private val inflater: LayoutInflater = layoutInflater

        override fun getCount(): Int {
            return images.size
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view == `object`
        }

        // Inflates one page and starts the Glide load into its zoomable image view. It returns the
        // page view itself as the key object, which isViewFromObject compares and destroyItem
        // removes.
        override fun instantiateItem(view: ViewGroup, position: Int): Any {
            val imageLayout = inflater.inflate(LayoutRes.common_item_pager_image, view, false)
            val imageView = imageLayout.findViewById<View>(IdRes.image) as TouchImageView
            val url = images[position]
            Glide.with(context).load(url).apply(ImageOptionsProvider.defaultOptions(this@ImagePagerActivity)).into(imageView)

            view.addView(imageLayout, 0)
            return imageLayout
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.common_activity_image_pager)

        findViewById<ImageView>(IdRes.iv_back).setOnClickListener { finish() }
        // A missing list ends the activity before the pager is set up; an empty list is kept and
        // gives a pager with no pages.
        val extraUrls = intent.getStringArrayListExtra("urls")
        if (extraUrls == null) {
            finish()
            return
        }
        urls.addAll(extraUrls)

        val title = intent.getStringExtra("title")
        // Without a title, both the title text and the back arrow are hidden.
        if (title.isNullOrEmpty()) {
            findViewById<TextView>(IdRes.tv_title).visibility = View.GONE
            findViewById<ImageView>(IdRes.iv_back).visibility = View.GONE
        } else {
            findViewById<TextView>(IdRes.tv_title).visibility = View.VISIBLE
            findViewById<TextView>(IdRes.tv_title).text = title
            findViewById<ImageView>(IdRes.iv_back).visibility = View.VISIBLE
        }

        // A saved page takes precedence over the requested one, so recreation keeps the page the
        // user had reached.
        var pos = intent.getIntExtra("position", 0)
        if (savedInstanceState != null) {
            pos = savedInstanceState.getInt("position")
        }

        val showIndicator = intent.getBooleanExtra("showIndicator", true)
        if (showIndicator) {
            // With a single image the indicator keeps its layout text; with several, for example
            // pos 2 of 5 URLs shows "3/5".
            if (urls.size > 1) {
                findViewById<TextView>(IdRes.tv_indicator).text = String.format("%d/%d", pos + 1, urls.size)
            }
        } else {
            findViewById<TextView>(IdRes.tv_indicator).visibility = View.GONE
        }

        findViewById<ViewPager>(IdRes.viewpager).adapter = ImagePagerAdapter(this, urls)
        findViewById<ViewPager>(IdRes.viewpager).currentItem = pos
        findViewById<ViewPager>(IdRes.viewpager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, offset: Float, offsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                // Updates the indicator even when it was hidden, keeping it one-based against the
                // shared list.
                findViewById<TextView>(IdRes.tv_indicator).text = String.format("%d/%d", position + 1, urls.size)
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })
        findViewById<ImageView>(IdRes.iv_save_image).setOnClickListener({ saveCurrentImage() })
    }

    override fun onDestroy() {
        super.onDestroy()
        disposables.dispose()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Read back in onCreate under the same key.
        outState.putInt("position", findViewById<ViewPager>(IdRes.viewpager).currentItem)
    }

    fun saveCurrentImage() {
        val url = urls[findViewById<ViewPager>(IdRes.viewpager).currentItem]
        // Only URLs starting with "http" go through Glide and the downloader; anything else is
        // treated as a local path and copied directly.
        if (url.startsWith("http")) {
            // One-slot holder that FileTarget fills when Glide hands over the downloaded file.
            val arr = arrayOfNulls<File>(1)
            val request = Glide.with(this).downloadOnly()
            request.load(url)
            request.into(FileTarget(arr))
            // Checked right after into() returns. If the slot is still null, both safe calls yield
            // null and the length falls back to 0, so the URL is fetched with FileDownloader
            // instead of being copied.
            if (arr[0]?.exists() == false || (arr[0]?.length() ?: 0L) <= 0L) {
                showToastText("正在保存...")
                // The target name is the MD5 of the URL plus ".jpg", so saving the same URL twice
                // writes the same file.
                val sourceFile = FileDownloader.downloadToFileAsync(url, File(FileManager.getDownloadDir(), String.format("%s.jpg", HashUtil.md5String(url))))
                sourceFile.subscribe(object : Observer<String> {
                    override fun onComplete() {}

                    override fun onError(throwable: Throwable) {
                        showToastText("保存失败")
                    }

                    override fun onNext(filePath: String) {
                        showToastText("成功保存到相册")
                        // Asks the media scanner to index the new file so it shows up in the
                        // gallery.
                        sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + filePath)))
                    }

                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }
                })
            } else {
                saveFile(arr[0])
            }
        } else {
            saveFile(File(url))
        }
    }

    fun saveFile(file: File?) {
        // A null or nonexistent source only produces the failure toast.
        if (file != null && file.exists()) {
            showToastText("正在保存...")
            // Named by the MD5 of the source path, so one source always maps to one target.
            val targetFile = File(FileManager.getDownloadDir(), String.format("%s.jpg", HashUtil.md5String(file.absolutePath)))
            // An existing non-empty target is reported with its path and is not copied again.
            if (targetFile.exists() && targetFile.length() > 0) {
                showToastText("图片已存在${targetFile.absolutePath}")
            } else {
                var fsrc = file
                // A File built from a file: URL keeps the scheme in its path, e.g.
                // "/file:/storage/emulated/0/a.jpg"; cutting at "/storage" gives
                // "/storage/emulated/0/a.jpg".
                if (file.absolutePath.contains("file:/") && file.absolutePath.contains("/storage")) fsrc = File(file.absolutePath.substring(file.absolutePath.indexOf("/storage")))
                // The copy result arrives on the main thread through ioToMain so the toast and
                // broadcast run on the UI thread. A false result shows nothing, and an error shows
                // the failure toast.
                val d = FileManager.copyFile(fsrc, targetFile)
                        .compose(JsonRxTransformers.ioToMain())
                        .subscribe({ b ->
                            if (b) {
                                sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + targetFile.absolutePath)))
                                showToastText("成功保存到相册")
                            }
                        }, { showToastText("保存失败") })
                disposables.add(d)
            }
        } else showToastText("保存失败")
    }

    /**
     * Stores the loaded file in the first slot of [files].
     */
    class FileTarget(private val files: Array<File?>) : SimpleTarget<File>() {

        override fun onResourceReady(resource: File, transition: Transition<in File>?) {
            files[0] = resource
        }
    }
}
