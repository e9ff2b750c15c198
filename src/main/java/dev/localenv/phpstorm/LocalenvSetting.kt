/*
 * Holds one environment key with its current value, default, override flag and masking flag.
 */
package dev.localenv.phpstorm

data class LocalenvSetting(
    val key: String,
    val value: String,
    val defaultValue: String?,
    val overridden: Boolean,
    val secret: Boolean,
)
