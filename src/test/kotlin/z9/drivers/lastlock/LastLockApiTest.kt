/*
 * Exercises LastLockApi against an in-process LastLockServer over plaintext gRPC. Before each test
 * the server is started and loaded with two devices and three audits, and a client connects with
 * KEY. After each test the server shuts down before the client disconnects. The tests cover
 * listing and filtering, credential assignment, configuration and lock modes, authentication and
 * not-connected failures, and the three streaming calls with cancellation and completion.
 */
package z9.drivers.lastlock

import com.google.protobuf.ByteString
import io.grpc.Status
import io.grpc.StatusRuntimeException
import lastlock.api.AuditOuterClass.ReceivedAudit
import lastlock.api.audittypes.AuditTypes.AuditType
import lastlock.api.CredentialOuterClass.Credential
import lastlock.api.CredentialOuterClass.CredentialType
import lastlock.api.Lockmodes.LockMode
import lastlock.api.Lockmodes.LockModes
import lastlock.server.LastLockServer
import org.OrgOuterClass.Configuration
import org.OrgOuterClass.DeviceSummaries
import org.OrgOuterClass.DeviceUpdate
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** LastLockApi's jobs against the LastLock server stand-in on a free localhost port. */
class LastLockApiTest {
    /**
     * Port 0 lets the server pick a free port, which is read back from server.port. KEY is the key
     * the server accepts, as the wrong-key test shows.
     */
    private val server = LastLockServer(0, KEY)
    private lateinit var api: LastLockApi

    @BeforeEach
    fun setUp() {
        server.start()
        // Each line is a server command: "device <id> <desc>" or "audit <id> <device> <type>
        // @<server time>". The @ value is what the time filters compare against.
        listOf(
            "device 101 Front Door",
            "device 102 Back Door",
            "audit a1 101 Unlock @1000",
            "audit a2 102 InvalidCredential @2000",
            "audit a3 101 LowBattery @3000"
        ).forEach(server::apply)
        api = connect(KEY)
    }

    @AfterEach
    fun tearDown() {
        // Ends the server's open streams first, so disconnect() has no call left to wait for.
        server.shutdown()
        api.disconnect()
    }

    /**
     * connect is called straight away, because calls on an unconnected LastLockApi fail with "Not
     * connected".
     */
    private fun connect(apiKey: String) =
        LastLockApi("localhost", server.port, usePlaintext = true, apiKey = apiKey).also { it.connect() }

    private fun ids(audits: List<ReceivedAudit>) = audits.map { it.auditId }

    /**
     * Each wait is bounded at five seconds and then fails the test, so a missing stream item
     * cannot hang the run.
     */
    private fun <T> LinkedBlockingQueue<T>.next(): T = poll(5, TimeUnit.SECONDS) ?: error("nothing arrived")

    /**
     * Credentials with equal card numbers build equal messages, which lets whole lists be compared
     * with assertEquals.
     */
    private fun credential(cardNumber: Long) = Credential.newBuilder()
        .setCredentialType(CredentialType.PROX_GENERIC)
        .setData(ByteString.copyFrom(HidProxPreambles.encodeProxGeneric(cardNumber, 32)))
        .build()

    @Test
    fun listsAllDevicesAndDevicesById() {
        assertEquals(listOf(101 to "Front Door", 102 to "Back Door"), api.listDeviceSummaries().map { it.deviceId to it.desc })
        assertEquals(listOf(102), api.listDeviceSummaries(listOf(102)).map { it.deviceId })
    }

    @Test
    fun listsAllAuditsAndFiltersByServerTimeAndDevice() {
        assertEquals(listOf("a1", "a2", "a3"), ids(api.listAudits()))
        // Both time bounds are exclusive. After 1000 drops a1, stored at 1000. Before 3000 drops
        // a3, stored at 3000. With both bounds only a2 at 2000 remains.
        assertEquals(listOf("a2", "a3"), ids(api.listAudits(serverTimeAfter = 1000)))
        assertEquals(listOf("a1", "a2"), ids(api.listAudits(serverTimeBefore = 3000)))
        assertEquals(listOf("a2"), ids(api.listAudits(serverTimeAfter = 1000, serverTimeBefore = 3000)))
        assertEquals(listOf("a1", "a3"), ids(api.listAudits(deviceIds = listOf(101))))
    }

    @Test
    fun demoDataHasTwoDevicesAndACardThatDecodes() {
        // A second server is loaded from the demo file, whose path is resolved against the working
        // directory.
        val demo = LastLockServer(0, KEY).start()
        File("stubs/lastlock/server/lastlock-demo.txt").forEachLine(action = demo::apply)
        val demoApi = LastLockApi("localhost", demo.port, usePlaintext = true, apiKey = KEY).also { it.connect() }
        try {
            assertEquals(listOf("Front Door", "Back Door"), demoApi.listDeviceSummaries().map { it.desc })
            val unlock = demoApi.listAudits().single { it.audit.auditType == AuditType.Unlock }
            val card = HidProxPreambles.decode(unlock.audit.credential.data.toByteArray())
            // The demo's Unlock audit carries a 32-bit card with number 12345, the number the
            // example program gives its cred.
            assertEquals(32 to 12345L, card.bitLength to card.cardData)
        } finally {
            demo.shutdown()
            demoApi.disconnect()
        }
    }

