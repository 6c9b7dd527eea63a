// Stand-in for the app's backend (the real one cannot be had), for runs and tests: the in-memory
// data it serves. Tests set scenarios through Backend.state; every answer is computed from it.
package stubs.backend

import java.time.LocalDate
import java.util.UUID

/** Seconds since the epoch, the unit of every time field the app reads. */
fun now(): Long = System.currentTimeMillis() / 1000

const val DAY = 86_400L

class User(
    val id: Int,
    var identity: Int,                // 1 tourist, 2 email account
    val inviteCode: String,
    val androidId: String = "",
    val deviceName: String = "",
    val invitedBy: Int? = null,       // id of the user whose invite code it registered with (team)
    val registerTime: Long = now(),
) {
    var email = ""
    var password = ""
    var paidVipLevel = 0              // 1 VIP, 2 SVIP; paid grant
    var paidExpiredAt = 0L            // seconds
    var trialVipLevel = 0             // trial grant (sign-in minutes extend it)
    var trialExpiredAt = 0L
    var balance = 0.0
    var signedDay = 0                 // days signed in the current streak (1..7)
    var lastSignDate: LocalDate? = null
    var withdrawAddress = ""          // last address a withdrawal went to
    val claimedCampaigns = mutableSetOf<Int>()

    /** The highest level among unexpired grants, 0 when none. */
    fun vipLevel(at: Long = now()): Int = grants(at).maxOfOrNull { it.first } ?: 0

    /** Expiry of the grant that gives vipLevel (the later one on a tie), 0 when none. */
    fun expiredAt(at: Long = now()): Long =
        grants(at).filter { it.first == vipLevel(at) }.maxOfOrNull { it.second } ?: 0L

    private fun grants(at: Long) = listOf(paidVipLevel to paidExpiredAt, trialVipLevel to trialExpiredAt)
        .filter { it.first > 0 && it.second > at }
}

/** A token's session; sourceType 2 when it came from an activation-code login, else 1. */
class Session(val userId: Int, val sourceType: Int = 1)

class Node(
    val id: Int,
    val name: String,
    val level: Int,                   // 1 VIP tab, 2 SVIP tab
    val free: Boolean,                // usable without that level
    val flag: String,                 // served as <url>/static/flag/<flag>.png
    var delay: Int,                   // ms shown in the list
    var reachable: Boolean = true,    // false: its config points at a port where nothing listens
) {
    val uuid: String = UUID.nameUUIDFromBytes("node-$id".toByteArray()).toString()
}

class Plan(
    val id: Int, val level: Int, val name: String, val days: Int, val price: Double, val originalPrice: Double,
    val recommend: Boolean = false, val introduce: String = "", val content: String = "",
    val deviceNum: Int = 1, val maxExtraDeviceNum: Int = 4, val devicePrice: Double = 5.0,
)

class Payment(val id: Int, val name: String, val code: String)

/** What a coupon grants: useType 1 takes value yuan off, 2 is a value/10 discount (8 = 8折). */
class CouponKind(
    val name: String, val useType: Int, val value: Double, val ruleValue: Double = 0.0,
    val planIds: List<Int> = emptyList(), val ruleContent: String = "", val validDays: Int = 7,
)

/** A coupon on offer on the home tab: claimable once per user, by targetId or campaignId. */
class Campaign(val campaignId: Int, val targetId: Int, val kind: CouponKind)

class Coupon(val id: Int, val userId: Int, val kind: CouponKind, val createdAt: Long, var expiredAt: Long) {
    var usedAt = 0L
    /** 1 unused, 2 used, 3 expired. */
    fun status(at: Long = now()) = when {
        usedAt > 0 -> 2
        expiredAt <= at -> 3
        else -> 1
    }
}

class Order(
    val orderId: String, val userId: Int,
    val orderType: Int,               // 1 membership, 2 balance recharge
    val planId: Int, val vipLevel: Int, val rechargeName: String, val payType: String,
    val deviceNum: Int, val originalPrice: Double, val couponId: Int, val couponAmount: Double,
    val amount: Double, val createdAt: Long = now(),
) {
    var status = 1                    // 1 pending, 2 paid, 3 refunded, 4 cancelled
}

/** type: 1 spend, 2 recharge, 3 reward, 4 withdrawal (its content is shown); a null name is sent as null. */
class BalanceRecord(
    val userId: Int, val name: String?, val type: Int, val changeType: String, val price: Double,
    val content: String = "", val createdAt: Long = now(),
)

class ShareCode(val id: Int, val ownerId: Int, val code: String, val createdAt: Long = now()) {
    var status = 0                    // 0 unused, 1 used
    var deviceName = ""               // the device that logged in with it
}

