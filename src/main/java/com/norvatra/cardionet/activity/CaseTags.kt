/*
 * Gives each case tag its parameter key string and finds a tag by name, ignoring case, or returns
 * null.
 */
package com.norvatra.cardionet.activity

enum class CaseTags {
    NONE, STEMI;

    val paramKeys: String
        get() = when (this) {
            NONE -> ""
            STEMI -> "STEMI_CRITICAL"
        }

    companion object {
        fun byValueIgnoreCaseOrNull(input: String): CaseTags? {
            return enumValues<CaseTags>().find { it.name.equals(input, true) }
        }
    }
}
