/*
 * Encrypts and decrypts connect_node config strings with AES in CBC mode. The key and IV are built
 * once and are the same for every call, so the backend must use the same bytes.
 */
package com.belvetec.ang.network

import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The one cipher of connect_node's config: AES/CBC/PKCS5Padding, Base64 text. The backend
 * encrypts with it and the app decrypts with it.
 */
object ConnectCipher {
    /**
     * The text is 16 ASCII characters, which gives a 128-bit AES key.
     */
    private val key = SecretKeySpec("c0nnect-n0de-k3y".toByteArray(Charsets.UTF_8), "AES")
    /**
     * CBC needs an IV that is one 16-byte block long, and this text is exactly that.
     */
    private val iv = IvParameterSpec("c0nnect-n0de-iv0".toByteArray(Charsets.UTF_8))

    fun encrypt(plain: String): String {
        // A new Cipher is created on every call because a Cipher instance keeps state and must not
        // be shared across threads.
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, key, iv)
        return Base64.getEncoder().encodeToString(cipher.doFinal(plain.toByteArray(Charsets.UTF_8)))
    }

    fun decrypt(encrypted: String): String {
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, key, iv)
        // trim drops whitespace around the text, such as a trailing newline, which the strict
        // Base64 decoder would reject. A wrong key or corrupt input makes doFinal throw, and the
        // exception goes to the caller.
        return String(cipher.doFinal(Base64.getDecoder().decode(encrypted.trim())), Charsets.UTF_8)
    }
}
