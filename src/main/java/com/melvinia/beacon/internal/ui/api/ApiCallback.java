package com.melvinia.beacon.internal.ui.api;

import k.d0;

/**
 * Receives the start, the raw body or the failure of an API call.
 */
public interface ApiCallback {

   /**
    * Receives the raw body, not a parsed model, so the receiver does its own decoding.
    */
   void onBody(d0 rawBody);

   void onStart();

   void onFailure(Throwable throwable);
}
