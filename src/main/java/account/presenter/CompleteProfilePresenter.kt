/*
 * Drives a profile-completion screen. It prefills nickname, portrait and gender from per-user
 * preferences written at social login. It lets the user pick one album image, crop it square with
 * UCrop and upload it, then submits name, avatar and gender. The activity calls initData first and
 * routes its onActivityResult here. Picking leads to cropping, cropping to upload, and the value
 * the upload emits becomes avatarUrl, which registerUser sends. Submission chains an account
 * update, a user fetch carrying a device description string, phone normalization, local saves and
 * finally the main-screen launch.
 */
package account.presenter

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import com.yalantis.ucrop.UCrop
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import me.zennerel.common.activity.AlbumCompatActivity
import app.base.BasePresenter
import app.core.AppConfig
import app.core.AppState
import app.core.SettingsStore
import app.cache.user.AccountRepository
import app.cache.user.UserDao
import me.zennerel.core.device.DeviceHelper
import app.event.JsonRxTransformers
import app.main.launch.MainLauncher
import me.zennerel.core.model.PwError
import me.zennerel.core.model.user.PWUserModel
import app.device.monitor.NetworkManager
import app.api.ApiClient
import app.net.observer.impl.ToastErrorObserver
import app.net.params.RequestParams
import app.packet.CoreServiceConnector
import app.util.FileManager
import app.util.HashUtil
import app.util.PrefsUtils
import app.util.QiniuUploader
import app.util.RegexUtils
import app.res.drawable2.LoginPlatform
import me.zennerel.user.R
import login.session.SessionManager
import me.zennerel.user.account.activity.CompleteUserProfileActivity
import org.json.JSONObject
import java.io.File
import java.util.Locale

/**
 * The view is reached only through the nullable weakView from BasePresenter, so every view call is
 * skipped once it is null. Subscriptions are added to the base class's compositeDisposable.
 */
class CompleteProfilePresenter(activity: CompleteUserProfileActivity) : BasePresenter<CompleteUserProfileActivity>(activity) {

    var userName: String? = null
    /**
     * Set to SettingsStore.userId by loadSocialInfo; every per-user preference read here is keyed
     * by it.
     */
    var socialSource: Int = 0
    /**
     * Read from the "third_login" preference with -1 as the default. Codes 1, 2 and 4 map to
     * weibo, qq and weixin for analytics, and the value is written back after a social-type
     * registration.
     */
    var thirdLoginType: Int = 0
    /**
     * md5 of the current time in milliseconds. It is regenerated on each pickAvatar and carried
     * across recreation by saveInstanceState and restoreState.
     */
    var imageKey:String?=null
    /**
     * 0 means not chosen and 1 and 2 select the two gender labels; validateAndSubmit refuses 0.
     */
    var gender:Int=0
    private var socialAvatar:String?=null
    /**
     * Starts as the saved social thumbnail name and is replaced by the upload result; registerUser
     * sends it as "avatar" only when non-empty.
     */
    private var avatarUrl:String?=null

    /**
     * Pushes only non-empty saved values to the view. A gender outside 0 to 2 leaves the gender
     * label untouched.
     */
    fun loadSocialInfo() {
        socialSource = SettingsStore.userId
        userName = PrefsUtils.getUserString(AppState.application, socialSource, "social_name", "")
        thirdLoginType = PrefsUtils.getInt2(AppState.application, "third_login", -1)
        socialAvatar = PrefsUtils.getUserString(AppState.application, socialSource, "social_avatar_thumbnail", "")
        avatarUrl = PrefsUtils.getUserString(AppState.application, socialSource, "social_avatar_thumbnail_name", "")
        gender=PrefsUtils.getUserInt(AppState.application,socialSource,"social_gender",0)
        userName?.let {
            if (it.isNotEmpty()) {
                weakView?.setNickname(it)
            }
        }
        socialAvatar?.let{
            if(it.isNotEmpty()){
                weakView?.showPortrait(it)
            }
        }

        when(gender){
            0->{
                weakView?.setGender("选择性别")
            }
            1->{
                weakView?.setGender("男")
            }
            2->{
                weakView?.setGender("女")
            }
        }

        var authType = ""
        // An empty nickname or one failing RegexUtils.isValidNickname is reported as a
        // failNickName event. A thirdLoginType other than 1, 2 or 4, such as the -1 default, sends
        // an empty auth_type.
        if (TextUtils.isEmpty(userName) || !RegexUtils.isValidNickname(userName)) {
            when (thirdLoginType) {
                1 -> authType = "weibo"
                2 -> authType = "qq"
                4 -> authType = "weixin"
            }

            val props = JSONObject()
            props.put("auth_type", authType)
            props.put("nick_name", userName)
            SensorsDataAPI.sharedInstance(weakView).track("failNickName", props)
        }
    }

