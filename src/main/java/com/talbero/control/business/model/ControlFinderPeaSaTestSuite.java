/*
 * Integration tests for control finder queries shared by the PEA and SA paths, each run in
 * Hibernate sessions opened at yard 1111. Most tests build data in one session, end it so the
 * changes are written, then open a fresh session, reload entities by gkey and check what a finder
 * returns. The predecessor test turns a table of move descriptors into WIs with
 * createTestWisFromDescriptors, then runs three finder methods through the IWiMapper adapter and
 * assertWiMappingResults, which gathers mismatches in an AssertionCollector so all of them are
 * reported together. Several tests first purge CHEs, units, moves or history so finder results
 * contain only the data they create.
 */
package com.talbero.control.business.model;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.IWorkAssignmentManager;
import com.talbero.argo.business.atoms.BatteryStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.taskhandlers.qc.IQcTaskDelegate;
import com.talbero.control.business.taskhandlers.qc.QcTasks;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.data.tls.TlsVesselTwinDschJobTestData;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdList;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.business.atoms.UfvTransitStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.optimization.portal.solver.util.AssertionCollector;
import com.talbero.optimization.portal.solver.util.AssertionCollectorException;
import com.talbero.services.ServicesField;
import com.talbero.services.business.event.Event;
import com.talbero.services.business.rules.EventType;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardBinInventoryQueryManager;
import com.talbero.yard.business.model.BerthMarker;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * controlFinder logic commonly used in PEA and SA that needs to be tested
 */

public class ControlFinderPeaSaTestSuite extends BaseControlTestCase {

    /**
     * Used for forced info-level logs of created WIs and finder results, and handed to
     * AssertionCollector.doAssert to report gathered mismatches.
     */
    private static final Logger LOGGER = Logger.getLogger(ControlFinderPeaSaTestSuite.class);


    /**
     * Short name and TZ name passed together to ControlTestUtils.initQcChe in the predecessor and
     * last-position tests; the predecessor data also looks up the point of work by this QC CHE's
     * id.
     */
    private static final String CHENAME_QC502 = "QC502";
    private static final String TZNAME_QC502TZ = "QC502T";

    /**
     * Vessel class set up with a bin model in createTestWisFromDescriptors and used for every
     * vessel-side unit and every load or discharge plan made there.
     */
    private static final String VESSELCLASSID_WPTD = "WPTD";

    /**
     * Yard position strings used as origin and destination for every yard move built by
     * planYardMove in the two unladen-dispatch tests.
     */
    private static final String DESTINATION = "010153.1";
    private static final String ORIGIN = "010131.1";

    /**
     * Unit ids for the yard moves; the static planYardMove purges a unit before creating it, so
     * the same ids can be reused on every run.
     */
    private static final String UNIT_1 = "TEST0000010";
    private static final String UNIT_2 = "TEST0000020";
    private static final String UNIT_3 = "TEST0000030";
    private static final String UNIT_4 = "TEST0000040";
    private static final String UNIT_5 = "TEST0000050";
    private static final String UNIT_6 = "TEST0000060";
    private static final String UNIT_7 = "TEST0000070";
    private static final String UNIT_8 = "TEST0000080";
    private static final String UNIT_9 = "TEST0000090";
    private static final String UNIT_10 = "TEST0000100";

    /**
     * Short names of the two CHEs in the unladen tests; purgeChesAndHistory removes both by name,
     * and Che.findOrCreateChe then creates them fresh.
     */
    private static final String CHE_NAME_INTENDED = "i_che";
    private static final String CHE_NAME_DIFFERENT = "d_che";

    /**
     * Instantiated directly rather than fetched as a bean; the bollard, predecessor and event
     * tests call it, while the other tests use the "controlFinder" bean or getControlFinder().
     */
    @NotNull
    private final IControlFinder      _controlFinderPea = new ControlFinderPea();

    /**
     * Used only to raise the service event that the event test then looks up and passes to the
     * finder.
     */
    private final IQcTaskDelegate _qcTasks = new QcTasks();

    /**
     * Lets assertWiMappingResults drive any finder that maps one WI to another WI or to null; the
     * implementations override toString so log lines and assertion messages name the finder being
     * checked.
     */
    private interface IWiMapper { @Nullable WorkInstruction mapWi(@NotNull WorkInstruction inWorkInstruction); }


    /**
     * The test name goes straight to the base test case.
     */
    public ControlFinderPeaSaTestSuite(@Nullable final String inTestName) { super(inTestName); }


