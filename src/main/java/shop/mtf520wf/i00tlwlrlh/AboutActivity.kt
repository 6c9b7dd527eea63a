/*
 * Shows an about screen with the built-in version name and whether a newer version code is stored
 * in ApiStorage, and routes taps to the FAQ, the rich-text about page, a guide replay on the home
 * screen and an update link. onCreate inflates the layout, caches the views and records the
 * original top padding before insets are applied. It then wires the listeners and finally renders
 * the version status. The status is read from ApiStorage when the screen is created, while the
 * update action reads it again at tap time.
 */
package shop.mtf520wf.i00tlwlrlh

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.belvetec.ang.R
import com.belvetec.ang.network.ApiStorage

class AboutActivity : AppCompatActivity() {
    private lateinit var aboutContent: View
    private lateinit var btnBack: View
    private lateinit var tvVersionValue: TextView
    private lateinit var tvUpdateStatus: TextView
    /**
     * Keeps the layout's own top padding so each inset pass sets it to that value plus the status
     * bar height instead of stacking onto padding that was already added.
     */
    private var basePaddingTop = 0

    private val versionName = "1.2.1"
    private val versionCode = 121

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UiSystemBars.applyNodeListStyle(window)
        setContentView(R.layout.activity_about)

        aboutContent = findViewById(R.id.aboutContent)
        btnBack = findViewById(R.id.btnBack)
        tvVersionValue = findViewById(R.id.tvVersionValue)
        tvUpdateStatus = findViewById(R.id.tvUpdateStatus)

        // Must be read before applyWindowInsets runs, because the listener overwrites paddingTop.
        basePaddingTop = aboutContent.paddingTop
        applyWindowInsets()

        btnBack.setOnClickListener { finish() }
        findViewById<View>(R.id.actionFaq).setOnClickListener {
            startActivity(QuestionActivity.createIntent(this, 0))
        }
        findViewById<View>(R.id.actionAboutUs).setOnClickListener {
            startActivity(
                Intent(this, RichTextActivity::class.java)
                    .putExtra("extra_title", "关于我们")
                    .putExtra("extra_key", "aboutUs")
            )
        }
        findViewById<View>(R.id.actionGuide).setOnClickListener {
            // Clearing these three stored flags lets the home, reward and buy guides show again
            // after returning home.
            ApiStorage.isHomeGuideShown = false
            ApiStorage.isRewardGuideShown = false
            ApiStorage.isBuyGuideShown = false
            startActivity(
                Intent(this, HomeActivity::class.java)
                    .putExtra("target_tab", "home")
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            )
            // CLEAR_TOP with SINGLE_TOP brings back an existing HomeActivity instead of stacking a
            // new one, and this screen closes.
            finish()
        }
        findViewById<View>(R.id.actionUpdate).setOnClickListener {
            openUpdateUrlIfNeeded()
        }

        renderVersionInfo()
    }

    private fun applyWindowInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(aboutContent) { view, insets ->
            val topInset = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            view.setPadding(view.paddingStart, basePaddingTop + topInset, view.paddingEnd, view.paddingBottom)
            insets
        }
        // Requests a fresh dispatch so the padding is applied even if insets were delivered before
        // the listener was set.
        aboutContent.requestApplyInsets()
    }

    /**
     * A plain integer comparison: a stored 122 gives true, while 121 or any lower value gives
     * false.
     */
    private fun hasNewVersion(latestVersion: Int = ApiStorage.androidVersion): Boolean {
        return latestVersion > versionCode
    }

    private fun openUpdateUrlIfNeeded() {
        if (!hasNewVersion()) {
            Toast.makeText(this, "已是最新版本", Toast.LENGTH_SHORT).show()
            return
        }
        val updateUrl = ApiStorage.androidUpdate.orEmpty()
        if (updateUrl.isBlank()) {
            Toast.makeText(this, "更新地址未配置", Toast.LENGTH_SHORT).show()
            return
        }
        // If no app can open the URI, startActivity throws, and the failure becomes a toast
        // instead of a crash.
        runCatching {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl)))
        }.onFailure {
            Toast.makeText(this, "无法打开更新地址", Toast.LENGTH_SHORT).show()
        }
    }

    private fun renderVersionInfo() {
        val remoteVersion = ApiStorage.androidVersion
        tvVersionValue.text = versionName
        val hasUpdate = hasNewVersion(remoteVersion)
        tvUpdateStatus.text = if (hasUpdate) "有新版本" else "已是最新版本"
        // The hex values are ARGB colour literals converted to the Int that setTextColor takes.
        tvUpdateStatus.setTextColor(if (hasUpdate) 0xFF12BA96.toInt() else 0xFF767676.toInt())
    }
}
