/*
 * Base for the beacon screens. It injects colours and strings through Koin, starts Koin in
 * onCreate and then observes the subclass's view model. Non-null state and event values go to
 * renderState and renderEvent. The toolbar helpers set the action bar, apply the injected colours
 * and call the subclass's initViews. Result code 2001 ends a chain of these screens: each screen
 * that receives it sets it again and finishes.
 */
package com.melvinia.beacon.internal.ui.common

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import com.melvinia.beacon.destination.BeaconKoinComponent
import com.melvinia.beacon.destination.KoinSetup
import com.melvinia.beacon.data.store.BaseViewModel
import com.melvinia.beacon.data.store.ViewRenderer
import com.melvinia.beacon.internal.ui.extensions.tint
import com.melvinia.beacon.internal.ui.extensions.tintItems
import com.melvinia.beacon.ui.R
import org.koin.android.ext.android.inject

abstract class BeaconBaseActivity : AppCompatActivity(), ViewRenderer, BeaconKoinComponent {

    /**
     * Both views are looked up lazily on first use, after the subclass has set its layout. The
     * toolbar may be absent, but root expects R.id.beacon_root to exist.
     */
    val toolbar: Toolbar? by lazy { findViewById<Toolbar>(R.id.toolbar) }
    val root: View by lazy { findViewById<View>(R.id.beacon_root) }
    /**
     * inject() is lazy, so Koin only has to be started before these are first read, which onCreate
     * does.
     */
    protected val colours: BeaconColours by inject()
    protected val stringResolver: BeaconStringResolver by inject()

    /**
     * Each colour is read from colours once and then cached.
     */
    internal val primaryTextColor by lazy { colours.maxProgress }
    internal val primaryColor by lazy { colours.progress }
    internal val primaryColorDark by lazy { colours.minProgress }

    abstract val viewModel: BaseViewModel

    abstract fun initViews()

    /**
     * Does nothing when the layout has no toolbar.
     */
    fun setupBackNavigation() {
        toolbar?.let {
            setSupportActionBar(it)
            applyNavigationIcon()
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
    }

    fun refreshToolbar() {
        setupToolbar()
    }


    /**
     * Repeats the whole toolbar setup, including initViews, and then puts the tinted up arrow
     * back.
     */
    fun refreshNavigation() {
        setupToolbar()
        applyNavigationIcon()
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /** The strings under the name some screens use. */
    fun stringResolver(): BeaconStringResolver = stringResolver

    fun finishWithResult() {
        setResult(2001)
        finish()
    }

    /**
     * Passing 2001 on means that one finishWithResult call closes every screen of this type down
     * the back stack.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == 2001) {
            setResult(2001)
            finish()
        }
    }

    /**
     * Koin is started before observeState because observeState reads viewModel, which subclasses
     * may get from Koin.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initKoin()
        observeState()
    }

    /**
     * Tints the items with the toolbar text colour before the default handling runs.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menu?.tintItems(primaryTextColor)
        return super.onCreateOptionsMenu(menu)
    }

    fun disableHomeButton() {
        supportActionBar?.apply {
            this.setDisplayHomeAsUpEnabled(false)
            this.setDisplayShowHomeEnabled(false)
        }
    }

    open fun initKoin() {
        KoinSetup.startKoin(baseContext)
    }

    open fun finishWithoutAnimation() {
        // Asks for no transition animation when this screen closes.
        overridePendingTransition(0, 0)
        finish()
    }

    /**
     * initViews runs on every call, so the refresh helpers call it again and subclasses must be
     * able to handle repeated calls.
     */
    fun setupToolbar(toolbar: Toolbar? = this.toolbar) {
        toolbar?.let { setSupportActionBar(it) }
        applyColours()
        initViews()
    }

    private fun applyColours() {
        toolbar?.setTitleTextColor(primaryTextColor)
        toolbar?.setBackgroundColor(primaryColor)
        window.statusBarColor = primaryColorDark
    }

    private fun observeState() {
        // Both observers are tied to this activity's lifecycle, and null values are skipped.
        viewModel.state.observe(this, Observer {
            if (it != null) {
                renderState(it)
            }
        })
        viewModel.events.observe(this, Observer {
            if (it != null) {
                renderEvent(it)
            }
        })
    }

    /**
     * If the drawable fails to load, the navigation icon is left unchanged. Otherwise the same
     * tinted arrow is set on the toolbar and the action bar.
     */
    private fun applyNavigationIcon() {
        val upArrow = AppCompatResources.getDrawable(this, R.drawable.hs_beacon_ic_back)

        upArrow?.let {
            it.tint(primaryTextColor)
            toolbar?.let {
                it.navigationIcon = upArrow
            }

            supportActionBar?.let {
                it.setHomeAsUpIndicator(upArrow)
            }
        }
    }

    companion object
}
