/*
 * A ViewModel base that is also a KoinComponent and exposes viewModelScope, whose coroutines are
 * cancelled when the ViewModel is cleared.
 */
package com.eldarel.wallet.base

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope as scope
import kotlinx.coroutines.CoroutineScope
import org.koin.core.KoinComponent

abstract class BaseViewModel : ViewModel(), KoinComponent {
    /** The ViewModel's own scope, so subclasses use it without importing the extension. */
    val viewModelScope: CoroutineScope get() = scope
}
