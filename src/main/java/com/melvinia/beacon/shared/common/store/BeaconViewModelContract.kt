package com.melvinia.beacon.shared.common.store

typealias BeaconViewModelContract = com.melvinia.beacon.data.store.BaseViewModel
