/*
 * A plain screen whose arguments come from createArgs, under the keys card_name and number.
 */
package com.eldarel.wallet.ui.common.barcode

import androidx.core.os.bundleOf
import com.eldarel.wallet.ui.common.PlainFragment

class BarcodeNumberFragment : PlainFragment() {
    companion object {
        fun createArgs(cardName: String, number: String) = bundleOf("card_name" to cardName, "number" to number)
    }
}