class SignReward(val id: Int, val day: Int, val type: Int, val value: Int) // type 1 minutes of VIP, 2 yuan
class AppSite(val name: String, val icon: String, val content: String, val link: String)
class Question(val title: String, val content: String)

class GuideRecord(val userId: Int, val logType: Int)
class EventLog(val userId: Int, val name: String, val content: String)
class Report(val userId: Int, val body: com.google.gson.JsonObject)
class NodeCall(val userId: Int, val nodeId: Int)

class State(val url: String, val nodePort: Int, val deadPort: Int) {
    // ── base_config (stored by the app at start) ──
    var systemNotice = ""                                   // notice HomeActivity shows; blank = none
    var customer = "$url/customer"                          // customer service link
    var website = "$url/"                                   // website link
    var inviteUrl = "$url/invite?code="                          // invite page URL (the code is added by the app)
    val banners = mutableListOf("$url/static/banner/1.png", "$url/static/banner/2.png") // home carousel
    var rechargeTip = "充值后自动到账，如有问题请联系客服"
    var shareTip = "邀请好友注册，双方均可获得会员时长"
    var signTip = "每日签到可领取会员时长和红包"
    var payDomain = url                                     // pay_domain: sub_pay prefix and pay URL host
    var androidNote = ""                                    // update note
    var androidUpdate = "$url/download/app.apk"             // update link
    var androidVersion = 121                                // latest version code (the app is 121)
    var rechareCurrent = 1                                  // default buy tab: 1 SVIP, else VIP

    // ── accounts ──
    val users = linkedMapOf<Int, User>()
    val sessions = mutableMapOf<String, Session>()          // token -> session
    val shareCodes = mutableListOf<ShareCode>()

    // ── nodes (ports: nodePort accepts connections, deadPort has no listener) ──
    val nodes = mutableListOf(
        Node(1, "香港 01", 1, true, "hk", 38),
        Node(2, "日本 01", 1, false, "jp", 52),
        Node(3, "新加坡 01", 1, false, "sg", 61),
        Node(4, "美国 SVIP 01", 2, true, "us", 120),
        Node(5, "台湾 SVIP 01", 2, false, "tw", 45),
        Node(6, "韩国 SVIP 01", 2, false, "kr", 58),
    )
    val connects = mutableListOf<NodeCall>()                // connect_node calls that got a config
    val disconnects = mutableListOf<NodeCall>()             // disconnect calls

    // ── plans, payment, orders ──
    val plans = mutableListOf(
        Plan(1, 1, "月卡", 30, 15.0, 20.0, content = "VIP 30天"),
        Plan(2, 1, "季卡", 90, 40.0, 60.0, recommend = true, content = "VIP 90天"),
        Plan(3, 1, "年卡", 365, 128.0, 240.0, content = "VIP 365天"),
        Plan(4, 2, "月卡", 30, 25.0, 35.0, content = "SVIP 30天", devicePrice = 8.0),
        Plan(5, 2, "季卡", 90, 68.0, 105.0, recommend = true, content = "SVIP 90天", devicePrice = 8.0),
        Plan(6, 2, "年卡", 365, 218.0, 420.0, content = "SVIP 365天", devicePrice = 8.0),
    )
    val payments = mutableListOf(Payment(1, "支付宝", "alipay"), Payment(2, "微信", "wxpay"), Payment(3, "USDT", "usdt"))
    val orders = mutableListOf<Order>()

    // ── coupons ──
    val campaigns = mutableListOf(                          // claimable on the home tab
        Campaign(1, 101, CouponKind("新人专享券", 1, 5.0, 10.0, ruleContent = "满10元可用")),
    )
    val redeemCodes = mutableMapOf(                         // code -> coupon; each redeems once
        "WELCOME10" to CouponKind("兑换券", 1, 10.0, 20.0, ruleContent = "满20元可用", validDays = 30),
        "VIP8" to CouponKind("八折券", 2, 8.0, ruleContent = "购买会员时使用", validDays = 30),
    )
    val usedRedeemCodes = mutableSetOf<String>()
    val coupons = mutableListOf<Coupon>()

    // ── balance ──
    val balanceRecords = mutableListOf<BalanceRecord>()
    var balanceMin = 10                                     // lowest recharge
    val balanceTips = mutableListOf("充值金额可用于购买会员", "充值后不可提现")
    var withdrawMin = 10.0                                  // lowest withdrawal
    var withdrawFeeRate = 0.1
    var withdrawRate = 6.78                                 // yuan per USDT

