/*
 * Lists the program items followed by any dynamic rewards. orEmpty adds nothing when either
 * dynamicReward or its rewards is null.
 */
package reward

import com.eldarel.wallet.base.FeatureFragment
import com.eldarel.wallet.datasource.db.cache.entity.CardDetail

class RewardsFragment : FeatureFragment<List<Any>>("Rewards") {
    override fun part(card: CardDetail) = card.program.items + card.dynamicReward?.rewards.orEmpty()
}
