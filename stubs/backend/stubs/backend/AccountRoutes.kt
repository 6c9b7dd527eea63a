// Stand-in for the app's backend (the real one cannot be had), for runs and tests: accounts, user
// info, team, activation codes, nodes, base config, content pages and the reports it records.
package stubs.backend

import com.belvetec.ang.network.ConnectCipher

/**
 * Registers the account, team, device-code, node, content and report endpoints. Each handler is a
 * Call extension that reads trimmed params through str and int, changes the shared State while
 * Backend.api holds its lock, and answers with ok or fail. Only tourist_register, email_login and
 * share_device_code_login are open; Backend answers 401 for the others when the token maps to no
 * session. EMAIL needs one @, no whitespace, and a dot with text on both sides after the @.
 */
private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

internal fun Routes.accountRoutes() {
    post("tourist_register", open = true) { touristRegister() }
    post("email_login", open = true) { emailLogin() }
    post("bind_email") { bindEmail() }
    post("edit_password") { editPassword() }
    get("user_info") { ok(userInfo(user)) }
    get("team_list") {
        val team = state.users.values.filter { it.invitedBy == user.id }.sortedByDescending { it.registerTime }
        page(team, 10) { mapOf("email" to it.email.ifBlank { "游客${it.id}" }, "register_time" to it.registerTime, "vip_level" to it.vipLevel()) }
    }

    post("share_device_code") { shareDeviceCode() }
    post("share_device_code_login", open = true) { shareDeviceCodeLogin() }
    post("delete_share_device_code") {
        // Matching ownerId too makes another user's code answer 404, the same as an unknown id.
        val code = state.shareCodes.firstOrNull { it.id == int("id") && it.ownerId == user.id }
            ?: return@post fail(404, "激活码不存在")
        state.shareCodes.remove(code)
        ok(msg = "删除成功")
    }
    get("device_list") {
        page(state.shareCodes.filter { it.ownerId == user.id }.sortedByDescending { it.id }, 10) {
            mapOf("id" to it.id, "code" to it.code, "device_name" to it.deviceName, "status" to it.status, "created_at" to it.createdAt)
        }
    }

    get("node_list") { ok(state.nodes.map { nodeJson(it) }) }
    get("default_node") {
        // A positive level param wins; otherwise the user's VIP level is used, raised to at least
        // 1, so a user at level 0 gets level-1 nodes.
        val level = int("level")?.takeIf { it > 0 } ?: user.vipLevel().coerceAtLeast(1)
        val node = state.nodes.firstOrNull { it.level == level && state.canUse(user, it) }
            ?: return@get fail(404, "暂无可用节点")
        ok(nodeJson(node))
    }
    post("connect_node") { connectNode() }
    get("run_check") {
        val node = state.nodes.firstOrNull { it.id == int("node_id") }
        ok(mapOf("can_run" to if (node != null && state.canUse(user, node)) 1 else 0))
    }
    get("disconnect") {
        state.disconnects += NodeCall(user.id, int("node_id") ?: 0)
        ok(msg = "已断开")
    }

    get("base_config") {
        ok(
            mapOf(
                "customer" to state.customer, "website" to state.website, "systemNotice" to state.systemNotice,
                "invite_url" to state.inviteUrl, "banners" to state.banners, "recharge_tip" to state.rechargeTip,
                "share_tip" to state.shareTip, "sign_tip" to state.signTip, "pay_domain" to state.payDomain,
                "android_note" to state.androidNote, "android_update" to state.androidUpdate,
                "android_version" to state.androidVersion, "rechare_current" to state.rechareCurrent,
            )
        )
    }
    get("question_list") { ok(mapOf("list" to state.questions.map { mapOf("title" to it.title, "content" to it.content) })) }
    get("rich_text") {
        val content = state.richTexts[str("key")] ?: return@get fail(404, "内容不存在")
        ok(mapOf("content" to content))
    }
    get("guide_record") {
        state.guideRecords += GuideRecord(user.id, int("log_type") ?: 0)
        ok(msg = "记录成功")
    }
    post("user_event_log") {
        state.eventLogs += EventLog(user.id, str("event_name"), str("event_content"))
        ok(msg = "记录成功")
    }
    post("behavior_event") {
        // body() stores a copy of every param, with query and JSON body merged, not only named
        // fields.
        state.behaviorEvents += Report(user.id, body())
        ok(msg = "记录成功")
    }
}

private fun Call.touristRegister(): Reply {
    val androidId = str("android_id")
    // The invite code matches ignoring case; an unknown code is dropped without error and the
    // tourist is made without an inviter.
    val inviter = str("invite_code").takeIf { it.isNotEmpty() }
        ?.let { code -> state.users.values.firstOrNull { it.inviteCode.equals(code, ignoreCase = true) } }
    // A device keeps its tourist until that tourist becomes an account.
    val tourist = state.users.values.firstOrNull { androidId.isNotEmpty() && it.identity == 1 && it.androidId == androidId }
        ?: state.newUser(1, androidId = androidId, deviceName = str("device_name"), invitedBy = inviter?.id)
    // An empty android_id never matches a stored tourist, so each such call creates a new one.
    return ok(mapOf("token" to state.login(tourist)), "注册成功")
}

