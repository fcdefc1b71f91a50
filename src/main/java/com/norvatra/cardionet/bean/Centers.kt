package com.norvatra.cardionet.bean

/**
 * Holds a list of Center entries, which CenterArraySpinner indexes by position minus one.
 */
class Centers {
    var centers: ArrayList<Center> = arrayListOf()
}
