/*
 * A single enum holds filter categories, date presets, severity levels, unattended and tag values,
 * and DEFAULT. Every constant supplies a display label through getOptionTypeLabel. Only NORMAL,
 * ABNORMAL, CRITICAL, SHOW_UNATTENDED_CASES and STEMI override getOptionTypeParamValue. The other
 * constants fall back to the base implementation, which returns an empty string.
 */
package com.norvatra.cardionet.ui.filter

enum class FilterOptionType() {
    DATE_RANGE {
        override fun getOptionTypeLabel(): String {
            return "Date Range"
        }
    },
    CENTERS {
        override fun getOptionTypeLabel(): String {
            return "Centers"
        }
    },
    SEVERITY {
        override fun getOptionTypeLabel(): String {
            return "Severity"
        }
    },
    UNATTENDED_CASES {
        override fun getOptionTypeLabel(): String {
            return "Unattended cases"
        }
    },
    TAG {
        override fun getOptionTypeLabel(): String {
            return "Tag"
        }
    },
    ECG_STATUS {
        override fun getOptionTypeLabel(): String {
            return "ECG Status"
        }
    },
    /**
     * The label reads "Last week" even though the constant name counts days; LAST_31_DAYS is shown
     * the same way as "Last month".
     */
    LAST_7_DAYS {
        override fun getOptionTypeLabel(): String {
            return "Last week"
        }
    },
    LAST_15_DAYS {
        override fun getOptionTypeLabel(): String {
            return "Last 15 days"
        }
    },
    LAST_31_DAYS {
        override fun getOptionTypeLabel(): String {
            return "Last month"
        }
    },
    CUSTOM {
        override fun getOptionTypeLabel(): String {
            return "Custom"
        }
    },
    NORMAL {
        override fun getOptionTypeLabel(): String {
            return "Normal"
        }

        override fun getOptionTypeParamValue(): String {
            return "NORMAL"
        }
    },
    ABNORMAL {
        override fun getOptionTypeLabel(): String {
            return "Abnormal"
        }

        override fun getOptionTypeParamValue(): String {
            return "ABNORMAL"
        }
    },
    CRITICAL {
        override fun getOptionTypeLabel(): String {
            return "Critical"
        }

        override fun getOptionTypeParamValue(): String {
            return "CRITICAL"
        }
    },
    SHOW_UNATTENDED_CASES {
        override fun getOptionTypeLabel(): String {
            return "Show unattended cases"
        }

        // The parameter value PENDING differs from the constant name, so callers must use this
        // method rather than the name.
        override fun getOptionTypeParamValue(): String {
            return "PENDING"
        }
    },
    STEMI {
        override fun getOptionTypeLabel(): String {
            return "STEMI"
        }

        override fun getOptionTypeParamValue(): String {
            // STEMI sends STEMI_CRITICAL, not its own name.
            return "STEMI_CRITICAL"
        }
    },

    /**
     * DEFAULT has an empty label and no parameter override.
     */
    DEFAULT {
        override fun getOptionTypeLabel(): String {
            return ""
        }
    };

    abstract fun getOptionTypeLabel(): String
    /**
     * Constants without an override inherit this empty result.
     */
    open fun getOptionTypeParamValue(): String {
        return ""
    }
}
