package com.melvinia.beacon.internal.core.api.cookie;

public interface CookieDatastore {

  // Return the Cookie from the datastore
  String getCookie();

  // Stores the Cookie in datastore
  void setCookie(String cookie);

  /**
   * Unlike setCookie, this takes only a value.
   */
  void setCookieValue(String value);

  // Returns a boolean if a Cookie header has been set in the datastore already.
  boolean hasCookie();
}
