/*
 * Version list reply; recourds stays null when the field is absent.
 */
package com.example.feishunet.net

import kotlinx.serialization.Serializable

@Serializable
data class GetVersionResEntity(
    var recourds: List<VersionEntity>? = null
) : BaseResEntity()
