package com.galritro.apac.common.gps

private val GGA_TYPE = Regex("^\\$[A-Z]{2}GGA$")

/**
 * Satellites in use and HDOP of a GGA sentence from any talker ($GPGGA, $GNGGA, ...); null for
 * any other sentence or one whose fields can't be read.
 */
fun parseNMEA(sentence: String?): Pair<Int, Float>? {
    if (sentence == null) return null
    val fields = sentence.trim().substringBefore('*').split(',')
    if (fields.size < 9 || !GGA_TYPE.matches(fields[0])) return null
    val sats = fields[7].trim().toIntOrNull() ?: return null
    val hdop = fields[8].trim().toFloatOrNull() ?: return null
    return Pair(sats, hdop)
}
