/*
 * Base class for Robolectric tests of the card detail screen. Each test gets a fresh WalletServer
 * on port 8089, and the app, server and Koin are torn down afterwards. open launches MainActivity
 * with a card's extras, finds the CardDetailFragment, and waits for its first load. After that,
 * loads counts each new load by its ResourceIdle. The other helpers read views, dialogs, started
 * activities, permission requests, log lines and the options popup.
 */
package com.eldarel.wallet

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.eldarel.wallet.ui.activities.MainActivity
import com.eldarel.wallet.ui.home.detail.CardDetailFragment
import dialog.AppDialog
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import server.WalletServer
import vr.Resource

/** Starts the wallet server stand-in on the app's port, and the app from its launcher activity. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: WalletServer
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    lateinit var screen: CardDetailFragment

    /** How many loads of the card have started since it was opened. */
    var loads = 0

    @Before
    fun startServer() {
        server = WalletServer(8089).apply { start() }
    }

    @After
    fun stopAll() {
        // This runs only when a test opened a screen. A failure while tearing it down is ignored,
        // so the server and Koin still stop.
        if (::controller.isInitialized) runCatching { controller.pause().stop().destroy() }
        server.stop()
        // Koin can't be started twice, so stopping it lets the next test's app start it again.
        stopKoin()
    }

    /** Opens the card with this wallet id (its number is 880100000000000<id> in the data) and waits for the load. */
    fun open(walletId: Long, extras: Intent.() -> Unit = {}): CardDetailFragment {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .putExtra("card_detail", "880100000000000$walletId").putExtra("wallet_id", walletId).apply(extras)
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // The cast goes two levels down through primary navigation fragments, and fails if
        // anything other than the card screen is there.
        screen = activity.supportFragmentManager.primaryNavigationFragment!!
            .childFragmentManager.primaryNavigationFragment as CardDetailFragment
        waitLoaded()
        // The first load ended before the observer below exists, so it is counted by hand.
        // observeForever then replays the current value, which is not idle and adds nothing.
        loads = 1
        screen.viewModel.resourceState.observeForever { if (it is Resource.ResourceIdle) loads++ }
        return screen
    }

    /**
     * Done when resourceState holds a result: not null and not the ResourceIdle that
     * fetchCardDetail sets while a load runs.
     */
    fun waitLoaded() = waitFor { screen.viewModel.resourceState.value.let { it != null && it !is Resource.ResourceIdle } }

    /** Runs the main looper while the app's calls to the server finish on their own threads. */
    fun waitFor(condition: () -> Boolean) {
        // Up to 1000 rounds of idling then sleeping 10 ms, so about ten seconds before failing.
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    fun <T : View> view(id: Int): T = screen.requireView().findViewById(id)

    fun text(id: Int, root: View = screen.requireView()) = root.findViewById<TextView>(id).text.toString()

    fun click(id: Int, root: View = screen.requireView()) {
        root.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * null when that fragment has no child AppDialog under the tag app_dialog.
     */
    fun dialog(fragment: Fragment = screen) =
        fragment.childFragmentManager.findFragmentByTag("app_dialog") as AppDialog?

    /** The next screen the app started, past its permission requests. */
    fun nextStarted(): Intent? = generateSequence { shadowOf(activity).nextStartedActivity }
        .firstOrNull { it.action != "android.content.pm.action.REQUEST_PERMISSIONS" }

    /** Answers the app's last permission request through the activity, as the system does. */
    fun answerPermissions(result: Int) {
        val request = shadowOf(activity).lastRequestedPermission
        // the request is over, so the next one is asked for again
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false)
        // Every requested permission gets the same result, for example all denied.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun analytics() = ShadowLog.getLogsForTag("Analytics").map { it.msg }

    /** The titles of the options menu that the screen shows. */
    fun menu(): List<String> {
        click(com.eldarel.mitraaqua.R.id.bOption)
        val list = menuList()
        return (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
    }

    fun clickMenu(title: String) {
        val titles = menu()
        val list = menuList()
        // The position is the title's index in the list just read; a missing title gives -1.
        list.performItemClick(null, titles.indexOf(title), 0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Robolectric keeps the latest popup window, whose content view holds the menu's ListView.
     */
    private fun menuList() = findList(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView)!!

    /**
     * Searches depth-first for the first ListView, since the popup's content view may wrap it.
     */
    private fun findList(view: View): ListView? = when (view) {
        is ListView -> view
        is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findList(view.getChildAt(it)) }
        else -> null
    }
}
