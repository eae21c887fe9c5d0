package z9.drivers.lastlock

import com.google.protobuf.ByteString
import java.math.BigInteger
import java.util.Date
import lastlock.api.AuditOuterClass
import lastlock.api.CredentialOuterClass
import lastlock.api.audittypes.AuditTypes
import org.OrgOuterClass
import org.hibernate.Session
import org.hibernate.criterion.Restrictions
import org.joda.time.DateTime
import z9.db.DbFacade
import z9.db.EvtBuilder
import z9.drivers.SchedHardwareSupport
import z9.drivers.SkipDomainObjectException
import z9.drivers.access.AccessTransaction
import z9.drivers.access.DoorAccessTransaction
import z9.drivers.access.SchedsOrAlways
import z9.drivers.access.dataformat.BitBuffer
import z9.drivers.access.dataformat.DataFormatter
import z9.drivers.access.dataformat.DecodedRead
import z9.drivers.access.dataformat.DecodedReadElement
import z9.meta.ObjectModel
import z9.obfuscation.Obfuscate
import z9.om.cred.Cred
import z9.om.cred.dataformat.DataFormatField
import z9.om.cred.dataformat.DataFormatType
import z9.om.cred.dataformat.binary.BinaryElementType
import z9.om.cred.dataformat.binary.BinaryFormat
import z9.om.cred.dataformat.binary.FieldBinaryElement
import z9.om.cred.datalayout.DataLayout
import z9.om.cred.datalayout.DataLayoutType
import z9.om.cred.datalayout.basic.BasicDataLayout
import z9.om.dev.Dev
import z9.om.dev.DevPlatform
import z9.om.dev.DevType
import z9.om.dev.types.Door
import z9.om.evt.EvtCode
import z9.om.evt.EvtCredRef
import z9.om.evt.EvtModifier
import z9.om.evt.EvtSubCode
import z9.om.sched.Sched
import z9.om.sched.SchedDay
import z9.om.sched.SchedElement
import z9.platform.lastlock.LastLockCredTemplates
import z9.util.Dates
import z9.util.Logging
import z9.util.NullSafe
import z9.util.UnobfuscatedLoggerFactory

/**
 * File-level logger, private to this file.
 */
private val logger = UnobfuscatedLoggerFactory.getLogger(Domain2LastLock::class.java, "z9.drivers.lastlock", "Domain2LastLock")

/**
 * Converts between Z9 domain model and LastLock cloud API types.
 */
@Obfuscate
class Domain2LastLock(private val logPrefix: String) {

    /**
     * Convert a Z9 Cred and its schedule to a CredentialOuterClass.Credential.
     *
     * @param cred the Z9 credential to convert
     * @param schedsOrAlways access schedules (always or list of sched UNIDs)
     * @param schedsMap resolved Sched objects by UNID
     * @param dataLayouts available DataLayouts for the account (used when template has no dataLayout)
     * @return LastLock Credential builder result
     */
    fun toCredential(
            cred: Cred,
            schedsOrAlways: SchedsOrAlways,
            schedsMap: Map<Int, Sched>,
            dataLayouts: List<BasicDataLayout>,
    ): CredentialOuterClass.Credential {
        if (logger.isTraceEnabled) {
            logger.trace(
                    logPrefix +
                            "toCredential: ${Logging.toRefString(cred)}, " +
                            "always=${schedsOrAlways.always}, schedUnids=${schedsOrAlways.schedUnids}"
            )
        }

        // Check if credential is allowed to use doors
        val allowedPrivTypes = cred.allowedPrivTypes
        // A null allowedPrivTypes or door flag counts as not allowed, so only an explicit true
        // passes.
        if (!NullSafe.equals(allowedPrivTypes?.door, true)) {
            throw SkipDomainObjectException("!allowedPrivTypes.door")
        }

        // Check enabled
        if (!AccessTransaction.isEnabledIncludingCredHolder(cred)) {
            throw SkipDomainObjectException("!enabled (cred or credHolder)")
        }

        // Check cardPin and credNum
        val cardPin = cred.cardPin ?: throw SkipDomainObjectException("No cardPin")
        val credNum =
                cardPin.credNum ?: throw SkipDomainObjectException("No credNum")

        // Check effective/expires dates
        val effective = AccessTransaction.getEffective(cred)
        val expires = AccessTransaction.getExpires(cred)
        if (logger.isDebugEnabled) {
            logger.debug(
                    "${logPrefix}toCredential: ${Logging.toRefString(cred)} effective=$effective expires=$expires",
            )
        }
        // Only an expiry already in the past skips the Cred; a future or null expiry is sent
        // as-is.
        if (expires != null && expires.before(Date())) {
            throw SkipDomainObjectException("expired on $expires")
        }

        // Check schedsOrAlways: skip if never (no access)
        if (schedsOrAlways.isNever) {
            throw SkipDomainObjectException("no access (never)")
        }

        val builder = CredentialOuterClass.Credential.newBuilder()

        // Credential type from template
        val credTemplate = cred.credTemplate
        val templateTag = credTemplate?.tag
        // An unmapped or missing template tag falls back to PROX_GENERIC.
        val credType = LastLockCredTemplates.getCredentialType(templateTag)
                ?: CredentialOuterClass.CredentialType.PROX_GENERIC
        builder.setCredentialType(credType)

        // Card data (raw bytes)
        val data = toCredentialData(cred, credNum, dataLayouts)
        builder.setData(ByteString.copyFrom(data))

        // Access window — convert Date (millis) to unix seconds
        if (effective != null) {
            // Seconds since epoch are narrowed to Int, which fits times up to 2038.
            builder.setStartTime((effective.time / 1000).toInt())
        }
        if (expires != null) {
            builder.setEndTime((expires.time / 1000).toInt())
        }

        // Range schedule: if not "always", build from associated Sched objects
        // Without a usable schedule, no range schedule is set
        if (!schedsOrAlways.always) {
            // Sched UNIDs absent from schedsMap are silently dropped.
            val scheds = schedsOrAlways.schedUnids.mapNotNull { schedsMap[it] }
            if (scheds.isNotEmpty()) {
                // A schedule with no usable ranges does not skip the Cred; it is sent without a
                // range schedule.
                try {
                    builder.setRangeSchedule(toRangeSchedule(scheds))
                } catch (skip: SkipDomainObjectException) {
                    if (logger.isDebugEnabled) {
                        logger.debug(
                                "${logPrefix}toCredential: ${Logging.toRefString(cred)}: " +
                                        "skipping schedule: $skip",
                        )
                    }
                }
            }
        }

        val result = builder.build()
        if (logger.isTraceEnabled) {
            logger.trace(logPrefix + "toCredential: ${Logging.toRefString(cred)}: returning $result")
        }
        return result
    }

