/*
 * Hosts the navigation graph as the primary navigation fragment, and lets the screen now shown
 * hold back a back press.
 */
package com.eldarel.wallet.ui.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.fragment.NavHostFragment
import com.eldarel.mitraaqua.R
import com.eldarel.wallet.base.BackPressHandler

/** The app's start: hosts the navigation graph, whose start destination (the card detail screen) gets this intent's extras ("card_detail", "wallet_id"). */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on first creation: after recreation the fragment manager restores the host itself,
        // and adding it again would stack a second one.
        if (savedInstanceState == null) {
            val host = NavHostFragment.create(R.xml.nav_main, intent.extras)
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, host)
                .setPrimaryNavigationFragment(host)
                .commitNow()
        }
    }

    override fun onBackPressed() {
        // Inside the host, the primary navigation fragment is the destination now on screen.
        val screen = supportFragmentManager.primaryNavigationFragment?.childFragmentManager?.primaryNavigationFragment
        if (screen is BackPressHandler && !screen.isShowcaseFinished()) return
        super.onBackPressed()
    }
}
