/*
 * Reparses a JSON string with Gson and re-serializes it with pretty-printed indentation.
 */
package dev.localenv.phpstorm

import com.google.gson.GsonBuilder
import com.google.gson.JsonParser

object JsonPrettyPrinter {
    private val gson = GsonBuilder().setPrettyPrinting().create()

    fun pretty(value: String): String = gson.toJson(JsonParser.parseString(value))
}
