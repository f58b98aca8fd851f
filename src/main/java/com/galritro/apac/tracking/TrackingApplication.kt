package com.galritro.apac.tracking

import com.galritro.apac.common.application.BaseApplication
import com.galritro.apac.common.db.CommonDatabase
import com.galritro.apac.common.gps.AppGps
import com.galritro.apac.tracking.net.TrackingComms

import timber.log.Timber

open class TrackingApplication : BaseApplication() {

    // lateinit exposes public fields, read from Java as appGPS and comms.
    lateinit var appGPS: AppGps
    lateinit var comms: TrackingComms

    override fun onCreate() {
        super.onCreate()
        // One tree per process, though the host may create the application again.
        if (Timber.treeCount() == 0) Timber.plant(Timber.DebugTree())
        CommonDatabase.get(this)
        appGPS = AppGps(this)
        comms = TrackingComms(this)
        startComms(comms)
    }
}
