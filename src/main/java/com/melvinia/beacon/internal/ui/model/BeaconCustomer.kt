package com.melvinia.beacon.internal.ui.model

data class BeaconCustomerBody(
  val name: String,
  val attributes: Map<String, String>
)

/**
 * NOT_CREATED: the API has no record of the customer yet (nothing was sent by them).
 */
enum class BeaconCustomerStatus {
  UPDATED,
  NOT_CREATED
}

data class BeaconCustomerStatusApi(
  val status: BeaconCustomerStatus
)

data class TokenApi(
  val token: String
)
