/*
 * Test base for dispatch validation around double decking: it builds a fixed yard fixture of
 * blocks, transfer zones, ASCs, AGVs, a QC, units and twinned load and discharge work
 * instructions, then runs dispatch validators against it. Setup methods open and end their own
 * Hibernate sessions and return a holder whose fields keep only primary keys, so a test can look
 * entities up again in a later session. Between setup and validation, static helpers build work
 * assignments by hand, link work instructions to them and mark them dispatched or predispatched,
 * and instance helpers feed AGV and ASC task events in a fixed order. These helpers flush through
 * HibernateApi but open no session themselves, so the caller must already have one open;
 * validateDispatch and the validateUnladenDispatch helpers that take gkeys open and end their own.
 * A composite validator context is created lazily and then reused across validator runs on the
 * same instance.
 */
package com.talbero.control.business.dispatch;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.OverridesField;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.SectionLengthsAllowedEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.CheFact;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.WorkInstructionFact;
import com.talbero.control.business.api.IJobStepManager;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.taskhandlers.agv.AgvTasks;
import com.talbero.control.business.taskhandlers.asc.AscTasks;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.portal.ICheFact;
import com.talbero.control.portal.IWorkInstructionFact;
import com.talbero.control.portal.jsm.JobStepRevisionReasonEnum;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.util.AutomationTestUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.internationalization.PropertyKey;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.spatial.business.model.block.BlockRange;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.YardField;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Primary keys are held as Serializable rather than as entities, because each setup ends its
 * sessions before returning and entities are looked up again by key later.
 */
@SuppressWarnings("unchecked")
public class DispatchValidatorTestData extends BaseControlTestCase {

	/**
	 * Passes the test name through to the base test case.
	 */
	public DispatchValidatorTestData(String inS) {
		super(inS);
	}

	/**
	 * Used where an instance only carries fixture keys, as in the setup methods and the subclass
	 * below; the test name is fixed to "Test".
	 */
	public DispatchValidatorTestData(){
		super("Test");
	}

	/**
	 * Create test data for validation of double decking.
	 *
	 * This includes:
	 * 1. Two Load work instructions in Container Yard with a lift on twin requirement
	 * 2. Two Discharge work instructions in Vessel
	 * 3. Two ASCs and two AGVs
	 *
	 * @return an encapsulated collection of test data for double decking validation
	 * @throws com.talbero.framework.util.BizViolation if anything goes wrong while planning work instructions
	 */