    /**
     * Convert a list of Z9 Scheds to a LastLock RangeSchedule.
     */
    fun toRangeSchedule(scheds: List<Sched>): CredentialOuterClass.RangeSchedule {
        if (logger.isTraceEnabled) {
            logger.trace(logPrefix + "toRangeSchedule: ${scheds.size} schedules")
        }

        val rangeSchedule = CredentialOuterClass.RangeSchedule.newBuilder()

        for (sched in scheds) {
            // Skip multi-level schedules
            if (NullSafe.equals(sched.multiLevel, true)) {
                if (logger.isDebugEnabled) {
                    logger.debug(
                            "${logPrefix}toRangeSchedule: ${Logging.toRefString(sched)}: " +
                                    "skipping multiLevel schedule",
                    )
                }
                continue
            }

            for (elem in DbFacade.getSortedElements(sched)) {
                try {
                    val range = toRange(elem)
                    rangeSchedule.addRanges(range)
                } catch (skip: SkipDomainObjectException) {
                    if (logger.isDebugEnabled) {
                        logger.debug(
                                "${logPrefix}toRangeSchedule: ${Logging.toRefString(sched)}: " +
                                        "skipping element: $skip",
                        )
                    }
                }
            }
        }

        // Thrown so callers can decide whether an empty schedule skips the object or is ignored.
        if (rangeSchedule.rangesCount == 0) {
            throw SkipDomainObjectException("no valid ranges")
        }

        return rangeSchedule.build()
    }

    /**
     * Convenience overload for a single Sched.
     * @throws SkipDomainObjectException if the sched is not a basic weekly sched
     */
    fun toRangeSchedule(sched: Sched): CredentialOuterClass.RangeSchedule {
        SchedHardwareSupport.requireBasicWeeklySched(sched)
        return toRangeSchedule(listOf(sched))
    }

    /**
     * Convert a single Z9 SchedElement to a LastLock Range.
     * Rounds times to quarter-hour boundaries.
     */
    private fun toRange(elem: SchedElement): CredentialOuterClass.Range {
        val range = CredentialOuterClass.Range.newBuilder()

        // Start: floor to nearest quarter-hour (open early)
        val startHour = Dates.extractHours(elem.start)
        val startMinute = Dates.extractMinutes(elem.start)
        range.setStartHour(startHour)
        // Start is floored so access never begins later than scheduled: 08:07 becomes 08:00.
        range.setStartQuarterHour(toQuarterHourStart(startMinute))

        // End: ceil to nearest quarter-hour (close late)
        val endHour = Dates.extractHours(elem.stop)
        val endMinute = Dates.extractMinutes(elem.stop)
        // End is ceiled so access never ends earlier than scheduled: 17:20 becomes 17:30, 23:50
        // becomes end of day.
        val endTime = toQuarterHourEnd(endHour, endMinute)
        // Both null means 24:00, which the Range expresses by leaving the end fields unset.
        if (endTime.hour != null && endTime.quarter != null) {
            range.setEndHour(endTime.hour)
            range.setEndQuarterHour(endTime.quarter)
        }
        // If both null → 24:00 end of day (omit end fields)

        // Days
        for (day in elem.schedDays) {
            range.addDays(toDay(day))
        }

        // An element without days would be a range that never applies, so it is skipped.
        if (range.daysCount == 0) {
            throw SkipDomainObjectException("no days specified")
        }

        return range.build()
    }

