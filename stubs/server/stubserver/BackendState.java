// Stands in for the backend's stored data: accounts, sessions (access/refresh tokens), sent SMS codes, ads, ad clicks, follow relations and service config.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * In-memory state of the stand-in. All methods are synchronized on this object, and the server
 * runs each handler while holding the same lock, so a test may seed or read it at any time.
 */
public final class BackendState {

    public static final String TOKEN_TYPE = "Bearer";
    static final long SMS_CODE_TTL_MILLIS = 5 * 60 * 1000L;

    public static final class User {
        public final int userId;
        /** Country calling code without "+", e.g. "86"; null when no phone is bound. */
        public String countryCode;
        public String phone;
        /** md5 hex of the password as the app sends it; null when none is set. */
        public String passwordMd5;
        /** 0 phone account, 1 weibo, 2 qq, 4 weixin, 5 huawei. */
        public int snsType;
        public String openid;
        public String unionid;
        /** 0 profile not completed, 1 completed. */
        public int state;
        public String name;
        /** "" while none is set: the app's stored user needs one. */
        public String avatar = "";
        public int gender;
        public String birthday;
        public String motto;
        public String city;
        public String province;
        public int callPrice;
        /** Coins; a call to a user with a callPrice needs at least that much (socket 4865). */
        public int balance;
        public String callBackground;
        public String loginTime;
        /** Account blocked: its phone and logins get error 40303. */
        public boolean banned;
        /** The X-PW-Source header of the last GET /oauth/me. */
        public String lastSourceHeader;

        User(int userId) {
            this.userId = userId;
        }

        /** "cc:phone", or "" when no phone is bound. */
        public String mobile() {
            return phone == null ? "" : countryCode + ":" + phone;
        }

        public void setMobile(String mobile) {
            String key = mobileKey(mobile);
            if (key == null) {
                countryCode = null;
                phone = null;
            } else {
                int colon = key.indexOf(':');
                countryCode = key.substring(0, colon);
                phone = key.substring(colon + 1);
            }
        }

        public void setPassword(String plain) {
            passwordMd5 = plain == null ? null : md5(plain);
        }
    }

    public static final class Session {
        public final User user;
        public final String accessToken;
        public final String refreshToken;
        public final String clientId;
        public final long issuedAt;
        public long accessExpiresAt;
        public long refreshExpiresAt;
        public boolean revoked;
        public long touchedAt;

        Session(User user, String accessToken, String refreshToken, String clientId, long now, long accessTtl, long refreshTtl) {
            this.user = user;
            this.accessToken = accessToken;
            this.refreshToken = refreshToken;
            this.clientId = clientId;
            this.issuedAt = now;
            this.accessExpiresAt = now + accessTtl;
            this.refreshExpiresAt = now + refreshTtl;
        }

        /** The Authorization header value the app would send: "Bearer <access token>". */
        public String authorization() {
            return TOKEN_TYPE + " " + accessToken;
        }
    }

    public static final class SmsCode {
        public final String mobile;
        public final String code;
        public final int source;
        public final boolean voice;
        public final long sentAt;
        public boolean used;

        SmsCode(String mobile, String code, int source, boolean voice, long sentAt) {
            this.mobile = mobile;
            this.code = code;
            this.source = source;
            this.voice = voice;
            this.sentAt = sentAt;
        }
    }

    public static final class Ad {
        public final int adsId;
        public final int type;
        public final String image;
        public final String link;
        public final String title;

        Ad(int adsId, int type, String image, String link, String title) {
            this.adsId = adsId;
            this.type = type;
            this.image = image;
            this.link = link;
            this.title = title;
        }
    }

    public static final class AdClick {
        public final int adsId;
        public final int userId;
        public final long time;

        AdClick(int adsId, int userId, long time) {
            this.adsId = adsId;
            this.userId = userId;
            this.time = time;
        }
    }

    public static final class ContactWay {
        public final int operateType;
        public final String desc;
        public final String detail;

        ContactWay(int operateType, String desc, String detail) {
            this.operateType = operateType;
            this.desc = desc;
            this.detail = detail;
        }
    }

