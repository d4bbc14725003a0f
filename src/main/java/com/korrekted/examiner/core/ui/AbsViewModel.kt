package com.korrekted.examiner.core.ui

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow

abstract class AbsViewModel : ViewModel() {

    private val eventChannel = Channel<UIEvent>(Channel.UNLIMITED)

    /** Each event sent, in order, to the one screen that collects it. */
    val events = eventChannel.receiveAsFlow()

    protected suspend fun sendEvent(event: UIEvent) = eventChannel.send(event)
}
