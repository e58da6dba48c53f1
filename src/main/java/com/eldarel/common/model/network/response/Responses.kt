/*
 * Response shapes in which every property has a default, so each class gets a no-argument
 * constructor and absent fields keep their defaults.
 */
package com.eldarel.common.model.network.response

data class WalletResponse(val id: Long = 0, val number: String = "", val hidden: Boolean = false)

data class OpenMembershipDetailResponse(
    val id: Int = 0,
    val name: String? = null,
    val imageUrl: String? = null,
    val subscription: Subscription? = null,
) {
    data class Subscription(val topUpCount: Int = 0)
}