    /**
     * Floor start time to quarter-hour (open early).
     * :00–:14 → :00, :15–:29 → :15, :30–:44 → :30, :45–:59 → :45
     */
    private fun toQuarterHourStart(minute: Int): CredentialOuterClass.QuarterHour {
        return when {
            minute < 15 -> CredentialOuterClass.QuarterHour.Minute00
            minute < 30 -> CredentialOuterClass.QuarterHour.Minute15
            minute < 45 -> CredentialOuterClass.QuarterHour.Minute30
            else -> CredentialOuterClass.QuarterHour.Minute45
        }
    }

    /**
     * Ceil end time to quarter-hour (close late).
     * :00 → :00, :01–:15 → :15, :16–:30 → :30, :31–:45 → :45, :46–:59 → :00(next hr)
     * When the next hour reaches 24, returns (null, null) = end of day.
     */
    private fun toQuarterHourEnd(hour: Int, minute: Int): RoundedEndTime {
        return if (minute == 0) {
            RoundedEndTime(hour, CredentialOuterClass.QuarterHour.Minute00)
        } else if (minute <= 15) {
            RoundedEndTime(hour, CredentialOuterClass.QuarterHour.Minute15)
        } else if (minute <= 30) {
            RoundedEndTime(hour, CredentialOuterClass.QuarterHour.Minute30)
        } else if (minute <= 45) {
            RoundedEndTime(hour, CredentialOuterClass.QuarterHour.Minute45)
        } else {
            // Minutes 46–59 → round up to next hour :00
            val nextHour = hour + 1
            // 23:46 to 23:59 would round to 24:00, which has no hour value, so end of day is
            // returned instead.
            if (nextHour >= 24) {
                RoundedEndTime(null, null) // end of day
            } else {
                RoundedEndTime(nextHour, CredentialOuterClass.QuarterHour.Minute00)
            }
        }
    }

    private data class RoundedEndTime(val hour: Int?, val quarter: CredentialOuterClass.QuarterHour?)

    /**
     * Map Z9 SchedDay to LastLock Day.
     */
    private fun toDay(schedDay: SchedDay): CredentialOuterClass.Day {
        return when (schedDay) {
            SchedDay.SUN -> CredentialOuterClass.Day.Sunday
            SchedDay.MON -> CredentialOuterClass.Day.Monday
            SchedDay.TUES -> CredentialOuterClass.Day.Tuesday
            SchedDay.WED -> CredentialOuterClass.Day.Wednesday
            SchedDay.THUR -> CredentialOuterClass.Day.Thursday
            SchedDay.FRI -> CredentialOuterClass.Day.Friday
            SchedDay.SAT -> CredentialOuterClass.Day.Saturday
        }
    }

    /**
     * Check if a device is a LastLock door.
     */
    fun isLastLockDoor(dev: Dev): Boolean {
        if (dev.devType != DevType.DOOR) return false
        if (dev.devPlatform != DevPlatform.LAST_LOCK) return false
        return true
    }

    // ====================================================================
    // Audit → EvtBuilder conversion
    // ====================================================================

    /**
     * Result of looking up a Cred from raw data bits.
     * Used to populate EvtBuilder appropriately depending on how far the lookup got.
     */
    data class CredLookupResult(
            val cred: Cred? = null,
            val credNum: BigInteger? = null,
            val facilityCode: Int? = null,
            val issueCode: BigInteger? = null,
            val rawBits: String? = null,
    )

