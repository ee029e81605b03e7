package com.talbero.control.business.tls;

import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlConfig;
import com.talbero.control.beans.tls.AddJobOrderRequest;
import com.talbero.control.beans.tls.UpdateJobOrderRequest;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.data.PositionParts;
import com.talbero.control.data.tls.TlsInterblockJobTestData;
import com.talbero.control.eci.EciPosition;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class TlsAscUnorderedInterBlockSaTestSuite extends BaseTlsAscUnorderedMoveTestCase {

    public TlsAscUnorderedInterBlockSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    /**
     * Happy path
     * send <inter-block move/>
     * dispatch & complete <ash-mov-pck/>
     * dispatch & complete <ash-mov-gnd/>
     */
    public void testUnorderedMoveSection2Case7() throws Exception {
        TlsInterblockJobTestData data = setupInterBlockMove(false, true);

        performAscUnorderedPickAndAssert(data);
        performAscUnorderedGroundAndAssert(data, POS_IN_STOW_BLOCK_ECS_FORMAT);
    }

    /**
     * "queue next" scenario
     * send <inter-block move/>
     * take TLS control of the fetch work assignment
     * dispatch & complete <ash-mov-pck/>
     * dispatch & complete <ash-mov-gnd/>
     */
    public void testUnorderedMoveSection2Case8() throws Exception {
        TlsInterblockJobTestData data = setupInterBlockMove(true, true);

        startHibernateAtYard1111();
        // TLS takes control of the fetch WA in its own session before the pick, so the pick is
        // handled under TLS control.
        TlsControlTestUtils.takeTLSControl(data.getFetchWaGkey());
        endHibernate();

        performAscUnorderedPickAndAssert(data);
        performAscUnorderedGroundAndAssert(data, POS_IN_STOW_BLOCK_ECS_FORMAT);
    }


    /**
     * "outbound carry" scenario
     * send <inter-block move/>
     * dispatch & complete <ash-mov-pck/>
     * dispatch & complete <ash-mov-gnd/>
     * dispatch captive HT/TT <ash-mov/> (carry)
     * send <add-job-order/>
     * assert <add-job-order/> /urs body /jobOrder/allowedToComplete is true
     */
    public void testUnorderedMoveSection2Case9() throws Exception {
        TlsInterblockJobTestData data = setupInterBlockMove(true, false);

        performAscUnorderedPickAndAssert(data);
        // The ground move ends at the workstation TZ instead of the stow block, which is what
        // leads to the carry leg being dispatched afterwards.
        performAscUnorderedGroundAndAssert(data, POS_IN_WS_TZ_ECS_FORMAT);

        startHibernateAtYard1111();
        // The carry WA is dispatched only after the ground move and set to SENDING, so the
        // add-job-order request is generated for this newly sent WA.
        WorkAssignment pickWa = data.dispatchCarryWi();
        pickWa.setWorkassignmentStatusEnum(WaStatusEnum.SENDING);
        Serializable waGkey = pickWa.getWorkassignmentGkey();
        endHibernate();

        // Only the first generated request is checked.
        Collection<Map<String, Object>> eciOrderRequests = assertAddJobOrderRequestGeneration(waGkey);
        AddJobOrderRequest addJobOrderRequest = assertAddJobOrderRequest(eciOrderRequests.iterator().next());
        assertAllowedToComplete(addJobOrderRequest, Boolean.TRUE);
    }

    /**
     * "outbound carry 2nd leg" scenario
     * send <inter-block move/>
     * take TLS control of the fetch work assignment
     * dispatch & complete <ash-mov-pck/>
     * dispatch & complete <ash-mov-gnd/>
     * assert <update-job-order/> /jobOrder/allowedToComplete is true
     */
    public void testUnorderedMoveSection2Case10() throws Exception {
        TlsInterblockJobTestData data = setupInterBlockMove(true, true);

        startHibernateAtYard1111();
        TlsControlTestUtils.takeTLSControl(data.getFetchWaGkey());
        endHibernate();

        performAscUnorderedPickAndAssert(data);
        performAscUnorderedGroundAndAssert(data, POS_IN_WS_TZ_ECS_FORMAT);

        // The shuttle was dispatched during setup, so the order is checked as an update-job-order
        // looked up by UFV rather than an add-job-order looked up by WA.
        Collection<Map<String, Object>> eciOrderRequests = assertUpdateJobOrderRequestGeneration(data.getUfvGkey());
        UpdateJobOrderRequest updateJobOrderRequest = assertUpdateJobOrderRequest(eciOrderRequests.iterator().next());
        assertAllowedToComplete(updateJobOrderRequest, Boolean.TRUE);
    }

    /**
     * unordered move inbound.
     * No asc workAssignment created.
     * move to final destination.
     * send <inter-block move/>
     * dispatch & complete <ash-mov-pck/>
     * dispatch & complete <ash-mov-gnd/>
     */
    public void testUnorderedMoveSection2Case11() throws BizViolation {
        TlsInterblockJobTestData data = setupInterBlockMoveAscInbound(false);

        assertNull("Expecting no WorkAssignment", data.getPutWaGkey());
        performAscUnorderedInboundPickAndAssert(data);
        performAscUnorderedInboundGroundAndAssert(data, POS_DEST_WS_TZ_ECS_FORMAT);

        startHibernateAtYard1111();

        EciPosition destEciPos = getEciPositionFor(data.getAscPosAtDestinationTzEcsFormat());
        // No next WI is handed over, because without an ASC dispatch there is no WI after the
        // carry to pass.
        TlsControlTestUtils.takeTOSControl(data.getPutChe(),
                destEciPos.getLocPosition(), null);
        data.performMoveFromTz();

        endHibernate();

        // Six WAs are expected here; case 12 expects seven, and the only setup difference is that
        // case 12 also dispatches the ASC to lift the container.
        assertStatesAtFinalDestination(data, 6);
    }

    /**
     * Full Inbound case
     *  - There is an ASC WI at the end.
     * 1. <ash-mov-pck/>
     * 2. <ash-mov-gnd/>
     * 3. Perform <ash-mov/> for asc wi
     * 4. Perform <ash-mov/> for ash wi (From Tz to Manifest)- TOS Control
     */
    public void testUnorderedMoveSection2Case12() throws BizViolation {
        TlsInterblockJobTestData data = setupInterBlockMoveAscInbound(true);

        assertNotNull("Expecting a WorkAssignment", data.getPutWaGkey());

        startHibernateAtYard1111();
        TlsControlTestUtils.takeAscToTLSControl(data.getPutWaGkey());
        endHibernate();

        performAscUnorderedInboundPickAndAssert(data);
        performAscUnorderedInboundGroundAndAssert(data, POS_DEST_WS_TZ_ECS_FORMAT);

        startHibernateAtYard1111();

        EciPosition destEciPos = getEciPositionFor(data.getAscPosAtDestinationTzEcsFormat());
        // TOS control is taken with the WI that follows the carry WI, which is the ASC WI
        // dispatched during setup.
        TlsControlTestUtils.takeTOSControl(data.getPutChe(),
                destEciPos.getLocPosition(), data.findNextActiveWi(data.getCarryWi()));
        data.performMoveFromTz();

        endHibernate();

        assertStatesAtFinalDestination(data, 7);
    }

    /**
     * Full Inbound case
     *  - There is an ASC WI at the end.
     * 1. <ash-mov-pck/>
     * 2. <ash-mov-gnd/> to container final destination
     */
    public void testUnorderedMoveSection2Case13() throws BizViolation {
        TlsInterblockJobTestData data = setupInterBlockMoveAscInbound(true);

        assertNotNull("Expecting a WorkAssignment", data.getPutWaGkey());

        startHibernateAtYard1111();
        TlsControlTestUtils.takeAscToTLSControl(data.getPutWaGkey());
        endHibernate();

        performAscUnorderedInboundPickAndAssert(data);
        performAscUnorderedInboundGroundAndAssert(data, data.getDestinationPositionEcsFormat());

        startHibernateAtYard1111();

        // Control is returned to TOS without moving the container on, and no final-state
        // assertions follow.
        EciPosition destEciPos = getEciPositionFor(data.getAscPosAtDestinationTzEcsFormat());
        TlsControlTestUtils.takeTOSControl(data.getPutChe(),
                destEciPos.getLocPosition(), null);

        endHibernate();
    }

    /**
     * If the ASC wi wa is started
     * <ash-mov-pck/>
     * <ash-mov-grd/>
     * Then the wi,wo,wa is deleted as "NOT_STARTED"
     * The unit is located at ECS confirmed position. EXPECTED
     * Now the ASH and UNORDERED move
     * <ash-mov-pck/>
     * <ash-mov-grd/>
     * Should update only the ASH wi,
     * and not touch the ASC wi,wo.
     */
    public void testUnorderedMoveSection3Case6() throws Exception {
        TlsInterblockJobTestData data = getTestData();
        Long waGkey = dispatchAsc(data);
        data.setCarryWaGkey(waGkey);

        // The ASC pick is ordered and leaves the carry WI in PLANNED, after which the CHE is given
        // to TLS for the unordered ground move.
        performAscOrderedPickMoveAndGiveCheControlToTls(data, WiMoveStageEnum.PLANNED);
        performAscUnorderedGroundAndAssert(data, POS_IN_STOW_BLOCK1_ECS_FORMAT);

        startHibernateAtYard1111();
        LocPosition existingWiFromPos = data.getCarryWi().getWiFromPosition();
        assertNotNull(existingWiFromPos);
        LocPosition unitPosition = data.getUfv().getUfvLastKnownPosition();
        assertNotNull(unitPosition);
        // After the ground move, the carry WI's from-position must have been moved to the unit's
        // last known position.
        assertTrue("existingWiFromPos was not updated to unit position",existingWiFromPos.isSameLocation(unitPosition));

        WiMoveStageEnum existingWiMoveStage = data.getCarryWi().getWiMoveStage();
        assertEquals("carryWi should not be complete and be blanned. ", WiMoveStageEnum.PLANNED,existingWiMoveStage);
        endHibernate();
    }
    /**
     * <ash-mov-pck/>
     * <ash-mov-grd/>
     * Then the ash wi,wo,wa is created and deleted "NOT_STARTED"
     * The unit is located at ECS confirmed position. EXPECTED
     * Now the ASC and ASH again
     * <ash-mov-pck/>
     * <ash-mov-grd/>
     * Should update the ASH wi,wo and also the ASC wi,wo.
     */
    public void testUnorderedMoveSection3Case8() throws Exception {

        TlsInterblockJobTestData data = getTestData();
        Long waGkey = dispatchAsc(data);
        data.setCarryWaGkey(waGkey);

        performAscOrderedPickMoveAndGiveCheControlToTls(data, WiMoveStageEnum.PLANNED);

        performAscUnorderedGroundAndAssert(data, POS_IN_WS_TZ_ECS_FORMAT);

        startHibernateAtYard1111();

        WorkInstruction ashWi = data.getCarryWi();
        assertNotNull("unable to find ashWi. ",ashWi);

        WiMoveStageEnum ashWiMoveStageEnum = ashWi.getWiMoveStage();
        assertEquals("unordered wi should be completed. ", WiMoveStageEnum.PLANNED,ashWiMoveStageEnum);

        // The ASH wi from-position should match the unit position.
        LocPosition ashWiFromPos = ashWi.getWiFromPosition();
        assertNotNull(ashWiFromPos);
        UnitFacilityVisit ufv = data.getUfv();
        LocPosition unitPos = ufv.getUfvLastKnownPosition();
        // The ground move must have moved the ASH WI's from-position to the unit's last known
        // position.
        assertTrue("wi was not correctly updated ",ashWiFromPos.isSamePosition(unitPos));

        // The preceding ASC wi should be complete.
        WorkInstruction ascWi = ashWi.getPreviousWorkInstruction();
        assertNotNull("unable to find ascWi ",ascWi);
        WiMoveStageEnum ascWiMoveStageEnum = ascWi.getWiMoveStage();
        assertEquals("unordered wi should be completed. ", WiMoveStageEnum.COMPLETE,ascWiMoveStageEnum);
        endHibernate();
    }

    /**
     * Shuffle is dispatched. It is TLS controlled (So it is confirmed)
     * Now the dispatch and complete ASC. Position is update to confirmed
     * and ASC wa become "STOLEN".
     * The shuffle wi is deleted,
     * Now the ASH and UNORDERED move
     * <ash-mov-pck/>
     * <ash-mov-grd/>
     * ASC wi is left complete.
     */
    public void testUnorderedMoveSection3Case9() throws Exception {
        TlsInterblockJobTestData data = getTestData();
        // The shuttle is dispatched and marked SENDING before the ASC is dispatched, so the later
        // ASC move overtakes a WA that is already out.
        dispatchShuttle(data);

        Long ascWaGkey = dispatchAsc(data);
        data.setCarryWaGkey(ascWaGkey);
        performAscOrderedPickMoveAndGiveCheControlToTls(data, WiMoveStageEnum.PLANNED);

        performAscUnorderedGroundAndAssert(data, POS_IN_WS_TZ_ECS_FORMAT);

        WorkInstruction ashWi = null;
        startHibernateAtYard1111();
        ashWi = data.getCarryWi();
        assertWiMoveStage(ashWi, WiMoveStageEnum.PLANNED);
        // The WI is refreshed before its previous-WI link is followed, so the link reflects the
        // persisted state after the ground move and not a cached copy.
        HibernateApi.getInstance().refresh(ashWi);
        WorkInstruction ascWi = ashWi.getPreviousWorkInstruction();
        assertNotNull(ascWi);
        // The ASC WI must end as COMPLETE even though its WA was overtaken by the shuttle
        // dispatch.
        assertWiMoveStage(ascWi, WiMoveStageEnum.COMPLETE);   //This should be complete not stolen.
        endHibernate();

        Collection<Map<String, Object>> eciOrderRequests = assertUpdateJobOrderRequestGeneration(data.getUfvGkey());
        UpdateJobOrderRequest updateJobOrderRequest = assertUpdateJobOrderRequest(eciOrderRequests.iterator().next());
        assertAllowedToComplete(updateJobOrderRequest, Boolean.TRUE);

    }

    /**
     * Setup data and perform the following:
     * a) CARRY ASHWI IS IN NOT_STARTED STATE
     * b) CARRY ASCWI IS IN STARTED STATE
     * @param inDispatchAsc whether to also dispatch the ASC lifting the container
     * @return the prepared test data
     * @throws com.talbero.framework.util.BizViolation
     */
    private TlsInterblockJobTestData setupInterBlockMoveAscInbound(boolean inDispatchAsc) throws BizViolation {
        startHibernateAtYard1111();

        TlsInterblockJobTestData data = TlsInterblockJobTestData.getTestData();

        data.reset();

        endHibernate();

        startHibernateAtYard1111();
        // ensure the ASH is placed on the TZ pad.
        AgvTestUtils.positionAhtAtTz(data.getCarryChe(), data.getOriginTzName());
        endHibernate();

        startHibernateAtYard1111();
        data.performMoveTo1stTz();
        endHibernate();

        startHibernateAtYard1111();
        WorkAssignment pickWa = data.dispatchCarryWi();
        // The same destination TZ position is used both for the load at the ASC and for the unload
        // that follows.
        EciPosition destTzPos = getEciPositionFor(data.getAscPosAtDestinationTzEcsFormat());
        data.completeAshLoadAtAsc(pickWa, destTzPos);
        endHibernate();

        startHibernateAtYard1111();
        // The ground leg uses the WA that the laden dispatch hands out for the carry CHE, rather
        // than a WA created here.
        WorkAssignment groundWa = getControlDispatcher().attemptLadenItvDispatch(data.getCarryChe());
        data.completeAshUnloadAtAsc(groundWa, destTzPos.getLocPosition());
        endHibernate();

        // Only with an ASC dispatch does a put WA exist; otherwise its gkey stays unset, which
        // case 11 asserts.
        if (inDispatchAsc) {
            startHibernateAtYard1111();
            data.setPutWaGkey(data.processAscMovingToLiftContainer().getWorkassignmentGkey());
            endHibernate();
        }

        return data;
    }

    /**
     * Utility method to assert that container has moved to final destination.
     *
     * @param inData  required TlsInterblockJobTestData object
     * @param inWaCount final number of WA's (all 'COMPLETE')
     */
    private void assertStatesAtFinalDestination(@NotNull TlsInterblockJobTestData inData, int inWaCount) {
        // The report is built while asserting and logged in the finally block, so the collected WI
        // and WA states are logged even when an assertion fails partway through.
        StringBuilder report = new StringBuilder("Report of assertStatesAtFinalDestination:\n");
        try {
            startHibernateAtYard1111();
            // assert WIs
            List<WorkInstruction> wis = WorkInstruction.findWorkInstructionByUfvGkey(inData.getUfvGkey());
            assertNotNull("Expect wis not null", wis);
            // The WI count is fixed at 4 whether or not an ASC WI was dispatched; only the WA
            // count varies by caller.
            assertEquals("Expect 4 wis", 4, wis.size());
            report.append("  Assert WorkInstructions:\n");
            for (WorkInstruction wi : wis) {
                report.append(String.format("    %s\n", wi.describeWiInclDispatchStateInfo()));
            }
            // All WIs are appended to the report before any is asserted, so a failure still leaves
            // the full list in the log.
            for (WorkInstruction wi : wis) {
                assertTrue(String.format("%s still active", wi), wi.isCarryOrPutComplete());
            }

            List<WorkAssignment> was = ControlTestUtils.readAllWorkAssignments();
            assertNotNull("Expect was not null", was);
            // Every WA in the whole store is counted, not just those for this UFV, so leftovers
            // from setup change this number.
            assertEquals(String.format("Expect %s was", inWaCount), inWaCount, was.size());
            report.append("  Assert WorkAssignments:\n");
            for (WorkAssignment wa : was) {
                report.append(String.format("    %s %s with jobType = %s\n", wa.getWorkassignmentStatusEnum().getName(), wa.describeWa(), wa.getWorkassignmentJobType()));
            }
            for (WorkAssignment wa : was) {
                assertTrue("WA still active", wa.isWorkAssignmentFinished());
            }

            // container at destination
            LocPosition ufvPos = inData.getUfv().getUfvLastKnownPosition();
            LocPosition expPos = getEciPositionFor(inData.getDestinationPositionEcsFormat()).getLocPosition();
            report.append("  Assert Container/UFV:\n");
            report.append(String.format("    Container at destination (expected=%s, actual=%s)\n", expPos, ufvPos));
            assertTrue("UFV not at destination", expPos.isSamePosition(ufvPos));
        } finally {
            endHibernate();
            LOGGER.info(report);
        }
    }

    //------------------------
    // Helper methods
    //------------------------
    private TlsInterblockJobTestData getTestData() throws Exception {
        try{
            startHibernateAtYard1111();
            TlsInterblockJobTestData data = TlsInterblockJobTestData.getTestData();
            setSetting(ControlConfig.CONTROL_ASH_QUEUE_NEXT_ORDER,true);
            // The origin string, its parts and its ECS form must describe the same slot:
            // "A09A11.A" becomes the parts block, "A", "11", "A" and the ECS position
            // "YARD.A09.A.11.A".
            data.setOrigin("A09A11.A");
            data.setOriginParts(new PositionParts(new String[]{data.getOriginAscBlockName(), "A", "11", "A"}));
            data.setOriginPositionEcsFormat("YARD.A09.A.11.A");
            // reset() is called only after the origin has been overridden and the queue-next
            // setting enabled.
            data.reset();

            AgvTestUtils.positionAhtAtTz(data.getCarryChe(), data.getOriginTzName());
            return data;
        } finally {
            endHibernate();
        }
    }

    private Long dispatchShuttle(TlsInterblockJobTestData inTestData) throws Exception {
        try{
            startHibernateAtYard1111();
            WorkAssignment ashWa = inTestData.dispatchCarryWi();
            // The WA is put into SENDING before the session ends; the gkey is returned, but the
            // callers here do not use it.
            ashWa.setWorkassignmentStatusEnum(WaStatusEnum.SENDING);
            return ashWa.getWorkassignmentGkey();
        }finally{
            endHibernate();
        }
    }

    private TlsInterblockJobTestData setupInterBlockMove(boolean inDispatchAsc, boolean inDispatchShuttle) throws Exception {
        TlsInterblockJobTestData data = getTestData();

        // When both are requested, the shuttle is dispatched before the ASC.
        if(inDispatchShuttle){
            dispatchShuttle(data);
        }
        if (inDispatchAsc){
            dispatchAsc(data);
        }

        return data;
    }


    private static final String POS_IN_STOW_BLOCK_ECS_FORMAT = "YARD.A09.A.15.A";
    private static final String POS_IN_WS_TZ_ECS_FORMAT = "WSRACK.W09.A.03.A";
    private static final String POS_DEST_STOW_BLOCK_ECS_FORMAT = "YARD.A10.A.15.A";
    private static final String POS_DEST_WS_TZ_ECS_FORMAT = "WSRACK.W10.A.03.A";

    private static final String POS_IN_STOW_BLOCK1_ECS_FORMAT = "YARD.A09.A.15.A";
    private static final String POS_IN_STOW_BLOCK2_ECS_FORMAT = "YARD.A09.A.15.A";
    private static final String POS_IN_WS_TZ2_ECS_FORMAT = "WSRACK.W10.A.03.A";



    
    //-------------------------------------------------------------------------
    // Boiler plate - tear down.
    //-------------------------------------------------------------------------

    @Override
    public void tearDown() {
        try {
            // A teardown failure is logged instead of rethrown, so it does not replace the outcome
            // of the test itself.
            super.tearDown();
        } catch (Exception ex) {
            LOGGER.error("tearDown failed");
        }
    }

    protected static final Logger LOGGER = Logger.getLogger(TlsAscUnorderedInterBlockSaTestSuite.class);
    static {
        // DEBUG is set once for the whole suite when the class loads, so every test logs at this
        // level.
        LOGGER.setLevel(Level.DEBUG);
    }
}
