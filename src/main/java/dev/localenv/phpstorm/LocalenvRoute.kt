/*
 * Immutable value type for one route; equality compares all five fields.
 */
package dev.localenv.phpstorm

data class LocalenvRoute(
    val group: String,
    val service: String,
    val url: String,
    val upstream: String,
    val preset: String
)