    /**
     * Convert a LastLock ReceivedAudit to EvtBuilder(s).
     * One audit may produce multiple events (e.g., Unlock → ACCESS_GRANTED + DOOR_UNLOCKED).
     *
     * @param audit the received audit proto from LastLock
     * @param door the matched Z9 door
     * @param session Hibernate session for credential lookup
     * @return list of EvtBuilders not ignored by config
     */
    fun toEvtBuilders(
            audit: AuditOuterClass.ReceivedAudit,
            door: Door,
            session: Session,
    ): List<EvtBuilder> {
        if (logger.isTraceEnabled) {
            logger.trace("${logPrefix}toEvtBuilders: deviceId=${audit.deviceId}, auditId=${audit.auditId}")
        }

        /**
         * Audits are only accepted for a LastLock door that has an externalId; otherwise
         * SkipDomainObjectException is thrown.
         */
        checkLastLockDoor(door, true)

        /**
         * An audit with no audit payload produces no events.
         */
        val auditData = audit.audit ?: return emptyList()
        val auditType = auditData.auditType

        // Resolve EvtCode(s) for this audit type
        val evtCodes = toEvtCodes(auditType)
        if (evtCodes.isEmpty()) {
            if (logger.isDebugEnabled) {
                logger.debug("${logPrefix}toEvtBuilders: unknown auditType=$auditType, skipping")
            }
            return emptyList()
        }

        val builders = mutableListOf<EvtBuilder>()

        for (evtCode in evtCodes) {
            val b = EvtBuilder(evtCode)

            // Device time is in seconds; set it as hardware time and check its accuracy against now
            if (auditData.hasWhenDevice()) {
                // whenDevice is in seconds; e.g. 1700000000 becomes 1700000000000 ms.
                val whenDeviceMillis = auditData.whenDevice.toLong() * 1000L
                b.hwDateTime_CheckAccuracy(
                        DateTime(whenDeviceMillis),
                        System.currentTimeMillis(),
                )
            }

            // Set external ID (one audit → unique ID per event)
            if (audit.hasAuditId()) {
                // With several events per audit, each gets the audit ID with dashes removed plus
                // its index, e.g. "ab-cd" with two codes gives "abcd_0" and "abcd_1", so external
                // IDs stay distinct.
                val externalId = if (evtCodes.size > 1) {
                    "${audit.auditId.replace("-", "")}_${evtCodes.indexOf(evtCode)}"
                } else {
                    audit.auditId
                }
                b.externalId(externalId)
            }

            // Set door
            b.dev(door)

            // Resolve credential from audit data (credentialType + raw bytes)
            if (auditData.hasCredential()) {
                processCredentialForEvent(b, auditData.credential, door, session)
            }

            // Apply EvtSubCode for access-denied events
            if (evtCode == evtCodes.first()) {
                val subCode = toEvtSubCode(auditType)
                if (subCode != null) {
                    b.evtSubCode(subCode)
                }
            }

            // Check ignoreRules before adding
            if (!DbFacade.ignoreBasedOnConfig(b, door)) {
                builders.add(b)
            }
        }

        return builders
    }

    /**
     * Map LastLock AuditType to one or more Z9 EvtCodes.
     * Unlock and lock audits emit access granted plus the door state event.
     */
    private fun toEvtCodes(auditType: AuditTypes.AuditType): List<EvtCode> {
        return when (auditType) {
            AuditTypes.AuditType.Unlock,
            AuditTypes.AuditType.LockCycle ->
                listOf(EvtCode.DOOR_ACCESS_GRANTED, EvtCode.DOOR_UNLOCKED)
            AuditTypes.AuditType.UnauthorizedUser,
            AuditTypes.AuditType.InvalidCredential,
            AuditTypes.AuditType.OutOfSchedule ->
                listOf(EvtCode.DOOR_ACCESS_DENIED)
            AuditTypes.AuditType.Lock ->
                listOf(EvtCode.DOOR_ACCESS_GRANTED, EvtCode.DOOR_LOCKED)
            AuditTypes.AuditType.ScheduledLock,
            AuditTypes.AuditType.ManualLock ->
                listOf(EvtCode.DOOR_LOCKED)
            AuditTypes.AuditType.ScheduledUnlock,
            AuditTypes.AuditType.ManualUnlock ->
                listOf(EvtCode.DOOR_UNLOCKED)
            AuditTypes.AuditType.LowBattery ->
                listOf(EvtCode.BATTERY_LOW)
            AuditTypes.AuditType.CriticalBattery ->
                listOf(EvtCode.BATTERY_CRITICAL)
            AuditTypes.AuditType.DeadBattery ->
                listOf(EvtCode.BATTERY_FAIL)
            else ->
                listOf(EvtCode.EXTERNAL)
        }
    }

    /**
     * Map LastLock AuditType to EvtSubCode for access-denied reasons.
     * Returns null for non-denial audit types.
     */
    private fun toEvtSubCode(auditType: AuditTypes.AuditType): EvtSubCode? {
        return when (auditType) {
            AuditTypes.AuditType.UnauthorizedUser ->
                EvtSubCode.ACCESS_DENIED_UNKNOWN_CRED_NUM
            AuditTypes.AuditType.InvalidCredential ->
                EvtSubCode.ACCESS_DENIED_UNKNOWN_CRED_NUM_FORMAT
            AuditTypes.AuditType.OutOfSchedule ->
                EvtSubCode.ACCESS_DENIED_OUTSIDE_SCHED
            else -> null
        }
    }

