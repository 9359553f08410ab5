/*
 * Reads every phone row from the device contacts provider and turns each row with a non-empty
 * number into a ContactData, in ascending display-name order. A row with no name takes its number
 * as the name, and every entry is returned with isBlacklisted false.
 */
package com.fenravio.callshieldai

import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.provider.ContactsContract

class ContactHelper(private val context: Context) {

    // 取得手機內所有電話簿聯絡人
    fun getDeviceContacts(): List<ContactData> {
        val contactsList = mutableListOf<ContactData>()

        val contentResolver: ContentResolver = context.contentResolver
        val cursor: Cursor? = contentResolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            arrayOf(
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER
            ),
            null, null,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC" // 按照姓名字母小到大排列
        )

        // A null cursor skips this block, so the method then returns an empty list.
        cursor?.use {


            val nameIndex = it.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
            val numberIndex = it.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)

            // The phone table has one row per number, so a contact with two numbers yields two
            // entries; duplicates are not merged.
            while (it.moveToNext()) {
                // getColumnIndex gives -1 for a missing column, and then no row is added.
                if (nameIndex >= 0 && numberIndex >= 0) {
                    val name = it.getString(nameIndex)
                    // 取原始號碼（不做格式化），沒有則為空字串
                    val number = it.getString(numberIndex) ?: ""

                    // 姓名為空時以號碼代替
                    val displayName = if (!name.isNullOrEmpty()) name else number

                    // 排除號碼為空的資料
                    if (number.isNotEmpty()) {
                        contactsList.add(
                            ContactData(
                                name = displayName,
                                phoneNumber = number,
                                isBlacklisted = false // 預設為 false
                            )
                        )
                    }
                }
            }

        }

        return contactsList
    }
}
