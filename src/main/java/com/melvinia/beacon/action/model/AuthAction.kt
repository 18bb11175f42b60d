/*
 * Defines the only view action here, which carries an email address for login.
 */
package com.melvinia.beacon.action.model

import com.melvinia.beacon.data.store.ViewAction

sealed class AuthAction : ViewAction {
    data class Login(val email: String) : AuthAction()
}
