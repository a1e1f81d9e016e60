/*
 * Declares the app's HTTP endpoints as a Retrofit interface in which each method stands for one
 * request: its annotation fixes the verb and path, and its parameters fill path segments, query
 * strings, a header or the request body. Callers build every body as an OkHttp RequestBody, so the
 * fields a body carries are decided at the call site and sent as given. Each reply is parsed into
 * the model type in the return signature, or kept as a raw Gson JsonObject that callers read by
 * key. Several methods share one verb and path and differ only in a fixed query value or in the
 * model they parse into. The @JvmSuppressWildcards on the interface stops Kotlin from writing
 * wildcard types such as Map<String, ? extends Object> into the Java signatures, because Retrofit
 * rejects parameter types that contain wildcards.
 */
package app.api

import com.google.gson.JsonObject
import okhttp3.RequestBody
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap
import me.zennerel.core.model.QiniuTokensModel
import me.zennerel.core.model.call.GarrotorSettings
import me.zennerel.core.model.call.CallHistoryList
import me.zennerel.core.model.gift.GiftList
import me.zennerel.core.model.gift.GiftMaterialList
import me.zennerel.core.model.gift.SendGiftResult
import me.zennerel.core.model.im.ChatRoomInfo
import me.zennerel.core.model.im.ChatRoomList
import me.zennerel.core.model.im.ChatRoomMemberList
import me.zennerel.core.model.im.GreetingMessage
import me.zennerel.core.model.im.RedEnvelopeList
import me.zennerel.core.model.lark.GamesSettingModel
import me.zennerel.core.model.lark.LarkGiftList
import me.zennerel.core.model.lark.LarkMembersReadyModel
import me.zennerel.core.model.lark.LarkRankListModel
import me.zennerel.core.model.lark.LarkRecentUserModel
import me.zennerel.core.model.lark.LarkTeamsMembersInviteMoldel
import me.zennerel.core.model.lark.LarkTeamsModel
import me.zennerel.core.model.lark.LarkUserInfoModel
import me.zennerel.core.model.live.LiveCategoryList
import me.zennerel.core.model.live.LiveFollowBriefList
import me.zennerel.core.model.live.LiveGuest
import me.zennerel.core.model.live.LiveGuestDetail
import me.zennerel.core.model.live.LiveGuestList
import me.zennerel.core.model.live.LiveIndexList
import me.zennerel.core.model.live.LiveInfo
import me.zennerel.core.model.live.LiveLabel
import me.zennerel.core.model.live.LiveLabelList
import me.zennerel.core.model.live.LiveList
import me.zennerel.core.model.live.LiveRedEnvelope
import me.zennerel.core.model.live.LiveSettings
import me.zennerel.core.model.live.LiveStatistic
import me.zennerel.core.model.main.ADs
import me.zennerel.core.model.main.CardListModel
import me.zennerel.core.model.main.ExploreSettings
import me.zennerel.core.model.moments.Comment
import me.zennerel.core.model.moments.CommentsModel
import me.zennerel.core.model.moments.Moment
import me.zennerel.core.model.moments.MomentsActionModel
import me.zennerel.core.model.moments.MomentsLikersModel
import me.zennerel.core.model.moments.MomentsModel
import me.zennerel.core.model.moments.MomentsTopicsModel
import me.zennerel.core.model.cyrotix.CyroTixHomepage
import me.zennerel.core.model.cyrotix.CyroTixSongList
import me.zennerel.core.model.recharge.ProductList
import me.zennerel.core.model.search.SearchModel
import me.zennerel.core.model.setting.AppCommonSettings
import me.zennerel.core.model.setting.AppTextSettings
import me.zennerel.core.model.setting.LevelSettings
import me.zennerel.core.model.setting.NotificationSettings
import me.zennerel.core.model.setting.SideBarList
import me.zennerel.core.model.setting.UpdateInfo
import me.zennerel.core.model.user.PWTokenModel
import me.zennerel.core.model.user.PWUserModel
import me.zennerel.core.model.userInfo.BlockListModel
import me.zennerel.core.model.userInfo.FolloweesModel
import me.zennerel.core.model.userInfo.FollowersModel
import me.zennerel.core.model.userInfo.FriendList
import me.zennerel.core.model.userInfo.LikeUserModel
import me.zennerel.core.model.userInfo.MainLabel
import me.zennerel.core.model.userInfo.MainRootLabelModel
import me.zennerel.core.model.userInfo.RelationCountModel
import me.zennerel.core.model.userInfo.RelationshipModel
import me.zennerel.core.model.userInfo.SaveUserLabels

/**
 * API 协定
 */
@JvmSuppressWildcards
public interface ApiService {

