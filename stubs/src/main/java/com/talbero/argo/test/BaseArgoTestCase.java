/*
 * Resolves the standard test scopes by walking from operator to complex to facility to yard, each
 * found by id under its parent. Every user-context getter first looks up the scope's gkey in a
 * separate session run as the system user (scopeGkey), then builds a system user context at that
 * scope from the gkey. The host-store helpers build no data here; each one throws
 * UnsupportedOperationException.
 */
package com.talbero.argo.test;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.ScopeEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.Complex;
import com.talbero.argo.business.model.Facility;
import com.talbero.argo.business.model.Operator;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.reference.Container;
import com.talbero.argo.business.reference.Chassis;
import com.talbero.argo.business.reference.RoutingPoint;
import com.talbero.argo.business.control.EntityPersister;
import com.talbero.argo.business.reference.ScopedBizUnit;
import com.talbero.community.bento.BentoNode;
import com.talbero.framework.configuration.Config;
import com.talbero.framework.configuration.LongConfig;
import com.talbero.extension.ExtensionTestUtils;
import com.talbero.inventory.business.units.InventoryTestUtils;
import org.apache.log4j.Logger;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.portal.context.UserContextUtils;
import com.talbero.framework.test.ManualHibernateTestCase;
import com.talbero.security.test.AuthenticationUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the host platform's base test case with the standard test scopes (OPR1, CPX11, FCY111, YRD1111 and
 * their neighbours): only what this module calls. What needs the host's own stores (settings, vessel visits) is not
 * part of this stand-in and fails when called.
 */
public class BaseArgoTestCase extends ManualHibernateTestCase {

    private static final String OPR1 = "OPR1";
    private static final String CPX11 = "CPX11";
    private static final String CPX12 = "CPX12";
    private static final String FCY111 = "FCY111";
    private static final String FCY112 = "FCY112";
    private static final String FCY121 = "FCY121";
    private static final String FCY211 = "FCY211";
    private static final String YRD1111 = "YRD1111";
    private static final String YRD1121 = "YRD1121";
    private static final String YRD2111 = "YRD2111";
    private static final String OPR2 = "OPR2";
    private static final String CPX21 = "CPX21";

    private static final Logger LOGGER = Logger.getLogger(BaseArgoTestCase.class);

    /** Whether tests run under the host's own test runner; this stand-in runs them under plain JUnit. */
    protected static final boolean USE_SPECIAL_TEST_RUNNER = false;

    /** The persistence API the tests use. */
    protected HibernateApi _hibernateApi = HibernateApi.getInstance();

    /** Loads and stores entities by entity name for the tests. */
    protected final EntityPersister _persister = new EntityPersister(HibernateApi.getInstance());

    /** Creates a test case. */
    public BaseArgoTestCase() {
        super();
    }

    /**
     * @param inName the test name
     */
    public BaseArgoTestCase(final String inName) {
        super();
        setName(inName);
    }

    // ---------------------------------------------------------------- scope entities (inside a session)

    /** @return operator OPR1 */
    public Operator getOpr1() {
        return Operator.findOperator(OPR1);
    }

    /** @return complex CPX11 */
    public Complex getCpx11() {
        return Complex.findComplex(CPX11, getOpr1());
    }

    /** @return facility FCY111 */
    public Facility getFcy111() {
        return Facility.findFacility(FCY111, getCpx11());
    }

    /** @return yard YRD1111 */
    public Yard getYrd1111() {
        return Yard.findYard(YRD1111, getFcy111());
    }

    /** @return yard YRD1121 */
    public Yard getYrd1121() {
        return Yard.findYard(YRD1121, Facility.findFacility(FCY112, getCpx11()));
    }

    /** @return the gkey of yard YRD1111 (looked up in a session of its own) */
    public Long getYrd1111Gkey() {
        return Long.valueOf(((Number) scopeGkey(ScopeEnum.YARD, OPR1, CPX11, FCY111, YRD1111)).longValue());
    }

    // ---------------------------------------------------------------- user contexts

    /** @return a user at global scope */
    public UserContext getTestUserContextGlobal() {
        return UserContextUtils.getSystemUserContext();
    }

    /** @return a user at operator OPR1 */
    public UserContext getTestUserContextAtOpr1() {
        return userAt(ScopeEnum.OPERATOR, OPR1, null, null, null);
    }

    /** @return a user at complex CPX11 */
    public UserContext getTestUserContextAtCpx11() {
        return userAt(ScopeEnum.COMPLEX, OPR1, CPX11, null, null);
    }

    /** @return a user at complex CPX12 */
    public UserContext getTestUserContextAtCpx12() {
        return userAt(ScopeEnum.COMPLEX, OPR1, CPX12, null, null);
    }

