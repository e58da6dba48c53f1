/*
 * A section whose content is the missionCycle list of the loaded CardDetail.
 */
package mission

import com.eldarel.wallet.base.FeatureFragment
import com.eldarel.wallet.datasource.db.cache.entity.CardDetail

class MissionsFragment : FeatureFragment<List<CardDetail.Mission>>("Missions") {
    override fun part(card: CardDetail) = card.missionCycle
}
