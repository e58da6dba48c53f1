/*
 * Wraps a server call in a Resource, turning thrown failures into ResourceError.
 */
package vr

import com.google.gson.Gson
import com.google.gson.JsonObject
import retrofit2.HttpException

/** Runs a server call; an HTTP error carries the "message" of the server's JSON error body. */
suspend fun <T> safeApiCall(block: suspend () -> T): Resource<T> = try {
    Resource.ResourceSuccess(block())
} catch (e: HttpException) {
    val message = runCatching {
        // Example: a 404 with body {"message":"Card 9 not found"} gives ResourceError(404, "Card 9
        // not found"). A missing or non-JSON body makes runCatching yield null, and the HTTP
        // status message is used instead.
        Gson().fromJson(e.response()?.errorBody()?.string(), JsonObject::class.java).get("message").asString
    }.getOrNull()
    Resource.ResourceError(e.code(), message ?: e.message())
} catch (e: Exception) {
    // Failures that aren't HTTP errors, such as I/O errors, use code 0.
    Resource.ResourceError(0, e.message)
}
