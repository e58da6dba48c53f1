/*
 * A plain destination that lists its arguments under the title CardTransactionFragment.
 */
package com.eldarel.wallet.ui.transaction

import com.eldarel.wallet.ui.common.PlainFragment

class CardTransactionFragment : PlainFragment()
