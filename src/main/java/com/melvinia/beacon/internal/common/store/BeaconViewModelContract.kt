package com.melvinia.beacon.internal.common.store

typealias BeaconViewModelContract = com.melvinia.beacon.data.store.BaseViewModel
