/*
 * Ignores the card and shows the last value of repository.redeemItems, which is null until that
 * LiveData is first set.
 */
package features.redeem

import com.eldarel.wallet.base.FeatureFragment
import com.eldarel.wallet.datasource.db.cache.entity.CardDetail
import com.eldarel.wallet.datasource.db.cache.entity.Item

class RedeemItemsFragment : FeatureFragment<List<Item>>("Redeem items") {
    override fun part(card: CardDetail): List<Item>? = repository.redeemItems.value
}
