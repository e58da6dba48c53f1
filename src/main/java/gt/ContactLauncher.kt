/*
 * Opens a merchant contact in a chat app, or fills in the dialer with a number. openContact needs
 * a connection and takes the merchant's contact or a fixed fallback number. It then picks the app
 * by prefix: fb; goes to Messenger, viber; goes to Viber, and anything else goes to WhatsApp. Each
 * opener first checks that some activity resolves its intent. If none does, or anything throws, it
 * hands the app's name and package to goBrowser.
 */
package gt

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

import com.eldarel.mitraaqua.R
import com.eldarel.wallet.datasource.db.cache.entity.CardDetail
import com.eldarel.wallet.utils.isConnected

import extensions.goBrowser
import extensions.showToastWarning

object ContactLauncher {

    private fun openMessenger(activity: Activity, handle: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        try {
            // Pinning the package means only the Messenger app matches, so resolveActivity returns
            // null when it is not installed.
            intent.setPackage("com.facebook.orca")
            intent.data = Uri.parse("https://m.me/$handle")
            if (intent.resolveActivity(activity.packageManager) != null) {
                activity.startActivity(intent)
            } else {
                activity.goBrowser("Messenger", "com.facebook.orca")
            }
        } catch (e: Exception) {
            activity.goBrowser("Messenger", "com.facebook.orca")
        }
    }

    private fun openViber(activity: Activity, account: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        try {
            // No package is set here, so any app that handles the viber scheme counts as
            // installed.
            intent.data = Uri.parse("viber://pa?chatURI=$account")
            if (intent.resolveActivity(activity.packageManager) != null) {
                activity.startActivity(intent)
            } else {
                activity.goBrowser("Viber Messenger", "com.viber.voip")
            }
        } catch (e: Exception) {
            activity.goBrowser("Viber Messenger", "com.viber.voip")
        }
    }

    private fun openWhatsApp(activity: Activity, phone: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        try {
            intent.setPackage("com.whatsapp")

            // This follows the Messenger pattern: with the package pinned, a device without
            // WhatsApp takes the goBrowser path.
            intent.data = Uri.parse("https://api.whatsapp.com/send?phone=$phone")
            if (intent.resolveActivity(activity.packageManager) != null) {
                activity.startActivity(intent)
            } else {
                activity.goBrowser("Whatsapp", "com.whatsapp")
            }
        } catch (e: Exception) {
            activity.goBrowser("Whatsapp", "com.whatsapp")
        }
    }

    fun dialNumber(activity: Activity, number: String) {
        // ACTION_DIAL only fills in the dialer and needs no CALL_PHONE permission. On a device
        // without a dialer the error is only printed.
        val intent = Intent(Intent.ACTION_DIAL)
        intent.data = Uri.parse("tel:$number")
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }

    fun openContact(activity: Activity, detail: CardDetail?) {
        if (activity.isConnected) {
            var phone: String? = detail?.merchant?.contact
            // A missing merchant, a missing contact and a blank contact all fall back to the fixed
            // number.
            if (phone.isNullOrBlank()) {
                phone = "+620000000000"
            }
            when {
                // replace strips every occurrence of the prefix, so fb;shop becomes shop.
                phone.startsWith("fb;") -> openMessenger(
                    activity, phone.replace("fb;", "")
                )
                phone.startsWith("viber;") -> openViber(
                    activity, phone.replace("viber;", "")
                )
                else -> openWhatsApp(activity, phone)
            }
        } else {
            activity.showToastWarning(R.string.no_internet_connection)
        }
    }
}
