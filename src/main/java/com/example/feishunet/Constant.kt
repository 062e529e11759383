/*
 * String keys in two groups: service start and close actions, and API outcome or configuration
 * signals.
 */
package com.example.feishunet

object Constant {
    const val SERVICE_START = "service_start"
    const val SERVICE_CLOSE = "service_close"
    const val SERVICE_ONLY_START = "service_only_start"

    const val API_FAIL = "api_fail"
    const val API_SUCCESS = "api_success"
    const val GO_CONFIG = "go_config"
}
