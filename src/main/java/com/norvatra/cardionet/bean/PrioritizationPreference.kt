/*
 * Holds a nullable enabled flag and an integer value, both null until assigned.
 */
package com.norvatra.cardionet.bean

class PrioritizationPreference {
    var isEnabled: Boolean? = null
    var value: Int? = null
}
