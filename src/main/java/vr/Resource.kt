/*
 * ResourceIdle and ResourceError are Resource<Nothing>, so through out T either one fits any
 * Resource<T>.
 */
package vr

/** The state of a server call: running (idle), answered, or failed with the server's code and message. */
sealed class Resource<out T> {
    object ResourceIdle : Resource<Nothing>()

    data class ResourceSuccess<out T>(val data: T) : Resource<T>()

    data class ResourceError(val code: Int, val message: String?) : Resource<Nothing>()
}
