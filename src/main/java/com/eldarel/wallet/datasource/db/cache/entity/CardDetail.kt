/*
 * Data shapes for a card read from JSON, nested inside CardDetail, alongside the Java Conditions
 * class. Nullable fields stay null when the JSON leaves them out, while card, program, conditions
 * and ambassador fall back to empty values, so code reading them needs no null check.
 */
package com.eldarel.wallet.datasource.db.cache.entity

import java.io.Serializable

/**
 * A wallet card as the server describes it. Every field has a default, so Gson builds it through
 * the no-argument constructor and fields missing from the JSON keep their defaults.
 */
data class CardDetail(
    val walletId: Long = 0,
    val number: String = "",
    val cardName: String = "",
    val imageUrl: String? = null,
    val card: Card = Card(),
    val merchant: Merchant? = null,
    val program: Program = Program(),
    val conditions: Conditions = Conditions(),
    val banner: List<Banner>? = null,
    val dynamicReward: DynamicRewardEntity? = null,
    val cardSubscription: CardSubscription? = null,
    val loyalty: Loyalty? = null,
    val foodOrder: FoodOrder? = null,
    val missionCycle: List<Mission>? = null,
    val leadGeneration: List<LeadGeneration>? = null,
    val ambassador: List<Ambassador> = listOf(),
    val referral: Referral? = null,
) {
    data class Card(val id: Int = 0, val status: String = "")

    data class Merchant(val merchantId: String? = null, val contact: String? = null)

    data class Program(
        val type: String? = null,
        val items: List<Item> = listOf(),
        val promotionIds: List<Int>? = null,
        val membershipIds: List<Int>? = null,
    )

    /**
     * isClickable is a nullable Boolean, so a flag the JSON leaves out stays null rather than
     * false.
     */
    data class Banner(
        val imageUrl: String? = null,
        val isClickable: Boolean? = null,
        val targetUrl: String? = null,
        val type: Type? = null,
    ) {
        /**
         * Read by constant name, so the JSON must send WEBSITE or PERK; with Gson's default enum
         * handling, any other name leaves type null.
         */
        enum class Type { WEBSITE, PERK }
    }

    data class DynamicRewardEntity(
        val orderDetail: OrderDetail? = null,
        val rewards: List<DynamicReward>? = null,
    ) {
        data class OrderDetail(val orderId: String? = null)

        /**
         * isAvailable defaults to false, and status stays null when absent.
         */
        data class DynamicReward(
            val name: String = "",
            val status: String? = null,
            val isAvailable: Boolean = false,
        )
    }

    /**
     * Every flag defaults to false, so a subscription object that leaves out a flag reads that
     * flag as false.
     */
    data class CardSubscription(
        val plan: String? = null,
        val showCard: Boolean = false,
        val isActive: Boolean = false,
        val isExpired: Boolean = false,
    )

    data class Loyalty(val level: String? = null, val customer: Customer? = null) {
        data class Customer(val customerId: String = "")
    }

    data class FoodOrder(val isEnabled: Boolean = false)

    data class Mission(val name: String = "")

    /**
     * Serializable, so a single item can be put into a Bundle or an Intent.
     */
    data class LeadGeneration(val id: Int = 0, val title: String = "") : Serializable

    data class Ambassador(val name: String = "")

    data class Referral(val code: String = "")
}
