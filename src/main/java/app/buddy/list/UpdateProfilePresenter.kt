/*
 * Drives the profile-edit screen: it loads the current user from the local user table into
 * `profile`, shows it, and keeps every edit in that one object. `modified` and `photosChanged`
 * record what has changed. Photos go through the album picker, a UCrop square crop and an upload,
 * and the adapter slots are updated in place. Saving sends the edited fields with `updateUser`,
 * then fetches the current user and copies the server-derived fields back. It then writes the
 * account store and the local table, and finishes with a result. `loadProfile` or
 * `restoreInstanceState` must run first, because `bindProfile` creates the adapter that the photo
 * methods use.
 */
package app.buddy.list

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import com.baidu.location.BDLocation
import com.google.gson.JsonObject
import com.yalantis.ucrop.UCrop
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import java.io.File
import java.util.Locale
import java.util.regex.Pattern
import me.zennerel.common.activity.AlbumCompatActivity
import me.zennerel.core.device.DeviceHelper
import me.zennerel.core.model.ImageModel
import me.zennerel.core.model.PwError
import me.zennerel.core.model.user.PWUserModel
import me.zennerel.user.event.UserProfileUpdateEvent
import me.zennerel.user.userinfo.activity.AddTagsActivity
import me.zennerel.user.userinfo.activity.UpdateMottoActivity
import me.zennerel.user.userinfo.activity.UpdateNickNameActivity
import me.zennerel.user.userinfo.activity.UpdateProfileActivity
import org.json.JSONArray
import app.base.BasePresenter
import app.core.AppConfig
import app.core.SettingsStore
import app.device.monitor.LocationHelper
import app.device.monitor.NetworkManager
import app.util.FileManager
import app.util.HashUtil
import app.util.PermissionUtils
import app.util.PrefsUtils
import app.util.QiniuUploader
import app.core.common.util.TimeUtil
import app.cache.user.AccountRepository
import app.cache.user.UserDao
import app.api.ApiClient
import app.net.observer.impl.PwErrorObserver
import app.net.params.RequestParams
import app.activitystack.navigate
import app.event.JsonRxTransformers
import app.event.EventBus
import app.core.user.R
import app.user.profile.adapter.PhotoUpdateAdapter

class UpdateProfilePresenter(activity: UpdateProfileActivity) : BasePresenter<UpdateProfileActivity>(activity) {
    /**
     * Created fresh in `bindProfile`. It holds `MAX_PHOTO_COUNT` slots: the real photos first,
     * then add-icon slots.
     */
    private var photoAdapter : PhotoUpdateAdapter? = null
    /**
     * The number of real photos, not counting add-icon slots. `setPhotos` caps it at
     * `MAX_PHOTO_COUNT`, `onCropResult` raises it when the first empty slot is filled, and each
     * discard lowers it.
     */
    private var photoCount = 0
    /**
     * The slot that the photo menu, swap, discard and crop result act on.
     */
    private var photoIndex = 0
    /**
     * True from an upload's subscription until its completion or error; `saveProfileChanges`
     * refuses to submit while it is set. It is a single flag, so it reflects the most recent
     * upload event.
     */
    private var avatarUploading = false
    /**
     * Set by any edit. It decides whether saving submits or simply finishes, and whether closing
     * asks to discard.
     */
    private var modified = false
    /**
     * Only when this is set does the submit include the photo list.
     */
    private var photosChanged = false
    /**
     * The fix as "latitude,longitude", for example 31.2 and 121.5 give "31.2,121.5". While it is
     * non-empty, `requestLocation` reuses it instead of locating again.
     */
    private var location: String? = null
    /**
     * Stops a second location request from starting while one is in flight.
     */
    private var locating = false
    /**
     * The working copy of the user. Every editor writes into it directly, and it is what gets
     * submitted and returned.
     */
    private var profile: PWUserModel?=null
    /**
     * Kept so that switching location off can cancel the request in flight.
     */
    private var locationDisposable: Disposable? = null
    /**
     * The first location denial only turns the switch off; later denials show the settings dialog.
     */
    private var firstRequestPermission = true