    // ========================================
    // 0. OAuth
    // ========================================

    
    @POST("/oauth/token")
    fun tokenOauth(@Body body: RequestBody): Observable<PWTokenModel>

    
    /**
     * A path that starts with "/" is resolved against the host alone, dropping any path part of
     * the base URL, while a path without it is appended to that path part. With a base URL of a
     * host plus "api/", this call goes to host plus "/oauth/me", but "v1/accounts/register" goes
     * to host plus "/api/v1/accounts/register". The same source value is sent twice, once as the
     * X-PW-Source header string and once as the integer source query.
     */
    @GET("/oauth/me")
    fun fetchOauthMe(@Header("X-PW-Source") source: String
                          , @Query("source") pwSource: Int): Observable<PWUserModel>

    
    /**
     * The reply is kept as a raw JsonObject, so callers must read its fields by name and handle a
     * missing key themselves.
     */
    @POST("/oauth/touch")
    fun touchOauth(@Body body: RequestBody): Observable<JsonObject>

    // ========================================
    // 1. 账户
    // ========================================

    
    @POST("/v1/accounts/login")
    fun loginAccount(@Body body: RequestBody): Observable<PWTokenModel>

    
    /**
     * Registration is parsed into the same token model as password, OAuth and SNS login, so
     * callers can treat a successful sign-up like a login result.
     */
    @POST("v1/accounts/register")
    fun registerAccount(@Body body: RequestBody): Observable<PWTokenModel>

    
    /**
     * Every method here returns Observable, so the Retrofit instance that creates this interface needs a
     * call adapter for it. Without one, Retrofit throws when the method is first used.
     */
    @GET("v1/accounts/getcaptcha")
    fun fetchCaptcha(): Observable<JsonObject>

    
    /**
     * This is a POST to "captcha", separate from the GET to "getcaptcha" above; the two differ in
     * verb and in the last path segment.
     */
    @POST("v1/accounts/captcha")
    fun requestCaptcha(@Body body: RequestBody): Observable<JsonObject>

    
    /**
     * Verifying an SMS code and sending one (below) are separate calls; the interface enforces no
     * order between them, so callers must send the code before they verify it.
     */
    @POST("v1/accounts/sms/verify")
    fun verifySmsCode(@Body body: RequestBody): Observable<JsonObject>

    
    @POST("v1/accounts/sms")
    fun sendSms(@Body body: RequestBody): Observable<JsonObject>

    
    @POST("v1/accounts/logout")
    fun logoutAccount(@Body body: RequestBody): Observable<JsonObject>

    
    @POST("v1/accounts/settings")
    fun updateAccountSettings(@Body body: RequestBody): Observable<JsonObject>

    
    @POST("v1/accounts/settings/mobile/bind")
    fun bindMobile(@Body body: RequestBody): Observable<JsonObject>

    
    /**
     * Both password reset and password recovery reply with a token model, so either one can hand
     * the caller fresh credentials.
     */
    @POST("v1/accounts/settings/pwd/reset")
    fun resetPassword(@Body body: RequestBody): Observable<PWTokenModel>

    
    @POST("v1/accounts/settings/pwd/forgot")
    fun forgotPassword(@Body body: RequestBody): Observable<PWTokenModel>

    
    /**
     * SNS login returns tokens, while the rebind call below returns the full user model instead.
     */
    @POST("v1/accounts/login/sns")
    fun loginSns(@Body body: RequestBody): Observable<PWTokenModel>

    
    @POST("v1/accounts/sns/rebind")
    fun rebindSns(@Body body: RequestBody): Observable<PWUserModel>

    // ========================================
    // 2. 动态
    // ========================================

    
    @GET("v1/moments")
    fun fetchMoments(@QueryMap params: Map<String, Any>): Observable<MomentsModel>

    
    /**
     * The user id is an Int placed in the path; every QueryMap entry becomes one query pair
     * through its toString. For example, mapOf("start" to 20, "limit" to 10) adds
     * ?start=20&limit=10, in the map's iteration order.
     */
    @GET("v1/users/{userId}/moments")
    fun fetchUserMoments(@Path("userId") userId: Int, @QueryMap params: Map<String, Any>): Observable<MomentsModel>

    
    /**
     * Path values are URL-encoded by default, so a moment id that contains "/" is sent as %2F and
     * cannot add extra path segments.
     */
    @GET("v1/moments/{momentId}")
    fun fetchMoment(@Path("momentId") momentId: String): Observable<Moment>

    
    @POST("v1/moments")
    fun createMoment(@Body body: RequestBody): Observable<Moment>

    
    @DELETE("v1/moments/{momentId}")
    fun deleteMoment(@Path("momentId") momentId: String): Observable<JsonObject>

    
    /**
     * Like and unlike (below) use the same path and differ only in verb, POST or DELETE; both
     * parse the reply into MomentsActionModel.
     */
    @POST("v1/moments/{momentId}/like")
    fun likeMoment(@Path("momentId") momentId: String): Observable<MomentsActionModel>

    
    @DELETE("v1/moments/{momentId}/like")
    fun unlikeMoment(@Path("momentId") momentId: String): Observable<MomentsActionModel>

    
    /**
     * Unlike liking, this call also sends a body built by the caller.
     */
    @POST("v1/moments/{momentId}/diss")
    fun dissMoment(@Path("momentId") momentId: String, @Body body: RequestBody): Observable<MomentsActionModel>

    
    /**
     * Comment pages are selected through whatever keys the caller puts in the map; no page keys
     * are fixed here.
     */
    @GET("v1/moments/{momentId}/comments")
    fun fetchMomentComments(@Path("momentId") momentId: String, @QueryMap params: Map<String, Any>): Observable<CommentsModel>

    
    @POST("v1/moments/{momentId}/comments")
    fun addMomentComment(@Path("momentId") momentId: String, @Body body: RequestBody): Observable<Comment>

    
    /**
     * Both ids are encoded into their own path segments in order, first momentId and then
     * commentId.
     */
    @DELETE("v1/moments/{momentId}/comments/{commentId}")
    fun deleteMomentComment(@Path("momentId") momentId: String, @Path("commentId") commentId: String): Observable<JsonObject>

    
    @POST("v1/moments/{momentId}/comments/{commentId}/like")
    fun likeComment(@Path("momentId") momentId: String, @Path("commentId") commentId: String): Observable<MomentsActionModel>

