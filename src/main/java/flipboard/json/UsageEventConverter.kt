/*
 * Drains an iterator into a new mutable list, reading it to its end, for example the lazy one from
 * UsageSerializer.readValues.
 */
package flipboard.json

object UsageEventConverter {
    fun <T> toList(values: Iterator<T>) = values.asSequence().toMutableList()
}
