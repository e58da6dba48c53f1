/*
 * Sends cancel and continue requests for an on-hold reward on behalf of a fragment. call takes
 * WalletApi from Koin and runs the request on IO in the fragment's lifecycleScope. It then posts a
 * REWARD_ACTION PromotionItem on RxBus, or passes the error to showError.
 */
package rewardaction

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import helpers.RxBus
import helpers.showError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.android.ext.android.getKoin
import promotion.PromotionItem
import vr.Resource
import vr.WalletApi
import vr.safeApiCall

/** On-hold reward actions; success tells the card detail screen to reload. */
object RewardActions {

    fun cancelReward(fragment: Fragment, cardId: Int) =
        call(fragment, "Reward cancelled") { cancelReward(cardId) }

    fun continueReward(fragment: Fragment, orderId: String) =
        call(fragment, "Reward continued") { continueReward(orderId) }

    /**
     * request is a suspending WalletApi extension, so each action can name its own endpoint. Its
     * result is dropped, because only success or failure matters here.
     */
    private fun call(fragment: Fragment, message: String, request: suspend WalletApi.() -> Any) {
        val api = fragment.getKoin().get<WalletApi>()
        fragment.lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { safeApiCall { api.request() } }
            if (result is Resource.ResourceSuccess) RxBus.send(PromotionItem("REWARD_ACTION", message))
            else fragment.showError(result)
        }
    }
}
