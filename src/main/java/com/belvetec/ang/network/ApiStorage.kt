/*
 * Keeps app settings, cached server text, user profile fields and one-off UI flags in the default
 * MMKV key-value store, and exposes each one as a typed property or as a getter with a separate
 * setter. Every access goes through one lazily created, nullable store handle. When that handle is
 * null, reads return a default (0, 1, 0.0, false or null) and writes do nothing. String setters
 * store an empty string in place of null. Notice display counts are kept per user under hashed
 * keys. A timestamp marks a VPN start as in progress until it is cleared or grows older than a
 * given age.
 */
package com.belvetec.ang.network

import com.tencent.mmkv.MMKV
import java.security.MessageDigest

/**
 * There is one instance per process. Each property reads and writes the store on every access and
 * keeps no copy in memory, so a value set anywhere shows on the next read.
 */
object ApiStorage {

    /**
     * Created on the first access to any property. Because it is nullable, every accessor below
     * uses safe calls and falls back to a default when it is null.
     */
    private val storage: MMKV? by lazy { MMKV.defaultMMKV() }

    /**
     * These strings are the keys the values are saved under. Renaming one leaves its existing
     * value stored under the old name, where no accessor reads it.
     */
    private const val KEY_ANDROID_NOTE        = "android_note"
    private const val KEY_ANDROID_UPDATE      = "android_update"
    private const val KEY_ANDROID_UPDATE_SKIP_DATE = "android_update_skip_date"
    private const val KEY_ANDROID_VERSION     = "android_version"
    private const val KEY_APP_LIST_CACHE      = "app_list_cache"
    private const val KEY_BANNERS             = "banners"
    private const val KEY_BASE_URL            = "BASE_URL"
    private const val KEY_CUSTOMER            = "customer"
    private const val KEY_INVITE_URL          = "invite_url"
    private const val KEY_NODE_DELAY          = "node_delay"
    private const val KEY_NODE_FLAG_URL       = "node_flag_url"
    private const val KEY_NODE_FREE           = "node_free"
    private const val KEY_NODE_ID             = "node_id"
    private const val KEY_NODE_LIST_CACHE     = "node_list_cache"
    private const val KEY_NODE_LIST_INDEX     = "node_list_index"
    private const val KEY_NODE_NAME           = "node_name"
    private const val KEY_QUESTION_LIST_CACHE = "question_list_cache"
    private const val KEY_RECHARE_CURRENT     = "rechare_current"
    private const val KEY_RECHARGE_LIST_CACHE = "recharge_list_cache"
    private const val KEY_RECHARGE_INDEX      = "recharge_index"
    private const val KEY_RECHARGE_TIP        = "recharge_tip"
    private const val KEY_PAY_DOMAIN          = "pay_domain"
    private const val KEY_SHARE_TIP           = "share_tip"
    private const val KEY_SIGN_TIP            = "sign_tip"
    private const val KEY_SYSTEM_NOTICE       = "systemNotice"
    /**
     * The full key is this prefix, then the MD5 of the user scope, then "_", then the notice key;
     * systemNoticeShownCountKey puts it together.
     */
    private const val KEY_SYSTEM_NOTICE_SHOWN_COUNT_PREFIX = "system_notice_shown_count_"
    private const val KEY_TOKEN               = "token"
    private const val KEY_USER_BALANCE        = "user_balance"
    private const val KEY_USER_TOTAL_TEAM     = "user_total_team"
    private const val KEY_USER_COUPON_COUNT   = "user_coupon_count"
    private const val KEY_USER_EMAIL          = "user_email"
    private const val KEY_USER_VIP_LEVEL      = "user_vip_level"
    private const val KEY_USER_EXPIRED_AT     = "user_expired_at"
    private const val KEY_USER_SOURCE_TYPE    = "user_source_type"
    private const val KEY_USER_PAID_VIP_LEVEL = "user_paid_vip_level"
    private const val KEY_USER_PAID_EXPIRED_AT = "user_paid_expired_at"
    private const val KEY_USER_TRIAL_VIP_LEVEL = "user_trial_vip_level"
    private const val KEY_USER_TRIAL_EXPIRED_AT = "user_trial_expired_at"
    private const val KEY_USER_IDENTITY       = "user_identity"
    private const val KEY_USER_INVITE_CODE    = "user_invite_code"
    private const val KEY_WEBSITE             = "website"

    /** VPN 正在启动标记（毫秒时间戳） */
    private const val KEY_VPN_STARTING_AT     = "vpn_starting_at"

    // ── android_* ──────────────────────────────────────────────────────────

