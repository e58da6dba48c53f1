/*
 * Plain card data holders; every property has a default, so each class gets a no-argument
 * constructor and absent fields keep those defaults.
 */
package com.eldarel.wallet.datasource.db.cache.entity

/** The number of a card whose subscription ended, as stored in the local database. */
data class CardNumber(val number: String = "")

data class Item(val id: Int = 0, val name: String = "", val point: Int = 0)

data class Perk(val id: Int = 0, val name: String = "", val type: String? = null, val subType: String? = null)

data class VoucherEntity(val id: Int = 0, val name: String = "", val code: String? = null)
