package com.norvatra.cardionet.ui.filter

/**
 * Which way Utils.getDates counts days from a date: FORWARD adds them, BACKWARD subtracts them.
 */
enum class Direction {
    FORWARD,
    BACKWARD
}
