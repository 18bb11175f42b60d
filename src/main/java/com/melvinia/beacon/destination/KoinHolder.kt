package com.melvinia.beacon.destination

typealias KoinHolder = KoinSetup
