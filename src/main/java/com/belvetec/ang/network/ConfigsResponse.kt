/*
 * Holds an optional list of base URL strings, null when not supplied.
 */
package com.belvetec.ang.network

data class ConfigsResponse(
    val base_url: List<String>? = null
)
