package com.galritro.apac.common.ivu

import android.content.Context

// The link to the in-vehicle unit, a separate device not rebuilt here: only getInstance is called.
class IVUComms private constructor(private val context: Context) {

    companion object {
        @Volatile
        private var instance: IVUComms? = null

        @JvmStatic
        fun getInstance(context: Context): IVUComms =
            instance ?: synchronized(this) {
                instance ?: IVUComms(context.applicationContext).also { instance = it }
            }
    }
}
