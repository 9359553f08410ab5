/*
 * Whitelist entry that JsonManager serialises to and from JSON.
 */
package com.fenravio.callshieldai

data class WhitelistItem(
    val phoneNumber: String,
    val name: String,
    val addedDate: Long
)
