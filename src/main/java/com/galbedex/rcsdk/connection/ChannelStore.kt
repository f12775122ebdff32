/*
 * Shares one transport per key among many listeners and passes its events on to them. ChannelStore
 * keeps a map from key to Channel under the map's own lock. attach creates and starts a Channel on
 * first use, and the Channel's onEnd hook removes it from the map when it fails or ends. Channel
 * guards its listener set and closed flag with its own monitor and tells listeners outside that
 * lock. ReadingChannel adds a daemon thread that connects and then reads until the transport ends.
 * Every store sends its writes through one shared daemon executor, so close first drains that
 * queue and then shuts the transport.
 */
package com.galbedex.rcsdk.connection

import com.galbedex.rcsdk.comm.CommListener
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.log.Logger
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Writes of every channel, in order, off the caller's thread (Android forbids network I/O on the
 * main thread).
 */
private val writer = Executors.newSingleThreadExecutor {
    Thread(it, "ChannelStore-writer").apply { isDaemon = true }
}

/**
 * Waits (at most 1 s) for the writes queued so far, so that what is sent right before a close
 * still goes out.
 */
private fun drainWrites() {
    // The executor has one thread, so the empty task runs only after everything queued before it.
    // A timeout or interruption is swallowed by runCatching, so close goes on after at most 1 s.
    runCatching { writer.submit {}.get(1, TimeUnit.SECONDS) }
}

/**
 * Opens one channel per key and shares it among the key's listeners. A listener added to a
 * connected channel is told at once; the channel closes when its last listener leaves. A channel
 * that fails or ends is dropped, so the next listener opens a new one.
 */
abstract class ChannelStore<K> {
    private val channels = HashMap<Any, Channel>()

    protected abstract fun newChannel(key: K & Any): Channel

    fun isConnected(key: K): Boolean {
        return find(key)?.isConnected == true
    }

    /**
     * Queued for the writer; dropped when the key has no connected channel.
     */
    fun send(key: K, data: ByteArray) {
        // The channel is captured here, so a write queued before a close still goes to this
        // channel, and close drains it before shut.
        val channel = find(key)?.takeIf { it.isConnected } ?: return
        writer.execute {
            try {
                channel.write(data)
            } catch (e: Exception) {
                Logger.getInstance().error("send failed: $e")
            }
        }
    }

    fun addListener(key: K, listener: CommListener) = attach(key, listener)

    /**
     * The listener gets onDisconnect if it was connected; the last one to leave closes the channel.
     */
    fun removeListener(key: K, listener: CommListener) {
        key ?: return
        // wasConnected comes from leave, so a listener gets onDisconnect only if it was in the set
        // while connected. The callback runs after the lock is released.
        val wasConnected = synchronized(channels) {
            val channel = channels[key] ?: return
            channel.leave(listener).also {
                // The channel leaves the map before it closes, so a new listener on the same key
                // opens a fresh channel instead of joining one being shut.
                if (channel.isIdle) {
                    channels.remove(key)
                    channel.close()
                }
            }
        }
        if (wasConnected) listener.onDisconnect()
    }

    /**
     * Closes every channel; their connected listeners get onDisconnect.
     */
    fun release() {
        // The map is copied and cleared under the lock; listeners that were never connected get no
        // event.
        val all = synchronized(channels) { channels.values.toList().also { channels.clear() } }
        all.forEach { channel -> channel.close().forEach { it.onDisconnect() } }
    }

    /**
     * Opens the key's channel unless it has a live one; the listener may be null.
     */
    protected fun attach(key: K, listener: CommListener?) {
        key ?: return
        val connected = synchronized(channels) {
            // join gives null for a channel that has ended but not yet left the map, and a new
            // channel then replaces it. A live channel gives true only for a new listener on a
            // connected channel.
            channels[key]?.join(listener) ?: newChannel(key).let { channel ->
                channel.onEnd = { synchronized(channels) { channels.remove(key, channel) } }
                // The onEnd hook set just above uses remove(key, channel), so a late end of an old
                // channel never removes a newer one under the same key.
                channels[key] = channel
                channel.join(listener)
                channel.start()
                false
            }
        }
        if (connected) listener?.onConnectSuccess()
    }

    private fun find(key: K): Channel? {
        key ?: return null
        return synchronized(channels) { channels[key] }
    }
}

