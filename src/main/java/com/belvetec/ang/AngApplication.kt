/*
 * At process start, initializes MMKV storage and gives ApiClient the config URL that base URLs are
 * read from.
 */
package com.belvetec.ang

import android.app.Application
import com.belvetec.ang.network.ApiClient
import com.tencent.mmkv.MMKV

class AngApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        MMKV.initialize(this)
        ApiClient.configUrl = getString(R.string.config_url)
    }
}
