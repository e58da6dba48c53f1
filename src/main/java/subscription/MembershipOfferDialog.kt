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
        setTitle(planName)
        setMessage("Top-ups: ${subscription.topUpCount}")
        setPositiveButton("See membership")
        setNegativeButton("Close")
        onPositiveClick { listener.onClick(0) }
    }
}
