/*
 * Wraps AES in ECB mode with PKCS5 padding, plus an unpadded decrypt, for byte arrays.
 * normalizeKey turns a key that may be hex text, base64 text or raw bytes into a 16-, 24- or
 * 32-byte AES key, or into null. encrypt and decrypt hand back their input unchanged when the key
 * is null or the cipher call throws.
 */
package com.elvaria.app.carlife

import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import kotlin.jvm.JvmStatic

/** AES/ECB/PKCS5Padding */
object Aes {
    private const val TRANSFORM = "AES/ECB/PKCS5Padding"

    @JvmStatic
    fun normalizeKey(raw: ByteArray?): ByteArray? {
        if (raw == null) return null
        // 密钥可能是 hex 文本（32/48/64 个字符）
        val asString = String(raw, Charsets.US_ASCII).trim()
        // Hex is tried first: 32 hex characters yield 16 bytes, 48 yield 24 and 64 yield 32.
        if (asString.matches(Regex("[0-9a-fA-F]{32}|[0-9a-fA-F]{48}|[0-9a-fA-F]{64}"))) {
            return hexToBytes(asString)
        }
        // 也可能是 base64
        runCatching {
            val decoded = Base64.getDecoder().decode(asString)
            if (decoded.size == 16 || decoded.size == 24 || decoded.size == 32) return decoded
        }
        if (raw.size == 16 || raw.size == 24 || raw.size == 32) return raw
        // 其余长度不少于 16 字节的，按前 16 字节取
        return if (raw.size >= 16) {
            ByteArray(16).also { System.arraycopy(raw, 0, it, 0, 16) }
                .also { AppLog.w("AES", "Key is ${raw.size}B (not a standard length), using the first 16 bytes") }
        } else null
    }

    @JvmStatic
    fun encrypt(key: ByteArray?, plain: ByteArray?): ByteArray? {
        // With a key present, a null plain is encrypted as empty input, which yields one block of
        // padding.
        key ?: return plain
        return runCatching {
            val c = Cipher.getInstance(TRANSFORM)
            c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"))
            c.doFinal(plain ?: ByteArray(0))
        }.onFailure { AppLog.e("AES", "Encryption failed", it) }
            .getOrDefault(plain)
    }

    @JvmStatic
    fun decrypt(key: ByteArray?, cipher: ByteArray?): ByteArray? {
        key ?: return cipher
        return runCatching {
            val c = Cipher.getInstance(TRANSFORM)
            c.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"))
            c.doFinal(cipher ?: ByteArray(0))
        }.getOrDefault(cipher)
    }

    /** 无填充解密。长度不是块的倍数返回 null。 */
    @JvmStatic
    fun decryptRaw(key: ByteArray?, cipher: ByteArray?): ByteArray? {
        key ?: return null
        // NoPadding needs whole 16-byte blocks, so 32 bytes decrypt to 32 bytes, while 30 bytes
        // give null without calling the cipher.
        if (cipher == null || cipher.isEmpty() || cipher.size % 16 != 0) return null
        return runCatching {
            val c = Cipher.getInstance("AES/ECB/NoPadding")
            c.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"))
            c.doFinal(cipher)
        }.getOrDefault(null)
    }

    private fun hexToBytes(s: String): ByteArray {
        val out = ByteArray(s.length / 2)
        for (i in out.indices) {
            // Each pair of hex characters becomes one byte; for example, "ff" parses to 255, and
            // toByte wraps it to -1.
            out[i] = s.substring(i * 2, i * 2 + 2).toInt(16).toByte()
        }
        return out
    }
}
