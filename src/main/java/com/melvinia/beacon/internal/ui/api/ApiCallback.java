package com.melvinia.beacon.internal.ui.api;

import okhttp3.ResponseBody;

/**
 * Receives the start, the raw body or the failure of an API call.
 */
public interface ApiCallback {

   /**
    * Receives the raw body, not a parsed model, so the receiver does its own decoding.
    */
   void onBody(ResponseBody rawBody);

   void onStart();

   void onFailure(Throwable throwable);
}
