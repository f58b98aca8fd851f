package com.galritro.apac.common.user

/**
 * The driver the sign-in app announced.
 */
data class User(val id: Long, val name: String?)
