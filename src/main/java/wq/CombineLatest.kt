/*
 * Each source sets the result from its new value and the other source's current one, which is null
 * until that source has emitted. For example, a = 1 with b unset gives f(1, null).
 */
package wq

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData

/** Emits f(a, b) with the latest value of each whenever either changes. */
fun <A, B, R> combineLatest(a: LiveData<A>, b: LiveData<B>, f: (A?, B?) -> R): LiveData<R> =
    MediatorLiveData<R>().apply {
        addSource(a) { value = f(it, b.value) }
        addSource(b) { value = f(a.value, it) }
    }
