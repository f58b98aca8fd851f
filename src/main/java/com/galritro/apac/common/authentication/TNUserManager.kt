package com.galritro.apac.common.authentication

import android.content.Context
import android.telephony.TelephonyManager

import com.galritro.apac.common.db.CommonDatabase
import com.galritro.apac.common.user.User

import java.util.Locale

class TNUserManager {
    companion object {
        /**
         * The driver of the last sign-in broadcast (rows ALL/COMMON/user.id and user.name, kept by
         * BaseApplication), null when logged out.
         */
        fun getLoggedInUser(context: Context): User? {
            val dao = CommonDatabase.get(context).configDao()
            val id = dao.findConfig("ALL", "COMMON", "user.id")?.value?.toLongOrNull() ?: return null
            return User(id, dao.findConfig("ALL", "COMMON", "user.name")?.value)
        }

        /**
         * The SIM's country code, else the network's, upper case; else the locale's country.
         */
        fun getRegion(context: Context): String {
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
            val country = tm?.simCountryIso.takeUnless { it.isNullOrEmpty() }
                ?: tm?.networkCountryIso.takeUnless { it.isNullOrEmpty() }
            return country?.uppercase(Locale.ROOT) ?: Locale.getDefault().country
        }
    }
}
