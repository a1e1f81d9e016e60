/*
 * Keeps one TCP socket to the server alive for the active user and turns its JSON packets into app
 * events. Connects run on an executor thread, send an auth packet and arm a ten-second login
 * watchdog; a successful login reply then starts a periodic ping whose period depends on the
 * current call scene. Failed connects, lost connections, too many pings without a reset and token
 * refreshes all lead to scheduleReconnect, which waits on a separate thread with a growing delay
 * before calling connect again. Incoming packets arrive through onMessage and are posted to a
 * handler, and handlePacket routes them by msgType to parsers that post EventBus events, show call
 * or greeting notifications, or reject calls. The connection, login flag, backoff counters and
 * ping counter are shared by the executor, the reconnect thread, the Rx ping thread and the
 * handler thread.
 */
package me.zennerel.core.service

import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat
import android.annotation.SuppressLint
import android.app.KeyguardManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.PowerManager
import android.os.Vibrator
import android.support.v4.content.ContextCompat
import app.core.AppConfig
import app.core.AppState
import app.core.CallState
import app.core.DrawableIds
import app.core.SettingsStore
import app.core.StringIds
import app.cache.user.ContactStore
import app.cache.user.UserDao
import app.event.EventBus
import app.event.JsonRxTransformers
import app.device.monitor.NetworkManager
import app.device.monitor.NetworkMonitor
import app.api.ApiClient
import app.net.params.RequestParams
import app.packet.CoreServiceBinder
import app.packet.CoreServiceConnector
import app.packet.MessageListener
import app.packet.SocketConnection
import app.model.types.ChannelJoinSource
import app.model.types.ChannelScene
import app.util.NotificationUtils
import app.util.PrefsUtils
import app.util.randomElem
import keep.peiwo.peiwo.R
import com.alibaba.android.arouter.core.LogisticsCenter
import com.alibaba.android.arouter.launcher.ARouter
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONException
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import me.zennerel.core.event.FetchTimTokenAndLoginEvent
import me.zennerel.core.event.RelationshipEvent
import me.zennerel.core.event.TcpConnectStateEvent
import me.zennerel.core.event.call.GarrotorChangeNotify
import me.zennerel.core.event.call.GarrotorChangeResponse
import me.zennerel.core.event.call.GarrotorCreatedNotify
import me.zennerel.core.event.call.GarrotorLightNotify
import me.zennerel.core.event.call.GarrotorLightResponse
import me.zennerel.core.event.call.GarrotorStartResponse
import me.zennerel.core.event.call.CallCreatedNotify
import me.zennerel.core.event.call.CallHangUpNotify
import me.zennerel.core.event.call.CallHistoryNotify
import me.zennerel.core.event.call.CallNotify
import me.zennerel.core.event.call.CallStartResponse
import me.zennerel.core.event.call.CallStopNotify
import me.zennerel.core.event.im.GreetingLikeCountEvent
import me.zennerel.core.event.lark.LarkInviteNotify
import me.zennerel.core.event.lark.LarkKickOutNotify
import me.zennerel.core.event.live.LiveQuitEvent
import me.zennerel.core.event.live.LiveStatus
import me.zennerel.core.model.main.MainBundle
import me.zennerel.core.model.user.PWTokenModel
import timber.log.Timber
import org.json.JSONObject
import java.util.concurrent.TimeUnit
import kotlin.math.pow

/**
 * tcp connection core service.
 */
class CoreService : Service(), MessageListener, NetworkMonitor.NetworkListener {

    companion object {
        /**
         * Upper bound on pings sent since the last counter reset; the ping that raises
         * heartbeatCount to 4 triggers scheduleReconnect.
         */
        private const val HEARTBEAT_MAX_COUNT = 3
    }

    /**
     * Created in onCreate with sendHandler and returned from onBind; while it is null, the
     * binder?. calls for auth and pings are skipped.
     */
    private var binder: CoreServiceBinder? = null

