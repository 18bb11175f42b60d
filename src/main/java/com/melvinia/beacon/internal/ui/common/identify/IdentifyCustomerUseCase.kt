/*
 * Asks the API for the status of the stored user and records in the datastore whether that
 * customer has not been created yet.
 */
package com.melvinia.beacon.internal.ui.common.identify

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.ui.api.BeaconUiApi
import com.melvinia.beacon.internal.ui.model.BeaconCustomerStatus

internal class IdentifyCustomerUseCase(
    private val datastore: BeaconDatastore,
    private val apiClient: BeaconUiApi
) {

    suspend operator fun invoke() {
        val customerStatus = apiClient.getCustomerStatus(datastore.user)
        datastore.customerNotCreated = customerStatus == BeaconCustomerStatus.NOT_CREATED
    }
}
