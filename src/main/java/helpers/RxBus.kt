/*
 * Events sent before a listener subscribes are lost. The serialized subject lets any thread send.
 */
package helpers

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/** App-wide event bus: send posts to every current listener of that type. */
object RxBus {
    private val bus = PublishSubject.create<Any>().toSerialized()

    fun send(event: Any) = bus.onNext(event)

    fun <T> listen(type: Class<T>): Observable<T> = bus.ofType(type)
}