    /**
     * This mirrors likeComment on the identical path; only the DELETE verb separates the two
     * calls.
     */
    @DELETE("v1/moments/{momentId}/comments/{commentId}/like")
    fun unlikeComment(@Path("momentId") momentId: String, @Path("commentId") commentId: String): Observable<MomentsActionModel>

    
    @POST("v1/moments/{momentId}/comments/{commentId}/diss")
    fun dissComment(@Path("momentId") momentId: String, @Path("commentId") commentId: String, @Body body: RequestBody): Observable<MomentsActionModel>

    
    @GET("v1/moments/topics")
    fun fetchMomentTopics(): Observable<MomentsTopicsModel>

    
    /**
     * Likers are paged by a single start offset, with no limit parameter.
     */
    @GET("v1/moments/{momentId}/likers")
    fun fetchMomentLikers(@Path("momentId") momentId: String, @Query("start") start: Int): Observable<MomentsLikersModel>

    // ========================================
    // 3. 用户
    // ========================================

    
    @GET("v1/users/labels")
    fun fetchMainRootLabels(@QueryMap params: Map<String, Int>): Observable<MainRootLabelModel>

    
    /**
     * Unlike fetchMainRootLabels, this call adds the user id to the path; the map values are Ints
     * and are sent through toString.
     */
    @GET("v1/users/{userId}/labels")
    fun fetchUserLabels(@Path("userId") userId: Int, @QueryMap params: Map<String, Int>): Observable<MainLabel>

    
    @GET("v1/users/tags")
    fun fetchUserTags(): Observable<JsonObject>

    
    /**
     * A profile update is sent as a POST with a body, not as a PUT.
     */
    @POST("v1/users/{userId}")
    fun updateUser(@Path("userId") userId: Int, @Body body: RequestBody): Observable<JsonObject>

    
    /**
     * This shares GET "v1/users/{userId}" with fetchLarkUserInfo below; here the id is an Int and
     * the reply is parsed as PWUserModel.
     */
    @GET("v1/users/{userId}")
    fun fetchUserWithSource(@Path("userId") userId: Int, @Query("source") source: Int): Observable<PWUserModel>

    
    /**
     * This is the same endpoint as fetchUserWithSource, but the id is a String and the reply is
     * parsed into LarkUserInfoModel, so each caller picks the model it needs through the method it
     * calls.
     */
    @GET("v1/users/{userId}")
    fun fetchLarkUserInfo(@Path("userId") userId: String, @Query("source") source: Int): Observable<LarkUserInfoModel>

    
    @POST("v1/users/{userId}/labels")
    fun saveUserLabels(@Path("userId") userId: Int, @Body body: RequestBody): Observable<SaveUserLabels>

    
    @GET("v1/users/recommend")
    fun fetchRecommendedUsers(): Observable<CardListModel>

