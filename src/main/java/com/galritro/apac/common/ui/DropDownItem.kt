package com.galritro.apac.common.ui

/**
 * A generic type for dropdown items.
 *
 * @param displayName the display name of the item shown to the user.
 * @param itemId the integer value of the item.
 */
data class DropDownItem(val displayName: String, val itemId : Int = 0)
