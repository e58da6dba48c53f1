/*
 * Shows the card's first dynamic reward and, once onRewardClaimed runs, marks it as used; the
 * claimed flag lives only in this fragment.
 */
package com.eldarel.wallet.ui.home.detail.dynamicReward

import android.view.View
import com.eldarel.wallet.base.FeatureFragment
import com.eldarel.wallet.datasource.db.cache.entity.CardDetail
import com.eldarel.wallet.datasource.db.cache.entity.CardDetail.DynamicRewardEntity.DynamicReward

class DynamicRewardFragment : FeatureFragment<DynamicReward>("Reward") {

    private var claimed = false

    override fun part(card: CardDetail) = card.dynamicReward?.rewards?.firstOrNull()

    override fun render(part: DynamicReward?) {
        body.tag = part
        // A null reward leaves the text empty; after a claim, "Coffee" becomes "Coffee: used".
        body.text = part?.name?.plus(if (claimed) ": used" else "")
    }

    /** The reward's view; its tag is the reward it shows. */
    fun getRewardLayout(): View? = view?.let { body }

    fun onRewardClaimed() {
        claimed = true
        // Re-renders from the cached card; if no card is loaded yet, the flag shows on the next
        // update.
        show()
    }
}
