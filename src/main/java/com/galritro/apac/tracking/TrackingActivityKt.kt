package com.galritro.apac.tracking

/**
 * Process-wide and only ever set to true, so it resets only with a new process.
 */
var allServicesStarted = false
