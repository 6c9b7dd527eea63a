/*
 * Changes the password. submit checks the fields locally and sends the old and new passwords to
 * edit_password, and the screen closes on success. openClick and the disabled button keep a second
 * request from starting while one is in flight. The content's top padding follows the status bar
 * inset.
 */
package shop.mtf520wf.i00tlwlrlh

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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EditPasswordActivity : AppCompatActivity() {

    private lateinit var content: View
    private lateinit var btnBack: View
    private lateinit var btnSubmit: View
    private lateinit var etOldPassword: EditText
    private lateinit var etNewPassword: EditText
    /**
     * Layout padding captured once, so repeated inset passes do not add the status bar height
     * again.
     */
    private var basePaddingTop = 0
    /**
     * False while a request is in flight.
     */
    private var openClick = true
    private var activeToast: Toast? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UiSystemBars.applyNodeListStyle(window)
        setContentView(R.layout.activity_edit_password)
        bindViews()
        applyWindowInsets()
        btnBack.setOnClickListener { finish() }
        btnSubmit.setOnClickListener { submit() }
    }

    private fun bindViews() {
        content = findViewById(R.id.editPasswordContent)
        basePaddingTop = content.paddingTop
        btnBack = findViewById(R.id.btnBack)
        btnSubmit = findViewById(R.id.btnSubmit)
        etOldPassword = findViewById(R.id.etOldPassword)
        etNewPassword = findViewById(R.id.etNewPassword)
    }

    private fun applyWindowInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(content) { v, insets ->
            val top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            v.setPadding(v.paddingStart, basePaddingTop + top, v.paddingEnd, v.paddingBottom)
            insets
        }
        content.requestApplyInsets()
    }

    private fun submit() {
        // Spaces around the text are trimmed and are never part of what is sent.
        val oldPassword = etOldPassword.text?.toString()?.trim().orEmpty()
        val newPassword = etNewPassword.text?.toString()?.trim().orEmpty()
        // The old password is checked only for being non-empty, and the server judges whether it
        // is right.
        if (oldPassword.isEmpty()) {
            showToast("请输入原密码")
            return
        }
        // The same length rule as LoginActivity.
        if (newPassword.length < 8) {
            showToast("新密码至少8位")
            return
        }
        // Placed after validation, so a tap during a request still shows the validation toasts,
        // but a valid one sends nothing.
        if (!openClick) return
        openClick = false
        btnSubmit.isEnabled = false

        lifecycleScope.launch {
            try {
                val res = withContext(Dispatchers.IO) {
                    ApiService.editPassword(mapOf("old_password" to oldPassword, "new_password" to newPassword))
                }
                if (res.code != 200) {
                    showToast(res.msg ?: "修改失败")
                    // The return still runs the finally block, which re-enables the button for a
                    // retry.
                    return@launch
                }
                showToast(res.msg ?: "修改成功")
                // Runs only on code 200. The toast uses the server's msg when there is one.
                finish()
            } finally {
                // Also runs when the call throws, so the button never stays disabled.
                openClick = true
                btnSubmit.isEnabled = true
            }
        }
    }

    private fun showToast(message: String) {
        activeToast?.cancel()
        activeToast = Toast.makeText(this, message, Toast.LENGTH_SHORT).also { it.show() }
    }
}
