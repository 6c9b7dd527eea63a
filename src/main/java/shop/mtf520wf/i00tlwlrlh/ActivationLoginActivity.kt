/*
 * Shows an activation-code login screen: onCreate styles the system bars, inflates the layout,
 * binds the views, pads the content below the status bar, then wires up the buttons. A non-blank
 * code is sent to ApiService.shareDeviceCodeLogin on the IO dispatcher. On code 200 it opens
 * HomeActivity on the home tab in a fresh task; on any other code it shows the server message. The
 * openClick flag, the disabled button and the loading mask together stop a second request from
 * starting before the first one ends.
 */
package shop.mtf520wf.i00tlwlrlh

import android.content.Intent
import android.net.Uri
import android.os.Bundle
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

class ActivationLoginActivity : AppCompatActivity() {

    /**
     * Guards against overlapping submissions; it is cleared when a request starts and restored in
     * the finally block whatever the outcome.
     */
    private var openClick = true
    private lateinit var content: View
    private lateinit var btnBack: View
    private lateinit var btnCustomer: View
    private lateinit var btnLogin: View
    private lateinit var etCode: EditText
    private lateinit var loadingMask: View
    /**
     * Padding taken from the layout before any insets are applied, so each inset pass adds the
     * status bar height once instead of stacking it.
     */
    private var basePaddingTop: Int = 0
    private var activeToast: Toast? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UiSystemBars.applyNodeListStyle(window)
        setContentView(R.layout.activity_activation_login)
        bindViews()
        applyWindowInsets()
        setupListeners()
    }

    private fun bindViews() {
        content = findViewById(R.id.activationLoginContent)
        basePaddingTop = content.paddingTop
        btnBack = findViewById(R.id.btnBack)
        btnCustomer = findViewById(R.id.btnCustomer)
        btnLogin = findViewById(R.id.btnLogin)
        etCode = findViewById(R.id.etActivationCode)
        loadingMask = findViewById(R.id.activationLoginLoadingMask)
    }

    private fun showToast(message: String) {
        // Cancelling the previous toast stops rapid messages from queuing up behind one another.
        activeToast?.cancel()
        activeToast = Toast.makeText(this, message, Toast.LENGTH_SHORT).also { it.show() }
    }

    private fun applyWindowInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(content) { view, insets ->
            val topInset = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            view.setPadding(
                view.paddingStart,
                basePaddingTop + topInset,
                view.paddingEnd,
                view.paddingBottom
            )
            insets
        }
        // Asks for an insets pass so the listener runs even if the view already received its
        // insets.
        content.requestApplyInsets()
    }

    private fun setupListeners() {
        btnBack.setOnClickListener { finish() }
        btnCustomer.setOnClickListener {
            openExternalUrl(ApiStorage.customer, "在线客服")
        }
        btnLogin.setOnClickListener { submitLogin() }
    }

    private fun openExternalUrl(rawUrl: String?, label: String) {
        // A null, empty or whitespace-only URL falls through to the placeholder toast.
        val target = rawUrl?.trim().orEmpty()
        if (target.isEmpty()) {
            showToast("$label 功能待接入")
            return
        }
        val normalizedUrl = if (target.startsWith("http://") || target.startsWith("https://")) {
            target
        } else {
            "http://$target"
        }
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(normalizedUrl)))
    }

    private fun submitLogin() {
        val code = etCode.text?.toString()?.trim().orEmpty()
        if (code.isBlank()) {
            showToast("请输入激活码")
            return
        }
        // Validation runs before this guard, so a blank code still shows its toast while a request
        // is in flight.
        if (!openClick) return
        openClick = false
        btnLogin.isEnabled = false
        setLoading(true)

        lifecycleScope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    ApiService.shareDeviceCodeLogin(mapOf("code" to code))
                }
                // Only 200 counts as success; any other code shows the server message, or a
                // fallback failure text when msg is null.
                if (response.code == 200) {
                    showToast(response.msg ?: "登录成功")
                    startActivity(Intent(this@ActivationLoginActivity, HomeActivity::class.java).apply {
                        putExtra("target_tab", "home")
                        // Clearing the task removes this screen and everything beneath it, so Back
                        // from home cannot return here.
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    })
                    finish()
                } else {
                    showToast(response.msg ?: "登录失败")
                }
            } finally {
                // Runs after success, failure or an exception, so the button and the mask are
                // always reset.
                openClick = true
                btnLogin.isEnabled = true
                setLoading(false)
            }
        }
    }

    private fun setLoading(loading: Boolean) {
        loadingMask.visibility = if (loading) View.VISIBLE else View.GONE
    }
}
