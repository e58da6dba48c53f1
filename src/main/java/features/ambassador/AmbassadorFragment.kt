/*
 * A section whose content is the ambassador list of the loaded CardDetail.
 */
package features.ambassador

import com.eldarel.wallet.base.FeatureFragment
import com.eldarel.wallet.datasource.db.cache.entity.CardDetail

class AmbassadorFragment : FeatureFragment<List<CardDetail.Ambassador>>("Ambassadors") {
    override fun part(card: CardDetail) = card.ambassador
}
