package com.norvatra.cardionet.bean

/**
 * Splits case participants into internal members and external teams, both initialised empty.
 */
class CaseParticipants {
    var internalmembers: ArrayList<Participant> = arrayListOf()
    var externalteams: ArrayList<Participant> = arrayListOf()
}
