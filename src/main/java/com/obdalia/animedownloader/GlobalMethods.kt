package com.obdalia.animedownloader

/**
 * HELPERS THAT SEVERAL SCREENS SHARE.
 */
class GlobalMethods {
    companion object {
        /**
         * THE FCM TOPIC OF AN ANIME: ITS NAME WITHOUT SPACES AND PUNCTUATION. A NEW ANIME DOCUMENT
         * STORES IT AS ITS TOPIC, AND THE SCHEDULE'S BELL SUBSCRIBES TO IT.
         */
        fun convertToTopic(anime: String): String =
            anime.replace(" ", "").replace("!","").replace(",","").replace("\'","")
                .replace("(","").replace(")","").replace("=","").replace("/", "")
                .replace("\\", "").replace("{","").replace("}","")
                .replace(":", "").replace(";","").replace("\"","")
                .replace("+", "").replace("*","").replace("#","")
                .replace("^","").replace("$","").replace("&","").replace("?","")
    }
}