    // ========================================
    // 4. 关系
    // ========================================

    
    @GET("v1/users/relationships/{userId}")
    fun fetchRelationship(@Path("userId") userId: Int): Observable<RelationshipModel>

    
    @GET("v1/users/followees")
    fun fetchFollowees(@QueryMap params: Map<String, Int>): Observable<FolloweesModel>

    
    @GET("v1/users/followers")
    fun fetchFollowers(@QueryMap params: Map<String, Int>): Observable<FollowersModel>

    
    /**
     * Following a user returns LikeUserModel, while unfollowing below returns RelationshipModel;
     * callers must read each reply as its own type.
     */
    @POST("v1/users/follow/{followerId}")
    fun followUser(@Path("followerId") followerId: Int, @Body body: RequestBody): Observable<LikeUserModel>

    
    @DELETE("v1/users/follow/{followerId}")
    fun unfollowUser(@Path("followerId") followerId: Int): Observable<RelationshipModel>

    
    /**
     * This is a GET on the follow path plus "/permission", used as a separate check before
     * following.
     */
    @GET("v1/users/follow/{followerId}/permission")
    fun fetchFollowPermission(@Path("followerId") followerId: Int): Observable<LikeUserModel>

    
    /**
     * This is the only PUT in the relations group; it changes an existing follower entry with a
     * caller-built body.
     */
    @PUT("v1/users/followers/{followerId}")
    fun updateFollower(@Path("followerId") followerId: Int, @Body body: RequestBody): Observable<LikeUserModel>

    
    @DELETE("v1/users/followers/{followerId}")
    fun removeFollower(@Path("followerId") followerId: Int): Observable<JsonObject>

    
    /**
     * Unblock and block (below) share a path; DELETE returns raw JSON and POST returns
     * RelationshipModel.
     */
    @DELETE("v1/users/block/{userId}")
    fun unblockUser(@Path("userId") userId: Int): Observable<JsonObject>

    
    @POST("v1/users/block/{userId}")
    fun blockUser(@Path("userId") userId: Int): Observable<RelationshipModel>

    
    @GET("v1/users/blocklist")
    fun fetchBlockList(@QueryMap params: Map<String, Any>): Observable<BlockListModel>

    
    @GET("v1/users/relationships/statistics")
    fun fetchRelationshipStatistics(): Observable<RelationCountModel>

    
    @GET("v1/users/friends")
    fun fetchFriends(@QueryMap params: Map<String, Any>): Observable<FriendList>

    
    /**
     * Because a DELETE here carries no body, the reason goes in the query; deleteFriend(7, 3)
     * requests "v1/users/friends/7?reasonId=3".
     */
    @DELETE("v1/users/friends/{friendId}")
    fun deleteFriend(@Path("friendId") friendId: Int, @Query("reasonId") reason: Int): Observable<JsonObject>

    
    @GET("v1/users/friends/{friendId}/settings")
    fun fetchFriendSettings(@Path("friendId") friendId: Int): Observable<JsonObject>

    
    @POST("v1/users/friends/{friendId}/settings")
    fun updateFriendSettings(@Path("friendId") friendId: Int, @Body body: RequestBody): Observable<JsonObject>

    
    /**
     * Removing a note uses DELETE on the same path that updateFriendNote below POSTs to.
     */
    @DELETE("v1/users/friends/{friendId}/note")
    fun removeFriendNote(@Path("friendId") friendId: Int): Observable<JsonObject>

    
    @POST("v1/users/friends/{friendId}/note")
    fun updateFriendNote(@Path("friendId") friendId: Int, @Body body: RequestBody): Observable<JsonObject>

    // ========================================
    // 5. 搜索
    // ========================================

    
    @GET("v1/search")
    fun searchAll(@QueryMap params: Map<String, Any>): Observable<SearchModel>

    // ========================================
    // 6. 设置
    // ========================================

    
    @GET("v1/sys/settings")
    fun fetchCommonSettings(): Observable<AppCommonSettings>

    
    /**
     * Each settings call below is a GET with no parameters, so the reply depends only on the
     * session the client sends.
     */
    @GET("v1/sys/settings/discovery")
    fun fetchExploreSettings(): Observable<ExploreSettings>

    
    @GET("v1/sys/settings/beta")
    fun fetchBetaSideBar(): Observable<SideBarList>

    
    @GET("v1/sys/settings/garrotor")
    fun fetchGarrotorSettings(): Observable<GarrotorSettings>

    
    @GET("v1/sys/settings/texts")
    fun fetchTextSettings(): Observable<AppTextSettings>

    
    @GET("v1/sys/settings/version")
    fun fetchVersionInfo(): Observable<UpdateInfo>

    
    @GET("v1/sys/service")
    fun fetchServiceSettings(): Observable<JsonObject>

    
    /**
     * Wallet and ID-card data are read from user paths although they sit in the settings group,
     * and both stay raw JSON.
     */
    @GET("v1/users/wallet")
    fun fetchWallet(): Observable<JsonObject>

    
    @GET("v1/users/idcard")
    fun fetchIdCard(): Observable<JsonObject>

    // ========================================
    // 7. 用户 - 设置
    // ========================================

    
    @GET("v1/users/settings/call")
    fun fetchCallSettings(): Observable<JsonObject>

    
    /**
     * Call settings are read with GET and written with POST on the same path.
     */
    @POST("v1/users/settings/call")
    fun updateCallSettings(@Body body: RequestBody): Observable<JsonObject>

    
    @POST("v1/users/settings/push/bind")
    fun bindPushSettings(@Body body: RequestBody): Observable<JsonObject>

    
    @GET("v1/users/settings/notification/switch")
    fun fetchNotificationSettings(): Observable<NotificationSettings>

    
    /**
     * The notification switch is written as a POST to the path that fetchNotificationSettings
     * reads from.
     */
    @POST("v1/users/settings/notification/switch")
    fun updateNotificationSwitch(@Body body: RequestBody): Observable<JsonObject>

    
    @GET("v1/users/settings/level/switch")
    fun fetchLevelSettings(): Observable<LevelSettings>

    
    /**
     * Level settings follow the same read-then-write pairing on one path.
     */
    @POST("v1/users/settings/level/switch")
    fun switchLevelSettings(@Body body: RequestBody): Observable<JsonObject>

    
    /**
     * The coin exchange goes out as a POST body and its result comes back as raw JSON.
     */
    @POST("v1/users/settings/exchange")
    fun exchangeCoins(@Body body: RequestBody): Observable<JsonObject>

    
    @GET("v1/users/garrotor/permission")
    fun fetchGarrotorPermission(): Observable<JsonObject>

