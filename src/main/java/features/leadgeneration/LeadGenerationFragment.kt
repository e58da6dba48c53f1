/*
 * Reads its data from the "arg-mgl" argument, not from the card. as? gives null when that argument
 * is absent or of another type.
 */
package features.leadgeneration

import com.eldarel.wallet.base.FeatureFragment
import com.eldarel.wallet.datasource.db.cache.entity.CardDetail

class LeadGenerationFragment : FeatureFragment<CardDetail.LeadGeneration>("Lead generation") {
    override fun part(card: CardDetail) = requireArguments().getSerializable("arg-mgl") as? CardDetail.LeadGeneration
}
