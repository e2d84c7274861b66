package app.rennetra.network

import java.io.ByteArrayOutputStream
import java.io.InputStream

/** Lê o stream até o fim, limitando o resultado a [max] bytes. */
private fun InputStream.readNBytesCompat(max: Int): ByteArray {
    val out = ByteArrayOutputStream()
    val buf = ByteArray(16384)
    while (out.size() < max) {
        val n = read(buf)
        if (n < 0) break
        // Writes at most max bytes in total. Bytes read past that limit are consumed from the
        // stream and dropped.
        out.write(buf, 0, minOf(n, max - out.size()))
    }
    return out.toByteArray()
}
