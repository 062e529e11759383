/*
 * Empty serializable base for request bodies; it carries no fields.
 */
package com.example.feishunet.net

import kotlinx.serialization.Serializable

@Serializable
open class BaseReqEntity