	protected DispatchValidatorTestData setupDoubleDeckingValidationTestData() throws BizViolation {

		// A fresh holder instance receives all keys; the fields of the instance running this
		// method are left untouched, so callers must use the returned object.
		DispatchValidatorTestData testData = new DispatchValidatorTestData();

		// Switches Yard 1111 to the DDVL_YARD model before any session opens, so every session
		// below works against that model.
		changeModelForYard1111(DDVL_YARD);
		// This first session is used only for the purges that follow.
		startHibernateAtYard1111();

		// delete all existing units and CHE
		ControlTestUtils.purgeMovesAndHistory();
		// Stack status records, ASCs and AGVs are purged along with moves so that CHE ids and
		// stack states from earlier runs cannot collide with the ones created below.
		ControlTestUtils.purgeAllStackStatusRecords();
		ControlTestUtils.purgeAllAscs();
		ControlTestUtils.purgeAllAgvs();

		// Ends the purge session so that the fixture is built in a separate session.
		endHibernate();
		// The try/finally makes sure the build session is ended even when a planning step throws
		// BizViolation, while the purge session above has already been ended on its own.
		try {

			// A new session for building the fixture; every entity created below belongs to it.
			startHibernateAtYard1111();

			// Create AGVs
			Che agv1 = ControlTestUtils.initLiftAgvChe(DDVL_AGV_1);
			// Each key is stored right after creation so the holder reflects every entity this
			// method creates.
			testData.setAgv1Gkey(agv1.getCheGkey());
			Che agv2 = ControlTestUtils.initLiftAgvChe(DDVL_AGV_2);
			testData.setAgv2Gkey(agv2.getCheGkey());

			// Create ASC Block (1)
			Che asc1 = ControlTestUtils.initAscBlockAndChe(DDVL_ASC_BLOCK, null, null, DDVL_SIDE_TZ_BLOCK_STRAD, DDVL_ASC_1, false);
			// ASC1 is created together with the ASC block, with the side transfer zone code passed
			// in as well.
			testData.setAsc1Gkey(asc1.getCheGkey());

			// Create UnAssigned ASC
			Che asc2 = ControlTestUtils.initAscChe(DDVL_ASC_2, "UNASSIGNED");
			// ASC2 gets no block of its own here; its work area comes only from the zones added
			// below.
			testData.setAsc2Gkey(asc2.getCheGkey());

			// Create ASC Block
			StackBlock ascBlock = YardTestUtils.findOrCreateStackBlock(DDVL_ASC_BLOCK, YardTestUtils.getDefaultAscBlockFieldChanges());
			// Uses the same DDVL_ASC_BLOCK code given to initAscBlockAndChe above, so the key
			// stored here refers to ASC1's block code.
			testData.setAscBlockGkey(ascBlock.getAbnGkey());

			// Find / Create Cantilever TZ
			FieldChanges cantileverTZBlockFieldChanges = YardTestUtils.getDefaultStraddleTZBlockFieldChanges();
			// The side cantilever TZ turns EXTEND_ASCENDING off, whereas the end straddle TZ below
			// turns it on.
			cantileverTZBlockFieldChanges.setFieldChange(YardField.STKBLK40S_EXTEND_ASCENDING, false);
			StackBlock clTz = YardTestUtils.findOrCreateStackBlock(DDVL_SIDE_TZ_BLOCK_STRAD, cantileverTZBlockFieldChanges);
			FieldChanges cantileverTZSectionChanges = YardTestUtils.getDefaultWheeledTZSectionFieldChanges();
			// Side TZ sections allow EVEN lengths only; the end straddle TZ below allows ODD.
			cantileverTZSectionChanges.setFieldChange(OverridesField.ACNSN_LENGTHS_ALLOWED, SectionLengthsAllowedEnum.EVEN);
			// The same 1, 1, 1, 20 range is reused for ASC2's side TZ zone, so that zone covers
			// exactly the stacks built here.
			YardTestUtils.createOrUpdateSectionsAndStacks(clTz, 1, 1, 1, 20, cantileverTZSectionChanges, true);
			testData.setClTzBlockGkey(clTz.getAbnGkey());


			// Setup zones for UnAssigned ASC
			ControlTestUtils.findOrCreateCheZone(asc2, new BlockRange(clTz, 1, 1, 1, 20, 0, 0));
			// ASC2 also gets a zone over part of the ASC block itself.
			ControlTestUtils.findOrCreateCheZone(asc2, new BlockRange(ascBlock, 2, 20, 1, 8, 0, 0));


			// Strad TZ Block
			FieldChanges straddleTZBlockFieldChanges = YardTestUtils.getDefaultStraddleTZBlockFieldChanges();
			// Same straddle defaults as the side TZ, but with EXTEND_ASCENDING set to true.
			straddleTZBlockFieldChanges.setFieldChange(YardField.STKBLK40S_EXTEND_ASCENDING, true);
			// The straddle TZ block is created at the end transfer zone code.
			StackBlock wsStradTz = YardTestUtils.findOrCreateStackBlock(DDVL_END_TZ_BLOCK_STRAD, straddleTZBlockFieldChanges);
			testData.setWsStradTzBlockGkey(wsStradTz.getAbnGkey());
			// Do a quick purge to make sure this block does not have any units from prior test(s)
			YardTestUtils.purgeUnitsReferencingBins(Arrays.asList(wsStradTz.getAbnGkey()));
			// Section changes start from straddle TZ defaults and override only the allowed
			// lengths.
			FieldChanges straddleTZSectionFieldChanges = YardTestUtils.getDefaultStraddleTZSectionFieldChanges();
			straddleTZSectionFieldChanges.setFieldChange(OverridesField.ACNSN_LENGTHS_ALLOWED, SectionLengthsAllowedEnum.ODD);
			// The 1, 2, 1, 4 range built here is repeated in both ASC zones below, so both ASCs
			// cover every stack of this block.
			YardTestUtils.createOrUpdateSectionsAndStacks(wsStradTz, 1, 2, 1, 4, straddleTZSectionFieldChanges, true);
			// Links the straddle TZ to the ASC block with a ROWHIGH association, making it a
			// transfer zone of that block.
			YardTestUtils.findOrCreateTransferZoneAssociation(ascBlock, wsStradTz, TZBlockAssociationEnum.ROWHIGH);
			// Vessel load, vessel discharge and yard moves are allowed through this TZ.
			YardTestUtils.createOrUpdateMoveKindsAllowed(wsStradTz,
					new WiMoveKindEnum[] {WiMoveKindEnum.VeslLoad, WiMoveKindEnum.VeslDisch, WiMoveKindEnum.YardMove});

			// Setup ASC's assigned zones
			ControlTestUtils.findOrCreateCheZone(asc1, new BlockRange(wsStradTz, 1, 2, 1, 4, 0, 0));
			// Both ASCs share this zone, so either can be chosen for transfers at the straddle TZ.
			ControlTestUtils.findOrCreateCheZone(asc2, new BlockRange(wsStradTz, 1, 2, 1, 4, 0, 0));


			// Wheel TZ Block -- use defaults to create the block, section and stacks
			StackBlock wsWheeledTz = YardTestUtils.findOrCreateStackBlock(DDVL_END_TZ_BLOCK_WHEEL, YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
			// The wheeled TZ keeps all block defaults, with no field overrides.
			testData.setWsWheelTzBlockGkey(wsWheeledTz.getAbnGkey());
			// Do a quick purge to make sure this block does not have any units from prior test(s)
			YardTestUtils.purgeUnitsReferencingBins(Arrays.asList(wsWheeledTz.getAbnGkey()));
			// A 1, 1, 1, 2 range is built, and the same range is used for both ASC zones below.
			YardTestUtils.createOrUpdateSectionsAndStacks(wsWheeledTz, 1, 1, 1, 2, YardTestUtils.getDefaultWheeledTZSectionFieldChanges(), true);
			// The wheeled TZ is also associated with the ASC block as ROWHIGH, so the block has
			// two end transfer zones.
			YardTestUtils.findOrCreateTransferZoneAssociation(ascBlock, wsWheeledTz, TZBlockAssociationEnum.ROWHIGH);
			// The same three move kinds as the straddle TZ are allowed here.
			YardTestUtils.createOrUpdateMoveKindsAllowed(wsWheeledTz
					, new WiMoveKindEnum[] {WiMoveKindEnum.VeslLoad, WiMoveKindEnum.VeslDisch, WiMoveKindEnum.YardMove});

			// ASC's zones
			ControlTestUtils.findOrCreateCheZone(asc1, new BlockRange(wsWheeledTz, 1, 1, 1, 2, 0, 0));
			// As with the straddle TZ, both ASCs share the wheeled TZ zone.
			ControlTestUtils.findOrCreateCheZone(asc2, new BlockRange(wsWheeledTz, 1, 1, 1, 2, 0, 0));

			// QC
			ChePool chePool = ControlTestUtils.findOrCreateChePool("UNASSIGNED");
			// The QC point of work is placed in the UNASSIGNED pool, the same pool code passed for
			// ASC2.
			PointOfWork qcPow = ControlTestUtils.findOrCreatePow(DDVL_QC, chePool);
			// Finds or creates the QC CHE under the same code as its point of work.
			Che qcChe = ControlTestUtils.findOrCreateChe(DDVL_QC, CheKindEnum.QC, chePool, qcPow);
			// Ensures the point of work is tied to the QC CHE, so WIs planned against qcPow
			// resolve to this QC.
			ControlTestUtils.ensureQcPointOfWorkCheId(qcPow, qcChe);

			// Create Units in Container Yard
			// units for the twin loads
			ControlTestUtils.purgeUnit(DDVL_UNIT_1);
			// Each unit is purged by id first so a unit left over from an earlier run cannot block
			// its creation; all five units use the same "2200" argument.
			UnitYardVisit uyv1 = ControlTestUtils.createUnitInYard(DDVL_UNIT_1, "2200", DDVL_UNIT_ASC_POS_1);
			// The unit yard visit key, not the unit itself, is stored.
			testData.setUyv1Gkey(uyv1.getPrimaryKey());
			ControlTestUtils.purgeUnit(DDVL_UNIT_2);
			UnitYardVisit uyv2 = ControlTestUtils.createUnitInYard(DDVL_UNIT_2, "2200", DDVL_UNIT_ASC_POS_2);
			testData.setUyv2Gkey(uyv2.getPrimaryKey());
			// Create WIs for loading the units
			WorkInstruction loadWi1 = ControlTestUtils.planUnitLoad(uyv1, DDVL_CV_ID, DDVL_UNIT_VSL_POS_1, qcPow, true);
			// Both load WIs use the same carrier and QC point of work and go to different vessel
			// slots, which twinUpPlans then requires.
			testData.setLoadWi1Gkey(loadWi1.getPrimaryKey());
			// Second load plan, to vessel slot 2 for the second yard unit.
			WorkInstruction loadWi2 = ControlTestUtils.planUnitLoad(uyv2, DDVL_CV_ID, DDVL_UNIT_VSL_POS_2, qcPow, true);
			testData.setLoadWi2Gkey(loadWi2.getPrimaryKey());
			// flag the load work instructions for the two units created as lift on twin
			ControlTestUtils.twinUpPlans(loadWi1, loadWi2);

			// create units on vessel to be discharged - the next move is ASC, the units are twinned
			ControlTestUtils.purgeUnit(DDVL_UNIT_3);
			// The discharge units sit in the same vessel slots that load WIs 1 and 2 target.
			UnitYardVisit uyv3 = ControlTestUtils.createUnitOnVessel(DDVL_UNIT_3, "2200", DDVL_CV_ID, DDVL_UNIT_VSL_POS_1);
			// Key of the first unit on the vessel.
			testData.setUyv3Gkey(uyv3.getPrimaryKey());
			ControlTestUtils.purgeUnit(DDVL_UNIT_4);
			UnitYardVisit uyv4 = ControlTestUtils.createUnitOnVessel(DDVL_UNIT_4, "2200", DDVL_CV_ID, DDVL_UNIT_VSL_POS_2);
			testData.setUyv4Gkey(uyv4.getPrimaryKey());
			// Discharge targets are the same yard slots where units 1 and 2 currently sit.
			WorkInstruction dischWi1 = ControlTestUtils.planUnitDsch(uyv3, DDVL_UNIT_ASC_POS_1, qcPow,true);
			testData.setDischWi1Gkey(dischWi1.getPrimaryKey());
			// Second discharge plan, to the yard slot of unit 2.
			WorkInstruction dischWi2 = ControlTestUtils.planUnitDsch(uyv4, DDVL_UNIT_ASC_POS_2, qcPow,true);
			testData.setDischWi2Gkey(dischWi2.getPrimaryKey());
			// flag units discharged work instructions for the two units created as lift on twin
			ControlTestUtils.twinUpPlans(dischWi1, dischWi2);

			// Rack status is set to true on all three TZ blocks: wheeled, straddle and side.
			ControlTestUtils.updateTzBlockRackStatus(wsWheeledTz, true);
			ControlTestUtils.updateTzBlockRackStatus(wsStradTz, true);
			ControlTestUtils.updateTzBlockRackStatus(clTz, true);

			//asc last known location to be passed onto Ascs
			LocPosition ascPos1 = LocPosition.createYardPosition(getYrd1111(), DDVL_UNIT_ASC_POS_1, null, EquipBasicLengthEnum.BASIC20, true);
			// Both positions are built as 20-foot basic length in the Yard 1111 yard.
			LocPosition ascPos2 = LocPosition.createYardPosition(getYrd1111(), DDVL_UNIT_ASC_POS_2, null, EquipBasicLengthEnum.BASIC20, true);
			// ASC1 is placed at unit 1's slot and ASC2 at unit 2's, so each ASC starts on top of
			// one of the load units.
			asc1.setCheLastKnownLocPos(ascPos1);
			asc2.setCheLastKnownLocPos(ascPos2);

			// AGVs get their last known positions reset, so they start with no position from an
			// earlier test.
			ControlTestUtils.resetCheLastKnownLocPos(agv1);
			ControlTestUtils.resetCheLastKnownLocPos(agv2);
		} finally {
			// Ends the build session whether setup finished or threw.
			endHibernate();
		}

		// Returns the holder; the entities it names can only be reached by hydrating its keys in a
		// later session.
		return testData;
	}

	/**
	 * Cancels the dispatch first, then rolls back the given WIs for the CHE, then flushes so later
	 * queries in the same session see both changes.
	 */
	protected static void cancelWorkAssignment(WorkAssignment inWorkAssignment, Che inChe, List<WorkInstruction> inWis) throws BizViolation {
		// The cancel reason text and the current time are passed to the dispatcher.
		getControlDispatcher().cancelDispatch(inWorkAssignment, "Order Canceled", new Date());
		// rollBackDispatchedWisIfSafe decides for itself whether to roll back; this helper does
		// not check the outcome.
		getControlManager().rollBackDispatchedWisIfSafe(inChe, inWis);
		HibernateApi.getInstance().flush();
	}
    /**
     * Take inWorkInstructions, which may be the last 2 of a leg or mate set, and create a carry WA and dispatch
     * 2 legs at once . Return the saved Work Assignment.
     * The WA causes dispatch, but will not complete.
     */
    protected static WorkAssignment dispatchCarryWis(List<WorkInstruction> inWorkInstructions, Che inCarryChe) throws BizViolation {
        // set Che to Idle
        inCarryChe.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);

        // The WA purpose is resolved from the first WI only; an empty list throws
        // IndexOutOfBoundsException here.
        WaMovePurposeEnum waPurpose =  new WaMovePurposeResolver().resolveWaMovePurposeForAutomatedChe(inCarryChe, inWorkInstructions.get(0));
        // The WA starts in UNKNOWN status, unlike the predispatch helpers, which use
        // PENDING_DISPATCH.
        WorkAssignment wa = WorkAssignment.create(inCarryChe, WaStatusEnum.UNKNOWN, waPurpose);
        // Each WI is linked and then marked dispatched, in that order, before the job step
        // projection is built.
        for (WorkInstruction wi : inWorkInstructions) {
            // link the WI to the WA manually
            if (inCarryChe.isItv()) {
                // ITV CHEs link through the ITV work assignment field; any other CHE kind goes
                // through the CHE work assignment field.
                wi.updateWiItvWorkAssignment(wa);
            } else {
                wi.updateWiCheWorkAssignment(wa);
            }
            // mark the WI as dispatched to the WA's CHE
            getControlDispatcher().updateWorkInstructionDispatchFields(wi, wa.getWorkassignmentChe(), null);
        }

		// The job step manager is fetched from the bean registry and cast to IJobStepManager.
		IJobStepManager jsm = (IJobStepManager) Roastery.getBean("jobStepManager");

		// The job step projection is revised with WA_DISPATCH at the current time, after all WIs
		// are linked so they are all included.
		jsm.createOrUpdateJobStepProjection(wa, new Date(), JobStepRevisionReasonEnum.WA_DISPATCH);

        // Flushes so the WA, the WI links and the projection are written before the caller queries
        // them.
        HibernateApi.getInstance().flush();

        return wa;
    }

