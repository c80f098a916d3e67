/*
 * Holds a 2048-bit RSA key pair made by generate(), gives out its public key as Base64 and
 * decrypts a seed encrypted under that key. decryptSeed looks for protobuf field 1 in the body and
 * Base64-decodes it unless it is already 256 bytes. It uses that field as ciphertext only if the
 * result is exactly 256 bytes; otherwise it uses the whole body. Decryption uses PKCS#1 v1.5
 * padding, and any failure returns null.
 */
package com.elvaria.app.carlife

import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.interfaces.RSAPublicKey
import java.util.Base64
import javax.crypto.Cipher

class RsaKey private constructor(private val pair: KeyPair) {
    fun publicBase64(): String = Base64.getEncoder().encodeToString(pair.public.encoded)
    /**
     * Formats the key as algorithm/format/modulus bits, for example "RSA/X.509/2048".
     */
    fun publicAlgorithm(): String {
        val public = pair.public
        val bits = (public as RSAPublicKey).modulus.bitLength()
        return "${public.algorithm}/${public.format}/$bits"
    }
    fun decryptSeed(body: ByteArray?): ByteArray? {
        if (body == null || body.isEmpty()) return null
        val wrapped = extractField1(body)
        // 256 bytes is one RSA-2048 block. A field 1 of any other size is ignored, and the whole
        // body is tried instead.
        val cipherText = if (wrapped != null && wrapped.size == BITS / 8) wrapped else body
        return try {
            val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
            cipher.init(Cipher.DECRYPT_MODE, pair.private)
            val plain = cipher.doFinal(cipherText)
            AppLog.i("RSA", "0x1006c decrypted: ${plain.size}B")
            plain
        } catch (error: Throwable) {
            AppLog.w("RSA", "0x1006c decryption failed (${error.javaClass.simpleName}), ciphertext ${cipherText.size}B head ${hex(cipherText, 8)}")
            null
        }
    }
    companion object {
        private const val BITS = 2048
        @JvmStatic
        fun generate(): RsaKey? = try {
            val generator = KeyPairGenerator.getInstance("RSA")
            generator.initialize(BITS, SecureRandom())
            RsaKey(generator.generateKeyPair())
        } catch (error: Throwable) {
            AppLog.e("RSA", "Key pair generation failed", error)
            null
        }
        /**
         * Walks the top-level fields, skipping varints and other length-delimited fields, and
         * returns the first field 1 payload. Another wire type, a length past the end, an
         * exception, or no field 1 at all gives null.
         */
        private fun extractField1(body: ByteArray): ByteArray? {
            var index = 0
            try {
                while (index < body.size) {
                    val tag = readVarint(body, index)
                    index += varintLen(tag)
                    val field = (tag ushr 3).toInt()
                    when ((tag and 7).toInt()) {
                        0 -> {
                            val value = readVarint(body, index)
                            index += varintLen(value)
                        }
                        2 -> {
                            val length = readVarint(body, index)
                            index += varintLen(length)
                            if (length < 0 || index + length > body.size) return null
                            if (field == 1) {
                                val bytes = ByteArray(length.toInt())
                                System.arraycopy(body, index, bytes, 0, bytes.size)
                                return decodeMaybeBase64(bytes)
                            }
                            index += length.toInt()
                        }
                        else -> return null
                    }
                }
            } catch (_: Throwable) {
                return null
            }
            return null
        }
        /**
         * Returns 256 raw bytes unchanged. Otherwise it reads the bytes as trimmed ASCII Base64,
         * where 344 characters decode to 256 bytes, and falls back to the raw bytes if decoding
         * throws.
         */
        private fun decodeMaybeBase64(raw: ByteArray): ByteArray {
            if (raw.size == BITS / 8) return raw
            return try {
                Base64.getDecoder().decode(String(raw, java.nio.charset.StandardCharsets.US_ASCII).trim())
            } catch (_: Throwable) {
                raw
            }
        }
        /**
         * Unlike Pb.readVarint, this never fails: if the bytes run out it returns what it has read
         * so far.
         */
        private fun readVarint(buffer: ByteArray, start: Int): Long {
            var value = 0L
            var shift = 0
            var index = start
            while (index < buffer.size && shift < 64) {
                val byte = buffer[index].toInt()
                index++
                value = value or ((byte and 0x7F).toLong() shl shift)
                if ((byte and 0x80) == 0) return value
                shift += 7
            }
            return value
        }
        /**
         * Counts the 7-bit groups writeVarint would emit for value: 127 takes 1 byte and 128 takes
         * 2.
         */
        private fun varintLen(value: Long): Int {
            var remaining = value
            var length = 1
            while ((remaining and 0x7F.inv().toLong()) != 0L) {
                remaining = remaining ushr 7
                length++
            }
            return length
        }
        private fun hex(buffer: ByteArray, count: Int): String {
            val builder = StringBuilder()
            for (index in 0 until minOf(count, buffer.size)) {
                builder.append(String.format("%02x", buffer[index].toInt() and 0xFF))
            }
            return builder.toString()
        }
    }
}
