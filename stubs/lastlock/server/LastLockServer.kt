// Stand-in for the LastLock cloud service, which cannot be had here: a small gRPC server that
// implements the `Org` service in memory on a port of this machine, for the tests and the example.
//
// Usage: LastLockServer <port> <api key> <data file>. The data file is read line by line, the
// server starts on 127.0.0.1 and prints where it listens, then reads more lines of the same format
// from standard input until EOF (and keeps running until killed).
//
// Line format:
//   blank lines and lines starting with `#` are ignored
//   device <id> [<desc words...>]    adds a device (time_created = now) or changes its description
//   remove <id>                      removes a device
//   audit <auditId> <deviceId> <AuditType name> [<card data hex>] [@<epoch seconds>]
//       adds an audit; when_server and when_device are the given time, or now; with card data
//       its credential is PROX_GENERIC with those bytes
//
// Times are unix seconds. Each device change (a `device` or `remove` line, Assign,
// SetConfiguration, SendLockMode) is logged as a DeviceUpdate stamped with the current time.
package lastlock.server

import com.google.protobuf.ByteString
import com.google.protobuf.Empty
import io.grpc.Metadata
import io.grpc.Server
import io.grpc.ServerCall
import io.grpc.ServerCallHandler
import io.grpc.ServerInterceptor
import io.grpc.ServerInterceptors
import io.grpc.Status
import io.grpc.StatusRuntimeException
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder
import io.grpc.stub.ServerCallStreamObserver
import io.grpc.stub.StreamObserver
import lastlock.api.AuditOuterClass.Audit
import lastlock.api.AuditOuterClass.ReceivedAudit
import lastlock.api.CredentialOuterClass.Credential
import lastlock.api.CredentialOuterClass.CredentialType
import lastlock.api.Lockmodes.LockModes
import lastlock.api.audittypes.AuditTypes.AuditType
import org.OrgGrpc
import org.OrgOuterClass.AssignmentsRequest
import org.OrgOuterClass.Configurations
import org.OrgOuterClass.DeviceSummaries
import org.OrgOuterClass.DeviceSummary
import org.OrgOuterClass.DeviceUpdate
import org.OrgOuterClass.ListAuditsRequest
import org.OrgOuterClass.ListDevicesRequest
import org.OrgOuterClass.ReceivedAudits
import org.OrgOuterClass.SetDeviceModeRequest
import org.OrgOuterClass.StreamDeviceUpdatesRequest
import java.io.File
import java.net.InetSocketAddress
import java.util.TreeMap
import java.util.concurrent.TimeUnit

/**
 * In-memory LastLock server on 127.0.0.1:[port] (0 picks a free port) that accepts calls
 * carrying `Authorization: Bearer <key>`.
 */
class LastLockServer(port: Int, private val key: String) {
    /** Guards all state below; every message sent on a stream is sent while holding it. */
    private val lock = Any()
    private val devices = TreeMap<Int, DeviceSummary>()
    private val lockModes = HashMap<Int, LockModes>()
    private val audits = ArrayList<ReceivedAudit>()
    private val updates = ArrayList<DeviceUpdate>()
    private val auditFeeds = ArrayList<Feed<ReceivedAudit>>()
    private val summaryFeeds = ArrayList<Feed<DeviceSummaries>>()
    private val updateFeeds = ArrayList<Feed<DeviceUpdate>>()
    private var closed = false

    private val server: Server = NettyServerBuilder.forAddress(InetSocketAddress("127.0.0.1", port))
        // LastLockApi pings every 60 s, with or without calls; the default policy would end its
        // connection with "too_many_pings".
        .permitKeepAliveTime(30, TimeUnit.SECONDS)
        .permitKeepAliveWithoutCalls(true)
        .addService(ServerInterceptors.intercept(Service(), KeyCheck()))
        .build()

    /** The bound port, once started. */
    val port: Int get() = server.port

    fun start(): LastLockServer {
        server.start()
        return this
    }

    /** Completes every open stream, then stops the server. */
    fun shutdown() {
        synchronized(lock) {
            closed = true
            for (feeds in listOf(auditFeeds, summaryFeeds, updateFeeds)) {
                for (feed in feeds) runCatching { feed.out.onCompleted() }
                feeds.clear()
            }
        }
        server.shutdown()
        if (!server.awaitTermination(5, TimeUnit.SECONDS)) server.shutdownNow()
    }