	/**
	 * Take inWorkInstructions, which may be the last 2 of a leg or mate set, and create a carry WA and predispatch
	 * 2 legs at once . Return the saved Work Assignment.
	 * The WA causes dispatch, but will not complete.
	 */
	protected static WorkAssignment predispatchCarryWis(List<WorkInstruction> inWorkInstructions, Che inCarryChe) throws BizViolation {
		// set Che to Idle
		inCarryChe.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);

		// As in dispatchCarryWis, only the first WI decides the purpose, and an empty list fails
		// here.
		WaMovePurposeEnum waPurpose =  new WaMovePurposeResolver().resolveWaMovePurposeForAutomatedChe(inCarryChe, inWorkInstructions.get(0));
		// PENDING_DISPATCH marks this WA as predispatched rather than dispatched.
		WorkAssignment wa = WorkAssignment.create(inCarryChe, WaStatusEnum.PENDING_DISPATCH, waPurpose);
		// Every WI is linked through the ITV field whatever the CHE kind, and no dispatch fields
		// are updated on the WI.
		for (WorkInstruction wi : inWorkInstructions) {
			// link the WI to the WA manually
			wi.updateWiItvWorkAssignment(wa);
		}

		// Same job step manager lookup as in dispatchCarryWis.
		IJobStepManager jsm = (IJobStepManager) Roastery.getBean("jobStepManager");

