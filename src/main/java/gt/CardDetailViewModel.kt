/*
 * Builds the card-detail screen's observable state from a repository's live data and runs the
 * screen's card actions against the wallet API. One mediator merges card detail, perks, vouchers
 * and redeem items into a single model. A second mediator merges load state, membership offer,
 * dynamic reward, fetch flag and card detail into a CardDetailState. Each source change rebuilds
 * the whole result from the latest value of every source, so the order in which sources arrive
 * does not matter. Move and delete report to a callback on the main thread, idle first and then
 * the network result, and change the local database only on success.
 */
package gt

import android.Manifest
import android.content.Context
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.liveData
import com.eldarel.common.model.network.request.DeleteBulkRequest
import com.eldarel.common.model.network.request.MoveGroupRequest
import com.eldarel.common.model.network.response.OpenMembershipDetailResponse
import com.eldarel.common.model.network.response.WalletResponse
import com.eldarel.wallet.base.BaseViewModel
import com.eldarel.wallet.datasource.db.cache.entity.CardDetail
import com.eldarel.wallet.datasource.db.cache.entity.CardDetail.DynamicRewardEntity.DynamicReward
import com.eldarel.wallet.datasource.db.cache.entity.CardNumber
import com.eldarel.wallet.datasource.db.cache.entity.Item
import com.eldarel.wallet.datasource.db.cache.entity.Perk
import com.eldarel.wallet.datasource.db.cache.entity.VoucherEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.ResponseBody
import org.koin.core.get
import org.koin.core.inject
import pub.devrel.easypermissions.EasyPermissions
import vr.Resource
import vr.WalletApi
import vr.safeApiCall
import wq.combineLatest
import yr.CardDetailRepository
import yr.cardDetailScope

class CardDetailViewModel(private val arguments: Bundle) : BaseViewModel() {

    val api: WalletApi by inject()
    val repository: CardDetailRepository by cardDetailScope(this).inject()

    private val mediatorCardDetailModel = MediatorLiveData<CardDetailModel>()
    /**
     * distinctUntilChanged compares with equals, and CardDetailModel is a data class, so a rebuild
     * with equal contents is not emitted again.
     */
    val detailModel = Transformations.distinctUntilChanged(mediatorCardDetailModel)
    val isEligible = Transformations.distinctUntilChanged(repository.isEligible)
    val resourceState = repository.resourceState
    /**
     * True only while the load resource is idle and no complete model exists; the model is null
     * whenever detail, perks or vouchers are still missing.
     */
    val shouldShowEmpty = Transformations.distinctUntilChanged(
        combineLatest(detailModel, resourceState) { model, resource ->
            resource is Resource.ResourceIdle && model == null
        }
    )
    val cardStatus = repository.cardStatus
    val promotions = repository.promotions
    /** Set by the Register button; a click asks the screen to start the card's registration. */
    val registerClicked = MutableLiveData<Boolean>().also { clicked ->
        cardStatus.addSource(clicked) { if (it == true) cardStatus.value = CardDetailRepository.CardStatus.TRUE }
    }

    /**
     * Checks only fine location, using the Context resolved from Koin at call time.
     */
    fun isLocationGranted() = EasyPermissions.hasPermissions(get<Context>(), Manifest.permission.ACCESS_FINE_LOCATION)

    init {
        // Each source's handler rebuilds the model, so whichever of the four repository sources
        // emits last produces the current model.
        mediatorCardDetailModel.run {
            addSource(repository.cardDetail) { detail ->
                onCardDetailLoaded(this, detail)
            }
            addSource(repository.perks) { perks ->
                onPerksChanged(this, perks)
            }
            addSource(repository.vouchers) { vouchers ->
                onVouchersChanged(this, vouchers)
            }
            addSource(repository.redeemItems) { items ->
                onItemsChanged(this, items)
            }
        }
    }

