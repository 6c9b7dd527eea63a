package shop.mtf520wf.i00tlwlrlh

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.belvetec.ang.network.ApiStorage
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper

/**
 * Starts the app under Robolectric against the backend its setting names (R.string.config_url),
 * as the README says, and prints what the home screen shows. Not part of `mvn test`.
 */
@RunWith(RobolectricTestRunner::class)
class AppRun {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val end = System.currentTimeMillis() + 10_000
        while (ApiStorage.payDomain.isNullOrBlank() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
        println("base URL: ${ApiStorage.baseUrl}, token stored: ${!ApiStorage.token.isNullOrBlank()}")
        println("screen: " + texts(activity.window.decorView).joinToString(" | "))
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