    /**
     * Process credential from audit data:
     * 1. Set credential type modifier (USED_CARD for card/wallet/BLE types)
     * 2. Decode raw bytes with the account's data formats and look up the Cred
     * 3. Store the decoded credNum, or the raw bits if decode fails, in the event
     */
    private fun processCredentialForEvent(
            b: EvtBuilder,
            credential: CredentialOuterClass.Credential,
            door: Door,
            session: Session,
    ) {
        val credType = credential.credentialType

        // Resolve physical card modifier
        when (credType) {
            CredentialOuterClass.CredentialType.PROX_GENERIC,
            CredentialOuterClass.CredentialType.MIFARE_CLASSIC,
            CredentialOuterClass.CredentialType.MIFARE_DESFIRE_V3,
            CredentialOuterClass.CredentialType.EM_4100,
            CredentialOuterClass.CredentialType.PKOC_BLE,
            CredentialOuterClass.CredentialType.APPLE_WALLET_TYPE_1,
            CredentialOuterClass.CredentialType.APPLE_WALLET_TYPE_2,
            CredentialOuterClass.CredentialType.GOOGLE_WALLET_TYPE_1 ->
                b.evtModifier(EvtModifier.USED_CARD)
            else -> { } // Other types: no modifier
        }

        // Resolve credential from raw bytes in data field
        if (credential.hasData()) {
            val dataBytes = credential.data.toByteArray()
            val lookupResult = lookupCredFromBits(dataBytes, door, session)
            if (lookupResult.cred != null) {
                // Direct Cred match
                b.credAndCredHolder(lookupResult.cred)
                if (logger.isDebugEnabled) {
                    logger.debug("${logPrefix}processCredentialForEvent: found Cred ${Logging.toRefString(lookupResult.cred)}")
                }
            } else if (lookupResult.credNum != null) {
                // No Cred match — log credNum in event for forensics
                val evtCredRef = EvtCredRef(lookupResult.credNum, lookupResult.facilityCode, lookupResult.issueCode)
                b.evtCredRef(evtCredRef)
                if (logger.isDebugEnabled) {
                    logger.debug("${logPrefix}processCredentialForEvent: no Cred found, setting EvtCredRef with credNum=${lookupResult.credNum}")
                }
            } else if (lookupResult.rawBits != null) {
                // Decode failed — store raw bits for forensics
                val bitLength = dataBytes.size * 8
                // Raw bits longer than 228 characters are cut to 228 and suffixed with "...",
                // prefixed with the bit count, e.g. "48 bits: 0101...".
                val truncated = if (lookupResult.rawBits.length < 228) "$bitLength bits: ${lookupResult.rawBits}"
                               else "$bitLength bits: ${lookupResult.rawBits.substring(0, 228)}..."
                b.data(truncated)
                if (logger.isDebugEnabled) {
                    logger.debug("${logPrefix}processCredentialForEvent: could not decode bits, storing raw bits in event data")
                }
            }
        }
    }