    /**
     * switchMap drops the previous request's live data whenever a new card detail response
     * arrives, so only the newest promotion ids are fetched.
     */
    private val membershipDetail = Transformations.distinctUntilChanged(
        Transformations.switchMap(repository.cardDetailResponse) {
            val promotionIds = it?.program?.promotionIds
            // The ids are sent comma-joined, e.g. [3, 7] becomes "3,7". Null or empty ids start no
            // request and emit nothing.
            liveData<OpenMembershipDetailResponse>(viewModelScope.coroutineContext + Dispatchers.IO) {
                // The membership offered for the card's promotion ids, when it has some
                if (!promotionIds.isNullOrEmpty()) {
                    val resource = safeApiCall { api.membershipDetail(promotionIds.joinToString(",")) }
                    // A failed call emits nothing, so observers keep the membership value they
                    // last received.
                    if (resource is Resource.ResourceSuccess) emit(resource.data)
                }
            }
        },
    )

    /**
     * Each of the four handlers passes its fresh value and reads the other three from the
     * repository's current values, so buildModel always sees the latest of all four.
     */
    private fun onCardDetailLoaded(
        mediator: MediatorLiveData<CardDetailModel>,
        detail: CardDetail?
    ) {
        buildModel(
            mediator,
            detail,
            repository.perks.value,
            repository.vouchers.value,
            repository.redeemItems.value
        )
    }

    private fun onPerksChanged(
        mediator: MediatorLiveData<CardDetailModel>,
        perks: List<Perk>?
    ) {
        buildModel(
            mediator,
            repository.cardDetail.value,
            perks,
            repository.vouchers.value,
            repository.redeemItems.value
        )
    }

    private fun onVouchersChanged(
        mediator: MediatorLiveData<CardDetailModel>,
        vouchers: List<VoucherEntity>?
    ) {
        buildModel(mediator, repository.cardDetail.value, repository.perks.value, vouchers,
            repository.redeemItems.value)
    }

    private fun onItemsChanged(
        mediator: MediatorLiveData<CardDetailModel>,
        items: List<Item>?
    ) {
        buildModel(mediator, repository.cardDetail.value, repository.perks.value, repository.vouchers.value, items)
    }

    /**
     * A model exists only when detail, perks and vouchers are all non-null; missing redeem items
     * become an empty list instead of blocking the model.
     */
    private fun buildModel(
        mediator: MediatorLiveData<CardDetailModel>,
        detail: CardDetail?,
        perks: List<Perk>?,
        vouchers: List<VoucherEntity>?,
        items: List<Item>?
    ) {
        val model: CardDetailModel?
        if (detail != null && perks != null && vouchers != null) {
            val filteredPerks = arrayListOf<Perk>()
            perks.forEach {
                // Both checks ignore case. Type "referral link" is dropped. Type "Normal" is
                // dropped only with subType "referral_sms". Type "Normal" with any other subType
                // is kept.
                if (!it.type.equals("Referral Link", true) &&
                    !((it.type.equals("Normal", true) &&
                            it.subType.equals("referral_sms", true)))
                ) {
                    filteredPerks.add(it)
                }
            }
            model = CardDetailModel(
                detail,
                filteredPerks,
                vouchers,
                items ?: listOf(),
            )
        } else {
            model = null
        }
        // Null is published too, which clears detailModel and lets shouldShowEmpty turn true once
        // the resource is idle.
        mediator.value = model
    }

    var selectedIndex = 0

    var processing = false
    /**
     * Without a loaded model there is no wallet id, and the method returns without calling the
     * callback at all.
     */
    fun moveGroup(moveTo: MoveGroupRequest.MoveTo, callback: (Resource<List<WalletResponse>>) -> Unit) {
        //Card Detail ID
        val id = detailModel.value?.cardDetail?.walletId ?: return

        // Both callbacks are posted to Main from this IO coroutine: idle first, so the screen can
        // show progress, then the result once the call returns.
        viewModelScope.launch(Dispatchers.IO) {
            launch(Dispatchers.Main) {
                callback(Resource.ResourceIdle)
            }

            //Move group processing
            val request = MoveGroupRequest(listOf(id), moveTo.value)
            val networkState = safeApiCall { api.moveGroup(request = request) }
            // Wallets are refetched whether or not the move succeeded, before the result callback
            // is posted.
            repository.fetchWallets()

            //Callback call to move group result
            launch(Dispatchers.Main) {
                callback(networkState)
            }

            //Update the hidden flag locally, only after the server has moved the card
            if (networkState is Resource.ResourceSuccess) {
                // Only HIDE marks the card hidden; any other MoveTo value stores hidden as false.
                val hidden = moveTo == MoveGroupRequest.MoveTo.HIDE
                repository.database.walletDao().updateHidden(listOf(id), hidden)
            }
        }
    }