    fun device(id: Int): DeviceSummary? = synchronized(lock) { devices[id] }

    fun lockModes(id: Int): LockModes? = synchronized(lock) { lockModes[id] }

    /** Applies one line of the data format (see the file header). */
    fun apply(line: String) {
        val words = line.trim().split(Regex("\\s+"))
        if (words[0].isEmpty() || words[0].startsWith("#")) return
        val now = System.currentTimeMillis() / 1000
        synchronized(lock) {
            when (words[0]) {
                "device" -> {
                    val id = words[1].toInt()
                    val desc = words.drop(2).joinToString(" ")
                    val builder = devices[id]?.toBuilder()
                        ?: DeviceSummary.newBuilder().setDeviceId(id).setTimeCreated(now)
                    if (desc.isEmpty()) builder.clearDesc() else builder.desc = desc
                    changed(builder.build())
                }
                "remove" -> {
                    val id = words[1].toInt()
                    require(devices.remove(id) != null) { "no device $id" }
                    lockModes.remove(id)
                    log(DeviceUpdate.newBuilder().setDeviceId(id).setTimestamp(now).build())
                }
                "audit" -> {
                    val rest = words.drop(4)
                    val time = rest.find { it.startsWith("@") }?.substring(1)?.toInt() ?: now.toInt()
                    val audit = Audit.newBuilder().setAuditType(AuditType.valueOf(words[3])).setWhenDevice(time)
                    rest.find { !it.startsWith("@") }?.let { hex ->
                        val bytes = ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
                        audit.credential = Credential.newBuilder()
                            .setCredentialType(CredentialType.PROX_GENERIC)
                            .setData(ByteString.copyFrom(bytes))
                            .build()
                    }
                    val received = ReceivedAudit.newBuilder().setAuditId(words[1]).setDeviceId(words[2].toInt())
                        .setWhenServer(time).setAudit(audit).build()
                    // Kept in server-time order; an audit goes after others of the same time.
                    val at = audits.indexOfFirst { it.whenServer > time }
                    audits.add(if (at < 0) audits.size else at, received)
                    publish(auditFeeds, received)
                }
                else -> throw IllegalArgumentException("bad line: $line")
            }
        }
    }

    /** One open server stream and the items it wants. */
    private class Feed<T>(val out: ServerCallStreamObserver<T>, val wants: (T) -> Boolean)

    /** Stores [summary] and logs it as an update; called holding the lock. */
    private fun changed(summary: DeviceSummary) {
        devices[summary.deviceId] = summary
        log(DeviceUpdate.newBuilder().setSummary(summary).setTimestamp(System.currentTimeMillis() / 1000).build())
        publish(summaryFeeds, DeviceSummaries.newBuilder().addDeviceSummaries(summary).build())
    }

    private fun log(update: DeviceUpdate) {
        updates.add(update)
        publish(updateFeeds, update)
    }

    private fun <T> publish(feeds: MutableList<Feed<T>>, item: T) {
        for (feed in feeds.toList()) {
            if (!feed.wants(item)) continue
            try {
                feed.out.onNext(item)
            } catch (e: RuntimeException) {
                feeds.remove(feed)
            }
        }
    }

    /** Sends [backlog] on [observer], then keeps it open for later items it [wants]. */
    private fun <T> open(
        feeds: MutableList<Feed<T>>,
        observer: StreamObserver<T>,
        backlog: () -> List<T>,
        wants: (T) -> Boolean
    ) {
        val feed = Feed(observer as ServerCallStreamObserver<T>, wants)
        feed.out.setOnCancelHandler { synchronized(lock) { feeds.remove(feed) } }
        synchronized(lock) {
            if (closed) return feed.out.onCompleted()
            backlog().forEach(feed.out::onNext)
            feeds.add(feed)
        }
    }

    private fun known(id: Int) {
        if (id !in devices) throw Status.NOT_FOUND.withDescription("no device $id").asRuntimeException()
    }

    private fun matches(request: ListDevicesRequest, device: DeviceSummary) =
        (request.deviceIdsCount == 0 || device.deviceId in request.deviceIdsList) &&
            device.timeCreated >= request.createdAtOrAfter

    private fun matches(request: ListAuditsRequest, audit: ReceivedAudit) =
        (request.serverTimeAfter == 0 || audit.whenServer > request.serverTimeAfter) &&
            (request.serverTimeBefore == 0 || audit.whenServer < request.serverTimeBefore) &&
            (request.deviceIdsCount == 0 || audit.deviceId in request.deviceIdsList)