    /**
     * Created lazily inside connect() and reused for every later attempt; disconnect() closes it
     * but keeps the instance.
     */
    private var connection: SocketConnection? = null
    /**
     * Sleeper thread started by scheduleReconnect; interrupting it cancels the pending reconnect,
     * because the InterruptedException branch skips connect().
     */
    private var reconnectThread: Thread? = null

    /**
     * Set for the duration of the locked section in connect(); a second connect() that arrives
     * meanwhile returns early instead of opening another socket.
     */
    private var connecting = false

    /**
     * Pings sent since the last reset; it drops back to 0 on a successful connect and on each
     * live-status packet, and every ping increments it.
     */
    private var heartbeatCount = 0
    /**
     * One-shot login watchdog from startHeartbeat, cancelled by handleLoginResult and by
     * disconnect.
     */
    private var heartbeatDisposable: Disposable? = null
    /**
     * Periodic ping subscription from sendHeartbeat; it is replaced on each call and disposed by
     * disconnect and by scheduleReconnect.
     */
    private var pingDisposable: Disposable? = null

    /**
     * True only between a code-0 login reply and the next disconnect(); the login watchdog reads
     * it.
     */
    private var loggedIn = false
    /**
     * Guards the socket work in connect(); scheduleReconnect synchronizes on the service instance
     * instead, not on this lock.
     */
    private val stateLock = Any()

    /**
     * Milliseconds the reconnect thread sleeps outside a call; it grows after each failed connect
     * and returns to 500 on success.
     */
    private var reconnectDelay = 500L
    /**
     * Exponent for the backoff growth; it starts at 1 and rises by one per failed connect.
     */
    private var reconnectAttempt = 1

    /**
     * Holds the token-refresh request so that onDestroy can cancel it.
     */
    private val disposables = CompositeDisposable()

    /**
     * Both build types start from the same defaultTcp host and differ only in port. A "host:port"
     * entry from AppState.ipList replaces both on each connect.
     */
    private var host: String
    private var port: Int


    init {
        if (AppConfig.debugEnabled) {
            host = AppConfig.DEFAULT_TCP
            port = 30001
        } else {
            host = AppConfig.DEFAULT_TCP
            port = 8900
        }
    }

    @SuppressLint("HandlerLeak")
    private val sendHandler = SendHandler()

    @SuppressLint("HandlerLeak")
    private val receiveHandler = ReceiveHandler()


    /**
     * Handler() with no looper binds to the looper of the thread that constructs it, which is the
     * main thread for a service, so writes posted here run there; a message whose obj is not a
     * JSONObject is dropped.
     */
    @SuppressLint("HandlerLeak")
    private inner class SendHandler : Handler() {
        override fun handleMessage(msg: Message) {
            (msg.obj as? JSONObject)?.let {
                connection?.send(it)
            }
        }
    }

    /**
     * Lets onMessage hand packets from whatever thread calls it to this handler's looper, so
     * handlePacket and its EventBus posts run there; a message whose obj is not a JSONObject is
     * dropped.
     */
    @SuppressLint("HandlerLeak")
    private inner class ReceiveHandler : Handler() {
        override fun handleMessage(msg: Message) {
            (msg.obj as? JSONObject)?.let {
                handlePacket(it)
            }
        }
    }
    
    /**
     * Arms a ten-second watchdog once auth has been sent: if no successful login reply has set
     * loggedIn by then, it asks CoreServiceConnector to connect, then disposes itself. Any login
     * reply cancels it first.
     */
    fun startHeartbeat() {
        heartbeatDisposable = Observable.timer(10L, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<Long> {
                    if (!isLoggedIn()) {
                        CoreServiceConnector.connect()
                    }
                    heartbeatDisposable?.dispose()
                })
    }

    fun cancelHeartbeat() {
        heartbeatDisposable?.dispose()
    }

    fun cancelPing() {
        pingDisposable?.dispose()
    }

