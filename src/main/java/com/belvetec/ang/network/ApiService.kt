/*
 * Maps each backend operation to a fixed relative path under /api/v1/user and an HTTP verb. It
 * then hands the path, verb and optional map to ApiClient.request and returns whatever that yields
 * unchanged. The object keeps no mutable state: its only field is a constant version string merged
 * into the maps of three calls. baseConfig can call ApiClient.initBaseUrl before its request.
 * subPay is the one call whose path gets a caller-supplied prefix, with trailing slashes stripped
 * from payUrl, so "x//" yields "x/api/v1/user/sub_pay".
 */
package com.belvetec.ang.network

/**
 * A singleton with no instance state, so the functions can be called from any coroutine; each is a
 * suspend function that finishes when its ApiClient.request call does.
 */
object ApiService {

    /**
     * A getter rather than a stored value, so the string is produced on every access; userDevice,
     * touristRegister and emailLogin add it under the key app_version.
     */
    private val localAppVersion: String get() = "121"

    /**
     * With the default false this is a plain GET; with true, initBaseUrl is called and returns
     * before request is invoked, so the request never starts ahead of it.
     */
    suspend fun baseConfig(forceRefresh: Boolean = false): ApiResponse {
        if (forceRefresh) ApiClient.initBaseUrl(forceRefresh = true)
        return ApiClient.request("/api/v1/user/base_config", "GET")
    }

    /**
     * POST wrappers like this pass the caller's map through as-is, with nothing added or checked
     * here, so any keys the endpoint expects must already be in data.
     */
    suspend fun userEventLog(data: Map<String, Any>) =
        ApiClient.request("/api/v1/user/user_event_log", "POST", data)

    /**
     * The single Int is wrapped into a one-entry map keyed log_type, e.g. logType 2 is sent as
     * mapOf("log_type" to 2).
     */
    suspend fun guideRecord(logType: Int) =
        ApiClient.request("/api/v1/user/guide_record", "GET", mapOf("log_type" to logType))

    suspend fun richText(params: Map<String, Any>) =
        ApiClient.request("/api/v1/user/rich_text", "GET", params)

    suspend fun behaviorEvent(data: Map<String, Any>) =
        ApiClient.request("/api/v1/user/behavior_event", "POST", data)

    /**
     * Map.plus builds a new map and leaves data untouched; if data already holds app_version, the
     * added pair replaces it, e.g. an entry "app_version" to "1" is sent as "121".
     */
    suspend fun userDevice(data: Map<String, Any>) =
        ApiClient.request(
            "/api/v1/user/user_device", "POST",
            data + ("app_version" to localAppVersion)
        )

    /**
     * Parameterless GET calls like this use the two-argument form of request, as baseConfig does,
     * passing no map at all.
     */
    suspend fun questionList() =
        ApiClient.request("/api/v1/user/question_list", "GET")

    suspend fun shareDeviceCode(data: Map<String, Any>) =
        ApiClient.request("/api/v1/user/share_device_code", "POST", data)

    suspend fun shareDeviceCodeLogin(data: Map<String, Any>) =
        ApiClient.request("/api/v1/user/share_device_code_login", "POST", data)

    suspend fun deleteShareDeviceCode(data: Map<String, Any>) =
        ApiClient.request("/api/v1/user/delete_share_device_code", "POST", data)

    // ─── 游客 ──────────────────────────────────────────────────────────────────

    suspend fun touristRegister(data: Map<String, Any?>) =
        ApiClient.request(
            "/api/v1/user/tourist_register", "POST",
            data + ("app_version" to localAppVersion)
        )

    // ─── 账号 ──────────────────────────────────────────────────────────────────

    suspend fun emailLogin(data: Map<String, Any>) =
        ApiClient.request(
            "/api/v1/user/email_login", "POST",
            data + ("app_version" to localAppVersion)
        )

    suspend fun bindEmail(data: Map<String, Any>) =
        ApiClient.request("/api/v1/user/bind_email", "POST", data)

    suspend fun editPassword(data: Map<String, Any>) =
        ApiClient.request("/api/v1/user/edit_password", "POST", data)

    suspend fun userInfo() =
        ApiClient.request("/api/v1/user/user_info", "GET")

