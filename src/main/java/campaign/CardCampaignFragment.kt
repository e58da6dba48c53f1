/*
 * A card detail section titled "Join the program" that shows the card's program through its
 * toString.
 */
package campaign

import com.eldarel.wallet.base.FeatureFragment
import com.eldarel.wallet.datasource.db.cache.entity.CardDetail

class CardCampaignFragment : FeatureFragment<CardDetail.Program>("Join the program") {
    override fun part(card: CardDetail) = card.program
}
