/*
 * Shows the detail screen for one card. It loads the card through CardDetailViewModel and, on
 * every detailModel emission, rebuilds a column of child sections in flContainer. Which sections
 * appear depends on eligibility, subscription, loyalty, missions, vouchers, perks and rewards.
 * onCreate binds a Koin scope named "card_detail" to the card number before the first request.
 * Reloads also come from RxBus promotion events, permission grants, activity results, dialogs and
 * a preference flag read in onResume. The options menu confirms hide, show and remove in dialogs
 * before calling the view model, and selectedIndex in the view model counts the sections added in
 * each rebuild.
 */
package com.eldarel.wallet.ui.home.detail

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.TextView
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPopupHelper
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.edit
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.FragmentTransaction
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import buttons.ButtonsFragment
import campaign.CardCampaignFragment
import gt.CardDetailViewModel
import gt.ContactLauncher
import carddetail.FeatureFactory
import cardinfo.CardInfoFragment
import com.instabug.all.R as InstabugR
import com.instabug.apm.APM
import com.instabug.apm.model.ExecutionTrace
import com.eldarel.common.model.network.request.MoveGroupRequest
import com.eldarel.common.model.network.response.OpenMembershipDetailResponse
import com.eldarel.mitraaqua.R
import com.eldarel.wallet.TadaApp
import com.eldarel.wallet.base.BackPressHandler
import com.eldarel.wallet.base.BaseFragment
import com.eldarel.wallet.base.FeatureFragment
import com.eldarel.wallet.common.PreferenceKey
import com.eldarel.wallet.common.widget.CarouselBanner
import com.eldarel.wallet.databinding.FragmentCardDetailBinding
import com.eldarel.wallet.datasource.db.cache.entity.CardDetail
import com.eldarel.wallet.ui.activities.NotificationPreferenceActivity
import com.eldarel.wallet.ui.activities.OpenMembershipActivity
import com.eldarel.wallet.ui.activities.WebViewActivity
import com.eldarel.wallet.ui.common.barcode.BarcodeNumberFragment
import com.eldarel.wallet.ui.home.detail.dynamicReward.DynamicRewardFragment
import com.eldarel.wallet.ui.home.registration.RegistrationCardActivity
import com.eldarel.wallet.utils.ShowcaseHelper
import com.eldarel.wallet.utils.isConnected
import dialog.AppDialog
import features.Feature
import helpers.Analytics
import helpers.NotificationStatus
import helpers.RxBus
import helpers.gone
import helpers.loadImage
import helpers.showError
import helpers.showOffline
import helpers.trackDeepLink
import helpers.visible
import io.reactivex.disposables.Disposable
import java.util.Locale
import kotlin.reflect.KClass
import kotlinx.coroutines.launch
import loyalty.LoyaltyFragment
import mission.MissionsFragment
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.TypeQualifier
import perk.PerksFragment
import pin.ChangePinDialog
import promotion.PromotionItem
import pub.devrel.easypermissions.EasyPermissions
import pub.devrel.easypermissions.PermissionRequest
import referral.ReferralFragment
import reward.RewardsFragment
import rewardaction.RewardActions
import showcase.Showcase
import subscription.MembershipOfferDialog
import subscription.SubscriptionFragment
import subscription.SubscriptionPaymentDialog
import viewbinding.viewBinding
import voucher.VoucherListFragment
import vr.Resource
import yr.CardDetailRepository

/**
 * Implements RationaleCallbacks so that a declined location rationale is reported to the view
 * model. Implements BackPressHandler so the host can ask whether a showcase is still running.
 */
class CardDetailFragment : BaseFragment(R.layout.fragment_card_detail), EasyPermissions.RationaleCallbacks, BackPressHandler {

