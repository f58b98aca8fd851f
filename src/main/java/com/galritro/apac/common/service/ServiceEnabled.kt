package com.galritro.apac.common.service

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

import com.galritro.apac.common.db.CommonDatabase

/**
 * Watches the enabled-services row and runs enabledAction when there is no row yet (a device not
 * yet registered) or the row names any of the codes, disabledAction otherwise; again on every
 * change of the row.
 */
fun observeIsServiceEnabledForTracking(
    owner: LifecycleOwner,
    db: CommonDatabase,
    environment: String,
    vararg codes: String,
    enabledAction: () -> Unit,
    disabledAction: () -> Unit
) {
    db.configDao().getAllEnabledServices(environment).observe(owner, Observer { config ->
        val value = config?.value
        // The same membership rule as ConfigDao.isServiceEnabled: the quoted code in the array.
        if (value == null || codes.any { value.contains("\"$it\"", ignoreCase = true) }) {
            enabledAction()
        } else {
            disabledAction()
        }
    })
}
