/*
 * Robolectric tests of the card detail screen against the local WalletServer, where each wallet id
 * has its own data. They cover sections and their order, reloads, options menu actions, banners,
 * on-hold rewards, membership and subscription dialogs, registration, location permission and the
 * showcase. Most tests open a card, act through views or the menu, and then wait on loads, toasts,
 * dialogs or the activity finishing. Server state is checked by reading a wallet back over HTTP.
 */
package com.eldarel.wallet

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.navigation.fragment.NavHostFragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import billing.BillingClient
import com.eldarel.common.model.network.response.WalletResponse
import com.eldarel.mitraaqua.R
import com.eldarel.wallet.common.PreferenceKey
import com.eldarel.wallet.common.widget.CarouselBanner
import com.eldarel.wallet.common.widget.OnHoldButton
import com.eldarel.wallet.datasource.db.cache.entity.CardDetail.Banner
import com.eldarel.wallet.utils.ShowcaseHelper
import helpers.RxBus
import java.net.URL
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import pin.ChangePinDialog
import promotion.PromotionItem
import subscription.MembershipOfferDialog
import subscription.SubscriptionPaymentDialog

class CardDetailScreenTest : AppTest() {

    /**
     * Simple class names of the sections placed in flContainer, in the child fragment manager's
     * order.
     */
    private fun sections() = screen.childFragmentManager.fragments.filter { it.id == R.id.flContainer }.map { it.javaClass.simpleName }

    private fun destination() = NavHostFragment.findNavController(screen).currentDestination!!.id

    /**
     * Reads the server's current JSON for that wallet. A missing wallet throws, which the removal
     * test relies on.
     */
    private fun wallet(id: Int) = URL("http://localhost:8089/wallets/$id").readText()

    @Test
    fun opensCardWithItsSectionsInOrder() {
        // is_deep_link makes the screen log open_deep_link, which is counted below.
        open(1) { putExtra("is_deep_link", true) }
        assertEquals("Aqua Coffee", text(R.id.tvToolbarTitle))
        assertTrue(view<View>(R.id.cardView).isVisible)
        // After a successful load, the banner and all loading indicators are hidden and the card
        // is shown.
        assertFalse(view<View>(R.id.banner).isVisible || view<View>(R.id.shimmerLayout).isVisible || view<View>(R.id.pbTop).isVisible)
        assertEquals(
            listOf("LoyaltyFragment", "CardInfoFragment", "ButtonsFragment", "MissionsFragment", "LoadingFragment", "LoadingFragment",
                "LoadingFragment", "ReferralFragment", "VoucherListFragment", "LoadingFragment", "PerksFragment", "RewardsFragment"),
            sections()
        )
        // referral perks are dropped
        val perks = text(R.id.sectionBody, screen.childFragmentManager.fragments.first { it is perk.PerksFragment }.requireView())
        assertTrue(perks.contains("Birthday treat") && !perks.contains("Invite friends"))
        // Both counts are 1, so one open logs the screen view and the deep link once each.
        assertEquals(1, analytics().count { it.startsWith("screen Card Detail") })
        assertEquals(1, analytics().count { it.startsWith("event open_deep_link") })
    }

    @Test
    fun nonEligibleDynamicRewardCardShowsItsStatus() {
        open(5)
        assertEquals("Your balance is suspended", text(R.id.tvTitle, view(R.id.clCardStatus)))
        // Card 5 isn't eligible, so only its dynamic reward and card info sections are placed.
        assertEquals(listOf("DynamicRewardFragment", "CardInfoFragment"), sections())
    }

