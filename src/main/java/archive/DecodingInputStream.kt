package archive

import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream

/** Reads the app's encoded module assets. Encoded modules are not supported: no `com/` modules ship. */
class DecodingInputStream(input: InputStream) : FilterInputStream(input) {
    override fun read(b: ByteArray): Int = throw IOException("Encoded modules are not supported")
}
