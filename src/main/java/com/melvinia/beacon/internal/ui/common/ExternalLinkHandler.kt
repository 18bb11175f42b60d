package com.melvinia.beacon.internal.ui.common

typealias ExternalLinkHandler = CustomTabsLauncher
