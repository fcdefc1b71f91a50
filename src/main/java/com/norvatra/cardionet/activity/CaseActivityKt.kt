@file:JvmName("CaseActivityKt")

package com.norvatra.cardionet.activity

/**
 * Request codes must stay distinct so each activity result reaches its own branch.
 */
private const val REQUEST_CODE_STORAGE_PERMISSION = 345
private const val REQUEST_VIEW_CASE_DETAILS = 555
private const val REQUEST_CODE_PICK_LOCATION = 777
private const val REQUEST_CODE_PICK_LOCATION_BAIDU = 778
private const val REQUEST_MAP_LOCATION_CHANGES = 789
private const val LIMIT = 30

/**
 * Item type keys; they must match the type strings used wherever these items are built or parsed.
 */
private const val TYPE_LOCATION = "location"
private const val TYPE_CHAT = "chat"
private const val TYPE_EVENT = "event"
private const val TYPE_ACTION = "action"
private const val TYPE_ATTACHMENT = "attachment"
