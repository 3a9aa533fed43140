package com.dorritec.lander.net

internal object FetchAnnouncementHandler : (String) -> Unit {
        /**
         * Ignores the error message it is given.
         */
        override fun invoke(message: String) {
        }
    }
