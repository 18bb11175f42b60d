// Stand-in for kotlin-coroutines-retrofit (not served by the registry): awaits a Retrofit call
// and hands back its outcome as a Result instead of throwing.
package ru.gildor.coroutines.retrofit

import kotlinx.coroutines.suspendCancellableCoroutine
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response
import kotlin.coroutines.resume

sealed class Result<out T : Any> {
    /** A 2xx answer with its body and the raw response. */
    class Ok<out T : Any>(val value: T, val response: okhttp3.Response) : Result<T>()

    /** A non-2xx answer. */
    class Error(val exception: HttpException, val response: okhttp3.Response) : Result<Nothing>()

    /** The call failed before an answer came (network, conversion, empty body). */
    class Exception(val exception: Throwable) : Result<Nothing>()

    fun getOrThrow(): T = when (this) {
        is Ok -> value
        is Error -> throw exception
        is Exception -> throw exception
    }
}

suspend fun <T : Any> Call<T>.awaitResult(): Result<T> = suspendCancellableCoroutine { continuation ->
    enqueue(object : Callback<T> {
        override fun onResponse(call: Call<T>, response: Response<T>) {
            val body = response.body()
            continuation.resume(
                when {
                    !response.isSuccessful -> Result.Error(HttpException(response), response.raw())
                    body == null -> Result.Exception(NullPointerException("Response body is null"))
                    else -> Result.Ok(body, response.raw())
                }
            )
        }

        override fun onFailure(call: Call<T>, t: Throwable) {
            if (!continuation.isCancelled) continuation.resume(Result.Exception(t))
        }
    })
    continuation.invokeOnCancellation { cancel() }
}