    /**
     * On a fresh start, with a null bundle or no saved key, a new key is generated, so imageKey is
     * non-empty after this call.
     */
    fun restoreState(savedInstanceState: Bundle?) {
        imageKey = savedInstanceState?.getString(KEY_IMAGE_KEY)
       if(TextUtils.isEmpty(imageKey)){
           imageKey = HashUtil.md5String(System.currentTimeMillis().toString())
       }
    }
    fun saveInstanceState(savedInstanceState:Bundle?){
        savedInstanceState?.putString(KEY_IMAGE_KEY,imageKey)
    }

    fun initData() {
        val intent = weakView?.intent
        if (intent != null) {
            val password = intent.getStringExtra(INTENT_KEY_PASSWORD)
        }
        loadSocialInfo()
        weakView?.initViews()
    }

    /**
     * Output is JPEG at a 1:1 aspect ratio, written to a temp-dir file named by an md5 of the
     * current time. UCrop returns to the activity with UCrop.REQUEST_CROP, which onActivityResult
     * handles.
     */
    fun cropImage(path: String) {
        val activity = weakView
        if (activity != null) {
            val options = UCrop.Options()
            options.setCompressionFormat(Bitmap.CompressFormat.JPEG)
            options.setHideBottomControls(true)
            options.setToolbarColor(ContextCompat.getColor(activity, R.color.crop_toolbar_olor))
            options.setStatusBarColor(ContextCompat.getColor(activity, R.color.crop_status_bar_color))
            val destinationUri = Uri.fromFile(File(FileManager.getTempDir(), HashUtil.md5String(System.currentTimeMillis().toString())))
            UCrop.of(Uri.fromFile(File(path)), destinationUri).withOptions(options).withAspectRatio(1f, 1f)
                    .start(activity)
        }
    }