    /**
     * Look up a Cred from raw credential bytes via data format decode.
     * Tries each BINARY format layout for the account, decoding card data to credNum,
     * then finds Creds by credNum.
     */
    private fun lookupCredFromBits(credData: ByteArray, door: Door, session: Session): CredLookupResult {
        if (credData.isEmpty()) return CredLookupResult()

        val credHex = credData.joinToString("") { "%02x".format(it) }
        val dataBits = credData.size * 8

        if (logger.isDebugEnabled) {
            logger.debug("${logPrefix}lookupCredFromBits: data=$credHex ($dataBits bits)")
        }

        val rawBits = BitBuffer(credData, dataBits).toBinaryString()

        val accountUnid = door.account?.unid
        // Extract preamble from PROX_GENERIC data for per-format decode
        val decodedProx = if (credData.size >= 6) HidProxPreambles.decode(credData) else null
        if (logger.isDebugEnabled && decodedProx != null) {
            logger.debug("${logPrefix}lookupCredFromBits: PROX_GENERIC decoded: $decodedProx")
        } else if (decodedProx == null && credData.size >= 6) {
            logger.info("${logPrefix}lookupCredFromBits: PROX_GENERIC decode failed for data=$credHex ($dataBits bits)")
        }

        // Try data format decode against DataLayouts from account
        val dataLayouts = DbFacade.addAccountCriteria(accountUnid,
                session.createCriteria(DataLayout::class.java))
                .list() as List<DataLayout>

        var decoded: DecodedRead? = null
        for (dl in DbFacade.enabledDataLayouts(dataLayouts)) {
            if (dl.layoutType != DataLayoutType.BASIC) continue
            val basicDl = ObjectModel.proxySafeCast(dl, BasicDataLayout::class.java) ?: continue
            val dataFormat = basicDl.dataFormat as? BinaryFormat ?: continue
            val formatBits = dataFormat.maxBits
            // When preamble is known, only try formats whose maxBits matches the preamble's bitLength.
            // Without preamble, fall back to formatBits <= availableBits.
            if (decodedProx != null) {
                // With a known preamble, only a format whose maxBits equals the decoded bit length
                // is tried, so a shorter format cannot decode a prefix of longer card data.
                if (formatBits != decodedProx.bitLength) continue
            } else {
                // Without a preamble, any format no longer than the available bits is tried, and
                // the first one that decodes without throwing wins; layout order therefore decides
                // ambiguous reads.
                if (formatBits > dataBits) continue
            }

            try {
                val dbb = if (decodedProx != null) {
                    bitBufferFromLong(decodedProx.cardData, formatBits)
                } else {
                    BitBuffer(credData, formatBits)
                }
                val formatter = DataFormatter.forDataFormat(dataFormat, false)
                decoded = formatter.decode(dbb)
                if (logger.isDebugEnabled) {
                    logger.debug("${logPrefix}lookupCredFromBits: decoded with format ${dataFormat.name} ($formatBits bits)")
                }
                // Stop at the first successful decode; later layouts are never tried even if they
                // would also decode.
                break
            } catch (e: Exception) {
                if (logger.isDebugEnabled) {
                    logger.debug("${logPrefix}lookupCredFromBits: failed to decode with format ${dataFormat.name}: $e")
                }
                continue
            }
        }

        if (decoded == null) {
            if (logger.isDebugEnabled) {
                logger.debug("${logPrefix}lookupCredFromBits: could not decode with any format")
            }
            return CredLookupResult(rawBits = rawBits)
        }

        val decodedFields = DoorAccessTransaction.extractDecodedReadFields_Tuple(decoded)
        // A decode that yields no credNum is treated like a failed decode, so the raw bits are
        // still recorded.
        val credNum = decodedFields.credNum ?: return CredLookupResult(rawBits = rawBits)
        if (logger.isDebugEnabled) {
            logger.debug(
                "${logPrefix}lookupCredFromBits: decoded credNum=$credNum, " +
                "facilityCode=${decodedFields.facilityCode}, issueCode=${decodedFields.issueCode}"
            )
        }

        // Find Cred(s) matching credNum
        val creds = findCredsByCredNum(session, credNum, accountUnid)
        if (creds.isEmpty()) {
            if (logger.isDebugEnabled) {
                logger.debug("${logPrefix}lookupCredFromBits: no Cred found for credNum=$credNum")
            }
            return CredLookupResult(credNum = credNum, facilityCode = decodedFields.facilityCode, issueCode = decodedFields.issueCode)
        }

        // If multiple matches, prefer facility code + issue code match
        if (creds.size > 1) {
            if (logger.isDebugEnabled) {
                logger.debug("${logPrefix}lookupCredFromBits: ${creds.size} Creds found for credNum=$credNum, checking facility/issue codes")
            }
            for (cred in creds) {
                val credFc = DbFacade.getFacilityCode(cred)
                val credIc = DbFacade.getIssueCode(cred)
                // A null facility code on either side counts as a match, so only two known,
                // differing codes rule a Cred out.
                val fcMatch = decodedFields.facilityCode == null || credFc == null || decodedFields.facilityCode == credFc
                val icMatch = decodedFields.issueCode == null || credIc == null || decodedFields.issueCode == credIc
                if (fcMatch && icMatch) {
                    if (logger.isDebugEnabled) {
                        logger.debug("${logPrefix}lookupCredFromBits: matched Cred ${Logging.toRefString(cred)} by facility/issue code")
                    }
                    return CredLookupResult(cred = cred)
                }
            }
        }

        if (logger.isDebugEnabled && creds.size > 1) {
            logger.debug("${logPrefix}lookupCredFromBits: returning first of ${creds.size} Creds: ${Logging.toRefString(creds[0])}")
        }
        // Reached with a single match, or with several where none passed the facility/issue
        // filter; in both cases the first query result is used.
        return CredLookupResult(cred = creds[0])
    }

    /**
     * Find Cred(s) by credNum, optionally scoped by account.
     */
    private fun findCredsByCredNum(session: Session, credNum: BigInteger, accountUnid: Int?): List<Cred> {
        val criteria = session.createCriteria(Cred::class.java)
        DbFacade.credNumCriteria(criteria, credNum)
        if (accountUnid != null) {
            criteria.add(Restrictions.eq("account.unid", accountUnid))
        }
        return criteria.list() as List<Cred>
    }

    /**
     * Backfill Door entity fields from a DeviceSummary.
     */
    fun updateDoorFromDeviceSummary(door: Door, deviceSummary: OrgOuterClass.DeviceSummary) {
        if (logger.isTraceEnabled) {
            logger.trace("${logPrefix}updateDoorFromDeviceSummary: ${Logging.toRefString(door)}, deviceId=${deviceSummary.deviceId}")
        }

        checkLastLockDoor(door, false)

        // The device description is not applied to the door
        if (deviceSummary.hasDesc() && deviceSummary.desc?.isNotBlank() == true) {
        }

        // LastLock device ID becomes the door's externalId
        if (deviceSummary.hasDeviceId()) {
            // The LastLock device ID is stored as text; toEvtBuilders later requires this
            // externalId to be non-blank.
            door.externalId = deviceSummary.deviceId.toString()
        }

        // Timezone → Site
        if (deviceSummary.hasConfiguration()) {
            val config = deviceSummary.configuration
            if (config.hasTimeZone()) {
                // The time zone is written to the door's site, so it affects every device on that
                // site; nothing happens if the door has no site.
                door.site?.timeZone = config.timeZone
            }
        }
    }

