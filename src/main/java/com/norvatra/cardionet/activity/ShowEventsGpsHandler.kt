/*
 * A no-argument callback that asks the given CaseActivity to request GPS enabling.
 */
package com.norvatra.cardionet.activity

internal class ShowEventsGpsHandler(private val caseActivity: CaseActivity) : () -> Unit {

    override fun invoke() {

        caseActivity.requestGPSEnable()

    }
}
