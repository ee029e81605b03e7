/*
 * Exercises WaMovePurposeResolver.resolveWaMovePurposeForAutomatedChe against shared inter-block
 * job data, with an AGV doing a carry job and an ASC doing a fetch job. setUp switches yard 1111
 * to the yard model, enables a mock ECI configuration, turns off event distribution and builds the
 * yard, CHEs and units in its own Hibernate session. tearDown undoes the mock and event settings.
 * Each test opens a session, hydrates a CHE and a work instruction, calls the resolver and checks
 * the purpose it returns. Between phases, setWiBeingCarried saves a CARRY_UNDERWAY stage in a
 * separate session, so callers must close their session first and re-hydrate afterwards.
 */
package com.talbero.control.business.dispatch;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.spatial.business.atoms.BinNameTypeEnum;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.block.AbstractStack;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WaMovePurposeResolverSaTestSuite extends BaseControlTestCase {

    public WaMovePurposeResolverSaTestSuite(@NotNull final String inTestName) {
        super(inTestName);
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        changeModelForYard1111(YARD_MODEL);
        // Enabled before setUpInterData so the data setup already runs under the mock
        // configuration; tearDown disables it again.
        ControlTestUtils.enableMockEciConfiguration(ArgoTestUtil.getSystemUserContext("OPR1", "CPX11", "FCY111", "YRD1111"), "autodb", "autodb1", null);
        // Event distribution stays off for the whole test and is switched back on in tearDown.
        EventBusTestUtils.setEventDistribution(false);
        setUpInterData();
    }

    @Override
    protected void tearDown() throws Exception {
        // The finally block restores the mock ECI and event settings even if the base tearDown
        // throws, so later suites are not left with them.
        try {
            super.tearDown();
        } finally {
            ControlTestUtils.disableMockEciConfiguration();
            EventBusTestUtils.setEventDistribution(true);
        }
    }

    /**
     * Checks the same carry work instruction in two stages: while it is still waiting to be picked
     * up the resolver must give ITV_RECEIVE, and once its stage is CARRY_UNDERWAY it must give
     * ITV_DELIVER.
     */
    public void testResolveWaMovePurposeForAgv() throws BizViolation {
        try {
            startHibernateAtYard1111();

            // TEST 1: Start with a fresh ITV WI not picked up by the CHE yet.
            // Expecting ITV_RECEIVE.
            com.talbero.argo.business.xps.model.Che agv = _interData.getCarryChe();
            assertEquals(CheKindEnum.AGV, agv.getCheKindEnum());
            WorkInstruction wi = WorkInstruction.hydrate(_interData.getCarryWiGkey());
            assertTrue(ControlUtils.isItvSuitablePlan(wi));

            WaMovePurposeEnum movePurpose = _resolver.resolveWaMovePurposeForAutomatedChe(agv, wi);
            assertEquals(WaMovePurposeEnum.ITV_RECEIVE, movePurpose);

            // The session is closed here because setWiBeingCarried opens its own. The second phase
            // then re-hydrates the CHE and the WI in a new session, so it reads the saved stage.
            endHibernate();

            // TEST 2: Fast forward the same ITV WI to carry underway.
            // Expecting ITV_DELIVER.
            setWiBeingCarried(_interData.getCarryWiGkey());

            startHibernateAtYard1111();
            agv = _interData.getCarryChe();
            assertEquals(CheKindEnum.AGV, agv.getCheKindEnum());
            wi = WorkInstruction.hydrate(_interData.getCarryWiGkey());
            assertTrue(ControlUtils.isItvSuitablePlan(wi));

            movePurpose = _resolver.resolveWaMovePurposeForAutomatedChe(agv, wi);
            assertEquals(WaMovePurposeEnum.ITV_DELIVER, movePurpose);

        } finally {
            // Closes the second-phase session, and also the first one if an assertion fails before
            // the explicit endHibernate.
            endHibernate();
        }
    }

    /**
     * Four cases with the fetch CHE: moving to the origin TZ position gives TRANSFER_OUT, moving
     * from that TZ position into the yard slot gives TRANSFER_IN, and moving to an adjacent stack
     * gives INTRASTACK. After the TZ-bound move is set to carry underway, the result is
     * LADEN_REDIRECT.
     */
    public void testResolveWaMovePurposeForAsc() throws BizViolation {
        // Only the primary key survives into the second block, because the WI object belongs to
        // the session that is closed at the end of the first block.
        Serializable ascWiiGkey;
        try {
            startHibernateAtYard1111();

            // TEST 1: Plan a move of the unit to the origin TZ position.
            // Expecting TRANSFER_OUT.
            InventoryTestUtils.purgeUnitsByEqId("WPR0000001");
            com.talbero.argo.business.xps.model.Che asc = _interData.getFetchChe();
            assertEquals(CheKindEnum.ASC, asc.getCheKindEnum());
            WorkInstruction wiToTz = ControlTestUtils.planUnitYardMove(_interData.getUyv(), _interData.getOriginTzPosition());
            ascWiiGkey = wiToTz.getPrimaryKey();
            assertTrue(ControlUtils.isAscSuitablePlan(wiToTz));

            WaMovePurposeEnum movePurpose = _resolver.resolveWaMovePurposeForAutomatedChe(asc, wiToTz);
            assertEquals(WaMovePurposeEnum.TRANSFER_OUT, movePurpose);

            // TEST 2: Create a unit at the origin TZ position and plan its move into the yard slot.
            // Expecting TRANSFER_IN.
            UnitYardVisit uyv = ControlTestUtils.createUnitInYard("WPR0000001", "4200", _interData.getOriginTzPosition());
            WorkInstruction wiFromTz = ControlTestUtils.planUnitYardMove(uyv, _interData.getOrigin());
            assertTrue(ControlUtils.isAscSuitablePlan(wiFromTz));

            movePurpose = _resolver.resolveWaMovePurposeForAutomatedChe(asc, wiFromTz);
            assertEquals(WaMovePurposeEnum.TRANSFER_IN, movePurpose);

            // TEST 3: Plan a move of the unit to a stack adjacent to its origin.
            // Expecting INTRASTACK
            String adjacentSlot = findSlotNameOfStackAdjacentTo(_interData.getOrigin());
            assertNotNull(adjacentSlot);
            WorkInstruction wiToSameBlock = ControlTestUtils.planUnitYardMove(_interData.getUyv(), adjacentSlot);
            assertTrue(ControlUtils.isAscSuitablePlan(wiToSameBlock));

            movePurpose = _resolver.resolveWaMovePurposeForAutomatedChe(asc, wiToSameBlock);
            assertEquals(WaMovePurposeEnum.INTRASTACK, movePurpose);

        } finally {
            endHibernate();
        }

        // This runs after the first session is closed, because setWiBeingCarried needs to open its
        // own session.
        try {// TEST 4: Fast forward the WI to the TZ to carry underway. Expecting LADEN_REDIRECT.
            setWiBeingCarried(ascWiiGkey);

            startHibernateAtYard1111();
            com.talbero.argo.business.xps.model.Che asc = _interData.getFetchChe();
            assertEquals(CheKindEnum.ASC, asc.getCheKindEnum());

            WaMovePurposeEnum movePurpose = _resolver.resolveWaMovePurposeForAutomatedChe(asc, WorkInstruction.hydrate(ascWiiGkey));
            assertEquals(WaMovePurposeEnum.LADEN_REDIRECT, movePurpose);

        } finally {
            endHibernate();
        }
    }

    /**
     * Builds a 20-foot yard position for the slot and asserts that its bin is a YardStack. It then
     * walks that stack's adjacent stacks and returns the first one whose standard internal bin
     * name is not a prefix of the origin slot, with ".1" appended. If every adjacent name prefixes
     * the origin, it returns null and the caller's assertNotNull fails.
     */
    @Nullable
    private String findSlotNameOfStackAdjacentTo(@NotNull final String inSlot) throws BizViolation {

        LocPosition originPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), inSlot, null,
                EquipBasicLengthEnum.BASIC20, false);
        assertEquals(_interData.getOrigin(), originPos.getPosSlot());
        assertTrue(AbstractBin.isBinInstanceOf(originPos.getPosBin(), YardStack.class));

        // The bin comes back typed as AbstractBin, so it is narrowed through HibernateApi. The
        // isBinInstanceOf assertion above ensures that the downcast applies.
        YardStack originStack = (YardStack)HibernateApi.getInstance().downcast(originPos.getPosBin(), YardStack.class);
        List<AbstractStack> adjacentStacks = originStack.findAdjacentStacks();
        assertNotNull(adjacentStacks);
        assertFalse(adjacentStacks.isEmpty());

        for (AbstractStack stack : adjacentStacks) {
            String binName = stack.computeInternalBinName(BinNameTypeEnum.STANDARD);
            // A stack whose bin name starts the origin slot name is the origin's own stack, so it
            // is skipped.
            if (!_interData.getOrigin().startsWith(binName)) {
                LOGGER.debug("Found suitable stack bin name : " + binName);
                return binName + ".1"; // First slot
            }
        }

        return null;
    }

    /**
     * Saves the CARRY_UNDERWAY stage in a session of its own, so the caller must not have a
     * session open. Callers see the new stage only after they re-hydrate the WI in a later
     * session.
     */
    private void setWiBeingCarried(@NotNull final Serializable inWiGkey) {
        try {
            startHibernateAtYard1111();
            WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
            wi.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
            _persister.saveOrUpdateEntity(wi);
        } finally {
            endHibernate();
        }
    }



    /**
     * Yard and CHEs are set up first, then earlier moves and history are purged, then units are
     * created, all inside one session that the finally block closes.
     */
    private void setUpInterData() throws BizViolation {
        try {
            startHibernateAtYard1111();
            _interData.initYardAndChes();
            _interData.purgeMovesAndHistory();
            _interData.initUnits();

        } finally {
            endHibernate();
        }
    }

    // Test prefix
    private static final String PREFIX = "WPR";
    // Shared test data
    private final BasicInterBlockJobTestData _interData = BasicInterBlockJobTestData.getTestData();
    // Object under test
    private final WaMovePurposeResolver _resolver = new WaMovePurposeResolver();

    private static final Logger LOGGER = Logger.getLogger(WaMovePurposeResolverSaTestSuite.class);
    /**
     * This yard model code is passed to changeModelForYard1111 in setUp.
     */
    private static final String YARD_MODEL = "57952";
}
