/*
 * Plain screens that list their intent extras, with factories that set the extra keys.
 */
package com.eldarel.wallet.ui.activities

import android.content.Context
import android.content.Intent
import androidx.core.os.bundleOf
import com.eldarel.wallet.ui.common.PlainActivity

class AuthenticationActivity : PlainActivity()

class PerkDetailActivity : PlainActivity()

class NotificationPreferenceActivity : PlainActivity() {
    companion object {
        fun createIntent(context: Context, merchantId: String, customerId: String): Intent =
            Intent(context, NotificationPreferenceActivity::class.java)
                .putExtra("merchant_id", merchantId).putExtra("customer_id", customerId)
    }
}

class OpenMembershipActivity : PlainActivity() {
    companion object {
        /**
         * Copied into an ArrayList so the bundle holds its own list rather than the caller's.
         */
        fun argsForIds(ids: List<Int>) = bundleOf("ids" to ArrayList(ids))
        fun argsForMembership(id: Int) = bundleOf("id" to id)
    }
}

class WebViewActivity : PlainActivity() {
    companion object {
        /**
         * A null merchantId is still put, so the screen lists it as "merchant_id: null".
         */
        fun createIntent(context: Context, url: String, merchantId: String?): Intent =
            Intent(context, WebViewActivity::class.java).putExtra("url", url).putExtra("merchant_id", merchantId)
    }
}
