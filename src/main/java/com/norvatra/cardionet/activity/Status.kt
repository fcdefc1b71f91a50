/*
 * Three status levels, critical, normal and abnormal, visible only inside this module.
 */
package com.norvatra.cardionet.activity

internal enum class Status {
    CRITICAL,
    NORMAL,
    ABNORMAL
}
