/*
 * Runs the album picker screen. setup reads the launch extras, including chooseMode. loadImages
 * then loads image paths on an io thread and either groups them into folders (mode 0) or hands the
 * list over as is (mode 1). openCamera checks the camera permission, names the capture file with
 * the current millisecond time and starts the camera with request 9002. onActivityResult
 * compresses that capture and returns it through returnResult. photoPath is the state that links
 * the camera launch to its result, so it is saved and restored across recreation, and every
 * subscription goes into compositeDisposable.
 */
package app.presenter

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.text.TextUtils
import app.base.BasePresenter
import app.compress.CameraFileUtils
import app.compress.ImageCompressor
import app.event.JsonRxTransformers
import app.util.FileManager
import app.util.HashUtil
import app.util.PermissionUtils
import app.util.UiUtils
import com.bugtags.library.Bugtags
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import me.zennerel.common.activity.AlbumCompatActivity
import me.zennerel.core.model.AlbumImageModel

class AlbumPresenter : BasePresenter<AlbumCompatActivity> {

    /**
     * Read from the "max_select" extra in setup, which defaults it to 1 when absent.
     */
    var maxSelect: Int = 0
    var sendMode: Boolean = false
    /**
     * Chooses the loading branch in loadImages: 0 groups paths into folders, 1 shows them
     * directly, and any other value loads nothing.
     */
    var chooseMode: Int = 0
    var from: String? = null
    var selectedPhotos: ArrayList<String>? = null
    /**
     * Holds only the file name handed to CameraFileUtils.getCameraFile, not a full path; it is
     * rebuilt into the same File when the camera returns.
     */
    var photoPath: String? = null

    constructor(activity: AlbumCompatActivity) : super(activity)

    /**
     * Request code 2310 matches the one openCamera uses when it asks for the permission, so this
     * re-enters openCamera and the capture proceeds.
     */
    override fun onPermissionResult(requestCode: Int) {
        // 2310: camera permission request
        if (requestCode == 2310) {
            openCamera()
        }
    }

    fun saveState(outState: Bundle) {
        // Uses the same "image_key" key that restoreState and setup read back, so the pending
        // capture name survives the activity being recreated while the camera is open.
        outState.putString("image_key", photoPath)
    }

    fun restoreState(savedInstanceState: Bundle?) {
        // With no saved bundle or no stored key, photoPath is overwritten rather than kept.
        photoPath = savedInstanceState?.getString("image_key") ?: ""
    }

