/*
 * Holds one schedule entry by show name; the default allows no-arg construction.
 */
package com.obdalia.animedownloader

data class Schedule (
    var anime:String = ""
)