    /**
     * Only the location request code triggers any action; other codes are ignored.
     */
    override fun onPermissionGranted(requestCode: Int) {
        when (requestCode) {
            REQUEST_CODE_LOCATION -> {
                requestLocation()
            }
        }
    }

    private fun requestLocation() {
        // A request is already running, so its result will arrive through the same observer.
        if (locating) return
        // A fix from this session already exists, so show the stored city or province without
        // locating again.
        if (!TextUtils.isEmpty(location)) {
            showLocationInfo(1)
            return
        }
        val current = view
        // Without permission it only asks. A grant comes back through `onRequestPermissionsResult`
        // and `onPermissionGranted`, which re-enter this method. With no view attached, the else
        // branch runs directly.
        if (current != null && !PermissionUtils.hasAllPermissions(current, Manifest.permission.ACCESS_FINE_LOCATION)) {
            ActivityCompat.requestPermissions(current, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQUEST_CODE_LOCATION)
        } else {

            LocationHelper.observeLocation()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object: Observer<BDLocation> {
                        // The disposable is held both for cancelling from the switch and in the
                        // presenter-wide set for teardown.
                        override fun onSubscribe(d: Disposable) {
                            locating = true
                            locationDisposable = d
                            disposables.add(d)
                        }
                        override fun onNext(bdLocation: BDLocation) {
                            // The screen is gone, so the fix is dropped.
                            view?:return
                            val city = bdLocation.city
                            val province = bdLocation.province

                            // A fix with neither city nor province counts as a failure. `location`
                            // stays empty, so the next attempt locates again.
                            if (TextUtils.isEmpty(city) && TextUtils.isEmpty(province)) {
                                view?.turnOffLocationSwitch()
                                view?.showToast(R.string.toast_location_failed)
                                return
                            }
                            // Only a usable fix stores coordinates and copies the city and
                            // province into the profile for display and submission.
                            location = bdLocation.latitude.toString() + "," + bdLocation.longitude
                            profile?.province = province
                            profile?.city = city
                            showLocationInfo(1)
                        }
                        // 函数执行完毕
                        override fun onComplete() {
                            locating = false
                        }
                        // 处理错误
                        override fun onError(e: Throwable) {
                            // Clearing `locating` lets the user retry by toggling the switch.
                            locating = false
                            view?.let {
                                view?.turnOffLocationSwitch()
                                view?.showToast(R.string.toast_location_failed)
                            }

                        }
                    })
        }

    }

    /**
     * With 1, it shows the city, falls back to the province, and turns the switch off if both are
     * empty. Any other value shows the view's current-location state; `bindProfile` passes
     * `geoSwitch`, so 0 lands here.
     */
    private fun showLocationInfo(switch: Int) {
        if (switch == 1) {
            profile?.let {
                if (!TextUtils.isEmpty(it.city)) {
                    view?.setLocation(it.city)
                } else if (!TextUtils.isEmpty(it.province)) {
                    view?.setLocation(it.province)
                } else {
                    view?.turnOffLocationSwitch()
                }
            }
        } else {
            view?.showCurrentLocation()
        }
    }

    /**
     * With more than one real photo, slot 0 gets the avatar menu and the other slots get the photo
     * menu. With 0 or 1 photos, only replacing is offered; for example, with `photoCount` 1 and
     * index 0, the replace dialog shows.
     */
    fun updatePhotoMenu(index: Int) {
        photoIndex = index
        if (photoCount > 1) {
            if (photoIndex == 0) {
                view?.showAvatarOptionsDialog()
            } else {
                view?.showPhotoOptionsDialog()
            }
        } else {
            view?.showReplaceDialog()
        }
    }

    // 删除后数目减一
    private fun discardLastPhoto() {
        // Removes slot 0, which `hasPlaceholderPhoto` has just matched as the default color image.
        photoCount--
        modified = true
        photosChanged = true
        photoAdapter?.removeImage(0)
    }

    /**
     * Removes the slot that `updatePhotoMenu` recorded in `photoIndex`.
     */
    fun discardPhotoAtIndex() {
        photoCount--
        modified = true
        photosChanged = true

        photoAdapter?.removeImage(photoIndex)
    }

    fun confirmGeoSwitch() {
        // The switch state is folded into `modified` here, because toggling alone does not set it.
        // For example, a stored 1 with the switch unchecked gives 0 against 1, so the page asks
        // before discarding.
        val newswitch = if(view?.isLocationChecked() == true) 1 else 0
        // Any stored value other than exactly 1 counts as off.
        val oldswitch = if(if(profile?.geoSwitch==1) true else false) 1 else 0
        if(newswitch!=oldswitch){
            modified = true
        }
        profile?.geoSwitch = newswitch
        if (modified) {
            view?.showDiscardDialog()
        } else {
            finishPage()
        }
    }

    fun finishPage() {
        // Finished while the view is still attached; destroy() drops it.
        view?.finish()
        // Runs after `finish` so the view is still attached when it is asked to close.
        destroy()
    }

    fun prepareAddPhoto() {
        // Points at the first add-icon slot; for example, with 3 photos the index is 3.
        // `onCropResult` then sees index equal to count and grows the count.
        photoIndex = photoCount
        openAlbumPicker()
    }

    fun openAlbumPicker() {
        view?.let {
            val intent = Intent(it, AlbumCompatActivity::class.java)
            intent.putExtra("choose", 1)
            intent.putExtra("max_select", 1)
            intent.putExtra("from", "album")
            // Single selection; the chosen path returns under `REQUEST_CODE_ALBUM` in the
            // "album_result" extra.
            it.startActivityForResult(intent, REQUEST_CODE_ALBUM)
        }

    }

    fun submitProfile() {
        // Builds a "key=value;" device descriptor, which `ProfileSaveMapper` passes to
        // `fetchOauthMe` after the update succeeds.
        val strBuilder = StringBuilder()
        strBuilder.append("platform=1;")
        strBuilder.append("appVersion=" + AppConfig.VERSION_CODE + ";")
        strBuilder.append("osVersion=" + Build.VERSION.SDK_INT + ";")
        strBuilder.append("deviceId=" + DeviceHelper.cache + ";")
        strBuilder.append("deviceType=" + Build.MODEL + "," + Build.VERSION.SDK_INT + ";")
        strBuilder.append("approach=" + NetworkManager.getNetworkType(view) + ";")
        val lac = PrefsUtils.getString2(view, "", "")
        val lng = PrefsUtils.getString2(view, "", "")
        // The coordinate segment is added only when the first stored preference value is
        // non-empty.
        if (!TextUtils.isEmpty(lac)) {
            strBuilder.append(String.format(Locale.getDefault(), "", lac, lng) + ";")
        }
        strBuilder.append("" + DeviceHelper.getOperatorName(view))

        val params = RequestParams.create()
        // With no loaded profile, nothing is sent and the page stays open.
        profile?.let {
            params.put("name", it.name)
            params.put("birthday", it.birthday)
            params.put("motto", it.motto)
            params.put("tags", it.tagsToString())
            params.put("geoSwitch", it.geoSwitch)
            // Location fields are sent only when the switch is on and a fix exists, either from
            // this session or restored from saved state.
            if(it.geoSwitch==1&&!TextUtils.isEmpty(location)){
                params.put("",location)
                params.put("province", it.province)
                params.put("city", it.city)
            }
            if(photosChanged){
                // Sends the uploaded image keys and replaces `profile.photos` with the named
                // images, so the returned model carries the new photo list.
                photoAdapter?.let {
                    params.put("photos", JSONArray(it.getImageNames()))
                    profile?.photos = it.getNamedImages() //更新
                }
            }
            val service = ApiClient.apiService

            val body = params.toRequestBody()
            // The chain discards the update's JSON, fetches the current user, and delivers the
            // result on the main thread.
            service.updateUser(profile?.userId ?: SettingsStore.userId,body)
                    .flatMap(ProfileSaveMapper(strBuilder))
                    .compose(JsonRxTransformers.ioToMain())
                    .subscribe(object : PwErrorObserver<PWUserModel>() {
                        override fun onSubscribe(d: Disposable) {
                            view?.showLoading(false)
                            addDisposable(d)
                        }

                        // Only the server-derived fields are copied back. Name, motto, tags and
                        // birthday keep the local edits before the account and local writes.
                        override fun onNext(model: PWUserModel) {
                            view?.dismissLoading()
                            view?.showToastText("")
                            if (profile?.avatar != model.avatar) {
                                profile?.avatar = model.avatar
                            }
                            profile?.constellation = model.constellation
                            profile?.city = model.city
                            profile?.province = model.province
                            profile?.geoSwitch = model.geoSwitch
                            uploadProfileModel(profile)
                        }

                        // A failure only hides the loading state. All edits stay in `profile`, so
                        // saving can be retried.
                        override fun onPwError(error: PwError) {
                            view?.dismissLoading()
                        }
                    })

        }
    }

    // 提交成功后，用设备信息重新获取当前用户
    private class ProfileSaveMapper(private val  strBuilder: StringBuilder) : Function<JsonObject, Observable<PWUserModel>> {
        /**
         * Ignores the update response. The descriptor was built when the submit started, not when
         * this runs.
         */
        override fun apply(json: JsonObject): Observable<PWUserModel> {
            val apiService = ApiClient.apiService
            return apiService.fetchOauthMe(strBuilder.toString(), 0)
        }
    }

    // 账户更新后，把资料写入本地用户表
    private class LocalProfileSaveMapper(private  val  model: PWUserModel) : Function<Boolean, Observable<Boolean>> {
        /**
         * Ignores the account update's boolean and writes the whole model to the local user table.
         */
        override fun apply(success: Boolean): Observable<Boolean> {
            return UserDao.updateUser(model)
        }
    }

    fun locationCheckChanged(isChecked: Boolean) {
        // Turning the switch on reuses a stored fix if there is one; otherwise it locates, after
        // asking for permission if needed.
        if (isChecked) {
            requestLocation()
        } else {
            // Clearing `locating` after cancelling allows the next switch-on to start a fresh
            // request. `location` is kept.
            locationDisposable?.dispose() //取消定位
            locating = false
            view?.showCurrentLocation()
        }
    }

    fun showBirthdayPicker() {
        // Used when no birthday is stored. The month is zero-based for the date picker, so 1 means
        // February.
        var year = 1990
        var month = 1
        var day  = 1
        var defaultBirthday = ""
        profile?.let {
            defaultBirthday = TimeUtil.getBirthdayFormat(it.birthday)
        }
        if(defaultBirthday.isNotEmpty()){

            // Expects three dash-separated numbers. For example, "1995-07-20" gives year 1995,
            // month 6 and day 20.
            val array = defaultBirthday.split("-".toRegex()).dropLastWhile {
                it.isEmpty()
            }.toTypedArray()
            year = Integer.valueOf(array[0])
            month = Integer.valueOf(array[1]) - 1
            day = Integer.valueOf(array[2])
        }
        view?.run{
            showDatePicker(year,month,day)
        }
    }

    fun setBirthday(year: Int, month: Int, day: Int) {
        // Dates for which `isValidDate` fails are rejected with a toast, and the profile is left
        // unchanged.
        if(!TimeUtil.isValidDate(year,month,day)){
            view?.showToastText("输入的生日不能超过今天哟！")
            return
        }
        val yearStr = year.toString()
        // The picker's month is zero-based, so 6 becomes 7. Values below 10 go through the format
        // call and larger values are used as they are.
        val monthStr = if((month+1)<10) String.format(Locale.getDefault(),"",(month+1)) else
            (month+1).toString()
        val dayStr = if(day<10) String.format(Locale.getDefault(),"",day) else day.toString()


        val birthday = yearStr + "-" + monthStr + "-" + dayStr

        val oldbirthday = TimeUtil.getBirthdayFormat(profile?.birthday)


        // Compared with the stored birthday in the same format, so re-picking the same date does
        // not mark the page as modified.
        if(birthday != oldbirthday){
            modified = true
            profile?.birthday = birthday + ""
            view?.setConstellation(birthday)
        }
    }

    fun openMusicPage() {
        view?.let { activity ->
            val bundle = Bundle()
            // Without a loaded profile there is no user id, and nothing opens.
            profile?.let {
                bundle.putInt("remoteId", it.userId)
                activity.navigate("/cyrotix/CyroTixActivity", bundle)

            }
        }
    }

    fun openNicknameEditor() {
        view?.let {
            val intent = Intent(it, UpdateNickNameActivity::class.java)
            profile?.let {
                // Pre-fills the editor. The new name comes back under "uname" with
                // `REQUEST_CODE_NICKNAME`.
                if (!TextUtils.isEmpty(it.name)) {
                    intent.putExtra("uname", it.name)
                }
            }
            it.startActivityForResult(intent, REQUEST_CODE_NICKNAME)
        }

    }

    fun openMottoEditor() {
        view?.let {
            val intent = Intent(it, UpdateMottoActivity::class.java)
            profile?.let {
                // The new motto comes back under "slogan" with `REQUEST_CODE_MOTTO`.
                if (!TextUtils.isEmpty(it.motto)) {
                    intent.putExtra("slogan", it.motto)
                }
            }
            it.startActivityForResult(intent, REQUEST_CODE_MOTTO)
        }
    }

    fun openTagsEditor() {
        view?.let {
            val intent = Intent(it, AddTagsActivity::class.java)
            // The edited tags come back under "tags" and are split on commas in `onTagsResult`.
            intent.putExtra("tags", profile?.tagsToString())
            it.startActivityForResult(intent, REQUEST_CODE_TAGS)
        }

    }

    fun saveProfileChanges() {
        // The photo's key is not known until the upload completes, so saving is refused until
        // then.
        if(avatarUploading){
            view?.showToastText("头像未上传完")
            return
        }
        val newswitch = if(view?.isLocationChecked() == true) 1 else 0
        val oldswitch = if(if(profile?.geoSwitch == 1) true else false) 1 else 0
        if(newswitch!=oldswitch){
            modified = true
        }
        profile?.geoSwitch = newswitch
        // Submits only when something changed. An untouched page just closes.
        if (modified) {
            submitProfile()
        } else {
            finishPage()
        }
    }

    fun setMainPhotoFromCurrent() {
        // Swaps five fields between the selected slot and slot 0. The placeholder is built from
        // slot 0 before slot 0 is overwritten, and its values are then written into the selected
        // slot.
        var currentModel = photoAdapter?.getImage(photoIndex)
        var primaryModel = photoAdapter?.getImage(0)
        var placeholder = ImageModel(primaryModel)
        primaryModel?.name = currentModel?.name
        primaryModel?.imageUrl = currentModel?.imageUrl
        primaryModel?.thumbnailUrl = currentModel?.thumbnailUrl
        primaryModel?.type = currentModel?.type
        primaryModel?.uploadState = currentModel?.uploadState
        currentModel?.name = placeholder.name
        currentModel?.imageUrl = placeholder.imageUrl
        currentModel?.thumbnailUrl = placeholder.thumbnailUrl
        currentModel?.type = placeholder.type
        currentModel?.uploadState = placeholder.uploadState
        modified = true
        photosChanged = true
        photoAdapter?.notifyDataSetChanged()
    }

    override fun onRequestPermissionsResult(activity: Activity?, source: String?, requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            REQUEST_CODE_LOCATION -> {
                // A grant starts locating. Each outcome is reported together with its source.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onPermissionGranted(REQUEST_CODE_LOCATION)
                    reportPermissionResult(source, REQUEST_CODE_LOCATION, true)
                } else {
                    // The first denial only turns the switch off; a later one shows the
                    // explanation dialog.
                    if (firstRequestPermission) {
                        onPermissionDenied(REQUEST_CODE_LOCATION)
                        reportPermissionResult(source, REQUEST_CODE_LOCATION, false)

                    } else {
                        showPermissionDialog(activity, REQUEST_CODE_LOCATION, R.string.permission_location_title, R.string.permission_location_message)
                        reportPermissionResult(source, REQUEST_CODE_LOCATION, false)
                    }
                }
                // Cleared after any answer, so only the very first denial is handled quietly.
                firstRequestPermission = false
            }
        }
    }

    override fun onPermissionDeniedForever(activity: Activity, requestCode: Int) {
        when (requestCode) {
            REQUEST_CODE_LOCATION -> {
                // The switch goes off before the base handling runs.
                this.view?.turnOffLocationSwitch()
            }
        }
        super.onPermissionDeniedForever(activity, requestCode)
    }

    override fun onPermissionDenied(requestCode: Int) {
        when (requestCode) {
            REQUEST_CODE_LOCATION -> {
                view?.turnOffLocationSwitch()
            }
        }
    }

    private fun bindProfile(profile: PWUserModel?) {
        // Needs both a view and a profile. Each call builds a new adapter and resets the photo
        // slots from `profile.photos`.
        view?:return
        if (profile == null) return
        photoAdapter = PhotoUpdateAdapter(view!!, this)
        view?.setupPhotoList(photoAdapter)
        setPhotos(profile.photos)

        if (profile.geoSwitch == 1) {
            view?.turnOnLocationSwitch()
        } else {
            // A profile saved with location off skips the quiet first denial, so a later denial
            // shows the dialog straight away.
            firstRequestPermission = false
            view?.turnOffLocationSwitch()
        }
        showLocationInfo(profile.geoSwitch)

        view?.setUserName(profile.name)
        view?.setConstellation(TimeUtil.getBirthdayFormat(profile.birthday))
        view?.setSlogan(profile.motto)

        val tags = profile.tags
        // Tags are shown only when the array is non-empty.
        if(tags!=null && tags.isNotEmpty()){
            view?.showTags(profile.tags)
        }
    }

    fun loadProfile() {
        // Reads the stored current user. Each emission replaces `profile` and rebinds the screen.
        UserDao.getUser()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object: Observer<PWUserModel> {
                    override fun onSubscribe(d: Disposable) {
                        view?.showLoading(false)
                        disposables.add(d)
                    }

                    override fun onNext(userModel: PWUserModel) {
                        profile = userModel
                        bindProfile(profile)
                    }


                    // Without a stored user the screen cannot be edited, so it closes.
                    override fun onError(e: Throwable) {
                        view?.dismissLoading()
                        view?.finish()

                    }

                    // The loading state is dismissed on completion or error, not on each emission.
                    override fun onComplete() {
                        view?.dismissLoading()
                    }

                })
    }

    // 只剩两张且第一张仍是默认的色块图时为 true
    private fun hasPlaceholderPhoto(): Boolean{
        // True only with exactly two photos, more than one named image, and a first thumbnail that
        // matches the default color-image pattern.
        if (photoCount == 2 && (photoAdapter?.getNamedImages()?.size ?: 0) > 1) {
            val thumbnailUrl = photoAdapter?.getImage(0)?.thumbnailUrl
            val compile = Pattern.compile("qiniu3_COLOR_IMAGE_[0-9][1-9]\\.png")
            val matcher = compile.matcher(thumbnailUrl)
            if (matcher.find()) {
                return true
            }
        }
        return false
    }

    private fun finishWithResult(model: PWUserModel) {
        // Listeners are notified first. The model is attached only if it is `Parcelable`;
        // otherwise the extra is null.
        EventBus.getDefault().post(UserProfileUpdateEvent())
        val intent = Intent()
        intent.putExtra("user", model as? Parcelable)
        view?.setResult(Activity.RESULT_OK, intent)
        finishPage()
    }

    fun restoreInstanceState(savedInstanceState: Bundle) {
        // The keys match those written by `saveInstanceState`.
        photoCount = savedInstanceState.getInt("photoCount")
        photoIndex = savedInstanceState.getInt("photoIndex")
        firstRequestPermission = savedInstanceState.getBoolean("firstRequestPermission")
        location = savedInstanceState.getString("")
        val images = savedInstanceState.getParcelableArrayList<ImageModel>("images")
        if (images != null && !images.isEmpty()) {
            // This affects only an adapter that already exists. `bindProfile` below rebuilds the
            // adapter from the restored profile's photos.
            photoAdapter?.setList(images)
        }
        profile = savedInstanceState.getParcelable<PWUserModel>("profile")
        bindProfile(profile)
    }

    fun saveInstanceState(bundle: Bundle?) {
        bundle ?: return
        bundle.putInt("photoCount", photoCount)
        bundle.putInt("photoIndex", photoIndex)
        bundle.putBoolean("firstRequestPermission", firstRequestPermission)
        bundle.putString("", location)
        photoAdapter?.let {
            bundle.putParcelableArrayList("images", it.getNamedImages())
        }
        // Storing the named images in the profile lets `bindProfile` rebuild the photo slots after
        // restore.
        profile?.photos = photoAdapter?.getNamedImages()
        bundle.putParcelable("profile", profile)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            // A successful result with no intent carries nothing to read, so it is ignored.
            if(intent == null){
                return
            }
            when (requestCode) {
                REQUEST_CODE_NICKNAME ->
                    onNicknameResult(intent)
                REQUEST_CODE_MOTTO ->
                    onMottoResult(intent)
                REQUEST_CODE_TAGS ->
                    onTagsResult(intent)
                UCrop.REQUEST_CROP ->
                    onCropResult(intent)
                // Only the first selected path is used. It is turned into a file URI and sent to
                // cropping.
                REQUEST_CODE_ALBUM -> {
                    val selected = intent.getStringArrayListExtra("album_result")
                    if(selected==null || selected.size==0){
                        return
                    }
                    val path = selected[0]
                    val uri = Uri.fromFile(File(path))
                    cropImage(uri)
                }
            }
        } else if (resultCode == UCrop.RESULT_ERROR) {
            // A crop error is reported; any other non-OK result is ignored.
            view?.showToastText("")
        }
    }



    private fun setPhotos(list: ArrayList<ImageModel>?) {
        // Copies the list, then trims it or pads it with add-icon slots to exactly
        // `MAX_PHOTO_COUNT`. For example, 8 photos give a count of 6 and 6 slots, while 2 photos
        // give a count of 2 plus 4 add icons.
        list?:return
        val photos = ArrayList<ImageModel>()
        photos.addAll(list)
        photoCount = Math.min(photos.size, MAX_PHOTO_COUNT)
        while (photos.size > MAX_PHOTO_COUNT) {
            photos.removeAt(photos.size - 1)
        }
        while (photos.size < MAX_PHOTO_COUNT) {
            val model = ImageModel()
            model.type = ImageModel.ImageType.ADDICON
            photos.add(model)
        }
        photoAdapter?.clearImages()
        photoAdapter?.addImages(photos)
    }

    private fun onTagsResult(intent: Intent) {
        val tagsStr = intent.getStringExtra("tags")
        // Compares the joined strings. An empty result sets the tags to null; for example, "a,b,"
        // becomes ["a","b"] because the trailing empty piece is dropped.
        if (profile?.tagsToString() != tagsStr) {
            modified = true

            var tags: Array<String>? = null
            if (!TextUtils.isEmpty(tagsStr)) {
                tags = tagsStr.split(
                        ",".toRegex())
                        .dropLastWhile { it.isEmpty() }
                        .toTypedArray()
            }
            profile?.tags = tags
            view?.showTags(tags)
        }
    }

    private fun onMottoResult(intent: Intent) {
        val mottoStr = intent.getStringExtra("slogan")
        // Counts as unchanged only when the stored motto is non-null and equal. A null stored
        // motto always counts as an edit.
        if (profile?.motto != null && profile?.motto == mottoStr) {
            return
        }
        modified = true
        profile?.motto = mottoStr
        view?.setSlogan(mottoStr)
    }

    private fun onNicknameResult(intent: Intent) {
        val usernameStr = intent.getStringExtra("uname")
        // Same rule as the motto: a null stored name always counts as an edit.
        if (profile?.name != null && profile?.name == usernameStr) {
            return
        }
        modified = true
        profile?.name = usernameStr
        view?.setUserName(usernameStr)

    }

    private fun onCropResult(intent: Intent) {
        val uri = UCrop.getOutput(intent)
        if (uri == null) {
            view?.showToastText("")
            return
        }
        // A crop aimed at the first add-icon slot turns that slot into a real photo.
        if (photoIndex == photoCount) {
            photoCount++
        }
        val model = photoAdapter?.getImage(photoIndex)
        if (model == null) {
            view?.showToastText("")
            return
        }
        modified = true
        photosChanged = true
        // The slot shows the local cropped file at once. Its key is filled in when the upload
        // finishes.
        model.imageUrl = uri.toString()
        model.thumbnailUrl = model.imageUrl
        model.type = ImageModel.ImageType.DEFAULT
        photoAdapter?.notifyDataSetChanged()
        uploadPhoto(uri, model, photoIndex)
    }

    private fun cropImage(uri: Uri) {
        view?.let {
            val options = UCrop.Options()
            options.setCompressionFormat(Bitmap.CompressFormat.JPEG)
            options.setHideBottomControls(true)
            options.setToolbarColor(ContextCompat.getColor(it, R.color.crop_toolbar_olor))
            options.setStatusBarColor(ContextCompat.getColor(it, R.color.crop_status_bar_color))
            // Produces a square JPEG in the temp directory, named by a hash of the current time.
            // The result returns under `UCrop.REQUEST_CROP`.
            UCrop.of(uri, Uri.fromFile(File(FileManager.getTempDir(), HashUtil.md5String(System.currentTimeMillis().toString())))).withOptions(options).withAspectRatio(1f, 1f).start(it)
        }

    }

    /**
     * Upload state is shown on the slot at `position`. The uploaded key becomes the model's name,
     * which `getImageNames` later submits.
     */
    private fun uploadPhoto(uri: Uri, model: ImageModel, position: Int) {
        val path = File(uri.path).absolutePath
        QiniuUploader.uploadFile(path, 1)
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object: Observer<String> {
                    override fun onSubscribe(d: Disposable) {
                        avatarUploading = true
                        model.uploadState = ImageModel.UploadState.START
                        photoAdapter?.notifyItemChanged(position)
                        disposables.add(d)
                    }

                    override fun onNext(imageKey: String) {
                        model.name = imageKey
                    }

                    override fun onError(e: Throwable) {
                        avatarUploading = false
                        // On failure the slot keeps its local URL and is marked failed.
                        // `avatarUploading` is cleared so saving is allowed again.
                        model.uploadState = ImageModel.UploadState.FIALED
                        photoAdapter?.notifyItemChanged(position)
                        view?.showToastText("" )
                    }

                    override fun onComplete() {
                        avatarUploading = false
                        model.uploadState = ImageModel.UploadState.COMPLETE
                        photoAdapter?.notifyItemChanged(position)
                        // Once the upload succeeds, a default color image still at the front with
                        // two photos is removed.
                        if (hasPlaceholderPhoto()) {
                            discardLastPhoto()
                        }
                    }
                })
    }

    private fun uploadProfileModel(model: PWUserModel?) {
        model ?: return
        // Updates the account store, then the local user table. The page finishes with the model
        // whether the chain succeeds or fails.
        val d = AccountRepository.updateAccountProfile(model.userId, model.name, model.avatar)
                .flatMap(LocalProfileSaveMapper(model))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<Boolean> { finishWithResult(model) }, Consumer<Throwable> { finishWithResult(model) })

        disposables.add(d)
    }

    companion object {
        /**
         * These request codes route permission results and `onActivityResult` back to the right
         * handler.
         */
        private const val REQUEST_CODE_LOCATION = 2308
        private const val REQUEST_CODE_ALBUM = 1000
        private const val REQUEST_CODE_NICKNAME = 3000
        private const val REQUEST_CODE_MOTTO = 4000
        private const val REQUEST_CODE_TAGS = 5000
        /**
         * The number of photo slots the adapter always holds; real photos beyond this are dropped.
         */
        private const val MAX_PHOTO_COUNT = 6
    }
}