    //Callback delete
    fun deleteCard(callback: (Resource<ResponseBody>) -> Unit) {
        //Card Detail ID
        val id = detailModel.value?.cardDetail?.walletId ?: return

        // Follows the same idle-then-result callback order as moveGroup, but refetches no wallets.
        viewModelScope.launch(Dispatchers.IO) {
            launch(Dispatchers.Main) {
                callback(Resource.ResourceIdle)
            }

            //Delete processing
            val request = DeleteBulkRequest(listOf(id))
            val networkState = safeApiCall { api.deleteCards(request = request) }

            //Callback call to delete result
            launch(Dispatchers.Main) {
                callback(networkState)
            }

            if (networkState is Resource.ResourceSuccess) {
                // The local row is removed only after the server reports success, so a failed
                // delete leaves the card in the database.
                repository.database.walletDao().deleteByIds(listOf(id))
            }
        }
    }

    /**
     * Equality over all four lists is what lets detailModel suppress identical rebuilds.
     */
    data class CardDetailModel(
        val cardDetail: CardDetail,
        val perks: List<Perk>,
        val vouchers: List<VoucherEntity>,
        val redeemItems: List<Item>,
    )

    //region Dynamic Reward
    val dynamicReward = MutableLiveData<DynamicReward?>()
    val isFetching = MutableLiveData(false)

    /**
     * The sources added here must already be initialized, so membershipDetail, dynamicReward and
     * isFetching are declared above this property; Kotlin runs initializers in declaration order.
     */
    private val mediatorDynamicRewardState = MediatorLiveData<CardDetailState>()
        .apply {
            addSource(resourceState) {
                onResourceChanged(this, it)
            }
            addSource(membershipDetail) {
                onMembershipChanged(this, it)
            }
            addSource(dynamicReward) {
                onRewardChanged(this, it)
            }
            addSource(isFetching) {
                onOnHoldChanged(this, it)
            }
            addSource(repository.cardDetail) {
                onDetailChanged(this, it)
            }
        }
    val stateSource = mediatorDynamicRewardState

    /**
     * Like the model handlers, each of the five handlers substitutes its own fresh value and reads
     * the rest from their current values before delegating to computeDetailState.
     */
    private fun onRewardChanged(
        mediator: MediatorLiveData<CardDetailState>,
        reward: DynamicReward?
    ) = computeDetailState(
        mediator,
        membershipDetail.value,
        reward,
        isFetching.value,
        repository.cardDetail.value,
        resourceState.value
    )

    private fun onOnHoldChanged(
        mediator: MediatorLiveData<CardDetailState>,
        fetching: Boolean?
    ) = computeDetailState(
        mediator,
        membershipDetail.value,
        dynamicReward.value,
        fetching,
        repository.cardDetail.value,
        resourceState.value
    )

    private fun onDetailChanged(
        mediator: MediatorLiveData<CardDetailState>,
        detail: CardDetail?
    ) = computeDetailState(
        mediator,
        membershipDetail.value,
        dynamicReward.value,
        isFetching.value,
        detail,
        resourceState.value
    )

    private fun onResourceChanged(
        mediator: MediatorLiveData<CardDetailState>,
        resource: Resource<*>?
    ) = computeDetailState(
        mediator,
        membershipDetail.value,
        dynamicReward.value,
        isFetching.value,
        repository.cardDetail.value,
        resource
    )

    private fun onMembershipChanged(
        mediator: MediatorLiveData<CardDetailState>,
        response: OpenMembershipDetailResponse?
    ) = computeDetailState(
        mediator,
        response,
        dynamicReward.value,
        isFetching.value,
        repository.cardDetail.value,
        resourceState.value
    )

