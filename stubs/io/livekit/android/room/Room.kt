// Stand-in for the LiveKit Android SDK's room (io.livekit.android.room): it talks to the room part
// of the server replacement (stubs/sunucu) over HTTP and polls it; see README.md.
package io.livekit.android.room

import android.content.Context
import io.livekit.android.RoomOptions
import io.livekit.android.events.RoomEvent
import io.livekit.android.events.RoomEvents
import io.livekit.android.room.participant.Identity
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.RemoteParticipant
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject

class Room(context: Context, val options: RoomOptions) {
    val events = RoomEvents()
    val localParticipant = LocalParticipant(context, this)
    val remoteParticipants = ConcurrentHashMap<Identity, RemoteParticipant>()

    @Volatile
    var connected = false
        private set
    private var url = ""
    private var token = ""

    /** The server refused the room: no retry helps. */
    private class Refused(message: String) : Exception(message)

    /**
     * Joins the room; a refusal or no answer throws, and so does a join that was cancelled meanwhile.
     * Then polls until stopped or lost.
     */
    suspend fun connect(url: String, token: String) = withContext(Dispatchers.IO) {
        this@Room.url = url
        this@Room.token = token
        poll()
        ensureActive()
        connected = true
        /**
         * Here viewers and connection loss come only from posting to the server every POLL_MS, not
         * from the SDK's signalling connection. Failures emit Reconnecting, and then Disconnected
         * after GIVE_UP_MS.
         */
        thread(isDaemon = true, name = "room") { pollLoop() }
    }

    private fun pollLoop() {
        var failingSince = 0L
        while (connected) {
            Thread.sleep(POLL_MS)
            if (!connected) return
            try {
                poll()
                if (failingSince != 0L) events.events.tryEmit(RoomEvent.Reconnected)
                failingSince = 0L
            } catch (e: IOException) {
                val now = System.currentTimeMillis()
                if (failingSince == 0L) {
                    failingSince = now
                    events.events.tryEmit(RoomEvent.Reconnecting)
                } else if (now - failingSince >= GIVE_UP_MS) lost()
            } catch (e: Refused) {
                lost()
            }
        }
    }

    private fun lost() {
        if (!connected) return
        connected = false
        events.events.tryEmit(RoomEvent.Disconnected)
    }

    /** Sends what is published; viewers who came or went become events. */
    private fun poll() {
        val answer = post(url, JSONObject().put("token", token).put("izler", localParticipant.publishedTracks()))
        val list = answer.getJSONArray("katilimcilar")
        val now = (0 until list.length()).map { list.getJSONObject(it) }
            .associate { Identity(it.getString("kimlik")) to it.optString("ad") }
        for (gone in remoteParticipants.keys - now.keys) {
            remoteParticipants.remove(gone)
            events.events.tryEmit(RoomEvent.ParticipantDisconnected)
        }
        for ((identity, name) in now) if (!remoteParticipants.containsKey(identity)) {
            remoteParticipants[identity] = RemoteParticipant(identity, name)
            events.events.tryEmit(RoomEvent.ParticipantConnected)
        }
    }

    /** Tells the server that the room is left, and stops polling. */
    fun disconnect() {
        // Leaving emits no Disconnected event here, whereas the SDK's disconnect posts one to the
        // room's events.
        if (!connected) return
        connected = false
        thread(isDaemon = true) {
            try {
                post("$url/ayril", JSONObject().put("token", token))
            } catch (_: Exception) {}
        }
    }

    /**
     * This only clears the flag and tells the server nothing, while the SDK's release also
     * disconnects the room and frees its resources.
     */
    fun release() {
        connected = false
    }

    private fun post(address: String, body: JSONObject): JSONObject {
        val connection = URL(address).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 3_000
            connection.readTimeout = 3_000
            connection.doOutput = true
            connection.setRequestProperty("content-type", "application/json")
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val answer = JSONObject(stream?.bufferedReader()?.readText().orEmpty().ifBlank { "{}" })
            if (code !in 200..299) throw Refused(answer.optString("hata").ifBlank { "Room refused ($code)" })
            return answer
        } finally {
            connection.disconnect()
        }
    }

    private companion object {
        const val POLL_MS = 300L
        const val GIVE_UP_MS = 10_000L
    }
}
