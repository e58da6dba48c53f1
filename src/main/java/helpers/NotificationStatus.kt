/*
 * Reports whether the user allows this app's notifications, using the Context that Koin provides.
 */
package helpers

import android.content.Context
import androidx.core.app.NotificationManagerCompat
import org.koin.core.KoinComponent
import org.koin.core.get

object NotificationStatus : KoinComponent {
    fun isEnabled() = NotificationManagerCompat.from(get<Context>()).areNotificationsEnabled()
}