    // ========================================
    // 8. 举报
    // ========================================

    
    @POST("v1/spam")
    fun reportSpam(@Body body: RequestBody): Observable<JsonObject>

    
    /**
     * Content sharing and video sharing (below) are separate endpoints, each taking a caller-built
     * body.
     */
    @POST("v1/share")
    fun shareContent(@Body body: RequestBody): Observable<JsonObject>

    
    @POST("v1/share/video")
    fun shareVideo(@Body body: RequestBody): Observable<JsonObject>

    // ========================================
    // 9. 七牛
    // ========================================

    
    @GET("v1/fs/tokens")
    fun fetchQiniuTokens(@Query("type") type: Int, @Query("count") count: Int): Observable<QiniuTokensModel>

    
    /**
     * Unlike fetchQiniuTokens, this call takes no type or count and uses the qcloud path, replying
     * with raw JSON.
     */
    @GET("v1/qcloud/token")
    fun fetchQiniuToken(): Observable<JsonObject>

    // ========================================
    // 10. 广告
    // ========================================

    
    @GET("v1/ads")
    fun fetchAds(@QueryMap params: Map<String, String>): Observable<ADs>

    
    /**
     * The ad id goes in the path and the click details in the body.
     */
    @POST("v1/ads/{adsId}/click")
    fun reportAdsClick(@Path("adsId") adsId: Int, @Body body: RequestBody): Observable<JsonObject>

    // ========================================
    // 11. 通知
    // ========================================

    
    @GET("v1/notification/greets")
    fun fetchGreetings(@QueryMap params: Map<String, Any>): Observable<GreetingMessage>

    
    /**
     * Marking greetings read is a POST with a body; the ids to mark are chosen at the call site.
     */
    @POST("v1/notification/greet/read")
    fun markGreetingsRead(@Body body: RequestBody): Observable<JsonObject>

    // ========================================
    // 12. 礼物
    // ========================================

    
    @GET("v1/gifts")
    fun fetchGifts(@QueryMap params: Map<String, Int>): Observable<GiftList>

    
    /**
     * This is the same GET "v1/gifts" as fetchGifts, with one source query, and the reply is
     * parsed as LarkGiftList; fetchLarkGifts(3) sends the same query as fetchGifts(mapOf("source"
     * to 3)) but yields a different model.
     */
    @GET("v1/gifts")
    fun fetchLarkGifts(@Query("source") source: Int): Observable<LarkGiftList>

    
    @GET("v1/gifts/material")
    fun fetchGiftMaterials(): Observable<GiftMaterialList>

    
    /**
     * The gift id goes in the path and the recipient and other details in the body; the result is
     * parsed as SendGiftResult.
     */
    @POST("v1/gifts/{giftId}/send")
    fun sendGift(@Path("giftId") giftId: Int, @Body body: RequestBody): Observable<SendGiftResult>

    // ========================================
    // 13. 支付
    // ========================================

    
    @GET("v1/pay/items")
    fun fetchPayItems(): Observable<ProductList>

    
    @POST("v1/pay/wechat/orders")
    fun createWechatOrder(@Body body: RequestBody): Observable<JsonObject>

    
    /**
     * Verification takes the order id as a String in the path; the id is chosen by the caller.
     */
    @GET("v1/pay/wechat/orders/{orderId}/verify")
    fun verifyWechatOrder(@Path("orderId") orderId: String): Observable<JsonObject>

    
    @POST("v1/pay/ali/orders")
    fun createAliPayOrder(@Body body: RequestBody): Observable<JsonObject>

    
    /**
     * Alipay verification follows the same path shape as the WeChat one.
     */
    @GET("v1/pay/ali/orders/{orderId}/verify")
    fun verifyAliPayOrder(@Path("orderId") orderId: String): Observable<JsonObject>

    // ========================================
    // 14. 红包
    // ========================================

    
    @GET("v1/chat/rp/icons")
    fun fetchRedEnvelopeIcons(): Observable<RedEnvelopeList>

    
    /**
     * A direct red envelope targets an Int receiver id, while the chat-room variant below targets
     * a String room id.
     */
    @POST("v1/chat/rp/send/{receiverId}")
    fun sendRedEnvelope(@Path("receiverId") receiverId: Int, @Body body: RequestBody): Observable<JsonObject>

    
    /**
     * Receiving is a PUT with no body, so Retrofit sends an empty request body.
     */
    @PUT("v1/chat/rp/receive/{rpId}")
    fun receiveRedEnvelope(@Path("rpId") rpId: Int): Observable<JsonObject>

    
    @POST("v1/chatrooms/{roomId}/rp/send")
    fun sendChatRoomRedEnvelope(@Path("roomId") roomId: String, @Body body: RequestBody): Observable<JsonObject>

    
    /**
     * Two path values are filled here: a String room id, then an Int envelope id.
     */
    @PUT("v1/chatrooms/{roomId}/rp/receive/{rpId}")
    fun receiveChatRoomRedEnvelope(@Path("roomId") roomId: String, @Path("rpId") rpId: Int): Observable<JsonObject>

