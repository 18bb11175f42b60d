/*
 * OkHttp interceptor that adds the stored cookie to outgoing requests. When CookieDatastore
 * reports a stored cookie, it sets the Cookie header from it on each request. Otherwise the
 * request goes on unchanged.
 */
package com.melvinia.beacon.internal.core.api.cookie;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds a Cookie header to the request, only if one exists in {@link CookieDatastore}
 */
public final class CookieInterceptor implements Interceptor {

  private final CookieDatastore cookieDatastore;

  private final String cookieHeaderName = "Cookie";


  public CookieInterceptor(CookieDatastore cookieDatastore) {
    this.cookieDatastore = cookieDatastore;
  }

  @Override
  public Response intercept(Interceptor.Chain chain) throws IOException {
    if (chain == null) {
      throw new RuntimeException("Interceptor.chain is null");
    } else {
      Request originalRequest = chain.request();
      // getCookie is read only after hasCookie returns true.
      if (this.cookieDatastore.hasCookie()) {
        Request.Builder requestBuilder = originalRequest.newBuilder();
        // OkHttp's header() replaces any Cookie header the request already carried rather than
        // adding a second one.
        requestBuilder.header(this.cookieHeaderName, this.cookieDatastore.getCookie());
        Response response = chain.proceed(requestBuilder.build());
        if (response == null) {
          throw new NullPointerException();
        }

        return response;
      } else {
        return chain.proceed(originalRequest);
      }
    }
  }
}
