/*
 * Holds the open card's data as LiveData for the card detail screen and its sections.
 * fetchCardDetail drives the flow. It marks a load as running, fetches the card, and then fetches
 * its perks, vouchers, redeem items and promotions one after another on IO. It publishes them
 * together on Main and sets resourceState last. fetchWallets saves the wallet list to
 * WalletDatabase, and the expired-subscription methods go straight to it.
 */
package yr

import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import com.eldarel.wallet.datasource.db.WalletDatabase
import com.eldarel.wallet.datasource.db.cache.entity.CardDetail
import com.eldarel.wallet.datasource.db.cache.entity.CardNumber
import com.eldarel.wallet.datasource.db.cache.entity.Item
import com.eldarel.wallet.datasource.db.cache.entity.Perk
import com.eldarel.wallet.datasource.db.cache.entity.VoucherEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.koin.core.KoinComponent
import org.koin.core.scope.Scope
import promotion.PromotionItem
import vr.Resource
import vr.WalletApi
import vr.safeApiCall

/** The Koin scope "card_detail" that CardDetailFragment creates for the open card. */
fun cardDetailScope(owner: KoinComponent): Scope = owner.getKoin().getScope("card_detail")

/** The open card as the server last answered it. Network on IO, LiveData set on the main thread. */
class CardDetailRepository(private val api: WalletApi, val database: WalletDatabase) {
    enum class CardStatus { TRUE, SHOW_FIRST }

    val cardDetail = MutableLiveData<CardDetail?>()
    // Gets the same card as cardDetail on each load, but it is a separate LiveData. Either one can
    // be replaced later without touching the other.
    val cardDetailResponse = MutableLiveData<CardDetail?>()
    val perks = MutableLiveData<List<Perk>>()
    val vouchers = MutableLiveData<List<VoucherEntity>>()
    val redeemItems = MutableLiveData<List<Item>>()
    val isEligible = MutableLiveData<Boolean>()
    val resourceState = MutableLiveData<Resource<*>>()
    val cardStatus = MediatorLiveData<CardStatus?>()
    val promotions = MutableLiveData<List<PromotionItem>>()

    // Remembered by fetchCardDetail so that refresh reloads the same card. It is 0 before the
    // first fetch.
    private var walletId = 0L

    suspend fun fetchCardDetail(id: Long) {
        walletId = id
        // ResourceIdle marks the start of a load, so observers can count loads by it.
        withContext(Dispatchers.Main) { resourceState.value = Resource.ResourceIdle }
        val result = call { api.cardDetail(id) }
        if (result is Resource.ResourceSuccess) {
            val card = result.data
            // A failed list call becomes an empty list. One failing endpoint empties its section
            // without failing the load.
            val perkList = list { api.perks(id) }
            val voucherList = list { api.vouchers(id) }
            val itemList = list { api.redeemItems(id) }
            val promotionList = list { api.promotions(id) }
            withContext(Dispatchers.Main) {
                cardDetail.value = card
                cardDetailResponse.value = card
                isEligible.value = card.conditions.isEligible
                perks.value = perkList
                vouchers.value = voucherList
                redeemItems.value = itemList
                promotions.value = promotionList
            }
        }
        // This is set after the data, so an observer reacting to success reads the new card. When
        // the card call fails, the other LiveData keep their previous values.
        withContext(Dispatchers.Main) { resourceState.value = result }
    }

    suspend fun refresh() = fetchCardDetail(walletId)

    suspend fun fetchWallets() {
        val result = call { api.wallets() }
        if (result is Resource.ResourceSuccess) withContext(Dispatchers.IO) { database.walletDao().save(result.data) }
    }

    // 0 when no card is loaded or the card has no card id.
    fun registrationId(): Int = cardDetail.value?.card?.id ?: 0

    fun getExpiredSubscription(): CardNumber? = database.getExpiredSubscription()

    fun insertExpiredSubscription(card: CardNumber) = database.insertExpiredSubscription(card)

    fun deleteExpiredSubscription(card: CardNumber) = database.deleteExpiredSubscription(card)

    private suspend fun <T> call(block: suspend () -> T) = withContext(Dispatchers.IO) { safeApiCall(block) }

    // Any error becomes listOf(), never null.
    private suspend fun <T> list(block: suspend () -> List<T>): List<T> =
        (call(block) as? Resource.ResourceSuccess)?.data ?: listOf()
}
