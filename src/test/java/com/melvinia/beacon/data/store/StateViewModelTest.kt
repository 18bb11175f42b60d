/*
 * Checks how StateViewModel delivers the state a reducer posts. An ordinary GenericError becomes
 * the observed state, while one wrapping a BeaconException is rethrown when the main looper runs.
 */
package com.melvinia.beacon.data.store

import android.os.Looper
import com.melvinia.beacon.BeaconException
import java.io.IOException
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StateViewModelTest {

    /** Posts whatever state the test gives it, as the screens' reducers do. */
    private class Reducer(var next: ViewState) : ViewStateHolder() {
        /**
         * Ignores both the action and the current state, and posts whatever next holds.
         */
        override fun handleAction(viewActions: ViewAction, viewState: ViewState) = postState(next)
    }

    private fun dispatch(next: ViewState): StateViewModel {
        val viewModel = StateViewModel(Reducer(next))
        viewModel.state.observeForever {}
        viewModel.dispatch(object : ViewAction {})
        return viewModel
    }

    @Test
    fun `a failed load reaches the screen as its error state`() {
        val failure = ViewState.GenericError(IOException("offline"))
        val viewModel = dispatch(failure)
        // The state is read only after the main looper has run its queued work.
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(failure, viewModel.state.value)
    }

    @Test
    fun `a Beacon error is thrown instead of rendered`() {
        dispatch(ViewState.GenericError(BeaconException("not initialized")))
        // Dispatch itself returns normally; the exception comes out of running the main looper.
        assertThrows(BeaconException::class.java) { shadowOf(Looper.getMainLooper()).idle() }
    }
}
