/*
 * Lets a screen hold back back presses; the default never does, because it returns true.
 */
package com.eldarel.wallet.base

/** A screen that may hold back a back press until its showcase is finished. */
interface BackPressHandler {
    fun isShowcaseFinished(): Boolean = true
}
