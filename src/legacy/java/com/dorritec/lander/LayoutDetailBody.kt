/*
 * Builds the body of a layout detail view as a composable lambda: a scrollable column with a
 * header card, the upload time, an optional description, a download button and controls shown only
 * to the layout's owner. The lambda captures the Boolean flags as plain values, so it must be
 * rebuilt to reflect new ones. isBusy disables every button together, while isDownloading,
 * isPublishing and isDeleting go only to the content of their own button. Which owner controls
 * appear depends on the published and rejected flags, and the delete button flips the shared
 * showDeleteConfirm state instead of calling a delete callback.
 */
package com.dorritec.lander

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorritec.lander.ui.theme.accentBlue
import com.dorritec.lander.ui.theme.darkCard
import com.dorritec.lander.ui.theme.textMuted
import com.dorritec.lander.ui.theme.textSecondary

/**
 * Returns the content rather than drawing it, so this plain function can be passed wherever a
 * composable slot is expected, and no composable call runs until the returned lambda is invoked.
 */
internal fun LayoutDetailBody(
    layout: LayoutItem,
    isBusy: Boolean,
    onDownload: () -> Unit,
    onPublish: () -> Unit,
    isDownloading: Boolean,
    isPublishing: Boolean,
    showDeleteConfirm: MutableState<Boolean>,
    isDeleting: Boolean
): @Composable () -> Unit = {
        Column(
          modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
          verticalArrangement = Arrangement.Top,
          horizontalAlignment = Alignment.Start
        ) {
          // Header card whose inner content comes from MainActivityLayoutDetailDialogClosure4x1x1,
          // which is given the whole layout.
          Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            color = darkCard,
            content = MainActivityLayoutDetailDialogClosure4x1x1(layout)
          )
          Spacer(modifier = Modifier.height(12.dp))
          Text(
            text = "上传时间",
            color = textMuted,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
          )
          Spacer(modifier = Modifier.height(4.dp))
          Text(
            text = layout.uploadTime,
            color = textSecondary,
            fontSize = 13.sp
          )
          // For an empty description the heading and text are skipped entirely, so no gap is left.
          // A description made only of spaces still shows.
          if (layout.layoutDesc.length > 0) {
            Spacer(modifier = Modifier.height(14.dp))
            Text(
              text = "布局简介",
              color = textMuted,
              fontSize = 12.sp,
              fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
              text = layout.layoutDesc,
              color = textSecondary,
              fontSize = 13.sp,
              lineHeight = 19.sp
            )
          }
          Spacer(modifier = Modifier.height(16.dp))
          // Download is offered to every viewer in every ownership and review state. isDownloading
          // only changes the button content, and the enabled state follows isBusy alone.
          Button(
            onClick = onDownload,
            modifier = Modifier.fillMaxWidth().height(44.dp),
            enabled = !isBusy,
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(containerColor = accentBlue, contentColor = Color.White),
            content = MainActivityLayoutDetailDialogClosure4x1x2(isDownloading)
          )
          Spacer(modifier = Modifier.height(4.dp))
          Text(
            text = "下载后将覆盖当前操作布局，重启游戏生效",
            modifier = Modifier.fillMaxWidth(),
            color = textMuted,
            fontSize = 11.sp,
            textAlign = TextAlign.Center
          )
          // Tells the owner of a rejected layout to check the website email for the reason and to
          // delete and re-upload, since no publish button appears for rejected layouts below.
          if (layout.isOwner && layout.rejected) {
            Spacer(modifier = Modifier.height(12.dp))
            Text(
              text = "审核未通过，请前往官网邮件查看原因",
              modifier = Modifier.fillMaxWidth(),
              color = Color(0xFFEF5350),
              fontSize = 12.sp,
              textAlign = TextAlign.Center
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
              text = "如需重新发布，请删除此布局后重新上传",
              modifier = Modifier.fillMaxWidth(),
              color = textMuted,
              fontSize = 11.sp,
              textAlign = TextAlign.Center
            )
          }
          // Publish appears only for an owner's unpublished, unrejected layout. For example,
          // published=false with rejected=true shows the notice above and no button.
          if (layout.isOwner && !layout.published && !layout.rejected) {
            Spacer(modifier = Modifier.height(12.dp))
            Button(
              onClick = onPublish,
              modifier = Modifier.fillMaxWidth().height(44.dp),
              enabled = !isBusy,
              shape = RoundedCornerShape(10.dp),
              colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFFA726), contentColor = Color.Black),
              content = MainActivityLayoutDetailDialogClosure4x1x3(isPublishing)
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
              text = "发布后需要审核通过才能被其他玩家看到",
              modifier = Modifier.fillMaxWidth(),
              color = textMuted,
              fontSize = 11.sp,
              textAlign = TextAlign.Center
            )
          }
          // Every owner sees delete in each state. The click handler is remembered, so the same
          // instance built around showDeleteConfirm survives recomposition, and no deletion is
          // called from here.
          if (layout.isOwner) {
            Spacer(modifier = Modifier.height(12.dp))
            OutlinedButton(
              onClick = remember { MainActivityLayoutDetailDialogClosure4x1x4x1(showDeleteConfirm) },
              modifier = Modifier.fillMaxWidth().height(44.dp),
              enabled = !isBusy,
              shape = RoundedCornerShape(10.dp),
              colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFFEF5350)),
              border = BorderStroke(width = 1.dp, color = Color(0xFFEF5350).copy(alpha = 0.5f)),
              content = MainActivityLayoutDetailDialogClosure4x1x5(isDeleting)
            )
            // The warning that the public copy goes too is shown only while the layout is live,
            // meaning published and not rejected.
            if (layout.published && !layout.rejected) {
              Spacer(modifier = Modifier.height(4.dp))
              Text(
                text = "删除后已发布的布局也将一并移除",
                modifier = Modifier.fillMaxWidth(),
                color = textMuted,
                fontSize = 11.sp,
                textAlign = TextAlign.Center
              )
            }
          }
        }
}
