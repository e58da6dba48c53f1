/*
 * A section showing the card's referral code, null when the card has none.
 */
package referral

import com.eldarel.wallet.base.FeatureFragment
import com.eldarel.wallet.datasource.db.cache.entity.CardDetail

class ReferralFragment : FeatureFragment<String>("Referral code") {
    override fun part(card: CardDetail) = card.referral?.code
}