    /** @return a user at facility FCY111 */
    public UserContext getTestUserContextAtFcy111() {
        return userAt(ScopeEnum.FACILITY, OPR1, CPX11, FCY111, null);
    }

    /** @return a user at facility FCY121 */
    public UserContext getTestUserContextAtFcy121() {
        return userAt(ScopeEnum.FACILITY, OPR1, CPX12, FCY121, null);
    }

    /** @return a user at facility FCY211 */
    public UserContext getTestUserContextAtFcy211() {
        return userAt(ScopeEnum.FACILITY, OPR2, CPX21, FCY211, null);
    }

    /** @return a user at yard YRD1111 */
    public UserContext getTestUserContextAtYrd1111() {
        return userAt(ScopeEnum.YARD, OPR1, CPX11, FCY111, YRD1111);
    }

    /** @return a user at yard YRD1121 */
    public UserContext getTestUserContextAtYrd1121() {
        return userAt(ScopeEnum.YARD, OPR1, CPX11, FCY112, YRD1121);
    }

    /** @return a user at yard YRD2111 */
    public UserContext getTestUserContextAtYrd2111() {
        return userAt(ScopeEnum.YARD, OPR2, CPX21, FCY211, YRD2111);
    }

    /** @return the test user (at yard YRD1111) */
    public UserContext getTestUser() {
        return getTestUserContextAtYrd1111();
    }

    /** @return the admin user at yard YRD1111 */
    public UserContext getAdminUserContextAtYrd1111() {
        return AuthenticationUtils.getAuthenticatedUserContext("admin", "admin", getTestUserContextAtYrd1111().getScopeCoordinate());
    }

    /**
     * @param inFacilityGkey the facility's gkey
     * @return the admin user at that facility
     */
    public UserContext getAdminUserContextForFacility(final Serializable inFacilityGkey) {
        UserContext facilityUser = ContextHelper.getSystemUserContextForScope(ScopeEnum.FACILITY, Long.valueOf(((Number) inFacilityGkey).longValue()));
        return AuthenticationUtils.getAuthenticatedUserContext("admin", "admin", facilityUser.getScopeCoordinate());
    }

    /**
     * @param inYardGkey the yard's gkey
     * @return the admin user at that yard
     */
    public UserContext getAdminUserContextForYard(final Serializable inYardGkey) {
        UserContext yardUser = ContextHelper.getSystemUserContextForScope(ScopeEnum.YARD, Long.valueOf(((Number) inYardGkey).longValue()));
        return AuthenticationUtils.getAuthenticatedUserContext("admin", "admin", yardUser.getScopeCoordinate());
    }

    // ---------------------------------------------------------------- sessions

    /** Starts a hibernate session at yard YRD1111. */
    public void startHibernateAtYard1111() {
        startHibernateWithUser(getTestUserContextAtYrd1111());
    }

    /** Starts a hibernate session at yard YRD1121. */
    public void startHibernateAtYard1121() {
        startHibernateWithUser(getTestUserContextAtYrd1121());
    }

    /** Starts a hibernate session at facility FCY111. */
    public void startHibernateAtFcy111() {
        startHibernateWithUser(getTestUserContextAtFcy111());
    }

    /** Starts a hibernate session at complex CPX11. */
    public void startHibernateAtCpx11() {
        startHibernateWithUser(getTestUserContextAtCpx11());
    }

    /** Starts a hibernate session at global scope. */
    public void startHibernateWithGlobalUser() {
        startHibernateWithUser(getTestUserContextGlobal());
    }

    /** @return a persistence template at yard YRD1111 */
    public <T> PersistenceTemplate<T> sessionForYard1111() {
        return new PersistenceTemplate<>(getTestUserContextAtYrd1111());
    }

    /**
     * @param inUserContext the user to work as
     * @return a persistence template for that user
     */
    public <T> PersistenceTemplate<T> sessionForYard1111(final UserContext inUserContext) {
        return new PersistenceTemplate<>(inUserContext);
    }

    /** @return a persistence template at yard YRD1121 */
    public <T> PersistenceTemplate<T> sessionForYard1121() {
        return new PersistenceTemplate<>(getTestUserContextAtYrd1121());
    }

    /** @return a persistence template at facility FCY111 */
    public <T> PersistenceTemplate<T> sessionForFacility111() {
        return new PersistenceTemplate<>(getTestUserContextAtFcy111());
    }

    /** @return a persistence template at facility FCY112 */
    public <T> PersistenceTemplate<T> sessionForFacility112() {
        return new PersistenceTemplate<>(userAt(ScopeEnum.FACILITY, OPR1, CPX11, FCY112, null));
    }

