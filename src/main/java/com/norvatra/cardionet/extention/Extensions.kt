/*
 * Checks whether every character of a string is a digit; empty strings pass.
 */
package com.norvatra.cardionet.extention

object Extensions {
    fun String.isNumeric(): Boolean {
        return all { char -> char.isDigit() }
    }
}
