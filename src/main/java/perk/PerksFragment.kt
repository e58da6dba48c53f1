/*
 * Takes its perks from the parent card screen's view model, not from the card. Any missing link in
 * that chain, such as a different parent, yields null.
 */
package perk

import com.eldarel.wallet.base.FeatureFragment
import com.eldarel.wallet.datasource.db.cache.entity.CardDetail
import com.eldarel.wallet.datasource.db.cache.entity.Perk
import com.eldarel.wallet.ui.home.detail.CardDetailFragment

class PerksFragment : FeatureFragment<List<Perk>>("Perks") {
    // the screen's perks, which its view model has already filtered
    override fun part(card: CardDetail) = (parentFragment as? CardDetailFragment)?.viewModel?.detailModel?.value?.perks
}
