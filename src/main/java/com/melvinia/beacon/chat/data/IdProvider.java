/*
 * Supplies a fresh string id each time generateId is called.
 */
package com.melvinia.beacon.chat.data;

public interface IdProvider {
    String generateId();
}