    @Test
    fun refreshesBySwipePreferenceAndPromotion() {
        open(1)
        // The SwipeRefreshLayout listener is private, so it is read by reflection and called the
        // way a swipe would call it.
        val swipe = view<SwipeRefreshLayout>(R.id.swipeRefresh)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe)
            as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // loads reaches 2 when the reload starts, and waitLoaded then waits for it to end.
        waitFor { loads == 2 }
        waitLoaded()
        val preferences = (activity.application as TadaApp).preferences
        // FORCE_REFRESH_CARD set to true makes the screen reload on resume and remove the key.
        preferences.edit().putBoolean(PreferenceKey.FORCE_REFRESH_CARD.toString(), true).commit()
        controller.pause().resume()
        waitFor { loads == 3 }
        assertFalse(preferences.contains(PreferenceKey.FORCE_REFRESH_CARD.toString()))
        // REWARD_MGL doesn't reload but RECEIPT does, so loads ends at exactly 4.
        RxBus.send(PromotionItem("REWARD_MGL", "ignored"))
        RxBus.send(PromotionItem("RECEIPT", "reload"))
        waitFor { loads == 4 }
        waitLoaded()
        assertEquals(4, loads)
    }

    /** Opens the card, checks its options menu, and confirms one of its items; success goes back. */
    private fun confirmFromMenu(walletId: Long, items: List<String>, item: String) {
        open(walletId)
        assertEquals(items, menu())
        clickMenu(item)
        // Confirms the dialog that the menu item opened; success finishes the activity.
        click(R.id.bPositive, dialog()!!.requireView())
        waitFor { activity.isFinishing }
    }

    @Test
    fun hidesCardAfterConfirmation() {
        confirmFromMenu(3, listOf("Hide card", "Change PIN", "Notifications", "Remove card"), "Hide card")
        // The server's copy of card 3 now contains archived.
        assertTrue(wallet(3).contains("archived"))
    }

    @Test
    fun showsHiddenCardAgain() {
        confirmFromMenu(7, listOf("Show card", "Notifications", "Remove card"), "Show card")
        // Shown again, the wallet's JSON contains "active".
        assertTrue(wallet(7).contains("\"active\""))
    }

    @Test
    fun failedShowKeepsTheCardHiddenLocally() {
        open(7)
        val database = screen.viewModel.repository.database
        // Marks wallet 7 hidden in the local database before the server goes down.
        database.walletDao().save(listOf(WalletResponse(7, "8801000000000007", true)))
        server.stop()
        clickMenu("Show card")
        click(R.id.bPositive, dialog()!!.requireView())
        waitFor { ShadowToast.getLatestToast() != null }
        // Gives any local write after the failed call time to happen before the row is read.
        Thread.sleep(300)
        // The row still reads 1, so a failed show leaves the local hidden flag as it was.
        assertEquals(1, database.readableDatabase.rawQuery("SELECT hidden FROM wallets WHERE id = 7", null).use { it.moveToFirst(); it.getInt(0) })
    }

    @Test
    fun removesCardOrShowsWhyNot() {
        open(3)
        // With the server down, the removal fails with a toast and the screen stays.
        server.stop()
        clickMenu("Remove card")
        click(R.id.bPositive, dialog()!!.requireView())
        waitFor { ShadowToast.getLatestToast() != null }
        assertFalse(activity.isFinishing)
        // A new WalletServer on the same port, built through the class of the old one.
        server = server.javaClass.getConstructor(Int::class.java).newInstance(8089).apply { start() }
        clickMenu("Remove card")
        click(R.id.bPositive, dialog()!!.requireView())
        waitFor { activity.isFinishing }
        // Reading wallet 3 now fails, so the server deleted it.
        assertTrue(runCatching { wallet(3) }.isFailure)
    }

    @Test
    fun offlineMenuActionsOnlyWarn() {
        open(1)
        // With no active network, each item warns with a toast instead of opening a dialog.
        shadowOf(activity.getSystemService(android.net.ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        for (item in listOf("Hide card", "Remove card", "Change PIN")) {
            ShadowToast.reset()
            clickMenu(item)
            assertEquals("No internet connection", ShadowToast.getTextOfLatestToast())
        }
        assertNull(dialog())
    }

    @Test
    fun opensNotificationPreferencesAndChangePin() {
        open(1)
        clickMenu("Notifications")
        // The preferences screen receives the card's merchant and customer ids.
        nextStarted()!!.run { assertEquals("M-1" to "C-1", getStringExtra("merchant_id") to getStringExtra("customer_id")) }
        clickMenu("Change PIN")
        assertTrue(activity.supportFragmentManager.fragments.any { it is ChangePinDialog })
    }

    @Test
    fun unknownCardShowsServerErrorAndFullMenu() {
        open(9)
        // Card 9 doesn't exist on the server. Its 404 message reaches both resourceState and a
        // toast.
        assertEquals(vr.Resource.ResourceError(404, "Card 9 not found"), screen.viewModel.resourceState.value)
        assertEquals("Card 9 not found", ShadowToast.getTextOfLatestToast())
        // Without a card, the menu still lists six items, including Account, which navigates to
        // the profile.
        assertEquals(6, menu().size)
        clickMenu("Account")
        assertEquals(R.id.profileFragment, destination())
    }

    @Test
    fun showsMyCode() {
        open(1)
        click(R.id.bShowCode)
        assertEquals(R.id.cardNumberFragment, destination())
        // bShowCode navigates to the card number screen and logs view_card_qr.
        assertTrue(analytics().any { it.startsWith("event view_card_qr") })
    }

    @Test
    fun opensHistoryOfDynamicRewardCard() {
        open(3)
        // Card 3 has no code button, and bHistory leads to its transactions.
        assertFalse(view<View>(R.id.bShowCode).isVisible)
        click(R.id.bHistory)
        assertEquals(R.id.cardTransactionFragment, destination())
    }

    @Test
    fun bannersOpenTheirTargets() {
        open(2)
        // Card 2 shows its banner instead of the card view.
        assertFalse(view<View>(R.id.cardView).isVisible)
        click(R.id.banner)
        // The first banner's target travels as the url extra. After 4 seconds of looper time, the
        // next click opens a perk with perkId 12 and cardId 34.
        assertEquals("webtada://wallet.example/promo", nextStarted()!!.getStringExtra("url"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000))
        click(R.id.banner)
        nextStarted()!!.run { assertEquals(12 to 34, getIntExtra("perkId", 0) to getIntExtra("cardId", 0)) }
        // A banner that isn't clickable, or a clickable one with a blank URL, starts nothing.
        view<CarouselBanner>(R.id.banner).setBanners(
            listOf(Banner(isClickable = false, targetUrl = "https://x.example", type = Banner.Type.WEBSITE)))
        click(R.id.banner)
        view<CarouselBanner>(R.id.banner).setBanners(listOf(Banner(isClickable = true, targetUrl = " ", type = Banner.Type.WEBSITE)))
        click(R.id.banner)
        assertNull(nextStarted())
    }

    /** Opens the card whose reward is on hold, taps one of the hold's buttons, and waits for the reload. */
    private fun actOnHeldReward(button: OnHoldButton.() -> View) {
        open(3)
        waitFor { view<View>(R.id.onHoldButton).isVisible }
        view<OnHoldButton>(R.id.onHoldButton).button().performClick()
        // The action's success reloads the card once, bringing loads to 2, and the use button then
        // shows.
        waitFor { loads == 2 && view<View>(R.id.useRewardButton).isVisible }
    }

    @Test
    fun continuedRewardIsClaimedAndUsed() {
        actOnHeldReward { continueButton }
        click(R.id.useRewardButton)
        val reward = screen.childFragmentManager.findFragmentByTag("dynamic-reward")!!.requireView()
        // Using the continued reward marks it used in the dynamic-reward section.
        assertEquals("Free Drink: used", text(R.id.sectionBody, reward))
    }

    @Test
    fun cancelledRewardComesBackTomorrow() {
        actOnHeldReward { cancelButton }
        // After cancelling, the use button is disabled and its second child's text mentions
        // tomorrow.
        assertFalse(view<View>(R.id.useRewardButton).isEnabled)
        assertTrue((view<ViewGroup>(R.id.useRewardButton).getChildAt(1) as android.widget.TextView).text.contains("tomorrow"))
    }

    @Test
    fun onHoldRewardWithoutOrderIsUsed() {
        open(3)
        waitFor { view<View>(R.id.onHoldButton).isVisible }
        val repository = screen.viewModel.repository
        // Dropping the reward's orderDetail locally, with no server call, hides the hold buttons
        // and leaves a disabled use button.
        repository.cardDetail.value = repository.cardDetail.value!!.run { copy(dynamicReward = dynamicReward!!.copy(orderDetail = null)) }
        waitFor { view<View>(R.id.useRewardButton).isVisible }
        assertFalse(view<View>(R.id.onHoldButton).isVisible || view<View>(R.id.useRewardButton).isEnabled)
    }

    @Test
    fun membershipPromoOpensMembershipOrOffer() {
        open(6)
        waitFor { view<View>(R.id.clPromoContent).isVisible }
        assertEquals("Become a Aqua Premium member", text(R.id.tvName))
        click(R.id.clPromoContent)
        // With two membership ids, the promo opens the membership list with ids 7 and 8.
        assertEquals(arrayListOf(7, 8), nextStarted()!!.getIntegerArrayListExtra("ids"))
        val repository = screen.viewModel.repository
        // With one id left and isFetching cleared, the promo opens the offer dialog instead, and
        // its button opens membership 7.
        repository.cardDetailResponse.value = repository.cardDetailResponse.value!!.run { copy(program = program.copy(membershipIds = listOf(7))) }
        screen.viewModel.isFetching.value = false
        click(R.id.clPromoContent)
        val offer = screen.childFragmentManager.fragments.filterIsInstance<MembershipOfferDialog>().single()
        click(R.id.bPositive, offer.requireView())
        assertEquals(7, nextStarted()!!.getIntExtra("id", 0))
    }

    @Test
    fun endedSubscriptionAsksOnceForPayment() {
        open(4)
        // Card 4's ended subscription opens a dialog by itself after the load.
        waitFor { dialog() != null }
        assertEquals("Your subscription has ended", text(R.id.tvTitle, dialog()!!.requireView()))
        click(R.id.bPositive, dialog()!!.requireView())
        val payment = screen.parentFragmentManager.fragments.filterIsInstance<SubscriptionPaymentDialog>().single()
        click(R.id.bPositive, payment.requireView())
        assertEquals("Payment not completed", text(R.id.tvMessage, payment.requireView()))
        // BillingClient.paid decides what purchase returns; finally resets it so other tests see
        // an unpaid client.
        try {
            BillingClient.paid = true
            click(R.id.bPositive, payment.requireView())
        } finally {
            BillingClient.paid = false
        }
        // A paid purchase closes the payment dialog and reloads the card.
        waitFor { loads == 2 && !payment.isAdded }
        waitLoaded()
        assertNull(dialog())
        // Opening card 4 again shows no dialog, so the ended-subscription prompt is shown once.
        open(4)
        assertNull(dialog())
    }

    @Test
    fun registersCardFromRegisterButton() {
        open(1)
        // Answers the location request that opening card 1 makes, before registration is
        // exercised.
        answerPermissions(PackageManager.PERMISSION_DENIED)
        click(R.id.bRegister)
        val registration = shadowOf(activity).peekNextStartedActivityForResult().intent
        // The registration screen is started for a result and carries the card's registration id.
        assertEquals(101, registration.getIntExtra("registration_id", 0))
        // RESULT_OK reloads the card, and RESULT_CANCELED on the second try finishes the activity.
        shadowOf(activity).receiveResult(registration, Activity.RESULT_OK, null)
        waitFor { loads == 2 }
        click(R.id.bRegister)
        shadowOf(activity).receiveResult(registration, Activity.RESULT_CANCELED, null)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun asksForLocationOfEligibleCard() {
        open(1)
        // Opening an eligible card asks for fine location.
        assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))
        answerPermissions(PackageManager.PERMISSION_DENIED)
        // Denial still leaves processing true. After it is reset, a granted answer with request
        // code 112 reloads the card and sets it again.
        assertTrue(screen.viewModel.processing)
        screen.viewModel.processing = false
        screen.onRequestPermissionsResult(112, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_GRANTED))
        waitFor { loads == 2 }
        assertTrue(screen.viewModel.processing)
    }

    @Test
    fun receiptRewardCongratulatesOnce() {
        open(2)
        waitFor { dialog() != null }
        val congratulations = dialog()!!
        // Card 2's receipt reward shows a congratulation that can't be cancelled. Confirming it
        // reloads the card, and the reloaded card shows none.
        assertEquals("CONGRATULATIONS!", text(R.id.tvTitle, congratulations.requireView()))
        assertFalse(congratulations.isCancelable)
        click(R.id.bPositive, congratulations.requireView())
        waitFor { loads == 2 }
        waitLoaded()
        assertNull(dialog())
    }

    @Test
    fun foodOrderShowcaseHoldsBackOnce() {
        open(1)
        // One second of looper time lets the food-order showcase appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertFalse(screen.isShowcaseFinished())
        // While the showcase is unfinished, back doesn't leave the screen.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        // The showcase is the last child added to the content view. Clicking it finishes the
        // showcase and marks the food-order type as shown.
        content.getChildAt(content.childCount - 1).performClick()
        assertTrue(screen.isShowcaseFinished() && screen.showcaseHelper!!.isShown(ShowcaseHelper.Type.SHOWCASE_FOOD_ORDER))
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
