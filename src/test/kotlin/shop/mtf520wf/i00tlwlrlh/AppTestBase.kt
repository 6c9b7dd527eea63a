package shop.mtf520wf.i00tlwlrlh

import android.os.Looper
import com.belvetec.ang.network.ApiClient
import com.belvetec.ang.network.ApiStorage
import com.tencent.mmkv.MMKV
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.backend.Backend

/** Starts the backend stand-in on a free port and points the app at it, with nothing stored. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    protected lateinit var backend: Backend

    @Before
    fun startBackend() {
        backend = Backend().start()
        MMKV.defaultMMKV()?.clearAll()
        ApiClient.configUrl = backend.url + "/configs"
    }

    @After
    fun stopBackend() {
        backend.stop()
    }

    /** Runs the main looper, letting IO threads answer, until [condition] holds. */
    protected fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) fail("condition not met in ${timeoutMs}ms")
            Thread.sleep(10)
        }
    }

    /** Runs the main looper for [ms], letting requests in flight finish. */
    protected fun idleFor(ms: Long) {
        val end = System.currentTimeMillis() + ms
        waitUntil(ms + 1_000) { System.currentTimeMillis() > end }
    }

    /** Runs [block] with the app pointed where nothing listens, so the requests it makes fail. */
    protected fun offline(block: () -> Unit) {
        val url = ApiStorage.baseUrl!!
        ApiStorage.setBaseUrl("http://127.0.0.1:${backend.state.deadPort}")
        try { block() } finally { ApiStorage.setBaseUrl(url) }
    }

    protected fun launchHome(): HomeActivity {
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        waitForStart()
        return activity
    }

    /** Waits for the start's last step, the user load, which stores the invite code last. */
    protected fun waitForStart() = waitUntil { ApiStorage.userInviteCode != null }

    protected fun skipGuides() {
        ApiStorage.isHomeGuideShown = true
        ApiStorage.isRewardGuideShown = true
        ApiStorage.isBuyGuideShown = true
    }
}
