/*
 * Supplies the splash base class with its layout, remote config resource and the menu activity to
 * open next. It also ties the application's billing lifecycle to this activity's lifecycle.
 */
package com.bribenex.mcmtextbook

import android.content.Intent
import android.os.Bundle

import pl.mp.library.appbase.banners.BannersUpdate
import pl.mp.library.appbase.billing.BillingClientLifecycle
import pl.mp.library.appbase.billing.BillingProvider
import pl.mp.library.appbase.custom.SplashActivity
import pl.mp.library.appbase.kotlin.AppConfig
import pl.mp.mcmaster.R

/**
 * Splash screen activity.
 */
class MainActivity : SplashActivity() {

    private var billingClientLifecycle: BillingClientLifecycle? = null

    override val layoutRes = R.layout.activity_splash
    override val intentToStart: Intent
        get() = Intent(this, MenuActivity::class.java)
    override fun getConfig() = R.xml.remote_config

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (application as BillingProvider).billingLifecycle?.let {
            this.billingClientLifecycle = it
            lifecycle.addObserver(it)
        }
    }

    override fun afterFetch() {
        AppConfig.changeAppConfig(this)
        BannersUpdate(applicationContext).update()
        // The app config and banners are refreshed before the base class's own afterFetch step
        // runs.
        super.afterFetch()
    }
}
