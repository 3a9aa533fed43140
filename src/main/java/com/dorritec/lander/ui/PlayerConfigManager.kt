package com.dorritec.lander.ui

import android.content.Context
import java.io.File

/**
 * The player's game config folder: the cstrike directory under the engine's user data
 * (filesDir/cs16-userdata), where GameSettings and the engine keep config.cfg and the touch files.
 */
object PlayerConfigManager {
    /**
     * Only builds the path; the folder is neither created nor checked here.
     */
    fun configDir(context: Context): File = File(context.filesDir, "cs16-userdata/cstrike")
}
