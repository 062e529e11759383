/*
 * Describes one upload record for Gson, binding each property to a snake_case JSON key through its
 * SerializedName annotation, so renaming a Kotlin property leaves the JSON key unchanged.
 */
package com.example.feishunet.net

import com.google.gson.annotations.SerializedName

/**
 * Start, end and last-active times are held as plain strings, so any parsing or ordering of them
 * is left to the code that reads this record.
 */
data class UploadTask(
    @SerializedName("id") val id: String,
    @SerializedName("file_name") val fileName: String,
    @SerializedName("file_size") val fileSize: Long,
    @SerializedName("status") val status: String,
    @SerializedName("progress") val progress: Long,
    @SerializedName("speed") val speed: Double,
    @SerializedName("start_time") val startTime: String,
    @SerializedName("end_time") val endTime: String,
    @SerializedName("chunks") val chunks: List<Chunk>,
    @SerializedName("file_hash") val fileHash: String,
    @SerializedName("server_ip") val serverIp: String,
    @SerializedName("file_path") val filePath: String,
    @SerializedName("last_active_time") val lastActiveTime: String,
    @SerializedName("relative_path") val relativePath: String,
    @SerializedName("upload_dir") val uploadDir: String
)