    /** Answers a unary call with [body]'s result, computed holding the lock, or its status. */
    private fun <T> reply(observer: StreamObserver<T>, body: () -> T) {
        val result = try {
            synchronized(lock) { body() }
        } catch (e: StatusRuntimeException) {
            return observer.onError(e)
        }
        observer.onNext(result)
        observer.onCompleted()
    }

    private inner class Service : OrgGrpc.OrgImplBase() {
        override fun listDeviceSummaries(request: ListDevicesRequest, observer: StreamObserver<DeviceSummaries>) =
            reply(observer) {
                DeviceSummaries.newBuilder().addAllDeviceSummaries(devices.values.filter { matches(request, it) }).build()
            }

        override fun listAudits(request: ListAuditsRequest, observer: StreamObserver<ReceivedAudits>) =
            reply(observer) { ReceivedAudits.newBuilder().addAllAudits(audits.filter { matches(request, it) }).build() }

        override fun assign(request: AssignmentsRequest, observer: StreamObserver<Empty>) = reply(observer) {
            request.assignmentsMap.keys.forEach { known(it) }
            for ((id, credentials) in request.assignmentsMap) changed(devices[id]!!.toBuilder().setCredentials(credentials).build())
            Empty.getDefaultInstance()
        }

        override fun setConfiguration(request: Configurations, observer: StreamObserver<Empty>) = reply(observer) {
            request.configurationsMap.keys.forEach { known(it) }
            for ((id, configuration) in request.configurationsMap) {
                changed(devices[id]!!.toBuilder().setConfiguration(configuration).build())
            }
            Empty.getDefaultInstance()
        }

        override fun sendLockMode(request: SetDeviceModeRequest, observer: StreamObserver<Empty>) = reply(observer) {
            known(request.deviceId)
            lockModes[request.deviceId] = request.modes
            changed(devices[request.deviceId]!!)
            Empty.getDefaultInstance()
        }

        override fun streamAudits(request: ListAuditsRequest, observer: StreamObserver<ReceivedAudit>) =
            open(auditFeeds, observer, { audits.filter { matches(request, it) } }, { matches(request, it) })

        override fun streamDeviceSummaries(request: ListDevicesRequest, observer: StreamObserver<DeviceSummaries>) =
            open(summaryFeeds, observer, {
                val found = devices.values.filter { matches(request, it) }
                if (found.isEmpty()) emptyList() else listOf(DeviceSummaries.newBuilder().addAllDeviceSummaries(found).build())
            }, { summaries -> summaries.deviceSummariesList.any { matches(request, it) } })

        override fun streamDeviceUpdates(request: StreamDeviceUpdatesRequest, observer: StreamObserver<DeviceUpdate>) =
            open(updateFeeds, observer, { updates.filter { it.timestamp >= request.updatedAtOrAfter } }, { true })
    }

    /** Lets through only calls whose metadata carries the server's key. */
    private inner class KeyCheck : ServerInterceptor {
        override fun <Q, R> interceptCall(
            call: ServerCall<Q, R>,
            headers: Metadata,
            next: ServerCallHandler<Q, R>
        ): ServerCall.Listener<Q> {
            if (headers.get(AUTHORIZATION) == "Bearer $key") return next.startCall(call, headers)
            call.close(Status.UNAUTHENTICATED.withDescription("bad key"), Metadata())
            return object : ServerCall.Listener<Q>() {}
        }
    }

    companion object {
        private val AUTHORIZATION = Metadata.Key.of("Authorization", Metadata.ASCII_STRING_MARSHALLER)

        @JvmStatic
        fun main(args: Array<String>) {
            if (args.size != 3) {
                System.err.println("usage: LastLockServer <port> <api key> <data file>")
                kotlin.system.exitProcess(2)
            }
            val server = LastLockServer(args[0].toInt(), args[1])
            File(args[2]).forEachLine { server.apply(it) }
            server.start()
            println("LastLock stand-in listening on 127.0.0.1:${server.port}")
            System.out.flush()
            System.`in`.bufferedReader().forEachLine { line ->
                try {
                    server.apply(line)
                } catch (e: Exception) {
                    System.err.println("ignored: $e")
                }
            }
            server.server.awaitTermination()
        }
    }
}
