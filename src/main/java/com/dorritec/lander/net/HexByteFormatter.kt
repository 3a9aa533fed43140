/*
 * Formats a byte as two lowercase hex digits, e.g. 10 gives "0a".
 */
package com.dorritec.lander.net

internal object HexByteFormatter : (Byte) -> CharSequence {
        override fun invoke(value: Byte): CharSequence = "%02x".format(value)
    }