    // TIM user signature of the logged-in user, read as JSON "sig" (TimManager.loginTim).
    @GET("v1/tim/token")
    fun timToken(): Observable<JsonObject>

    
    /**
     * The leading "/" sends this request to the host root, not under any base-URL path; the live
     * id goes in the query, not in the path.
     */
    @GET("/v1/live/redpacket")
    fun fetchLiveRedEnvelope(@Query("liveId") liveId: String): Observable<LiveRedEnvelope>

    // ========================================
    // 15. 直播
    // ========================================

    
    @GET("v1/lives/settings")
    fun fetchLiveSettings(): Observable<LiveSettings>

    
    /**
     * Live settings are written as a POST to the path that fetchLiveSettings reads from.
     */
    @POST("v1/lives/settings")
    fun updateLiveSettings(@Body body: RequestBody): Observable<JsonObject>

    
    @GET("v1/lives/topics")
    fun fetchLiveTopics(): Observable<JsonObject>

    
    /**
     * This shares GET "v1/lives/follow" with liveFollowRoomsBrief below; here a start offset pages
     * the full LiveList.
     */
    @GET("v1/lives/follow")
    fun fetchFollowingLives(@Query("start") start: Int): Observable<LiveList>

    
    /**
     * The Kotlin default fills isBrief at the call site, so liveFollowRoomsBrief() sends
     * ?isBrief=1 and parses the shorter LiveFollowBriefList; Retrofit sees an ordinary parameter,
     * so Java callers must pass it.
     */
    @GET("v1/lives/follow")
    fun liveFollowRoomsBrief(@Query("isBrief") isBrief: Int = 1): Observable<LiveFollowBriefList>

    
    @GET("v1/lives/recommends")
    fun fetchRecommendedLives(): Observable<LiveList>

    
    @GET("v1/lives/nearby")
    fun fetchNearbyLives(@Query("start") start: Int): Observable<LiveList>

    
    /**
     * Filters and paging come entirely from the Int map, so an empty map requests "v1/lives" with
     * no query.
     */
    @GET("v1/lives")
    fun fetchLives(@QueryMap params: Map<String, Int>): Observable<LiveList>

    
    @GET("v1/lives/index")
    fun fetchLiveIndex(@Query("start") start: Int): Observable<LiveIndexList>

    
    @GET("v1/lives/fresh/recommends")
    fun fetchFreshLives(@Query("start") start: Int): Observable<LiveList>

    
    @GET("v1/lives/labels")
    fun fetchLiveLabels(): Observable<LiveLabelList>

    
    /**
     * The children of one label come back as a single LiveLabel, not as a list model.
     */
    @GET("v1/lives/labels/{labelId}/children")
    fun fetchLiveLabelChildren(@Path("labelId") labelId: Int): Observable<LiveLabel>

    
    /**
     * This shares GET "v1/lives/{liveId}" with liveStatistic below, which adds source and parses
     * LiveStatistic instead of LiveInfo.
     */
    @GET("v1/lives/{liveId}")
    fun fetchLiveInfo(@Path("liveId") liveId: String): Observable<LiveInfo>

    
    @POST("v1/lives")
    fun createLive(@Body body: RequestBody): Observable<JsonObject>

    
    @DELETE("v1/lives/{liveId}")
    fun closeLive(@Path("liveId") liveId: String): Observable<JsonObject>

    
    /**
     * With the default, liveStatistic(id) requests "v1/lives/{id}?source=2"; passing another
     * source changes the query but not the model the reply is parsed into.
     */
    @GET("v1/lives/{liveId}")
    fun liveStatistic(@Path("liveId") liveId: String, @Query("source") source: Int = 2): Observable<LiveStatistic>

    
    /**
     * The words go as a single URL-encoded query value because this DELETE has no body.
     */
    @DELETE("v1/lives/{liveId}/banwords")
    fun setLiveBanWords(@Path("liveId") liveId: String, @Query("banWords") banWords: String): Observable<JsonObject>

    
    /**
     * The POST on the same banwords path carries its words in a body instead of the query.
     */
    @POST("v1/lives/{liveId}/banwords")
    fun updateLiveBanWords(@Path("liveId") liveId: String, @Body body: RequestBody): Observable<JsonObject>

    
    /**
     * This shares the guests path with the paged GET below but uses POST with no body and parses
     * into LiveGuest.
     */
    @POST("v1/lives/{liveId}/guests")
    fun fetchLiveGuests(@Path("liveId") liveId: String): Observable<LiveGuest>

    
    /**
     * Guests are paged by start and parsed as LiveGuestList.
     */
    @GET("v1/lives/{liveId}/guests")
    fun fetchLiveGuestsPaged(@Path("liveId") liveId: String, @Query("start") start: Int): Observable<LiveGuestList>

    
    @GET("v1/lives/{liveId}/guests/{guestId}")
    fun fetchLiveGuestDetail(@Path("liveId") liveId: String, @Path("guestId") guestId: Int): Observable<LiveGuestDetail>

    
    /**
     * This DELETE on the whole guests path takes no guest id and so applies to the live as a
     * whole.
     */
    @DELETE("v1/lives/{liveId}/guests")
    fun clearLiveGuests(@Path("liveId") liveId: String): Observable<JsonObject>

    
    /**
     * Mic, ban, kick and link actions each POST to the guest's own subpath with a caller-built
     * body.
     */
    @POST("v1/lives/{liveId}/guests/{guestId}/mic")
    fun setLiveGuestMic(@Path("liveId") liveId: String, @Path("guestId") guestId: Int, @Body body: RequestBody): Observable<JsonObject>

    
    @POST("v1/lives/{liveId}/guests/{guestId}/ban")
    fun banLiveGuest(@Path("liveId") liveId: String, @Path("guestId") guestId: Int, @Body body: RequestBody): Observable<JsonObject>

    
    @DELETE("v1/lives/{liveId}/guests/{guestId}/ban")
    fun unbanLiveGuest(@Path("liveId") liveId: String, @Path("guestId") guestId: Int, @QueryMap params: Map<String, Any>): Observable<JsonObject>

    
    @POST("v1/lives/{liveId}/guests/{guestId}/kick")
    fun kickLiveGuest(@Path("liveId") liveId: String, @Path("guestId") guestId: Int, @Body body: RequestBody): Observable<JsonObject>

    
    @POST("v1/lives/{liveId}/guests/{guestId}/link")
    fun linkLiveGuest(@Path("liveId") liveId: String, @Path("guestId") guestId: Int, @Body body: RequestBody): Observable<JsonObject>

    
    /**
     * This is the DELETE on the link path that linkLiveGuest POSTs to, with its details in the
     * query.
     */
    @DELETE("v1/lives/{liveId}/guests/{guestId}/link")
    fun unlinkLiveGuest(@Path("liveId") liveId: String, @Path("guestId") guestId: Int, @QueryMap params: Map<String, Any>): Observable<JsonObject>

    
    @GET("v1/lives/{liveId}/guests/{guestId}/link")
    fun fetchLiveGuestLink(@Path("liveId") liveId: String, @Path("guestId") guestId: Int): Observable<JsonObject>

    
    /**
     * Refusing a link names no guest id; only the live id is in the path.
     */
    @DELETE("v1/lives/{liveId}/guests/link/refuse")
    fun refuseLiveGuestLink(@Path("liveId") liveId: String): Observable<JsonObject>

    
    /**
     * The Kotlin name is gender, but the query key sent is ownerGender.
     */
    @GET("v1/lives/{liveId}/voice/categories")
    fun fetchLiveVoiceCategories(@Path("liveId") liveId: String, @Query("ownerGender") gender: Int): Observable<LiveCategoryList>

    
    /**
     * This POST has no body, so Retrofit sends an empty one; the category is set entirely through
     * the path.
     */
    @POST("v1/lives/{liveId}/voice/categories/{categoryId}")
    fun setLiveVoiceCategory(@Path("liveId") liveId: String, @Path("categoryId") categoryId: Int): Observable<JsonObject>

    
    @POST("v1/lives/{liveId}/manager/{guestId}")
    fun addLiveManager(@Path("liveId") liveId: String, @Path("guestId") guestId: Int, @Body body: RequestBody): Observable<JsonObject>

    
    /**
     * Removing a manager mirrors addLiveManager on the same path, moving its fields from the body
     * into the query.
     */
    @DELETE("v1/lives/{liveId}/manager/{guestId}")
    fun removeLiveManager(@Path("liveId") liveId: String, @Path("guestId") guestId: Int, @QueryMap params: Map<String, Any>): Observable<JsonObject>

