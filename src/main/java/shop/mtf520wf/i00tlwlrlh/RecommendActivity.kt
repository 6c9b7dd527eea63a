/*
 * Shows the user's invite code and invite link from ApiStorage, with buttons that copy either one
 * to the clipboard or share both through the system chooser. onCreate builds both values once, and
 * the click listeners capture them. Later changes in storage therefore do not appear until the
 * screen is created again.
 */
package shop.mtf520wf.i00tlwlrlh

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.belvetec.ang.R
import com.belvetec.ang.network.ApiStorage

/** 邀请页：展示邀请码与邀请链接（邀请地址 + 邀请码），可复制、可分享。 */
class RecommendActivity : AppCompatActivity() {

    private lateinit var contentRoot: View
    private lateinit var tvInviteCode: TextView
    private lateinit var tvInviteUrl: TextView
    /**
     * The layout's own top padding; the status bar height is added to it on each inset pass.
     */
    private var basePaddingTop = 0
    /**
     * The toast currently shown, cancelled before the next one so messages do not queue.
     */
    private var activeToast: Toast? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UiSystemBars.applyNodeListStyle(window)
        setContentView(R.layout.activity_recommend)

        bindViews()
        applyWindowInsets()

        val code = ApiStorage.userInviteCode.orEmpty()
        // The stored invite URL is the link's prefix; the user's code completes it.
        val url = ApiStorage.inviteUrl.orEmpty().takeIf { it.isNotBlank() && code.isNotBlank() }?.plus(code).orEmpty()
        // If the prefix or the code is blank, the url is empty rather than a bare prefix. Blank
        // values display as "--", but the listeners still receive the blank strings, which copy
        // and share reject.
        tvInviteCode.text = code.ifBlank { "--" }
        tvInviteUrl.text = url.ifBlank { "--" }

        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<View>(R.id.btnCopyInviteCode).setOnClickListener { copy("invite_code", code, "邀请码") }
        findViewById<View>(R.id.btnCopyInviteUrl).setOnClickListener { copy("invite_url", url, "邀请链接") }
        findViewById<View>(R.id.btnShareInvite).setOnClickListener { share(code, url) }
    }

    private fun bindViews() {
        contentRoot = findViewById(R.id.recommendContent)
        basePaddingTop = contentRoot.paddingTop
        tvInviteCode = findViewById(R.id.tvInviteCode)
        tvInviteUrl = findViewById(R.id.tvInviteUrl)
    }

    private fun applyWindowInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(contentRoot) { v, insets ->
            val top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            v.setPadding(v.paddingStart, basePaddingTop + top, v.paddingEnd, v.paddingBottom)
            insets
        }
        // Asks for an inset dispatch so the listener runs at least once.
        contentRoot.requestApplyInsets()
    }

    private fun copy(label: String, value: String, name: String) {
        // A blank value returns before the clipboard is touched and shows the item's name with an
        // empty notice.
        if (value.isBlank()) return showToast("${name}为空")
        (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText(label, value))
        showToast("${name}已复制")
    }

    private fun share(code: String, url: String) {
        // Sharing needs a code. A missing link is allowed and only drops the link line from the
        // text.
        if (code.isBlank()) return showToast("邀请码为空")
        val text = if (url.isBlank()) "邀请码：$code" else "邀请码：$code\n邀请链接：$url"
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        // The chooser lists apps for plain-text ACTION_SEND. If startActivity throws, a toast is
        // shown instead.
        runCatching { startActivity(Intent.createChooser(send, "分享给好友")) }.onFailure { showToast("无法分享") }
    }

    private fun showToast(msg: String) {
        activeToast?.cancel()
        // Cancels the previous toast first so the newest message shows at once.
        activeToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT).apply { show() }
    }
}
