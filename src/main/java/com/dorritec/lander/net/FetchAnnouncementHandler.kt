package com.dorritec.lander.net

internal object FetchAnnouncementHandler : (String) -> Unit {
        /**
         * Ignores the announcement text it is given.
         */
        override fun invoke(p1: String) {
        }
    }
