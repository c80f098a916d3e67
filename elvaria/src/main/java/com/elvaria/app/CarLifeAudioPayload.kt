/*
 * Tracks, for one stream, whether its init frame parsed as plain or only after AES decryption, and
 * applies that choice to the stream's later payloads.
 */
package com.elvaria.app

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/** Remembers from a stream's format frame whether its following payloads are AES-encrypted. */
internal class CarLifeAudioPayload(private val navigation: Boolean) {
    private var encrypted: Boolean? = null

    fun decode(id: Int, body: ByteArray, key: ByteArray?): ByteArray {
        val initId = if (navigation) CarLifeAudio.TTS_INIT else CarLifeAudio.MEDIA_INIT
        // Each init frame resets the choice. If neither the plain nor the decrypted body parses,
        // encrypted stays null and later frames pass through unchanged.
        if (id == initId) {
            encrypted = null
            if (CarLifeAudioFormat.parse(body) != null) {
                encrypted = false
                return body
            }
            decrypt(body, key)?.takeIf { CarLifeAudioFormat.parse(it) != null }?.let {
                encrypted = true
                return it
            }
        } else if (encrypted == true && body.isNotEmpty()) {
            // Failed decryption on an encrypted stream gives an empty array rather than the raw
            // bytes.
            return decrypt(body, key) ?: ByteArray(0)
        }
        return body
    }

    private fun decrypt(body: ByteArray, key: ByteArray?): ByteArray? {
        if (key == null || body.isEmpty() || body.size % 16 != 0) return null
        return runCatching {
            Cipher.getInstance("AES/ECB/PKCS5Padding").run {
                init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"))
                doFinal(body)
            }
        }.getOrNull()
    }
}
