/*
 * Writes screens, events and deep links to the Android log under one tag, through one shared
 * Analytics instance. Params builds the Bundles those calls print.
 */
package helpers

import android.os.Bundle
import android.util.Log
import androidx.core.os.bundleOf
import com.eldarel.wallet.datasource.db.cache.entity.CardDetail

/** Screen and event logging; events go to the log (tag "Analytics"). */
class Analytics {
    fun logScreen(screenName: String, params: Bundle) {
        Log.i(TAG, "screen $screenName $params")
    }

    fun log(event: String, bundle: Bundle) {
        Log.i(TAG, "event $event $bundle")
    }

    object Params {
        /**
         * A null card gives a Bundle with all three keys mapped to null, not an empty Bundle.
         */
        fun forCard(card: CardDetail?): Bundle =
            bundleOf("wallet_id" to card?.walletId, "card_name" to card?.cardName, "program_type" to card?.program?.type)

        fun forBanner(banner: CardDetail.Banner): Bundle =
            bundleOf("banner_type" to banner.type?.name, "banner_url" to banner.targetUrl)
    }

    companion object {
        const val TAG = "Analytics"
        private val default = Analytics()
        fun instance() = default
    }
}

fun trackDeepLink(params: Bundle) {
    Log.i(Analytics.TAG, "deep_link $params")
}