    var androidNote: String?
        get() = storage?.decodeString(KEY_ANDROID_NOTE)
        set(v) { storage?.encode(KEY_ANDROID_NOTE, v ?: "") }

    var androidUpdate: String?
        get() = storage?.decodeString(KEY_ANDROID_UPDATE)
        set(v) { storage?.encode(KEY_ANDROID_UPDATE, v ?: "") }

    var androidUpdateSkipDate: String?
        get() = storage?.decodeString(KEY_ANDROID_UPDATE_SKIP_DATE)
        set(v) { storage?.encode(KEY_ANDROID_UPDATE_SKIP_DATE, v ?: "") }

    /**
     * Read-only. Writes go through setAndroidVersion, which stores 0 for null, so a read of 0 can
     * mean either never set or set to null.
     */
    val androidVersion: Int
        get() = storage?.decodeInt(KEY_ANDROID_VERSION, 0) ?: 0

    fun setAndroidVersion(value: Int?) { storage?.encode(KEY_ANDROID_VERSION, value ?: 0) }

    // ── app list ───────────────────────────────────────────────────────────

    var appListCache: String?
        get() = storage?.decodeString(KEY_APP_LIST_CACHE)
        set(v) { storage?.encode(KEY_APP_LIST_CACHE, v ?: "") }

    // ── base url ───────────────────────────────────────────────────────────

    val baseUrl: String?
        get() = storage?.decodeString(KEY_BASE_URL)

    /**
     * Unlike the other string setters, this one takes a non-null value and stores it as given, so
     * baseUrl can't be reset to empty by passing null.
     */
    fun setBaseUrl(value: String) { storage?.encode(KEY_BASE_URL, value) }

    // ── customer ───────────────────────────────────────────────────────────

    var customer: String?
        get() = storage?.decodeString(KEY_CUSTOMER)
        set(v) { storage?.encode(KEY_CUSTOMER, v ?: "") }

    // ── invite ─────────────────────────────────────────────────────────────

    var inviteUrl: String?
        get() = storage?.decodeString(KEY_INVITE_URL)
        set(v) { storage?.encode(KEY_INVITE_URL, v ?: "") }

    // ── node ───────────────────────────────────────────────────────────────

    var nodeDelay: Int?
        get() = storage?.decodeInt(KEY_NODE_DELAY, -1)?.takeIf { it >= 0 }
        set(v) { storage?.encode(KEY_NODE_DELAY, v ?: -1) }

    var nodeFlagUrl: String?
        get() = storage?.decodeString(KEY_NODE_FLAG_URL)
        set(v) { storage?.encode(KEY_NODE_FLAG_URL, v ?: "") }

    /**
     * Returns null only when the store handle is null. An unset key reads as 0, because no
     * sentinel is mapped to null the way nodeDelay maps -1.
     */
    var nodeFree: Int?
        get() = storage?.decodeInt(KEY_NODE_FREE, 0)
        set(v) { storage?.encode(KEY_NODE_FREE, v ?: 0) }

    /**
     * clearAuth removes this key, so it reads 0 again afterwards.
     */
    var nodeId: Int
        get() = storage?.decodeInt(KEY_NODE_ID, 0) ?: 0
        set(v) { storage?.encode(KEY_NODE_ID, v) }

    var nodeListCache: String?
        get() = storage?.decodeString(KEY_NODE_LIST_CACHE)
        set(v) { storage?.encode(KEY_NODE_LIST_CACHE, v ?: "") }

    var nodeListIndex: Long
        get() = storage?.decodeLong(KEY_NODE_LIST_INDEX, 0) ?: 0
        set(v) { storage?.encode(KEY_NODE_LIST_INDEX, v) }

    var nodeName: String?
        get() = storage?.decodeString(KEY_NODE_NAME)
        set(v) { storage?.encode(KEY_NODE_NAME, v ?: "") }

    // ── question ───────────────────────────────────────────────────────────

    var questionListCache: String?
        get() = storage?.decodeString(KEY_QUESTION_LIST_CACHE)
        set(v) { storage?.encode(KEY_QUESTION_LIST_CACHE, v ?: "") }

    // ── recharge ───────────────────────────────────────────────────────────

    val rechareCurrent: Int
        get() = storage?.decodeInt(KEY_RECHARE_CURRENT, 0) ?: 0

    /**
     * Same pattern as setAndroidVersion: null is stored as 0, which is also the read default.
     */
    fun setRechareCurrent(value: Int?) { storage?.encode(KEY_RECHARE_CURRENT, value ?: 0) }

