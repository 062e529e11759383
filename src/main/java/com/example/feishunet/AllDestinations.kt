/*
 * Holds three destinations in order; Scanner and Settings are not part of it.
 */
package com.example.feishunet

val allDestinations = listOf(
    Link, Manage, Lists,
)