private fun Call.emailLogin(): Reply {
    val email = str("email")
    val password = str("password")
    if (email.isEmpty() || password.isEmpty()) return fail(400, "请输入邮箱和密码")
    // Only identity-2 users (those that bound an email) can log in here; the email compares
    // ignoring case, and the password compares exactly after str's trim.
    val account = state.users.values.firstOrNull { it.identity == 2 && it.email.equals(email, ignoreCase = true) }
        ?: return fail(404, "账号不存在")
    if (account.password != password) return fail(400, "密码错误")
    return ok(mapOf("token" to state.login(account)), "登录成功")
}

private fun Call.bindEmail(): Reply {
    val email = str("email")
    val password = str("password")
    if (user.identity == 2) return fail(400, "当前账号已绑定邮箱")
    if (!EMAIL.matches(email)) return fail(400, "邮箱格式不正确")
    // The length counts the trimmed password, since str trims: " abcdefg " counts as 7 and fails.
    if (password.length < 8) return fail(400, "密码长度不能少于8位")
    // The duplicate check spans all identity-2 users and ignores case, so two addresses that
    // differ only in case cannot both be bound.
    if (state.users.values.any { it.identity == 2 && it.email.equals(email, ignoreCase = true) }) return fail(400, "该邮箱已注册")
    // Binding converts the caller's own User object in place, so id, balance, team and coupons
    // carry over to the email account.
    val account = user
    account.identity = 2
    account.email = email
    account.password = password
    return ok(mapOf("token" to state.login(account)), "注册成功")
}

private fun Call.editPassword(): Reply {
    if (user.identity != 2) return fail(400, "游客账号无法修改密码")
    if (str("old_password") != user.password) return fail(400, "原密码错误")
    val newPassword = str("new_password")
    if (newPassword.length < 8) return fail(400, "新密码长度不能少于8位")
    user.password = newPassword
    return ok(msg = "密码修改成功")
}

private fun Call.userInfo(u: User) = mapOf(
    "email" to u.email, "identity" to u.identity,
    "vip_level" to u.vipLevel(), "expired_at" to u.expiredAt(),
    "paid_vip_level" to u.paidVipLevel, "paid_expired_at" to u.paidExpiredAt,
    "trial_vip_level" to u.trialVipLevel, "trial_expired_at" to u.trialExpiredAt,
    "balance" to u.balance,
    "coupon_count" to state.coupons.count { it.userId == u.id && it.status() == 1 },
    "total_team" to state.users.values.count { it.invitedBy == u.id },
    "invite_code" to u.inviteCode,
    "source_type" to (session?.sourceType ?: 1),
)

private fun Call.shareDeviceCode(): Reply {
    val id = state.nextId()
    // Multiplies the id by 2654435761 and keeps the low 32 bits as eight upper-case hex digits: id
    // 1 gives 9E3779B1 and id 2 gives 3C6EF362. The multiplier is odd, so distinct ids never share
    // a code.
    val code = "%08X".format((id.toLong() * 2654435761L) and 0xffffffffL)
    state.shareCodes += ShareCode(id, user.id, code)
    return ok(mapOf("code" to code), "激活码已生成")
}

/** Points the caller's token (or a new one) at the code owner's account; a code logs in once. */
private fun Call.shareDeviceCodeLogin(): Reply {
    val input = str("code")
    if (input.isEmpty()) return fail(400, "请输入激活码")
    val code = state.shareCodes.firstOrNull { it.code.equals(input, ignoreCase = true) } ?: return fail(404, "激活码无效")
    if (code.status == 1) return fail(400, "激活码已被使用")
    // getValue throws if the owner is gone, before the code is marked used; Backend.api turns that
    // into a code-500 reply.
    val owner = state.users.getValue(code.ownerId)
    code.status = 1
    // The device name comes from the caller's current session user and is read before the token is
    // repointed below; it falls back to a fixed label when blank or when there is no session.
    code.deviceName = session?.let { state.users[it.userId]?.deviceName }.orEmpty().ifBlank { "未知设备" }
    val newToken = if (token != null && session != null) {
        // The caller's existing token is repointed at the owner in a new Session, so that token no
        // longer reaches the caller's former user; with no session, state.login issues a fresh
        // token.
        state.sessions[token] = Session(owner.id, 2)
        token
    } else {
        state.login(owner, 2)
    }
    return ok(mapOf("token" to newToken), "登录成功")
}

/**
 * The flag is an absolute URL under this backend's /static/flag/, which Backend answers with a
 * generated PNG; free goes out as 1 or 0.
 */
private fun Call.nodeJson(n: Node) = mapOf(
    "id" to n.id, "name" to n.name, "level" to n.level, "free" to if (n.free) 1 else 0,
    "flag" to "$url/static/flag/${n.flag}.png", "delay" to n.delay,
)

private fun Call.connectNode(): Reply {
    val node = state.nodes.firstOrNull { it.id == int("node_id") } ?: return fail(404, "节点不存在")
    if (!state.canUse(user, node)) return fail(403, if (node.level >= 2) "该节点需要开通SVIP会员" else "该节点需要开通VIP会员")
    val plain = mapOf(
        "remarks" to node.name, "address" to "127.0.0.1", "port" to state.portOf(node),
        "protocol" to "vmess", "uuid" to node.uuid,
    )
    state.connects += NodeCall(user.id, node.id)
    return ok(
        mapOf("config" to ConnectCipher.encrypt(json(plain).toString())),
        "连接成功",
    )
}
