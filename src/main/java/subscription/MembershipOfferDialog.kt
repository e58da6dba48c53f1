/*
 * Configures the inherited AppDialog builder once, at construction. The constructor arguments are
 * used only in init and are not kept as properties.
 */
package subscription

import com.eldarel.common.model.network.response.OpenMembershipDetailResponse
import dialog.AppDialog

/** Offers the membership plan with its top-ups; the button passes type 0 to the listener. */
class MembershipOfferDialog(
    planName: String?,
    subscription: OpenMembershipDetailResponse.Subscription,
    listener: Listener
) : AppDialog() {

    interface Listener {
        fun onClick(type: Int)
    }

    init {
        builder.setTitle(planName)
        builder.setMessage("Top-ups: ${subscription.topUpCount}")
        builder.setPositiveButton("See membership")
        builder.setNegativeButton("Close")
        builder.onPositiveClick { listener.onClick(0) }
    }
}
