/*
 * Lets the user pick one image from the album, crop it to the screen's aspect ratio with UCrop,
 * and post the cropped file as a call background event. The class name of the screen to go back to
 * comes from the intent's from extra on first launch, or from saved state after recreation.
 * handleActivityResult chains the steps: an album result starts the crop, and a crop result posts
 * the event. Every exit path starts the source class by name and finishes this screen.
 */
package app.garrotor.presenter

import android.support.v4.content.ContextCompat
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import app.garrotor.R
import app.base.BasePresenter
import app.event.EventBus
import app.util.FileManager
import app.util.HashUtil
import com.yalantis.ucrop.UCrop
import me.zennerel.call.activity.CallSettingActivity
import me.zennerel.common.activity.AlbumCompatActivity
import me.zennerel.core.event.call.CallBackgroundEvent
import java.io.File

class CallSettingPresenter(activity: CallSettingActivity): BasePresenter<CallSettingActivity>(activity) {
    /**
     * Fully qualified class name of the calling screen, passed to setClassName on every return.
     */
    private var source: String? = null

    fun saveState(outState: Bundle) {
        outState.putString("from", source)
    }

    fun restoreState(savedInstanceState: Bundle) {
        source = savedInstanceState.getString("from")
    }

    fun applySelection(i: Int) {
    }

    private var selectionListener: ((Int) -> Unit)? = null

    fun setSelectionListener(listener: (Int) -> Unit) {
        selectionListener = listener
    }

    fun openAlbum() {
        val intent = Intent(getView(), AlbumCompatActivity::class.java)
        intent.putExtra("choose", 1)
        intent.putExtra("max_select", 1)
        intent.putExtra("from", "wildcall_background")
        // request code of the album pick
        getView()?.startActivityForResult(intent, 9001)
    }

    /**
     * Shared exit for every cancelled, empty or failed step.
     */
    fun returnToSource() {
        val intent = Intent()
        intent.setClassName(getView(), source)
        getView()?.startActivity(intent)
        getView()?.finish()
    }

    /**
     * On recreation only the source is restored, so the album is not reopened; on first launch
     * action 1 opens the album at once.
     */
    fun setup(savedInstanceState: Bundle?) {
        setSelectionListener { applySelection(it) }
        if(savedInstanceState != null) {
            source = savedInstanceState.getString("from")
        } else {
            val action = getView()?.intent?.getIntExtra("action", 0)
            source = getView()?.intent?.getStringExtra("from")
            if(action == 1) {
                openAlbum()
            }
        }
    }

    fun cropImage(uri: Uri) {
        val activity = getView()
        if(activity != null) {
            // The md5 of the current time names the temp output file, giving each crop its own
            // file name.
            val timestamp = System.currentTimeMillis().toString()
            val options = UCrop.Options()
            options.setCompressionFormat(Bitmap.CompressFormat.JPEG)
            options.setHideBottomControls(true)
            options.setToolbarColor(ContextCompat.getColor(activity, R.color.crop_toolbar_olor))
            options.setStatusBarColor(ContextCompat.getColor(activity, R.color.crop_status_bar_color))
            // Screen width and height form the crop aspect ratio; 1080 by 1920 gives a 9:16 crop
            // matching a full-screen background.
            val width = activity.resources.displayMetrics.widthPixels
            val height = activity.resources.displayMetrics.heightPixels
            val dest = Uri.fromFile(File(FileManager.getTempDir(), HashUtil.md5String(timestamp)))
            UCrop.of(uri, dest).withOptions(options).withAspectRatio(width.toFloat(), height.toFloat()).start(activity)
        }
    }

    /**
     * resultCode is checked first; any result other than OK or a UCrop error, such as a cancel,
     * returns to the source.
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when(resultCode) {
            Activity.RESULT_OK-> {
                when (requestCode) {
                    9001-> {
                        // With max_select set to 1 only the first path is used; a missing or empty
                        // list returns to the source.
                        val images = data?.getStringArrayListExtra("album_result")
                        if (images == null || images.size == 0) {
                            returnToSource()
                            return
                        }
                        val path = images[0]
                        val uri = Uri.fromFile(File(path))
                        cropImage(uri)
                    } UCrop.REQUEST_CROP -> {
                        if(data==null) {
                            returnToSource()
                            return
                        }
                        val resultUri = UCrop.getOutput(data)
                        if(resultUri==null) {
                            returnToSource()
                            return
                        }
                        // The event carries the crop file's local path with needUpload set and
                        // goes to subscribers of the default bus.
                        val event = CallBackgroundEvent()
                        event.localPath = resultUri.path
                        event.needUpload = true
                        EventBus.getDefault().post(event)
                        // Same return as returnToSource, done only after the event is posted.
                        val intent = Intent()
                        intent.setClassName(getView(), source)
                        getView()?.startActivity(intent)
                        getView()?.finish()
                    }
                }
            } UCrop.RESULT_ERROR -> {
                // A crop error shows a toast before returning to the source.
                getView()?.showToastText("裁剪失败");
                returnToSource()
            } else ->{
                returnToSource()
            }
        }
    }
}