    suspend fun nodeList() =
        ApiClient.request("/api/v1/user/node_list", "GET")

    /**
     * Unlike nodeList, this GET forwards a caller map, so the same request entry point serves
     * calls with and without parameters.
     */
    suspend fun defaultNode(params: Map<String, Any>) =
        ApiClient.request("/api/v1/user/default_node", "GET", params)

    suspend fun connectNode(data: Map<String, Any>) =
        ApiClient.request("/api/v1/user/connect_node", "POST", data)

    // ─── 连接管理 ──────────────────────────────────────────────────────────────

    suspend fun runCheck(params: Map<String, Any>) =
        ApiClient.request("/api/v1/user/run_check", "GET", params)

    /**
     * Uses GET with a parameter map, the same form as runCheck, even though it ends a connection
     * rather than querying it.
     */
    suspend fun disconnect(params: Map<String, Any>) =
        ApiClient.request("/api/v1/user/disconnect", "GET", params)

    // ─── 优惠券 ────────────────────────────────────────────────────────────────

    suspend fun claimableCoupon() =
        ApiClient.request("/api/v1/user/claimable_coupon", "GET")

    suspend fun claimCoupon(data: Map<String, Any>) =
        ApiClient.request("/api/v1/user/claim_coupon", "POST", data)

    suspend fun couponList(params: Map<String, Any>) =
        ApiClient.request("/api/v1/user/coupon_list", "GET", params)

    suspend fun codeCoupon(data: Map<String, Any>) =
        ApiClient.request("/api/v1/user/code_coupon", "POST", data)

    // ─── 订单 ──────────────────────────────────────────────────────────────────

    suspend fun balanceRecharge() =
        ApiClient.request("/api/v1/user/balance_recharge", "GET")

    suspend fun balanceList(params: Map<String, Any>) =
        ApiClient.request("/api/v1/user/balance_list", "GET", params)

    suspend fun orderList(params: Map<String, Any>) =
        ApiClient.request("/api/v1/user/order_list", "GET", params)

    suspend fun closeOrder(data: Map<String, Any>) =
        ApiClient.request("/api/v1/user/close_order", "POST", data)

    suspend fun orderDetail(params: Map<String, Any>) =
        ApiClient.request("/api/v1/user/order_detail", "GET", params)

    // ─── 团队 ──────────────────────────────────────────────────────────────────

    suspend fun teamList(params: Map<String, Any>) =
        ApiClient.request("/api/v1/user/team_list", "GET", params)

    suspend fun withdrawConfig() =
        ApiClient.request("/api/v1/user/withdraw_config", "GET")

    suspend fun subWithdraw(data: Map<String, Any>) =
        ApiClient.request("/api/v1/user/sub_withdraw", "POST", data)

    // ─── 用户设置 ──────────────────────────────────────────────────────────────

    suspend fun signList() =
        ApiClient.request("/api/v1/user/sign_list", "GET")

    /**
     * The only call that posts an explicitly empty map instead of caller data; every other POST
     * takes its map from the caller, possibly with app_version merged in.
     */
    suspend fun signIn() =
        ApiClient.request("/api/v1/user/sign_in", "POST", emptyMap())

    suspend fun appList() =
        ApiClient.request("/api/v1/user/app_list", "GET")

    suspend fun deviceList(params: Map<String, Any>) =
        ApiClient.request("/api/v1/user/device_list", "GET", params)

    // ─── 充值 ──────────────────────────────────────────────────────────────────

    suspend fun rechargeList() =
        ApiClient.request("/api/v1/user/recharge_list", "GET")

    suspend fun paymentList() =
        ApiClient.request("/api/v1/user/payment_list", "GET")

    /** 以 payUrl 为前缀拼接请求地址 */
    suspend fun subPay(payUrl: String, data: Map<String, Any>) =
        ApiClient.request(
            "${payUrl.trimEnd('/')}/api/v1/user/sub_pay", "POST", data
        )

    /**
     * Unlike subPay, this recharge call uses the plain relative path, so no payUrl prefix is
     * applied to it.
     */
    suspend fun subBalanceRecharge(data: Map<String, Any>) =
        ApiClient.request("/api/v1/user/sub_balance_recharge", "POST", data)
}
