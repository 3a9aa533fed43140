package com.dorritec.lander

// 服务器布局数据
data class LayoutItem(
    val id: Long,
    val uploader: String,
    val layoutName: String,
    val layoutDesc: String,
    val fileSize: Int,
    val uploadTime: String,
    val downloadCount: Int = 0,   // 下载次数
    val pending: Boolean = false, // 待审核
    val rejected: Boolean = false,// 布局不合适
    val published: Boolean = false, // 布局已发布
    val isOwner: Boolean = false  // 是否是当前用户的布局
)
