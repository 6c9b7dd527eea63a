/*
 * Holds a numeric code, optional message and raw Gson JSON payload, defaulting to 0, null and
 * null.
 */
package com.belvetec.ang.network

import com.google.gson.JsonElement

data class ApiResponse(
    val code: Int = 0,
    val msg: String? = null,
    val data: JsonElement? = null
)