    private final SecureRandom random = new SecureRandom();
    /** The users part's profile data and moments. */
    public final UserState profiles = new UserState();
    public final MomentsState moments = new MomentsState();
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Session> sessionsByAccess = new HashMap<>();
    private final Map<String, Session> sessionsByRefresh = new HashMap<>();
    private final List<SmsCode> smsSent = new ArrayList<>();
    private final Map<Integer, Ad> ads = new LinkedHashMap<>();
    private final List<AdClick> adClicks = new ArrayList<>();
    private final List<String> tcpServers = new ArrayList<>();
    private final List<String> httpServers = new ArrayList<>();
    private final List<String> rootIpBackup = new ArrayList<>();
    private final List<ContactWay> contactWays = new ArrayList<>();
    private final LiveRoomState liveRooms = new LiveRoomState(this);
    /** Follow edges, key (follower << 32 | followee). */
    private final Set<Long> follows = new HashSet<>();
    /** Kept across reset(): the socket server registers once. */
    private final List<RelationListener> relationListeners = new CopyOnWriteArrayList<>();
    /** "host:port" of the stand-in socket server, handed out while no tcpServers are set; kept across reset(). */
    private String defaultTcpServer;
    private boolean tcpServersSet;
    private int nextUserId;
    private int nextAdId;
    private long accessTtl;
    private long refreshTtl;
    private boolean requireMobile;
    private String geetestId;
    /** The main screen's methods and the analytics server (MainEndpoints). */
    public final MainState main = new MainState();

    /** The IM part's records (ImEndpoints). */
    public final ImState im = new ImState();
    private final LiveState live = new LiveState(this);

    public BackendState() {
        reset();
    }

    /** Forgets everything and restores the defaults. */
    public synchronized void reset() {
        users.clear();
        sessionsByAccess.clear();
        sessionsByRefresh.clear();
        smsSent.clear();
        ads.clear();
        adClicks.clear();
        tcpServers.clear();
        httpServers.clear();
        rootIpBackup.clear();
        contactWays.clear();
        follows.clear();
        tcpServersSet = false;
        nextUserId = 10001;
        nextAdId = 1;
        accessTtl = 2 * 60 * 60 * 1000L;
        refreshTtl = 30 * 24 * 60 * 60 * 1000L;
        requireMobile = false;
        geetestId = randomHex(16);
        resetCore();
        resetSettings();
        chatRooms.reset();
        lark.reset();
        im.reset();
        main.reset();
        live.reset();
        profiles.reset();
        moments.reset();
        resetDiscovery();
        liveRooms.reset();
    }

    /** The live rooms' state (LiveEndpoints). */
    public LiveState live() {
        return live;
    }

    /** The live rooms' inside state (LiveRoomEndpoints). */
    public LiveRoomState liveRooms() {
        return liveRooms;
    }

    // ---- accounts

    /** Seeds a phone account with a completed profile and logs it in. phone is "cc:phone" or a bare number (country code 86). */
    public synchronized Session createUser(String phone, String password) {
        User user = newUser();
        user.setMobile(phone);
        user.setPassword(password);
        user.state = 1;
        user.name = "user" + user.userId;
        user.gender = 1;
        return issueSession(user, null);
    }

    /** Seeds a social account (snsType 1 weibo, 2 qq, 4 weixin, 5 huawei) with a completed profile and logs it in. */
    public synchronized Session createSocialUser(int snsType, String openid) {
        User user = newUser();
        user.snsType = snsType;
        user.openid = openid;
        user.state = 1;
        user.name = "user" + user.userId;
        user.gender = 1;
        return issueSession(user, null);
    }

    /** A new account with an empty profile (state 0). */
    synchronized User newUser() {
        User user = new User(nextUserId++);
        users.put(user.userId, user);
        return user;
    }

    public synchronized User user(int userId) {
        return users.get(userId);
    }

    public synchronized List<User> users() {
        return new ArrayList<>(users.values());
    }

    /** The account whose bound phone is this one ("cc:phone" or bare), or null. */
    public synchronized User userByMobile(String mobile) {
        String key = mobileKey(mobile);
        if (key == null) {
            return null;
        }
        for (User user : users.values()) {
            if (key.equals(user.mobile())) {
                return user;
            }
        }
        return null;
    }

