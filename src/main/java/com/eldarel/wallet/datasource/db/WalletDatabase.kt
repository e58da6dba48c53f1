/*
 * SQLite store with two tables: wallets, keyed by id with hidden kept as 1 or 0, and
 * expired_subscription, keyed by card number. WalletDatabase owns the helper and hands out one
 * WalletDao that writes through it; every value goes in as a bound ? argument.
 */
package com.eldarel.wallet.datasource.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.eldarel.common.model.network.response.WalletResponse
import com.eldarel.wallet.datasource.db.cache.entity.CardNumber

/** The local cache: the wallets list and the number of the card whose subscription ended. */
class WalletDatabase(context: Context) : SQLiteOpenHelper(context, "wallet.db", null, 1) {
    private val walletDao = WalletDao(this)

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE wallets (id INTEGER PRIMARY KEY, number TEXT NOT NULL, hidden INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE expired_subscription (number TEXT PRIMARY KEY)")
    }

    /**
     * A version change leaves the tables as they are.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    fun walletDao() = walletDao

    fun getExpiredSubscription(): CardNumber? =
        readableDatabase.rawQuery("SELECT number FROM expired_subscription LIMIT 1", null).use {
            if (it.moveToFirst()) CardNumber(it.getString(0)) else null
        }

    fun insertExpiredSubscription(card: CardNumber) =
        writableDatabase.execSQL("INSERT OR REPLACE INTO expired_subscription (number) VALUES (?)", arrayOf(card.number))

    fun deleteExpiredSubscription(card: CardNumber) =
        writableDatabase.execSQL("DELETE FROM expired_subscription WHERE number = ?", arrayOf(card.number))
}

class WalletDao(private val helper: SQLiteOpenHelper) {
    /**
     * One statement per wallet; a wallet whose id is already stored replaces that row.
     */
    fun save(wallets: List<WalletResponse>) = wallets.forEach {
        helper.writableDatabase.execSQL(
            "INSERT OR REPLACE INTO wallets (id, number, hidden) VALUES (?, ?, ?)",
            arrayOf(it.id, it.number, if (it.hidden) 1 else 0)
        )
    }

    /**
     * One placeholder per id follows the hidden flag: ids [4, 7] with hidden true give IN (?, ?)
     * and the arguments [1, 4, 7].
     */
    fun updateHidden(ids: List<Long>, hidden: Boolean) = helper.writableDatabase.execSQL(
        "UPDATE wallets SET hidden = ? WHERE id IN (${ids.joinToString { "?" }})",
        arrayOf<Any>(if (hidden) 1 else 0, *ids.toTypedArray())
    )

    fun deleteByIds(ids: List<Long>) =
        helper.writableDatabase.execSQL("DELETE FROM wallets WHERE id IN (${ids.joinToString { "?" }})", ids.toTypedArray())
}
