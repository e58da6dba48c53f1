/*
 * Request bodies; MoveTo supplies the strings for MoveGroupRequest.value, for example
 * MoveTo.HIDE.value is "hidden".
 */
package com.eldarel.common.model.network.request

data class MoveGroupRequest(val ids: List<Long>, val value: String) {
    enum class MoveTo(val value: String) { HIDE("hidden"), DEFAULT("default") }
}

data class DeleteBulkRequest(val ids: List<Long>)

data class ChangePinRequest(val oldPin: String, val newPin: String)
