/*
 * One blacklist entry: phone number, display name and time it was added.
 */
package com.fenravio.callshieldai

data class BlacklistItem(
    val phoneNumber: String,
    val name: String,
    val addedDate: Long // 加入時的時間戳記
)
