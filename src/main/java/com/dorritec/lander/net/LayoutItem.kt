/*
 * Describes one uploaded layout. FetchLayoutListTask filters on pending, rejected, published and
 * isOwner, and these flags default to false.
 */
package com.dorritec.lander.net

data class LayoutItem(
    val id: Long,
    val uploader: String,
    val layoutName: String,
    val layoutDesc: String,
    val fileSize: Int,
    val uploadTime: String,
    val downloadCount: Int = 0,
    val pending: Boolean = false,
    val rejected: Boolean = false,
    val published: Boolean = false,
    val isOwner: Boolean = false
)
