package com.fenravio.callshieldai

/**
 * Each value names one screen of the app.
 */
enum class AppScreen {
    MENU,           // 主選單
    CONTACT_PICK,   // 挑選聯絡人/手動新增
    VIEW_WHITELIST, // 查看白名單
    VIEW_BLACKLIST, // 查看黑名單
    LOGIN,          // 會員登入
    CALL_LOGS       // 🌟 通話紀錄監控中心
}