    /**
     * Loading is shown on subscribe and hidden on error or completion. The onNext parameter
     * shadows the imageKey property; only avatarUrl receives the emitted value.
     */
    fun uploadImage(path: String) {
        QiniuUploader.uploadFile(path, 1)
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : Observer<String> {
                    override fun onError(e: Throwable) {
                        weakView?.dismissLoading()
                        weakView?.showToastText("上传照片失败")
                    }

                    override fun onSubscribe(d: Disposable) {
                        weakView?.showLoading(true)
                        compositeDisposable.add(d)
                    }

                    override fun onNext(imageKey: String) {
                        avatarUrl=imageKey
                        weakView?.showToastText("上传照片成功")
                    }

                    override fun onComplete() {
                        weakView?.dismissLoading()
                    }
                })
    }

    /**
     * A fresh imageKey is made per pick. The album screen's result returns under
     * REQUEST_CODE_PICK_IMAGE.
     */
    fun pickAvatar() {
        imageKey = HashUtil.md5String(System.currentTimeMillis().toString())
        val activity = weakView
        if (activity != null) {
            val intent = Intent(activity, AlbumCompatActivity::class.java)
            intent.putExtra("choose", 1)
            intent.putExtra("max_select", 1)
            intent.putExtra("from", "register")
            activity.startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE)
        }
    }

    /**
     * Rejects an unchosen gender and a nickname longer than 12 characters: 13 characters fail,
     * while an empty name passes. On success it only asks the view to show its gender tip and does
     * not submit.
     */
    fun validateAndSubmit() {
        if (gender == 0) {
            weakView?.showToastText("请选择性别")
            return
        }
        val name = weakView?.getNickname()
        if (!TextUtils.isEmpty(name) && name!!.length > 12) {
            weakView?.showToast(R.string.toast_limit_nick)
            return
        }
        weakView?.showGenderChangeTip()
    }

    fun registerUser(realNickname:String) {
        // Builds semicolon-separated key=value pairs such as "platform=1;osVersion=28;…;isp=…",
        // with no semicolon after isp. ProfileSubmitFunction sends this string to fetchOauthMe.
        val stringBuilder = StringBuilder()
        stringBuilder.append("platform=1;")
        stringBuilder.append("appVersion=" + AppConfig.VERSION_CODE + ";")
        stringBuilder.append("osVersion=" + Build.VERSION.SDK_INT + ";")
        stringBuilder.append("deviceId=" + DeviceHelper.cache + ";")
        stringBuilder.append("deviceType=" + Build.MODEL + "," + Build.VERSION.SDK_INT + ";")
        stringBuilder.append("approach=" + NetworkManager.getNetworkType(weakView) + ";")
        val lat = PrefsUtils.getString2(weakView, "geo_lat", "")
        val lon = PrefsUtils.getString2(weakView, "geo_lon", "")
        // geo is added only when latitude is present. With lat "31.2" and lon "" the result is
        // "geo=31.2,;".
        if (!TextUtils.isEmpty(lat)) {
            val geo = String.format(Locale.getDefault(), "%s,%s", lat, lon)
            stringBuilder.append("geo=" + geo + ";")
        }
        stringBuilder.append("isp=" + DeviceHelper.getOperatorName(weakView))
        val params = RequestParams.create()
        // An empty nickname leaves "name" out of the request.
        if (realNickname.isNotEmpty()) {
            params.put("name", realNickname)
        }
        avatarUrl?.let{
            if(it.isNotEmpty())
                params.put("avatar",it)
        }
        params.put("gender", gender)
        params.put("vendorType", Build.MODEL + "," + Build.VERSION.SDK_INT + ","
                + Build.MANUFACTURER + "," + Build.VERSION.RELEASE + ","
                + Build.ID)
        val sensorsAPI = SensorsDataAPI.sharedInstance(weakView)
        params.put("distinctId",sensorsAPI.anonymousId)
        // Runs in order: update settings, fetch the user with the device string, normalize and
        // save the account, then store the user locally. Only after that does the result switch
        // back for the observer below.
        ApiClient.apiService.updateAccountSettings(params.toRequestBody())
                .compose(JsonRxTransformers.scheduledJsonTransformer())
                .flatMap(ProfileSubmitFunction(stringBuilder))
                .flatMap(PhoneNormalizeFunction)
                .flatMap { user ->
                    compositeDisposable.add(AccountRepository.updateLoginState(user.userId, 1).subscribe(Consumer {}, Consumer { it.printStackTrace() }))
                    // The login-state update runs as its own subscription; its errors are only
                    // printed and do not fail this chain. The chain continues with what
                    // UserDao.replaceUser returns.
                    UserDao.replaceUser(user)
                }
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : ToastErrorObserver<PWUserModel>() {
                    override fun onSubscribe(s: Disposable) {
                        weakView?.showLoading(true)
                        compositeDisposable.add(s)
                    }

                    override fun getDefaultMessage(): String = "注册失败"

                    // In order, it connects the core service, sets the session user and stores
                    // sign-in prefill data. It then tracks analytics, marks the app logged in,
                    // launches the main screen and closes this one.
                    override fun onNext(user: PWUserModel) {
                        weakView?.showToastText(weakView?.resources!!.getString(R.string.register_done))
                        CoreServiceConnector.connect()
                        SessionManager.setUpCurrentUser(user)
                        // snsType 1, 2, 4 or 5 counts as social: store the login type and clear
                        // the saved number. Otherwise the mobile is stored and third_login is
                        // reset to -1, but only when mobile is non-null.
                        when (user.snsType) {
                            1,2,4,5 -> {
                                PrefsUtils.putInt2(weakView, "third_login", thirdLoginType)
                                PrefsUtils.putString2(weakView, "sign_in_number", "")
                            }
                            else ->{
                                if (user.mobile != null) {
                                    PrefsUtils.putString2(weakView, "sign_in_number", user.mobile)
                                    PrefsUtils.putInt2(weakView, "third_login", -1)
                                }
                            }
                        }
                        trackNextClick(user.snsType)
                        AppState.isLoggedIn = true
                        MainLauncher.create().launch(weakView)
                        weakView?.finish()
                    }

                    override fun onPwError(error: PwError) {
                        weakView?.dismissLoading()
                    }

                    override fun onComplete() {
                        weakView?.dismissLoading()
                    }
                })
    }

    /**
     * Compares against LoginPlatform codes. Any code matching none of WECHAT, WEIBO or QQ, such as
     * a phone registration, reports "telphone_code".
     */
    private fun trackNextClick(loginType:Int) {
        val props = JSONObject()
        if (loginType == LoginPlatform.WECHAT.code) {
            props.put("source", "weixin")
        } else if (loginType == LoginPlatform.WEIBO.code) {
            props.put("source", "weibo")
        } else if (loginType == LoginPlatform.QQ.code) {
            props.put("source", "qq")
        } else {
            props.put("source", "telphone_code")
        }
        SensorsDataAPI.sharedInstance(AppState.application).track("clickProfileNext", props)
    }

    /**
     * Both avatar steps return here: the album result crops its first path, and a successful crop
     * shows the file as the portrait and uploads it. Non-OK results in either case do nothing.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_CODE_PICK_IMAGE -> {
                if (resultCode == Activity.RESULT_OK) {
                    if (data == null) return
                    val images = data.getStringArrayListExtra("album_result")
                    val imagePath = images!![0]
                    cropImage(imagePath)
                }
            }
            UCrop.REQUEST_CROP -> {
                if(resultCode== Activity.RESULT_OK){
                    if(data==null){
                        weakView?.showToastText("裁剪失败")
                        return
                    }
                    val resultUri=UCrop.getOutput(data)
                    if(resultUri!=null){
                        weakView?.showPortrait(Uri.fromFile(File(resultUri.path)).toString())
                        uploadImage(resultUri.path)
                    }else{
                        weakView?.showToastText("裁剪失败")
                    }
                }
            }
        }
    }

    /**
     * Ignores the update response JSON. Because flatMap applies it, the fetch starts only after
     * the update emits.
     */
    internal class ProfileSubmitFunction(private val builder: StringBuilder) : Function<JSONObject, Observable<PWUserModel>> {

        @Throws(Exception::class)
        override fun apply(jsonObject: JSONObject): Observable<PWUserModel> {
            val observable = ApiClient.apiService
                    .fetchOauthMe(builder.toString(), 0)
            return observable
        }
    }

    /**
     * Social types 1, 2, 4 and 5 are saved with the true flag and fields untouched. For other
     * types, "1:12345" gives phoneCode "1" and loginAccount "12345", while "12345" without a colon
     * keeps the whole value as loginAccount with phoneCode "86".
     */
    private object PhoneNormalizeFunction : Function<PWUserModel, Observable<PWUserModel>> {

        @Throws(Exception::class)
        override fun apply(user: PWUserModel): Observable<PWUserModel> {
            return when (user.snsType) {
                1, 2, 4, 5 -> AccountRepository.saveAccount(user, true)
                else -> {
                    if (!user.mobile.contains(":")) {
                        user.loginAccount = user.mobile
                        user.phoneCode = "86"
                    } else {
                        val mobileSplit = user.mobile.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        user.phoneCode = mobileSplit[0]
                        user.loginAccount = mobileSplit[1]
                    }
                    AccountRepository.saveAccount(user)
                }
            }
        }
    }

    companion object {
        /**
         * Bundle key under which imageKey survives activity recreation.
         */
        private const val KEY_IMAGE_KEY="image_key"
        private const val INTENT_KEY_PASSWORD = "password"
        /**
         * Must differ from UCrop.REQUEST_CROP because onActivityResult matches both in one when.
         */
        private const val REQUEST_CODE_PICK_IMAGE = 8000
    }
}
