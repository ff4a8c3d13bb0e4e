/*
 * Application class that fixes English as the only supported and default locale and exposes
 * billing objects and the subscription product list. Eligibility checks go to ContentAccessUtils.
 * onCreate sets up logging, preferences, update migration and content-access tracking, in that
 * order.
 */
package com.bribenex.mcmtextbook

import com.chibatching.kotpref.Kotpref
import com.bribenex.mcmtextbook.paid.ContentAccessUtils
import com.bribenex.mcmtextbook.paid.McmBillingUi

import pl.mp.library.appbase.LocaleManager
import pl.mp.library.appbase.billing.BillingClientLifecycle
import pl.mp.library.appbase.billing.BillingProvider
import pl.mp.library.appbase.billing.BillingUi
import pl.mp.library.appbase.custom.Analytics
import pl.mp.library.appbase.custom.AppConfigProvider
import pl.mp.library.appbase.custom.CustomLocaleApplication

import timber.log.Timber

import unnamed.MigrationUtils

class McMasterApp: CustomLocaleApplication(), BillingProvider, Analytics, AppConfigProvider {

    companion object {
        const val FIREBASE_ANDROID_SUBSCRIPTION = "android_enable_subscription"
    }

    /**
     * The init block runs when the application object is constructed, before onCreate.
     */
    init {
        val supportedLanguages = setOf("en")
        val defaultLanguage = "en"
        LocaleManager.init(supportedLanguages, defaultLanguage)
    }

    override val skuSubsList = listOf("textbook_annual_subscription")

    override val billingLifecycle: BillingClientLifecycle
        get() = BillingClientLifecycle.getInstance(this)

    /**
     * Each access builds a new McmBillingUi.
     */
    override val billingUi: BillingUi
        get() = McmBillingUi()

    override fun userEligible(name: String): Boolean {
        return ContentAccessUtils().userEligible(this)
    }

    override fun onCreate() {
        super.onCreate()
        Timber.plant(Timber.DebugTree())
        // Preferences are initialised before the migration and content-access steps that follow.
        Kotpref.init(this)
        MigrationUtils.handleUpdate(this)
        ContentAccessUtils().apply {
            setUserProperty(this@McMasterApp)
            addInfoWorker(this@McMasterApp)
        }
    }
}
