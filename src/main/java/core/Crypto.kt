package core

import android.util.Base64

/**
 * Names derived from strings (the database file names). The app's hidden assets are not decoded:
 * nothing that ships is encrypted.
 */
object Crypto {
    /** URL-safe Base64 of the UTF-8 bytes, without padding or line breaks. */
    fun encode(text: String): String =
        Base64.encodeToString(text.toByteArray(Charsets.UTF_8), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    /** Hexadecimal digits of the UTF-8 bytes. */
    fun encrypt(text: String): String =
        text.toByteArray(Charsets.UTF_8).joinToString("") { "%02x".format(it) }

    fun decrypt(text: String?): String =
        throw UnsupportedOperationException("Encrypted Bible text is not supported")
}
