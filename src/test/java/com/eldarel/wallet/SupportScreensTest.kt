/*
 * Checks the support paths on the card screen. These are picking a chat app from a merchant's
 * contact value, the locked-user dialog's WhatsApp, call and close buttons with the
 * phone-permission flow, and the session-expired dialog's logout. openAs stores a token that the
 * wallet server answers with 423 or 401, which makes the app show the matching dialog. Started
 * intents are read one at a time through nextStarted. A null result there means nothing was
 * launched.
 */
package com.eldarel.wallet

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.Uri
import android.view.View
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import app.screens.LockedUserFragment
import app.screens.SessionExpiredFragment
import com.eldarel.mitraaqua.R
import com.eldarel.wallet.datasource.db.cache.entity.CardDetail
import com.eldarel.wallet.ui.activities.AuthenticationActivity
import com.urbanairship.UAirship
import gt.ContactLauncher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class SupportScreensTest : AppTest() {

    /** Opens a card as the holder of this token, and returns the dialog the server's answer brings up. */
    private fun openAs(token: String, dialogTag: String): DialogFragment {
        // commit writes synchronously, so the token is in place before open(1) sends the first
        // request.
        RuntimeEnvironment.getApplication().getSharedPreferences("tada", 0).edit().putString("token", token).commit()
        open(1)
        // The cast fails if no fragment with this tag was added, for example when the token is not
        // one the server rejects.
        return activity.supportFragmentManager.findFragmentByTag(dialogTag) as DialogFragment
    }

    /**
     * When the chat app is not installed, the launched intent's URI ends in id= followed by the
     * app's package, so this returns that package name.
     */
    private fun store(intent: Intent?) = intent!!.data.toString().substringAfter("id=")

    /**
     * Registers an activity for exactly this intent's package, so the launcher finds the app
     * installed and opens the intent itself rather than a store page.
     */
    private fun install(intent: Intent) = shadowOf(activity.packageManager).addResolveInfoForIntent(intent,
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = intent.`package`; name = "Chat" } })

    /**
     * Builds a card whose only data is the merchant's contact value, which is all the channel
     * choice reads here.
     */
    private fun contact(value: String?) = ContactLauncher.openContact(activity, CardDetail(merchant = CardDetail.Merchant(contact = value)))

    @Test
    fun contactButtonOpensMerchantsMessenger() {
        open(7)
        // The contact row shows only after the card has loaded, so clicking earlier would find
        // nothing to press.
        waitFor { view<View>(R.id.llContact).isVisible }
        click(R.id.bContact)
        assertEquals("com.facebook.orca", store(nextStarted()))
    }

    @Test
    fun contactPicksChannelFromPrefix() {
        open(9)
        // A "viber;" prefix picks Viber, and a value starting with "+" picks WhatsApp. Neither app
        // is installed yet, so both land on the store page.
        contact("viber;aqua")
        assertEquals("com.viber.voip", store(nextStarted()))
        contact("+621111")
        assertEquals("com.whatsapp", store(nextStarted()))
        val messenger = Intent(Intent.ACTION_VIEW, Uri.parse("https://m.me/aqua")).setPackage("com.facebook.orca")
        install(messenger)
        contact("fb;aqua")
        // With Messenger installed, the "fb;" value launches the Messenger link itself.
        assertEquals(messenger.data, nextStarted()!!.data)
        val whatsApp = Intent(Intent.ACTION_VIEW, Uri.parse("https://api.whatsapp.com/send?phone=+620000000000")).setPackage("com.whatsapp")
        install(whatsApp)
        // A blank value still falls back to WhatsApp, opening the send link with the number given
        // in whatsApp's URI.
        contact(" ")
        assertEquals(whatsApp.data, nextStarted()!!.data)
        // With no active network nothing is launched, even for an installed app, and a toast
        // explains why.
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        contact("fb;aqua")
        assertNull(nextStarted())
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast())
        // a device without a dialer
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        ContactLauncher.dialNumber(activity, "+621111")
        assertNull(nextStarted())
    }

    @Test
    fun lockedUserReachesSupport() {
        val locked = openAs("locked-user-token", "locked_user") as LockedUserFragment
        click(R.id.btnWhatsApp, locked.requireView())
        assertEquals("com.whatsapp", store(nextStarted()))
        // Granting the permission first lets btnCall place the call at once, with no request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE)
        click(R.id.btnCall, locked.requireView())
        assertEquals(Intent.ACTION_CALL, nextStarted()!!.action)
        click(R.id.btnClose, locked.requireView())
        assertFalse(locked.isAdded)
    }

    @Test
    fun callAsksForPhonePermissionFirst() {
        val locked = openAs("locked-user-token", "locked_user") as LockedUserFragment
        click(R.id.btnCall, locked.requireView())
        // The first click asks for CALL_PHONE alone.
        assertEquals(listOf(Manifest.permission.CALL_PHONE), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE, true)
        // A denial while the rationale should still be shown starts nothing, so the user can be
        // asked again.
        answerPermissions(PackageManager.PERMISSION_DENIED)
        assertNull(nextStarted())
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE, false)
        click(R.id.btnCall, locked.requireView())
        // A denial with no rationale, meaning "don't ask again", sends the user to an app-settings
        // prompt instead.
        answerPermissions(PackageManager.PERMISSION_DENIED)
        assertTrue(nextStarted()!!.component!!.className.endsWith("AppSettingsDialogHolderActivity"))
        click(R.id.btnCall, locked.requireView())
        answerPermissions(PackageManager.PERMISSION_GRANTED)
        assertEquals(Intent.ACTION_CALL, nextStarted()!!.action)
    }

    @Test
    fun expiredSessionLogsOutToAuthentication() {
        val expired = openAs("expired-session-token", "session_expired")
        // The dialog cannot be cancelled, so the user can only leave it by logging in.
        assertTrue(expired is SessionExpiredFragment && !expired.isCancelable)
        // Seeds the Airship holder with a value so that logout's clearing can be seen below.
        UAirship.J().t().x("user")
        click(R.id.btnLogin, expired.requireView())
        // Logout finishes the activity asynchronously, so the test waits for that before reading
        // the next intent.
        waitFor { activity.isFinishing }
        nextStarted()!!.run {
            assertEquals(AuthenticationActivity::class.java.name, component!!.className)
            // Both flags must be present and no others.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP, flags)
        }
        // A successful logout sets the Airship value to null and removes the stored token.
        assertNull(UAirship.J().t().value)
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("tada", 0).contains("token"))
    }

    @Test
    fun failedLogoutKeepsTheDialog() {
        val expired = openAs("expired-session-token", "session_expired")
        // With the server stopped, the logout request fails.
        server.stop()
        click(R.id.btnLogin, expired.requireView())
        // The sleep gives the failed request time to finish off the main thread. Idling the main
        // looper then runs its result.
        Thread.sleep(300)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // A failed logout leaves the dialog up, the activity running and the token stored.
        assertTrue(expired.isAdded && !activity.isFinishing)
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("tada", 0).contains("token"))
    }
}
