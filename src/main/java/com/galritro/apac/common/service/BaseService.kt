package com.galritro.apac.common.service

import android.content.BroadcastReceiver
import android.content.IntentFilter

import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleService

/**
 * A LifecycleService (services observe LiveData with themselves as owner) that unregisters the
 * receivers registered through registerTTReceiver when it is destroyed.
 */
open class BaseService : LifecycleService() {

    private val receivers = ArrayList<BroadcastReceiver>()

    /**
     * Exported: the broadcasts come from the system and from other apps (SmartNav3D).
     */
    fun registerTTReceiver(receiver: BroadcastReceiver, filter: IntentFilter) {
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_EXPORTED)
        receivers.add(receiver)
    }

    override fun onDestroy() {
        receivers.forEach { unregisterReceiver(it) }
        receivers.clear()
        super.onDestroy()
    }
}
