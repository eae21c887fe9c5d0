// Stand-in for the platform that loads this driver: its database, here Hibernate over H2 in memory.
package z9.db

import java.math.BigInteger
import java.util.Date
import java.util.concurrent.atomic.AtomicInteger
import org.hibernate.Criteria
import org.hibernate.Session
import org.hibernate.SessionFactory
import org.hibernate.boot.model.naming.ImplicitNamingStrategyComponentPathImpl
import org.hibernate.cfg.Configuration
import org.hibernate.criterion.Restrictions
import org.joda.time.DateTime
import z9.db.devstatedelta.DevStateDelta
import z9.meta.ObjectModel
import z9.om.Account
import z9.om.Node
import z9.om.Site
import z9.om.cred.Cred
import z9.om.cred.CredHolder
import z9.om.cred.CredTemplate
import z9.om.cred.dataformat.binary.BinaryFormat
import z9.om.cred.datalayout.DataLayout
import z9.om.cred.datalayout.basic.BasicDataLayout
import z9.om.cred.priv.DoorAccessPriv
import z9.om.dev.Dev
import z9.om.dev.types.Controller
import z9.om.dev.types.Door
import z9.om.evt.Evt
import z9.om.evt.EvtCode
import z9.om.evt.EvtCredRef
import z9.om.evt.EvtModifier
import z9.om.evt.EvtSubCode
import z9.om.sched.Sched
import z9.om.sched.SchedElement
import z9.om.sync.SyncObjType

private val dbCount = AtomicInteger()

// Each instance is a database of its own; its schema is made from the model's annotations.
class DbFacade(url: String = "jdbc:h2:mem:z9_${dbCount.incrementAndGet()};DB_CLOSE_DELAY=-1") {
    val sessionFactory: SessionFactory = Configuration().apply {
        setProperty("hibernate.connection.url", url)
        setProperty("hibernate.connection.pool_size", "50")
        setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect")
        setProperty("hibernate.hbm2ddl.auto", "create")
        setImplicitNamingStrategy(ImplicitNamingStrategyComponentPathImpl.INSTANCE)
        setProperty("hibernate.create_empty_composites.enabled", "true")
        setProperty("hibernate.enable_lazy_load_no_trans", "true")
        listOf(Account::class, Node::class, Site::class, Dev::class, Controller::class, Door::class, Evt::class,
            CredHolder::class, Cred::class, CredTemplate::class, DoorAccessPriv::class, Sched::class, SchedElement::class,
            DataLayout::class, BasicDataLayout::class, BinaryFormat::class).forEach { addAnnotatedClass(it.java) }
    }.buildSessionFactory()

    fun openSession(): Session = sessionFactory.openSession()

    // No second-level cache is configured, so every session reads the database as it is now.
    fun openSessionNoCache(): Session = openSession()

    fun closeSession(session: Session) {
        if (session.transaction.isActive) session.transaction.rollback()
        session.close()
    }

    // Applies the deltas to the controller and stores the event of each delta that changed its state.
    fun changeDevAspectState(owningTxId: String, controller: Int, deltas: Array<DevStateDelta>) {
        val session = openSession()
        try {
            beginTransactionIfNotActive(session)
            val c = session.get(Controller::class.java, controller) ?: return
            for (delta in deltas) {
                val evtBuilder = delta.evtBuilder
                if (delta.applyTo(c) && evtBuilder != null) {
                    evtBuilder.dev(c)
                    saveEvt(owningTxId, session, evtBuilder)
                }
            }
            flushAndCommitIfTransactionActive(session)
        } finally {
            closeSession(session)
        }
    }

    // Stores the event under the controller of its device (or the device itself when that is a controller).
    fun saveEvt(owningTxId: String, session: Session, evtBuilder: EvtBuilder) {
        beginTransactionIfNotActive(session)
        val evt = evtBuilder.evt
        val dev = evt.dev
        evt.evtControllerRef = if (dev is Controller) dev else dev?.physicalParent?.let { ObjectModel.proxySafeCast(it, Controller::class.java) }
        evt.created = Date()
        if (evt.hwTime == null) evt.hwTime = evt.created
        session.save(evt)
    }

