/*
 * Shows a full-screen list of frequently asked questions in which at most one entry is expanded at
 * a time. On create it reads the expanded index from the intent and binds the views. It then pads
 * the content below the status bar and fills the list from a cached JSON question list in
 * ApiStorage, or fetches the list on the IO dispatcher. Parsed items replace the contents of a
 * mutable list that the adapter reads by reference, and showIndex is clamped before the rows
 * refresh and the list scrolls. Tapping a title calls toggleIndex, which changes showIndex and
 * rebinds every row.
 */
package shop.mtf520wf.i00tlwlrlh

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.belvetec.ang.R
import com.belvetec.ang.network.ApiService
import com.belvetec.ang.network.ApiStorage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 常见问题全屏页。
 * 普通打开默认展开第一条问题，可通过 [EXTRA_EXPANDED_INDEX] 指定默认展开项。
 */
class QuestionActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_EXPANDED_INDEX = "expanded_index"

        fun createIntent(context: Context, expandedIndex: Int = 0): Intent =
            Intent(context, QuestionActivity::class.java).putExtra(EXTRA_EXPANDED_INDEX, expandedIndex)

        /**
         * Accepts either a bare array or an object whose "list" field is an array, so [...] and
         * {"list":[...]} parse the same. Null, a primitive, or an object without an array "list"
         * give an empty list.
         */
        fun extractQuestionList(data: JsonElement?): List<QuestionItem> {
            val array = when {
                data == null -> null
                data.isJsonArray -> data.asJsonArray
                data.isJsonObject -> data.asJsonObject.get("list")?.takeIf { it.isJsonArray }?.asJsonArray
                else -> null
            } ?: return emptyList()
            return parseQuestionArray(array)
        }

        fun extractQuestionListFromCache(raw: String?): List<QuestionItem> {
            if (raw.isNullOrBlank()) return emptyList()
            // Malformed JSON is swallowed by runCatching and treated like an empty cache, so the
            // caller falls back to a network fetch.
            val element = runCatching { JsonParser.parseString(raw) }.getOrNull() ?: return emptyList()
            return extractQuestionList(element)
        }

        private fun parseQuestionArray(array: JsonArray): List<QuestionItem> {
            val list = mutableListOf<QuestionItem>()
            for (el in array) {
                // Non-object elements are skipped. A missing or JSON-null title or content becomes
                // "". An entry is kept only if at least one of the two is non-blank, so {"title":"
                // ","content":null} is dropped.
                if (!el.isJsonObject) continue
                val obj = el.asJsonObject
                val title = obj.get("title")?.takeIf { !it.isJsonNull }?.asString.orEmpty()
                val content = obj.get("content")?.takeIf { !it.isJsonNull }?.asString.orEmpty()
                if (title.isNotBlank() || content.isNotBlank()) {
                    list.add(QuestionItem(title, content))
                }
            }
            return list
        }
    }

    data class QuestionItem(
        val title: String,
        val content: String,
    )

    private lateinit var questionContent: View
    private lateinit var btnBack: View
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: QuestionAdapter

    /**
     * The adapter holds this same list instance, so it must be changed in place with clear and
     * addAll rather than reassigned, or the adapter would keep showing the old list.
     */
    private val items = mutableListOf<QuestionItem>()

    /**
     * Position of the expanded row, or -1 when none is expanded; the adapter reads it on every
     * bind.
     */
    var showIndex: Int = 0
        private set
        
    /**
     * The layout's own top padding, captured once, so each inset pass sets base plus status bar
     * height instead of adding to padding that was already adjusted.
     */
    private var basePaddingTop: Int = 0
    private var activeToast: Toast? = null

    private fun setupList() {
        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter = QuestionAdapter(items, ::toggleIndex, this)
        recyclerView.adapter = adapter
    }

    private fun toggleIndex(index: Int) {
        // Tapping the expanded row collapses it, and tapping another row moves the expansion
        // there. For example, with showIndex 2, tapping 2 gives -1 and tapping 0 gives 0. The full
        // refresh rebinds both the old row and the new one.
        showIndex = if (showIndex == index) -1 else index
        recyclerView.adapter?.notifyDataSetChanged()
    }

    private fun bindViews() {
        questionContent = findViewById(R.id.questionContent)
        basePaddingTop = questionContent.paddingTop
        btnBack = findViewById(R.id.btnBack)
        recyclerView = findViewById(R.id.recyclerQuestions)
    }

    private fun showBottomToast(message: String) {
        // Cancels any toast still showing so repeated messages replace each other instead of
        // queuing.
        activeToast?.cancel()
        activeToast = Toast.makeText(this, message, Toast.LENGTH_SHORT).also { toast ->
            toast.setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, dp(80f))
            toast.show()
        }
    }
 
    /**
     * Converts dp to pixels and truncates, so at density 2.0, dp(80f) gives 160.
     */
    private fun dp(value: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.displayMetrics).toInt()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UiSystemBars.applyNodeListStyle(window)
        setContentView(R.layout.activity_question)

        // A missing extra defaults to 0, the first item; an out-of-range value is corrected later
        // in applyQuestions.
        showIndex = intent.getIntExtra(EXTRA_EXPANDED_INDEX, 0)

        // The order matters: the lateinit views must be bound before insets and the list are set
        // up, and the adapter must exist before applyQuestions calls notifyDataSetChanged.
        bindViews()
        applyWindowInsets()
        setupList()
        bindCachedQuestionsOrFetch()
        btnBack.setOnClickListener { finish() }
    }

    private fun bindCachedQuestionsOrFetch() {
        // The cache is used only when the ready flag is set and it parses to at least one item;
        // otherwise a fetch starts.
        val cached = if (ApiStorage.isQuestionListReady) {
            extractQuestionListFromCache(ApiStorage.questionListCache)
        } else {
            emptyList()
        }
        if (cached.isNotEmpty()) {
            applyQuestions(cached)
        } else {
            fetchQuestionList()
        }
    }

    private fun applyWindowInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(questionContent) { v, insets ->
            val top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            v.setPadding(v.paddingStart, basePaddingTop + top, v.paddingEnd, v.paddingBottom)
            insets
        }
        // Requesting insets makes the listener run now, so the padding is applied even if insets
        // were already dispatched.
        questionContent.requestApplyInsets()
    }

    private fun applyQuestions(list: List<QuestionItem>) {
        items.clear()
        items.addAll(list)
        if (items.isEmpty()) {
            showIndex = -1
        } else {
            // With items present, an out-of-range index becomes 0, so 7 with 3 items, or -1 from
            // the intent, both expand the first row.
            if (showIndex !in items.indices) showIndex = 0
        }
        adapter.notifyDataSetChanged()
        if (showIndex in items.indices) {
            // Posted so the scroll runs after the layout pass caused by the data change.
            recyclerView.post {
                recyclerView.scrollToPosition(showIndex)
            }
        }
    }

    private fun fetchQuestionList() {
        lifecycleScope.launch {
            val res = withContext(Dispatchers.IO) {
                ApiService.questionList()
            }
            // On a non-200 code the toast shows msg, or the code when msg is null, and nothing is
            // cached.
            if (res.code != 200) {
                showBottomToast("fetch question list failed: ${res.msg ?: res.code}")
                return@launch
            }
            val list = extractQuestionList(res.data)
            if (list.isEmpty()) {
                showBottomToast("question list is empty")
                return@launch
            }

            // The cache is written only after a non-empty parse. It stores the data element as
            // JSON text, which extractQuestionListFromCache re-parses on the next open.
            ApiStorage.questionListCache = res.data?.toString()
            ApiStorage.isQuestionListReady = true
            applyQuestions(list)
        }
    }
}
