/*
 * Collects an email and password, checks them locally, and sends them to the bindEmail endpoint.
 * On success it stores the returned token, refreshes the user info and returns to HomeActivity on
 * its home tab. openClick, the disabled button and the loading mask together keep at most one
 * request running. The finally block resets all three however the request ends. Window insets work
 * as on the other screens: the status bar height is added to the layout's own top padding.
 */
package shop.mtf520wf.i00tlwlrlh

import android.content.Intent
import android.os.Bundle
import android.util.Patterns
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import com.belvetec.ang.R
import com.belvetec.ang.network.ApiService
import com.belvetec.ang.network.ApiStorage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Binds an email and password to the signed-in tourist, then signs the account in as LoginActivity does.
 */
class RegisterActivity : AppCompatActivity() {

    private lateinit var content: View
    private lateinit var btnBack: View
    private lateinit var btnRegister: View
    private lateinit var etEmail: EditText
    private lateinit var etPassword: EditText
    private lateinit var loadingMask: View
    /**
     * The layout's own top padding; each inset pass adds the status bar height to it.
     */
    private var basePaddingTop = 0
    /**
     * False while a bind request is running. submitRegister returns early in that state, so a
     * second tap sends nothing.
     */
    private var openClick = true
    private var activeToast: Toast? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UiSystemBars.applyNodeListStyle(window)
        setContentView(R.layout.activity_register)
        bindViews()
        applyWindowInsets()
        btnBack.setOnClickListener { finish() }
        btnRegister.setOnClickListener { submitRegister() }
    }

    private fun bindViews() {
        content = findViewById(R.id.registerContent)
        basePaddingTop = content.paddingTop
        btnBack = findViewById(R.id.btnBack)
        btnRegister = findViewById(R.id.btnRegister)
        etEmail = findViewById(R.id.etEmail)
        etPassword = findViewById(R.id.etPassword)
        loadingMask = findViewById(R.id.registerLoadingMask)
    }

    private fun applyWindowInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(content) { v, insets ->
            val top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            v.setPadding(v.paddingStart, basePaddingTop + top, v.paddingEnd, v.paddingBottom)
            insets
        }
        content.requestApplyInsets()
    }

    private fun submitRegister() {
        // Both fields are trimmed, so spaces around the password are dropped before the length
        // check and before sending.
        val email = etEmail.text?.toString()?.trim().orEmpty()
        val password = etPassword.text?.toString()?.trim().orEmpty()
        // The same input rules as LoginActivity.
        if (email.length < 6 || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            showToast("邮箱格式不正确")
            return
        }
        // Counted after trimming: seven characters are rejected and eight are accepted.
        if (password.length < 8) {
            showToast("密码至少8位")
            return
        }
        // Checked after validation, so invalid input still shows its message while a request is
        // running.
        if (!openClick) return
        openClick = false
        btnRegister.isEnabled = false
        loadingMask.visibility = View.VISIBLE

        lifecycleScope.launch {
            try {
                val res = withContext(Dispatchers.IO) {
                    ApiService.bindEmail(mapOf("email" to email, "password" to password))
                }
                if (res.code != 200) {
                    showToast(res.msg ?: "注册失败")
                    return@launch
                }
                // Replaces the stored token with data.token. If data has no token field, null is
                // stored.
                ApiStorage.token = res.data?.asJsonObject?.get("token")?.asString
                LoginActivity.refreshUserInfo()
                showToast("注册成功")
                // With CLEAR_TOP and SINGLE_TOP, an existing HomeActivity in the task receives
                // this intent, and the activities above it are closed.
                startActivity(Intent(this@RegisterActivity, HomeActivity::class.java).apply {
                    putExtra("target_tab", "home")
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                })
                // Also closes this screen in case the clear-top step did not remove it.
                finish()
            } finally {
                // Runs after every outcome, so a failed request lets the user try again.
                openClick = true
                btnRegister.isEnabled = true
                loadingMask.visibility = View.GONE
            }
        }
    }

    private fun showToast(message: String) {
        activeToast?.cancel()
        activeToast = Toast.makeText(this, message, Toast.LENGTH_SHORT).also { it.show() }
    }
}