    // ====================================================================
    // Private helpers
    // ====================================================================

    private fun checkLastLockDoor(dev: Dev, requireExternalId: Boolean) {
        if (dev.devType != DevType.DOOR) {
            throw SkipDomainObjectException(
                    "DevType ${dev.devType} for ${Logging.toRefString(dev)}"
            )
        }
        if (dev.devPlatform != DevPlatform.LAST_LOCK) {
            throw SkipDomainObjectException(
                    "DevPlatform ${dev.devPlatform} for ${Logging.toRefString(dev)}"
            )
        }
        if (requireExternalId && NullSafe.isNullOrBlank(dev.externalId)) {
            throw SkipDomainObjectException(
                    "no externalId for ${Logging.toRefString(dev)}"
            )
        }
    }

    /**
     * Encode the Cred's card data as PROX_GENERIC bytes.
     * The format is determined by the cred's template (cardPinTemplate.dataLayout)
     * or the first available DataLayout.
     *
     * @param cred the Z9 credential
     * @param credNum the credential number to encode
     * @param dataLayouts available DataLayouts for the account
     * @return card data in raw byte form
     */
    private fun toCredentialData(cred: Cred, credNum: BigInteger, dataLayouts: List<BasicDataLayout>): ByteArray {
        val dataFormat = getBinaryFormat(cred, dataLayouts)
        val facilityCode = DbFacade.getFacilityCode(cred)
        val issueCode = DbFacade.getIssueCode(cred)

        val maxBits = dataFormat.maxBits
        // Only bit lengths with a known preamble can be encoded as PROX_GENERIC; any other maxBits
        // skips the Cred.
        val preamble = HidProxPreambles.getPreambleForBitLength(maxBits)
        if (preamble != null) {
            if (logger.isTraceEnabled) {
                logger.trace(
                    "${logPrefix}toCredentialData: credNum=$credNum, facilityCode=$facilityCode, " +
                    "issueCode=$issueCode, bitLength=$maxBits, preamble=0x${Integer.toHexString(preamble)}",
                )
            }
            val dbb = toBitBuffer(dataFormat, credNum, facilityCode, issueCode)
            // The bits are packed into a Long, so formats longer than 64 bits would lose their
            // high bits.
            val cardData = bitBufferToLong(dbb)
            val bytes = HidProxPreambles.encodeProxGeneric(cardData, maxBits)

            val credHex = bytes.joinToString("") { "%02x".format(it) }
            if (logger.isDebugEnabled) {
                logger.debug(
                    "${logPrefix}toCredentialData: credNum=$credNum, bitLength=$maxBits, " +
                    "preamble=0x${Integer.toHexString(preamble)}, data=$credHex (${bytes.size} bytes)",
                )
            }
            return bytes
        } else {
            throw SkipDomainObjectException(
                "Unsupported PROX_GENERIC bit length: $maxBits for format ${dataFormat.name}"
            )
        }
    }

    /**
     * Get the BinaryFormat for a Cred's data layout.
     *
     * Uses the DataLayout of the CredTemplate's CardPinTemplate. If no
     * DataLayout is specified and anyDataLayout is true, the first of the
     * given DataLayouts is used.
     *
     * @param cred the Z9 credential
     * @param dataLayouts available DataLayouts for the account
     * @return the BinaryFormat of the chosen DataLayout
     */
    private fun getBinaryFormat(cred: Cred, dataLayouts: List<BasicDataLayout>): BinaryFormat {
        // Determine the data layout
        val credTemplate = cred.credTemplate
                ?: throw SkipDomainObjectException("No credTemplate")
        val cardPinTemplate = credTemplate.cardPinTemplate
                ?: throw SkipDomainObjectException("No cardPinTemplate")

        val dataLayout = cardPinTemplate.dataLayout
                    ?: if (NullSafe.equals(cardPinTemplate.anyDataLayout, true)) {
                        if (CHOOSE_FIRST_DATA_LAYOUT_WHEN_UNSPECIFIED) {
                            // Use the first available DataLayout
                            if (dataLayouts.isNotEmpty()) {
                                // The first layout in the given list is used, so the caller's list
                                // order decides the format.
                                val useDl = dataLayouts[0]
                                logger.info(
                                    "${logPrefix}getBinaryFormat: anyDataLayout=true, " +
                                    "using first available DataLayout: ${useDl.name} (unid=${useDl.unid})",
                                )
                                useDl
                            } else {
                                throw SkipDomainObjectException("No dataLayout and anyDataLayout=true but no DataLayouts available")
                            }
                        } else {
                            throw SkipDomainObjectException("No dataLayout and anyDataLayout=true but CHOOSE_FIRST_DATA_LAYOUT_WHEN_UNSPECIFIED is disabled")
                        }
                    } else {
                        throw SkipDomainObjectException("No dataLayout")
                    }

        // Only handle BASIC data layouts (binary format)
        if (dataLayout.layoutType != DataLayoutType.BASIC) {
            throw SkipDomainObjectException(
                    "Unsupported layoutType: ${dataLayout.layoutType}"
            )
        }

        val basicDl = ObjectModel.proxySafeCast(dataLayout, BasicDataLayout::class.java)
        val dataFormat = basicDl.dataFormat
                ?: throw SkipDomainObjectException("No dataFormat")
        // Only handle BINARY data formats
        if (dataFormat.dataFormatType != DataFormatType.BINARY) {
            throw SkipDomainObjectException(
                    "Unsupported dataFormatType: ${dataFormat.dataFormatType}"
            )
        }

        return ObjectModel.proxySafeCast(dataFormat, BinaryFormat::class.java)
    }