    // ── share tab, me tab ──
    val signRewards = mutableListOf(
        SignReward(1, 1, 1, 30), SignReward(2, 2, 2, 1), SignReward(3, 3, 1, 60), SignReward(4, 4, 2, 2),
        SignReward(5, 5, 1, 120), SignReward(6, 6, 2, 3), SignReward(7, 7, 1, 1440),
    )
    var dayShift = 0L                                       // days added to today's date (tests of the next day)
    val apps = mutableListOf(
        AppSite("谷歌", "$url/static/site/google.png", "全球搜索引擎", "https://www.google.com"),
        AppSite("YouTube", "$url/static/site/youtube.png", "视频分享网站", "https://www.youtube.com"),
        AppSite("Telegram", "$url/static/site/telegram.png", "即时通讯", "https://telegram.org"),
        AppSite("维基百科", "$url/static/site/wikipedia.png", "自由的百科全书", "https://www.wikipedia.org"),
    )
    val questions = mutableListOf(
        Question("充值不了怎么做？", "请更换支付方式后重试，仍不行请联系客服。"),
        Question("节点连接没网络怎么做？", "请切换其他节点，或断开后重新连接。"),
        Question("充值没到账怎么办？", "支付成功后一般即时到账，未到账请提供订单号联系客服。"),
        Question("节点速度慢怎么办？", "请选择延迟较低的节点，SVIP节点速度更快。"),
        Question("一个账号可以几台设备使用？", "套餐包含的设备数可在购买时增加。"),
    )
    val richTexts = mutableMapOf(                           // key -> HTML
        "userAgreement" to "<h3>用户协议</h3><p>使用本服务即表示您同意本协议。</p>",
        "privacyPolicy" to "<h3>隐私政策</h3><p>我们仅收集提供服务所需的信息。</p>",
        "aboutUs" to "<h3>关于我们</h3><p>我们致力于提供稳定的网络加速服务。</p>",
    )

    // ── recorded reports ──
    val guideRecords = mutableListOf<GuideRecord>()         // guide_record calls (log_type)
    val eventLogs = mutableListOf<EventLog>()               // user_event_log calls
    val behaviorEvents = mutableListOf<Report>()            // behavior_event bodies

    private var lastId = 1000

    @Synchronized fun nextId() = ++lastId

    fun today(): LocalDate = LocalDate.now().plusDays(dayShift)

    @Synchronized fun userByToken(token: String?): User? = sessions[token]?.let { users[it.userId] }

    /** Creates a user; identity 2 with an email makes an account with that password. */
    @Synchronized fun newUser(
        identity: Int = 1, email: String = "", password: String = "", androidId: String = "",
        deviceName: String = "", invitedBy: Int? = null,
    ): User {
        val id = nextId()
        return User(id, identity, "YQ$id", androidId, deviceName, invitedBy).also {
            it.email = email
            it.password = password
            users[id] = it
        }
    }

    /** Issues a new token for the user. */
    @Synchronized fun login(user: User, sourceType: Int = 1): String =
        UUID.randomUUID().toString().replace("-", "").also { sessions[it] = Session(user.id, sourceType) }

    /** Gives a paid (or trial) VIP level for the days from now. */
    @Synchronized fun grantVip(user: User, level: Int, days: Int, paid: Boolean = true) {
        val until = now() + days * DAY
        if (paid) { user.paidVipLevel = level; user.paidExpiredAt = until } else { user.trialVipLevel = level; user.trialExpiredAt = until }
    }

    /** Gives the user a coupon of the kind, valid for its days (negative days: already expired). */
    @Synchronized fun addCoupon(user: User, kind: CouponKind, validDays: Int = kind.validDays): Coupon =
        Coupon(nextId(), user.id, kind, now(), now() + validDays * DAY).also { coupons += it }

    /** Adds n email accounts registered with the owner's invite code. */
    @Synchronized fun addTeamMembers(owner: User, n: Int) = List(n) {
        newUser(2, invitedBy = owner.id).apply { email = "member$id@example.com"; password = "password$id" }
    }

    /** Adds a balance record and applies it to the user's balance. */
    @Synchronized fun addBalance(user: User, amount: Double, name: String, type: Int, content: String = "") {
        user.balance = Math.round((user.balance + amount) * 100) / 100.0
        balanceRecords += BalanceRecord(user.id, name, type, if (amount < 0) "decrease" else "increase", Math.abs(amount), content)
    }

    fun portOf(node: Node) = if (node.reachable) nodePort else deadPort

    fun canUse(user: User, node: Node) = node.free || user.vipLevel() >= node.level
}