    /**
     * An idle resource wins first. Otherwise the state comes from the card's conditions: a joined
     * card shows its reward or membership offer, an unjoined but available dynamic-reward program
     * shows the join prompt, and anything else shows nothing.
     */
    private fun computeDetailState(
        mediator: MediatorLiveData<CardDetailState>,
        response: OpenMembershipDetailResponse?,
        reward: DynamicReward?,
        fetching: Boolean?,
        detail: CardDetail?,
        resource: Resource<*>?
    ) {
        // An idle resource always forces NoneState, even before the card detail is known.
        resource?.run {
            if (this is Resource.ResourceIdle) {
                mediator.value = CardDetailState.NoneState
                return
            }
        }
        // Without card detail the previous state stays as it is.
        detail ?: return

        val dynamicRewardState: CardDetailState
        val orderId = detail.dynamicReward?.orderDetail?.orderId
        if (detail.conditions.isJoined) {
            if (reward != null) {
                // With status "on_hold" the state carries the card id and the order id, which is
                // null without order detail. Any other status is claimed with claimed =
                // !isAvailable, e.g. isAvailable false gives claimed true.
                if (reward.status == "on_hold") {
                    dynamicRewardState =
                        CardDetailState.RewardState.RewardOnHoldState(detail.card.id, orderId)
                } else {
                    //Claimed reward
                    dynamicRewardState =
                        CardDetailState.RewardState.RewardClaimedState(!reward.isAvailable)
                }
            } else {
                // A null fetching flag counts as not fetching, so a membership offer shows unless
                // fetching is explicitly true.
                dynamicRewardState =
                    if (response != null && fetching != true) {
                        CardDetailState.MembershipState(response)
                    } else {
                        CardDetailState.NoneState
                    }
            }
        } else if (detail.conditions.isAvailable && detail.program.type == "dynamicReward") {
            // The program type must equal "dynamicReward" exactly, case included.
            dynamicRewardState = CardDetailState.DynamicRewardState
        } else {
            dynamicRewardState = CardDetailState.NoneState
        }

        mediator.value = dynamicRewardState
    }

    /**
     * Prefers the wallet id of the loaded model and falls back to the "wallet_id" argument, which
     * reads 0 when absent.
     */
    fun doRequest() {
        detailModel.value?.cardDetail?.walletId?.run {
            viewModelScope.launch(Dispatchers.IO) { repository.fetchCardDetail(this@run) }
        } ?: viewModelScope.launch(Dispatchers.IO) {
            repository.fetchCardDetail(
                arguments.getLong(
                    "wallet_id",
                    0L
                )
            )
        }
    }

    // Emits true once an expired subscription is stored for the first time
    val subscriptionExpired = liveData(viewModelScope.coroutineContext + Dispatchers.IO) {
        // Observers first receive false before any database check runs.
        emit(false)

        // The card detail is read once, when the block starts; if it has not loaded yet, only
        // false is ever emitted.
        val detail = repository.cardDetail.value ?: return@liveData
        val subscription = detail.cardSubscription ?: return@liveData
        // True is emitted only when no expired subscription is stored yet; an active subscription
        // removes the stored one for this card number.
        if (subscription.isExpired && repository.getExpiredSubscription() == null) {
            repository.insertExpiredSubscription(CardNumber(detail.number))
            emit(true)
        } else if (subscription.isActive) {
            repository.deleteExpiredSubscription(CardNumber(detail.number))
        }
    }

    /**
     * RewardOnHoldState carries the ids the screen needs for the held order, and MembershipState
     * carries the offer response to display.
     */
    sealed class CardDetailState {
        object NoneState : CardDetailState()
        object DynamicRewardState : CardDetailState()
        class MembershipState(val value: OpenMembershipDetailResponse) : CardDetailState()
        sealed class RewardState : CardDetailState() {
            class RewardClaimedState(val claimed: Boolean) : RewardState()
            class RewardOnHoldState(val cardId: Int, val orderId: String?) : RewardState()
        }
    }
    //endregion
}
