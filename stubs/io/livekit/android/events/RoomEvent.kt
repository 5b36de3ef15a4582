// Stand-in for the LiveKit Android SDK's room events (io.livekit.android.events); see README.md.
package io.livekit.android.events

import kotlinx.coroutines.flow.MutableSharedFlow

sealed class RoomEvent {
    /**
     * Unlike the SDK's events, these carry no room or participant.
     */
    object ParticipantConnected : RoomEvent()
    object ParticipantDisconnected : RoomEvent()
    object Reconnecting : RoomEvent()
    object Reconnected : RoomEvent()
    object Disconnected : RoomEvent()
}

class RoomEvents {
    val events = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 64)
}
