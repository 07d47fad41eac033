/*
 * Holds one episode entry: show name, episode label and link.
 */
package com.obdalia.animedownloader

data class Anime(
    var anime:String = "",
    var episode:String = "",
    var link:String = ""
)
