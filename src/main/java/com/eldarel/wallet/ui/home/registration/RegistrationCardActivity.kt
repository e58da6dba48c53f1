/*
 * A plain screen, showing its registration_id extra, with a register button added under the body.
 */
package com.eldarel.wallet.ui.home.registration

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.eldarel.mitraaqua.R
import com.eldarel.wallet.ui.common.PlainActivity

/** Register answers RESULT_OK; back leaves it cancelled. */
class RegistrationCardActivity : PlainActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // super.onCreate must run first, because it sets the content view that this lookup depends
        // on; the button is appended to the body's parent.
        super.onCreate(savedInstanceState)
        (findViewById<View>(R.id.sectionBody)!!.parent as ViewGroup).addView(Button(this).apply {
            text = "Register"
            setOnClickListener { setResult(RESULT_OK); finish() }
        })
    }

    companion object {
        fun createIntent(context: Context, registrationId: Int): Intent =
            Intent(context, RegistrationCardActivity::class.java).putExtra("registration_id", registrationId)
    }
}
