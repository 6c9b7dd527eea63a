/*
 * Runs the app's start sequence. While holding ApiClient's start lock, it registers a tourist when
 * needed and copies the base_config fields into ApiStorage. It then refreshes the user info after
 * the lock is released. Every other request waits on that lock, so none of them is sent before the
 * token and base config are in place.
 */
package shop.mtf520wf.i00tlwlrlh

import android.content.Context
import android.os.Build
import android.provider.Settings
import com.belvetec.ang.network.ApiClient
import com.belvetec.ang.network.ApiService
import com.belvetec.ang.network.ApiStorage
import com.google.gson.JsonObject
import kotlinx.coroutines.sync.withLock
import java.util.Locale

/**
 * The start: registers a tourist when no token is stored, then loads the base config into
 * ApiStorage, so the notice, links, tips and update check have data, and then the user, whom the
 * notice's shown count and the invite page go by.
 */
object AppStart {

    suspend fun run(context: Context) {
        loadTouristAndConfig(context)
        // After the lock is released: user_info waits for it like any other request.
        LoginActivity.refreshUserInfo()
    }

    /**
     * Both calls below are to paths that ApiClient lets through while the lock is held. Any other
     * request made in here would wait forever.
     */
    private suspend fun loadTouristAndConfig(context: Context) = ApiClient.startLock.withLock {
        // Runs only when no token is stored. A failed register leaves the token blank, and
        // base_config is requested anyway, without an Authorization header.
        if (ApiStorage.token.isNullOrBlank()) {
            val brand = Build.BRAND?.uppercase(Locale.ROOT).orEmpty()
            val resp = ApiService.touristRegister(
                mapOf(
                    "admin_id" to 1,
                    "invite_code" to null,
                    "from_ad" to "sulian",
                    "android_id" to Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                        .orEmpty().replace(Regex("\\s"), ""),
                    "oaid" to "",
                    "device_platform" to "android",
                    "device_version" to Build.VERSION.RELEASE.orEmpty(),
                    "device_name" to listOf(brand, Build.MODEL.orEmpty()).filter { it.isNotEmpty() }.joinToString("-")
                )
            )
            if (resp.code == 200) ApiStorage.token = resp.data?.asJsonObject?.get("token")?.asString
        }
        val config = ApiService.baseConfig()
        // A non-200 reply or a non-object data field returns here, keeping every value stored from
        // earlier.
        val data = config.data?.takeIf { config.code == 200 && it.isJsonObject }?.asJsonObject ?: return@withLock
        ApiStorage.customer = readString(data, "customer")
        ApiStorage.website = readString(data, "website")
        ApiStorage.systemNotice = readString(data, "systemNotice")
        ApiStorage.inviteUrl = readString(data, "invite_url")
        // The banners array is stored as its JSON text. Any value that is not an array stores
        // null.
        ApiStorage.rechargeBanners = data.get("banners")?.takeIf { it.isJsonArray }?.toString()
        ApiStorage.rechargeTip = readString(data, "recharge_tip")
        ApiStorage.shareTip = readString(data, "share_tip")
        ApiStorage.signTip = readString(data, "sign_tip")
        ApiStorage.payDomain = readString(data, "pay_domain")
        ApiStorage.androidNote = readString(data, "android_note")
        ApiStorage.androidUpdate = readString(data, "android_update")
        // Text that is not a number is passed as null, for example "1.2" or "".
        ApiStorage.setAndroidVersion(readString(data, "android_version")?.toIntOrNull())
        ApiStorage.setRechareCurrent(readString(data, "rechare_current")?.toIntOrNull())
    }

    /**
     * A missing key or a JSON null gives null rather than the text "null".
     */
    private fun readString(obj: JsonObject, key: String): String? =
        obj.get(key)?.takeIf { !it.isJsonNull }?.asString
}
