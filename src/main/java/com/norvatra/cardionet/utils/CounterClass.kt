/*
 * Adapts Android's CountDownTimer so that each tick and the final completion go to an optional
 * CounterCallBack. With a null callback the timer still runs but reports nothing.
 */
package com.norvatra.cardionet.utils

import android.os.CountDownTimer

import com.norvatra.cardionet.callbacks.CounterCallBack

class CounterClass(
  millisInFuture: Long,
  countDownInterval: Long,
  private val counterClassCallBack: CounterCallBack?
) :
  CountDownTimer(millisInFuture, countDownInterval) {

  override fun onFinish() {
    counterClassCallBack?.onCountDownCompleted()
  }

  /**
   * millisUntilFinished is the time left, passed on unchanged.
   */
  override fun onTick(millisUntilFinished: Long) {
    counterClassCallBack?.onTick(millisUntilFinished = millisUntilFinished)
  }
}