    /** @return a persistence template at complex CPX11 */
    public <T> PersistenceTemplate<T> sessionForCpx11() {
        return new PersistenceTemplate<>(getTestUserContextAtCpx11());
    }

    /** Starts a transaction; the in-memory store has none, so there is nothing to start. */
    public void startTransaction() {
    }

    /** Writes pending changes of the persistence API. */
    public void flushHibernate() {
        _hibernateApi.flush();
    }

    /**
     * Ends the transaction and the persistence work. The in-memory store keeps what was written either way.
     *
     * @param inCommit whether to commit (false: roll back)
     */
    public void endTransactionAndSession(final boolean inCommit) {
        // inCommit is ignored in this stub, so endHibernate runs the same way whether the caller
        // asks to commit or to roll back.
        endHibernate();
    }

    /**
     * Deletes the entity of the given name and key as the given user.
     *
     * @param inUserContext the user to work as
     * @param inEntityName the entity's name
     * @param inKey the entity's primary key
     */
    public void deleteTestData(final UserContext inUserContext, final String inEntityName, final Serializable inKey) {
        new PersistenceTemplate<>(inUserContext).invokeRunnable(() -> _hibernateApi.delete(_persister.loadEntity(inEntityName, inKey)));
    }

    /**
     * Removes the units whose primary equipment has the id.
     *
     * @param inEqId the equipment id
     */
    protected void purgeUnitsByEqId(final String inEqId) {
        InventoryTestUtils.purgeUnitsByEqId(inEqId);
    }

    /** Clears the cache of compiled extensions. */
    public void clearExtensionsCache() {
        ExtensionTestUtils.clearExtensionsCache();
    }

    /**
     * Fails the test for an exception that was not expected.
     *
     * @param inThrowable the exception
     * @param inMessage the failure message
     */
    protected void assertException(final Throwable inThrowable, final String inMessage) {
        LOGGER.error(inMessage, inThrowable);
        fail(inMessage + ": " + inThrowable);
    }

    // ---------------------------------------------------------------- host stores

    /** Sets a setting at the current user's scope. */
    public void setSetting(final Config inConfig, final Object inValue) {
        throw hostOnly("settings");
    }

    /** @return the value of a setting at the current user's scope */
    public Object getSetting(final Config inConfig) {
        throw hostOnly("settings");
    }

    /** Hands a Bento message to the host's message processing, as an inbound XPS message would be. */
    public void processBentoMessage(final BentoNode inBentoMessage) {
        throw hostOnly("Bento messages");
    }

    /** Creates a test vessel visit. */
    public static CarrierVisit createTestVesselVisit(final String inVvId, final String inLineId) {
        throw hostOnly("test vessel visits");
    }

    /** Creates a test vessel visit at the given facility. */
    public static CarrierVisit createTestVesselVisit(final String inVvId, final String inLineId, final Facility inFacility) {
        throw hostOnly("test vessel visits");
    }

    /** Creates a test vessel visit of the given vessel class. */
    public static CarrierVisit createTestVesselVisit(final String inVvId, final String inVesselClassId, final String inLineId) {
        throw hostOnly("test vessel visits");
    }

    /** Creates a test vessel visit of the given vessel class at the given facility. */
    public static CarrierVisit createTestVesselVisit(final String inVvId, final String inVesselClassId, final String inLineId,
                                                     final Facility inFacility) {
        throw hostOnly("test vessel visits");
    }

    /** @return the helper that creates test vessel visits */
    public static VvFinder getVvFinder() {
        return new VvFinder();
    }

    /** Marks the carrier visit as arrived at its facility. */
    public void arriveCarrierToFacility(final CarrierVisit inCarrierVisit, final Object inArg) {
        throw hostOnly("carrier visits");
    }

    /** Clears a setting at the current user's scope. */
    public void clearSetting(final Config inConfig) {
        throw hostOnly("settings");
    }

    /** @return a date old enough for the purge that the setting governs */
    public Date getValidDateForPurging(final LongConfig inConfig) {
        throw hostOnly("settings");
    }

    /** Creates the standard test scopes. */
    public void initializeTestScopes() {
        throw hostOnly("test scopes");
    }

    /** Creates the admin role and gives it to the test user. */
    public void createAndAssignAdminRole() {
        throw hostOnly("roles");
    }

    /** Imports the yard in the SNX file at the given class path location as the given user. */
    public void importSnxFromFile(final String inPath, final UserContext inUserContext) {
        throw hostOnly("SNX imports");
    }

    /** Runs the host's purge bean. */
    public void invokePurgeBean() {
        throw hostOnly("the purge bean");
    }