    public synchronized User userBySns(int snsType, String openid) {
        for (User user : users.values()) {
            if (user.snsType == snsType && openid != null && openid.equals(user.openid)) {
                return user;
            }
        }
        return null;
    }

    /** When set, users without a bound phone are answered with isNeedMobile=true. */
    public synchronized void setRequireMobile(boolean requireMobile) {
        this.requireMobile = requireMobile;
    }

    public synchronized boolean needsMobile(User user) {
        return requireMobile && user.phone == null;
    }

    // ---- sessions and tokens

    /** Logs the user in: a new access and refresh token pair. */
    public synchronized Session issueSession(User user, String clientId) {
        long now = System.currentTimeMillis();
        Session session = new Session(user, randomHex(16), randomHex(16), clientId, now, accessTtl, refreshTtl);
        sessionsByAccess.put(session.accessToken, session);
        sessionsByRefresh.put(session.refreshToken, session);
        user.loginTime = String.valueOf(now / 1000);
        return session;
    }

    /** The session of an Authorization header ("Bearer <token>" or the bare token), also when expired or revoked; or null. */
    public synchronized Session session(String authorization) {
        if (authorization == null) {
            return null;
        }
        String token = authorization.trim();
        if (token.regionMatches(true, 0, TOKEN_TYPE + " ", 0, TOKEN_TYPE.length() + 1)) {
            token = token.substring(TOKEN_TYPE.length() + 1).trim();
        }
        return sessionsByAccess.get(token);
    }

    /** The live session of an Authorization header ("Bearer <token>" or the bare token), or null. */
    public synchronized Session activeSession(String authorization) {
        Session session = session(authorization);
        if (session == null || session.revoked || System.currentTimeMillis() >= session.accessExpiresAt) {
            return null;
        }
        return session;
    }

    /** The session a refresh token belongs to while it can still be used, or null. */
    public synchronized Session refreshableSession(String refreshToken) {
        Session session = refreshToken == null ? null : sessionsByRefresh.get(refreshToken);
        if (session == null || session.revoked || System.currentTimeMillis() >= session.refreshExpiresAt) {
            return null;
        }
        return session;
    }

    public synchronized void revoke(Session session) {
        session.revoked = true;
    }

    public synchronized List<Session> sessions(int userId) {
        List<Session> list = new ArrayList<>();
        for (Session session : sessionsByAccess.values()) {
            if (session.user.userId == userId) {
                list.add(session);
            }
        }
        list.sort((a, b) -> Long.compare(a.issuedAt, b.issuedAt));
        return list;
    }

    /** Makes the user's access tokens expired (so requests get 40101); refresh tokens stay usable. */
    public synchronized void expireAccessTokens(int userId) {
        for (Session session : sessions(userId)) {
            session.accessExpiresAt = System.currentTimeMillis() - 1;
        }
    }

    /** Ends all of the user's sessions: access tokens get 40101 and refresh gets 40104. */
    public synchronized void revokeSessions(int userId) {
        for (Session session : sessions(userId)) {
            session.revoked = true;
        }
    }

    public synchronized void setAccessTokenTtl(long millis) {
        accessTtl = millis;
    }

    // ---- SMS codes

    /** "Sends" a new 6-digit code to the phone; it is the only valid one for that phone until used or expired. */
    public synchronized SmsCode sendSmsCode(String mobile, int source, boolean voice) {
        String key = mobileKey(mobile);
        SmsCode sms = new SmsCode(key, String.format("%06d", random.nextInt(1000000)), source, voice, System.currentTimeMillis());
        smsSent.add(sms);
        return sms;
    }

    /** The last code sent to the phone ("cc:phone" or bare), or null. */
    public synchronized SmsCode lastSms(String phone) {
        String key = mobileKey(phone);
        for (int i = smsSent.size() - 1; i >= 0; i--) {
            if (smsSent.get(i).mobile.equals(key)) {
                return smsSent.get(i);
            }
        }
        return null;
    }

