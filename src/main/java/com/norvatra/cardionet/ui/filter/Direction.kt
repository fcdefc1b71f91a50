package com.norvatra.cardionet.ui.filter

/**
 * Two-way direction flag. The shown code gives it no fixed meaning.
 */
enum class Direction {
    FORWARD,
    BACKWARD
}