    @Test
    fun assignsCredentialsInMapAndSingleDeviceForm() {
        api.assign(mapOf(101 to listOf(credential(1)), 102 to listOf(credential(2), credential(3))))
        val summaries = api.listDeviceSummaries().associateBy { it.deviceId }
        assertEquals(listOf(credential(1)), summaries[101]!!.credentials.credentialsList)
        assertEquals(listOf(credential(2), credential(3)), summaries[102]!!.credentials.credentialsList)

        // The single-device form replaces only device 101's list. Device 102 keeps the two
        // credentials from the map call.
        api.assign(101, listOf(credential(4)))
        assertEquals(listOf(credential(4)), api.listDeviceSummaries(listOf(101)).single().credentials.credentialsList)
        assertEquals(2, api.listDeviceSummaries(listOf(102)).single().credentials.credentialsCount)
    }

    @Test
    fun setsTimeZoneConfigurationAndSendsLockMode() {
        api.setConfiguration(mapOf(102 to Configuration.newBuilder().setTimeZone("Europe/Berlin").build()))
        assertEquals("Europe/Berlin", api.listDeviceSummaries(listOf(102)).single().configuration.timeZone)

        // A device has no lock mode until one is sent.
        assertNull(server.lockModes(101))
        api.sendLockMode(101, LockModes.newBuilder().setMode(LockMode.LOCKED).build())
        assertEquals(LockMode.LOCKED, server.lockModes(101)!!.mode)
    }

    @Test
    fun wrongKeyIsUnauthenticatedAndCallBeforeConnectIsNotConnected() {
        val wrong = connect("wrong-key")
        try {
            val e = assertThrows(LastLockApiInvocationException::class.java) { wrong.listDeviceSummaries() }
            // A server rejection arrives as LastLockApiInvocationException with the gRPC
            // StatusRuntimeException as its cause, carrying the server's code and description.
            val status = (e.cause as StatusRuntimeException).status
            assertEquals(Status.Code.UNAUTHENTICATED, status.code)
            assertEquals("bad key", status.description)
        } finally {
            wrong.disconnect()
        }

        // This client never called connect, so the call fails locally with "Not connected".
        val unconnected = LastLockApi("localhost", server.port, usePlaintext = true, apiKey = KEY)
        assertEquals("Not connected", assertThrows(LastLockApiInvocationException::class.java) { unconnected.listAudits() }.message)
    }

    @Test
    fun streamsAuditsAfterThePositionThenNewOnes() {
        val audits = LinkedBlockingQueue<ReceivedAudit>()
        // The stream first replays stored audits after time 1000, which are a2 and a3. It then
        // delivers audits added later.
        api.streamAudits(serverTimeAfter = 1000, onAudit = { audits.add(it) }, onError = {}, onCompleted = {})
        assertEquals(listOf("a2", "a3"), listOf(audits.next(), audits.next()).map { it.auditId })

        server.apply("audit a4 102 Unlock")
        assertEquals("a4", audits.next().auditId)
    }

    @Test
    fun cancelStopsCallbacksAndServerShutdownCompletesStreams() {
        val cancelledAudits = LinkedBlockingQueue<ReceivedAudit>()
        val openAudits = LinkedBlockingQueue<ReceivedAudit>()
        val completed = CountDownLatch(1)
        // Both streams start after 3000, which excludes a3, so the first audit either one receives
        // is the live a4.
        val cancelled = api.streamAudits(3000, null, { cancelledAudits.add(it) }, {}, {})
        val open = api.streamAudits(3000, null, { openAudits.add(it) }, {}, { completed.countDown() })

        server.apply("audit a4 101 Lock")
        assertEquals("a4", cancelledAudits.next().auditId)
        assertEquals("a4", openAudits.next().auditId)
        // After cancel the cancelled handle's callback gets nothing, while the other stream still
        // receives a5.
        cancelled.cancel()
        server.apply("audit a5 101 Unlock")
        assertEquals("a5", openAudits.next().auditId)
        assertFalse(open.isCompleted())

        // Server shutdown completes both handles, but onCompleted was registered only on the open
        // stream, so only its latch counts down.
        server.shutdown()
        assertTrue(cancelled.awaitCompletion(5000))
        assertTrue(open.awaitCompletion(5000))
        assertTrue(completed.await(5, TimeUnit.SECONDS))
        // The stream delivers in order, so a5 reached the cancelled handle before its completion.
        assertTrue(cancelledAudits.isEmpty())
    }

    @Test
    fun streamsDeviceSummariesOfAddedAndChangedDevices() {
        val batches = LinkedBlockingQueue<DeviceSummaries>()
        api.streamDeviceSummaries(onSummaries = { batches.add(it) }, onError = {}, onCompleted = {})
        // The first batch holds every device. After that, each added or changed device arrives as
        // a batch of its own.
        assertEquals(listOf(101, 102), batches.next().deviceSummariesList.map { it.deviceId })

        server.apply("device 103 Side Door")
        assertEquals("Side Door", batches.next().deviceSummariesList.single().desc)
        server.apply("device 103 Garage")
        assertEquals(103 to "Garage", batches.next().deviceSummariesList.single().let { it.deviceId to it.desc })
    }

    @Test
    fun streamsDeviceUpdatesOfAddedChangedAndRemovedDevices() {
        val updates = LinkedBlockingQueue<DeviceUpdate>()
        api.streamDeviceUpdates(onUpdate = { updates.add(it) }, onError = {}, onCompleted = {})
        // The update stream first sends one update per existing device. A removal later comes as
        // an update with no summary but with the device id and a timestamp.
        assertEquals(listOf(101, 102), listOf(updates.next(), updates.next()).map { it.summary.deviceId })

        server.apply("device 103 Side Door")
        assertEquals("Side Door", updates.next().summary.desc)
        server.apply("device 103 Garage")
        assertEquals("Garage", updates.next().summary.desc)
        server.apply("remove 103")
        val removed = updates.next()
        assertFalse(removed.hasSummary())
        assertEquals(103, removed.deviceId)
        assertTrue(removed.hasTimestamp())
    }
}