    /**
     * Encode the field values into a bit buffer of the format's length.
     *
     * @param bf format to use
     * @param credNum the credential number to encode
     * @param facilityCode Optional facility code, encoded if not null.
     * @param issueCode Optional issue code, encoded if not null.
     * @return Bit buffer filled with the encoded values
     */
    private fun toBitBuffer(bf: BinaryFormat, credNum: BigInteger, facilityCode: Int?, issueCode: BigInteger?): BitBuffer {
        val formatter = DataFormatter.forDataFormat(bf)

        // Prepare the values to be encoded
        val r = DecodedRead(
                DecodedReadElement(DataFormatField.CRED_NUM, credNum),
        )

        // Facility and issue codes are added only when present, so a format that needs them may
        // fail to encode without them.
        if (facilityCode != null) {
            r.elements.add(
                    DecodedReadElement(
                            DataFormatField.FACILITY_CODE,
                            BigInteger.valueOf(facilityCode.toLong()),
                    ),
            )
        }
        if (issueCode != null) {
            r.elements.add(
                    DecodedReadElement(DataFormatField.ISSUE_CODE, issueCode),
            )
        }

        // Encode the values
        val dbb = BitBuffer(bf.maxBits, bf.maxBits)
        formatter.encode(dbb, r)

        return dbb
    }

    /**
     * Convert a BitBuffer to a Long representing the bit field.
     */
    private fun bitBufferToLong(bb: BitBuffer): Long {
        // Bits are read most significant first: buffer bits 1,0,1 give 0b101 = 5.
        var result: Long = 0
        for (i in 0 until bb.size) {
            result = result shl 1
            if (bb[i]) {
                result = result or 1
            }
        }
        return result
    }

    /**
     * Convert a Long (raw bit field) to a BitBuffer with the specified length.
     */
    private fun bitBufferFromLong(cardData: Long, bitLength: Int): BitBuffer {
        val bb = BitBuffer(bitLength, bitLength)
        for (i in 0 until bitLength) {
            // Inverse of bitBufferToLong: bit i comes from position bitLength-1-i, so 5 with
            // length 3 gives 1,0,1.
            val bit = ((cardData shr (bitLength - 1 - i)) and 1) == 1L
            bb[i] = bit
        }
        return bb
    }

    /**
     * Check if a DataFormat includes a FACILITY_CODE field without a static value.
     */
    private fun hasFacilityCode_ButUnspecified(bf: BinaryFormat): Boolean {
        for (e in bf.elements) {
            if (e.type == BinaryElementType.FIELD) {
                val fbf = ObjectModel.proxySafeCast(e, FieldBinaryElement::class.java)
                if (fbf.field == DataFormatField.FACILITY_CODE) {
                    // If there is a facility code field, check if there is no static (literal) code
                    return fbf.staticValue == null
                }
            }
        }
        return false
    }

    /**
     * Check if a DataFormat includes a Card Pin issue code field.
     */
    private fun hasIssueCode(bf: BinaryFormat): Boolean {
        for (e in bf.elements) {
            if (e.type == BinaryElementType.FIELD) {
                val fbf = ObjectModel.proxySafeCast(e, FieldBinaryElement::class.java)
                if (fbf.field == DataFormatField.ISSUE_CODE) {
                    // If there is an issue code field
                    return true
                }
            }
        }
        return false
    }

    companion object {
        /**
         * When a Cred template has no dataLayout but anyDataLayout is set,
         * use the first available DataLayout instead of skipping the Cred.
         */
        const val CHOOSE_FIRST_DATA_LAYOUT_WHEN_UNSPECIFIED = true
    }
}