    companion object {
        @JvmStatic
        fun beginTransactionIfNotActive(session: Session) {
            if (!session.transaction.isActive) session.beginTransaction()
        }

        @JvmStatic
        fun flushAndCommitIfTransactionActive(session: Session) {
            if (session.transaction.isActive) {
                session.flush()
                session.transaction.commit()
            }
        }

        @JvmStatic
        fun findByExternalId(session: Session, cls: Class<*>, externalId: String): Any? =
            session.createCriteria(cls).add(Restrictions.eq("externalId", externalId)).setMaxResults(1).uniqueResult()

        @JvmStatic
        fun findByExternalIdAndAccount(session: Session, cls: Class<*>, externalId: String, accountUnid: Int?): Any? =
            addAccountCriteria(accountUnid, session.createCriteria(cls).add(Restrictions.eq("externalId", externalId)))
                .setMaxResults(1).uniqueResult()

        @JvmStatic
        fun addAccountCriteria(accountUnid: Int?, criteria: Criteria): Criteria =
            criteria.add(if (accountUnid == null) Restrictions.isNull("account") else Restrictions.eq("account.unid", accountUnid))

        @JvmStatic
        fun addAccountCriteria(dev: Dev, criteria: Criteria): Criteria = addAccountCriteria(dev.account?.unid, criteria)

        @JvmStatic
        fun credNumCriteria(criteria: Criteria, credNum: BigInteger): Criteria = criteria.add(Restrictions.eq("cardPin.credNum", credNum))

        @JvmStatic
        fun <T : DataLayout> sortDataLayoutsByPriority(dataLayouts: MutableList<T>) = dataLayouts.sortBy { it.priority }

        @JvmStatic
        fun enabledDataLayouts(dataLayouts: List<DataLayout>): List<DataLayout> = dataLayouts.filter { it.enabled }.sortedBy { it.priority }

        @JvmStatic
        fun getSortedElements(sched: Sched): List<SchedElement> = sched.elements.sortedBy { it.start }

        @JvmStatic
        fun getFacilityCode(cred: Cred): Int? = cred.cardPin?.facilityCode

        @JvmStatic
        fun getIssueCode(cred: Cred): BigInteger? = cred.cardPin?.issueCode

        @JvmStatic
        fun getTimeZone(dev: Dev, defaultTimeZone: String): String = dev.timeZone ?: defaultTimeZone

        // No ignore rules can be configured here, so no event is ignored.
        @JvmStatic
        fun ignoreBasedOnConfig(evtBuilder: EvtBuilder, dev: Dev): Boolean = false
    }
}

// Builds one event; each setter returns the builder.
class EvtBuilder(evtCode: EvtCode) {
    val evt = Evt().also { it.evtCode = evtCode }

    // The lock's clock is taken as it is; nowMillis is what it would be checked against.
    fun hwDateTime_CheckAccuracy(hwDateTime: DateTime, nowMillis: Long) = apply { evt.hwTime = hwDateTime.toDate() }

    fun externalId(externalId: String) = apply { evt.externalId = externalId }

    fun dev(dev: Dev) = apply { evt.dev = dev }

    fun evtSubCode(evtSubCode: EvtSubCode) = apply { evt.evtSubCode = evtSubCode }

    fun evtModifier(evtModifier: EvtModifier) = apply { evt.modifiers.add(evtModifier) }

    fun credAndCredHolder(cred: Cred) = apply {
        evt.cred = cred
        evt.credHolder = cred.credHolder
    }

    fun evtCredRef(evtCredRef: EvtCredRef) = apply { evt.evtCredRef = evtCredRef }

    fun data(data: String) = apply { evt.data = data }
}

// A change the platform made to its database, handed to the running drivers.
class DbChange(val syncObjType: SyncObjType, val objUnid: Int, val deleted: Boolean = false)

class SessionHolder(val session: Session)

object UniqueNameHelper {
    // Adds " (2)", " (3)", ... until no other device has the name.
    @JvmStatic
    fun ensureNameUnique_Dev(dev: Dev, session: Session) {
        val base = dev.name ?: return
        var n = 1
        while (session.createCriteria(Dev::class.java).add(Restrictions.eq("name", dev.name)).setMaxResults(1).uniqueResult() != null) {
            dev.name = "$base (${++n})"
        }
    }
}
