package app.rennetra.network

import java.io.InputStream
import java.security.MessageDigest

object Sha256 {
    fun isHex(s: String) = s.length == 64 && s.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }

    /**
     * Recompute the SHA-256 of everything read from [input], streamed in chunks, as lowercase hex.
     */
    fun hex(input: InputStream): String {
        val d = MessageDigest.getInstance("SHA-256")
        // Reads in 64 KiB chunks until -1, and the stream is not closed here.
        val buffer = ByteArray(1 shl 16)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            d.update(buffer, 0, read)
        }
        // Each byte is padded to two digits, so the result is always 64 lowercase characters.
        return d.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * True only if [expectedHex] is a valid 64-char hex digest and equals [actualHex], ignoring case.
     */
    fun matches(actualHex: String, expectedHex: String): Boolean =
        isHex(expectedHex) && actualHex.equals(expectedHex, ignoreCase = true)
}