    /**
     * Null is stored as the text "[]" rather than an empty string. The getter returns null only if
     * the key was never written or the handle is null.
     */
    var rechargeBanners: String?
        get() = storage?.decodeString(KEY_BANNERS)
        set(v) { storage?.encode(KEY_BANNERS, v ?: "[]") }

    var rechargeIndex: Long
        get() = storage?.decodeLong(KEY_RECHARGE_INDEX, 0) ?: 0
        set(v) { storage?.encode(KEY_RECHARGE_INDEX, v) }

    var rechargeListCache: String?
        get() = storage?.decodeString(KEY_RECHARGE_LIST_CACHE)
        set(v) { storage?.encode(KEY_RECHARGE_LIST_CACHE, v ?: "") }

    var rechargeTip: String?
        get() = storage?.decodeString(KEY_RECHARGE_TIP)
        set(v) { storage?.encode(KEY_RECHARGE_TIP, v ?: "") }

    var payDomain: String?
        get() = storage?.decodeString(KEY_PAY_DOMAIN)
        set(v) { storage?.encode(KEY_PAY_DOMAIN, v ?: "") }

    // ── share / sign ───────────────────────────────────────────────────────

    var shareTip: String?
        get() = storage?.decodeString(KEY_SHARE_TIP)
        set(v) { storage?.encode(KEY_SHARE_TIP, v ?: "") }

    var signTip: String?
        get() = storage?.decodeString(KEY_SIGN_TIP)
        set(v) { storage?.encode(KEY_SIGN_TIP, v ?: "") }

    var systemNotice: String?
        get() = storage?.decodeString(KEY_SYSTEM_NOTICE)
        set(v) { storage?.encode(KEY_SYSTEM_NOTICE, v ?: "") }

    /**
     * Hashes the trimmed notice text into 32 lowercase hex characters. Texts that differ only in
     * leading or trailing whitespace therefore share one count. Pass the result to
     * getSystemNoticeShownCount and increaseSystemNoticeShownCount.
     */
    fun getSystemNoticeKey(value: String): String =
        md5(value.trim())

    /**
     * The count is scoped to whichever user identity is stored at the time of the call. A notice
     * never shown, or a null handle, gives 0.
     */
    fun getSystemNoticeShownCount(noticeKey: String): Int =
        storage?.decodeInt(systemNoticeShownCountKey(noticeKey), 0) ?: 0

    /**
     * Read, add one, write back, return the new value. A stored 2 becomes 3 and 3 is returned.
     * With a null handle nothing is saved, so every call returns 1.
     */
    fun increaseSystemNoticeShownCount(noticeKey: String): Int {
        val nextCount = getSystemNoticeShownCount(noticeKey) + 1
        storage?.encode(systemNoticeShownCountKey(noticeKey), nextCount)
        return nextCount
    }

    // ── token ──────────────────────────────────────────────────────────────

    var token: String?
        get() = storage?.decodeString(KEY_TOKEN)
        set(v) { storage?.encode(KEY_TOKEN, v ?: "") }

    // ── user ───────────────────────────────────────────────────────────────

    /** 读取 double 失败（抛出或无 double 值）时按旧的 int 存储格式回退读取 */
    val userBalance: Double
        get() = runCatching { storage?.decodeDouble(KEY_USER_BALANCE, Double.NaN) }.getOrNull()?.takeUnless { it.isNaN() }
            ?: (storage?.decodeInt(KEY_USER_BALANCE, 0)?.toDouble() ?: 0.0)

    /**
     * Writes a double, and null is stored as 0.0. The userBalance getter falls back to an int read
     * only for values that could not be decoded as a double.
     */
    fun setUserBalance(value: Double?) { storage?.encode(KEY_USER_BALANCE, value ?: 0.0) }

    val userTotalTeam: Int
        get() = storage?.decodeInt(KEY_USER_TOTAL_TEAM, 0) ?: 0

    fun setUserTotalTeam(value: Int?) { storage?.encode(KEY_USER_TOTAL_TEAM, value ?: 0) }

    val userCouponCount: Int
        get() = storage?.decodeInt(KEY_USER_COUPON_COUNT, 0) ?: 0

    fun setUserCouponCount(value: Int?) { storage?.encode(KEY_USER_COUPON_COUNT, value ?: 0) }

    var userEmail: String?
        get() = storage?.decodeString(KEY_USER_EMAIL)
        set(v) { storage?.encode(KEY_USER_EMAIL, v ?: "") }

    val userVipLevel: Int
        get() = storage?.decodeInt(KEY_USER_VIP_LEVEL, 0) ?: 0

