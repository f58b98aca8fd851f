/*
 * Holds string keys shared by widget broadcasts: update actions, button actions, intent extra
 * names and colour values, grouped under a sentinel. prefix and an sa. prefix.
 */
package com.galritro.apac.common.widgets

/**
 * widget global constants
 */

const val ACTION_SEN_UPDATE = "sentinel.widget.update"
const val ACTION_SA_UPDATE = "sa.widget.update"

// Sentinel action constants
const val SEN_ACTION_START_REST = "sentinel.action.rest"
const val SEN_ACTION_START_WORK = "sentinel.action.work"

//Sentinel extras constants
const val SEN_EXTRA_TITLE = "sentinel.title"
const val SEN_EXTRA_ADVICE = "sentinel.advice"
const val SEN_EXTRA_COLOR = "sentinel.color"
const val SEN_EXTRA_SHOW_REST_BTN = "sentinel.show.rest.btn"
const val SEN_EXTRA_SHOW_WORK_BTN = "sentinel.show.work.btn"
const val SEN_EXTRA_ACTION = "sentinel.action"

/**
 * Colour strings carry their group's prefix, so SEN_COLOR_RED and SA_COLOR_RED never compare
 * equal.
 */
const val SEN_COLOR_RED = "sentinel.color.red"
const val SEN_COLOR_GREEN = "sentinel.color.green"
const val SEN_COLOR_GRAY = "sentinel.color.gray"

//Speed Alert constants
const val SA_EXTRA_LIMIT = "sa.limit"
const val SA_EXTRA_SPEED = "sa.speed"
const val SA_EXTRA_LIMIT_SOURCE = "sa.source"
/**
 * These strings are compared only by value, so each key must stay unique within its group.
 */
const val SA_EXTRA_INIT_ONLY = "sa.init.only"
const val SA_COLOR_RED = "sa.color.red"
const val SA_COLOR_GREEN = "sa.color.green"
const val SA_COLOR_GRAY = "sa.color.gray"
const val SA_EXTRA_COLOR = "sa.color"
