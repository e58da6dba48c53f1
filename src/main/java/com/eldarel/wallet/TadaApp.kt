/*
 * Starts Koin once, as the process starts, and declares the object graph: app-wide singletons, a
 * view model factory, and a scope per opened card tied to CardDetailFragment.
 */
package com.eldarel.wallet

import android.app.Application
import android.content.SharedPreferences
import auth.AuthManager
import com.eldarel.mitraaqua.R
import com.eldarel.wallet.base.FeatureFragment
import com.eldarel.wallet.datasource.db.WalletDatabase
import com.eldarel.wallet.ui.home.detail.CardDetailFragment
import features.FeatureLoaderViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.context.startKoin
import org.koin.dsl.module
import session.SessionViewModel
import vr.WalletApi
import yr.CardDetailRepository

class TadaApp : Application() {

    /**
     * Lazy, so the preferences file is opened only on first read, here when AuthManager is first
     * resolved.
     */
    val preferences: SharedPreferences by lazy { getSharedPreferences("tada", MODE_PRIVATE) }

    override fun onCreate() {
        super.onCreate()
        startKoin {
            // Registers the application context that androidContext() returns below for
            // WalletDatabase.
            androidContext(this@TadaApp)
            modules(module {
                single { AuthManager(preferences) }
                // The base URL comes from resources; the second argument is resolved from this
                // module by the type it expects.
                single { WalletApi.create(getString(R.string.wallet_base_url), get()) }
                single { WalletDatabase(androidContext()) }
                single { FeatureLoaderViewModel() }
                // viewModel rather than single, so each owner gets its own SessionViewModel.
                viewModel { SessionViewModel(get()) }
                // One scope per opened card: its number, and the repository the screen and its sections share.
                scope<CardDetailFragment> {
                    // The card number arrives as a parameter when this definition is first
                    // resolved in the scope; the qualifier keeps it apart from any other String
                    // definition.
                    scoped(FeatureFragment.qualifier()) { (cardNumber: String) -> cardNumber }
                    scoped { CardDetailRepository(get(), get()) }
                }
            })
        }
    }
}
