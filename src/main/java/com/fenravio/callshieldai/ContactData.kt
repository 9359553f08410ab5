/*
 * A contact's display name and number, plus a mutable blacklist flag.
 */
package com.fenravio.callshieldai

data class ContactData(
    val name: String,
    val phoneNumber: String,
    var isBlacklisted: Boolean = false
)
