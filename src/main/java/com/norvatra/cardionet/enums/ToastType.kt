/*
 * Three toast styles: SUCCESS, WARNING and ERROR.
 */
package com.norvatra.cardionet.enums

enum class ToastType {
    SUCCESS,
    WARNING,
    ERROR
}
