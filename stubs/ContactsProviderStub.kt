/*
 * Keeps every inserted data row in memory and answers phone queries by joining each phone row to
 * the structured-name row of the same raw contact, so a phone without one gets a null name.
 */
package com.fenravio.callshieldai.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts

/**
 * Stand-in for the phone's contacts provider (the ContactsContract authority), registered under
 * Robolectric by the tests and the start. It keeps raw contacts and their data rows in memory,
 * takes inserts (ContentProvider's own applyBatch runs each operation through insert, back
 * references resolved) and answers queries of Phone.CONTENT_URI with each phone row's number and
 * its raw contact's display name, sorted as asked.
 */
class ContactsProviderStub : ContentProvider() {
    private var rawContactCount = 0L
    private val dataRows = mutableListOf<ContentValues>()

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri? = when (uri) {
        RawContacts.CONTENT_URI -> ContentUris.withAppendedId(uri, ++rawContactCount)
        Data.CONTENT_URI -> {
            dataRows.add(ContentValues(values))
            ContentUris.withAppendedId(uri, dataRows.size.toLong())
        }
        else -> null
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? {
        // Unlike the real contacts provider, this stub ignores selection and selectionArgs, so
        // every phone row is returned.
        if (uri != Phone.CONTENT_URI) return null
        var rows = dataRows.filter { it.getAsString(Data.MIMETYPE) == Phone.CONTENT_ITEM_TYPE }.map { phone ->
            val name = dataRows.firstOrNull {
                it.getAsLong(Data.RAW_CONTACT_ID) == phone.getAsLong(Data.RAW_CONTACT_ID) &&
                    it.getAsString(Data.MIMETYPE) == StructuredName.CONTENT_ITEM_TYPE
            }?.getAsString(StructuredName.DISPLAY_NAME)
            mapOf(Phone.DISPLAY_NAME to name, Phone.NUMBER to phone.getAsString(Phone.NUMBER))
        }
        // "<column> ASC" or "<column> DESC"
        val order = sortOrder?.trim()?.split(Regex("\\s+")).orEmpty()
        if (order.isNotEmpty()) {
            rows = rows.sortedBy { it[order[0]].orEmpty() }
            if (order.getOrNull(1).equals("DESC", ignoreCase = true)) rows = rows.reversed()
        }
        val columns = projection ?: arrayOf(Phone.DISPLAY_NAME, Phone.NUMBER)
        return MatrixCursor(columns).apply { rows.forEach { row -> addRow(columns.map { row[it] }) } }
    }

    override fun getType(uri: Uri): String? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
}