    /**
     * Checks findUnladenWisIntendedForADifferentItv. WIs intended for i_che with ITV_RECEIVE work
     * assignments on d_che at PLANNED, FETCH_UNDERWAY and CARRY_READY must be returned; a WI with
     * no assignment, one at CARRY_UNDERWAY, one intended for d_che and one whose assignment is on
     * i_che itself must not. Each phase runs in its own session and entities cross phases only as
     * gkeys.
     */
    public void testFindWorkInstructionsForIntendedUnladenCheDispatchDiffersForItvs() throws Exception {
        {
            // Clears earlier moves and both named CHEs so the finder sees only the seven WIs built
            // below.
            purgeChesAndHistory();
        }


        Long intendedCheGkey = null;
        Long differentCheGkey = null;
        {
            // create the ITVs
            startHibernateAtYard1111();
            try {
                // createItv sets both CHEs to AGV kind; only the gkeys are kept because the
                // session ends right after.
                intendedCheGkey = createItv(CHE_NAME_INTENDED).getCheGkey();
                differentCheGkey = createItv(CHE_NAME_DIFFERENT).getCheGkey();
            } finally { endHibernate(); }
            assertNotNull("intended che not created", intendedCheGkey);
            assertNotNull("different che not created", differentCheGkey);

        }


        Long successWi1Gkey = null;
        Long successWi2Gkey = null;
        Long successWi3Gkey = null;
        Long failureWi1Gkey = null;
        Long failureWi2Gkey = null;
        Long failureWi3Gkey = null;
        Long failureWi4Gkey = null;
        {
            // create moves, with
            // success: ITVs assigned to same different CHE, with modes so that they need unladen ITV dispatch
            // failure: no ITV assignment, carry underway, intended for the different CHE, or ITV assigned to intended CHE
            startHibernateAtYard1111();
            try {
                // The work assignment manager bean creates each ITV_RECEIVE assignment attached to
                // a CHE.
                IWorkAssignmentManager waMgr = (IWorkAssignmentManager) Roastery.getBean("workAssignmentManager");
                // Reloaded by gkey because the CHE objects from the creation session are no longer
                // attached.
                Che intendedChe = (Che) HibernateApi.getInstance().get(Che.class, intendedCheGkey);
                Che differentChe = (Che) HibernateApi.getInstance().get(Che.class, differentCheGkey);

                // Success pattern: assignment on d_che, WI intended for i_che; only the move stage
                // varies across the three success WIs.
                WorkAssignment successWi1ItvWa = waMgr.createWorkAssignment(differentChe,
                        WaMovePurposeEnum.ITV_RECEIVE);
                WorkInstruction successWi1 = planYardMove(UNIT_1, ORIGIN, DESTINATION, successWi1ItvWa,
                        WiMoveStageEnum.PLANNED, intendedChe);
                successWi1Gkey = successWi1.getWiGkey();

                WorkAssignment successWi2ItvWa = waMgr.createWorkAssignment(differentChe,
                        WaMovePurposeEnum.ITV_RECEIVE);
                WorkInstruction successWi2 = planYardMove(UNIT_2, ORIGIN, DESTINATION, successWi2ItvWa,
                        WiMoveStageEnum.FETCH_UNDERWAY, intendedChe);
                successWi2Gkey = successWi2.getWiGkey();

                WorkAssignment successWi3ItvWa = waMgr.createWorkAssignment(differentChe,
                        WaMovePurposeEnum.ITV_RECEIVE);
                WorkInstruction successWi3 = planYardMove(UNIT_3, ORIGIN, DESTINATION, successWi3ItvWa,
                        WiMoveStageEnum.CARRY_READY, intendedChe);
                successWi3Gkey = successWi3.getWiGkey();

                // no ITV work assignment at all
                WorkInstruction failureWi1 = planYardMove(UNIT_4, ORIGIN, DESTINATION, null,
                        WiMoveStageEnum.PLANNED, intendedChe);
                failureWi1Gkey = failureWi1.getWiGkey();

                // Same shape as the success WIs; CARRY_UNDERWAY is the only difference, so this
                // isolates the stage filter.
                WorkAssignment failureWi2ItvWa = waMgr.createWorkAssignment(differentChe,
                        WaMovePurposeEnum.ITV_RECEIVE);
                WorkInstruction failureWi2 = planYardMove(UNIT_5, ORIGIN, DESTINATION, failureWi2ItvWa,
                        WiMoveStageEnum.CARRY_UNDERWAY, intendedChe);
                failureWi2Gkey = failureWi2.getWiGkey();

                // Same assignment as the success WIs, but the WI is intended for d_che, so it must
                // not appear for i_che.
                final WorkAssignment failureWi13tvWa = waMgr.createWorkAssignment(differentChe,
                        WaMovePurposeEnum.ITV_RECEIVE);
                WorkInstruction failureWi3 = planYardMove(UNIT_6, ORIGIN, DESTINATION, failureWi13tvWa,
                        WiMoveStageEnum.PLANNED, differentChe);
                failureWi3Gkey = failureWi3.getWiGkey();

                // The assignment is on the intended CHE itself, so this WI does not need a
                // different ITV and must be excluded.
                WorkAssignment failureWi14tvWa = waMgr.createWorkAssignment(intendedChe,
                        WaMovePurposeEnum.ITV_RECEIVE);
                WorkInstruction failureWi4 = planYardMove(UNIT_7, ORIGIN, DESTINATION, failureWi14tvWa,
                        WiMoveStageEnum.PLANNED, intendedChe);
                failureWi4Gkey = failureWi4.getWiGkey();

            } finally { endHibernate(); }

            // Gkeys are set inside the try; a null here means a creation step yielded no key.
            assertNotNull("success wi 1 gkey should exist", successWi1Gkey);
            assertNotNull("success wi 2 gkey should exist", successWi2Gkey);
            assertNotNull("success wi 3 gkey should exist", successWi3Gkey);
            assertNotNull("failure wi 1 gkey should exist", failureWi1Gkey);
            assertNotNull("failure wi 2 gkey should exist", failureWi2Gkey);
            assertNotNull("failure wi 3 gkey should exist", failureWi3Gkey);
            assertNotNull("failure wi 4 gkey should exist", failureWi4Gkey);
        }


        // test finder
        {
            startHibernateAtYard1111();
            try {
                // The bean-managed finder, distinct from the directly constructed
                // _controlFinderPea field.
                final IControlFinder controlFinder = (IControlFinder) Roastery.getBean("controlFinder");
                final Che intendedChe = (Che) HibernateApi.getInstance().get(Che.class, intendedCheGkey);
                assertNotNull("intended che should exist", intendedChe);
                List<WorkInstruction> wiList = controlFinder.findUnladenWisIntendedForADifferentItv(intendedChe);
                // Reloaded in the same session as the finder call, so contains compares entities
                // from one session.
                WorkInstruction successWi1 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, successWi1Gkey);
                WorkInstruction successWi2 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, successWi2Gkey);
                WorkInstruction successWi3 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, successWi3Gkey);
                WorkInstruction failureWi1 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, failureWi1Gkey);
                WorkInstruction failureWi2 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, failureWi2Gkey);
                WorkInstruction failureWi3 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, failureWi3Gkey);
                WorkInstruction failureWi4 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, failureWi4Gkey);
                assertTrue("success wi 1 was not found", wiList.contains(successWi1));
                assertTrue("success wi 2 was not found", wiList.contains(successWi2));
                assertTrue("success wi 3 was not found", wiList.contains(successWi3));
                assertFalse("failure wi 1 was found in wi list", wiList.contains(failureWi1));
                assertFalse("failure wi 2 was found in wi list", wiList.contains(failureWi2));
                assertFalse("failure wi 3 was found in wi list", wiList.contains(failureWi3));
                assertFalse("failure wi 4 was found in wi list", wiList.contains(failureWi4));
            } finally { endHibernate(); }
        }
    }

    /**
     * Checks findUnladenWisIntendedForItvDispatch with the intended CHE and a list of work
     * assignment gkeys. Expected: WIs whose ITV_RECEIVE assignment is on i_che at PLANNED,
     * FETCH_UNDERWAY or CARRY_READY, plus a WI at CARRY_READY whose assignment is on d_che;
     * excluded: no assignment, CARRY_UNDERWAY, or intended for d_che.
     */
    public void testFindWorkInstructionsForIntendedUnladenDispatchedChe() throws Exception {
        {
            purgeChesAndHistory();
        }


        Long intendedCheGkey = null;
        Long differentCheGkey = null;
        {
            // create the CHEs
            startHibernateAtYard1111();
            try {
                // Plain createChe here; unlike the previous test the CHE kind is left as created.
                intendedCheGkey = createChe(CHE_NAME_INTENDED).getCheGkey();
                differentCheGkey = createChe(CHE_NAME_DIFFERENT).getCheGkey();
            } finally { endHibernate(); }
            assertNotNull("intended che not created", intendedCheGkey);
            assertNotNull("different che not created", differentCheGkey);
        }


        Long successWi1Gkey = null;
        Long successWi2Gkey = null;
        Long successWi3Gkey = null;
        Long successWi4Gkey = null;
        Long failureWi1Gkey = null;
        Long failureWi2Gkey = null;
        Long failureWi3Gkey = null;
        // Assignment gkeys of the success WIs are kept because the finder takes a list of
        // assignment gkeys.
        Long successWi1ItvWaGkey = null;
        Long successWi2ItvWaGkey = null;
        Long successWi3ItvWaGkey = null;
        Long successWi4ItvWaGkey = null;
        {
            // create moves, with
            // success: ITVs assigned to intended CHE, in various move stages,
            //      ... or ITV assigned to different CHE at CarryReady
            // failure: no ITV assignment, carry underway, or intended for the different CHE
            startHibernateAtYard1111();
            try {
                IWorkAssignmentManager waMgr = (IWorkAssignmentManager) Roastery.getBean("workAssignmentManager");
                Che intendedChe = (Che) HibernateApi.getInstance().get(Che.class, intendedCheGkey);
                Che differentChe = (Che) HibernateApi.getInstance().get(Che.class, differentCheGkey);

                WorkAssignment successWi1ItvWa = waMgr.createWorkAssignment(intendedChe,
                        WaMovePurposeEnum.ITV_RECEIVE);
                WorkInstruction successWi1 = planYardMove(UNIT_1, ORIGIN, DESTINATION, successWi1ItvWa,
                        WiMoveStageEnum.PLANNED, intendedChe);
                successWi1Gkey = successWi1.getWiGkey();
                successWi1ItvWaGkey = successWi1ItvWa.getWorkassignmentGkey();

                WorkAssignment successWi2ItvWa = waMgr.createWorkAssignment(intendedChe,
                        WaMovePurposeEnum.ITV_RECEIVE);
                WorkInstruction successWi2 = planYardMove(UNIT_2, ORIGIN, DESTINATION, successWi2ItvWa,
                        WiMoveStageEnum.FETCH_UNDERWAY, intendedChe);
                successWi2Gkey = successWi2.getWiGkey();
                successWi2ItvWaGkey = successWi2ItvWa.getWorkassignmentGkey();

                WorkAssignment successWi3ItvWa = waMgr.createWorkAssignment(intendedChe,
                        WaMovePurposeEnum.ITV_RECEIVE);
                WorkInstruction successWi3 = planYardMove(UNIT_3, ORIGIN, DESTINATION, successWi3ItvWa,
                        WiMoveStageEnum.CARRY_READY, intendedChe);
                successWi3Gkey = successWi3.getWiGkey();
                successWi3ItvWaGkey = successWi3ItvWa.getWorkassignmentGkey();

                // Unlike success WIs 1 to 3 the assignment is on d_che; it is still expected
                // because the stage is CARRY_READY.
                WorkAssignment successWi4ItvWa = waMgr.createWorkAssignment(differentChe,
                        WaMovePurposeEnum.ITV_RECEIVE);
                WorkInstruction successWi4 = planYardMove(UNIT_7, ORIGIN, DESTINATION, successWi4ItvWa,
                        WiMoveStageEnum.CARRY_READY, intendedChe);
                successWi4Gkey = successWi4.getWiGkey();
                successWi4ItvWaGkey = successWi4ItvWa.getWorkassignmentGkey();

                // no ITV work assignment at all
                WorkInstruction failureWi1 = planYardMove(UNIT_4, ORIGIN, DESTINATION, null,
                        WiMoveStageEnum.PLANNED, intendedChe);
                failureWi1Gkey = failureWi1.getWiGkey();

                // Assignment on i_che like the success WIs; only CARRY_UNDERWAY differs.
                WorkAssignment failureWi2ItvWa = waMgr.createWorkAssignment(intendedChe,
                        WaMovePurposeEnum.ITV_RECEIVE);
                WorkInstruction failureWi2 = planYardMove(UNIT_5, ORIGIN, DESTINATION, failureWi2ItvWa,
                        WiMoveStageEnum.CARRY_UNDERWAY, intendedChe);
                failureWi2Gkey = failureWi2.getWiGkey();

                // Assignment on i_che, but the WI is intended for d_che.
                final WorkAssignment failureWi13tvWa = waMgr.createWorkAssignment(intendedChe,
                        WaMovePurposeEnum.ITV_RECEIVE);
                WorkInstruction failureWi3 = planYardMove(UNIT_6, ORIGIN, DESTINATION, failureWi13tvWa,
                        WiMoveStageEnum.PLANNED, differentChe);
                failureWi3Gkey = failureWi3.getWiGkey();

            } finally { endHibernate(); }

            assertNotNull("success wi 1 gkey should exist", successWi1Gkey);
            assertNotNull("success wi 2 gkey should exist", successWi2Gkey);
            assertNotNull("success wi 3 gkey should exist", successWi3Gkey);
            assertNotNull("success wi 4 gkey should exist", successWi4Gkey);
            assertNotNull("failure wi 1 gkey should exist", failureWi1Gkey);
            assertNotNull("failure wi 2 gkey should exist", failureWi2Gkey);
            assertNotNull("failure wi 3 gkey should exist", failureWi3Gkey);
            assertNotNull("success wi 1 wa gkey should exist", successWi1ItvWaGkey);
            assertNotNull("success wi 2 wa gkey should exist", successWi2ItvWaGkey);
            assertNotNull("success wi 3 wa gkey should exist", successWi3ItvWaGkey);
            assertNotNull("success wi 4 wa gkey should exist", successWi4ItvWaGkey);
        }


        // test finder
        {
            startHibernateAtYard1111();
            try {
                final IControlFinder controlFinder = (IControlFinder) Roastery.getBean("controlFinder");
                final Che intendedChe = (Che) HibernateApi.getInstance().get(Che.class, intendedCheGkey);
                assertNotNull("intended che should exist", intendedChe);
                // Only the four success assignments go into the list; the assignments of failure
                // WIs 2 and 3 are not passed.
                List<Long> waGkeys = Arrays.asList(successWi1ItvWaGkey, successWi2ItvWaGkey,
                        successWi3ItvWaGkey, successWi4ItvWaGkey);
                List<WorkInstruction> wiList = controlFinder.findUnladenWisIntendedForItvDispatch(intendedChe, waGkeys);
                WorkInstruction successWi1 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, successWi1Gkey);
                WorkInstruction successWi2 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, successWi2Gkey);
                WorkInstruction successWi3 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, successWi3Gkey);
                WorkInstruction successWi4 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, successWi4Gkey);
                WorkInstruction failureWi1 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, failureWi1Gkey);
                WorkInstruction failureWi2 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, failureWi2Gkey);
                WorkInstruction failureWi3 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, failureWi3Gkey);
                assertTrue("success wi 1 was not found", wiList.contains(successWi1));
                assertTrue("success wi 2 was not found", wiList.contains(successWi2));
                assertTrue("success wi 3 was not found", wiList.contains(successWi3));
                assertTrue("success wi 4 was not found", wiList.contains(successWi4));
                assertFalse("failure wi 1 was found in wi list", wiList.contains(failureWi1));
                assertFalse("failure wi 2 was found in wi list", wiList.contains(failureWi2));
                assertFalse("failure wi 3 was found in wi list", wiList.contains(failureWi3));
            } finally { endHibernate(); }
        }
    }

    /**
     * Runs in its own session and clears all moves and history plus both named CHEs, so WIs or
     * CHEs left by earlier runs cannot show up in finder results.
     */
    private void purgeChesAndHistory() {
        // start with a clean slate - clear out moves, history and the test CHEs
        {
            startHibernateAtYard1111();
            try {
                ControlTestUtils.purgeMovesAndHistory();
                ControlTestUtils.purgeChe(CHE_NAME_INTENDED);
                ControlTestUtils.purgeChe(CHE_NAME_DIFFERENT);
            } finally { endHibernate(); }
        }
    }

    /**
     * Finds or creates the CHE in the thread's yard and switches its kind to AGV; the caller must
     * have a session open.
     */
    private Che createItv(@NotNull String inShortName) {
        Che itv = Che.findOrCreateChe(inShortName, ContextHelper.getThreadYard(), true);
        itv.updateCheKindEnum(CheKindEnum.AGV);
        return itv;
    }

    /**
     * Same lookup as createItv, leaving the CHE kind as findOrCreateChe sets it.
     */
    private Che createChe(@NotNull String inShortName) {
        return Che.findOrCreateChe(inShortName, ContextHelper.getThreadYard(), true);
    }

    /**
     * Builds a yard move for a unit through the static overload, then sets the move stage, the ITV
     * work assignment (null for the no-assignment cases) and the intended CHE, and saves the WI in
     * the caller's session.
     */
    private WorkInstruction planYardMove(@NotNull String inUnitId, @NotNull String inOrigin,
                                         @NotNull String inDestination, @Nullable WorkAssignment inWa,
                                         @NotNull WiMoveStageEnum inMoveStage, @NotNull Che inChe) throws Exception {
        WorkInstruction wi;
        {
            ControlLoadDischargeTestUtils.UnitPlanDetails planDetails =
                    new ControlLoadDischargeTestUtils.UnitPlanDetails(inUnitId, inOrigin, inDestination);
            // Purges and recreates the unit, so each call starts from a unit with no earlier
            // moves.
            wi = planYardMove(planDetails);
            // update the move stage, ITV work assignment and intended CHE, and save
            wi.updateWiMoveStage(inMoveStage);
            wi.updateWiItvWorkAssignment(inWa);
            wi.updateIntendedChe(inChe);
            HibernateApi.getInstance().save(wi);
        }
        return wi;
    }


    /**
     * Purges the unit, creates it in the yard at the plan's origin in state S40_YARD, using the
     * complex's generic truck visit for both visit arguments, and plans a yard move to the plan's
     * destination. Needs an open session.
     */
    @NotNull
    protected static WorkInstruction planYardMove(@NotNull ControlLoadDischargeTestUtils.UnitPlanDetails inPlanDetails)
            throws BizViolation {
        // Purging first lets the same unit id be used on every run without clashing with an older
        // unit.
        ControlTestUtils.purgeUnit(inPlanDetails.getUnitId());
        CarrierVisit truckVisit = CarrierVisit.getGenericTruckVisit(ContextHelper.getThreadComplex());

        UnitYardVisit uyv = ControlTestUtils.createUnitInYard(inPlanDetails.getUnitId(), inPlanDetails.getEqTypeId(),
                inPlanDetails.getOrigin(), UfvTransitStateEnum.S40_YARD, truckVisit, truckVisit);

        return ControlTestUtils.planUnitYardMove(uyv, inPlanDetails.getDestination());
    }


    /**
     * Runs the event finder check with mock ECI configuration enabled; the finally block switches
     * it off even when the check fails, so later tests do not run with it.
     */
    public void testFindWorkInstructionsForEvent()
            throws IOException, BizViolation {

        ControlTestUtils.loadSystemProvidedCodeExtensions(); // before mock eci starts up
        ControlTestUtils.loadSystemProvidedProblemSolutions(); // before mock eci starts up
        try {
            // Enabled with a system user context for the listed scope ids, a host name and a
            // database name; the last argument is left null.
            ControlTestUtils.enableMockEciConfiguration(
                    ArgoTestUtil.getSystemUserContext("OPR1", "CPX11", "FCY111", "YRD1111"),
                    "mock-eci-host.example",
                    "autodb1",
                    null);
            assertFindWorkInstructionForEventInHibernateSession();
        } finally {
            ControlTestUtils.disableMockEciConfiguration();
        }
    }

    /**
     * Lays out bollards, creates QC101, sets its last position to the first bollard's name, ends
     * the session so the change is written, then reloads the QC in a new session and expects
     * findClosestBollardForQC to return a bollard with that same name.
     */
    public void testFindClosestBollardForQC() throws BizViolation {
        //Create some bollards
        startHibernateAtYard1111();
        ControlTestUtils.layoutYardWithBollards();
        //setup a qc
        Che qcCheCreated = ControlTestUtils.initQcChe("QC101", "QCTZ");
        //pick a bollard
        Yard yard = ContextHelper.getThreadYard();
        // This Java assert only runs with assertions enabled; the JUnit checks below run
        // regardless.
        assert yard != null: "yard is null";
        List<BerthMarker> bollards = BerthMarker.findAllBollardsInYardModel(yard.getYrdBinModel().getAbnGkey());
        assertNotNull("No berths were created (berths is null)", bollards);
        BerthMarker firstBollardFound = bollards.get(0);
        assertNotNull("No berths were created (first item in berths is null)", firstBollardFound);
        String bollardName = firstBollardFound.getBhmName();
        assertNotNull("The qc bollard position was not set", bollardName);
        //associate the bollard to the qc
        qcCheCreated.setCheLastPosition(bollardName);

        Serializable qcGkey = qcCheCreated.getCheGkey();
        assertNotNull("The qc was not created (gkey is null)", qcGkey);
        // Ending and restarting the session writes the position, so the reload reads it back from
        // the database.
        endHibernate();
        startHibernateAtYard1111();
        Che qcCheFromGkey = (Che)HibernateApi.getInstance().get(Che.class, qcGkey);
        if (qcCheFromGkey == null) {
            fail(String.format("The QC CHE at GKEY(%s) could not be found in the database", qcGkey));
            return;
        }

        BerthMarker qcBollardPosition = _controlFinderPea.findClosestBollardForQC(qcCheFromGkey);
        if (qcBollardPosition == null) {
            fail(String.format("The bollard could not be found by findClosestBollardForQC(%s)", qcCheFromGkey));
            return;
        }

        String assignedBollard = qcBollardPosition.getBhmName();
        // Compared by bollard name rather than object identity, since the marker comes from a
        // different session.
        if (!bollardName.equals(assignedBollard)) {
            fail(String.format("The bollard assigned to the QC(%s) is not the same one found by findClosestBollardForQC(%s)", assignedBollard, bollardName));
            return;
        }
        endHibernate();
    }

    /**
     * Negative case: a last position of "INVALID" matches no bollard, and findClosestBollardForQC
     * must return null rather than a bollard.
     */
    public void testFindClosestBollardForQCWithInvalidBollardName() throws BizViolation {
        startHibernateAtYard1111();
        ControlTestUtils.layoutYardWithBollards();
        //setup a qc
        Che qcCheCreated = ControlTestUtils.initQcChe("QC101", "QCTZ");
        //associate an invalid bollard to the qc
        qcCheCreated.setCheLastPosition("INVALID");
        Serializable qcGkey = qcCheCreated.getCheGkey();
        assertNotNull("The qc was not created (gkey is null)", qcGkey);
        endHibernate();
        startHibernateAtYard1111();
        Che qcCheFromGkey = (Che)HibernateApi.getInstance().get(Che.class, qcGkey);
        assertNotNull("The qc could not be found in the database", qcCheFromGkey);

        BerthMarker qcBollardPosition = _controlFinderPea.findClosestBollardForQC(qcCheFromGkey);
        assertNull("The bollard could not be found by findClosestBollardForQc()", qcBollardPosition);
        endHibernate();
    }

    /**
     * Everything runs in one session inside the runnable; throwIfError surfaces any error raised
     * there as a failure of this test.
     */
    public void testFindAnAutoChe() {
        sessionForYard1111().invokeRunnable(() -> {
            // Removing every CHE of these three kinds leaves only the CHEs created here as
            // possible matches.
            ControlTestUtils.purgeChes(CheKindEnum.ASH, CheKindEnum.AGV, CheKindEnum.ITV);
            // Test that findAnAutoChe handles, and distinguishes fully automated ITVs from half-automated ITVs
            Che agv = ControlTestUtils.initAhtChe("AGV01", CheKindEnum.AGV);
            // The AGV is found when AGV is requested alone or among several kinds, and nothing is
            // found when only ITV is requested.
            assertEquals(agv, getControlFinder().findAnAutoChe(CheKindEnum.AGV));
            assertEquals(agv, getControlFinder().findAnAutoChe(CheKindEnum.AGV, CheKindEnum.ITV));
            assertEquals(null, getControlFinder().findAnAutoChe(CheKindEnum.ITV));

            // The same short name is passed again, then the kind is switched to ITV.
            Che itv = ControlTestUtils.initAhtChe("AGV01", CheKindEnum.AGV);
            itv.updateCheKindEnum(CheKindEnum.ITV);
            // ITV kind by itself does not make the CHE automated; the automated flag set below is
            // what makes it match.
            assertFalse(itv.isAutomatedChe());
            assertEquals(null, getControlFinder().findAnAutoChe(CheKindEnum.ITV));
            itv.setCheIsAutomated(true);
            // Saved and flushed so the finder's query sees the new kind and flag.
            _hibernateApi.save(itv);
            _hibernateApi.flush();
            assertEquals(itv, getControlFinder().findAnAutoChe(CheKindEnum.ITV));
        }).throwIfError();
    }

    /**
     * Checks findAutoChesWithLastPosInBins counts as an AGV parked in a QC bin changes kind and
     * automated flag. The first session sets up QC502, a yard position and the AGV whose last
     * position lies in that bin; the second counts matches.
     */
    public void testFindAhtsWithLastPosInBins() {
        // the CHE is retrieved by GKEY in the second session
        AtomicLong cheGkey = new AtomicLong();

        List<Serializable> qcTpBins = new ArrayList<>(1);
        sessionForYard1111().invokeRunnable(() -> {
            ControlTestUtils.purgeChes(CheKindEnum.ASH, CheKindEnum.AGV, CheKindEnum.ITV);
            // Test that findAutoChesWithLastPosInBins handles, and distinguishes fully automated ITVs from half-automated ITVs
            Che qc502Che = ControlTestUtils.initQcChe(CHENAME_QC502, TZNAME_QC502TZ);
            assertNotNull(qc502Che);

            // position under QC502 whose bin is searched
            LocPosition qcTpPos = LocPosition.createYardPosition(getYrd1111(), "QC502WH.1", "", EquipBasicLengthEnum.BASIC20, true);
            assertNotNull(qcTpPos.getPosBin());
            // Only this bin's gkey is searched.
            qcTpBins.add(qcTpPos.getPosBin().getAbnGkey());

            Che itv = ControlTestUtils.initAhtChe("AGV01", CheKindEnum.AGV);
            // The last position is "Y:" followed by the slot of the QC position, which places the
            // CHE in the searched bin.
            itv.updateCheLastPosition("Y:" + qcTpPos.getPosSlot());

            cheGkey.set(itv.getCheGkey());
        }).throwIfError();

        sessionForYard1111().invokeRunnable(() -> {
            // Only the short name is requested; the test reads just the total result count.
            MetafieldIdList fields = new MetafieldIdList(new MetafieldId[]{ArgoField.CHE_SHORT_NAME});
            assertEquals(1, YardBinInventoryQueryManager.findAutoChesWithLastPosInBins(qcTpBins, Che.AGV_AUTOTRUCK_CHE_KINDS, fields).getTotalResultCount());

            // Reloaded by gkey, since the CHE object from the first session is not attached here.
            Che itv = Che.hydrate(cheGkey.get());
            itv.updateCheKindEnum(CheKindEnum.ITV);
            assertFalse(itv.isAutomatedChe());
            _hibernateApi.save(itv);
            _hibernateApi.flush();
            // Count falls to 0 once the kind is ITV without the automated flag, and returns to 1
            // once the flag is set.
            assertEquals(0, YardBinInventoryQueryManager.findAutoChesWithLastPosInBins(qcTpBins, Che.AGV_AUTOTRUCK_CHE_KINDS, fields).getTotalResultCount());
            itv.setCheIsAutomated(true);
            _hibernateApi.save(itv);
            _hibernateApi.flush();

            assertEquals(1, YardBinInventoryQueryManager.findAutoChesWithLastPosInBins(qcTpBins, Che.AGV_AUTOTRUCK_CHE_KINDS, fields).getTotalResultCount());
        }).throwIfError();
    }

    /**
     * Checks the count of online automated CHEs in RED battery state: 0 before the state is set, 1
     * after, 0 once the kind becomes non-automated ITV, and 1 again once the automated flag is
     * set. Every change is saved and flushed before the next query.
     */
    public void testFindOnlineAutoCheGkeysWithBatteryState() {
        sessionForYard1111().invokeRunnable(() -> {
            ControlTestUtils.purgeChes(CheKindEnum.ASH, CheKindEnum.AGV, CheKindEnum.ITV);

            Che itv = ControlTestUtils.initAhtChe("AGV01", CheKindEnum.AGV);
            assertEquals(0, getControlFinder().findOnlineAutoCheGkeysWithBatteryState(BatteryStateEnum.RED, Che.AGV_AUTOTRUCK_CHE_KINDS).length);

            itv.setCheEnergyStateEnum(BatteryStateEnum.RED);
            _hibernateApi.save(itv);
            _hibernateApi.flush();
            assertEquals(1, getControlFinder().findOnlineAutoCheGkeysWithBatteryState(BatteryStateEnum.RED, Che.AGV_AUTOTRUCK_CHE_KINDS).length);

            itv.updateCheKindEnum(CheKindEnum.ITV);
            assertFalse(itv.isAutomatedChe());
            _hibernateApi.save(itv);
            _hibernateApi.flush();
            assertEquals(0, getControlFinder().findOnlineAutoCheGkeysWithBatteryState(BatteryStateEnum.RED, Che.AGV_AUTOTRUCK_CHE_KINDS).length);

            itv.setCheIsAutomated(true);
            _hibernateApi.save(itv);
            _hibernateApi.flush();
            assertEquals(1, getControlFinder().findOnlineAutoCheGkeysWithBatteryState(BatteryStateEnum.RED, Che.AGV_AUTOTRUCK_CHE_KINDS).length);
        }).throwIfError();
    }

    public void testFindLogicalAndPhysicalPredecessorForLoadWi() throws BizViolation, AssertionCollectorException {
        // test the following:
        //
        // ControlFinderPea.findLogicalPredecessorForLoadWi(com.talbero.inventory.business.moves.WorkInstruction)
        //
        // ControlFinderPea.findLogicalPredecessorForWiInWq(com.talbero.inventory.business.moves.WorkInstruction,
        //                      java.lang.Integer)
        //
        // ControlFinderPea.findPhysicalPredecessorForLoadWi(com.talbero.inventory.business.moves.WorkInstruction)

        // expected results are indices into the test data ('null' => move does not have predecessor for finder method)

        String loadKey = WiMoveKindEnum.VeslLoad.getKey();
        String dischKey = WiMoveKindEnum.VeslDisch.getKey();
        String shobKey = WiMoveKindEnum.ShiftOnBoard.getKey();

        WiMoveStageEnum complete = WiMoveStageEnum.COMPLETE;
        String completeKey = complete.getKey();

        // input data: unitId, from position, to position, move kind, optional move stage;
        // the WI at index 11 gets the tier of its to-position cleared
        Serializable[] testWiGkeys = createTestWisFromDescriptors(11,
                new String[] { "RMCU1000010", "020161.2",  "010204",     loadKey }, // 0
                new String[] { "RMCU1000020", "020161.1",  "010202",     loadKey }, // 1
                new String[] { "RMCU1000030", "020161.5",  "010210",     loadKey }, // 2
                new String[] { "RMCU1000040", "020161.3",  "010206",     loadKey }, // 3
                new String[] { "RMCU1000050", "020161.4",  "010208",     loadKey }, // 4
                new String[] { "RMCU1000060", "020161.6",  "010216",     loadKey }, // 5
                new String[] { "RMCU2000010", "020182.1",  "010281",     loadKey }, // 6
                new String[] { "RMCU2000020", "010217",    "010283",     shobKey }, // 7
                new String[] { "RMCU2000030", "020182.2",  "010287",     loadKey }, // 8
                new String[] { "RMCU2000040", "010285",    "020182.3",
                        dischKey,        completeKey }, // 9, DISCH, complete
                new String[] { "RMCU2000050", "020182.4",  "010287",     loadKey }, // 10
                new String[] { "RMCU2000070", "020182.6",  "010291",     loadKey }, // 11
                new String[] { "RMCU2000090", "020182.7",  "010293",     loadKey }, // 12
                new String[] { "RMCU2000060", "020182.5",  "010289",     loadKey }  // 13
        );

        // Each mapper wraps one finder method so the same assertion routine can check all three.
        final IWiMapper logicalPredecessorLoadWiMapper = new IWiMapper() {
            @Override
            public WorkInstruction mapWi(@NotNull final WorkInstruction inWorkInstruction) {
                return _controlFinderPea.findLogicalPredecessorForLoadWi(inWorkInstruction);
            }

            @Override
            public String toString() {
                return "findLogicalPredecessorForLoadWi";
            }
        };
        final IWiMapper logicalPredecessorAnyWiMapper = new IWiMapper() {
            @Override
            public WorkInstruction mapWi(@NotNull final WorkInstruction inWorkInstruction) {
                // The Integer argument is passed as null.
                return _controlFinderPea.findLogicalPredecessorForWiInWq(inWorkInstruction, null);
            }

            @Override
            public String toString() {
                return "findLogicalPredecessorForWiInWq";
            }
        };
        final IWiMapper physicalPredecessorWiMapper = new IWiMapper() {
            @Override
            public WorkInstruction mapWi(@NotNull final WorkInstruction inWorkInstruction) {
                return _controlFinderPea.findPhysicalPredecessorForLoadWi(inWorkInstruction);
            }

            @Override
            public String toString() {
                return "findPhysicalPredecessorForLoadWi";
            }
        };

        // Expected predecessor index per WI for the load finder: chains 0→1→2→3→4→5 and
        // 6→8→10→11→12→13, with the shift-on-board WI 7 skipped, so WI 8 maps to 6; WIs 0, 6, 7
        // and 9 have none.
        Integer[] expectedLogicalPredecessorForLoadWis = {
                /* 0 */ null,
                /* 1 */ 0,
                /* 2 */ 1,
                /* 3 */ 2,
                /* 4 */ 3,
                /* 5 */ 4,
                /* 6 */ null,
                /* 7 */ null,
                /* 8 */ 6,
                /* 9 */ null,
                /* 10 */ 8,
                /* 11 */ 10,
                /* 12 */ 11,
                /* 13 */ 12
        };

        // Differs from the load finder table only at WIs 7 and 8: here shift-on-board WI 7 follows
        // 6, and WI 8 follows 7.
        Integer[] expectedLogicalPredecessorForAnyWis = {
                /* 0 */ null,
                /* 1 */ 0,
                /* 2 */ 1,
                /* 3 */ 2,
                /* 4 */ 3,
                /* 5 */ 4,
                /* 6 */ null,
                /* 7 */ 6,
                /* 8 */ 7,
                /* 9 */ null,
                /* 10 */ 8,
                /* 11 */ 10,
                /* 12 */ 11,
                /* 13 */ 12
        };

        // no expected value for the last WI; its result is only logged
        Integer[] expectedPhysicalPredecessorForAnyWis = {
                /* 0 */ 1,
                /* 1 */ null,
                /* 2 */ 4,
                /* 3 */ 0,
                /* 4 */ 3,
                /* 5 */ 2,
                /* 6 */ null,
                /* 7 */ null,
                /* 8 */ 6,
                /* 9 */ null,
                /* 10 */ 6,
                /* 11 */ null,
                /* 12 */ 13
        };

        // One collector is shared by all three runs, so every mismatch from every finder is
        // reported together.
        final AssertionCollector assertionCollector = new AssertionCollector();

        {
            // Each finder run gets its own session.
            startHibernateAtYard1111();
            try {
                assertWiMappingResults(assertionCollector,
                        expectedLogicalPredecessorForLoadWis,
                        testWiGkeys,
                        logicalPredecessorLoadWiMapper);
            } finally { endHibernate(); }
        }

        {
            startHibernateAtYard1111();
            try {
                assertWiMappingResults(assertionCollector,
                        expectedLogicalPredecessorForAnyWis,
                        testWiGkeys,
                        logicalPredecessorAnyWiMapper);
            } finally { endHibernate(); }
        }
        {
            startHibernateAtYard1111();
            try {
                assertWiMappingResults(assertionCollector,
                        expectedPhysicalPredecessorForAnyWis,
                        testWiGkeys,
                        physicalPredecessorWiMapper);
            } finally { endHibernate(); }
        }

        // Only here do collected mismatches fail the test, hence the declared
        // AssertionCollectorException.
        assertionCollector.doAssert(LOGGER);
    }

    /**
     * Completes the QC move of a twin discharge, swaps the actual sequences of the two carry WIs,
     * marks both as twin fetch, and checks that findScheduledTwinCarryCompanion still pairs each
     * carry WI with the other in both directions.
     */
    public void testFindTwinCompanionForContainersWithActualSequenceFlipped() throws BizViolation {
        //Create Twin move data
        startHibernateAtYard1111();
        TlsVesselTwinDschJobTestData twinData = TlsVesselTwinDschJobTestData.getVesselTwinDschJobTestData();
        twinData.reset();
        twinData.completeQcMoveCtrFromVesselToQcLane(twinData.dispatchQcMove(), true);

        //To test the list of sorted WI's passed to the finder to retrieve the twin move, make the actual sequence be reversed.
        WorkInstruction firstTwin = twinData.getCarryWi1();
        WorkInstruction secondTwin = twinData.getCarryWi2();
        // Swaps sequences: each WI gets the other's planned sequence; reading getWiSequence rather
        // than the actual sequence keeps the swap correct after the first WI has been updated.
        firstTwin.updateWiActualSequence(secondTwin.getWiSequence());
        firstTwin.updateMvhsTwinFetch(true);
        secondTwin.updateWiActualSequence(firstTwin.getWiSequence());
        secondTwin.updateMvhsTwinFetch(true);
        // Ending the session writes the swapped sequences and twin flags before the finder runs in
        // a new session.
        endHibernate();

        startHibernateAtYard1111();
        //Test
        WorkInstruction companion = getControlFinder().findScheduledTwinCarryCompanion(twinData.getCarryWi1());
        assertNotNull(companion);
        assertTrue("Wrong twin companion", companion.equals(twinData.getCarryWi2()));
        companion = getControlFinder().findScheduledTwinCarryCompanion(twinData.getCarryWi2());
        assertNotNull(companion);
        assertTrue("Wrong twin companion", companion.equals(twinData.getCarryWi1()));
        endHibernate();
    }

    /**
     * For each test WI, maps its gkey through the mapper, turns the returned gkey back into an
     * index into the test list and compares it with the expected index. For example, the physical
     * mapper on WI 3 returns WI 0's gkey, so the actual index 0 matches the expected 0. Indices
     * past the end of the expected array are only logged; the physical table has 13 entries, so WI
     * 13's result is logged but not checked.
     */
    private void assertWiMappingResults(@NotNull final AssertionCollector inAssertionCollector,
                                        @NotNull final Integer[] inExpectedMappedWiIndices,
                                        @NotNull final Serializable[] inTestWiGkeys,
                                        @NotNull final IWiMapper inWiMapper) {
        // Expected arrays may be shorter than the WI list, never longer.
        assert inExpectedMappedWiIndices.length <= inTestWiGkeys.length : "invalid input to assertion test method";
        for (int i = 0; i < inTestWiGkeys.length; i++) {
            final Serializable testWiGkey = inTestWiGkeys[i];
            final Serializable mappedWiGkey = mapWiGkey(testWiGkey, inWiMapper);
            if (i >= inExpectedMappedWiIndices.length) { // can test without asserting
                LogUtils.forceLogAtInfo(LOGGER,
                        String.format("not validating returned WI GKEY(%s) value; no expected value provided",
                                mappedWiGkey));
            } else { // self-asserting for extra safety
                Integer actualMappedWiIndex = null;
                // A null mapping leaves the actual index null, which matches the null entries in
                // the expected tables.
                if (mappedWiGkey != null) {
                    int j = 0;
                    for (final Serializable wiGkey : inTestWiGkeys) {
                        if (wiGkey.equals(mappedWiGkey)) {
                            actualMappedWiIndex = j;
                            break;
                        }
                        ++j;
                    }
                    // Fails at once rather than through the collector, since a WI outside the test
                    // list has no index to compare.
                    assertNotNull(String.format("couldn't find index for WI(%s)", mappedWiGkey),
                            actualMappedWiIndex);
                }

                final Integer expectedMappedWiIndex = inExpectedMappedWiIndices[i];
                final String resultMessage = String.format("%s(%s) produces %s (expecting %s)",
                        inWiMapper, i, actualMappedWiIndex, expectedMappedWiIndex);
                LogUtils.forceLogAtInfo(LOGGER, resultMessage);
                // Collected instead of thrown so the remaining WIs and mappers still run.
                inAssertionCollector.assertEquals(resultMessage, expectedMappedWiIndex, actualMappedWiIndex);
            }
        }
    }

    /**
     * The first session resets the load job data. The second walks the job to the QC, raises the
     * service event and expects the finder to return the carry WI's key; then, in that same
     * session, the unit is purged and the finder must return null. The session is ended only after
     * the negative check.
     */
    private void assertFindWorkInstructionForEventInHibernateSession() throws BizViolation {
        // create test data requiring new session, persist changes, assert conditions using new session

        BasicVesselLoadJobTestData basicVesselLoadJobTestData; // first half of test -- positive result
        {
            startHibernateAtYard1111();
            // Reset in its own session so the reset state is written before the move steps.
            basicVesselLoadJobTestData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
            basicVesselLoadJobTestData.reset();
            endHibernate();
        }

        Serializable expectedWiGkey;
        Event serviceEventEntity;
        Unit targetUnitOne;
        {
            startHibernateAtYard1111();
            // Steps run in order: dispatch the carry WI, move it to the first TZ, then start the
            // QC move, which returns the work assignment used as the event's related entity.
            basicVesselLoadJobTestData.dispatchCarryWi();
            basicVesselLoadJobTestData.performMoveTo1stTz();
            WorkAssignment targetWa = basicVesselLoadJobTestData.initiateQcMove();
            assert (targetWa != null);
            WorkInstruction targetWi = basicVesselLoadJobTestData.getCarryWi();
            Unit targetUnit = targetWi.getWiUfv().getUfvUnit();
            LogUtils.forceLogAtInfo(LOGGER,
                    String.format("test data: wa(%s) wi(%s) unit(%s)",
                            targetWa.getWorkassignmentGkey(),
                            targetWi.getWiGkey(),
                            targetUnit.getUnitGkey()));
            // create service event entity by invoking QC tasks and then retrieve from db
            _qcTasks.processQcKnownCntrIdentified(targetWa, "QC101_TEST0000001_REF",
                    String.valueOf(BasicVesselLoadJobTestData.QC_TRANS_ID), "TEST0000001", null, null,
                    EciCraneLiftMode.SINGLE, null);
            EventType serviceEventType = EventType.findEventType(EventEnum.UNIT_TRANSFER_ALLOWED.getKey());
            // Looked up by event type key and by related entity gkey equal to the work assignment
            // gkey.
            serviceEventEntity = (Event) _hibernateApi.getUniqueEntityByDomainQuery(
                    QueryUtils.createDomainQuery("Event")
                            .addDqPredicate(PredicateFactory.eq(ServicesField.EVNT_EVENT_TYPE, serviceEventType.getPrimaryKey()))
                            .addDqPredicate(PredicateFactory.eq(ServicesField.EVNT_RELATED_ENTITY_GKEY, targetWa.getWorkassignmentGkey()))
            );
            assert (serviceEventEntity != null);
            // The carry WI's primary key is the expected finder result.
            expectedWiGkey = targetWi.getPrimaryKey();
            targetUnitOne = targetUnit;
            // assert here for positive first half of test
            assertFindWorkInstructionForEvent(expectedWiGkey, serviceEventEntity);
        }

        {
            // purge the target unit to get negative result (targetWi no longer exists)
            getUnitManager().purgeUnit(targetUnitOne);
            _hibernateApi.flush();
            expectedWiGkey = null;
            // assert here for negative second half of test
            assertFindWorkInstructionForEvent(expectedWiGkey, serviceEventEntity);
            endHibernate();
        }
    }

    /**
     * Calls the event finder, loads the WI by the found key only for the log line, and compares
     * the found key with the expected one, which is null in the negative case.
     */
    private void assertFindWorkInstructionForEvent(@Nullable Serializable inExpectedWiGkey,
                                                   @NotNull Event inServiceEventEntity) throws BizViolation {
        Serializable foundWorkInstructionGkey = _controlFinderPea.findWorkInstructionKeyForEvent(inServiceEventEntity);

        WorkInstruction foundWorkInstruction = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, foundWorkInstructionGkey);
        LogUtils.forceLogAtInfo(LOGGER, "result: " + (foundWorkInstruction == null ? "null" : foundWorkInstruction.describeWi()));
        assertEquals("finder did not produce expected result", foundWorkInstructionGkey, inExpectedWiGkey);
    }

    /**
     * Opens its own session, purges all WIs and work queues, sets up an ASC block, the vessel
     * class, QC502 and its point of work, then creates one WI per descriptor and returns their
     * gkeys in descriptor order, so array index equals descriptor index in the expected tables.
     * Descriptors are unit id, from position, to position, move kind key and an optional stage
     * key. When inTestWiIndex is not null, a second session clears the tier of that WI's
     * to-position.
     */
    @NotNull
    private Serializable[] createTestWisFromDescriptors(@Nullable final Integer inTestWiIndex,
                                                        @NotNull final String[]... inTestMoveDescriptors)
            throws BizViolation {
        startHibernateAtYard1111();
        ControlTestUtils.purgeAllWorkInstructions();
        ControlTestUtils.purgeAllWorkQueues();

        ControlTestUtils.initAscBlockAndChe("02ASC", "02WS", null, "ASC02");
        ControlTestUtils.setUpVesselClassWithBinModel(VESSELCLASSID_WPTD);
        Che qc502Che = ControlTestUtils.initQcChe(CHENAME_QC502, TZNAME_QC502TZ);

        assertNotNull(qc502Che);

        // query pow with qc name

        Serializable qc502PowGkey = PointOfWork.findPointOfWorkByQCCheId(qc502Che.getCheId(),
                getYrd1111()).getPointofworkGkey();

        assertNotNull(qc502PowGkey);
        PointOfWork pointOfWork = ((PointOfWork) _hibernateApi.load(PointOfWork.class, qc502PowGkey));

        final List<Serializable> testWorkInstructionGkeys = new ArrayList<>(inTestMoveDescriptors.length);
        for (int i = 0; i < inTestMoveDescriptors.length; i++) {
            String[] testDataItem = inTestMoveDescriptors[i];
            final String unitId = testDataItem[0];
            final String unitFromPosition = testDataItem[1];
            final String unitToPosition = testDataItem[2];
            // Only VeslLoad, VeslDisch and ShiftOnBoard are handled; any other kind throws a
            // programming failure.
            final WiMoveKindEnum moveType = WiMoveKindEnum.getEnum(testDataItem[3]);
            // A four-element descriptor has no stage; only a fifth element sets one.
            final WiMoveStageEnum moveStage = testDataItem.length <= 4 ? null : WiMoveStageEnum.getEnum(testDataItem[4]);

            // Purged per unit id so each run recreates the unit from scratch.
            ControlTestUtils.purgeUnit(unitId);

            WorkInstruction workInstruction;
            // Load creates the unit in the yard; discharge and shift-on-board create it on the
            // vessel, and shift-on-board is then planned as a load to its new vessel position.
            if (moveType.equals(WiMoveKindEnum.VeslLoad)) {
                UnitYardVisit unitYardVisit = ControlTestUtils.createUnitInYard(unitId, "4200", unitFromPosition);
                workInstruction = ControlTestUtils.planUnitLoad(unitYardVisit, VESSELCLASSID_WPTD, unitToPosition, pointOfWork);
            } else if (moveType.equals(WiMoveKindEnum.VeslDisch)) {
                UnitYardVisit unitYardVisit = ControlTestUtils.createUnitOnVessel(unitId, "4200", VESSELCLASSID_WPTD, unitFromPosition);
                workInstruction = ControlTestUtils.planUnitDsch(unitYardVisit, unitToPosition, pointOfWork);
            } else if (moveType.equals(WiMoveKindEnum.ShiftOnBoard)) {
                UnitYardVisit unitYardVisit = ControlTestUtils.createUnitOnVessel(unitId, "4200", VESSELCLASSID_WPTD, unitFromPosition);
                workInstruction = ControlTestUtils.planUnitLoad(unitYardVisit, VESSELCLASSID_WPTD, unitToPosition, pointOfWork);
            } else {
                throw BizFailure.createProgrammingFailure(String.format("unsupported move kind(%s)", moveType));
            }
            assertNotNull(workInstruction);
            // Updated and flushed so the planned WI is written before the optional completion
            // step.
            _hibernateApi.update(workInstruction);
            _hibernateApi.flush();
            if (moveStage == null) {
                // leave move alone
            } else if (WiMoveStageEnum.COMPLETE.equals(moveStage)) {
                workInstruction.completeForMockTestUnit();
            } else {
                throw BizFailure.createProgrammingFailure(String.format("unsupported move stage(%s)", moveStage));
            }

            LogUtils.forceLogAtInfo(LOGGER, String.format("created(%s => %s)", i, workInstruction.describeWi()));
            testWorkInstructionGkeys.add(workInstruction.getWiGkey());
        }
        endHibernate();

        // Done in a separate session after all WIs are written; the predecessor test passes 11,
        // and its physical table expects no predecessor for WI 11.
        if (inTestWiIndex != null) {
            startHibernateAtYard1111();
            WorkInstruction wi = (WorkInstruction)_hibernateApi.get(WorkInstruction.class, testWorkInstructionGkeys.get(inTestWiIndex));
            assertNotNull("wi is null", wi);
            wi.getWiToPosition().setPosTier(null);
            _hibernateApi.update(wi);
            endHibernate();
        }
        return testWorkInstructionGkeys.toArray(new Serializable[testWorkInstructionGkeys.size()]);
    }

    /**
     * Opens a session, loads the WI by gkey, applies the mapper and logs both WIs, then returns
     * the mapped WI's gkey rather than the entity so the result stays usable after the session
     * ends. A missing WI gives null without calling the mapper.
     */
    @Nullable
    private Serializable mapWiGkey(@NotNull final Serializable inWiGkey,
                                   @NotNull final IWiMapper inWiMapper) {
        startHibernateAtYard1111();
        final WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, inWiGkey);
        final WorkInstruction mappedWi = wi == null ? null : inWiMapper.mapWi(wi);
        LogUtils.forceLogAtInfo(LOGGER, String.format("mapped(%s) to(%s) using(%s)",
                wi == null ? "null" : wi.describeWi(),
                mappedWi == null ? "null" : mappedWi.describeWi(),
                inWiMapper));
        final Serializable mappedWiGkey = mappedWi == null ? null : mappedWi.getWiGkey();
        endHibernate();
        return mappedWiGkey;
    }

}