    public synchronized String lastSmsCode(String phone) {
        SmsCode sms = lastSms(phone);
        return sms == null ? null : sms.code;
    }

    public synchronized List<SmsCode> smsSent() {
        return new ArrayList<>(smsSent);
    }

    /** True when code is the phone's last code, not used yet and not older than five minutes. */
    public synchronized boolean smsCodeValid(String mobile, String code) {
        SmsCode sms = lastSms(mobile);
        return sms != null && !sms.used && sms.code.equals(code)
                && System.currentTimeMillis() - sms.sentAt < SMS_CODE_TTL_MILLIS;
    }

    synchronized void useSmsCode(String mobile) {
        SmsCode sms = lastSms(mobile);
        if (sms != null) {
            sms.used = true;
        }
    }

    // ---- ads

    public synchronized Ad addAd(int type, String image, String link, String title) {
        Ad ad = new Ad(nextAdId++, type, image, link, title);
        ads.put(ad.adsId, ad);
        return ad;
    }

    public synchronized Ad ad(int adsId) {
        return ads.get(adsId);
    }

    /** The ads of one type, or all of them when type is null. */
    public synchronized List<Ad> ads(Integer type) {
        List<Ad> list = new ArrayList<>();
        for (Ad ad : ads.values()) {
            if (type == null || ad.type == type) {
                list.add(ad);
            }
        }
        return list;
    }

    synchronized void recordAdClick(Ad ad, int userId) {
        adClicks.add(new AdClick(ad.adsId, userId, System.currentTimeMillis()));
    }

    public synchronized List<AdClick> adClicks() {
        return new ArrayList<>(adClicks);
    }

    // ---- service config (GET v1/sys/service)

    /** The socket servers handed out, each "host:port"; replaces the default (the stand-in socket server). */
    public synchronized void setTcpServers(String... hostPorts) {
        tcpServers.clear();
        tcpServers.addAll(Arrays.asList(hostPorts));
        tcpServersSet = true;
    }

    synchronized void setDefaultTcpServer(String hostPort) {
        defaultTcpServer = hostPort;
    }

    public synchronized void setHttpServers(String... hosts) {
        httpServers.clear();
        httpServers.addAll(Arrays.asList(hosts));
    }

    public synchronized void setRootIpBackup(String... hosts) {
        rootIpBackup.clear();
        rootIpBackup.addAll(Arrays.asList(hosts));
    }

    /** A customer-service contact row: operateType 1 phone, 2 url, other text. */
    public synchronized void addContactWay(int operateType, String desc, String detail) {
        contactWays.add(new ContactWay(operateType, desc, detail));
    }

    public synchronized List<String> tcpServers() {
        if (!tcpServersSet && defaultTcpServer != null) {
            return new ArrayList<>(Arrays.asList(defaultTcpServer));
        }
        return new ArrayList<>(tcpServers);
    }

    public synchronized List<String> httpServers() {
        return new ArrayList<>(httpServers);
    }

    public synchronized List<String> rootIpBackup() {
        return new ArrayList<>(rootIpBackup);
    }

    public synchronized List<ContactWay> contactWays() {
        return new ArrayList<>(contactWays);
    }

    /** The captcha service id handed out by GET v1/accounts/getcaptcha. */
    public synchronized String geetestId() {
        return geetestId;
    }

    // ---- follow relations (pushed over the socket as 5633)

    /** Told, under this object's lock, after the follow relation between two users changed. */
    public interface RelationListener {
        void relationChanged(int userId, int friendId);
    }

    public void addRelationListener(RelationListener listener) {
        relationListeners.add(listener);
    }

    /** userId follows friendId; false when already so (or the same user). */
    public synchronized boolean follow(int userId, int friendId) {
        if (userId == friendId || !follows.add(edge(userId, friendId))) {
            return false;
        }
        relationChanged(userId, friendId);
        return true;
    }

    /** userId stops following friendId; false when it did not. */
    public synchronized boolean unfollow(int userId, int friendId) {
        if (!follows.remove(edge(userId, friendId))) {
            return false;
        }
        relationChanged(userId, friendId);
        return true;
    }

    public synchronized boolean follows(int userId, int friendId) {
        return follows.contains(edge(userId, friendId));
    }

