/*
 * Renders a log-out text button that, on click, calls launcherScreenLambda12 with the auth-failure
 * message state and null, then launcherScreenLogOut.
 */
package com.dorritec.lander

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun AuthFailedLogOutButton(activity: MainActivity, authFailedMsg: MutableState<String?>) {
    TextButton(onClick = { launcherScreenLambda12(authFailedMsg, null); launcherScreenLogOut(activity) }) { Text("退出登录") }
}
