/*
 * Stores display sizes keyed by an id in one private SharedPreferences file and returns the most
 * recently stored entry. remember checks the size through parse, writes per-id entries plus a
 * pipe-joined "last" record, and lookup rebuilds a Learned from that record alone.
 */
package com.elvaria.app

import android.content.Context
import java.util.Locale

/**
 * Persists the last learned display size together with the id and name it was
 * learned for.
 */
object LearnedSizes {
    data class Learned(
        val huid: String,
        val name: String,
        val width: Int,
        val height: Int,
        val at: Long,
    )

    fun format(width: Int, height: Int): String = "${width}x$height"

    /**
     * Accepts "WxH" in either letter case, with both sides even and between 64 and 1920 inclusive.
     * For example, "1280X720" gives 1280 to 720, while "1281x720" and "2560x1440" give null.
     */
    fun parse(text: String?): Pair<Int, Int>? {
        val parts = text?.trim()?.lowercase(Locale.ROOT)?.split('x') ?: return null
        if (parts.size != 2) return null
        val width = parts[0].toIntOrNull() ?: return null
        val height = parts[1].toIntOrNull() ?: return null
        if (width < 64 || height < 64 || width > 1920 || height > 1920 || width % 2 != 0 || height % 2 != 0) {
            return null
        }
        return width to height
    }

    fun remember(context: Context, huid: String, name: String, width: Int, height: Int) {
        // Sizes that parse would reject are dropped without writing anything.
        parse(format(width, height)) ?: return
        // A blank name or "-" is replaced by the first 12 characters of the id.
        val shownName = if (name.isBlank() || name == "-") huid.take(12) else name
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("size.$huid", format(width, height))
            .putString("name.$huid", shownName)
            .putLong(huid, System.currentTimeMillis())
            .putString("last", "${format(width, height)}|$huid|$shownName")
            .apply()
    }

    fun lookup(context: Context): Learned? {
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Only the "last" record is read, so earlier ids stay stored but are never returned here.
        // A missing timestamp gives 0.
        val value = preferences.getString("last", null)?.split('|') ?: return null
        val size = parse(value.getOrNull(0)) ?: return null
        val huid = value.getOrNull(1).orEmpty()
        return Learned(
            huid = huid,
            name = value.getOrNull(2).orEmpty(),
            width = size.first,
            height = size.second,
            at = preferences.getLong(huid, 0L),
        )
    }

    fun clear(context: Context) {
        // Removes every key in the file, the per-id entries as well as "last".
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }

    private const val PREFS = "pxc_learned"
}
