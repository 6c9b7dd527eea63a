/*
 * Signs a user in by email and password, then loads their profile and opens the home screen.
 * onCreate binds the views, pads the content below the status bar, draws the agreement checkbox
 * and wires the buttons. submitLogin checks agreement and input, blocks repeat taps, sends the
 * credentials with device details on the IO dispatcher, and stores the returned token. The shared
 * refreshUserInfo then copies profile fields into ApiStorage before HomeActivity is opened. Other
 * buttons open registration, activation login, the agreement and privacy texts, or the
 * customer-service URL.
 */
package shop.mtf520wf.i00tlwlrlh

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Patterns
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import com.google.gson.JsonObject
import com.belvetec.ang.R
import com.belvetec.ang.network.ApiService
import com.belvetec.ang.network.ApiStorage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale

class LoginActivity : AppCompatActivity() {

    /**
     * Holds the device values that submitLogin sends as the oaid, device_platform, device_version
     * and device_name request fields.
     */
    private data class DeviceInfo(
        val oaid: String,
        val platform: String,
        val version: String,
        val name: String
    )

    private lateinit var loginContent: View
    private lateinit var btnBack: View
    private lateinit var btnCustomer: View
    private lateinit var btnLogin: View
    private lateinit var btnRegister: View
    private lateinit var btnActivationLogin: View
    private lateinit var agreeItem: View
    private lateinit var ivChecked: ImageView
    private lateinit var ivUnchecked: ImageView
    private lateinit var tvUserAgreement: TextView
    private lateinit var tvPrivacy: TextView
    private lateinit var etEmail: EditText
    private lateinit var etPassword: EditText
    private lateinit var loadingMask: View
    /**
     * Top padding from the layout, captured once in bindViews so that each insets pass adds the
     * status bar height to this fixed base.
     */
    private var basePaddingTop: Int = 0
    /**
     * Starts true, so the agreement checkbox is shown as ticked when the screen opens.
     */
    private var isAgree: Boolean = true
    /**
     * Cleared while a login request is in flight and set back in its finally block, so a second
     * tap cannot start a parallel request.
     */
    private var openClick: Boolean = true
    /**
     * Kept so showToast can cancel the previous message before showing the next one.
     */
    private var activeToast: Toast? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UiSystemBars.applyNodeListStyle(window)
        setContentView(R.layout.activity_login)
        // The views must be bound before the calls below, because they read loginContent,
        // basePaddingTop and the checkbox icons.
        bindViews()
        applyWindowInsets()
        updateAgreeIcon()
        setupListeners()
    }

    private fun bindViews() {
        loginContent = findViewById(R.id.loginContent)
        basePaddingTop = loginContent.paddingTop
        btnBack = findViewById(R.id.btnBack)
        btnCustomer = findViewById(R.id.btnCustomer)
        btnLogin = findViewById(R.id.btnLogin)
        btnRegister = findViewById(R.id.btnRegister)
        btnActivationLogin = findViewById(R.id.btnActivationLogin)
        agreeItem = findViewById(R.id.agreeItem)
        ivChecked = findViewById(R.id.ivChecked)
        ivUnchecked = findViewById(R.id.ivUnchecked)
        tvUserAgreement = findViewById(R.id.tvUserAgreement)
        tvPrivacy = findViewById(R.id.tvPrivacy)
        etEmail = findViewById(R.id.etEmail)
        etPassword = findViewById(R.id.etPassword)
        loadingMask = findViewById(R.id.loginLoadingMask)
    }

    private fun applyWindowInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(loginContent) { v, insets ->
            val statusBarHeight = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            // Starting from basePaddingTop rather than the current padding keeps repeated
            // callbacks from stacking. With a base of 24 and a status bar of 63 the top padding is
            // 87 on every pass, not 150 on the second.
            v.setPadding(v.paddingStart, basePaddingTop + statusBarHeight, v.paddingEnd, v.paddingBottom)
            insets
        }
        // Asks for an insets pass now, so the listener runs even if the first dispatch has already
        // happened.
        loginContent.requestApplyInsets()
    }

    private fun setupListeners() {
        btnBack.setOnClickListener { finish() }
        btnCustomer.setOnClickListener { openExternalUrl(ApiStorage.customer, "在线客服") }
        btnLogin.setOnClickListener { submitLogin() }
        btnRegister.setOnClickListener {
            startActivity(Intent(this, RegisterActivity::class.java))
        }
        btnActivationLogin.setOnClickListener {
            startActivity(Intent(this, ActivationLoginActivity::class.java))
        }
        agreeItem.setOnClickListener {
            isAgree = !isAgree
            updateAgreeIcon()
        }
        tvUserAgreement.setOnClickListener { openRichText("用户协议", "userAgreement") }
        tvPrivacy.setOnClickListener { openRichText("隐私政策", "privacyPolicy") }
    }

    private fun updateAgreeIcon() {
        ivChecked.visibility = if (isAgree) View.VISIBLE else View.INVISIBLE
        ivUnchecked.visibility = if (isAgree) View.INVISIBLE else View.VISIBLE
    }

    private fun submitLogin() {
        if (!isAgree) {
            showToast("请先同意用户协议与隐私政策")
            return
        }

        val email = etEmail.text?.toString()?.trim().orEmpty()
        val password = etPassword.text?.toString()?.trim().orEmpty()
        // The trimmed email must be at least 6 characters and match the platform email pattern. A
        // 5-character input fails on length before the pattern is checked.
        if (email.length < 6 || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            showToast("邮箱格式不正确")
            return
        }
        if (password.length < 8) {
            showToast("密码不正确")
            return
        }

        // Validation runs before this guard, so invalid input still gets its toast while a request
        // is pending.
        if (!openClick) return
        openClick = false
        btnLogin.isEnabled = false
        setLoading(true)

        val androidId = getAndroidId()
        val deviceInfo = getDevice()

        val data = mapOf(
            "email" to email,
            "password" to password,
            "android_id" to androidId,
            "oaid" to deviceInfo.oaid,
            "device_platform" to deviceInfo.platform,
            "device_version" to deviceInfo.version,
            "device_name" to deviceInfo.name
        )

        lifecycleScope.launch {
            try {
                val res = withContext(Dispatchers.IO) { ApiService.emailLogin(data) }
                // Leaving through return@launch still runs the finally block, which re-enables the
                // button and hides the mask.
                if (res.code != 200) {
                    showToast(res.msg ?: "登录失败")
                    return@launch
                }

                // The token is stored before refreshUserInfo runs. If the response has no token,
                // the stored value becomes null.
                ApiStorage.token = res.data?.asJsonObject?.get("token")?.asString
                refreshUserInfo()

                showToast("登录成功")
                val intent = Intent(this@LoginActivity, HomeActivity::class.java).apply {
                    putExtra("target_tab", "home")
                    // CLEAR_TOP with SINGLE_TOP reuses an existing HomeActivity and removes the
                    // activities above it, instead of stacking a new home screen.
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                }
                startActivity(intent)
                finish()
            } finally {
                // Runs on every exit from the coroutine, including after finish() on success, so
                // the button and loading mask are always reset.
                openClick = true
                btnLogin.isEnabled = true
                setLoading(false)
            }
        }
    }

    companion object {
        // Shared with RegisterActivity, which signs its new account in the same way.
        internal suspend fun refreshUserInfo() {
            val res = withContext(Dispatchers.IO) { ApiService.userInfo() }
            // A non-200 code or a missing data object returns early and leaves every stored user
            // field as it was.
            if (res.code != 200) return
            val data = res.data?.asJsonObject ?: return

            fun readString(key: String): String? = data.get(key)?.takeIf { !it.isJsonNull }?.asString
            // Balance may come as a number or as a numeric string
            fun readDouble(key: String): Double? = data.get(key)?.takeIf { !it.isJsonNull }?.let {
                runCatching { it.asDouble }.getOrNull() ?: runCatching { it.asString.toDouble() }.getOrNull()
            }
            // A key that is absent or JSON null gives null, and that null is passed on to the
            // ApiStorage setter.
            fun readInt(key: String): Int? = data.get(key)?.takeIf { !it.isJsonNull }?.asInt
            fun readLong(key: String): Long? = data.get(key)?.takeIf { !it.isJsonNull }?.asLong

            ApiStorage.userEmail = readString("email")
            ApiStorage.setUserBalance(readDouble("balance"))
            ApiStorage.setUserTotalTeam(readInt("total_team"))
            // The coupon count comes from whichever field name the response uses; see
            // extractCouponCount.
            ApiStorage.setUserCouponCount(extractCouponCount(data))
            ApiStorage.setUserVipLevel(readInt("vip_level"))
            ApiStorage.setUserExpiredAt(readLong("expired_at"))
            ApiStorage.setUserIdentity(readInt("identity"))
            ApiStorage.userInviteCode = readString("invite_code")
        }

        private fun extractCouponCount(data: JsonObject): Int? {
            // The keys are checked in this order, and the first one present and non-null wins. For
            // example, coupon_num of 3 is returned even when a coupons array also exists.
            val keys = listOf("coupon_count", "coupon_num", "coupon_nums", "coupons_count")
            for (key in keys) {
                val el = data.get(key)?.takeIf { !it.isJsonNull } ?: continue
                return el.asInt
            }
            // With none of the count keys present, an array gives its length (five entries give
            // 5), a primitive gives its int value, and an object gives null.
            val coupons = data.get("coupons")?.takeIf { !it.isJsonNull } ?: return null
            return when {
                coupons.isJsonArray -> coupons.asJsonArray.size()
                coupons.isJsonPrimitive -> coupons.asInt
                else -> null
            }
        }
    }

    private fun openRichText(title: String, key: String) {
        startActivity(Intent(this, RichTextActivity::class.java).apply {
            putExtra("extra_title", title)
            putExtra("extra_key", key)
        })
    }

    private fun openExternalUrl(url: String?, label: String) {
        val raw = url?.trim().orEmpty()
        if (raw.isEmpty()) {
            showToast("$label 功能待接入")
            return
        }
        val targetUrl = if (raw.startsWith("http://") || raw.startsWith("https://")) raw else "http://$raw"
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl)))
    }

    private fun setLoading(loading: Boolean) {
        loadingMask.visibility = if (loading) View.VISIBLE else View.GONE
    }

    private fun showToast(message: String) {
        // Cancelling the earlier toast lets a quick run of messages replace one another instead of
        // queuing up.
        activeToast?.cancel()
        activeToast = Toast.makeText(this, message, Toast.LENGTH_SHORT).also { it.show() }
    }

    @SuppressLint("HardwareIds")
    private fun getAndroidId(): String {
        val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        // A null ANDROID_ID becomes an empty string, and any whitespace is removed before the
        // value is sent.
        return androidId.orEmpty().replace(Regex("\\s"), "")
    }

    private fun getDevice(): DeviceInfo {
        val brand = (Build.BRAND ?: "").uppercase(Locale.ROOT)
        val model = Build.MODEL ?: ""
        // Joins the upper-cased brand and the model with a hyphen and skips either one if it is
        // empty. Brand "google" with model "Pixel 7" gives "GOOGLE-Pixel 7", and an empty brand
        // gives just "Pixel 7".
        val name = listOfNotNull(brand.takeIf { it.isNotEmpty() }, model.takeIf { it.isNotEmpty() })
            .joinToString("-")
        val version = Build.VERSION.RELEASE ?: ""
        return DeviceInfo(
            oaid = "",
            platform = "android",
            version = version,
            name = name
        )
    }
}
