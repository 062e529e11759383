/*
 * Plain value holding a chunk's index, offset, size and uploaded flag.
 */
package com.example.feishunet.net

data class Chunk(
    val index: Int,
    val offset: Long,
    val size: Long,
    val uploaded: Boolean
)