    fun setUserVipLevel(value: Int?) { storage?.encode(KEY_USER_VIP_LEVEL, value ?: 0) }

    val userExpiredAt: Long
        get() = storage?.decodeLong(KEY_USER_EXPIRED_AT, 0) ?: 0

    fun setUserExpiredAt(value: Long?) { storage?.encode(KEY_USER_EXPIRED_AT, value ?: 0L) }

    /**
     * Defaults to 1, not 0, both when the key is absent and when null is written. After
     * clearUserProfile it reads 1.
     */
    val userSourceType: Int
        get() = storage?.decodeInt(KEY_USER_SOURCE_TYPE, 1) ?: 1

    fun setUserSourceType(value: Int?) { storage?.encode(KEY_USER_SOURCE_TYPE, value ?: 1) }

    val userPaidVipLevel: Int
        get() = storage?.decodeInt(KEY_USER_PAID_VIP_LEVEL, 0) ?: 0

    fun setUserPaidVipLevel(value: Int?) { storage?.encode(KEY_USER_PAID_VIP_LEVEL, value ?: 0) }

    val userPaidExpiredAt: Long
        get() = storage?.decodeLong(KEY_USER_PAID_EXPIRED_AT, 0) ?: 0

    fun setUserPaidExpiredAt(value: Long?) { storage?.encode(KEY_USER_PAID_EXPIRED_AT, value ?: 0L) }

    val userTrialVipLevel: Int
        get() = storage?.decodeInt(KEY_USER_TRIAL_VIP_LEVEL, 0) ?: 0

    fun setUserTrialVipLevel(value: Int?) { storage?.encode(KEY_USER_TRIAL_VIP_LEVEL, value ?: 0) }

    val userTrialExpiredAt: Long
        get() = storage?.decodeLong(KEY_USER_TRIAL_EXPIRED_AT, 0) ?: 0

    fun setUserTrialExpiredAt(value: Long?) { storage?.encode(KEY_USER_TRIAL_EXPIRED_AT, value ?: 0L) }

    val userIdentity: Int
        get() = storage?.decodeInt(KEY_USER_IDENTITY, 0) ?: 0

    fun setUserIdentity(value: Int?) { storage?.encode(KEY_USER_IDENTITY, value ?: 0) }

    var userInviteCode: String?
        get() = storage?.decodeString(KEY_USER_INVITE_CODE)
        set(v) { storage?.encode(KEY_USER_INVITE_CODE, v ?: "") }

    // ── buy guide ──────────────────────────────────────────────────────────

    private const val KEY_BUY_GUIDE_SHOWN = "buy_guide_shown"
    /**
     * clearAuth and clearUserProfile do not touch these guide, preload and prompt flags, so they
     * keep their values through both.
     */
    var isBuyGuideShown: Boolean
        get() = storage?.decodeBool(KEY_BUY_GUIDE_SHOWN, false) ?: false
        set(v) { storage?.encode(KEY_BUY_GUIDE_SHOWN, v) }

    // ── home guide ────────────────────────────────────────────────────────

    private const val KEY_HOME_GUIDE_SHOWN = "home_guide_shown"
    var isHomeGuideShown: Boolean
        get() = storage?.decodeBool(KEY_HOME_GUIDE_SHOWN, false) ?: false
        set(v) { storage?.encode(KEY_HOME_GUIDE_SHOWN, v) }

    // ── reward guide ──────────────────────────────────────────────────────

    private const val KEY_REWARD_GUIDE_SHOWN = "reward_guide_shown"
    var isRewardGuideShown: Boolean
        get() = storage?.decodeBool(KEY_REWARD_GUIDE_SHOWN, false) ?: false
        set(v) { storage?.encode(KEY_REWARD_GUIDE_SHOWN, v) }

    // ── first launch preload ──────────────────────────────────────────────

    private const val KEY_FIRST_LAUNCH_PRELOAD_DONE = "first_launch_preload_done"
    var isFirstLaunchPreloadDone: Boolean
        get() = storage?.decodeBool(KEY_FIRST_LAUNCH_PRELOAD_DONE, false) ?: false
        set(v) { storage?.encode(KEY_FIRST_LAUNCH_PRELOAD_DONE, v) }

    private const val KEY_QUESTION_LIST_READY = "question_list_ready"
    var isQuestionListReady: Boolean
        get() = storage?.decodeBool(KEY_QUESTION_LIST_READY, false) ?: false
        set(v) { storage?.encode(KEY_QUESTION_LIST_READY, v) }