    fun loadImages() {
        val observable = CameraFileUtils.loadImageFiles(view, false)
        if (chooseMode == 0) {
            observable
                    .subscribeOn(Schedulers.io())
                    .map { buildFolders(it) }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : Observer<List<AlbumImageModel>> {
                        override fun onSubscribe(d: Disposable) {
                            compositeDisposable.add(d)
                        }

                        override fun onNext(images: List<AlbumImageModel>) {
                            view?.showFolderImages(images)
                        }

                        // Any load failure closes the picker after the toast instead of showing an
                        // empty list.
                        override fun onError(e: Throwable) {
                            view?.showToastText("")
                            view?.finish()
                        }

                        override fun onComplete() {

                        }
                    })
        } else if (chooseMode == 1) {
            // In this mode there is no grouping step: the emitted list of strings goes straight to
            // showFolders.
            observable
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : Observer<List<String>> {
                        override fun onSubscribe(d: Disposable) {
                            compositeDisposable.add(d)
                        }

                        override fun onNext(folders: List<String>) {
                            view?.showFolders(folders)
                        }

                        override fun onError(e: Throwable) {
                            view?.showToastText("")
                            view?.finish()
                        }

                        override fun onComplete() {

                        }
                    })
        }
    }

    fun openCamera() {
        view?.let {
            // Without permission the method only requests it and returns; the actual launch
            // happens on the retry from onPermissionResult.
            if (!PermissionUtils.hasAllPermissions(it, Manifest.permission.CAMERA)) {
                ActivityCompat.requestPermissions(it, arrayOf(Manifest.permission.CAMERA), 2310)
                return
            }

            photoPath = System.currentTimeMillis().toString()
            UiUtils.openCamera(it, 9002, CameraFileUtils.getCameraFile(photoPath.orEmpty()))
        }
    }

    /**
     * The parameter is the saved-state bundle, not the launch intent; only "image_key" is read
     * from it. The launch extras come from view.intent, and without one the screen finishes before
     * any field is set.
     */
    fun setup(intent: Bundle?) {
        intent?.let {
            photoPath = it.getString("image_key", "")
        }

        val bundle = view?.intent
        if (bundle == null) {
            view?.finish()
            return
        }
        maxSelect = bundle.getIntExtra("max_select", 1)
        sendMode = bundle.getBooleanExtra("is_send_mode", false)
        chooseMode = bundle.getIntExtra("choose", 0)
        from = bundle.getStringExtra("from")
        // from and selectedPhotos stay null when the caller did not supply those extras.
        selectedPhotos = bundle.getStringArrayListExtra("selected_photos")
    }

    /**
     * Groups paths by the name of their parent folder, not the full folder path. For example,
     * "/a/DCIM/x.jpg", "/a/DCIM/y.jpg" and "/b/Pics/z.jpg" give two entries. The DCIM entry is
     * built from x.jpg with childs [x.jpg, y.jpg], and the Pics entry is built from z.jpg with
     * childs [z.jpg].
     */
    fun buildFolders(pathList: List<String>): List<AlbumImageModel> {
        val photosList = arrayListOf<AlbumImageModel>()
        val photosMap = hashMapOf<String?, AlbumImageModel>()

        pathList.forEach {
            // Empty or null paths are skipped and never reach any folder.
            if (!TextUtils.isEmpty(it)) {
                val folder = File(it).parentFile
                // A file with no parent gives a null key; HashMap accepts null, so such files
                // still group together under one entry.
                val folderPath = folder?.name
                if (photosMap.containsKey(folderPath)) {
                    photosMap[folderPath]?.childs?.add(it)
                } else {
                    // The first path seen for a folder is used to construct the model, and its
                    // childs list is started with that same path.
                    val albumItem = AlbumImageModel(it, folderPath).apply {
                        childs = arrayListOf()
                        childs?.add(it)
                    }
                    photosMap[folderPath] = albumItem
                }
            }
        }

        // HashMap iteration order is unspecified, so folder order in the result does not follow
        // the input order.
        photosMap.forEach {
            photosList.add(it.value)
        }
        return photosList
    }

    fun returnResult(result: ArrayList<String>) {
        val data = Intent()
        // Writes the "album_result" key that callers such as SpamPresenter read back in their own
        // onActivityResult.
        data.putStringArrayListExtra("album_result", result)
        view?.setResult(Activity.RESULT_OK, data)
        view?.finish()
    }

    fun onRequestPermissionsResult(activity: Activity?, requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Forwards to the base handler together with the caller's from value.
        super.onRequestPermissionsResult(activity, from, requestCode, permissions, grantResults)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled or failed results are ignored, so a cancelled camera returns nothing and
        // leaves the picker open.
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        when (requestCode) {
            9002 -> {
                // Compress the captured photo, then remove the original file
                val path = CameraFileUtils.getCameraFile(photoPath.orEmpty()).absolutePath
                val cameraOptions = ImageCompressor.Builder.apply {
                    setDestPath(FileManager.getTempDir().absolutePath)
                    // The compressed output goes to the temp directory under an MD5 of the current
                    // time, so it never overwrites the camera file.
                    setFileName(HashUtil.md5String(System.currentTimeMillis().toString()))
                }
                view?.let {
                    compositeDisposable.add(cameraOptions.compressFileObservable(it, File(path))
                            .compose(JsonRxTransformers.ioToMain())
                            .subscribe({ file ->
                                val f = File(path)
                                // The original capture is deleted only after compression succeeds.
                                // On failure the error goes to Bugtags, nothing is returned, and
                                // the picker stays open.
                                if (f.exists()) {
                                    f.delete()
                                }

                                val result = arrayListOf<String>()
                                result.add(file.absolutePath)
                                returnResult(result)

                            }, { error -> Bugtags.sendException(error) }))
                }
            }
        }
    }
}
