package com.korrekted.examiner.core.ui

sealed class UIEvent {
    data class Result(val result: Any?) : UIEvent()
    data class Custom(val event: Any) : UIEvent()
    /** A call that failed, or that the server answered with an error status. */
    data class Error(val message: String?) : UIEvent()
}
