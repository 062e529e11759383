/*
 * Groups eight required, mutable String properties with data-class equality and copy.
 */
package com.example.feishunet.ui.entity

data class DetailEntity(
    var name: String,
    var ip: String,
    var os: String,
    var status: String,
    var mode: String,
    var delay: String,
    var endpoint: String,
    var ctime: String
)
