/*
 * One shared Jackson mapper that turns values into strings, writes them onto streams, and reads
 * back a run of root-level values of one type.
 */
package flipboard.json

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.InputStream
import java.io.OutputStream

object UsageSerializer {
    // Leaves the caller's stream open
    private val mapper = ObjectMapper().configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false)

    fun toJson(value: Any): String = mapper.writeValueAsString(value)

    fun writeJson(value: Any, outputStream: OutputStream) {
        mapper.writeValue(outputStream, value)
    }

    /**
     * The returned iterator reads lazily, so the stream must stay open until the caller has
     * consumed it.
     */
    fun <T> readValues(inputStream: InputStream, type: Class<T>): Iterator<T> = mapper.readerFor(type).readValues(inputStream)
}
