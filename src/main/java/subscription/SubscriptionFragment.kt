/*
 * A section showing the card's subscription, null when the card has none.
 */
package subscription

import com.eldarel.wallet.base.FeatureFragment
import com.eldarel.wallet.datasource.db.cache.entity.CardDetail

class SubscriptionFragment : FeatureFragment<CardDetail.CardSubscription>("Subscription") {
    override fun part(card: CardDetail) = card.cardSubscription
}
