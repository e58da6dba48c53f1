/*
 * Shows the card's name over its number, for example "Gold" on one line and "1234" on the next;
 * never null.
 */
package cardinfo

import com.eldarel.wallet.base.FeatureFragment
import com.eldarel.wallet.datasource.db.cache.entity.CardDetail

class CardInfoFragment : FeatureFragment<String>("Card info") {
    override fun part(card: CardDetail) = "${card.cardName}\n${card.number}"
}