    // ========================================
    // 16. 聊天室
    // ========================================

    
    @GET("v1/users/chatrooms")
    fun fetchChatRooms(@QueryMap params: Map<String, Int>): Observable<ChatRoomList>

    
    /**
     * A room is fetched by String id and parsed as ChatRoomInfo.
     */
    @GET("v1/chatrooms/{roomId}")
    fun fetchChatRoom(@Path("roomId") roomId: String): Observable<ChatRoomInfo>

    
    @POST("v1/chatrooms")
    fun createChatRoom(@Body body: RequestBody): Observable<JsonObject>

    
    /**
     * Room updates use PUT, while members are added with POST below.
     */
    @PUT("v1/chatrooms/{roomId}")
    fun updateChatRoom(@Path("roomId") roomId: String, @Body body: RequestBody): Observable<JsonObject>

    
    @GET("v1/chatrooms/{roomId}/members")
    fun fetchChatRoomMembers(@Path("roomId") roomId: String): Observable<ChatRoomMemberList>

    
    @POST("v1/chatrooms/{roomId}/members")
    fun addChatRoomMember(@Path("roomId") roomId: String, @Body body: RequestBody): Observable<JsonObject>

    
    /**
     * This shares DELETE "v1/chatrooms/{roomId}/members" with leaveChatRoom below; the only
     * difference is the member query carrying the Int id.
     */
    @DELETE("v1/chatrooms/{roomId}/members")
    fun removeChatRoomMember(@Path("roomId") roomId: String, @Query("member") memberId: Int): Observable<JsonObject>

    
    /**
     * The same DELETE as removeChatRoomMember, but sent without a member query.
     */
    @DELETE("v1/chatrooms/{roomId}/members")
    fun leaveChatRoom(@Path("roomId") roomId: String): Observable<JsonObject>

    
    @GET("v1/chatrooms/{roomId}/me")
    fun fetchChatRoomMe(@Path("roomId") roomId: String): Observable<JsonObject>

    
    /**
     * The caller's own room entry is read with GET and changed with PUT on the "me" path.
     */
    @PUT("v1/chatrooms/{roomId}/me")
    fun updateChatRoomMe(@Path("roomId") roomId: String, @Body body: RequestBody): Observable<JsonObject>

