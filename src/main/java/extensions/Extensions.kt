package extensions

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.annotation.StringRes

/** Opens the store page of [packageName], on the web when no store app handles market://. */
fun Activity.goBrowser(appName: String, packageName: String) {
    var intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
    // resolveActivity is null when nothing installed handles the market scheme, and startActivity
    // would then throw ActivityNotFoundException.
    if (intent.resolveActivity(this.packageManager) == null) {
        intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName"))
    }
    Toast.makeText(this, appName, Toast.LENGTH_SHORT).show()
    startActivity(intent)
}

fun Context.showToastWarning(@StringRes resId: Int) {
    Toast.makeText(this, resId, Toast.LENGTH_SHORT).show()
}

fun Activity.openWhatsAppChat(phone: String) {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://api.whatsapp.com/send?phone=$phone"))
        .setPackage("com.whatsapp")
    // setPackage limits the link to that one app, so this is null when that app can't take it.
    if (intent.resolveActivity(packageManager) != null) {
        startActivity(intent)
    } else {
        goBrowser("Whatsapp", "com.whatsapp")
    }
}