/**
 * One open transport and its listeners. Subclasses report through connected, failed, received
 * and ended; each event goes to every listener.
 */
abstract class Channel {
    private val listeners = CopyOnWriteArraySet<CommListener>()

    @Volatile
    var isConnected = false
        private set

    @Volatile
    private var closed = false

    internal var onEnd: () -> Unit = {}

    /**
     * Starts opening, off the caller's thread.
     */
    internal abstract fun start()

    internal abstract fun write(data: ByteArray)

    /**
     * Closes the transport; may run more than once.
     */
    protected abstract fun shut()

    /**
     * Null once the channel has ended, else whether a newly added listener is connected already.
     */
    internal fun join(listener: CommListener?): Boolean? = synchronized(this) {
        // Set.add is false for a listener already present, so a duplicate join is not told
        // connected twice. A null listener only tests that the channel is alive.
        if (closed) null else listener != null && listeners.add(listener) && isConnected
    }

    internal fun leave(listener: CommListener): Boolean = synchronized(this) {
        listeners.remove(listener) && isConnected
    }

    internal val isIdle get() = listeners.isEmpty()

    /**
     * Closes on purpose, with no event, after the writes queued before; gives the listeners that
     * were connected.
     */
    internal fun close(): List<CommListener> {
        // Under the monitor, so connected() cannot mark the channel connected after this point. A
        // second close returns an empty list.
        val connectedListeners = synchronized(this) {
            if (closed) return emptyList()
            closed = true
            (if (isConnected) listeners.toList() else emptyList()).also {
                isConnected = false
                listeners.clear()
            }
        }
        drainWrites()
        shutQuietly()
        return connectedListeners
    }

    /**
     * False when the channel was closed meanwhile; the transport is shut then.
     */
    protected fun connected(): Boolean {
        val current = synchronized(this) {
            if (closed) null else listeners.toList().also { isConnected = true }
        }
        if (current == null) shutQuietly() else current.tell { it.onConnectSuccess() }
        return current != null
    }

    protected fun received(data: ByteArray) {
        if (!closed) listeners.tell { it.onReadData(data) }
    }

    protected fun failed(e: SkyException) = end { it.onConnectFail(e) }

    protected fun ended() = end { it.onDisconnect() }

    private fun end(event: (CommListener) -> Unit) {
        val current = synchronized(this) {
            if (closed) return
            closed = true
            isConnected = false
            listeners.toList()
        }
        // onEnd runs before listeners are told, so a listener that re-adds itself from
        // onConnectFail or onDisconnect opens a new channel instead of joining this dead one.
        onEnd()
        shutQuietly()
        current.tell(event)
    }

    /**
     * A listener that throws does not stop the others or the channel's thread.
     */
    private fun Iterable<CommListener>.tell(event: (CommListener) -> Unit) = forEach {
        try {
            event(it)
        } catch (e: Exception) {
            Logger.getInstance().error("listener failed: $e")
        }
    }

    private fun shutQuietly() {
        try {
            shut()
        } catch (e: Exception) {
            Logger.getInstance().error("close failed: $e")
        }
    }
}

/**
 * A channel that opens and then reads on its own thread until it ends or is closed.
 */
abstract class ReadingChannel : Channel() {
    /**
     * Opens the transport, or throws.
     */
    protected abstract fun connect()

    /**
     * Blocks for bytes: their count, 0 for none yet, -1 when the transport has ended.
     */
    protected abstract fun read(buffer: ByteArray): Int

    override fun start() {
        thread(name = javaClass.simpleName, isDaemon = true) {
            try {
                connect()
            } catch (e: Exception) {
                failed(SkyException(0, e.message ?: e.toString()))
                return@thread
            }
            // If close came first, connected() has already shut the transport, so the thread stops
            // without reading.
            if (!connected()) return@thread
            // One 64 KiB buffer is reused; each chunk is copied to an array of exactly count
            // bytes, e.g. a 12-byte read gives a 12-byte array.
            val buffer = ByteArray(64 * 1024)
            try {
                while (isConnected) {
                    val count = read(buffer)
                    if (count < 0) break
                    if (count > 0) received(buffer.copyOf(count))
                }
            } catch (e: Exception) {
                // A read error ends the channel like the end of the stream.
            }
            // After a close, end finds closed set and returns, so a deliberate close never reports
            // onDisconnect.
            ended()
        }
    }
}
