package com.elvaria.app

import java.net.URLDecoder
import kotlin.text.Charsets

/**
 * Parses a Wi-Fi QR payload into credentials.
 *
 * Supports the "WIFI:" scheme:
 *
 *   WIFI:T:<auth>;S:<ssid>;P:<password>;H:<hidden>;;
 *
 * with '\\' escaping the next character, plus a URL-ish
 * `...?ssid=..&pwd=..&auth=..` query form.
 *
 * Anything else, or an unsupported auth type, makes [parse] return null.
 */
object QrWifi {

    /**
     * Resolved credentials. [auth] is one of:
     *   - "WPA"   — WPA / WPA2 / WPA-PSK / WPA2-PSK.
     *   - "WPA3"  — WPA3 / SAE / WPA3-SAE.
     *   - "WEP"   — WEP.
     *   - "open"  — nopass / none / open or an empty type.
     */
    data class Wifi(
        val ssid: String,
        val password: String,
        val auth: String,
    ) {
        /**
         * Wifi values from build() pair an empty password only with "open", because the other
         * types need at least 5 characters.
         */
        val isOpen: Boolean get() = auth == "open" || password.isEmpty()
        val authLabel: String get() = if (isOpen) "开放网络" else auth.uppercase()
    }

    /** Returns null if [raw] is not a Wi-Fi QR or is malformed / unsupported. */
    fun parse(raw: String?): Wifi? {
        val text = raw?.trim() ?: ""
        // Any text under 8 characters is rejected before either format is tried.
        if (text.length < 8) return null

        // The "WIFI:" prefix is matched case-insensitively.
        val upperHead = text.take(5).uppercase()
        if (upperHead.startsWith("WIFI:")) {
            return parseWifiScheme(text.substring(5))
        }
        // Query form such as "...?ssid=..&pwd=..&auth=..".
        if (text.contains('?') && QUERY_KEYS.any { text.contains(it, ignoreCase = true) }) {
            return parseQuery(text)
        }
        return null
    }

    // ─── Impl ────────────────────────────────────────────────────────

    private fun parseWifiScheme(body: String): Wifi? {
        // Walk char-by-char so backslash-escaped reserved chars survive.
        val tokens = LinkedHashMap<String, String>()
        var key = StringBuilder()
        var value = StringBuilder()
        var inValue = false
        var i = 0
        while (i < body.length) {
            val c = body[i]
            // A lone backslash at the end has no next character, so it falls through and is kept
            // as a literal.
            if (c == '\\' && i + 1 < body.length) {
                // Take the next char literally.
                val n = body[i + 1]
                if (inValue) value.append(n) else key.append(n)
                i += 2
                continue
            }
            when {
                // Only the first ':' in a field splits key from value. For example, "S:a:b" gives
                // SSID "a:b".
                c == ':' && !inValue -> inValue = true
                c == ';' -> {
                    if (key.isNotEmpty()) {
                        // Keys are trimmed and uppercased, and values are kept unchanged. A
                        // repeated key keeps its last value.
                        tokens[key.toString().trim().uppercase()] = value.toString()
                    }
                    key = StringBuilder()
                    value = StringBuilder()
                    inValue = false
                }
                inValue -> value.append(c)
                else -> key.append(c)
            }
            i++
        }
        // Records a final field that has no closing ';'.
        if (key.isNotEmpty()) {
            tokens[key.toString().trim().uppercase()] = value.toString()
        }
        val ssid = tokens["S"] ?: ""
        val password = tokens["P"] ?: ""
        // A missing or blank T means an open network without a password, else WPA (8..63 characters).
        val auth = tokens["T"].orEmpty().ifBlank { if (password.isEmpty()) "" else "WPA" }
        return build(ssid, password, auth)
    }

    private fun parseQuery(text: String): Wifi? {
        // Everything after the first '?' is the query; without one the whole text is used.
        val qIdx = text.indexOf('?')
        val query = if (qIdx >= 0) text.substring(qIdx + 1) else text
        val map = LinkedHashMap<String, String>()
        // Both '&' and ';' separate pairs.
        for (pair in query.split('&', ';')) {
            if (pair.isBlank()) continue
            val eq = pair.indexOf('=')
            // Skips pairs that have no '=' or that start with '='.
            if (eq <= 0) continue
            val k = pair.substring(0, eq).trim().lowercase()
            if (k.isEmpty()) continue
            val v = pair.substring(eq + 1)
            // Decode %XX escapes; keep the raw value if decoding fails.
            val decoded = runCatching { URLDecoder.decode(v, "UTF-8") }.getOrDefault(v)
            map[k] = decoded
        }
        // The earliest key in each list wins, not the earliest in the text.
        val ssid = map.firstOf("ssid", "s", "name")
        val password = map.firstOf("pwd", "password", "psk", "pass", "p")
        val auth = map.firstOf("auth", "type", "t", "security").ifBlank { if (password.isEmpty()) "" else "WPA" }
        return build(ssid, password, auth)
    }

    /** Trimmed value of the first present key, or "" if none is present. */
    private fun Map<String, String>.firstOf(vararg keys: String): String {
        for (k in keys) {
            this[k]?.let { return it.trim() }
        }
        return ""
    }

    private fun build(ssid: String, password: String, authRaw: String): Wifi? {
        val s = ssid.trim()
        if (s.isEmpty()) return null
        // SSID is at most 32 octets.
        if (s.toByteArray(Charsets.UTF_8).size > 32) return null
        // Mapping '_' to '-' lets "WPA2_PSK" match "wpa2-psk".
        val auth = authRaw.trim().lowercase().replace('_', '-')
        val mapped = when (auth) {
            "nopass", "", "none", "open" -> "open"
            "wpa", "wpa2", "wpa-psk", "wpa2-psk", "wpa/wpa2" -> "WPA"
            "wpa3", "sae", "wpa3-sae" -> "WPA3"
            "wep" -> "WEP"
            else -> return null
        }
        if (mapped != "open") {
            // WPA/WPA3 need 8..63 chars; WEP accepts 5/13 (ASCII) or 10/26 (hex).
            val len = password.length
            // Length is counted in UTF-16 chars, not bytes.
            val ok = when (mapped) {
                "WEP" -> len == 5 || len == 13 || len == 10 || len == 26
                else -> len in 8..63
            }
            if (!ok) return null
        }
        // Open networks always get an empty password, and any P value is dropped.
        return Wifi(s, if (mapped == "open") "" else password, mapped)
    }

    private val QUERY_KEYS = listOf("ssid=", "name=", "pwd=", "password=", "psk=")
}
