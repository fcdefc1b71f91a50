/*
 * Countdown listener: onTick receives the milliseconds left, and onCountDownCompleted marks the
 * end.
 */
package com.norvatra.cardionet.callbacks

interface CounterCallBack {
    fun onTick(millisUntilFinished: Long)
    fun onCountDownCompleted()
}
