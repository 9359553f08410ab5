/*
 * Keeps the whitelist and blacklist as JSON files in the app's private files directory, read and
 * written with Gson, plus an in-memory copy of each list. A save sets the cache first and then
 * overwrites the whole file. A load returns the cache when it is set; otherwise it parses the file
 * and fills the cache. Blacklist edits load the full list and save it back.
 */
package com.fenravio.callshieldai

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File

/**
 * JSON 管理
 */
class JsonManager(private val context: Context) {
    private val gson = Gson()
    private val whitelistFile = "whitelist.json"
    private val blacklistFile = "blacklist.json"

    companion object {
        /**
         * Companion fields, so every JsonManager instance in the process shares one cache per
         * list, whatever Context it was built with.
         */
        private var whitelistCache: List<WhitelistItem>? = null
        private var blacklistCache: List<BlacklistItem>? = null
    }
    /* ===================== 白名單 ===================== */

    fun saveWhitelist(whitelist: List<WhitelistItem>) {
        whitelistCache = whitelist
        val json = gson.toJson(whitelist)
        File(context.filesDir, whitelistFile).writeText(json)
        Log.d("JsonManager", "已儲存白名單")
    }

    fun loadWhitelist(): List<WhitelistItem> {
        // 1. 看看有沒有快取，有的話直接回傳，連查磁碟的時間都省了！
        whitelistCache?.let { return it }

        // 2. 沒快取才去讀檔案
        val file = File(context.filesDir, whitelistFile)
        // A missing file gives an empty list and leaves the cache null, so the next call checks
        // the file again.
        if (!file.exists()) return emptyList()

        return try {
            val json = file.readText()
            // The anonymous TypeToken subclass keeps List<WhitelistItem> at runtime despite
            // erasure, so Gson builds WhitelistItem objects rather than maps.
            val type = object : TypeToken<List<WhitelistItem>>() {}.type
            val list: List<WhitelistItem> = gson.fromJson(json, type)
            whitelistCache = list // 讀完存入快取
            list
        } catch (e: Exception) {
            // A read or parse failure also returns an empty list without caching it.
            emptyList()
        }
    }

    /* ===================== 黑名單 ===================== */

    fun saveBlacklist(blacklist: List<BlacklistItem>) {
        blacklistCache = blacklist
        val json = gson.toJson(blacklist)
        File(context.filesDir, blacklistFile).writeText(json)
        Log.d("JsonManager", "已儲存黑名單")
    }

    fun loadBlacklist(): List<BlacklistItem> {
        // 同樣的邏輯
        blacklistCache?.let { return it }

        val file = File(context.filesDir, blacklistFile)
        if (!file.exists()) return emptyList()

        return try {
            val json = file.readText()
            val type = object : TypeToken<List<BlacklistItem>>() {}.type
            val list: List<BlacklistItem> = gson.fromJson(json, type)
            blacklistCache = list
            list
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun getBlacklist(): List<BlacklistItem> = loadBlacklist()

    // 只移除 App 內的紀錄（檔案與快取），手機內建的封鎖名單不受影響
    fun deleteFromBlacklist(context: Context, item: BlacklistItem) {
        // Removes every entry for which == with item is true, duplicates included, then rewrites
        // both file and cache with what remains.
        saveBlacklist(loadBlacklist().filterNot { it == item })
    }
}
