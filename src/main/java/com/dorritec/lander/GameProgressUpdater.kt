/*
 * Posts each progress percent to the main handler; a negative percent selects the
 * resource-checking status text.
 */
package com.dorritec.lander

import android.os.Handler

internal class GameProgressUpdater(
    private val main: Handler,
    private val activity: MainActivity
) : Function1<Int, Unit> {
    override fun invoke(percent: Int) {
        main.post {
            activity.gameProgress.intValue = percent
            activity.gameStatus.value = if (percent < 0) "正在检查游戏资源…" else "正在解压游戏资源"
        }
    }
}
