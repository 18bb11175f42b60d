/*
 * Reports whether a Retrofit HTTP error has status 404.
 */
package com.melvinia.beacon.internal.ui.extensions

import retrofit2.HttpException

internal fun HttpException.is404(): Boolean = this.code() == 404