    // ========================
    // 17. 通话
    // ========================

    
    @GET("v1/users/call/{userId}/permission")
    fun fetchCallPermission(@Path("userId") userId: Int): Observable<JsonObject>

    
    /**
     * Call records take no paging parameters and come back as one CallHistoryList.
     */
    @GET("v1/users/call/records")
    fun fetchCallRecords(): Observable<CallHistoryList>

    // ========================
    // 18. LARK
    // ========================

    
    @GET("v1/lark/setting")
    fun fetchLarkSettings(): Observable<GamesSettingModel>

    
    /**
     * Clearing players is a DELETE on the room's players path and needs no player id.
     */
    @DELETE("v1/lark/rooms/{roomId}/players")
    fun clearLarkPlayers(@Path("roomId") roomId: String): Observable<JsonObject>

    
    @POST("v1/lark/rooms/{roomId}/link")
    fun linkLarkRoom(@Path("roomId") roomId: String, @Body body: RequestBody): Observable<JsonObject>

    
    @POST("v1/lark/teams")
    fun createLarkTeam(): Observable<LarkTeamsModel>

    
    /**
     * Reading and adding members (below) both parse into LarkTeamsModel, so callers can refresh
     * the team from either reply.
     */
    @GET("v1/lark/teams/{teamId}/members")
    fun fetchLarkTeamMembers(@Path("teamId") teamId: String): Observable<LarkTeamsModel>

    
    @POST("v1/lark/teams/{teamId}/members")
    fun addLarkTeamMember(@Path("teamId") teamId: String, @Body body: RequestBody): Observable<LarkTeamsModel>

    
    /**
     * The Kotlin name is memberId, but the query key sent is userId.
     */
    @DELETE("v1/lark/teams/{teamId}/members")
    fun removeLarkTeamMember(@Path("teamId") teamId: String, @Query("userId") memberId: Int): Observable<JsonObject>

    
    /**
     * Each map value is an ArrayList sent through toString, so mapOf("ids" to arrayListOf(1, 2))
     * produces one value "[1, 2]", URL-encoded, not two repeated keys.
     */
    @GET("v1/users/specified")
    fun fetchSpecifiedUsers(@QueryMap params: Map<String, ArrayList<Int>>): Observable<LarkRecentUserModel>

    
    @GET("v1/lark/teams/{teamId}/members/invite")
    fun fetchLarkTeamInvite(@Path("teamId") teamId: String): Observable<LarkTeamsMembersInviteMoldel>

    
    /**
     * The rank list is read per room by String id.
     */
    @GET("v1/lark/rooms/{roomId}/rank")
    fun fetchLarkRoomRank(@Path("roomId") roomId: String): Observable<LarkRankListModel>

    
    /**
     * The banned-player list stays raw JSON, unlike the rank call above.
     */
    @GET("v1/lark/rooms/{roomId}/players/ban")
    fun fetchLarkBannedPlayers(@Path("roomId") roomId: String): Observable<JsonObject>

    
    /**
     * The invite list is read with GET and invites are sent with POST on the same path.
     */
    @POST("v1/lark/teams/{teamId}/members/invite")
    fun inviteLarkTeamMembers(@Path("teamId") teamId: String, @Body body: RequestBody): Observable<JsonObject>

    /**
     * 更新成员就绪状态
     */
    
    @POST("v1/lark/teams/{teamId}/members/ready")
    fun markLarkMembersReady(@Path("teamId") teamId: String, @Body body: RequestBody): Observable<LarkMembersReadyModel>

    
    /**
     * The leading "/" resolves this path against the host root, unlike the other Lark paths, which
     * are relative to the base URL.
     */
    @POST("/v1/lark/rooms/{roomId}/players/score")
    fun updateLarkPlayerScore(@Path("roomId") roomId: String, @Body body: RequestBody): Observable<JsonObject>

    // ========================================
    // 19. CyroTix
    // ========================================

    /**
     * 获取MusicSee首页
     */
    
    @GET("v1/iduet/{userId}")
    fun cyroTixHomepage(@Path("userId") userId: Int, @Query("type") type: Int = 1): Observable<CyroTixHomepage>

    /**
     * 获取MusicSee歌单
     */
    
    @GET("v1/iduet/{userId}")
    fun cyroTixSongList(@Path("userId") userId: Int, @Query("type") type: Int = 2, @Query("source") source: Int, @Query("start") start: Int, @Query("limit") limit: Int): Observable<CyroTixSongList>

    /**
     * 更新 CyroTix 歌单
     */
    
    @POST("v1/iduet/{userId}")
    fun updateCyroTixSongs(@Path("userId") userId: Int, @Body body: RequestBody): Observable<JsonObject>
    
}