    /**
     * Briefly wakes the screen when the keyguard is locked: ACQUIRE_CAUSES_WAKEUP turns the screen
     * on at acquire, and the lock is released at once. Below KITKAT_WATCH it also disables the
     * keyguard through the legacy KeyguardLock API. It does nothing when the keyguard is unlocked
     * or unavailable.
     */
    fun wakeUpScreen() {
        val keyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
        keyguardManager?.let {
            if (it.isKeyguardLocked) {
                val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
                val wake = powerManager.newWakeLock(
                    PowerManager.ACQUIRE_CAUSES_WAKEUP or
                            PowerManager.SCREEN_DIM_WAKE_LOCK, "demoapp:call")
                wake.acquire()
                wake.release()

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
                    val manager = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
                    val lock = manager.newKeyguardLock("unLock")
                    lock.disableKeyguard()
                }
            }
        }
    }


    /**
     * Returns null if the service is bound before onCreate has built the binder.
     */
    override fun onBind(intent: Intent?): IBinder? = binder

    /**
     * The binder must exist before connectAsync, because a successful connect sends auth through
     * it; registering the network callback first lets later network changes start connects.
     */
    override fun onCreate() {
        super.onCreate()

        binder = CoreServiceBinder(this, sendHandler)

        NetworkManager.addNetworkCallBack(this)

        // initial connect to tcp server
        connectAsync()
    }

    /**
     * Closes the socket and cancels any pending reconnect sleeper, both Rx timers and the token
     * refresh before unregistering from network callbacks.
     */
    override fun onDestroy() {
        connection?.close()
        reconnectThread?.interrupt()
        reconnectThread = null
        heartbeatDisposable?.dispose()
        pingDisposable?.dispose()
        disposables.dispose()
        NetworkManager.removeNetworkCallBack(this)
        super.onDestroy()
    }

    /**
     * START_REDELIVER_INTENT asks the system to recreate the service after it is killed and to
     * deliver the last intent again; the intent itself is never read here.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // return service restart by any case.
        return Service.START_REDELIVER_INTENT
    }

    /**
     * connect to tcp server.
     */
    private fun connect() {
        // Returns early when a connect is already in progress, no user is active or the network is
        // down; none of these paths schedules a retry.
        Timber.d("TCP : start connect")
        if (connecting) {
            Timber.i("TCP : is connecting")
            return
        }
        if (!UserDao.isUserActive()) {
            Timber.i("TCP : user is not login")
            return
        }
        if (!NetworkManager.isNetworkConnected(this)) {
            Timber.i("TCP : network is not available")
            return
        }

        // When the server list has entries, one random "host:port" entry replaces host and port;
        // an empty entry aborts this attempt, and an entry without a colon keeps the previous
        // values.
        val ipList = AppState.ipList

        if (ipList != null && ipList.isNotEmpty()) {
            val hostPortStr = ipList.randomElem()

            // illegal host port string
            if (hostPortStr.isEmpty()) {
                return
            }

            val hostPort = hostPortStr.split(":")
            if (hostPort.size > 1) {
                host = hostPort[0]
                port = hostPort[1].toInt()
            }
        }

        synchronized (stateLock) {
            connecting = true

            if (connection == null) {
                // create new connection.
                connection = SocketConnection(this)
            }

            // Runs before each attempt, so a reused connection is closed and loggedIn, the
            // watchdog and the pings are reset before the new socket opens.
            disconnect()

            // On success the backoff returns to 500 ms and attempt 1, any sleeping reconnect
            // thread is cancelled, auth is sent with the stored access token and the login
            // watchdog starts.
            if (connection?.connect(host, port) == true) {
                // thread is alive.
                if (reconnectThread?.isAlive == true) {
                    reconnectThread?.interrupt()
                    reconnectThread = null
                }
                reconnectDelay = 500L
                reconnectAttempt = 1
                heartbeatCount = 0

                if (NetworkManager.getNetworkType(this) == 1) {
                    NetworkManager.setNetWorkType(this)
                }
                Timber.i("TCP : 连接成功 HOST:PORT = $host : $port ")
                // send auth message
                binder?.sendAuth(SettingsStore.accessToken)
                startHeartbeat()
            } else {
                // Backoff example: starting from 500 ms with attempt 1, the delay grows by
                // 1000*(2^1 + r*5), where r is in [0,1), so it lands between 2500 and 7500 ms; the
                // next failure adds another 4000 to 9000 ms. scheduleReconnect then sleeps for
                // this delay.
                Timber.w("TCP : 连接失败，尝试重连")

                // 随重连次数增加而增大的复合延迟时间
                reconnectDelay += (1000 * (2.0.pow(reconnectAttempt) + Math.random() * 5)).toLong()
                reconnectAttempt++

                if (reconnectThread?.isAlive == true) {
                    reconnectThread?.interrupt()
                    reconnectThread = null
                }
                scheduleReconnect()
            }
            // Cleared inside the lock after either branch, so the next connect() is accepted.
            connecting = false
        }
    }

    /**
     * connection to server in async tasks.
     */
    fun connectAsync() {
        // Runs connect() on an AppState.executorService worker, off the caller's thread; onCreate
        // and network changes both go through this entry point.
        AppState.executorService.execute { connect() }
    }

    /**
     * disconnect socket connection.
     */
    fun disconnect() {
        // Clears the login state and both timers, resets NetworkManager state and closes the
        // socket; connect() calls it before every attempt, and scheduleReconnect calls it before
        // every wait.
        loggedIn = false
        cancelHeartbeat()
        cancelPing()
        NetworkManager.resetState()
        connection?.close()
    }

    /**
     * connect state
     */
    fun isConnected() = connection?.isConnected ?: false

    /**
     * login state
     */
    fun isLoggedIn() = loggedIn

    /**
     * reconnection
     */
    @Synchronized
    fun scheduleReconnect() {
        // Tears the current link down before waiting, so every reconnect starts from a closed
        // socket with no timers running.
        pingDisposable?.dispose()
        disconnect()

        // Keeps only one sleeper at a time: a pending one is interrupted and replaced, which
        // restarts the wait.
        if (reconnectThread?.isAlive == true) {
            reconnectThread?.interrupt()
            reconnectThread = null
        }

        // Network type 0 skips scheduling; onNetTypeChanged starts a connect later if the type
        // changes to 1–4 while no socket is connected.
        if (NetworkManager.getNetworkType(this) == 0) {
            return
        }

        if (Thread.currentThread().threadGroup == null) {
            return
        }

        reconnectThread = Thread(Runnable {
            try {
                if (CallState.isInCall()) {
                    // 通话中5s后重连
                    Thread.sleep(5000)
                } else {
                    // Outside a call the wait is the backoff value built up by failed connects;
                    // for example, it is 500 ms for a connection lost right after a successful
                    // connect.
                    Thread.sleep(reconnectDelay)
                }
                Timber.i("TCP : reconnect HOST:PORT = $host : $port")
                // connect() checks its own guards again, so a reconnect that wakes with no active
                // user or no network simply ends.
                this@CoreService.connect()
            } catch (e: InterruptedException) {
                // An interrupt from a newer schedule, a successful connect or onDestroy lands
                // here, and no connect happens.
                Timber.e(e.message)
            }
        })

        reconnectThread?.start()
    }

    /**
     * heartbeat
     */
    fun scheduleHeartbeat() {
        // Ping period in seconds by scene: LARK_ROOM 3, LARK_TEAM and the call, garrotor or live
        // scenes 10, anything else 20.
        val interval = when (CallState.getCallBusiness()) {
            ChannelScene.LARK_TEAM -> 10
            ChannelScene.LARK_ROOM -> 3
            ChannelScene.CALL, ChannelScene.GARROTOR, ChannelScene.LIVE_OWNER, ChannelScene.LIVE_GUEST -> 10
            else -> 20
        }.toLong()

        sendHeartbeat(interval)
    }

    fun sendHeartbeat(interval: Long) {
        // Any previous ping stream is disposed, so only one stream runs at a time.
        if (pingDisposable?.isDisposed() != true) {
            pingDisposable?.dispose()
        }

        // The first ping goes out after 3 seconds, then one every interval seconds.
        // Observable.interval emits on RxJava's computation scheduler, so this body runs off the
        // main thread. Example: with interval 20, pings go out at 3, 23, 43 and 63 s.
        pingDisposable = Observable.interval(3L, interval, TimeUnit.SECONDS).subscribe(Consumer<Long> {
            // send heartbeat packet

            val packet = JSONObject()
            // Every ping carries msgType 4609 plus a source code: call 1, garrotor 2, live 3,
            // lark team 4, lark room 5, and 0 otherwise.
            packet.put("msgType", 4609)

            val source = when (CallState.getCallBusiness()) {
                ChannelScene.CALL -> {
                    packet.put("isCalling", CallState.isConnected())
                    1
                }  // 一对一
                ChannelScene.GARROTOR -> {
                    packet.put("isCalling", CallState.isConnected())
                    2
                }  // 匿名
                ChannelScene.LIVE_OWNER, ChannelScene.LIVE_GUEST -> {
                    // response lightNumber within pingMessage when in live status
                    packet.put("liveId", CallState.getCallId())
                    packet.put("lightNumber", AppState.lightNumber)   // light number before
                    // Resetting after each send means every live ping reports only the lights
                    // gathered since the previous ping.
                    AppState.lightNumber = 0

                    3
                }  // 直播
                ChannelScene.LARK_TEAM -> 4
                ChannelScene.LARK_ROOM -> {
                    packet.put("roomId", CallState.getCallId())
                    5
                }
                else -> 0 // undefined
            }
            packet.put("source", source)

            binder?.sendMessage(packet)

            // Only a successful connect or a live-status packet resets this counter. With a 20 s
            // interval and no live packets, the ping at 63 s brings it to 4, which exceeds
            // HEARTBEAT_MAX_COUNT and forces a reconnect.
            heartbeatCount++

            if (heartbeatCount > HEARTBEAT_MAX_COUNT) {
                // 断开原有链接，重新链接
                scheduleReconnect()
            }

        })
    }

    /**
     * 处理登录结果
     */
    fun handleLoginResult(packet: JSONObject) {
        // Any login reply ends the watchdog. optInt yields 0 when "code" is missing, and that
        // takes the success branch.
        cancelHeartbeat()

        when (packet.optInt("code")) {
            0 -> {
                // 登录成功
                loggedIn = true

                // Posts a connected-and-logged-in state, then asks for the IM login for the
                // current user before pings start.
                val event = TcpConnectStateEvent()
                // 3G 4G 5G WIFI TYPE 都是 1
                event.netType = 1
                event.isLogin = true
                EventBus.getDefault().post(event)

                // 开启IM登录流程
                EventBus.getDefault().post(FetchTimTokenAndLoginEvent(SettingsStore.userId))

                // still start a heartbeat
                scheduleHeartbeat()
            }
            // Auth rejected: with a stored refresh token, the OAuth refresh_token grant is
            // requested; without one, the link is dropped with no retry.
            40101 -> {
                Timber.w("TCP : auth error, need to refresh token")
                // 刷新token，获取新accessToken
                val token = PrefsUtils.getUserString(this, SettingsStore.userId, "refreshToken", "")
                if (token.isEmpty()) {
                    disconnect()
                } else {
                    val formBody = RequestParams.create().apply {
                        put("grant_type", "refresh_token")
                        put("userId", SettingsStore.userId)
                        put("refresh_token", token)
                        put("client_id", AppConfig.CLIENT_ID)
                        put("client_secret", AppConfig.CLIENT_SECRET)
                    }.toRequestBody()

                    // On success the token is stored in memory and prefs as "<token_type>
                    // <access_token>", along with the new refresh token, and scheduleReconnect
                    // makes the next connect send auth with it; a failed refresh only disconnects.
                    disposables.add(ApiClient.apiService.tokenOauth(formBody)
                        .compose(JsonRxTransformers.ioToMain())
                        .subscribe(Consumer<PWTokenModel> {
                            // refresh token success
                            SettingsStore.accessToken = "${it.token_type} ${it.access_token}"
                            PrefsUtils.putUserString(this, SettingsStore.userId, "accessToken", SettingsStore.accessToken)
                            PrefsUtils.putUserString(this, SettingsStore.userId, "refreshToken", it.refresh_token)
                            scheduleReconnect()
                        }, Consumer<Throwable> {
                            Timber.e("TCP : refresh token error ${it.message}")
                            disconnect()
                        }))
                }
            }
            else -> disconnect() // 其他原因断开连接
        }
    }

    /**
     * 处理通话邀请
     */
    fun handleIncomingCall(packet: JSONObject) {
        // Any active call scene makes the incoming call auto-reject, passing the scene's
        // ChannelJoinSource ordinal; a live host rejects with a different reason text.
        var from: ChannelJoinSource = ChannelJoinSource.NONE
        var reason = "对方不方便接听电话"

        when (CallState.getCallBusiness()) {
            ChannelScene.CALL, ChannelScene.GARROTOR -> from = ChannelJoinSource.CALL
            ChannelScene.LIVE_GUEST -> from = ChannelJoinSource.LIVE
            ChannelScene.LIVE_OWNER -> {
                from = ChannelJoinSource.LIVE
                reason = "对方正在电台互动"
            }
            ChannelScene.LARK_TEAM, ChannelScene.LARK_ROOM -> from = ChannelJoinSource.LARK
            else -> {
                from = ChannelJoinSource.NONE
            }
        }

        if (from != ChannelJoinSource.NONE) {
            CoreServiceConnector.sendRejectCall(reason, from.ordinal)
            return
        }

        // not in calling.
        val callEvent = try {
            // A packet that fails to parse is dropped without any reply.
            JSON.parseObject(packet.toString(), CallNotify::class.java)
        } catch (e: JSONException) {
            return
        }

        // 判断当前通话模式(接听、通知)
        val hasNotificationPermission = NotificationManagerCompat.from(this).areNotificationsEnabled() && SettingsStore.notificationSettings.callSwitch

        // Resolves the routed activity class through ARouter's LogisticsCenter, so a plain Intent
        // can be built and later wrapped in a PendingIntent.
        val intent = ARouter.getInstance().build("/call/CallInActivity").let {
            LogisticsCenter.completion(it)
            Intent(this, it.destination)
        }
        // Gives the bundle CallNotify's class loader, so the parcelable can be unmarshalled with
        // that loader.
        val bd = Bundle().apply {
            classLoader = CallNotify::class.java.classLoader
            putParcelable(CallNotify.KEY_CALL_EVENT, callEvent)
        }
        intent.putExtra("bd", bd)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_USER_ACTION)


        // In the foreground the activity opens directly; vibration needs both the system
        // notification permission and the user's call switch.
        if (AppState.isForeground) {
            // to show incoming activity when app is running.
            if (hasNotificationPermission) {
                // 通话状态
                val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                // Alternating off/on durations in ms: five 500 ms pulses, each preceded by a 100
                // ms pause.
                val pattern = longArrayOf(100, 500, 100, 500, 100, 500, 100, 500, 100, 500)
                // -1 不重复，非-1为从pattern的指定下标开始重复
                vibrator?.vibrate(pattern, -1)
            }

            wakeUpScreen()
            startActivity(intent)
        } else {
            // to show incoming notification when app is in background.
            if (hasNotificationPermission) {
                // 通知状态
                // add a notification
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationUtils.createNotificationChannel(this, "lark_channel")
                }
                // The display name prefers the user's stored remark for the caller and is an empty
                // string when the packet has no user.
                val nickName = callEvent.user?.let {
                    SettingsStore.getRemarkOrDefault(it.userId, it.name)
                } ?: ""
                val content = "$nickName: 希望与您进行通话"
                val builder = NotificationCompat.Builder(this, "lark_channel")
                        .setSmallIcon(DrawableIds.notification_logo)
                        .setColor(ContextCompat.getColor(this, R.color.notification_icon))
                        .setDefaults(6)
                        .setContentTitle(nickName)
                        .setTicker(content)
                        .setContentText(content)
                        .setWhen(System.currentTimeMillis())
                        .setAutoCancel(true)
                        .setOngoing(false)

                val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
                builder.setContentIntent(pendingIntent)

                val nm = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                // The id is the callId hash, so a repeated ring for the same call replaces its
                // notification; the call is also kept in CallState as pending.
                nm?.notify(callEvent.callId.hashCode(), builder.build())

                // 暂存
                CallState.setPendingCall(callEvent)
            } else {
                // 其他模式直接拒绝通话
                CoreServiceConnector.sendRejectCall(null, ChannelJoinSource.MANUAL.ordinal)
            }
        }
    }

    fun handleGreetingLike(packet: JSONObject) {
        // The raw packet is saved under greetMessage only after it parses; a malformed packet is
        // dropped without any event.
        val greetingEvent = try {
            val event = JSON.parseObject(packet.toString(), GreetingLikeCountEvent::class.java)
            PrefsUtils.putUserString(this, SettingsStore.userId, "greetMessage", packet.toString())
            event
        } catch (e: JSONException) {
            return
        }
        // 通知栏提示
        if (!AppState.isForeground) {
            // A notification is shown only when the app is in the background and the event is an
            // audio greeting being added.
            if (greetingEvent.currentIsAudio && greetingEvent.isAdd) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationUtils.createNotificationChannel(this)
                }
                val builder = NotificationCompat.Builder(this, "lark_channel")
                        .setSmallIcon(DrawableIds.notification_logo)
                        .setColor(ContextCompat.getColor(this, R.color.notification_icon))
                        .setDefaults(6)
                        .setContentTitle(getString(StringIds.app_name))
                        .setTicker("${greetingEvent.greet.senderName}喜欢了你，并给你打了一条招呼")
                        .setContentText("${greetingEvent.greet.senderName}喜欢了你，并给你打了一条招呼")
                        .setWhen(System.currentTimeMillis())
                        .setAutoCancel(true)
                        .setOngoing(false)

                val intent = Intent().apply {
                    action = "$packageName.MainDispatchActivity.action"
                    putExtra("mb", MainBundle(MainBundle.PUSH_TYPE_GREETING, "-1", "{\"pushType\":${MainBundle.PUSH_TYPE_GREETING}}"))
                }
                val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)

                // The notification id comes from the hash of the current time, so each greeting
                // gets its own entry.
                builder.setContentIntent(pendingIntent)
                (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(System.currentTimeMillis().toString().hashCode(), builder.build())
            }

        }
        // The sticky post keeps the latest count for subscribers that register later, whether or
        // not a notification was shown.
        EventBus.getDefault().postSticky(greetingEvent)
    }

    /**
     * A lost socket goes straight to scheduleReconnect, which waits for the current backoff delay.
     */
    override fun onConnectionLost() {
        // 重新链接
        scheduleReconnect()
    }

    /**
     * Called by the connection; obj carries the packet, so ReceiveHandler runs handlePacket on its
     * looper.
     */
    override fun onMessage(messageBody: JSONObject) {
        val message = receiveHandler.obtainMessage()
        message.obj = messageBody
        receiveHandler.sendMessage(message)
    }

    /**
     * 处理收到的数据包
     */
    fun handlePacket(packet: JSONObject) {
        Timber.i("TCP : onNewPacket : $packet")

        // Routes on msgType, which defaults to -1 when missing; unlisted types are only logged
        // above.
        when (packet.optInt("msgType", -1)) {
            4354 -> {
                handleLoginResult(packet)  // 登录结果
            }
            4610 -> {
                // 直播状态
                handleLiveStatus(packet)
            }
            4869 -> {
                // 音视频建立成功
                dispatchPacket(packet, CallCreatedNotify::class.java)
            }
            // After the stop event is posted, CallState is reset for the packet's callId, which
            // optLong reads as 0 when absent.
            4872 -> {
                // 音视频已正常结束
                dispatchPacket(packet, CallStopNotify::class.java)
                // 重置基础数据
                CallState.resetSession(packet.optLong("callId"))
            }
            5119 -> {
                // 音视频已正常结束
                dispatchPacket(packet, CallHangUpNotify::class.java)
                // 重置基础数据
                CallState.resetSession(packet.optLong("callId"))
            }

            // isShowDialog is added before parsing, so LiveQuitEvent subscribers see it set.
            6149 -> {
                packet.put("isShowDialog", true)
                dispatchPacket(packet, LiveQuitEvent::class.java)
            }

            // Start responses also cancel the binder's resend timer for the request's csn before
            // the event is posted.
            4866 -> {
                removeResend(packet)
                dispatchPacket(packet, CallStartResponse::class.java)
            }

            4867 -> {
                // 音视频响铃
                handleIncomingCall(packet)
            }

            5122 -> {
                removeResend(packet)
                dispatchPacket(packet, GarrotorStartResponse::class.java)
            }

            5123 -> {
                dispatchPacket(packet, GarrotorCreatedNotify::class.java)
            }

            5126 -> {
                // 换人结果（主动换人后返回）
                dispatchPacket(packet, GarrotorChangeResponse::class.java)
            }

            5127 -> {
                dispatchPacket(packet, GarrotorChangeNotify::class.java)
            }

            5129 -> {
                // 点亮结果
                dispatchPacket(packet, GarrotorLightResponse::class.java)
            }

            5130 -> {
                dispatchPacket(packet, GarrotorLightNotify::class.java)
            }

            5377 -> {
                dispatchPacket(packet, LarkInviteNotify::class.java)
            }

            5378 -> {
                dispatchPacket(packet, LarkKickOutNotify::class.java)
            }

            5633 -> {  // 用户关系改变
                handleRelationship(packet)
            }
            5634 -> handleGreetingLike(packet)

            4896 -> {
                handleCallHistory(packet)
            }

        }

    }

    fun handleRelationship(packet: JSONObject) {

        val event = try {
            JSON.parseObject(packet.toString(), RelationshipEvent::class.java)
        } catch (e: JSONException) {
            return
        }

        EventBus.getDefault().post(event)

        // The contact store update runs with no callbacks, and the event is posted before the
        // store changes.
        ContactStore.updateRelationship(event.friendId, event.relationship)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe()

    }

    fun handleCallHistory(packet: JSONObject) {
        val notify = try {
            JSON.parseObject(packet.toString(), CallHistoryNotify::class.java)
        } catch (e: JSONException) {
            return
        }
        EventBus.getDefault().post(notify)
    }

    /**
     * 发布tcp socket消息
     */
    fun <T> dispatchPacket(packet: JSONObject, cls: Class<T>, isSticky: Boolean = false) {

        // Parses the packet into cls with fastjson; parse errors are logged and null results are
        // skipped. Every caller in this class uses the non-sticky default.
        val event = try {
            JSON.parseObject(packet.toString(), cls)
        } catch (e: JSONException) {
            Timber.e("parse packet to json error : ${e.message}")
            return
        }

        if (event != null) {
            if (isSticky) {
                EventBus.getDefault().postSticky(event)
            } else {
                EventBus.getDefault().post(event)
            }
        }
    }

    /**
     * 直播状态更新
     */
    fun handleLiveStatus(packet: JSONObject) {

        // 收到直播判断心跳丢包逻辑
        heartbeatCount = 0
        // The ping counter is cleared for every packet of this type, but a LiveStatus event is
        // posted only when source is 3; parse failures are ignored.
        if (packet.optInt("source") == 3) {
            try {
                val status = JSON.parseObject(packet.toString(), LiveStatus::class.java)
                EventBus.getDefault().post(status)
            } catch (e: JSONException) {
            }
        }
    }

    /**
     * network change
     */
    override fun onNetTypeChanged(netType: Int) {
        Timber.i("network type changed : $netType")
        // Type 0 disconnects without scheduling a retry; types 1 to 4 start a connect only when no
        // socket is connected; other values are ignored.
        when (netType) {
            0 -> {
                disconnect()
            }
            1, 2, 3, 4 -> {
                // 判断是否已连接
                if (!isConnected()) {
                    connectAsync()
                }
            }
        }
    }

    /**
     * 如已收到应答，删除重发计时器
     */
    fun removeResend(packet: JSONObject) {
        // optString returns an empty string for a missing csn, and in that case nothing is
        // cancelled.
        packet.optString("csn")?.let {
            if (it.isNotEmpty()) {
                Timber.d("remove resend csn $it")
                binder?.cancelMessageTimer(it)
            }

        }
    }


}
