/*
 * Loads a rich-text document from the richText endpoint, using the key passed in the intent, and
 * shows it as formatted text under the passed title. The request runs on the IO dispatcher inside
 * lifecycleScope. A failed request leaves the content empty and shows a toast; reopening the
 * screen is the only way to retry.
 */
package shop.mtf520wf.i00tlwlrlh

import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.TextView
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

/**
 * Shows the rich text stored under extra_key as formatted HTML, under extra_title.
 */
class RichTextActivity : AppCompatActivity() {

    private lateinit var content: View
    private lateinit var btnBack: View
    private lateinit var tvTitle: TextView
    private lateinit var tvContent: TextView
    /**
     * The layout's own top padding; each inset pass adds the status bar height to it.
     */
    private var basePaddingTop = 0
    /**
     * The toast currently shown, cancelled before the next one.
     */
    private var activeToast: Toast? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UiSystemBars.applyNodeListStyle(window)
        setContentView(R.layout.activity_rich_text)
        bindViews()
        applyWindowInsets()
        btnBack.setOnClickListener { finish() }
        // A missing title shows as blank.
        tvTitle.text = intent.getStringExtra("extra_title").orEmpty()
        // A missing key is still requested, sent as an empty string.
        fetchRichText(intent.getStringExtra("extra_key").orEmpty())
    }

    private fun bindViews() {
        content = findViewById(R.id.richTextContent)
        basePaddingTop = content.paddingTop
        btnBack = findViewById(R.id.btnBack)
        tvTitle = findViewById(R.id.tvTitle)
        tvContent = findViewById(R.id.tvContent)
    }

    private fun applyWindowInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(content) { v, insets ->
            val top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            v.setPadding(v.paddingStart, basePaddingTop + top, v.paddingEnd, v.paddingBottom)
            insets
        }
        content.requestApplyInsets()
    }

    private fun fetchRichText(key: String) {
        lifecycleScope.launch {
            val res = withContext(Dispatchers.IO) { ApiService.richText(mapOf("key" to key)) }
            if (res.code != 200) {
                showToast(res.msg ?: "加载失败")
                return@launch
            }
            // A missing or JSON-null content field renders as empty text.
            val html = res.data?.asJsonObject?.get("content")?.takeUnless { it.isJsonNull }?.asString.orEmpty()
            // Legacy mode puts a blank line between block elements. Tags that TextView spans do
            // not support lose their formatting.
            tvContent.text = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
        }
    }

    private fun showToast(message: String) {
        activeToast?.cancel()
        activeToast = Toast.makeText(this, message, Toast.LENGTH_SHORT).also { it.show() }
    }
}