    /**
     * Removes the visits with the given id in the complex.
     *
     * @throws BizViolation when a visit cannot be removed
     */
    public void purgeAllVisits(final Complex inComplex, final String inVisitId) throws BizViolation {
        throw hostOnly("carrier visits");
    }

    /** Removes the carrier visit with the given id. */
    public void purgeCarrierVisit(final String inCvId) {
        throw hostOnly("carrier visits");
    }

    /** @return the fifth test routing point */
    public RoutingPoint getRoutingPoint5() {
        throw hostOnly("test routing points");
    }

    /** Finds or creates a test chassis of the given id. */
    public Chassis findOrCreateTestChs(final String inChassisId) {
        throw hostOnly("test chassis");
    }

    /** @return the first test line operator */
    public ScopedBizUnit getTestLineOp1() {
        throw hostOnly("test line operators");
    }

    /** Finds or creates a test container of the given id and ISO type. */
    public Container findOrCreateTestContainer(final String inContainerId, final String inIsoCode) {
        throw hostOnly("test containers");
    }

    /** Finds or creates a test container of the given id and ISO type. */
    public Container findOrCreateTestCtr(final String inContainerId, final String inIsoCode) {
        throw hostOnly("test containers");
    }

    /**
     * @return an id not handed out before in this JVM
     * @see ArgoTestUtil#getUniqueId(String, int)
     */
    public static String getUniqueId(final String inPrefix, final int inDigits) {
        return ArgoTestUtil.getUniqueId(inPrefix, inDigits);
    }

    /**
     * Pauses the running thread.
     *
     * @param inSeconds how long, in seconds
     */
    public static void sleep(final int inSeconds) {
        try {
            Thread.sleep(TimeUnit.SECONDS.toMillis(inSeconds));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---------------------------------------------------------------- id providers

    /** Hands out Lloyds ids not used before in this JVM. */
    public static class LloydsIdProvider {

        private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis() % 100000L);

        /** @return the next Lloyds id number (five digits) */
        public String getNextLloydsId() {
            return String.format("%05d", NEXT.incrementAndGet() % 100000L);
        }
    }

    /** Hands out voyage ids not used before in this JVM. */
    public static class VoyageIdProvider {

        private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis() % 10000L);

        /** @return the next voyage number */
        public long getNextVoyageId() {
            return NEXT.incrementAndGet();
        }
    }

    /** Creates test vessel visits (what getVvFinder() returns). */
    public static class VvFinder {

        /** Creates a test vessel visit of the given vessel, service, line and voyages at the facility. */
        public CarrierVisit createTestVesselVisit(final Facility inFacility, final String inVesselClassId, final String inServiceId,
                                                  final String inLineId, final String inCvId, final String inVesselId,
                                                  final String inVesselName, final String inLloydsId, final String inCallSign,
                                                  final String inIbVoyage, final String inObVoyage, final Object inArg) {
            throw hostOnly("test vessel visits");
        }
    }

    // ---------------------------------------------------------------- helpers

    private static UserContext userAt(final ScopeEnum inScope, final String inOperatorId, final String inComplexId,
                                      final String inFacilityId, final String inYardId) {
        Serializable gkey = scopeGkey(inScope, inOperatorId, inComplexId, inFacilityId, inYardId);
        return ContextHelper.getSystemUserContextForScope(inScope, Long.valueOf(((Number) gkey).longValue()));
    }

    private static Serializable scopeGkey(final ScopeEnum inScope, final String inOperatorId, final String inComplexId,
                                          final String inFacilityId, final String inYardId) {
        List<Serializable> gkey = new ArrayList<>(1);
        new PersistenceTemplate<>(UserContextUtils.getSystemUserContext()).invokeRunnable(() -> {
            Operator opr = Operator.findOperator(inOperatorId);
            if (inScope == ScopeEnum.OPERATOR) {
                gkey.add(opr.getPrimaryKey());
                return;
            }
            Complex cpx = Complex.findComplex(inComplexId, opr);
            if (inScope == ScopeEnum.COMPLEX) {
                gkey.add(cpx.getPrimaryKey());
                return;
            }
            Facility fcy = Facility.findFacility(inFacilityId, cpx);
            if (inScope == ScopeEnum.FACILITY) {
                gkey.add(fcy.getPrimaryKey());
                return;
            }
            gkey.add(Yard.findYard(inYardId, fcy).getPrimaryKey());
        });
        if (gkey.isEmpty()) {
            throw new IllegalStateException("no " + inScope + " " + inOperatorId + "/" + inComplexId + "/" + inFacilityId + "/" + inYardId);
        }
        return gkey.get(0);
    }

    private static UnsupportedOperationException hostOnly(final String inWhat) {
        return new UnsupportedOperationException(inWhat + " need the host platform's test database");
    }
}
