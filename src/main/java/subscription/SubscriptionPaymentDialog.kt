/*
 * A payment dialog built only through create, which takes the plan from the card's subscription
 * and sets the builder's title and buttons. The positive button asks BillingClient to buy that
 * plan and waits for a yes or no. On yes it calls the listener and closes; on no it shows an
 * inline message.
 */
package subscription

import android.os.Bundle
import android.view.View
import android.widget.TextView
import billing.BillingClient
import com.eldarel.mitraaqua.R
import com.eldarel.wallet.datasource.db.cache.entity.CardDetail
import dialog.AppDialog
import helpers.visible

/** Pays the card's subscription plan through the billing service; closes only once paid. */
class SubscriptionPaymentDialog private constructor(
    private val plan: String?,
    private val listener: Listener
) : AppDialog() {

    interface Listener {
        fun onSuccess()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This is set after super.onViewCreated, so it replaces any listener that call put on
        // bPositive; a view keeps only its last click listener.
        view.findViewById<View>(R.id.bPositive).setOnClickListener {
            if (BillingClient.purchase(plan)) {
                listener.onSuccess()
                dismiss()
            } else {
                // On failure the dialog stays open, so the user can press Pay again.
                view.findViewById<TextView>(R.id.tvMessage).run {
                    text = "Payment not completed"
                    visible()
                }
            }
        }
    }

    companion object {
        fun create(detail: CardDetail, listener: Listener) =
            SubscriptionPaymentDialog(detail.cardSubscription?.plan, listener).apply {
                builder.setTitle(plan)
                builder.setPositiveButton("Pay")
                builder.setNegativeButton("Cancel")
            }
    }
}