    /**
     * The factory hands the fragment's arguments bundle to the view model. requireArguments throws
     * when no arguments were set, so the fragment must always be created with a bundle.
     */
    val viewModel: CardDetailViewModel by viewModels {
        object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = CardDetailViewModel(requireArguments()) as T
        }
    }

    /**
     * Stays null until showFoodOrderShowcase first runs. While it is null, isShowcaseFinished
     * falls back to the BackPressHandler default.
     */
    var showcaseHelper: ShowcaseHelper? = null
        private set
    /**
     * Computed on first use and then cached. Later reloads of the card do not change the analytics
     * parameters attached to the menu, banner and dialog events.
     */
    private val argsBundle: Bundle by lazy { Analytics.Params.forCard(viewModel.detailModel.value?.cardDetail) }
    /**
     * One shared Rect. It is seeded with the scroll view's hit rectangle, then overwritten as the
     * output argument of getLocalVisibleRect in updateDynamicRewardVisibility.
     */
    val hitRect = Rect()

    /**
     * Subscribes when the fragment object is constructed, before onCreate, and stays active until
     * onDestroy. Any PromotionItem posted on the bus reloads the card unless its type is
     * "REWARD_MGL". Errors reach the empty handler and are dropped.
     */
    private val subscription: Disposable =
        RxBus.listen(PromotionItem::class.java)
            .subscribe({ data ->
                if (data.type != "REWARD_MGL") viewModel.doRequest()
            }, {})

    private val binding by viewBinding(FragmentCardDetailBinding::bind)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The card number is mandatory; the !! throws if the "card_detail" argument is missing.
        val cardNumber = requireArguments().getString("card_detail")!!
        val koin = getKoin()
        // an existing scope is kept only while it still belongs to the same card
        val scope = koin.getScopeOrNull("card_detail")
        // Asks the existing scope for the String bound to FeatureFragment.qualifier(), passing the
        // card number as a parameter. With no scope, instance is null, so the inequality holds but
        // the safe call skips close. A scope that resolves a different string is closed, so a
        // fresh one is created below.
        val instance = scope?.getOrNull<String>(FeatureFragment.qualifier()) { parametersOf(cardNumber) }
        if (cardNumber != instance) {
            scope?.close()
        }

        // Reuses the scope when it survived the check above, otherwise opens a new one. Resolving
        // the String immediately records this card number, which is what the next onCreate
        // compares against.
        val featureScope = koin.getOrCreateScope("card_detail", TypeQualifier(CardDetailFragment::class))
        featureScope.get<String>(FeatureFragment.qualifier()) { parametersOf(cardNumber) }

        // Loading starts in onCreate rather than onViewCreated. A view recreated from the back
        // stack therefore re-observes the existing data instead of requesting again.
        viewModel.doRequest()
    }

    override fun onDestroy() {
        // Must run before super.onDestroy; after this, promotion events no longer trigger reloads.
        if (!subscription.isDisposed) subscription.dispose()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // Auto scroll is stopped only when the banner is shown; onResume restarts it under the
        // same condition.
        if (binding.banner.isVisible) binding.banner.stopAutoScroll()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Forwards the result under code 112, the code used by the location request in the
        // isEligible observer. onPermissionsGranted compares against that same value.
        EasyPermissions.onRequestPermissionsResult(112, permissions, grantResults, object : EasyPermissions.PermissionCallbacks {
            override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
                if (requestCode == 112) {
                    viewModel.doRequest()
                }
                // A grant, a denial and a declined rationale (onRationaleDenied) all end by
                // setting processing to true.
                viewModel.processing = true
            }

            override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
                viewModel.processing = true
            }

            override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {}
        })
    }

    override fun onResume() {
        super.onResume()
        // The banner is visible only when the card has banners, see the detailModel observer.
        if (binding.banner.isVisible) startBannerCarousel()
        val sharedPrefs = (requireActivity().application as TadaApp).preferences
        // The flag defaults to false. When set, it forces one reload and is removed right away, so
        // the next onResume does not reload again.
        if (sharedPrefs.getBoolean(PreferenceKey.FORCE_REFRESH_CARD.toString(), false)) {
            viewModel.doRequest()
            sharedPrefs.edit {
                remove(PreferenceKey.FORCE_REFRESH_CARD.toString())
            }
        }
    }

    /**
     * Makes the "Card Detail" screen event fire once per load. onStart logs it whenever a model is
     * already present. Otherwise the first detailModel emission logs it and sets this flag.
     */
    var hasShownCard = false
    /**
     * Started when resourceState turns Idle and ended on the next non-idle state; each Idle
     * replaces the previous trace.
     */
    private var loadTrace: ExecutionTrace? = null

    override fun onStart() {
        super.onStart()
        val model = viewModel.detailModel.value
        if (model != null) {
            // May be the first use of argsBundle, which freezes its card parameters from this
            // model.
            Analytics.instance().logScreen(screenName = "Card Detail", params = argsBundle)
            hasShownCard = true
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 30: registration started from the card status observer
        if (requestCode == 30) {
            // A completed registration reloads the card. Any other result leaves the screen.
            if (resultCode == Activity.RESULT_OK) {
                viewModel.doRequest()
            } else {
                // Posted with a 10 ms delay instead of being called directly, so the back press
                // runs after onActivityResult has returned.
                Handler().postDelayed({ goBack() }, 10)
            }
        }
    }

    /**
     * Does nothing when the fragment has no host activity.
     */
    private fun goBack() = hostActivity?.onBackPressed()

    /**
     * RestrictedApi is suppressed because MenuBuilder and MenuPopupHelper are used below to force
     * menu icons to show.
     */
    @SuppressLint("RestrictedApi")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)

        binding.bBack.setImageResource(R.drawable.ic_chevron_left_dark_24dp)
        binding.bBack.setOnClickListener { hostActivity?.onBackPressed() }

        binding.run {
            tvToolbarTitle.visible()
            bNotification.gone()
            tvNotifCount.gone()
            bHistory.setOnClickListener {
                // The transaction history screen receives this fragment's own arguments unchanged.
                navigate(R.id.action_cardDetailFragment_to_cardTransactionFragment, requireArguments())
            }
            // The popup is rebuilt on each click from the current model. Before the card has
            // loaded, cardDetail is null and every item keeps its inflated visibility.
            bOption.setOnClickListener { anchor ->
                val cardDetail = viewModel.detailModel.value?.cardDetail
                PopupMenu(requireContext(), anchor).run {
                    inflate(R.menu.menu_card_detail)
                    cardDetail?.run {
                        // Once the card is known, the account item is always hidden.
                        menu.findItem(R.id.card_detail_account).isVisible = false
                        when {
                            // Archived cards lose change PIN and hide. Favorite cards keep both
                            // hide and unhide as inflated. Every other status hides unhide and
                            // shows change PIN.
                            card.status.equals("archived", ignoreCase = true) -> {
                                menu.findItem(R.id.card_detail_change_pin).isVisible = false
                                menu.findItem(R.id.card_detail_archive).isVisible = false
                            }
                            card.status.equals("favorite", ignoreCase = true) ->
                                menu.findItem(R.id.card_detail_change_pin).isVisible = true
                            else -> {
                                menu.findItem(R.id.card_detail_change_pin).isVisible = true
                                menu.findItem(R.id.card_detail_unarchive).isVisible = false
                            }
                        }
                        menu.findItem(R.id.card_detail_notification).isVisible =
                                NotificationStatus.isEnabled()

                        // Bundle.getLong returns 0 for a missing key, and the elvis covers missing
                        // arguments. Either way, a card opened without a "wallet_id" hides remove,
                        // unhide and hide together, but only when all three items exist in the
                        // menu.
                        val walletId = arguments?.getLong("wallet_id") ?: 0
                        val removeItem = menu.findItem(R.id.card_detail_remove_card)
                        val unhideItem = menu.findItem(R.id.card_detail_unarchive)
                        val hideItem = menu.findItem(R.id.card_detail_archive)
                        if (walletId == 0L && removeItem != null && unhideItem != null && hideItem != null) {
                            removeItem.isVisible = false
                            unhideItem.isVisible = false
                            hideItem.isVisible = false
                        }
                    }

                    // Every branch except home returns false.
                    setOnMenuItemClickListener {
                        when (it.itemId) {
                            android.R.id.home -> {
                                hostActivity?.onBackPressed()
                                return@setOnMenuItemClickListener true
                            }
                            R.id.card_detail_archive -> {
                                when {
                                    // Offline taps show the offline notice instead of the dialog.
                                    isConnected() -> {
                                        val dialog = AppDialog.create(resources.getString(R.string.dialog_title_hide)) {
                                            setIcon(R.drawable.dialog_hidden_card)
                                            setMessage(resources.getString(R.string.dialog_content_hide_card))
                                            setPositiveButton(resources.getString(R.string.button_hide_card))
                                            setNegativeButton(resources.getString(R.string.button_cancel))
                                            onPositiveClick {
                                                Analytics.instance().log("hide_card_request", argsBundle)
                                                // The callback shows the loader while the resource
                                                // is Idle and dismisses it for any later state.
                                                // Success logs and closes the screen, since the card
                                                // has left this group.
                                                viewModel.moveGroup(MoveGroupRequest.MoveTo.HIDE) { resource ->
                                                    if (resource is Resource.ResourceIdle) {
                                                        loader?.show()
                                                    } else {
                                                        loader?.dismiss()
                                                    }
                                                    if (resource is Resource.ResourceSuccess) {
                                                        Analytics.instance().log("hide_card_success", argsBundle)
                                                        hostActivity?.onBackPressed()
                                                    } else {
                                                        Analytics.instance().log("hide_card_failed", argsBundle)
                                                    }
                                                }
                                            }
                                        }
                                        dialog.show(childFragmentManager)
                                    }
                                    else -> showOffline()
                                }
                                false
                            }
                            R.id.card_detail_notification -> {
                                // Any missing link in card, loyalty or customer silently ignores
                                // the tap.
                                val cardDetail = viewModel.detailModel.value?.cardDetail ?: return@setOnMenuItemClickListener false
                                val loyalty = cardDetail.loyalty ?: return@setOnMenuItemClickListener false
                                val customer = loyalty.customer ?: return@setOnMenuItemClickListener false
                                startActivity(
                                        NotificationPreferenceActivity.createIntent(
                                                requireActivity(),
                                                cardDetail.merchant?.merchantId.orEmpty(),
                                                customer.customerId
                                        )
                                )
                                false
                            }
                            R.id.card_detail_remove_card -> {
                                when {
                                    isConnected() -> {
                                        val dialog = AppDialog.create(resources.getString(R.string.dialog_title_remove)) {
                                            setIcon(R.drawable.dialog_delete_card)
                                            setMessage(resources.getString(R.string.dialog_content_remove_card))
                                            setPositiveButton(resources.getString(R.string.button_remove_card))
                                            setNegativeButton(resources.getString(R.string.button_cancel))
                                            onPositiveClick {
                                                Analytics.instance().log("remove_card_request", argsBundle)
                                                // Same loader and navigation pattern as hide. A
                                                // failed removal also passes the resource to
                                                // showError.
                                                viewModel.deleteCard { resource ->
                                                    if (resource is Resource.ResourceIdle) {
                                                        loader?.show()
                                                    } else {
                                                        loader?.dismiss()
                                                    }
                                                    if (resource is Resource.ResourceSuccess) {
                                                        Analytics.instance().log("remove_card_success", argsBundle)
                                                        hostActivity?.onBackPressed()
                                                    } else {
                                                        Analytics.instance().log("remove_card_failed", argsBundle)
                                                        showError(resource)
                                                    }
                                                }

                                            }
                                        }
                                        dialog.show(childFragmentManager)
                                    }
                                    else -> showOffline()
                                }
                                false
                            }
                            R.id.card_detail_unarchive -> {
                                when {
                                    isConnected() -> {
                                        val dialog = AppDialog.create(resources.getString(R.string.dialog_title_unarchive)) {
                                            setIcon(R.drawable.ic_dialog_show_card)
                                            setMessage(resources.getString(R.string.dialog_content_unarchive_card))
                                            setPositiveButton(resources.getString(R.string.button_unhide_card))
                                            setNegativeButton(resources.getString(R.string.button_cancel))
                                            onPositiveClick {
                                                Analytics.instance().log("show_card_request", argsBundle)
                                                // Moves the card back to the default group; on
                                                // success the screen closes just as after hiding.
                                                viewModel.moveGroup(MoveGroupRequest.MoveTo.DEFAULT) { resource ->
                                                    if (resource is Resource.ResourceIdle) {
                                                        loader?.show()
                                                    } else {
                                                        loader?.dismiss()
                                                    }
                                                    if (resource is Resource.ResourceSuccess) {
                                                        Analytics.instance().log("show_card_success", argsBundle)
                                                        hostActivity?.onBackPressed()
                                                    } else {
                                                        showError(resource)
                                                        Analytics.instance().log("show_card_failed", argsBundle)
                                                    }
                                                }
                                            }
                                        }
                                        dialog.show(childFragmentManager)
                                    }
                                    else -> showOffline()
                                }
                                false
                            }
                            R.id.card_detail_account -> {
                                navigate(R.id.action_cardDetailFragment_to_profileFragment)
                                false
                            }
                            R.id.card_detail_change_pin -> {
                                when {
                                    // Shown on the activity's fragment manager, so the
                                    // child-fragment removal in the detailModel observer never
                                    // touches it.
                                    isConnected() -> ChangePinDialog().show(requireActivity().supportFragmentManager, null)
                                    else -> showOffline()
                                }
                                false
                            }
                            else -> false
                        }
                    }
                    // The popup is shown through MenuPopupHelper instead of PopupMenu.show only to
                    // force icons. The cast relies on appcompat's PopupMenu menu being a
                    // MenuBuilder.
                    MenuPopupHelper(requireContext(), menu as MenuBuilder, anchor).apply {
                        setForceShowIcon(true)
                    }.show()
                }
            }
            banner.setActionListener(object : CarouselBanner.ActionListener {
                override fun onBannerClick(data: CardDetail.Banner) {
                    // A null isClickable counts as not clickable, and so does a blank or null
                    // target URL.
                    if (data.isClickable != true || data.targetUrl.isNullOrBlank()) {
                        return
                    }

                    // The click event carries both the card parameters and the banner's own
                    // parameters.
                    val bundle = Bundle()
                    bundle.putAll(argsBundle)
                    bundle.putAll(Analytics.Params.forBanner(data))
                    Analytics.instance().log("click_banner", bundle)

                    when (data.type) {
                        CardDetail.Banner.Type.WEBSITE -> {
                            val html5Url = data.targetUrl!!.run { replace("https://", "webtada://") }
                                    .run { replace("http://", "webtada://") }
                            startActivity(WebViewActivity.createIntent(requireActivity(), html5Url, viewModel.detailModel.value?.cardDetail?.merchant?.merchantId))
                        }
                        CardDetail.Banner.Type.PERK -> {
                            try {
                                val targetUrl = data.targetUrl
                                // The prefix is used as a regex, then the rest is split on "/"
                                // with trailing empty parts dropped. For example, prefix +
                                // "a/b/15/7?x=1" gives ["a","b","15","7?x=1"], so perkId is "15"
                                // and cardId is "7".
                                val schemaSlash = getString(R.string.deeplink_schema) + "://app.wallet.example/"
                                val params: Array<String> = targetUrl!!.replace(schemaSlash.toRegex(), "")
                                        .split("/".toRegex())
                                        .dropLastWhile { it.isEmpty() }
                                        .toTypedArray()
                                val paramsSize = params.size

                                // A missing segment defaults to "0". toIntOrNull turns a
                                // non-numeric segment into a null extra. Any parsing or navigation
                                // exception is only printed.
                                val perkId = if (paramsSize > 2) params[2].split("?")[0] else "0"
                                val cardId = if (paramsSize > 3) params[3].split("?")[0] else "0"

                                navigate(R.id.action_cardDetailFragment_to_perkDetailActivity, bundleOf(
                                        "perkId" to perkId.toIntOrNull(),
                                        "cardId" to cardId.toIntOrNull(),
                                        "is_deep_link" to true,
                                        "source" to "Card Banner"
                                ))
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                        else -> {
                        }
                    }
                }
            })
            swipeRefresh.setOnRefreshListener {
                lifecycleScope.launch {
                    // The refresh runs in the fragment's lifecycle scope. The spinner is cleared
                    // only in the resourceState observer's non-idle branch.
                    viewModel.repository.refresh()
                }
            }

            bShowCode.setOnClickListener { showMyCode() }
            cardView.setOnClickListener { showMyCode() }
            // Only sets registerClicked; the reaction lives in the view model.
            bRegister.setOnClickListener { viewModel.registerClicked.value = true }

            // Only seeds hitRect. getLocalVisibleRect replaces its contents whenever visibility is
            // recomputed.
            nestedScrollView.getHitRect(hitRect)
        }

        viewModel.detailModel.observe(viewLifecycleOwner) { data ->
            if (data == null) {
                return@observe
            }

            val cardDetail = data.cardDetail
            // Dynamic-reward programs show the history button instead of the show-code button.
            val dynamicReward = cardDetail.program.type == "dynamicReward"

            if (dynamicReward) {
                binding.bShowCode.gone()
                binding.bHistory.visible()
            } else {
                binding.bShowCode.visible()
                binding.bHistory.gone()
            }

            // bOption is hidden while loading (ResourceIdle) and comes back once a model arrives.
            binding.bOption.visible()
            // Covers the case where onStart ran before any model existed.
            if (!hasShownCard) {
                val cardParams = Analytics.Params.forCard(cardDetail)
                Analytics.instance().logScreen(screenName = "Card Detail", params = cardParams)
                hasShownCard = true
                // The source defaults to "Push Notification", which logs open_deep_link. Any other
                // source, for example "Inbox", logs select_notification.
                if (arguments != null && arguments!!.getBoolean("is_deep_link")) {
                    val source = arguments?.getString("source", "Push Notification") ?: "Push Notification"
                    val event = if (source == "Push Notification") "open_deep_link" else "select_notification"

                    cardParams.putString("type", "card")
                    Analytics.instance().log(event, cardParams)
                    trackDeepLink(cardParams)

                    // The arguments survive fragment recreation while hasShownCard does not.
                    // Removing the flag keeps a recreated fragment from logging the deep link
                    // again.
                    arguments?.remove("is_deep_link")
                }
            }

            binding.tvToolbarTitle.text = cardDetail.cardName

            // Banners take the place of the card image. Without banners, the image view shows only
            // when an image URL exists.
            if (cardDetail.banner.isNullOrEmpty()) {
                binding.banner.gone()
                val imageUrl = cardDetail.imageUrl
                if (!imageUrl.isNullOrBlank()) {
                    binding.ivCardImage.loadImage(imageUrl)
                    binding.cardView.visible()
                } else {
                    binding.cardView.gone()
                }
            } else {
                binding.cardView.gone()
                binding.banner.visible()
                binding.banner.setBanners(cardDetail.banner)
                startBannerCarousel()
            }

            // This single availability check gates most sections below, the banner's enabled state
            // and the status strip.
            val eligible = cardDetail.conditions.isAvailable()

            // Every child is removed except EasyPermissions' rationale dialog, so an open location
            // rationale survives a reload. commitNow applies this at once, so the lookups below
            // find nothing and create fresh instances.
            val tx = childFragmentManager.beginTransaction()
            for (fragment in childFragmentManager.fragments) {
                if (fragment.tag != "RationaleDialogFragmentCompat") {
                    tx.remove(fragment)
                }
            }
            tx.commitNow()

            // Sections are added in the order written below, and all additions are committed
            // together by the commitNow at the end.
            childFragmentManager.beginTransaction().run {
                if (dynamicReward && cardDetail.dynamicReward != null) {
                    // The scroll listener recomputes which dynamic reward is on screen on every
                    // scroll change.
                    getOrAddFragment(DynamicRewardFragment::class, tag = "dynamic-reward")
                    binding.nestedScrollView.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _, _, _, _, _ ->
                        updateDynamicRewardVisibility(hitRect)
                    })
                }

                // Reset before the additions. Each getOrAddFragment call that actually adds a
                // fragment increments it; addFeatureFragment does not.
                viewModel.selectedIndex = 0

                val cardSubscription = cardDetail.cardSubscription
                // The subscription section needs an eligible card and a plan. showCard only
                // controls whether the section itself appears.
                if (eligible && cardSubscription?.plan != null) {
                    if (cardSubscription.showCard) {
                        getOrAddFragment(SubscriptionFragment::class)
                    }
                    // Observed once, so a reload does not show the ended dialog again.
                    if (!viewModel.subscriptionExpired.hasObservers()) {
                        viewModel.subscriptionExpired.observe(viewLifecycleOwner) { expired ->
                            if (expired) showSubscriptionEndedDialog()
                        }
                    }
                }

                val loyalty = cardDetail.loyalty
                if (loyalty?.level != null) {
                    getOrAddFragment(LoyaltyFragment::class)
                }

                getOrAddFragment(CardInfoFragment::class)

                // Only cards without dynamic reward get the "buttons" section, which
                // showFoodOrderShowcase needs to place its showcase.
                if (cardDetail.dynamicReward == null) {
                    getOrAddFragment(ButtonsFragment::class, tag = "buttons")
                }

                if (!cardDetail.missionCycle.isNullOrEmpty()) {
                    getOrAddFragment(MissionsFragment::class)
                }

                // Non-eligible cards get the campaign section, unless they are dynamic-reward
                // programs.
                if (!eligible && !dynamicReward) {
                    // non-member / non-eligible
                    getOrAddFragment(CardCampaignFragment::class)
                }

                // Adds one LeadGeneration feature per entry, each receiving its entry under
                // "arg-mgl".
                if (eligible && cardDetail.leadGeneration != null) {
                    for (mgl in cardDetail.leadGeneration) {
                        val bundle = bundleOf("arg-mgl" to mgl)
                        addFeatureFragment(Feature.LeadGeneration, bundle)
                    }
                }

                if (eligible && cardDetail.ambassador.isNotEmpty()) {
                    addFeatureFragment(Feature.Ambassador)
                }

                if (cardDetail.referral != null && eligible) {
                    getOrAddFragment(ReferralFragment::class)
                }

                // With an eligible card, vouchers show when the list is non-empty, or when it is
                // empty but the subscription is active.
                if (eligible) {
                    if (data.vouchers.isEmpty()) {
                        if (data.cardDetail.cardSubscription?.isActive == true) {
                            getOrAddFragment(VoucherListFragment::class)
                        }
                    } else {
                        getOrAddFragment(VoucherListFragment::class)
                    }
                }

                // Redeem items need all four condition checks to pass and at least one item.
                if (eligible &&
                        cardDetail.conditions.isVerified() &&
                        cardDetail.conditions.isStatusEnabled() &&
                        cardDetail.conditions.isEligible() &&
                        data.redeemItems.isNotEmpty()) {
                    addFeatureFragment(Feature.RedeemItems)
                }

                if (eligible && data.perks.isNotEmpty()) {
                    getOrAddFragment(PerksFragment::class)
                }

                // Rewards appear for eligible cards that have program items or at least one
                // dynamic reward.
                if (cardDetail.program.items.isNotEmpty() || cardDetail.dynamicReward?.rewards.isNullOrEmpty().not()) {
                    if (eligible) {
                        getOrAddFragment(RewardsFragment::class)
                    }
                }

                // Posted so that visibility is measured after the new sections have been laid out.
                if (dynamicReward) {
                    binding.nestedScrollView.post {
                        updateDynamicRewardVisibility(hitRect)
                    }
                }

                // Runs after the transaction executes, so the showcase can find the
                // ButtonsFragment added above.
                runOnCommit {
                    showFoodOrderShowcase(cardDetail)
                }
            }.commitNow()

            // Non-eligible cards keep a visible but disabled banner.
            binding.banner.isEnabled = eligible

            // The status strip appears only for non-eligible dynamic-reward cards. It reads
            // suspended or program ended depending on conditions.isSuspended.
            if (eligible) {
                binding.clCardStatus.gone()
            } else {
                if (dynamicReward) {
                    binding.clCardStatus.visible()
                    val tvTitle = binding.clCardStatus.findViewById<TextView>(R.id.tvTitle)
                    if (cardDetail.conditions.isSuspended()) {
                        tvTitle.setText(R.string.label_balance_suspended)
                    } else {
                        tvTitle.setText(R.string.label_program_has_ended)
                    }

                } else {
                    binding.clCardStatus.gone()
                }
            }
        }

        // Each time eligibility becomes true without location permission, the location request is
        // made with code 112 and the rationale text. Results arrive in onRequestPermissionsResult
        // or the rationale callbacks.
        viewModel.isEligible.observe(viewLifecycleOwner) {
            if (it == true) {
                if (!viewModel.isLocationGranted()) {
                    PermissionRequest.Builder(this, 112, Manifest.permission.ACCESS_FINE_LOCATION)
                            .setRationale(getString(R.string.permission_title_location) + "\n" + getString(R.string.permission_location_here))
                            .build().also(EasyPermissions::requestPermissions)
                }
            }
        }

        // A null value is ignored. true shows and animates the shimmer placeholder, false stops
        // and hides it.
        viewModel.shouldShowEmpty.observe(viewLifecycleOwner) {
            if (it == null) {
                return@observe
            }

            if (it == true) {
                binding.shimmerLayout.visible()
                binding.shimmerLayout.startShimmerAnimation()
            } else {
                binding.shimmerLayout.stopShimmerAnimation()
                binding.shimmerLayout.gone()
            }
        }

        // Idle marks a load in progress. Any other state ends it. Success then recomputes dynamic
        // reward visibility, and every non-success state goes to showError.
        viewModel.resourceState.observe(viewLifecycleOwner) { resource ->
            if (resource == null) return@observe

            when (resource) {
                is Resource.ResourceIdle -> {
                    // The APM trace measures the time from this Idle to the next non-idle state.
                    loadTrace = APM.startExecutionTrace("load_card_detail")
                    binding.run {
                        pbTop.show()
                        bOption.gone()
                        bShowCode.gone()
                        bHistory.gone()
                        nestedScrollView.run {
                            // Making the scroll view focusable in touch mode and then scrolling up
                            // resets the view to the top for the new load.
                            isFocusableInTouchMode = true
                            fullScroll(View.FOCUS_UP)
                            scrollTo(0, 0)
                        }
                    }
                }
                else -> {
                    loadTrace?.end()
                    binding.pbTop.hide()
                    binding.swipeRefresh.isRefreshing = false
                }
            }

            if (resource is Resource.ResourceSuccess) {
                updateDynamicRewardVisibility(hitRect)
            } else {
                showError(resource)
            }
        }

        // TRUE opens registration with request code 30, whose result is handled in
        // onActivityResult.
        viewModel.cardStatus.observe(viewLifecycleOwner) {
            if (it == null) return@observe
            when (it) {
                CardDetailRepository.CardStatus.TRUE -> {
                    startActivityForResult(RegistrationCardActivity.createIntent(requireContext(), viewModel.repository.registrationId()), 30)
                }
                CardDetailRepository.CardStatus.SHOW_FIRST -> {
                    TODO("canceled feature")
                }
                else -> {
                }
            }
            // Cleared after handling. LiveData redelivers the last value to a new observer, so
            // this stops a recreated view from launching registration again.
            viewModel.cardStatus.value = null
        }

        viewModel.stateSource.observe(viewLifecycleOwner) { state ->
            when (state) {
                is CardDetailViewModel.CardDetailState.RewardState.RewardOnHoldState -> {
                    // With an order id, the on-hold buttons let the user cancel by card id or
                    // continue by order id. Without one, the use button is shown disabled and
                    // labeled as already used.
                    val orderId = state.orderId
                    binding.clPromoContent.gone()
                    binding.llContact.gone()
                    if (orderId != null) {
                        binding.useRewardButton.gone()
                        binding.onHoldButton.run {
                            visible()
                            val cardId = state.cardId
                            setCancelClickListener {
                                RewardActions.cancelReward(this@CardDetailFragment, cardId)
                            }
                            setContinueClickListener {
                                RewardActions.continueReward(this@CardDetailFragment, orderId)
                            }
                        }
                    } else {
                        binding.onHoldButton.gone()
                        binding.useRewardButton.run {
                            visible()
                            setEnabled(false)
                            setLabel(getString(R.string.label_pdr_reward_already_used))
                        }
                    }
                }
                is CardDetailViewModel.CardDetailState.RewardState.RewardClaimedState -> {
                    // A claimed reward enables the use button without a label. An unclaimed one
                    // disables it and labels it available tomorrow.
                    binding.clPromoContent.gone()
                    binding.llContact.gone()
                    binding.onHoldButton.gone()
                    binding.useRewardButton.run {
                        visible()
                        val claimed = state.claimed
                        setEnabled(claimed)
                        if (claimed) setLabel(null)
                        else setLabel(getString(R.string.label_pdr_reward_available_tomorrow))
                    }
                    if (state.claimed) {
                        // The click is delegated to the dynamic reward section found by its
                        // "dynamic-reward" tag; if that section is absent, nothing happens.
                        binding.useRewardButton.setOnClickListener {
                            val fragment = findChildFragment(DynamicRewardFragment::class, "dynamic-reward")
                            fragment?.onRewardClaimed()
                        }
                    } else {
                        // Replaces any earlier claim listener, so a stale handler cannot fire.
                        binding.useRewardButton.setOnClickListener { }
                    }
                }
                is CardDetailViewModel.CardDetailState.MembershipState -> {
                    // Shows the promo card for joining the membership, with the membership name
                    // formatted into the label.
                    binding.useRewardButton.gone()
                    binding.llContact.gone()
                    binding.onHoldButton.gone()
                    val membership = state.value
                    binding.ivPromoImage.loadImage(membership.imageUrl)
                    val name = membership.name.orEmpty()
                    val label = getString(R.string.label_become_premium_member).format(name)
                    binding.clPromoContent.run {
                        findViewById<TextView>(R.id.tvName).text = label
                        val response = viewModel.repository.cardDetailResponse.value
                        val membershipIds = response?.program?.membershipIds
                        // More than one membership id opens the membership list. A list with one
                        // id (or none) shows this membership's offer. A null list falls back to
                        // the register button's click.
                        if (membershipIds != null) {
                            val openMembership = membershipIds.size > 1
                            setOnClickListener {
                                when {
                                    openMembership -> openMembership(membershipIds)
                                    else -> showMembershipOffer(membership)
                                }
                            }
                        } else setOnClickListener { binding.bRegister.callOnClick() }
                        visible()
                    }
                }
                // The contact button reads the card at click time and does nothing if the card has
                // not loaded.
                CardDetailViewModel.CardDetailState.DynamicRewardState -> {
                    binding.useRewardButton.gone()
                    binding.clPromoContent.gone()
                    binding.onHoldButton.gone()
                    binding.bContact.setOnClickListener {
                        val cardDetail = viewModel.detailModel.value?.cardDetail ?: return@setOnClickListener
                        ContactLauncher.openContact(requireActivity(), cardDetail)
                    }
                    binding.llContact.visible()
                }
                else -> {
                }
            }

            when (state) {
                is CardDetailViewModel.CardDetailState.NoneState -> binding.promoLoading.c()
                else -> binding.promoLoading.e()
            }
        }

        // receipt dialog
        viewModel.promotions.observe(viewLifecycleOwner) {
            // Only the first promotion of each emission opens a reward dialog.
            it.firstOrNull()?.let(::showRewardDialog)
        }
    }

    /**
     * Does nothing until the card has loaded. Otherwise it opens the code screen with the card
     * name and number and logs both the screen and the QR view.
     */
    private fun showMyCode() {
        viewModel.detailModel.value?.cardDetail?.let {
            navigate(R.id.action_cardDetailFragment_to_cardNumberFragment, BarcodeNumberFragment.createArgs(it.cardName, it.number))
            val cardParams = Analytics.Params.forCard(it)
            Analytics.instance().logScreen(screenName = "Show My Code", params = cardParams)
            Analytics.instance().log("view_card_qr", cardParams)
        }
    }

    /**
     * Renew opens the payment dialog for the repository's current card on the parent fragment
     * manager, and a successful payment reloads the card. If the repository has no card yet, renew
     * does nothing.
     */
    private fun showSubscriptionEndedDialog() {
        AppDialog.create(resources.getString(R.string.message_subscription_ended)) {
            setIcon(R.drawable.dialog_subscription_expired)
            setMessage(resources.getString(R.string.label_please_update_subscription_payment))
            setPositiveButton(resources.getString(R.string.button_renew))
            setNegativeButton(resources.getString(R.string.label_later))
            onPositiveClick {
                viewModel.repository.cardDetail.value?.let {
                        SubscriptionPaymentDialog.create(it, object : SubscriptionPaymentDialog.Listener {
                            override fun onSuccess() {
                                viewModel.doRequest()
                            }
                        }).show(parentFragmentManager, "")
                }
            }
        }.show(childFragmentManager)
    }

    /**
     * Opens the membership screen for the whole list of ids after logging the source.
     */
    private fun openMembership(membershipIds: List<Int>) {
        Analytics().log("view_open_membership", bundleOf("source" to "Card Detail"))
        navigate(R.id.action_cardDetailFragment_to_openMembershipActivity, OpenMembershipActivity.argsForIds(membershipIds))
    }

    /**
     * A missing subscription or top-up count counts as 0 top-ups, which navigates straight to the
     * membership screen. With at least one top-up, the offer dialog appears first, and any click
     * in it navigates to the same screen.
     */
    private fun showMembershipOffer(response: OpenMembershipDetailResponse) {
        val topUps = response.subscription?.topUpCount ?: 0
        val subscription = response.subscription
        if (topUps > 0 && subscription != null) {
            MembershipOfferDialog(response.name, subscription, object : MembershipOfferDialog.Listener {
                override fun onClick(type: Int) {
                    navigate(R.id.action_cardDetailFragment_to_openMembershipActivity, OpenMembershipActivity.argsForMembership(response.id))
                }
            }).show(childFragmentManager, "tag")
        } else {
            navigate(R.id.action_cardDetailFragment_to_openMembershipActivity, OpenMembershipActivity.argsForMembership(response.id))
        }
    }

    /**
     * Creates the helper on first use. It returns early unless the card is available, food order
     * is enabled, and the food-order showcase has not been shown and is not showing now.
     */
    private fun showFoodOrderShowcase(cardDetail: CardDetail) {
        if (showcaseHelper == null) {
            showcaseHelper = ShowcaseHelper(requireActivity())
        }

        if (!cardDetail.conditions.isAvailable() ||
                cardDetail.foodOrder?.isEnabled != true ||
                showcaseHelper?.isShown(ShowcaseHelper.Type.SHOWCASE_FOOD_ORDER) != false ||
                showcaseHelper?.isShowing == true) {
            return
        }

        // Needs the ButtonsFragment tagged "buttons", which is missing for dynamic-reward cards.
        // The showcase waits until that fragment reports ready and points at its view tagged
        // "food-order". nestedScrollView is passed in as the scroll view.
        with(childFragmentManager.findFragmentByTag("buttons") as? ButtonsFragment ?: return) {
            onReady {
                getViewByTag("food-order")?.let { anchor ->
                    showcaseHelper?.show(
                            requireActivity(),
                            anchor,
                            ShowcaseHelper.Type.SHOWCASE_FOOD_ORDER,
                            showcase = Showcase(getString(R.string.showcase_desc_food_order)),
                            radius = 12f,
                            delay = 1000L,
                            scrollView = binding.nestedScrollView)
                }
            }
        }
    }

    /**
     * The dialog cannot be cancelled. Its title is the congratulations text plus "!", uppercased
     * with the default locale. The primary button reloads the card; the negative button uses the
     * Instabug close string.
     */
    fun showRewardDialog(data: PromotionItem) {
        AppDialog.createBare {
            val title = "${getString(R.string.label_congratulations)}!"
            setTitle(title.uppercase(Locale.getDefault()))
            setIcon(R.drawable.dialog_receipt_reward)
            setMessage(data.message)
            setPositiveButton(getString(R.string.button_check_my_rewards))
            onPrimaryClick {
                viewModel.doRequest()
            }
            setNegativeButton(getString(InstabugR.string.close))
        }.apply { isCancelable = false }.show(childFragmentManager)
    }

    /**
     * A declined rationale has the same effect on the view model as a grant or denial.
     */
    override fun onRationaleDenied(requestCode: Int) {
        viewModel.processing = true
    }

    override fun onRationaleAccepted(requestCode: Int) = Unit

    /**
     * Looks for an existing fragment by tag, or by the class's qualified name when no tag is
     * given. Otherwise it creates one with this fragment's arguments. An already added fragment is
     * returned without counting. A new addition goes into flContainer and increments
     * selectedIndex.
     */
    private fun <T : FeatureFragment<*>> FragmentTransaction.getOrAddFragment(
            type: KClass<T>,
            bundle: Bundle = requireArguments(),
            tag: String? = null): T {
        var fragment = childFragmentManager.findFragmentByTag(tag ?: type.qualifiedName) as? FeatureFragment<*>
        if (fragment == null) fragment = type.create(bundle)
        @Suppress("UNCHECKED_CAST")
        if (fragment.isAdded) return fragment as T
        add(binding.flContainer.id, fragment, tag)
        viewModel.selectedIndex++
        @Suppress("UNCHECKED_CAST")
        return fragment as T
    }

    /**
     * Looks up by the feature's tag and creates through FeatureFactory. An already added fragment
     * is skipped, and selectedIndex is never changed.
     */
    private fun FragmentTransaction.addFeatureFragment(featureItem: Feature, bundle: Bundle? = null) {
        val tag = featureItem.tag
        val fragment = childFragmentManager.findFragmentByTag(tag) ?: FeatureFactory.newInstance(featureItem, bundle)
        if (fragment.isAdded) return
        add(binding.flContainer.id, fragment, tag)
    }

    /**
     * Returns null when no fragment has the tag or the one found is not a FeatureFragment.
     */
    private fun <T : FeatureFragment<*>> findChildFragment(type: KClass<T>, tag: String?): T? {
        val fragment = childFragmentManager.findFragmentByTag(tag ?: type.qualifiedName)
        @Suppress("UNCHECKED_CAST")
        return if (fragment is FeatureFragment<*>) fragment as T else null
    }

    /**
     * Touching the banner stops its auto scroll; onPause stops it too, and onResume and the
     * detailModel observer restart it.
     */
    fun startBannerCarousel() {
        binding.banner.run {
            setStopScrollWhenTouch(true)
            startAutoScroll(4000L)
        }
    }

    /**
     * getLocalVisibleRect is true when any part of the reward layout is on screen and writes that
     * part into hitRect. Without an attached dynamic reward fragment, layout is null and both
     * branches store null.
     */
    private fun updateDynamicRewardVisibility(hitRect: Rect) {
        val fragment = findChildFragment(DynamicRewardFragment::class, "dynamic-reward")

        val layout = fragment?.getRewardLayout()
        val localVisible = layout?.getLocalVisibleRect(hitRect) == true

        // the dynamic reward stays selected while it is visible or is the only added section
        if (localVisible || viewModel.selectedIndex == 1) {
            // The selected reward is read from the layout's tag; a tag of another type gives null.
            viewModel.dynamicReward.value = layout?.tag as? CardDetail.DynamicRewardEntity.DynamicReward
        } else {
            viewModel.dynamicReward.value = null
        }
    }

    /**
     * Asks the showcase helper while it exists and otherwise uses the interface's default answer.
     */
    override fun isShowcaseFinished(): Boolean {
        return showcaseHelper?.isFinished() ?: super<BackPressHandler>.isShowcaseFinished()
    }

    companion object {
        /**
         * Instantiates by reflection through the first constructor the class lists, called with no
         * arguments, so it throws if that constructor requires parameters. The arguments bundle is
         * set before the caller adds the fragment.
         */
        fun <T : FeatureFragment<*>> KClass<T>.create(arg: Bundle): T {
            val fragment = constructors.first().call()
            fragment.arguments = arg
            return fragment
        }
    }

}
