/*
 * Renders the body of the layout upload dialog as a composable function object. When the layout
 * file is absent it shows only a red notice ending with the activity's LAYOUT_FILE_PATH. Otherwise
 * it shows a name field and an optional description field bound to the given MutableStates,
 * followed by an error line. This class only reads isUploadingState and errorMsgState; whatever
 * holds those states sets them, and both fields lock while an upload runs.
 */
package com.dorritec.lander

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorritec.lander.ui.theme.AccentGreen
import com.dorritec.lander.ui.theme.AccentRed
import com.dorritec.lander.ui.theme.DarkBg
import com.dorritec.lander.ui.theme.DividerColor
import com.dorritec.lander.ui.theme.TextPrimary
import com.dorritec.lander.ui.theme.TextSecondary

/**
 * 布局上传对话框正文：布局文件缺失时给出提示，否则显示名称与简介输入框.
 */
internal class UploadDialogBody(
    private val fileExists: Boolean,
    private val activity: MainActivity,
    private val layoutNameState: MutableState<String>,
    private val isUploadingState: MutableState<Boolean>,
    private val layoutDescState: MutableState<String>,
    private val errorMsgState: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top) {
            // fileExists is fixed when the object is built, so recomposition never switches
            // branches; showing the form after the file appears needs a new instance.
            if (!fileExists) {
                // The path is appended so the user can see exactly which file the app looked for.
                Text(text = "未找到布局文件\n请先在游戏中设置操作布局后再上传。\n\n文件路径：${activity.LAYOUT_FILE_PATH}", color = AccentRed, fontSize = 13.sp, lineHeight = 19.sp)
            } else {
                Text(text = "将上传当前游戏中的操作布局文件", color = TextSecondary, fontSize = 12.sp)
                Spacer(Modifier.height(12.dp))
                // The onValueChange handler is wrapped in remember so one instance, built around
                // layoutNameState, survives recompositions; enabled reads isUploadingState, so the
                // field greys out while an upload is in progress.
                OutlinedTextField(
                    value = layoutNameState.value,
                    onValueChange = remember { MainActivityLayoutUploadDialogClosure4x1x1x1(layoutNameState) },
                    label = { Text("布局名称") },
                    placeholder = { Text("输入布局名称") },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isUploadingState.value,
                    singleLine = true,
                    textStyle = TextStyle(color = TextPrimary, fontSize = 14.sp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = AccentGreen, unfocusedBorderColor = DividerColor,
                        cursorColor = AccentGreen, focusedContainerColor = DarkBg,
                        unfocusedContainerColor = DarkBg
                    ),
                    shape = RoundedCornerShape(10.dp)
                )
                Spacer(Modifier.height(10.dp))
                // Unlike the name field this one is not single-line and may grow to four lines,
                // and its handler is likewise remembered around layoutDescState.
                OutlinedTextField(
                    value = layoutDescState.value,
                    onValueChange = remember { MainActivityLayoutUploadDialogClosure4x1x2x1(layoutDescState) },
                    label = { Text("布局简介（选填）") },
                    placeholder = { Text("输入布局简介") },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isUploadingState.value,
                    maxLines = 4,
                    textStyle = TextStyle(color = TextPrimary, fontSize = 14.sp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = AccentGreen, unfocusedBorderColor = DividerColor,
                        cursorColor = AccentGreen, focusedContainerColor = DarkBg,
                        unfocusedContainerColor = DarkBg
                    ),
                    shape = RoundedCornerShape(10.dp)
                )
                // An empty errorMsgState hides both the spacer and the text, so no 8dp gap is left
                // under the fields when there is no error.
                if (errorMsgState.value.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    Text(errorMsgState.value, color = AccentRed, fontSize = 12.sp)
                }
            }
        }
    }
}