    private const val KEY_NOTIFICATION_PROMPTED = "notification_prompted"
    var notificationPrompted: Boolean
        get() = storage?.decodeBool(KEY_NOTIFICATION_PROMPTED, false) ?: false
        set(v) { storage?.encode(KEY_NOTIFICATION_PROMPTED, v) }

    // ── website ────────────────────────────────────────────────────────────

    var website: String?
        get() = storage?.decodeString(KEY_WEBSITE)
        set(v) { storage?.encode(KEY_WEBSITE, v ?: "") }

    // ── 便捷操作 ───────────────────────────────────────────────────────────

    fun clearAuth() {
        // Removing the key makes the token getter return null, whereas setting token = null stores
        // "" and returns "". nodeId reads 0 afterwards.
        storage?.remove(KEY_TOKEN)
        storage?.remove(KEY_NODE_ID)
    }

    /**
     * After this every user getter returns its default. The strings give null and the source type
     * gives 1. The balance gives 0.0: decodeDouble returns its NaN default, the int fallback
     * returns 0, and that becomes 0.0.
     */
    fun clearUserProfile() {
        storage?.remove(KEY_USER_EMAIL)
        storage?.remove(KEY_USER_BALANCE)
        storage?.remove(KEY_USER_TOTAL_TEAM)
        storage?.remove(KEY_USER_COUPON_COUNT)
        storage?.remove(KEY_USER_VIP_LEVEL)
        storage?.remove(KEY_USER_EXPIRED_AT)
        storage?.remove(KEY_USER_SOURCE_TYPE)
        storage?.remove(KEY_USER_PAID_VIP_LEVEL)
        storage?.remove(KEY_USER_PAID_EXPIRED_AT)
        storage?.remove(KEY_USER_TRIAL_VIP_LEVEL)
        storage?.remove(KEY_USER_TRIAL_EXPIRED_AT)
        storage?.remove(KEY_USER_IDENTITY)
        storage?.remove(KEY_USER_INVITE_CODE)
    }

    // ── VPN 启动中标记 ─────────────────────────────────────────────────────

    /**
     * 标记 VPN 正在启动中，记录毫秒级时间戳，
     * 超过 maxAgeMs 后 isVpnStartingFresh 视为过期。
     */
    fun markVpnStarting() {
        // Stores wall-clock milliseconds. Each call replaces the previous mark.
        storage?.encode(KEY_VPN_STARTING_AT, System.currentTimeMillis())
    }

    /**
     * With the default 15_000, a mark 10_000 ms old gives true and one 20_000 ms old gives false.
     * If the clock has moved back so now is before ts, the difference is negative and falls
     * outside the range, so the result is false.
     */
    fun isVpnStartingFresh(maxAgeMs: Long = 15_000L): Boolean {
        val ts = storage?.decodeLong(KEY_VPN_STARTING_AT, 0L) ?: 0L
        // A value of 0 means never marked, cleared by clearVpnStarting, or a null handle.
        if (ts <= 0L) return false
        val now = System.currentTimeMillis()
        return (now - ts) in 0..maxAgeMs
    }

    /**
     * After removal isVpnStartingFresh returns false at once, without waiting for maxAgeMs to
     * pass.
     */
    fun clearVpnStarting() {
        storage?.remove(KEY_VPN_STARTING_AT)
    }

    // 计数按用户区分：优先邮箱，其次邀请码，再次 token，否则为匿名
    private fun systemNoticeShownCountKey(noticeKey: String): String {
        val scope = normalized(userEmail)
            ?: normalized(userInviteCode)
            ?: token?.trim()?.takeIf { it.isNotBlank() }
            ?: "anonymous"
        // The key holds the hash of the scope, not the identity text, so its length stays fixed
        // whatever the email or token is. A full key is the prefix, 32 hex characters, "_", then
        // noticeKey.
        return KEY_SYSTEM_NOTICE_SHOWN_COUNT_PREFIX + md5(scope) + "_" + noticeKey
    }

    /**
     * Returns null for a null, empty or blank value, which lets the elvis chain in
     * systemNoticeShownCountKey move on to the next candidate.
     */
    private fun normalized(value: String?): String? =
        value?.trim()?.lowercase()?.takeIf { it.isNotBlank() }

    private fun md5(value: String): String {
        // The text is encoded as UTF-8 before hashing, and MD5 gives a 16-byte digest.
        val bytes = MessageDigest.getInstance("MD5").digest(value.toByteArray(Charsets.UTF_8))
        // Formatting a Byte with %02x treats it as unsigned 8 bits, so -1 becomes "ff" and 10
        // becomes "0a". The 16 bytes always join into exactly 32 lowercase hex characters.
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
