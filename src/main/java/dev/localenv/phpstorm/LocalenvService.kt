/*
 * Immutable record of one service's state; only url may be null.
 */
package dev.localenv.phpstorm

data class LocalenvService(
    val group: String,
    val name: String,
    val displayName: String,
    val active: Boolean,
    val composeServices: List<String>,
    val status: String,
    val url: String?
)