		// The projection is revised with reason WA_PREDISPATCH, timed now.
		jsm.createOrUpdateJobStepProjection(wa, new Date(), JobStepRevisionReasonEnum.WA_PREDISPATCH);

		// Flushes the predispatched WA and links for later queries.
		HibernateApi.getInstance().flush();

		return wa;
	}


	/**
	 * Take inWorkInstructions, which may be the last 2 of a leg or mate set, and create a carry WA and predispatch
	 * 2 legs at once, using inJspDate for the job step projection. Return the saved Work Assignment.
	 * The WA causes dispatch, but will not complete.
	 */
	protected static WorkAssignment predispatchCarryWisWithJspDate(List<WorkInstruction> inWorkInstructions, Che inCarryChe, Date inJspDate) throws BizViolation {
		// set Che to Idle
		inCarryChe.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);

		// Same purpose resolution from the first WI as the other carry helpers.
		WaMovePurposeEnum waPurpose =  new WaMovePurposeResolver().resolveWaMovePurposeForAutomatedChe(inCarryChe, inWorkInstructions.get(0));
		// As in predispatchCarryWis, the WA is created as PENDING_DISPATCH.
		WorkAssignment wa = WorkAssignment.create(inCarryChe, WaStatusEnum.PENDING_DISPATCH, waPurpose);
		// WIs are linked through the ITV field only, without updating dispatch fields.
		for (WorkInstruction wi : inWorkInstructions) {
			// link the WI to the WA manually
			wi.updateWiItvWorkAssignment(wa);
		}

		// Same job step manager lookup.
		IJobStepManager jsm = (IJobStepManager) Roastery.getBean("jobStepManager");

		// Differs from predispatchCarryWis only here: the projection is timed at inJspDate instead
		// of the current time.
		jsm.createOrUpdateJobStepProjection(wa, inJspDate, JobStepRevisionReasonEnum.WA_PREDISPATCH);

		// Flushes so the projection at the given date is visible to later queries.
		HibernateApi.getInstance().flush();

		// Returns the pending WA.
		return wa;
	}

    /**
     * Dispatch a fetch WI to the CHE with a TRANSFER_OUT work assignment. Just dispatch and don't complete.
     */
    protected static WorkAssignment dispatchFetchWi(WorkInstruction inWorkInstruction, Che inFetchChe) {
        // set Che to Idle
        inFetchChe.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
        // The purpose is fixed to TRANSFER_OUT instead of being resolved from the WI, and the
        // status is UNKNOWN.
        WorkAssignment wa = WorkAssignment.create(inFetchChe, WaStatusEnum.UNKNOWN, WaMovePurposeEnum.TRANSFER_OUT);
        // link the WI to the WA manually
        inWorkInstruction.updateWiCheWorkAssignment(wa);
        // mark the WI as dispatched to the WA's CHE
        getControlDispatcher().updateWorkInstructionDispatchFields(inWorkInstruction, wa.getWorkassignmentChe(), null);
        // Flushes the WA, the WI link and the dispatch fields together.
        HibernateApi.getInstance().flush();
        return wa;
        }

	/**
	 * Predispatch a fetch WI to the CHE with a pending TRANSFER_OUT work assignment. Don't dispatch or complete.
	 */
	protected static WorkAssignment preDispatchFetchWi(WorkInstruction inWorkInstruction, Che inFetchChe) {
		// set Che to Idle
		inFetchChe.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
		// Same fixed TRANSFER_OUT purpose, but PENDING_DISPATCH status.
		WorkAssignment wa = WorkAssignment.create(inFetchChe, WaStatusEnum.PENDING_DISPATCH, WaMovePurposeEnum.TRANSFER_OUT);

		// link the WI to the WA manually
		inWorkInstruction.updateWiCheWorkAssignment(wa);

		// Only the link is flushed; the WI's dispatch fields are not updated by this helper.
		HibernateApi.getInstance().flush();
		return wa;
	}


    /**
     * Simulate the AGV and ASC events of an ASC to AGV transfer at the given transfer position.
     */
    protected void completeAscToAgvTransfer(WorkAssignment inAscWorkAssignment, WorkAssignment inItvWorkAssignment, LocPosition inTransferPosition) throws BizViolation {

        // The thread's user context is needed to wrap the transfer position as an EciPosition for
        // the task events.
        UserContext userContext = ContextHelper.getThreadUserContext();
        // The AGV arrival at the ASC to load is sent first, stamped with the current time.
        _agvTasks.processAhtAtAscToLoad(inItvWorkAssignment, new EciPosition(userContext,inTransferPosition), ArgoUtils.timeNow());
        // One timestamp is taken and shared by every ASC event and by the final AGV loaded event.
        Date commandsUpdatedTime = ArgoUtils.timeNow();
        // The ASC lift event passes null for both optional arguments.
        _ascTasks.processAscContainerLifted(inAscWorkAssignment, null, null, commandsUpdatedTime);
        // Flushes after the lift so the landing event works on the lifted state.
        HibernateApi.getInstance().flush();
        // The ASC lands the container at the same transfer position the AGV arrived at.
        _ascTasks.processAscContainerLanded(inAscWorkAssignment, new EciPosition(userContext,inTransferPosition), commandsUpdatedTime);
        // The ASC order is completed right after landing, with the same timestamp.
        _ascTasks.processAscOrderCompleted(inAscWorkAssignment, commandsUpdatedTime);
        // Flushes the ASC side before the AGV is told it is loaded.
        HibernateApi.getInstance().flush();
        // The AGV loaded event comes last, after the ASC order is complete.
        _agvTasks.processAhtLoadedAtAsc(inItvWorkAssignment, commandsUpdatedTime);
        // Flushes the AGV state change.
        HibernateApi.getInstance().flush();
    }

    /**
     * Simulate the AGV arriving at the ASC to unload.
     */
    protected void completeAgvArriveAtAscToUnload(WorkAssignment inItvWorkAssignment) throws BizViolation {

        // The arrival is sent with no position and the current time.
        _agvTasks.processAhtAtAscToUnload(inItvWorkAssignment, null, ArgoUtils.timeNow());
        HibernateApi.getInstance().flush();
    }

    /**
     * The unload event is sent first, and then every WI of the WA is forced to COMPLETE.
     */
    protected void completeAgvUnloadedAtAsc(WorkAssignment inItvWorkAssignment) throws BizViolation {
        // simulate the AGV being unloaded at the ASC and complete its WIs

        _agvTasks.processAhtUnloadedAtAsc(inItvWorkAssignment, ArgoUtils.timeNow(), null, null, null );
        // The WIs are listed after the unload event has been processed, so they reflect its
        // result.
        List<WorkInstruction> wis = ControlUtils.listWisForWa(inItvWorkAssignment);
        for (WorkInstruction wi : wis) {
            // The move stage is set directly, without going through task handling.
            wi.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
        }
        // Flushes the completed move stages.
        HibernateApi.getInstance().flush();
    }



    /**
     * Extends the base holder with keys for a third, non-twin discharge unit and its WI.
     */
    protected static class DispatchValidatorTestDataWithThirdDisch extends DispatchValidatorTestData {

        /**
         * Only the sixteen gkey fields are copied from the base holder; the validator fields and
         * the context are not, and the constructor chain goes through the no-arg super
         * constructor.
         */
        protected DispatchValidatorTestDataWithThirdDisch (DispatchValidatorTestData inTestData) {
            setAgv1Gkey(inTestData.getAgv1Gkey());
            setAgv2Gkey(inTestData.getAgv2Gkey());

            setAsc1Gkey(inTestData.getAsc1Gkey());
            setAsc2Gkey(inTestData.getAsc2Gkey());

            setDischWi1Gkey(inTestData.getDischWi1Gkey());
            setDischWi2Gkey(inTestData.getDischWi2Gkey());

            setLoadWi1Gkey(inTestData.getLoadWi1Gkey());
            setLoadWi2Gkey(inTestData.getLoadWi2Gkey());

            setUyv1Gkey(inTestData.getUyv1Gkey());
            setUyv2Gkey(inTestData.getUyv2Gkey());
            setUyv3Gkey(inTestData.getUyv3Gkey());
            setUyv4Gkey(inTestData.getUyv4Gkey());

            setAscBlockGkey(inTestData.getAscBlockGkey());
            setClTzBlockGkey(inTestData.getClTzBlockGkey());
            setWsStradTzBlockGkey(inTestData.getWsStradTzBlockGkey());
            setWsWheelTzBlockGkey(inTestData.getWsWheelTzBlockGkey());
        }

        /**
         * Key of the fifth unit's yard visit, set by
         * setupDoubleDeckingValidationTestDataWithThirdDischarge.
         */
        public Serializable getUyv5Gkey() {
            return _uyv5Gkey;
        }

        public void setUyv5Gkey(Serializable inUyv5Gkey) {
            _uyv5Gkey = inUyv5Gkey;
        }

        /**
         * Key of the third discharge WI.
         */
        public Serializable getDischWi3Gkey() {
            return _dischWi3Gkey;
        }

        public void setDischWi3Gkey(Serializable inDischWi3Gkey) {
            _dischWi3Gkey = inDischWi3Gkey;
        }

        /**
         * These two fields stay null until the third discharge setup fills them.
         */
        protected Serializable _uyv5Gkey;
        protected Serializable _dischWi3Gkey;
    }

    /**
     * Fails the test if inViolation is null, then returns true if the head or any chained
     * violation carries inErrorKey and false otherwise; for a chain A, B, C with the key on C, the
     * head check misses, and the loop steps to B, then C, and returns true.
     */
    protected static boolean assertSpecificError(BizViolation inViolation, PropertyKey inErrorKey) {
        assertViolation(inViolation);
        if (inErrorKey.equals(inViolation.getMessageKey())) {
            return true;
        }
        // Walks the chain through getNextViolation until it reaches the end.
        BizViolation violationChain = inViolation;
        while (violationChain.getNextViolation() != null) {
            violationChain = violationChain.getNextViolation();
            if (inErrorKey.equals(violationChain.getMessageKey())) {
                return true;
            }
        }
        return false;
    }

	/**
	 * Returns false at once for an empty collector; otherwise it checks each BizViolation message
	 * and its chain in turn, skips messages of other types, and stops at the first match.
	 */
	protected static boolean assertSpecificError(MessageCollector inMc, PropertyKey inErrorKey) {
		boolean found = false;
		if (!inMc.containsMessage()) {
			return found;
		}
		for (Object message : inMc.getMessages()) {
			if (message instanceof BizViolation) {
				// Each BizViolation checked is also logged by assertViolation, so the log shows
				// the violations up to the first match.
				if (assertSpecificError((BizViolation) message, inErrorKey)) {
					found = true;
					break;
				}
			}
		}
		return found;
	}



	/**
	 * Builds the full base fixture first, which ends its own sessions, copies its keys into the
	 * subclass holder, and only then opens a new session to add the fifth unit.
	 */
	protected  DispatchValidatorTestDataWithThirdDisch setupDoubleDeckingValidationTestDataWithThirdDischarge() throws BizViolation {
        DispatchValidatorTestDataWithThirdDisch testData =
                new DispatchValidatorTestDataWithThirdDisch(setupDoubleDeckingValidationTestData());

        // create third unit on the vessel
        try {

            // A new session is needed because the base setup has already ended its own.
            startHibernateAtYard1111();

            // this unit is for a non twin lift
            ControlTestUtils.purgeUnit(DDVL_UNIT_5);
            // The fifth unit goes to vessel slot 3, which no other unit uses.
            UnitYardVisit uyv5 = ControlTestUtils.createUnitOnVessel(DDVL_UNIT_5, "2200", DDVL_CV_ID, DDVL_UNIT_VSL_POS_3);
            testData.setUyv5Gkey(uyv5.getPrimaryKey());
            // Same pool and QC codes as the base setup, so these calls refer to the QC point of
            // work set up there.
            ChePool chePool = ControlTestUtils.findOrCreateChePool("UNASSIGNED");
            PointOfWork qcPow = ControlTestUtils.findOrCreatePow(DDVL_QC, chePool);
            // DDVL_UNIT_ASC_POS_5 holds the same string as DDVL_UNIT_ASC_POS_1, so this discharge
            // targets the same yard slot as the first discharge.
            WorkInstruction dischWi3 = ControlTestUtils.planUnitDsch(uyv5, DDVL_UNIT_ASC_POS_5, qcPow, true);
            testData.setDischWi3Gkey(dischWi3.getPrimaryKey());
        } finally {
            // Ends the session even if planning fails.
            endHibernate();
        }
        return testData;
    }


	/**
	 * Gkeys are passed as strings via String.valueOf, so a null key becomes the text "null";
	 * problems come back in the returned collector instead of being thrown.
	 */
	protected MessageCollector manualDispatch(Serializable inCheGkey, Serializable inWiGkey) {
		MessageCollector mc = MessageCollectorFactory.createMessageCollector();
		// Runs under the test user context at Yard 1111 and passes null for the last argument.
		getControlBizFacade().manualDispatch(getTestUserContextAtYrd1111(),
				mc,
				String.valueOf(inCheGkey),
				String.valueOf(inWiGkey),
				null);
		return mc;
	}

    protected static void assertViolation(BizViolation inViolation) {
		// Fails the test on null; otherwise it logs the violation message at info level.
		assertNotNull(inViolation);
		LOGGER.info("Dispatch violation found:" + inViolation.getMessage());
	}

	protected static void assertNoViolation(BizViolation inViolation){
		// The message is built before the check; the null branch only keeps the concatenation from
		// dereferencing a null violation.
		assertNull("Unexpected violation found: " + (inViolation!=null?inViolation.getMessage():"null"), inViolation);
	}

	/**
	 * Reads the model from the file, writes it to the database, and runs the scheduler on the
	 * block key that the write returns, which is cast to Long.
	 */
	protected static Long writeDataAndRunScheduler(@NotNull String inFilePath, @NotNull BaseAscDataTestCase inDataTestCase) throws  Exception{
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(inFilePath);
		// The scheduler depends on the block created by this write, so the order cannot be
		// swapped.
		Long blockGkey = (Long) inDataTestCase.writeModelToDatabase(excelModel);
		inDataTestCase.runAscidScheduler(blockGkey);
		return blockGkey;
	}

	/**
	 * The bin model is switched before automation features and event distribution are turned off,
	 * and then ASC moves and test blocks are cleared before logging is raised.
	 */
	protected BaseAscDataTestCase getAndInitializeBaseAscDataTestCase() throws  BizViolation{
		BaseAscDataTestCase dataTestCase = new BaseAscDataTestCase("");
		changeModelForYard1111(dataTestCase.getBinModelCode());
		AutomationTestUtils.disableAutomationFeatures();
		EventBusTestUtils.setEventDistribution(false);
		dataTestCase.deleteAllAscMoves();
		dataTestCase.purgeTestBlocks();
		AscTestUtils.setLogsMoreVerbose();
		// Debug logging is raised for the job step manager package and, separately, for
		// AscJobStepEstimator.
		LogUtils.setLogLevel("com.talbero.control.business.jsm", Level.DEBUG);
		LogUtils.setLogLevel("com.talbero.control.business.jsm.AscJobStepEstimator", Level.DEBUG);
		return dataTestCase;
	}

	/**
	 * Unlike the other context-based runners, this one builds a fresh CompositeValidatorContext on
	 * each call instead of reusing the shared field.
	 */
	protected BizViolation runTransferTypeConflictValidator(Che inChe, Serializable inWiGkey, Serializable inWaGkey){
		// Both entities are hydrated from their keys, so a session must already be open.
		WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
		WorkAssignment wa = WorkAssignment.hydrate(inWaGkey);
		return _transferTypeConflictValidator.validateDispatch(new CompositeValidatorContext(), inChe, wi, wa);
	}

    /**
     * Delegates to runDispatchValidator with the unladen validator and the given WA key.
     */
    protected BizViolation runUnladenDispatchValidator(Long inCheGkey, Long inWaGkey, Long inWiGkey) {
        return runDispatchValidator(_unladenDispatchValidator, inCheGkey, inWaGkey, inWiGkey);
    }

	/**
	 * The CHE is not checked for null; the WA is optional, and the WI must exist or the test
	 * fails.
	 */
	protected BizViolation runTransferClaimValidator(Long inCheGkey, Long inWaGkey, Long inWiGkey) {
		Che che = (Che)HibernateApi.getInstance().get(Che.class, inCheGkey);
		WorkAssignment workAssignment = null;
		if (inWaGkey !=null) {
			workAssignment = (WorkAssignment)HibernateApi.getInstance().get(WorkAssignment.class, inWaGkey);
			assertNotNull(workAssignment);
		}

		WorkInstruction workInstruction = (WorkInstruction)HibernateApi.getInstance().get(WorkInstruction.class, inWiGkey);
		assertNotNull(workInstruction);

		// The context is created once and reused, so state the validator stores in it carries over
		// to later runs on this instance.
		if (_compositeValidatorContext == null){
			_compositeValidatorContext = new CompositeValidatorContext();
		}
		// Runs the transfer claim validator with the shared context.
		return _transferClaimValidator.validateDispatch(_compositeValidatorContext, che, workInstruction, workAssignment);
	}

	/**
	 * Takes the WA as an object rather than a key, so the caller supplies any WA, including null.
	 */
	protected BizViolation runChePrecedenceValidator(Long inCheGkey, Long inWiGkey, WorkAssignment inWorkAssignment) {
		Che che = (Che)HibernateApi.getInstance().get(Che.class, inCheGkey);

		WorkInstruction workInstruction = (WorkInstruction)HibernateApi.getInstance().get(WorkInstruction.class, inWiGkey);
		assertNotNull(workInstruction);

		// Shares the same lazily created context with the other context-based runners.
		if (_compositeValidatorContext == null){
			_compositeValidatorContext = new CompositeValidatorContext();
		}
		// Runs the CHE precedence validator with the shared context.
		return _chePrecedenceValidator.validateDispatch(_compositeValidatorContext, che, workInstruction, inWorkAssignment);
	}

    /**
     * Delegates to runDispatchValidator with the laden validator.
     */
    protected BizViolation runLadenDispatchValidator(Long inCheGkey, Long inWaGkey, Long inWiGkey) {
        return runDispatchValidator(_ladenDispatchValidator, inCheGkey, inWaGkey, inWiGkey);
    }

    /**
     * Static and context-free: it loads the entities by key, wraps them as facts and calls the
     * two-argument validateDispatch; a null WA key leaves the WA null inside the WI fact.
     */
    protected static BizViolation runDispatchValidator(DispatchValidatorImpl inValidator, Long inCheGkey, Long inWaGkey, Long inWiGkey) {
        Che che = (Che)HibernateApi.getInstance().get(Che.class, inCheGkey);
        WorkAssignment workAssignment = null;
        if (inWaGkey !=null) {
            workAssignment = (WorkAssignment)HibernateApi.getInstance().get(WorkAssignment.class, inWaGkey);
            assertNotNull(workAssignment);
        }

        WorkInstruction workInstruction = (WorkInstruction)HibernateApi.getInstance().get(WorkInstruction.class, inWiGkey);
        assertNotNull(workInstruction);
        // The CHE fact wraps the loaded CHE, and the WI fact pairs the WI with the WA, which may
        // be null.
        ICheFact cheFact = new CheFact(che);
        IWorkInstructionFact wiFact = new WorkInstructionFact(workInstruction, workAssignment);

        return inValidator.validateDispatch(cheFact, wiFact);
    }

    /**
     * Like the runners above, it reuses or lazily creates the shared context, but takes entities
     * directly instead of keys.
     */
    protected BizViolation runDispatchValidatorWithContext(DispatchValidatorImpl inValidator, Che inChe, WorkInstruction inWi, WorkAssignment inWa) {

		if (_compositeValidatorContext == null){
			_compositeValidatorContext = new CompositeValidatorContext();
		}
		return inValidator.validateDispatch(_compositeValidatorContext, inChe, inWi, inWa);
    }


    /**
     * The WA is reloaded by key into the current session before its status is advanced from
     * inExpectedStatus to inNewStatus; reassigning the parameter does not change the caller's
     * reference.
     */
    protected static void advanceWaStatus(WorkAssignment inWa, WaStatusEnum inExpectedStatus, WaStatusEnum inNewStatus) throws BizViolation {
        inWa = WorkAssignment.hydrate(inWa.getPrimaryKey());
        ControlTestUtils.getControlManager().advanceWorkAssignmentStatus(inWa, inExpectedStatus, inNewStatus);
    }

    /**
     * Run the validator on the given facts within its own hibernate session at Yard 1111.
     */
    protected BizViolation validateDispatch(@NotNull DispatchValidatorImpl inValidator, ICheFact inCheFact, IWorkInstructionFact inWorkInstructionFact) {
        // Opens a session per call, so the facts passed in are used in a session of their own.
        startHibernateAtYard1111();
        BizViolation bv = inValidator.validateDispatch(inCheFact, inWorkInstructionFact);
        // A violation is only logged at debug level here; asserting on it is left to the caller.
        if (bv != null) {
            LOGGER.debug(bv.getLocalizedMessage());
        }
        // Ends the session before returning the violation.
        endHibernate();

        return bv;
    }

    /**
     * Passes when the unladen validator returns no violation.
     */
    protected void validateUnladenDispatchSuccess(ICheFact inCheFact, IWorkInstructionFact inWorkInstructionFact) {
        assertNull(validateDispatch(_unladenDispatchValidator, inCheFact, inWorkInstructionFact));
    }

    /**
     * Opens its own session because runDispatchValidator hydrates by key, and it passes a null WA
     * key.
     */
    protected void validateUnladenDispatchSuccess(Long inCheGkey, Long inWiGkey) {
        startHibernateAtYard1111();
        assertNull(runDispatchValidator(_unladenDispatchValidator, inCheGkey, null, inWiGkey));
        endHibernate();
    }

    protected void validateUnladenDispatchFailure(Long inCheGkey, Long inWiGkey) {
        startHibernateAtYard1111();
        // Fails the test if the unladen validator returns no violation for these keys.
        assertNotNull("Expected a biz violation, but ", runDispatchValidator(_unladenDispatchValidator, inCheGkey, null, inWiGkey));
        endHibernate();
    }

    /**
     * Fact-based counterpart to the key-based failure check above.
     */
    protected void validateUnladenDispatchFailure(ICheFact inCheFact, IWorkInstructionFact inWorkInstructionFact) {
        assertNotNull("Expected a biz violation, but ", validateDispatch(_unladenDispatchValidator, inCheFact, inWorkInstructionFact));
    }

    /**
     * Checks for an unladen failure with a given top-level message key.
     */
    protected void validateUnladenDispatchSpecificFailure(ICheFact inCheFact, IWorkInstructionFact inWorkInstructionFact, PropertyKey inPropertyKey) {
        validateDispatchSpecificFailure(_unladenDispatchValidator, inCheFact, inWorkInstructionFact, inPropertyKey);
    }

    /**
     * Passes when the laden validator returns no violation.
     */
    protected void validateLadenDispatchSuccess(ICheFact inCheFact, IWorkInstructionFact inWorkInstructionFact) {
        assertNull(validateDispatch(_ladenDispatchValidator, inCheFact, inWorkInstructionFact));
    }

    /**
     * Fails the test unless the laden validator returns a violation.
     */
    protected void validateLadenDispatchFailure(ICheFact inCheFact, IWorkInstructionFact inWorkInstructionFact) {
        assertNotNull(validateDispatch(_ladenDispatchValidator, inCheFact, inWorkInstructionFact));
    }

    /**
     * Checks for a laden failure with a given top-level message key.
     */
    protected void validateLadenDispatchSpecificFailure(ICheFact inCheFact, IWorkInstructionFact inWorkInstructionFact, PropertyKey inPropertyKey) {
        validateDispatchSpecificFailure(_ladenDispatchValidator, inCheFact, inWorkInstructionFact, inPropertyKey);
    }

    protected void validateDispatchSpecificFailure(DispatchValidatorImpl inValidator, ICheFact inCheFact, IWorkInstructionFact inWorkInstructionFact, PropertyKey inPropertyKey) {
        BizViolation bv = validateDispatch(inValidator, inCheFact, inWorkInstructionFact);
        // The result is logged before the assertions, so even a null result shows up in the log.
        LOGGER.warn("Expected a BV. Got: " + bv);
        assertNotNull("Expecting a BizViolation, but found ", bv);
        // Only the top-level message key is compared; unlike assertSpecificError, chained
        // violations are not searched.
        assertTrue("Unexpected validation failure. Expecting: " + inPropertyKey + ". Received: " + bv.getMessageKey(), inPropertyKey.equals(bv.getMessageKey()));
    }

    /**
     * Finds the TZ block by code and its section at inRowIndex, failing the test if either is
     * missing, then sets up a rack on every stack the section owns.
     */
    protected static void setupRacksInSection(String inTzBlockCode, long inRowIndex) {
        StackBlock tzBlock = StackBlock.findStackBlock(inTzBlockCode);
        assertNotNull(tzBlock);
        YardSection rackSection = YardSection.findYardSectionFromBlockAndRowIndex(tzBlock, inRowIndex);
        assertNotNull(rackSection);
        // Stack keys are fetched first and each stack is hydrated one at a time.
        Serializable[] stackGKeys = YardStack.findAllYardStacksOwnedBySection(rackSection.getAbnGkey());
        for (Serializable stackGKey : stackGKeys) {
            YardStack stack = YardStack.hydrate(stackGKey);
            ControlTestUtils.setupRackForBin(stack);
        }
    }


	/**
	 * Plain accessors for the fixture keys, which setup and the subclass constructor use to pass
	 * keys between instances.
	 */
	public Serializable getAgv1Gkey() {
		return _agv1Gkey;
	}

	public void setAgv1Gkey(Serializable inAgv1Gkey) {
		_agv1Gkey = inAgv1Gkey;
	}

	public Serializable getAgv2Gkey() {
		return _agv2Gkey;
	}

	public void setAgv2Gkey(Serializable inAgv2Gkey) {
		_agv2Gkey = inAgv2Gkey;
	}

	public Serializable getAsc1Gkey() {
		return _asc1Gkey;
	}

	public void setAsc1Gkey(Serializable inAsc1Gkey) {
		_asc1Gkey = inAsc1Gkey;
	}

	public Serializable getAsc2Gkey() {
		return _asc2Gkey;
	}

	public void setAsc2Gkey(Serializable inAsc2Gkey) {
		_asc2Gkey = inAsc2Gkey;
	}

	public Serializable getAscBlockGkey() {
		return _ascBlockGkey;
	}

	public void setAscBlockGkey(Serializable inAscBlockGkey) {
		_ascBlockGkey = inAscBlockGkey;
	}

	public Serializable getClTzBlockGkey() {
		return _clTzBlockGkey;
	}

	public void setClTzBlockGkey(Serializable inClTzBlockGkey) {
		_clTzBlockGkey = inClTzBlockGkey;
	}

	public Serializable getWsStradTzBlockGkey() {
		return _wsStradTzBlockGkey;
	}

	public void setWsStradTzBlockGkey(Serializable inWsStradTzBlockGkey) {
		_wsStradTzBlockGkey = inWsStradTzBlockGkey;
	}

	public Serializable getWsWheelTzBlockGkey() {
		return _wsWheelTzBlockGkey;
	}

	public void setWsWheelTzBlockGkey(Serializable inWsWheelTzBlockGkey) {
		_wsWheelTzBlockGkey = inWsWheelTzBlockGkey;
	}

	public Serializable getUyv1Gkey() {
		return _uyv1Gkey;
	}

	public void setUyv1Gkey(Serializable inUyv1Gkey) {
		_uyv1Gkey = inUyv1Gkey;
	}

	public Serializable getUyv2Gkey() {
		return _uyv2Gkey;
	}

	public void setUyv2Gkey(Serializable inUyv2Gkey) {
		_uyv2Gkey = inUyv2Gkey;
	}

	public Serializable getLoadWi1Gkey() {
		return _loadWi1Gkey;
	}

	public void setLoadWi1Gkey(Serializable inLoadWi1Gkey) {
		_loadWi1Gkey = inLoadWi1Gkey;
	}

	public Serializable getLoadWi2Gkey() {
		return _loadWi2Gkey;
	}

	public void setLoadWi2Gkey(Serializable inLoadWi2Gkey) {
		_loadWi2Gkey = inLoadWi2Gkey;
	}

	public Serializable getUyv3Gkey() {
		return _uyv3Gkey;
	}

	public void setUyv3Gkey(Serializable inUyv3Gkey) {
		_uyv3Gkey = inUyv3Gkey;
	}

	public Serializable getUyv4Gkey() {
		return _uyv4Gkey;
	}

	public void setUyv4Gkey(Serializable inUyv4Gkey) {
		_uyv4Gkey = inUyv4Gkey;
	}

	public Serializable getDischWi1Gkey() {
		return _dischWi1Gkey;
	}

	public void setDischWi1Gkey(Serializable inDischWi1Gkey) {
		_dischWi1Gkey = inDischWi1Gkey;
	}

	public Serializable getDischWi2Gkey() {
		return _dischWi2Gkey;
	}

	public void setDischWi2Gkey(Serializable inDischWi2Gkey) {
		_dischWi2Gkey = inDischWi2Gkey;
	}

	/**
	 * Fixture keys filled by setupDoubleDeckingValidationTestData; they stay null on any instance
	 * that setup did not return.
	 */
	private Serializable _agv1Gkey;
	private Serializable _agv2Gkey;
	private Serializable _asc1Gkey;
	private Serializable _asc2Gkey;
	private Serializable _ascBlockGkey;
	private Serializable _clTzBlockGkey;
	private Serializable _wsStradTzBlockGkey;
	private Serializable _wsWheelTzBlockGkey;
	private Serializable _uyv1Gkey;
	private Serializable _uyv2Gkey;
	private Serializable _loadWi1Gkey;
	private Serializable _loadWi2Gkey;
	private Serializable _uyv3Gkey;
	private Serializable _uyv4Gkey;
	private Serializable _dischWi1Gkey;
	private Serializable _dischWi2Gkey;
	/**
	 * The validator fields are not assigned in the code shown here, so they stay null until
	 * something else sets them before the run helpers use them.
	 */
	protected IDispatchValidator _transferTypeConflictValidator;
	protected DispatchValidatorImpl _unladenDispatchValidator;
	protected IDispatchValidator _transferClaimValidator;
	protected IDispatchValidator _chePrecedenceValidator;
	protected DispatchValidatorImpl _ladenDispatchValidator;
	/**
	 * Shared across the context-based runners; it is null until the first such run creates it.
	 */
	protected CompositeValidatorContext _compositeValidatorContext;


    /**
     * Task handlers used by the transfer helpers; they are created once per instance.
     */
    protected final AscTasks _ascTasks = new AscTasks();
    protected final AgvTasks _agvTasks = new AgvTasks();




    /**
     * Passed to changeModelForYard1111 as the yard model code.
     */
    protected static final String DDVL_YARD = "56573";
    protected static final String DDVL_CV_ID = "CLAD01";
    protected static final String DDVL_QC  = "DDVLQC";
    protected static final String DDVL_ASC_BLOCK = "ADDVL";
    protected static final String DDVL_END_TZ_BLOCK_STRAD = "SDDVL";
    protected static final String DDVL_END_TZ_BLOCK_WHEEL = "WDDVL";
    protected static final String DDVL_SIDE_TZ_BLOCK_STRAD = "CDDVL";
    protected static final String DDVL_UNIT_1 ="DDVL0000001";
    protected static final String DDVL_UNIT_2 ="DDVL0000002";
    protected static final String DDVL_UNIT_3 ="DDVL0000003";
    protected static final String DDVL_UNIT_4 ="DDVL0000004";
    protected static final String DDVL_UNIT_5 ="DDVL0000005";
    /**
     * Yard slots for the twin load units, which are also the discharge targets for units 3 and 4
     * and the starting positions of ASC1 and ASC2.
     */
    protected static final String DDVL_UNIT_ASC_POS_1 = "AD0251.1";
    protected static final String DDVL_UNIT_ASC_POS_2 = "AD0271.1";
    protected static final String DDVL_UNIT_ASC_POS_3 = "AD0231.1";
    /**
     * Same string as DDVL_UNIT_ASC_POS_1.
     */
    protected static final String DDVL_UNIT_ASC_POS_5 = "AD0251.1";
    /**
     * Vessel slots 1 and 2 hold the discharge units and receive the load units; slot 3 is used
     * only by the fifth unit.
     */
    protected static final String DDVL_UNIT_VSL_POS_1 = "010282";
    protected static final String DDVL_UNIT_VSL_POS_2 = "030282";
    protected static final String DDVL_UNIT_VSL_POS_3 = "050282";
    /**
     * Positions in the transfer zones, provided for the tests that use this class.
     */
    protected static final String DDVL_UNIT_STRAD_TZ_POS_1 = "S001001.1";
    protected static final String DDVL_UNIT_STRAD_TZ_POS_2 = "S001003.1";
    protected static final String DDVL_UNIT_STRAD_TZ_POS_3 = "S001005.1";
    protected static final String DDVL_UNIT_WHEEL_TZ_POS_1 = "WD0011.1";
    protected static final String DDVL_UNIT_WHEEL_TZ_POS_2 = "WD0012.1";

    protected static final String DDVL_UNIT_SIDE_TZ_POS_1 = "C0011.1";
    protected static final String DDVL_UNIT_SIDE_TZ_POS_2 = "C0012.1";
    protected static final String DDVL_UNIT_SIDE_TZ_POS_3 = "C0013.1";
    protected static final String DDVL_UNIT_SIDE_TZ_POS_4 = "C0019.1";

    /**
     * CHE ids created by setup; the two ASCs and two AGVs are purged by kind before being created
     * again.
     */
    protected static final String DDVL_ASC_1 = "DASC1";
    protected static final String DDVL_ASC_2 = "DASC2";
    protected static final String DDVL_AGV_1 = "DAGV1";
    protected static final String DDVL_AGV_2 = "DAGV2";
    /**
     * Shared logger used for violation messages by the assertion and validation helpers.
     */
    protected static final Logger LOGGER = Logger.getLogger(DispatchValidatorTestData.class);

}
