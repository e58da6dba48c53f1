/*
 * A section showing the card's loyalty level, null when the card has no loyalty data.
 */
package loyalty

import com.eldarel.wallet.base.FeatureFragment
import com.eldarel.wallet.datasource.db.cache.entity.CardDetail

class LoyaltyFragment : FeatureFragment<String>("Loyalty level") {
    override fun part(card: CardDetail) = card.loyalty?.level
}
