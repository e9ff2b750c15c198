package dev.localenv.phpstorm

internal data class LocalenvSetting(
    val key: String,
    val value: String,
    val defaultValue: String?,
    val overridden: Boolean,
    val secret: Boolean,
)