    /** userId's relation to friendId as the app's RelationType codes: 0 stranger, 1 fan (friend follows user), 2 favorite (user follows friend), 3 friend (both). */
    public synchronized int relationship(int userId, int friendId) {
        return (follows(userId, friendId) ? 2 : 0) + (follows(friendId, userId) ? 1 : 0);
    }

    /** me's RelationType code to other: follows, plus 8 when me blocks other and 4 when other blocks me (a blocked fan or favorite counts as a stranger). */
    public synchronized int relationType(int me, int other) {
        int r = relationship(me, other);
        boolean blocks = blocks(me, other);
        boolean blocked = blocks(other, me);
        if (!blocks && !blocked) {
            return r;
        }
        return (r == 3 ? 3 : 0) + (blocks ? 8 : 0) + (blocked ? 4 : 0);
    }

    private boolean blocks(int userId, int other) {
        for (Block b : blockList(userId)) {
            if (b.userId == other) {
                return true;
            }
        }
        return false;
    }

    private void relationChanged(int userId, int friendId) {
        for (RelationListener listener : relationListeners) {
            listener.relationChanged(userId, friendId);
        }
    }

    private static long edge(int from, int to) {
        return ((long) from << 32) | (to & 0xffffffffL);
    }

    // ---- helpers

    synchronized String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return hex(b);
    }

    /** "cc:phone" from "cc:phone", "+cc:phone" or a bare number (country code 86); null for an empty value. */
    public static String mobileKey(String mobile) {
        if (mobile == null || mobile.trim().isEmpty()) {
            return null;
        }
        String m = mobile.trim();
        int colon = m.indexOf(':');
        String code = colon < 0 ? "86" : m.substring(0, colon).trim();
        String number = colon < 0 ? m : m.substring(colon + 1).trim();
        if (code.startsWith("+")) {
            code = code.substring(1);
        }
        return (code.isEmpty() ? "86" : code) + ":" + number;
    }

    /** Lower-case md5 hex of the UTF-8 bytes, as the app's HashUtil.md5String sends passwords. */
    public static String md5(String text) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    // ---- core (CoreEndpoints): app releases, CDN files, friend-list sync with remarks, gift materials, push tokens

    /** The published app release (GET v1/sys/settings/version); its APK is a CDN file. */
    public static final class Release {
        public String title;
        public String content;
        public String apkPath;
        public int minVersion;
        public int targetVersion;
        public boolean hided;
        public boolean forced;
    }

    public static final class GiftMaterialEntry {
        public final int giftId;
        public final String name;
        public final int version;
        public final int style;
        public final String zipPath;

        GiftMaterialEntry(int giftId, String name, int version, int style, String zipPath) {
            this.giftId = giftId;
            this.name = name;
            this.version = version;
            this.style = style;
            this.zipPath = zipPath;
        }
    }

    public static final class PushBinding {
        public final int userId;
        public final String regToken;
        public final int vendor;

        PushBinding(int userId, String regToken, int vendor) {
            this.userId = userId;
            this.regToken = regToken;
            this.vendor = vendor;
        }
    }

    private Release release;
    private final Map<String, byte[]> cdnFiles = new LinkedHashMap<>();
    /** Base URL of the CDN stand-in ("http://127.0.0.1:<port>/"); kept across reset(). */
    private String cdnBase;
    /** Per edge (userId << 32 | friendId): the sync sequence number of its last change as seen by userId. */
    private final Map<Long, Long> contactChanges = new HashMap<>();
    private long contactSeq;
    private final Map<Long, String> remarks = new HashMap<>();
    private final List<GiftMaterialEntry> giftMaterials = new ArrayList<>();
    private final List<PushBinding> pushBindings = new ArrayList<>();

    private synchronized void resetCore() {
        release = null;
        cdnFiles.clear();
        contactChanges.clear();
        contactSeq = 0;
        remarks.clear();
        giftMaterials.clear();
        pushBindings.clear();
    }

    synchronized void setCdnBase(String base) {
        cdnBase = base;
    }

    /** The full URL of a CDN file path. */
    public synchronized String cdnUrl(String path) {
        return cdnBase + path;
    }

    public synchronized void putCdnFile(String path, byte[] bytes) {
        cdnFiles.put(path, bytes.clone());
    }

    public synchronized byte[] cdnFile(String path) {
        return cdnFiles.get(path);
    }

    /** Publishes a release whose APK (these bytes) is served by the CDN. */
    public synchronized Release publishRelease(int minVersion, int targetVersion, boolean forced, String title, String content, byte[] apk) {
        Release r = new Release();
        r.minVersion = minVersion;
        r.targetVersion = targetVersion;
        r.forced = forced;
        r.title = title;
        r.content = content;
        r.apkPath = "apk/release-" + targetVersion + ".apk";
        putCdnFile(r.apkPath, apk);
        release = r;
        return r;
    }

    public synchronized Release release() {
        return release;
    }

    /** Records a change of userId's contact friendId in both users' friend-list sync. */
    synchronized void contactChanged(int userId, int friendId) {
        contactSeq++;
        contactChanges.put(edge(userId, friendId), contactSeq);
        contactSeq++;
        contactChanges.put(edge(friendId, userId), contactSeq);
    }

    /** userId's remark (note) for friendId; a change is synced to userId only. */
    public synchronized void setRemark(int userId, int friendId, String note) {
        remarks.put(edge(userId, friendId), note);
        contactSeq++;
        contactChanges.put(edge(userId, friendId), contactSeq);
    }

    public synchronized String remark(int userId, int friendId) {
        return remarks.get(edge(userId, friendId));
    }

    /** userId's contacts changed after sequence number `after`, oldest change first: {friendId, seq} pairs. */
    public synchronized List<long[]> contactChangesAfter(int userId, long after) {
        List<long[]> list = new ArrayList<>();
        for (Map.Entry<Long, Long> e : contactChanges.entrySet()) {
            if ((int) (e.getKey() >>> 32) == userId && e.getValue() > after) {
                list.add(new long[]{(int) (long) e.getKey(), e.getValue()});
            }
        }
        list.sort((a, b) -> Long.compare(a[1], b[1]));
        return list;
    }

    /** A gift animation: its zip (dir name/ with images/ and data.json) goes to the CDN. */
    public synchronized GiftMaterialEntry addGiftMaterial(int giftId, String name, int version, int style) {
        String path = "gifts/" + name + "-" + version + ".zip";
        putCdnFile(path, zip(name + "/", name + "/images/", name + "/images/img_0.png", name + "/data.json"));
        GiftMaterialEntry entry = new GiftMaterialEntry(giftId, name, version, style, path);
        giftMaterials.add(entry);
        return entry;
    }

    public synchronized List<GiftMaterialEntry> giftMaterials() {
        return new ArrayList<>(giftMaterials);
    }

    /** A red-envelope theme's zip (dir name/ with its four card images) on the CDN; returns its path. */
    public synchronized String addRedThemeZip(String name) {
        String path = "themes/" + name + ".zip";
        putCdnFile(path, zip(name + "/", name + "/redEnvelopeTopCard.png", name + "/redEnvelopeBottomCard.png",
                name + "/redEnvelopeOpen.png", name + "/redEnvelopeResultCard.png"));
        return path;
    }

    synchronized void bindPushToken(int userId, String regToken, int vendor) {
        pushBindings.add(new PushBinding(userId, regToken, vendor));
    }

    public synchronized List<PushBinding> pushBindings() {
        return new ArrayList<>(pushBindings);
    }

    /** A zip of these entries: names ending in "/" are directories, others files holding their own name. */
    private static byte[] zip(String... entries) {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(bytes)) {
            for (String entry : entries) {
                out.putNextEntry(new java.util.zip.ZipEntry(entry));
                if (!entry.endsWith("/")) {
                    out.write(entry.getBytes(StandardCharsets.UTF_8));
                }
                out.closeEntry();
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    // ---- account security (AccountSecurityEndpoints): real-name certification

    /** Users whose real-name (ID card) check is done; keyed by the user object, so reset() leaves none. */
    private final java.util.Set<User> certified = java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());

    public synchronized void setCertified(User user, boolean done) {
        if (done) {
            certified.add(user);
        } else {
            certified.remove(user);
        }
    }

    public synchronized boolean certified(User user) {
        return certified.contains(user);
    }

    // ---- Qiniu uploads (AccountSecurityEndpoints' v1/fs/tokens, QiniuHost)

    private final Map<String, String> uploadTokens = new HashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private String qiniuHost;

    synchronized void setQiniuHost(String hostPort) {
        qiniuHost = hostPort;
    }

    /** The Qiniu stand-in's "host:port". */
    public synchronized String qiniuHost() {
        return qiniuHost;
    }

    /**
     * A new upload token for a new key under the user's prefix, in Qiniu's form "accessKey:sign:policy"
     * (policy: url-safe base64 of {scope, deadline}); the upload host accepts it for that key only.
     */
    synchronized String[] issueUploadToken(int userId, int type) {
        String key = "u" + userId + "/" + type + "/" + randomHex(8);
        String policy = "{\"scope\":\"peiwo:" + key + "\",\"deadline\":" + (System.currentTimeMillis() / 1000 + 3600) + "}";
        String token = "stubak:" + randomHex(10) + ":"
                + java.util.Base64.getUrlEncoder().encodeToString(policy.getBytes(StandardCharsets.UTF_8));
        uploadTokens.put(token, key);
        return new String[] {key, token, "http://" + qiniuHost + "/" + key};
    }

    synchronized String uploadTokenKey(String token) {
        return uploadTokens.get(token);
    }

    public synchronized void storeUpload(String key, byte[] bytes) {
        uploads.put(key, bytes);
    }

    /** The bytes uploaded under the key, or null. */
    public synchronized byte[] upload(String key) {
        return uploads.get(key);
    }

    // ---- WeChat OAuth stand-in (account: ACC-9): the WeChat app hands the app a one-time code for
    // the user it signed in, and WeChat's /sns/oauth2/access_token exchanges it. Codes are random
    // and used once, so reset() need not forget them.

    private final Map<String, String> wechatCodes = new HashMap<>();

    /** The WeChat user with this openid authorises the app: the code the WeChat app returns. */
    public synchronized String wechatAuthCode(String openid) {
        String code = randomHex(16);
        wechatCodes.put(code, openid);
        return code;
    }

    /** The openid a code was issued for, or null; the code cannot be used again. */
    synchronized String takeWechatAuthCode(String code) {
        return code == null ? null : wechatCodes.remove(code);
    }

    // ---- settings (SettingsEndpoints): notification and level switches, block lists, call settings,
    // beta side bar

    /** A user's notification switches; a user who never saved any has them all on. */
    public static final class NotificationSwitches {
        public boolean notificationSwitch = true;
        public boolean callSwitch = true;
        public boolean contactSwitch = true;
        public boolean groupSwitch = true;
        public boolean liveSwitch = true;
        public boolean emotionSwitch = true;
    }

    /** A user's level-privacy switch: type 1 live level (voiceSwitch), 2 krypton gold (kryptonSwitch), 3 refuse gifts (banGift). */
    public static final class LevelSwitch {
        public final int type;
        public String title = "";
        public String desc = "";
        public boolean isOpened;
        public boolean isHided;

        LevelSwitch(int type) {
            this.type = type;
        }
    }

    public static final class Block {
        public final int userId;
        /** "yyyy-MM-dd HH:mm:ss"; the list is newest first and pages resume after the "next" time sent. */
        public final String blockedTime;

        Block(int userId, String blockedTime) {
            this.userId = userId;
            this.blockedTime = blockedTime;
        }
    }

    /** A Me-tab beta side-bar entry; only opened ones are shown by the app. */
    public static final class SideBarEntry {
        public String title;
        public String desc;
        public String icon;
        public String url;
        public boolean isOpened;
    }

    private final Map<Integer, NotificationSwitches> notificationSwitches = new HashMap<>();
    private final Map<Integer, Map<Integer, LevelSwitch>> levelSwitches = new HashMap<>();
    /** Per user, the users it blocked, newest first. */
    private final Map<Integer, List<Block>> blockLists = new HashMap<>();
    /** Per user, [min, max] of the call price per minute the user may ask; no entry = no charge permission. */
    private final Map<Integer, int[]> callPriceRanges = new HashMap<>();
    private final List<SideBarEntry> betaSideBars = new ArrayList<>();
    private String callTips;
    private int blockListPageSize;
    private long blockClock;

    synchronized void resetSettings() {
        notificationSwitches.clear();
        levelSwitches.clear();
        blockLists.clear();
        callPriceRanges.clear();
        betaSideBars.clear();
        callTips = "";
        blockListPageSize = 20;
        blockClock = 1500000000000L;
    }

    public synchronized NotificationSwitches notificationSwitches(int userId) {
        return notificationSwitches.computeIfAbsent(userId, id -> new NotificationSwitches());
    }

    /** The user's switch of this type (1, 2 or 3), created closed and shown. */
    public synchronized LevelSwitch levelSwitch(int userId, int type) {
        if (type < 1 || type > 3) {
            return null;
        }
        return levelSwitches.computeIfAbsent(userId, id -> new HashMap<>()).computeIfAbsent(type, LevelSwitch::new);
    }

    /** userId blocks blockedUserId now (each block a minute after the previous one); false when already blocked. */
    public synchronized boolean block(int userId, int blockedUserId) {
        List<Block> list = blockLists.computeIfAbsent(userId, id -> new ArrayList<>());
        for (Block b : list) {
            if (b.userId == blockedUserId) {
                return false;
            }
        }
        blockClock += 60_000L;
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US);
        format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        list.add(0, new Block(blockedUserId, format.format(new java.util.Date(blockClock))));
        return true;
    }

    /** false when blockedUserId was not blocked by userId. */
    public synchronized boolean unblock(int userId, int blockedUserId) {
        List<Block> list = blockLists.get(userId);
        return list != null && list.removeIf(b -> b.userId == blockedUserId);
    }

    /** The users userId blocked, newest first. */
    public synchronized List<Block> blockList(int userId) {
        List<Block> list = blockLists.get(userId);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    public synchronized void setBlockListPageSize(int size) {
        blockListPageSize = size;
    }

    public synchronized int blockListPageSize() {
        return blockListPageSize;
    }

    /** Gives the user the permission to charge for calls, between min and max per minute. */
    public synchronized void setCallPriceRange(int userId, int min, int max) {
        callPriceRanges.put(userId, new int[]{min, max});
    }

    public synchronized void clearCallPriceRange(int userId) {
        callPriceRanges.remove(userId);
    }

    /** [min, max], or null when the user may not charge. */
    public synchronized int[] callPriceRange(int userId) {
        int[] range = callPriceRanges.get(userId);
        return range == null ? null : range.clone();
    }

    public synchronized void setCallTips(String tips) {
        callTips = tips;
    }

    public synchronized String callTips() {
        return callTips;
    }

    public synchronized SideBarEntry addBetaSideBar(String title, String desc, String icon, String url, boolean opened) {
        SideBarEntry bar = new SideBarEntry();
        bar.title = title;
        bar.desc = desc;
        bar.icon = icon;
        bar.url = url;
        bar.isOpened = opened;
        betaSideBars.add(bar);
        return bar;
    }

    public synchronized List<SideBarEntry> betaSideBars() {
        return new ArrayList<>(betaSideBars);
    }

    // ---- group chat rooms and red envelopes (ChatRoomEndpoints)

    private final ChatRooms chatRooms = new ChatRooms();

    public ChatRooms chatRooms() {
        return chatRooms;
    }

    // ---- lark teams, rooms and music tastes (LarkEndpoints)

    private final LarkGames lark = new LarkGames();

    public LarkGames lark() {
        return lark;
    }

    // ---- discovery cards, reports, shares and recharges (DiscoveryEndpoints)

    private final Discovery discovery = new Discovery();
    private final Wallet wallet = new Wallet();

    private void resetDiscovery() {
        discovery.reset();
        wallet.reset();
    }

    public Discovery discovery() {
        return discovery;
    }

    public Wallet wallet() {
        return wallet;
    }
}
