/*
 * A plain destination that lists its arguments under the title ProfileFragment.
 */
package com.eldarel.wallet.ui.profile

import com.eldarel.wallet.ui.common.PlainFragment

class ProfileFragment : PlainFragment()
