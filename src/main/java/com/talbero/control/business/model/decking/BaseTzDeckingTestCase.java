/*
 * Builds the yard fixtures, containers, work instructions, work assignments and timing records
 * that TZ decking tests run against, and drives the TZ decker either directly or through test
 * dispatchers. setUp does one-time yard and vessel setup behind the isSetupInvoked hook and caches
 * the vessel visit and QC che keys in static fields. Before every test it purges moves and AHTs.
 * The populate and arrange helpers place stowed containers at fixed TZ and ASC block stacks and
 * plan outbound AGV/ASC and inbound ASC moves, either in one session committed with endHibernate
 * and startHibernateAtYard1111, or in separate PersistenceTemplate transactions that pass only
 * keys through instance fields. findOrCreateTransferWorkInstructionDirectInvokerCall runs a
 * TestTzDeckerInvoker and turns its SlotChoiceCompletionEvent into transfer work instructions,
 * while TestControlDispatcher and the mock control managers replace yard path checks, dispatch
 * validations or decking refinement choices.
 */
package com.talbero.control.business.model.decking;

import com.google.common.base.Preconditions;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ArgoRefField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheLiftOperationalStatusEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.EquipIsoGroupEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.JobStepProjectionRelationTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.reference.EquipType;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.CheZone;
import com.talbero.argo.business.xps.model.EcEvent;
import com.talbero.argo.business.xps.model.MoveKindAllowed;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.BaseMockEciControlTestCase;
import com.talbero.control.ControlConfig;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.control.business.TransferZoneWorkInstructionProvider;
import com.talbero.control.business.TwinRelativeDoorDirections;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.atoms.TransferTimeHistoryTypeEnum;
import com.talbero.control.business.dispatch.ControlDispatcherPea;
import com.talbero.control.business.model.ControlManagerPea;
import com.talbero.control.business.model.TransferTimeHistory;
import com.talbero.control.business.model.TzStatisticCalculator;
import com.talbero.control.business.taskhandlers.agv.AgvTasks;
import com.talbero.control.eci.api.EciPosType;
import com.talbero.control.eci.autodb.AutoDbEciPositionAdapter;
import com.talbero.control.portal.dispatch.CheAssignment;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.control.portal.dispatch.TransferZoneRedeckingPreference;
import com.talbero.extension.business.Extension;
import com.talbero.extension.portal.ExtensionServiceDataAccessor;
import com.talbero.external.framework.AbstractExtensionCallback;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.CarryPositionEnum;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.optimization.portal.queueing.QueueJob;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.optimization.portal.queueing.QueueTimeWindow;
import com.talbero.optimization.portal.solver.IProblemSolverClient;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.spatial.BinField;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinType;
import com.talbero.spatial.business.model.block.AbstractBlock;
import com.talbero.spatial.business.model.block.BlockRange;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;
import com.talbero.yard.business.decking.DeckingDoorOrientationUtils;
import com.talbero.yard.business.decking.PreferredTpCollector;
import com.talbero.yard.business.decking.SlotChoiceCompletionEvent;
import com.talbero.yard.business.decking.TransferZoneDeckerInvoker;
import com.talbero.yard.business.decking.TransferZoneDeckerUtils;
import com.talbero.yard.business.model.AbstractYardBlock;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TransferZoneAssociation;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import junit.framework.TestCase;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.orm.hibernate3.SessionFactoryUtils;
import org.testng.annotations.BeforeTest;

/**
 * Subclasses supply the yard content and the one-time guard through
 * createAllBlocksForTZDeckingTests, isSetupInvoked, setSetupInvoked and getYardModelCode. With the
 * defaults here isSetupInvoked returns false and setSetupInvoked stores nothing, so the guarded
 * block in setUp runs on every call.
 */
public class BaseTzDeckingTestCase extends BaseMockEciControlTestCase {

	public BaseTzDeckingTestCase(String inS) {
		super(inS);
	}

	@Override
	@BeforeTest
	protected void setUp() throws Exception {
		// The yard model change runs on every setUp, ahead of the guarded block, so a code
		// returned by an overriding getYardModelCode is applied before any fixture is built.
		super.setUp();
		changeModelForYard1111(getYardModelCode());
		// Everything inside this block is one-time setup. It is skipped once a subclass's
		// isSetupInvoked reports true, and the static _vesselVisitKey and _qcCheKey from the first
		// run then stay in use.
		if (! isSetupInvoked()) {
			Logger.getLogger(ControlManagerPea.class.getName()).setLevel(Level.DEBUG);
			Logger.getLogger(ControlUtils.class.getName()).setLevel(Level.DEBUG);
			Logger.getLogger(TransferZoneWorkInstructionProvider.class.getName()).setLevel(Level.DEBUG);
			Logger.getLogger(TransferZoneDeckerInvoker.class.getName()).setLevel(Level.DEBUG);
			Logger.getLogger(AbstractExtensionCallback.class.getName()).setLevel(Level.TRACE);
			Logger.getLogger(TransferZoneDeckerUtils.class.getName()).setLevel(Level.DEBUG);
			Logger.getLogger(DeckingDoorOrientationUtils.class.getName()).setLevel(Level.DEBUG);
			Logger.getLogger(TwinRelativeDoorDirections.class.getName()).setLevel(Level.DEBUG);
			Logger.getLogger(PreferredTpCollector.class.getName()).setLevel(Level.DEBUG);
			Logger.getLogger(AutoDbEciPositionAdapter.class.getName()).setLevel(Level.DEBUG);
			Logger.getLogger(BaseTzDeckingTestCase.class.getName()).setLevel(Level.DEBUG);
			Logger.getLogger(TransferZoneDeckerUtils.class.getName()).setLevel(Level.DEBUG);
			Logger.getLogger(Extension.class.getName()).setLevel(Level.DEBUG);
			Logger.getLogger(ExtensionServiceDataAccessor.class.getName()).setLevel(Level.DEBUG);
			// Extension code logging is raised to TRACE alongside the class loggers above, so the
			// decker's extension callbacks show up in test output.
			ControlTestUtils.setCodeExtensionLogLevel(Level.TRACE);
			resetWorkflowRulesArtifacts();
			// createTankEquipTypes opens and ends its own Yard1111 session, so it runs before the
			// session started two lines down rather than inside it.
			createTankEquipTypes();
			OptimizationTestUtils.loadSystemProvidedProblemSolutions();
			startHibernateAtYard1111();
			createAllBlocksForTZDeckingTests();
			// Ending the session commits the blocks the subclass created. The QC che and vessel
			// visit below are then looked up in a fresh session that sees those blocks.
			endHibernate();
			startHibernateAtYard1111();
            Che qcChe = ControlTestUtils.initQcChe("QC01","QC01TZ",true);
            // Only the primary key is kept, because the session holding the che ends a few lines
            // later. The arrange helpers pass this key on when they create load work instructions.
            _qcCheKey = qcChe.getPrimaryKey();

			// The returned session is discarded. With allowCreate false, Spring throws
			// IllegalStateException when no session is bound to the thread, so this call only
			// confirms that startHibernateAtYard1111 bound one.
			SessionFactoryUtils.getSession(HibernateApi.getInstance().getSessionFactory(), false);

			CarrierVisit vesselVisit = DeckingTestUtils.getVesselVisitForDeckingTest();

			_vesselVisitKey = vesselVisit.getPrimaryKey();

			// The FDEC logical block gives findOrCreateTransferWorkInstructionDirectInvokerCall a
			// position to send discharge work instructions to when decking fails.
			YardTestUtils.findOrCreateLogicalBlock("FDEC", YardBlockPurposeEnum.FDEC);

			endHibernate();

			// With the base setSetupInvoked this call has no effect. Subclasses that store the
			// flag skip the one-time block from then on.
			setSetupInvoked(true);
		}

		startHibernateAtYard1111();
		// This part runs before every test in a short session of its own: moves, history and AHTs
		// left by an earlier test are purged, and two TZ decker settings are switched on.
		purgeMovesAndHistory();
		ControlTestUtils.purgeAllAhts();
		setSetting(ControlConfig.CONTROL_TZ_DECKER_PERFORMANCE_SHORTCUTS, Boolean.TRUE);
		setSetting(ControlConfig.CONTROL_TZ_DECKER_TWIN_DOOR_DIRECTIONS, Boolean.TRUE);
		endHibernate();
		// Event distribution is turned off as the last step of every setUp, after the settings
		// session has ended.
		EventBusTestUtils.setEventDistribution(false);
	}

	/**
	 * Single-tier overload: passes 1 as the tier count.
	 */
	protected StackBlock findOrCreateAdditionalTZ(StackBlock inAscBlock, String inTZBlockName, int inTZStartRow, int inTZStartColumn, int inTZRows, int inTZColumns, TZBlockAssociationEnum inTZBlockAssociationType) {
		return findOrCreateAdditionalTZ(inAscBlock, inTZBlockName, inTZStartRow, inTZStartColumn, inTZRows, inTZColumns, 1, inTZBlockAssociationType);
	}

	/**
	 * The tier count goes into ABN_Z_INDEX_MAX of the default wheeled TZ block changes. The
	 * section range below is inclusive: inTZStartRow 21 with inTZRows 2 gives rows 21 and 22, and
	 * inTZStartColumn 1 with inTZColumns 5 gives columns 1 to 5.
	 */
	protected StackBlock findOrCreateAdditionalTZ(StackBlock inAscBlock, String inTZBlockName, int inTZStartRow, int inTZStartColumn, int inTZRows, int inTZColumns, int inTZTiers, TZBlockAssociationEnum inTZBlockAssociationType) {
		// Find or create TZ block
		FieldChanges blockFieldChanges = YardTestUtils.getDefaultWheeledTZBlockFieldChanges();
		blockFieldChanges.setFieldChange(BinField.ABN_Z_INDEX_MAX, Integer.valueOf(inTZTiers));
		StackBlock tzBlock = YardTestUtils.findOrCreateStackBlock(inTZBlockName, blockFieldChanges);
		assertNotNull(tzBlock);

		// If any unit situated on this block's positions has been left from
		// prior test method, purge them all
		YardTestUtils.purgeUnitsReferencingBins(Arrays.asList((Serializable)tzBlock.getAbnGkey()));

		// Find or create only the TZ automation sections
		YardTestUtils.createOrUpdateSectionsAndStacks(tzBlock,
			inTZStartRow,
			inTZStartRow + inTZRows - 1,
			inTZStartColumn,
			inTZStartColumn + inTZColumns - 1,
			YardTestUtils.getDefaultWheeledTZSectionFieldChanges(),
			true);
		// Both checks confirm that section and stack bins exist under the block before the
		// association, rack statuses and move kinds are written for it.
		assertTrue(tzBlock.descendantsOfBinTypeExist(BinType.findBinType("ABM_SECTION")));
		assertTrue(tzBlock.descendantsOfBinTypeExist(BinType.findBinType("ABM_STACK")));

		// Connect the ASC block to the TZ block
		TransferZoneAssociation association = YardTestUtils.findOrCreateTransferZoneAssociation(inAscBlock, tzBlock, inTZBlockAssociationType);
		// A failed association stops the test here, before any statuses or move kinds are written
		// for the block.
		assertNotNull(association);

		// At this point, no stack statuses should exist
		YardTestUtils.purgeStackStatusForRange(tzBlock, tzBlock.getMinRow(), tzBlock.getMaxRow(), tzBlock.getMinColumn(), tzBlock.getMaxColumn());

		// Initially, set the rack status for all racks in the TZ
		ControlTestUtils.updateTzBlockRackStatus(tzBlock, false);

		// Initially, allow vessel load and discharge moves for all TZ stacks
		YardTestUtils.createOrUpdateMoveKindsAllowed(tzBlock, new WiMoveKindEnum[] { WiMoveKindEnum.VeslLoad, WiMoveKindEnum.VeslDisch });

		// Each call purges the block's units and stack statuses before resetting rack status and
		// move kinds. A TZ reused by a later test therefore starts empty, with VeslLoad and
		// VeslDisch allowed.
		return tzBlock;
	}

	/**
	 * Creates five stowed containers and plans three of them into or out of TZ row
	 * inUsedTZSectonRow. When inNeedMorePlans is set, it adds three more on the next row. It
	 * returns all created visits in creation order, 5 or 8. Everything runs in the caller's
	 * session, which the planning helper commits and restarts between reservations.
	 */
	protected List<UnitFacilityVisit> populatePositionablesAtTZ(DeckingTestUtils.BlockTZPair inBlockTZPair, long inUsedTZSectonRow, boolean inNeedMorePlans) throws BizViolation {
		// Five containers are placed and three of them get plans; the planning helper asserts that
		// it receives at least three visits.
		int numStowedContainers = 5;
		int numPlannedIntoOrFromTZ = 3;

		// Create stowed containers occupying the TZ block
        CarrierVisit vesselVisit = (CarrierVisit) HibernateApi.getInstance().load(CarrierVisit.class, _vesselVisitKey);

        // Each ID pairs with the slot of the same index filled by populatePosSlotsForTZDecking.
        // 001, 003 and 005 go to TZ columns 1, 3 and 4, while 002 and 004 go to columns 1 and 2 of
        // row 3 in the ASC block.
        String[] cntrIds = new String[numStowedContainers];
        cntrIds[0] = "TESTATTZ001"; //stowed AT TZ
        cntrIds[1] = "TESTTOTZ002"; //destined TO TZ
        cntrIds[2] = "TESTATTZ003"; //stowed AT TZ
        cntrIds[3] = "TESTTOTZ004"; //destined TO TZ
        cntrIds[4] = "TESTATTZ005"; //stowed AT TZ
        String[] posSlots = new String[numStowedContainers];
        populatePosSlotsForTZDecking(numStowedContainers, inBlockTZPair._ascBlock, inBlockTZPair._tzBlock, posSlots, inUsedTZSectonRow);
        String[] eqiupTypes = new String[numStowedContainers];
        String[] stkFactors = new String[numStowedContainers];
        String[] obVisits = new String[numStowedContainers];
        String[] sctFactors = new String[numStowedContainers];
        // Every container gets the same values in the four attribute arrays; only the IDs and
        // slots differ between containers.
        for (int i = 0; i < numStowedContainers; i++) {
            eqiupTypes[i] = "2200";
            stkFactors[i] = "";
            obVisits[i] = "GV";
            sctFactors[i] = "SCTFACT";
        }
        UnitFacilityVisit[] testUfvs = DeckingTestUtils.createStowContainersForDeckingTest(numStowedContainers, cntrIds, posSlots, eqiupTypes, stkFactors, sctFactors, obVisits, vesselVisit);

		// Visits 002 and 004 receive the two outbound AGV/ASC plans. Visit 005, which stands on
		// the TZ, receives the inbound ASC plan.
		List<UnitFacilityVisit> plannedUfvs = Arrays.asList(new UnitFacilityVisit[]{testUfvs[1], testUfvs[3], testUfvs[4]});
        // The outbound plans target TZ columns 2 and 4 of the used row. posSlotsAtTZ {4} is the
        // column 005 occupies, used as the origin of the inbound plan.
        long[] plannedToTzColumns1 = new long[]{2, 4};
        long[] posSlotsAtTZ = new long[]{4};
        // The che names are the prefixes with 1, 2 and 3 appended, so this batch uses AGV01,
        // AGV02, ASC01, ASC02 and ASC03.
        addPlansToContainersForTZDeckingTest(plannedUfvs, numPlannedIntoOrFromTZ, inBlockTZPair._ascBlock,
            inBlockTZPair._tzBlock, inUsedTZSectonRow, "AGV0", "ASC0", plannedToTzColumns1, posSlotsAtTZ, _vesselVisitKey, _qcCheKey);

		List<UnitFacilityVisit> testUfvList = new ArrayList<>();
		// A new ArrayList is filled here because Arrays.asList returns a fixed-size list, which
		// would reject the second batch's addAll below.
		testUfvList.addAll(Arrays.asList(testUfvs));

		// The second batch reuses the arrays. Only indices 0 to 2 of cntrIds and posSlots are
		// overwritten, and a count of 3 is passed; entries 3 and 4 still hold the first batch's
		// values. Its slots are ASC row 3 columns 3 and 4, and column 4 of the next TZ row.
		if (inNeedMorePlans) {
            cntrIds[0] = "TESTTOTZ006"; //destined TO TZ
            cntrIds[1] = "TESTTOTZ007"; //destined TO TZ
            cntrIds[2] = "TESTATTZ008"; //stowed AT TZ
            numStowedContainers = 3;
            populateMorePosSlotsForTZDecking(numStowedContainers, inBlockTZPair._ascBlock, inBlockTZPair._tzBlock, posSlots, inUsedTZSectonRow + 1);
			UnitFacilityVisit[] testUfvsMore = DeckingTestUtils.createStowContainersForDeckingTest(numStowedContainers, cntrIds, posSlots, eqiupTypes, stkFactors, sctFactors, obVisits, vesselVisit);

			// All three new visits get plans on TZ row inUsedTZSectonRow + 1. 006 and 007 go
			// outbound to columns 1 and 3, and 008 comes inbound from column 4, using che names
			// AGV11, AGV12 and ASC11 to ASC13.
			plannedUfvs = Arrays.asList(new UnitFacilityVisit[]{testUfvsMore[0], testUfvsMore[1], testUfvsMore[2]});
			long[] plannedToTzColumns2 = new long[]{1, 3};

            addPlansToContainersForTZDeckingTest(plannedUfvs, numPlannedIntoOrFromTZ, inBlockTZPair._ascBlock,
                inBlockTZPair._tzBlock, inUsedTZSectonRow + 1, "AGV1", "ASC1", plannedToTzColumns2, posSlotsAtTZ, _vesselVisitKey, _qcCheKey);

			List<UnitFacilityVisit> listTestUfvsMore = Arrays.asList(testUfvsMore);
			testUfvList.addAll(listTestUfvsMore);
		}

		return testUfvList;
	}

	/**
	 * Same container layout and plans as populatePositionablesAtTZ, but each step runs in its own
	 * PersistenceTemplate transaction and only primary keys cross between transactions. It returns
	 * the _testUfvKeyList field itself, which the next call replaces.
	 */
	protected List<Serializable> populatePositionablesAtTZinMultipleTransactions(DeckingTestUtils.BlockTZPair inBlockTZPair, long inUsedTZSectonRow, boolean inNeedMorePlans) throws BizViolation {
		int numStowedContainers = 5;
		int numPlannedIntoOrFromTZ = 3;

		// Create stowed containers occupying the TZ block
		final CarrierVisit[] vesselVisits = new CarrierVisit[1];

		// The arrays are final and vesselVisits is a one-element holder, because the anonymous
		// callbacks below can read local variables but cannot reassign them.
		final String[] cntrIds = new String[5];
		cntrIds[0] = "TESTATTZ001"; //stowed AT TZ
		cntrIds[1] = "TESTTOTZ002"; //destined TO TZ
		cntrIds[2] = "TESTATTZ003"; //stowed AT TZ
		cntrIds[3] = "TESTTOTZ004"; //destined TO TZ
		cntrIds[4] = "TESTATTZ005"; //stowed AT TZ

		final String[] posSlots = new String[5];

		final String[] eqiupTypes = new String[5];
		final String[] stkFactors = new String[5];
		final String[] obVisits = new String[5];
		final String[] sctFactors = new String[5];
		for (int i = 0; i < 5; i++) {
			eqiupTypes[i] = "2200";
			stkFactors[i] = "";
			obVisits[i] = "GV";
			sctFactors[i] = "SCTFACT";
		}

		PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
		// A BizViolation raised while creating containers is caught and logged inside the
		// callback. The assertion after invoke only checks whether the returned MessageCollector
		// holds messages.
		MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
			protected void doInTransaction() {
				try {
					vesselVisits[0] = (CarrierVisit) HibernateApi.getInstance().load(CarrierVisit.class, _vesselVisitKey);

					populatePosSlotsForTZDecking(5, inBlockTZPair._ascBlock, inBlockTZPair._tzBlock, posSlots, inUsedTZSectonRow);
					UnitFacilityVisit[] testUfvs = DeckingTestUtils.createStowContainersForDeckingTest(5, cntrIds, posSlots, eqiupTypes, stkFactors, sctFactors, obVisits, vesselVisits[0]);
					// The keys are stored in a field because doInTransaction returns nothing. The
					// later transactions and plan helpers work from these keys.
					_testUfvKeyList = Arrays.stream(testUfvs).map(s -> s.getPrimaryKey()).collect(Collectors.toList());

				} catch (BizViolation inBizViolation) {
					LOGGER.error(inBizViolation.getMessage());
				}
			}
		});
		assertFalse("populatePositionablesAtTZinMultipleTransactions: 1", msg.containsMessage());

		// add the plans in separate persistence operations
		List<Serializable> plannedUfvKeys = Arrays.asList(new Serializable[]{_testUfvKeyList.get(1), _testUfvKeyList.get(3), _testUfvKeyList.get(4)});
		// The keys taken just above, at indices 1, 3 and 4, are visits 002, 004 and 005, the same
		// choice as in the single-session variant. The TZ columns match it too.
		long[] plannedToTzColumns1 = new long[]{2, 4};
		long[] posSlotsAtTZ = new long[]{4};

		addPlansToContainersForTZDeckingTestInMultipleTransactions(plannedUfvKeys, numPlannedIntoOrFromTZ, inBlockTZPair._ascBlock,
			inBlockTZPair._tzBlock, inUsedTZSectonRow, "AGV0", "ASC0", plannedToTzColumns1, posSlotsAtTZ, _vesselVisitKey, _qcCheKey);

		if (inNeedMorePlans) {
			cntrIds[0] = "TESTTOTZ006"; //destined TO TZ
			cntrIds[1] = "TESTTOTZ007"; //destined TO TZ
			cntrIds[2] = "TESTATTZ008"; //stowed AT TZ
			final int numOtherStowedContainers = 3;
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					try {
						// The vessel visit loaded in the first transaction is read back from the
						// holder array and reused inside this later transaction.
						populateMorePosSlotsForTZDecking(3, inBlockTZPair._ascBlock, inBlockTZPair._tzBlock, posSlots, inUsedTZSectonRow + 1);
						UnitFacilityVisit[] testUfvsMore = DeckingTestUtils.createStowContainersForDeckingTest(numOtherStowedContainers, cntrIds, posSlots, eqiupTypes, stkFactors, sctFactors, obVisits, vesselVisits[0]);
						_testAdditionalUfvKeyList = Arrays.stream(testUfvsMore).map(s -> s.getPrimaryKey()).collect(Collectors.toList());

					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("populatePositionablesAtTZinMultipleTransactions: 2", msg.containsMessage());

			// add the further plans in separate persistence operations
			plannedUfvKeys = Arrays.asList(new Serializable[]{_testAdditionalUfvKeyList.get(0), _testAdditionalUfvKeyList.get(1), _testAdditionalUfvKeyList.get(2)});
			long[] plannedToTzColumns2 = new long[]{1, 3};

			addPlansToContainersForTZDeckingTestInMultipleTransactions(plannedUfvKeys, numPlannedIntoOrFromTZ, inBlockTZPair._ascBlock,
				inBlockTZPair._tzBlock, inUsedTZSectonRow + 1, "AGV1", "ASC1", plannedToTzColumns2, posSlotsAtTZ, _vesselVisitKey, _qcCheKey);

			// The second batch's three keys are appended, giving eight keys in creation order.
			_testUfvKeyList.addAll(_testAdditionalUfvKeyList);
		}

		return _testUfvKeyList;
	}


	/**
	 * Plans two outbound moves and one inbound move for the first three visits in inUfvs. Each
	 * outbound move is an ASC move from the ASC block to a TZ slot, followed by a vessel load by
	 * AGV. The inbound move is an ASC move from a TZ slot into the ASC block. The caller's session
	 * is committed and restarted between reservations.
	 */
	private void addPlansToContainersForTZDeckingTest(List<UnitFacilityVisit> inUfvs,
													  int inNumPlannedIntoOrFromTZ,
													  StackBlock inAscBlock,
													  StackBlock inTzBlock,
													  long inTZSectionRow,
													  String inAgvNamePrefix,
													  String inAscNamePrefix,
	                                                  long[] inPlannedToTZColumns,
													  long[] inUfvAtTZColumns,
													  Serializable inVesselVisitKey, Serializable inQcCheKey) throws BizViolation {

		assertTrue(inUfvs.size() >= 3);
		String[] posSlots = new String[inNumPlannedIntoOrFromTZ];
		// The outbound plans start at tier 1 of ASC row 1, columns 1 and 2. The inbound plan
		// starts at tier 1 of the TZ stack at inUfvAtTZColumns[0] on row inTZSectionRow. Each slot
		// name is the stack name, a dot and the tier name.
		YardSection sectionBlk = YardSection.findYardSectionFromBlockAndRowIndex(inAscBlock, 1L);
		YardStack stack = YardStack.findYardStackFromSectionAndColumnIndex(sectionBlk, 1L);
		posSlots[0] = stack.getAbnName() + "." + stack.getTierName(Long.valueOf(1L));
		stack = YardStack.findYardStackFromSectionAndColumnIndex(sectionBlk, 2L);
		posSlots[1] = stack.getAbnName() + "." + stack.getTierName(Long.valueOf(1L));
        YardSection sectionTZ = YardSection.findYardSectionFromBlockAndRowIndex(inTzBlock, inTZSectionRow);
        stack = YardStack.findYardStackFromSectionAndColumnIndex(sectionTZ, inUfvAtTZColumns[0]);
        posSlots[2] = stack.getAbnName() + "." + stack.getTierName(Long.valueOf(1L));


		// The destinations are TZ columns inPlannedToTZColumns[0] and [1] for the outbound plans,
		// and ASC row 3 column 3 for the inbound plan. With {2, 4} from populatePositionablesAtTZ,
		// these are the TZ stacks at columns 2 and 4.
		String[] plannedSlots = new String [inNumPlannedIntoOrFromTZ];
		stack = YardStack.findYardStackFromSectionAndColumnIndex(sectionTZ, inPlannedToTZColumns[0]);
		plannedSlots[0] = stack.getAbnName() + "." + stack.getTierName(Long.valueOf(1L));
		stack = YardStack.findYardStackFromSectionAndColumnIndex(sectionTZ, inPlannedToTZColumns[1]);
		plannedSlots[1] = stack.getAbnName() + "." + stack.getTierName(Long.valueOf(1L));

		sectionBlk = YardSection.findYardSectionFromBlockAndRowIndex(inAscBlock, 3L);
		stack = YardStack.findYardStackFromSectionAndColumnIndex(sectionBlk, 3L);
		plannedSlots[2] = stack.getAbnName() + "." + stack.getTierName(Long.valueOf(1L));


		//NOTE: Hibernate is committed in between each AGV<->ASC reservation creation

		arrangeTPReservationForOutboundAGVandASC(inAscBlock, inTzBlock, posSlots[0], plannedSlots[0], inUfvs.get(0), inAgvNamePrefix + "1", inAscNamePrefix + "1", inVesselVisitKey, inQcCheKey);
		// Committing here writes the first reservation's work instructions and assignments before
		// the next reservation is created in a new session.
		endHibernate();
		startHibernateAtYard1111();

		arrangeTPReservationForOutboundAGVandASC(inAscBlock, inTzBlock, posSlots[1], plannedSlots[1], inUfvs.get(1), inAgvNamePrefix + "2", inAscNamePrefix + "2", inVesselVisitKey, inQcCheKey);
		endHibernate();
		startHibernateAtYard1111();

		// and the plan from the TZ into the ASC block:
		arrangeTPReservationForInboundASC(inAscBlock, inTzBlock, posSlots[2], plannedSlots[2], inUfvs.get(2),  inAscNamePrefix + "3", inVesselVisitKey);
    }

	/**
	 * Same slots and plans as addPlansToContainersForTZDeckingTest. The slot names are resolved in
	 * one transaction, and each reservation helper then runs its own transactions from visit keys.
	 */
	private void addPlansToContainersForTZDeckingTestInMultipleTransactions(List<Serializable> inUfvKeys,
	                                                  								int inNumPlannedIntoOrFromTZ,
																					StackBlock inAscBlock,
																					StackBlock inTzBlock,
																					long inTZSectionRow,
																					String inAgvNamePrefix,
																					String inAscNamePrefix,
																					long[] inPlannedToTZColumns,
																					long[] inUfvAtTZColumns,
																					Serializable inVesselVisitKey,
																					Serializable inQcCheKey) throws BizViolation {

		assertTrue(inUfvKeys.size() >= 3);
		// The slot names go into final arrays so that the callback can fill them and the
		// reservation calls after the transaction can read them.
		final String[] posSlots = new String[inNumPlannedIntoOrFromTZ];
		final String[] plannedSlots = new String[inNumPlannedIntoOrFromTZ];

		PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
		MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
			protected void doInTransaction() {
				YardSection sectionBlk = YardSection.findYardSectionFromBlockAndRowIndex(inAscBlock, 1L);
				YardStack stack = YardStack.findYardStackFromSectionAndColumnIndex(sectionBlk, 1L);
				posSlots[0] = stack.getAbnName() + "." + stack.getTierName(Long.valueOf(1L));
				stack = YardStack.findYardStackFromSectionAndColumnIndex(sectionBlk, 2L);
				posSlots[1] = stack.getAbnName() + "." + stack.getTierName(Long.valueOf(1L));

				YardSection sectionTZ = YardSection.findYardSectionFromBlockAndRowIndex(inTzBlock, inTZSectionRow);
				stack = YardStack.findYardStackFromSectionAndColumnIndex(sectionTZ, inUfvAtTZColumns[0]);
				posSlots[2] = stack.getAbnName() + "." + stack.getTierName(Long.valueOf(1L));

				stack = YardStack.findYardStackFromSectionAndColumnIndex(sectionTZ, inPlannedToTZColumns[0]);
				plannedSlots[0] = stack.getAbnName() + "." + stack.getTierName(Long.valueOf(1L));
				stack = YardStack.findYardStackFromSectionAndColumnIndex(sectionTZ, inPlannedToTZColumns[1]);
				plannedSlots[1] = stack.getAbnName() + "." + stack.getTierName(Long.valueOf(1L));

				sectionBlk = YardSection.findYardSectionFromBlockAndRowIndex(inAscBlock, 3L);
				stack = YardStack.findYardStackFromSectionAndColumnIndex(sectionBlk, 3L);
				plannedSlots[2] = stack.getAbnName() + "." + stack.getTierName(Long.valueOf(1L));
			}
		});
		assertFalse("addPlansToContainersForTZDeckingTestInMultipleTransactions: 1", msg.containsMessage());

		arrangeTPReservationForOutboundAGVandASCinMultipleTransactions(inAscBlock, inTzBlock, posSlots[0], plannedSlots[0], inUfvKeys.get(0), inAgvNamePrefix + "1", inAscNamePrefix + "1", inVesselVisitKey, inQcCheKey);

		arrangeTPReservationForOutboundAGVandASCinMultipleTransactions(inAscBlock, inTzBlock, posSlots[1], plannedSlots[1], inUfvKeys.get(1), inAgvNamePrefix + "2", inAscNamePrefix + "2", inVesselVisitKey, inQcCheKey);

		// and the plan from the TZ into the ASC block:
		arrangeTPReservationForInboundASCinMultipleTransactions(inAscBlock, inTzBlock, posSlots[2], plannedSlots[2], inUfvKeys.get(2),  inAscNamePrefix + "3", inVesselVisitKey);
	}


	/**
	 * Creates one imminent, definite inter-block work instruction from TZ slot inTPName to the ASC
	 * stack and commits it. It then dispatches the work instruction to the ASC named inAscName as
	 * an ASC_INBOUND job with four projected job steps.
	 */
	private void arrangeTPReservationForInboundASC(AbstractBlock inAscBlock, AbstractBlock inTzBlock, String inTPName,
												   String inAscStackName, UnitFacilityVisit inUfv,
												   String inAscName, Serializable inVesselVisitKey)
			             throws BizViolation {

		WorkInstruction wi = DeckingTestUtils.createInterBlockWorkInstructionForDecking(inVesselVisitKey,
				inTPName, inAscStackName, inUfv.getPrimaryEqId(),
				        inUfv, "", "");

		wi.setFieldValue(MovesField.WI_IS_IMMINENT_MOVE, true);
		wi.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);
		_hibernateApi.update(wi);
		assertNotNull("Work Instruction is not created", wi);
		assertTrue(wi.getWiIsImminentMove());

		Serializable wiKey = wi.getPrimaryKey();


		endHibernate();
		// The work instruction is reloaded by key after the commit, so the dispatch below works on
		// an entity of the new session.
		startHibernateAtYard1111();
		wi = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey);


		ChePool chePool = ControlTestUtils.findOrCreateChePool("UNASSIGNED");
		assertNotNull(chePool);
		PointOfWork pow = ControlTestUtils.findOrCreatePow("ASC", chePool);
		assertNotNull(pow);

		// The ASC gets zones covering the whole ASC block and the whole TZ block, and is set to
		// WORKING before its work assignment is made.
		Che cheAsc = findOrCreateAscAssignZones(inAscName, chePool, pow, inAscBlock, inTzBlock, null);
		cheAsc.setCheStatusEnum(CheStatusEnum.WORKING);
		assertNotNull(cheAsc);

		WorkAssignment wa = findOrCreateWorkAssignment(cheAsc, wi);
		assertNotNull(wa);
		wa.setWorkassignmentJobType(CheInstructionTypeEnum.ASC_INBOUND);

		// With increments 10 and 5, the four steps are projected at now+10 to +15, +20 to +25, +30
		// to +35 and +40 to +45 minutes.
		createDefaultJobStepProjections(wa, Arrays.asList(CheJobStepStateEnum.EMPTYTOROW,
						CheJobStepStateEnum.EMPTYATROW, CheJobStepStateEnum.LADENTOROW, CheJobStepStateEnum.IDLE),
				10, 5);
	}

	/**
	 * Two-transaction form of the private inbound helper. The first transaction creates the work
	 * instruction from the visit key and stores its key in _wiKey1; the second loads it and
	 * dispatches it to the ASC. _wiKey1 is shared with the outbound helper, so these helpers run
	 * one after another.
	 */
	private void arrangeTPReservationForInboundASCinMultipleTransactions(AbstractBlock inAscBlock, AbstractBlock inTzBlock,
												   String inTPName, String inAscStackName,
												   Serializable inUfvKey, String inAscName,
												   Serializable inVesselVisitKey)
			throws BizViolation {

		PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
		MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
			protected void doInTransaction() {
				try {
					UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(inUfvKey);
					WorkInstruction wi = DeckingTestUtils.createInterBlockWorkInstructionForDecking(inVesselVisitKey,
							inTPName, inAscStackName, ufv.getPrimaryEqId(),
							ufv, "", "");

					wi.setFieldValue(MovesField.WI_IS_IMMINENT_MOVE, true);
					wi.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);
					_hibernateApi.update(wi);
					assertNotNull("Work Instruction is not created", wi);
					assertTrue(wi.getWiIsImminentMove());

					// The cast to Long unboxes into the long field, and the second transaction
					// reads the key back from there.
					_wiKey1 = (Long) wi.getPrimaryKey();
				} catch (BizViolation inBizViolation) {
					LOGGER.error(inBizViolation.getMessage());
				}
			}
		});
		assertFalse("arrangeTPReservationForInboundASCinMultipleTransactions: 1", msg.containsMessage());

		pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
		msg = pt.invoke(new CarinaPersistenceCallback() {
			protected void doInTransaction() {
				try {
					WorkInstruction wi = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey1);

					ChePool chePool = ControlTestUtils.findOrCreateChePool("UNASSIGNED");
					assertNotNull(chePool);
					PointOfWork pow = ControlTestUtils.findOrCreatePow("ASC", chePool);
					assertNotNull(pow);

					Che cheAsc = findOrCreateAscAssignZones(inAscName, chePool, pow, inAscBlock, inTzBlock, null);
					cheAsc.setCheStatusEnum(CheStatusEnum.WORKING);
					assertNotNull(cheAsc);

					WorkAssignment wa = findOrCreateWorkAssignment(cheAsc, wi);
					assertNotNull(wa);
					wa.setWorkassignmentJobType(CheInstructionTypeEnum.ASC_INBOUND);

					createDefaultJobStepProjections(wa, Arrays.asList(CheJobStepStateEnum.EMPTYTOROW,
									CheJobStepStateEnum.EMPTYATROW, CheJobStepStateEnum.LADENTOROW, CheJobStepStateEnum.IDLE),
							10, 5);
				} catch (BizViolation inBizViolation) {
					LOGGER.error(inBizViolation.getMessage());
				}
			}
		});
		assertFalse("arrangeTPReservationForInboundASCinMultipleTransactions: 2", msg.containsMessage());
	}

    /**
     * Creates an inter-block work instruction from ASC stack inAscStackName to TP inTPName, plus a
     * vessel load work instruction for the same visit. It dispatches the first to an ASC as
     * ASC_OUTBOUND and the second to an AGV as AGV_VSL_LOAD. Finally it ties the AGV's collect
     * step to the ASC's laden-at-row step with a CONCURS relation.
     */
    private void arrangeTPReservationForOutboundAGVandASC(AbstractBlock inAscBlock, AbstractBlock inTzBlock,
                                                              String inAscStackName, String inTPName,
                                                              UnitFacilityVisit inUfv,
                                                              String inAgvName, String inAscName,
                                                              Serializable inVesselVisitKey, Serializable inQcCheKey)
            throws BizViolation {

        WorkInstruction wi = DeckingTestUtils.createInterBlockWorkInstructionForDecking(inVesselVisitKey,
                inAscStackName, inTPName, inUfv.getPrimaryEqId(),
                inUfv, "", "");

        wi.setFieldValue(MovesField.WI_IS_IMMINENT_MOVE, true);
        wi.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);
        HibernateApi hibernateApi = HibernateApi.getInstance();
        // The first work instruction's field changes are flushed here, while the load work
        // instruction below is passed to save.
        hibernateApi.flush();
        assertNotNull("Work Instruction is not created", wi);
        assertTrue(wi.getWiIsImminentMove());


        // The load work instruction is created with the fixed slot "030402", the QC che key cached
        // by setUp, and inTPName.
        WorkInstruction wiNext = DeckingTestUtils.createLoadWorkInstructionForDecking(inVesselVisitKey, "030402",
                inQcCheKey, inTPName, inUfv.getPrimaryEqId(),
                inUfv, "", false);

        wiNext.setFieldValue(MovesField.WI_IS_IMMINENT_MOVE, true);
        wiNext.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);
        hibernateApi.save(wiNext);


        Serializable wiKey = wi.getPrimaryKey();
        Serializable wiNextKey = wiNext.getPrimaryKey();


        endHibernate();
        startHibernateAtYard1111();
        wi = (WorkInstruction) hibernateApi.load(WorkInstruction.class, wiKey);
        wiNext = (WorkInstruction) hibernateApi.load(WorkInstruction.class, wiNextKey);
        // The inter-block move gets move number 1.0, and the load gets the number
        // calculateNewWiMoveNumberNext computes for it. The session is then committed again and
        // both work instructions are reloaded before dispatch.
        wi.updateWiMoveNumber(1.0);
        wiNext.updateWiMoveNumber(wiNext.calculateNewWiMoveNumberNext());

        endHibernate();
        startHibernateAtYard1111();
        wi = (WorkInstruction) hibernateApi.load(WorkInstruction.class, wiKey);
        wiNext = (WorkInstruction) hibernateApi.load(WorkInstruction.class, wiNextKey);


        // The AGV is dispatched before the ASC. Each dispatch goes through
        // findOrCreateWorkAssignment, which picks the move purpose from the che kind.
        Che cheAgv = ControlTestUtils.initAhtChe(inAgvName, CheKindEnum.AGV);
        assertNotNull(cheAgv);
        WorkAssignment waNext = findOrCreateWorkAssignment(cheAgv, wiNext);
        assertNotNull(waNext);

        ChePool chePool = ControlTestUtils.findOrCreateChePool("UNASSIGNED");
        assertNotNull(chePool);
        PointOfWork pow = ControlTestUtils.findOrCreatePow("ASC", chePool);
        assertNotNull(pow);

        Che cheAsc = findOrCreateAscAssignZones(inAscName, chePool, pow, inAscBlock, inTzBlock, null);
        cheAsc.setCheStatusEnum(CheStatusEnum.WORKING);
        assertNotNull(cheAsc);

        WorkAssignment wa = findOrCreateWorkAssignment(cheAsc, wi);
        assertNotNull(wa);
        wa.setWorkassignmentJobType(CheInstructionTypeEnum.ASC_OUTBOUND);

        // Both assignments get four steps at the same offsets from the time of each call. For the
        // ASC, LADENATROW is third, at now+30 to +35 minutes; for the AGV, ATROWTOCOLLECTCNTR is
        // second, at now+20 to +25.
        createDefaultJobStepProjections(wa, Arrays.asList(CheJobStepStateEnum.EMPTYTOROW,
                        CheJobStepStateEnum.LADENTOROW, CheJobStepStateEnum.LADENATROW, CheJobStepStateEnum.IDLE),
                10, 5);

        waNext.setWorkassignmentJobType(CheInstructionTypeEnum.AGV_VSL_LOAD);
        createDefaultJobStepProjections(waNext, Arrays.asList(CheJobStepStateEnum.TOROWTOCOLLECTCNTR,
                        CheJobStepStateEnum.ATROWTOCOLLECTCNTR, CheJobStepStateEnum.TOSHIPTODROPCNTR, CheJobStepStateEnum.ATSHIPTODROPCNTR),
                10, 5);

        // The flush writes the projections created above before they are looked up by assignment
        // key, step and execution order.
        hibernateApi.flush();

		JobStepProjection ascWaitStep = JobStepProjection.findJobStepProjection(wa.getPrimaryKey(),
                CheJobStepStateEnum.LADENATROW, JobExecutionOrderEnum.SINGLE);
        JobStepProjection agvWaitStep = JobStepProjection.findJobStepProjection(waNext.getPrimaryKey(),
                CheJobStepStateEnum.ATROWTOCOLLECTCNTR, JobExecutionOrderEnum.SINGLE);

        // The relation points from the AGV's collect step to the ASC's laden step.
        // arrangeTPReservationForInboundAGVandASC links the other way, from the ASC step to the
        // AGV step.
        agvWaitStep.setFieldValue(ArgoField.JSP_RELATED_PROJECTION, ascWaitStep);
        agvWaitStep.setFieldValue(ArgoField.JSP_RELATION_TYPE, JobStepProjectionRelationTypeEnum.CONCURS);
    }

    /**
     * Three-transaction form of the outbound helper. The transactions create both work
     * instructions, then number them, then create the ches, assignments, projections and relation.
     * The two keys pass between transactions through _wiKey1 and _wiKey2.
     */
    private void arrangeTPReservationForOutboundAGVandASCinMultipleTransactions(AbstractBlock inAscBlock, AbstractBlock inTzBlock,
                                                              String inAscStackName, String inTPName,
                                                              Serializable inUfvKey,
                                                              String inAgvName, String inAscName,
                                                              Serializable inVesselVisitKey, Serializable inQcCheKey)
            throws BizViolation {

		PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
		MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
			protected void doInTransaction() {
				try {
					UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(inUfvKey);
					WorkInstruction wi = DeckingTestUtils.createInterBlockWorkInstructionForDecking(inVesselVisitKey,
							inAscStackName, inTPName, ufv.getPrimaryEqId(),
							ufv, "", "");

					wi.setFieldValue(MovesField.WI_IS_IMMINENT_MOVE, true);
					wi.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);
					HibernateApi hibernateApi = HibernateApi.getInstance();
					hibernateApi.flush();
					assertNotNull("Work Instruction is not created", wi);
					assertTrue(wi.getWiIsImminentMove());


					WorkInstruction wiNext = DeckingTestUtils.createLoadWorkInstructionForDecking(inVesselVisitKey, "030402",
							inQcCheKey, inTPName, ufv.getPrimaryEqId(),
							ufv, "", false);

					wiNext.setFieldValue(MovesField.WI_IS_IMMINENT_MOVE, true);
					wiNext.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);
					hibernateApi.save(wiNext);

					_wiKey1 = (Long) wi.getPrimaryKey();
					_wiKey2 = (Long) wiNext.getPrimaryKey();

				} catch (BizViolation inBizViolation) {
					LOGGER.error(inBizViolation.getMessage());
				}
			}
		});
		assertFalse("arrangeTPReservationForOutboundAGVandASCinMultipleTransactions: 1", msg.containsMessage());

		pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
		msg = pt.invoke(new CarinaPersistenceCallback() {
			protected void doInTransaction() {

				WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().load(WorkInstruction.class, _wiKey1);
				WorkInstruction wiNext = (WorkInstruction) HibernateApi.getInstance().load(WorkInstruction.class, _wiKey2);
				wi.updateWiMoveNumber(1.0);
				// The numbering runs in its own transaction, so the move numbers are committed
				// before the ches and assignments are created.
				wiNext.updateWiMoveNumber(wiNext.calculateNewWiMoveNumberNext());
			}
		});
		assertFalse("arrangeTPReservationForOutboundAGVandASCinMultipleTransactions: 2", msg.containsMessage());

		pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
		msg = pt.invoke(new CarinaPersistenceCallback() {
			protected void doInTransaction() {

				try {
					WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().load(WorkInstruction.class, _wiKey1);
					WorkInstruction wiNext = (WorkInstruction) HibernateApi.getInstance().load(WorkInstruction.class, _wiKey2);

					Che cheAgv = ControlTestUtils.initAhtChe(inAgvName, CheKindEnum.AGV);
					assertNotNull(cheAgv);
					WorkAssignment waNext = findOrCreateWorkAssignment(cheAgv, wiNext);
					assertNotNull(waNext);

					ChePool chePool = ControlTestUtils.findOrCreateChePool("UNASSIGNED");
					assertNotNull(chePool);
					PointOfWork pow = ControlTestUtils.findOrCreatePow("ASC", chePool);
					assertNotNull(pow);

					Che cheAsc = findOrCreateAscAssignZones(inAscName, chePool, pow, inAscBlock, inTzBlock, null);
					cheAsc.setCheStatusEnum(CheStatusEnum.WORKING);
					assertNotNull(cheAsc);

					WorkAssignment wa = findOrCreateWorkAssignment(cheAsc, wi);
					assertNotNull(wa);
					wa.setWorkassignmentJobType(CheInstructionTypeEnum.ASC_OUTBOUND);

					createDefaultJobStepProjections(wa, Arrays.asList(CheJobStepStateEnum.EMPTYTOROW,
									CheJobStepStateEnum.LADENTOROW, CheJobStepStateEnum.LADENATROW, CheJobStepStateEnum.IDLE),
							10, 5);

					waNext.setWorkassignmentJobType(CheInstructionTypeEnum.AGV_VSL_LOAD);
					createDefaultJobStepProjections(waNext, Arrays.asList(CheJobStepStateEnum.TOROWTOCOLLECTCNTR,
									CheJobStepStateEnum.ATROWTOCOLLECTCNTR, CheJobStepStateEnum.TOSHIPTODROPCNTR, CheJobStepStateEnum.ATSHIPTODROPCNTR),
							10, 5);

					HibernateApi.getInstance().flush();

					JobStepProjection ascWaitStep = JobStepProjection.findJobStepProjection(wa.getPrimaryKey(),
							CheJobStepStateEnum.LADENATROW, JobExecutionOrderEnum.SINGLE);
					JobStepProjection agvWaitStep = JobStepProjection.findJobStepProjection(waNext.getPrimaryKey(),
							CheJobStepStateEnum.ATROWTOCOLLECTCNTR, JobExecutionOrderEnum.SINGLE);

					agvWaitStep.setFieldValue(ArgoField.JSP_RELATED_PROJECTION, ascWaitStep);
					agvWaitStep.setFieldValue(ArgoField.JSP_RELATION_TYPE, JobStepProjectionRelationTypeEnum.CONCURS);
				} catch (BizViolation inBizViolation) {
					LOGGER.error(inBizViolation.getMessage());
				}
			}
		});
		assertFalse("arrangeTPReservationForOutboundAGVandASCinMultipleTransactions: 3", msg.containsMessage());
	}


	/**
	 * Projects the steps in list order. Each step starts inStartTimeIncrement minutes after the
	 * previous start and lasts inEndTimeIncrement minutes, with the first starting one increment
	 * after the current time. Windows do not overlap while the end increment is below the start
	 * increment; with 10 and 5 there is a 5-minute gap between steps. An empty list creates
	 * nothing.
	 */
	protected void createDefaultJobStepProjections(WorkAssignment inWa, List<CheJobStepStateEnum> inJobSteps,
	                                             int inStartTimeIncrement, int inEndTimeIncrement) {

		Date startTime = Calendar.getInstance().getTime();

		for (CheJobStepStateEnum jobStep : inJobSteps) {
			startTime = incrementByMinute(startTime, inStartTimeIncrement);
			Date endTime = incrementByMinute(startTime, inEndTimeIncrement);
			JobStepProjection.createOrUpdateJobStepProjection(inWa, jobStep, JobExecutionOrderEnum.SINGLE, startTime, endTime);
		}

	}

	/**
	 * Returns a new Date and leaves the input unchanged; a negative inMinutes moves back in time.
	 */
	private static Date incrementByMinute(Date inTime, int inMinutes) {
		Calendar now = Calendar.getInstance();
		now.setTime(inTime);
		now.add(Calendar.MINUTE, inMinutes);
		return now.getTime();
	}

	/**
	 * Fills indices 0 to 2 with ASC row 3 columns 3 and 4 and the TZ stack at column 4 of
	 * inUsedTZSectonRow, whatever inNumCntrs is, so the array needs at least three entries. Unlike
	 * populatePosSlotsForTZDecking, it purges no units from these stacks.
	 */
	private static void populateMorePosSlotsForTZDecking(int inNumCntrs, StackBlock inBlock, StackBlock inTZ, String[] inPosSlots, long inUsedTZSectonRow) {
		assertTrue(inNumCntrs <= inPosSlots.length);
		YardSection sectionBlk = YardSection.findYardSectionFromBlockAndRowIndex(inBlock, 3L);
		YardStack stack = YardStack.findYardStackFromSectionAndColumnIndex(sectionBlk, 3L);
		inPosSlots[0] = stack.getAbnName() + "." + stack.getTierName(Long.valueOf(1L));
		stack = YardStack.findYardStackFromSectionAndColumnIndex(sectionBlk, 4L);
		inPosSlots[1] = stack.getAbnName() + "." + stack.getTierName(Long.valueOf(1L));

        YardSection sectionTZ = YardSection.findYardSectionFromBlockAndRowIndex(inTZ, inUsedTZSectonRow);
        stack = YardStack.findYardStackFromSectionAndColumnIndex(sectionTZ, 4L);
        inPosSlots[2] = stack.getAbnName() + "." + stack.getTierName(Long.valueOf(1L));
    }

	/**
	 * Requires exactly five entries, since all five indices are written. TZ column 2 of the row is
	 * given no container here.
	 */
	private static void populatePosSlotsForTZDecking(int inNumCntrs, StackBlock inBlock, StackBlock inTZ, String[] inPosSlots, long inUsedTZSectonRow) {
		assertTrue(inNumCntrs == inPosSlots.length);

		// slots alternate between the TZ row and row 3 of the ASC block; each stack is cleared of units first
        YardSection sectionTZ = YardSection.findYardSectionFromBlockAndRowIndex(inTZ, inUsedTZSectonRow);
        YardStack stack = YardStack.findYardStackFromSectionAndColumnIndex(sectionTZ, 1L);
		YardTestUtils.purgeUnitsReferencingBin(stack);
		inPosSlots[0] = stack.getAbnName() + "." + stack.getTierName(Long.valueOf(1L));
		YardSection sectionBlk = YardSection.findYardSectionFromBlockAndRowIndex(inBlock, 3L);
		stack = YardStack.findYardStackFromSectionAndColumnIndex(sectionBlk, 1L);
		YardTestUtils.purgeUnitsReferencingBin(stack);
		inPosSlots[1] = stack.getAbnName() + "." + stack.getTierName(Long.valueOf(1L));

		stack = YardStack.findYardStackFromSectionAndColumnIndex(sectionTZ, 3L);
		YardTestUtils.purgeUnitsReferencingBin(stack);
		inPosSlots[2] = stack.getAbnName() + "." + stack.getTierName(Long.valueOf(1L));
		stack = YardStack.findYardStackFromSectionAndColumnIndex(sectionBlk, 2L);
		YardTestUtils.purgeUnitsReferencingBin(stack);
		inPosSlots[3] = stack.getAbnName() + "." + stack.getTierName(Long.valueOf(1L));

		stack = YardStack.findYardStackFromSectionAndColumnIndex(sectionTZ, 4L);
		YardTestUtils.purgeUnitsReferencingBin(stack);
		inPosSlots[4] = stack.getAbnName() + "." + stack.getTierName(Long.valueOf(1L));
	}

	/**
	 * The IDs match those hard-coded in the populate helpers. Pass the same inNeedMorePlans value
	 * used there so that the second batch is removed too.
	 */
	protected void purgeAddedPositionables(boolean inMorePlansWereAdded) {
		InventoryTestUtils.purgeUnitsByEqId("TESTATTZ001");
		InventoryTestUtils.purgeUnitsByEqId("TESTTOTZ002");
		InventoryTestUtils.purgeUnitsByEqId("TESTATTZ003");
		InventoryTestUtils.purgeUnitsByEqId("TESTTOTZ004");
		InventoryTestUtils.purgeUnitsByEqId("TESTATTZ005");
		if (inMorePlansWereAdded) {
			InventoryTestUtils.purgeUnitsByEqId("TESTTOTZ006");
			InventoryTestUtils.purgeUnitsByEqId("TESTTOTZ007");
			InventoryTestUtils.purgeUnitsByEqId("TESTATTZ008");
		}
	}

	protected WorkAssignment findOrCreateWorkAssignment(@NotNull Che inChe, @NotNull WorkInstruction inWorkInstruction) throws BizViolation {
		return findOrCreateWorkAssignment(inChe, inWorkInstruction, false);
	}

	protected WorkAssignment findOrCreateWorkAssignment(@NotNull Che inChe, @NotNull WorkInstruction inWorkInstruction, boolean inAvoidYardpathCheck) throws BizViolation {
		return findOrCreateWorkAssignment(inChe, inWorkInstruction, inAvoidYardpathCheck, false);
	}

	/**
	 * An existing assignment for the che and work instruction is returned if it is active. If it
	 * is pending dispatch, it is dispatched through a TestControlDispatcher with both flags false.
	 * In any other case, including no assignment at all, a new single-unit CheAssignment is
	 * dispatched.
	 */
	protected WorkAssignment findOrCreateWorkAssignment(@NotNull Che inChe, @NotNull WorkInstruction inWorkInstruction, boolean inAvoidYardpathCheck, boolean inForceNoRefinement) throws BizViolation {
		WorkAssignment workAssignment = ControlTestUtils.getWaForCheAndWi(inChe, inWorkInstruction);
		if (workAssignment != null) {
			if (workAssignment.hasSomeActiveStatus()) {
				return workAssignment;
			}
			// an existing work assignment still pending dispatch gets dispatched now
			else if (WaStatusEnum.PENDING_DISPATCH.equals(workAssignment.getWorkassignmentStatusEnum())) {
				return new TestControlDispatcher(false, false).dispatchPendingWorkAssignment(workAssignment);
			}
		}
			
		// The unit assignment carries the yard visit key, the work instruction's position, and the
		// queue server class that ControlDispatcherPea derives from the visit's yard stowage type.
		CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(inWorkInstruction.getWiUyv().getUyvGkey(),
				inWorkInstruction.getWiPosition(), ControlDispatcherPea.getQueueServerClassFor(inWorkInstruction.getWiUyv().getUyvUfv().getUfvYardStowageType()));
		CheAssignment cheAssignment;
		// The move purpose depends on the che kind. An ITV delivers when the work instruction is
		// being carried and receives otherwise. An ASC always uses TRANSFER_OUT, even for inbound
		// jobs, and a QC uses QC_MOVE. Any other kind gets the constructor without a purpose.
		if (inChe.isItv()) {
			WaMovePurposeEnum itvMovePurpose = inWorkInstruction.isBeingCarried() ? WaMovePurposeEnum.ITV_DELIVER : WaMovePurposeEnum.ITV_RECEIVE;
			cheAssignment = new CheAssignment(inChe.getCheGkey(), Collections.singletonList(cheUnitAssignment), itvMovePurpose);
		} else if (inChe.getCheKindEnum().equals(CheKindEnum.ASC)) {
			cheAssignment = new CheAssignment(inChe.getCheGkey(), Collections.singletonList(cheUnitAssignment),
			                                  WaMovePurposeEnum.TRANSFER_OUT);
		} else if (inChe.getCheKindEnum().equals(CheKindEnum.QC)) {
			cheAssignment = new CheAssignment(inChe.getCheGkey(), Collections.singletonList(cheUnitAssignment),
			                                  WaMovePurposeEnum.QC_MOVE);
		} else {
			cheAssignment = new CheAssignment(inChe.getCheGkey(), Collections.singletonList(cheUnitAssignment));
		}
		
		// Refinement is forced off when the caller asks for it or when both ends of the move lie
		// in the same ASC block. The second flag tells the dispatcher whether to skip the yard
		// path check.
		boolean forceNoRefinement = inForceNoRefinement || ControlUtils.doPositionsBelongToSameAscBlock(inWorkInstruction.getWiToPosition(), inWorkInstruction.getWiFromPosition());
		TestControlDispatcher dispatcher = new TestControlDispatcher(forceNoRefinement, inAvoidYardpathCheck);
		return dispatcher.dispatch(cheAssignment);
	}

	/**
	 * Gives the ASC one che zone per block passed, each spanning that block's full row, column and
	 * tier range. The ASC block is required; either TZ block may be null, which skips its zone.
	 */
	@SuppressWarnings("SameParameterValue")
	protected static Che findOrCreateAscAssignZones(String inAscName, ChePool inPool,
	                                              PointOfWork inPow, AbstractBlock inAscBlock,
	                                              AbstractBlock inTzBlock,
	                                              AbstractBlock inOtherTzBlock) {
		// Initialize an appropriate ASC being used in this test, make sure it's assigned to a valid TZ region

		Che anAsc = ControlTestUtils.findOrCreateChe(inAscName, CheKindEnum.ASC, inPool, inPow);
		assertNotNull(anAsc);
		CheZone zone = ControlTestUtils.findOrCreateCheZone(anAsc,
				new BlockRange(inAscBlock, (int) inAscBlock.getMinRow(), (int) inAscBlock.getMaxRow(),
						(int) inAscBlock.getMinColumn(), (int) inAscBlock.getMaxColumn(),
						(int) inAscBlock.getMinTier(), (int) inAscBlock.getMaxTier()));
		assertNotNull(zone);

		if (inTzBlock != null) {
			zone = ControlTestUtils.findOrCreateCheZone(anAsc,
					new BlockRange(inTzBlock, (int) inTzBlock.getMinRow(), (int) inTzBlock.getMaxRow(),
							(int) inTzBlock.getMinColumn(), (int) inTzBlock.getMaxColumn(),
							(int) inTzBlock.getMinTier(), (int) inTzBlock.getMaxTier()));
			assertNotNull(zone);
		}

		if (inOtherTzBlock != null) {
			zone = ControlTestUtils.findOrCreateCheZone(anAsc,
					new BlockRange(inOtherTzBlock, (int) inOtherTzBlock.getMinRow(), (int) inOtherTzBlock.getMaxRow(),
							(int) inOtherTzBlock.getMinColumn(), (int) inOtherTzBlock.getMaxColumn(),
							(int) inOtherTzBlock.getMinTier(), (int) inOtherTzBlock.getMaxTier()));
			assertNotNull(zone);
		}

		return anAsc;
	}

	/**
	 * Same zone setup as findOrCreateAscAssignZones, for a che of kind AGV.
	 */
	@SuppressWarnings("SameParameterValue")
	protected static Che findOrCreateAgvAssignZones(String inAgvName, ChePool inPool,
	                                              PointOfWork inPow, AbstractBlock inAscBlock,
	                                              AbstractBlock inTzBlock,
	                                              AbstractBlock inOtherTzBlock) {
		// Initialize an appropriate AGV being used in this test, make sure it's assigned to a valid TZ region

		Che anAgv = ControlTestUtils.findOrCreateChe(inAgvName, CheKindEnum.AGV, inPool, inPow);
		assertNotNull(anAgv);
		CheZone zone = ControlTestUtils.findOrCreateCheZone(anAgv,
				new BlockRange(inAscBlock, (int) inAscBlock.getMinRow(), (int) inAscBlock.getMaxRow(),
						(int) inAscBlock.getMinColumn(), (int) inAscBlock.getMaxColumn(),
						(int) inAscBlock.getMinTier(), (int) inAscBlock.getMaxTier()));
		assertNotNull(zone);

		if (inTzBlock != null) {
			zone = ControlTestUtils.findOrCreateCheZone(anAgv,
					new BlockRange(inTzBlock, (int) inTzBlock.getMinRow(), (int) inTzBlock.getMaxRow(),
							(int) inTzBlock.getMinColumn(), (int) inTzBlock.getMaxColumn(),
							(int) inTzBlock.getMinTier(), (int) inTzBlock.getMaxTier()));
			assertNotNull(zone);
		}

		if (inOtherTzBlock != null) {
			zone = ControlTestUtils.findOrCreateCheZone(anAgv,
					new BlockRange(inOtherTzBlock, (int) inOtherTzBlock.getMinRow(), (int) inOtherTzBlock.getMaxRow(),
							(int) inOtherTzBlock.getMinColumn(), (int) inOtherTzBlock.getMaxColumn(),
							(int) inOtherTzBlock.getMinTier(), (int) inOtherTzBlock.getMaxTier()));
			assertNotNull(zone);
		}

		return anAgv;
	}


	/**
	 * Runs the TZ decker for one work instruction or a twin pair without going through the control
	 * manager, then applies the chosen slot. It returns the input list unchanged when the event
	 * names no slot and no stack. It returns null when decking failed and every work instruction
	 * is a discharge. Otherwise it returns the work instructions updated or created for the TZ.
	 */
	@SuppressWarnings("SameParameterValue")
	protected List<WorkInstruction> findOrCreateTransferWorkInstructionDirectInvokerCall(
			@NotNull List<WorkInstruction> inContextWorkInstructionList,
	        QueueTimeWindow inTimeWindow, Collection<QueueJob> inOutUpdatedReservations,
	        Serializable inFindNearBinGKey, QueueServerClass inPreferableTransferType,
	        List<AbstractBin> inPreferredTZs, boolean inHardTzPreference,
	        List<Serializable> inAvoidStacksList, Che inAgv, String inOptionalBinNameToChangeWiDestBeforeLock,
			String inOptionalBinNameToInsertWiBeforeContextWi, IProblemSolverClient inClient) throws BizViolation {
		
		// Passing a solver client fails at once with IllegalArgumentException; the invoker built
		// below takes none.
		Preconditions.checkArgument(inClient == null, "invalid test pattern, do not pass problem solver client");		

		Map<String, Object> agvProperties = new HashMap<>();
		// The lift mode goes into the properties only when the AGV has a lift capacity value, and
		// defaults to NONE when its lift status is null. With no AGV the map stays empty.
		CheLiftOperationalStatusEnum agvLiftModeEnum = CheLiftOperationalStatusEnum.NONE;
		if(inAgv != null) {
			Float wghtLimit = (Float) inAgv.getFieldValue(ArgoField.CHE_LIFT_CAPACITY_IN_KG);
			if (wghtLimit != null){

				if(inAgv.getCheLiftOperationalStatus() != null) {
					agvLiftModeEnum = inAgv.getCheLiftOperationalStatus();
				}
				agvProperties.put("agvLiftMode", agvLiftModeEnum);
			}
		}

		// The first work instruction leads the decking; an empty list fails here.
		WorkInstruction leadingWI = inContextWorkInstructionList.get(0);
		// The stowage, from and to blocks are each the level-2 ancestor of the position's bin,
		// kept only when that bin is a yard block.
		LocPosition stowagePosition = TransferZoneDeckerUtils.getPositionForTzDecking(leadingWI);
		AbstractBin bin = stowagePosition.getPosBin();
		AbstractBin stowageBin = (bin != null ? bin.findAncestorBinAtLevel(2L): null);
		AbstractYardBlock stowageBlock = null;
		if (AbstractBin.isBinInstanceOf(stowageBin, AbstractYardBlock.class)) {
			stowageBlock = (AbstractYardBlock) HibernateApi.getInstance().downcast(stowageBin, AbstractYardBlock.class);
		}

		LocPosition fromPos = leadingWI.getWiFromPosition();
		AbstractBin fromBin = fromPos.getPosBin();
		AbstractBin fromBlockBin = (fromBin != null ? fromBin.findAncestorBinAtLevel(2L): null);
		AbstractYardBlock fromYardBlock = null;
		if (AbstractBin.isBinInstanceOf(fromBlockBin, AbstractYardBlock.class)) {
			fromYardBlock = (AbstractYardBlock) HibernateApi.getInstance().downcast(fromBlockBin, AbstractYardBlock.class);
		}

		LocPosition toPos = leadingWI.getWiToPosition();
		AbstractBin toBin = toPos.getPosBin();
		AbstractBin toBlockBin = (toBin != null ? toBin.findAncestorBinAtLevel(2L): null);
		AbstractYardBlock toYardBlock = null;
		if (AbstractBin.isBinInstanceOf(toBlockBin, AbstractYardBlock.class)) {
			toYardBlock = (AbstractYardBlock) HibernateApi.getInstance().downcast(toBlockBin, AbstractYardBlock.class);
		}

		// This is true when the move starts in an unknown block or in a block other than the
		// stowage block. From ASC block A with stowage block A gives false; from a TZ block with
		// stowage block A gives true.
		boolean isTransferringIntoStowageBlock = fromYardBlock == null || !fromYardBlock.equals(stowageBlock);

		// Two or more work instructions deck as twins, and the second one's unit facility visit is
		// passed under "twinUFV".
		boolean deckAsTwins = (inContextWorkInstructionList.size() > 1);
		if(agvProperties != null && deckAsTwins &&
				inContextWorkInstructionList.size() > 1 && inContextWorkInstructionList.get(1) != null) {
			agvProperties.put("twinUFV",inContextWorkInstructionList.get(1).getWiUfv());
		}
		TransferZoneDeckerInvoker invoker = new BaseTzDeckingTestCase.TestTzDeckerInvoker(inContextWorkInstructionList, stowageBlock.getBlockName(),
        		stowageBin, inTimeWindow, inFindNearBinGKey, inPreferableTransferType,
		            inPreferredTZs, inAvoidStacksList, agvProperties, inOptionalBinNameToChangeWiDestBeforeLock, inOptionalBinNameToInsertWiBeforeContextWi);
		invoker.setDeckAsTwins(deckAsTwins);
		// Every direct call requires a TP reservation and uses NON_URGENT urgency.
		invoker.setTpReservationRequired(true);
		invoker.setTransferringIntoBlock(isTransferringIntoStowageBlock);
		invoker.setHardTzPreference(inHardTzPreference);
		invoker.setUrgency(QueueJob.JobUrgency.NON_URGENT);
		SlotChoiceCompletionEvent bestCompletionEvent = invoker.invoke();



		boolean slotNameValid = bestCompletionEvent.getChosenSlotName() != null && !bestCompletionEvent.getChosenSlotName().isEmpty();
		boolean slotKeyValid = bestCompletionEvent.getStackKey() != null;

		// No slot name, no stack key and no failure means nothing needs decking, so the input list
		// comes back unchanged.
		if (!slotNameValid && !slotKeyValid && !bestCompletionEvent.isFailedToDeck()) {
			LOGGER.debug("Empty SCCE received. No decking required for given context WIs");
			return inContextWorkInstructionList;
		}

		// On failure, each discharge work instruction is redirected to the FDEC block position and
		// saved. The first non-discharge in list order throws TZWI_NO_SOLUTIONS_FOUND naming the
		// leading work instruction, and any discharges before it stay redirected.
		if(bestCompletionEvent.isFailedToDeck()) {
			for (WorkInstruction wi : inContextWorkInstructionList) {
				if (wi.getWiMoveKind() == WiMoveKindEnum.VeslDisch) {
					LOGGER.warn("Changing destination of " + wi.describeWi() + " to FDEC to trigger redecking by XPS");
					LocPosition fdec = ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.FDEC);
					wi.updateWiPosition(fdec);
					HibernateApi.getInstance().saveOrUpdate(wi);
				} else {
					throw BizViolation.create(ControlPropertyKeys.TZWI_NO_SOLUTIONS_FOUND, null, inContextWorkInstructionList.get(0).describeWi());
				}
			}

			return null;
		}

		// Reservations the decker changed are added to the caller's collection, which must be
		// non-null and accept additions.
		inOutUpdatedReservations.addAll(bestCompletionEvent.getUpdatedReservations());


		String binName = bestCompletionEvent.getChosenSlotName();
		EquipBasicLengthEnum basicLength = leadingWI.getWiUfv().getBasicLength();
		YardStack bestStack;
		// Without a slot name, the bin is built from the chosen stack. With a tier above 0 it is
		// that tier's bin name for the visit's basic length; otherwise it is the stack name for
		// BASIC20 and the stack's alternate name for other lengths. A null stack throws
		// TZWI_NO_SOLUTIONS_FOUND.
		if (binName == null || binName.isEmpty()) {

			bestStack = (YardStack) HibernateApi.getInstance().load(YardStack.class, bestCompletionEvent.getStackKey());
			if (bestStack == null) {
				throw BizViolation.create(ControlPropertyKeys.TZWI_NO_SOLUTIONS_FOUND, null, leadingWI);
			}

			if (bestCompletionEvent.getTier() > 0) {
				binName = bestStack.getBinNameWithTier(LocPosition.getBinNameTypeEnumFromEquipBasicLengthEnum(basicLength),
						bestStack.getTierName(bestCompletionEvent.getTier()));
			} else {
				binName = (EquipBasicLengthEnum.BASIC20.equals(basicLength) ? bestStack.getAbnName() : bestStack.getAbnNameAlt());
			}

		}

		List<LocPosition> posList = new ArrayList<>();
		UnitYardVisit uyv = leadingWI.getWiUyv();
		LocPosition tzPosition = LocPosition.createYardPosition(uyv.getUyvYard(), binName,
				null,
				uyv.getUyvUfv().getBasicLength(), true);
		posList.add(tzPosition);

		// For exactly two work instructions the paired stack key is required, and the twin goes to
		// tier 1 of that stack. A missing key throws TZWI_NO_SOLUTIONS_FOUND_FOR_TWIN for the
		// second work instruction.
		if(inContextWorkInstructionList.size() == 2) {
			Serializable twinStackKey = bestCompletionEvent.getPairedStackKey();
			if (twinStackKey == null) {
				throw BizViolation.create(ControlPropertyKeys.TZWI_NO_SOLUTIONS_FOUND_FOR_TWIN, null, inContextWorkInstructionList.get(1));
			}
			YardStack twinStack = (YardStack) HibernateApi.getInstance().load(YardStack.class, twinStackKey);
			uyv = inContextWorkInstructionList.get(1).getWiUyv();
			tzPosition = LocPosition.createYardPosition(uyv.getUyvYard(), twinStack.getAbnName() + "." + twinStack.getTierName(1L),
					null,
					uyv.getUyvUfv().getBasicLength(), true);
			posList.add(tzPosition);
		}


		WorkQueue transferWQ = WorkQueue.findOrCreateWorkQueue(leadingWI.getWiUyv().getUyvYard().getYrdGkey(), WorkQueue.getTransferWqName());
		boolean shouldUpdateExistingPlan = false;

		// The existing plans are updated in place when the to-block is a TZ block, or when the
		// move goes into the stowage block and already ends there. Otherwise
		// createTransferZoneWorkInstructions adds new transfer work instructions.
		if (toYardBlock != null && toYardBlock.isTransferZoneBlock()) {
				shouldUpdateExistingPlan = true;
		} else if (isTransferringIntoStowageBlock && toYardBlock != null && toYardBlock.equals(stowageBlock)) {
				shouldUpdateExistingPlan = true;
		}

		List<WorkInstruction> tzwiList = createTransferZoneWorkInstructions(
				inContextWorkInstructionList,
				transferWQ,
				isTransferringIntoStowageBlock,
				shouldUpdateExistingPlan,
				posList);

		// Flushing writes the new and changed work instructions to the database before the list is
		// returned.
		HibernateApi.getInstance().flush();
		return tzwiList;
	}

	/**
	 * Builds a "QCPL" discharge event for inChe; ControlTestUtils then sets the container's carry
	 * position and door direction on the AGV.
	 */
	@NotNull
	protected static EcEvent createEcEventForDischargePutToAgv(@NotNull Che inChe, String inUnitIdName, @NotNull CarryPositionEnum inCarryPos, @NotNull DoorDirectionEnum inDoorDir) {
		EcEvent evt = EcEvent.create("QCPL", new Date(), inChe, inUnitIdName, null,
				        WiMoveKindEnum.VeslDisch.getKey(), false, (long) 0, "", "", "", null, null, false);
		decorateEcEventForSettingCntrOnAgv(inChe, inCarryPos, inDoorDir, evt);
		return evt;
	}

	protected static EcEvent createEcEventForYardPutToAgv(@NotNull Che inChe, String inUnitIdName, @NotNull CarryPositionEnum inCarryPos, @NotNull DoorDirectionEnum inDoorDir) {
		return ControlTestUtils.createEcEventForYardPutToAgv(inChe, inUnitIdName, inCarryPos, inDoorDir);
	}

	/**
	 * Delegates to ControlTestUtils to set the container position on the AGV for the event.
	 */
	private static void decorateEcEventForSettingCntrOnAgv(@NotNull Che inChe, @NotNull CarryPositionEnum inCarryPos, @NotNull DoorDirectionEnum inDoorDir, EcEvent inEvt) {
		ControlTestUtils.decorateEcEventForSettingCntrOnAgv(inChe, inCarryPos, inDoorDir, inEvt);
	}

	/**
	 * Builds the lane slot and position id from letter codes. Door FWD gives F, AFT gives R,
	 * anything else U; spreader FWD gives H, AFT L, CENTER C, anything else U. Example: QC "QC01",
	 * spreader FWD and door AFT give slot "QC01.H.R" and position id "QC01.01.1.H" after the
	 * QCLANE prefix and a dot. The event is saved and flushed.
	 */
	@NotNull
	protected static EcEvent createEcEventForDischargePutToQcLane(@NotNull Che inQC, String inUnitIdName, @NotNull CarryPositionEnum inSpreaderPos, @NotNull DoorDirectionEnum inDoorDir) {
		EcEvent evt = EcEvent.create("QCPL", new Date(), inQC, inUnitIdName, null,
				WiMoveKindEnum.VeslDisch.getKey(), false, (long) 0, "", "", "", null, null, false);
		String posOpPrefix = EciPosType.QCLANE.toString();
		String qcName = inQC.getCheShortName();
		String doorDir = DoorDirectionEnum.FWD.equals(inDoorDir) ? "F" : DoorDirectionEnum.AFT.equals(inDoorDir) ? "R" : "U";
		String carryPos = CarryPositionEnum.FWD.equals(inSpreaderPos)? "H" : CarryPositionEnum.AFT.equals(inSpreaderPos)? "L":
											CarryPositionEnum.CENTER.equals(inSpreaderPos)? "C" : "U";
		String posOpPosId = posOpPrefix + "." + qcName + ".01.1." + carryPos;
		String locSlot = qcName + "." + carryPos + "." + doorDir;
		evt.setEceventLocSlot(locSlot);
		evt.setEceventPosOperationalPosId(posOpPosId);
		HibernateApi.getInstance().save(evt);
		HibernateApi.getInstance().flush();
		return evt;
	}

	/**
	 * Processes the context work instructions in list order, taking the position at the same index
	 * from inTzPositionList, so that list needs one entry per context work instruction. In update
	 * mode, each context work instruction gets its TZ position and is returned itself. Otherwise a
	 * new work instruction is created in the transfer work queue at its last sequence number and
	 * returned in its place.
	 */
	private static List<WorkInstruction> createTransferZoneWorkInstructions(List<WorkInstruction> inContextWIList, WorkQueue inTransferWQ,
	                                           boolean inIsTransferringIntoStowageBlock, boolean inShouldUpdateExistingPlan,
	                                           List<LocPosition> inTzPositionList) {

		ArrayList<WorkInstruction> transferWIList = new ArrayList<>();
		int posIndex = 0;
		for (WorkInstruction contextWI : inContextWIList) {
			if (inShouldUpdateExistingPlan) {
				contextWI.setFieldValue(MovesField.WI_POSITION, inTzPositionList.get(posIndex));
				HibernateApi.getInstance().saveOrUpdate(contextWI);
				transferWIList.add(contextWI);
				posIndex++;
				continue;
			}

			FieldChanges fcs = new FieldChanges();
			LocPosition planPosition;
			Double moveNumber;
			// When leaving the stowage block, the new work instruction goes to the TZ slot,
			// numbered with calculateNewWiMoveNumberPrev. It copies the context work instruction's
			// estimated move time and assigned chassis id, and is marked almost imminent.
			if (!inIsTransferringIntoStowageBlock) {
				// Set destination position to the selected TZ bay
				planPosition = inTzPositionList.get(posIndex);
				moveNumber = contextWI.calculateNewWiMoveNumberPrev();
				fcs.setFieldChange(MovesField.WI_ESTIMATED_MOVE_TIME, contextWI.getWiEstimatedMoveTime());
				fcs.setFieldChange(MovesField.WI_ASSIGNED_CHASS_ID, contextWI.getWiAssignedChassId());
				fcs.setFieldChange(MovesField.WI_IS_ALMOST_IMMINENT, true);

			} else {
				// Set destination position to the chosen slot within the TZ and
				// keep the final destination position as is
				planPosition = contextWI.getWiToPosition();
				// When entering the stowage block, the new work instruction takes the context work
				// instruction's final destination and the number from
				// calculateNewWiMoveNumberNext. The context work instruction is pointed at the TZ
				// slot and flushed before the new one is created.
				moveNumber = contextWI.calculateNewWiMoveNumberNext();
				contextWI.setFieldValue(MovesField.WI_POSITION, inTzPositionList.get(posIndex));
				HibernateApi.getInstance().flush();
			}
			WorkInstruction transferWI = WorkInstruction.createWorkInstruction(contextWI.getWiUyv(),
						moveNumber, inTransferWQ,
						inTransferWQ.getLastSequenceNbr().intValue(), planPosition);
			transferWI.applyFieldChanges(fcs);

			HibernateApi.getInstance().saveOrUpdate(transferWI);
			transferWIList.add(transferWI);
			posIndex++;
		}
		return transferWIList;
	}

	/**
	 * The row and column bounds are inclusive, missing stacks are skipped, and the given move
	 * kinds are written for each stack found. Rows 21 to 22 with columns 1 to 5 touch up to ten
	 * stacks.
	 */
	protected void allowMoveKindsForTzRange(StackBlock inTzBlock, long inMinRow, long inMaxRow, long inMinColumn, long inMaxColumn, Collection<WiMoveKindEnum> inMoveKindsAllowed) {
		for (long row = inMinRow; row <= inMaxRow; row++) {
			YardSection section = YardSection.findYardSectionFromBlockAndRowIndex(inTzBlock, row);
			for (long col = inMinColumn; col <= inMaxColumn; col++) {
				YardStack stack = YardStack.findYardStackFromSectionAndColumnIndex(section, col);
				if (stack != null) {
					MoveKindAllowed.createOrUpdateMoveKindsAllowed(stack, inMoveKindsAllowed, ContextHelper.getThreadYard());
				}
			}
		}
	}

	/**
	 * Writes an empty move-kind collection for each stack found in the range.
	 */
	protected void invalidateMoveKindsForTzRange(StackBlock inTzBlock, long inMinRow, long inMaxRow, long inMinColumn, long inMaxColumn) {
		allowMoveKindsForTzRange(inTzBlock, inMinRow, inMaxRow, inMinColumn, inMaxColumn, new ArrayList<>());
	}

	/**
	 * True allows VeslLoad, VeslDisch and YardMove on the block; false writes an empty set.
	 */
	protected void setWSMoveKindAllowedForTZ(StackBlock inTZBlock, boolean inAllowWSMoves) {
		if (inAllowWSMoves) {
			YardTestUtils.createOrUpdateMoveKindsAllowed(inTZBlock, new WiMoveKindEnum[] { WiMoveKindEnum.VeslLoad, WiMoveKindEnum.VeslDisch, WiMoveKindEnum.YardMove });
		} else {
			YardTestUtils.createOrUpdateMoveKindsAllowed(inTZBlock, new WiMoveKindEnum[0]);
		}
	}

	/**
	 * Sets rack status on the stacks named inTZPrefix + "0414" and inTZPrefix + "0434". The second
	 * is skipped when no bin has that name; the first is not checked.
	 */
	protected void setTPRackStatusesForEndTZDecking(String inTZPrefix) {
		String stackName = inTZPrefix + "0414";
		StackStatus stackTPAsync = YardTestUtils.findOrCreateStackStatus(getYardBinFromBinName(stackName));
		StackStatusUtils.updateRackStatus(stackTPAsync, true);

		stackName = inTZPrefix + "0434";
		AbstractBin theBin = getYardBinFromBinName(stackName);
		if(theBin != null) {
			stackTPAsync = YardTestUtils.findOrCreateStackStatus(theBin);
			StackStatusUtils.updateRackStatus(stackTPAsync, true);
		}

	}

	/**
	 * For i from 1 to 5, sets rack status on the stacks named prefix + row + "1" + i and prefix +
	 * row + "3" + i, ten stacks in all. Prefix "TZ" with row "21" gives TZ2111 to TZ2115 and
	 * TZ2131 to TZ2135.
	 */
	protected void setTPRackStatusesForWholeEndTZRow(String inTZPrefix, String inRowPrefix) {
		for(int i = 1; i <= 5; i++) {
			String stackName = inTZPrefix + inRowPrefix + "1" + i;
			StackStatus stackTPAsync = YardTestUtils.findOrCreateStackStatus(getYardBinFromBinName(stackName));
			StackStatusUtils.updateRackStatus(stackTPAsync, true);
			stackName = inTZPrefix + inRowPrefix + "3" + i;
			stackTPAsync = YardTestUtils.findOrCreateStackStatus(getYardBinFromBinName(stackName));
			StackStatusUtils.updateRackStatus(stackTPAsync, true);
		}
	}

	/**
	 * Same as setTPRackStatusesForWholeEndTZRow, but for i from 1 to 3, six stacks in all.
	 */
	protected void  setTPRackStatusesForHalfEndTZRow(String inTZPrefix, String inRowPrefix) {
		for(int i = 1; i <= 3; i++) {
			String stackName = inTZPrefix + inRowPrefix + "1" + i;
			StackStatus stackTPAsync = YardTestUtils.findOrCreateStackStatus(getYardBinFromBinName(stackName));
			StackStatusUtils.updateRackStatus(stackTPAsync, true);
			stackName = inTZPrefix + inRowPrefix + "3" + i;
			stackTPAsync = YardTestUtils.findOrCreateStackStatus(getYardBinFromBinName(stackName));
			StackStatusUtils.updateRackStatus(stackTPAsync, true);
		}
	}

	/**
	 * A TransferZoneDeckerInvoker for tests that skips the yard path model accessibility check
	 * and can alter the leading work instruction before decking and before the lock is acquired.
	 */
	static class TestTzDeckerInvoker extends  TransferZoneDeckerInvoker {

		/**
		 * Bin name for the extra work instruction created in acquireLock; null skips it.
		 */
		String _binNameToChangeWiDest;
		/**
		 * Bin name of the yard move inserted ahead of the leading work instruction in invoke; null
		 * skips it.
		 */
		String _binNameToInsertWiBefore;

		TestTzDeckerInvoker(@NotNull List<WorkInstruction> inWorkInstructions, @NotNull String inBlockName,
							@NotNull AbstractBin inStowageBin, @Nullable QueueTimeWindow inQueueTimeWindow,
							@Nullable Serializable inFindNearBinGkey, @NotNull QueueServerClass inPreferrableTransferType,
							List<AbstractBin> inPreferredBins, List<Serializable> inAvoidStackKeyList,
		                            Map<String, Object> inRackValidationProperties, String inBinNameToChangeWiDest,
		                            String inOptionalBinNameToInsertWiBeforeContextWi) {
			super(inWorkInstructions, inBlockName, inStowageBin, inQueueTimeWindow,
				inFindNearBinGkey, inPreferrableTransferType, inPreferredBins, inAvoidStackKeyList,
				inRackValidationProperties);

			_binNameToChangeWiDest = inBinNameToChangeWiDest;
			_binNameToInsertWiBefore = inOptionalBinNameToInsertWiBeforeContextWi;
		}

		@Override
		@Nullable
		public SlotChoiceCompletionEvent invoke(boolean inUseLock) throws BizViolation {
			// The leading context work instruction is populated first, because the inserted move
			// below reads it through getLeadingContextWI.
			populateLeadingContextWi();

			//handle the test-specific 'make-non-immediate' logic here
            if (_binNameToInsertWiBefore != null) {
                WorkInstruction leadingWI = getLeadingContextWI();
                UnitYardVisit uyv = leadingWI.getWiUyv();
                WorkInstruction priorWi = ControlTestUtils.planUnitYardMove(uyv, _binNameToInsertWiBefore);
                // Move numbers 1.0 and 2.0 give the new yard move the lower number. The asserts
                // check that the leading move now starts at _binNameToInsertWiBefore and that it
                // is the new move's next work instruction.
                priorWi.updateWiMoveNumber(1.0);
                leadingWI.updateWiMoveNumber(2.0);
                HibernateApi.getInstance().flush();
                LocPosition fromPos = leadingWI.getWiFromPosition();
                TestCase.assertEquals(_binNameToInsertWiBefore, fromPos.getPosBin().getAbnName());
                TestCase.assertEquals(priorWi.getNextWorkInstruction(), leadingWI);
            }

			return super.invoke(inUseLock);
		}

		/**
		 * A fixed 0.9 replaces the superclass threshold for preferred TZ scores.
		 */
		protected double getThresholdForPreferedTzScore() throws BizViolation {
			return 0.9;
		}

		@Override
		protected void acquireLock(String inBinName) throws BizViolation {
			if (_binNameToChangeWiDest != null) {
				//handle the test-specific 'move-before-lock-obtained' logic here instead of in the test body directly
				WorkInstruction leadingWI = getLeadingContextWI();
				UnitYardVisit uyv = leadingWI.getWiUyv();
				LocPosition tzPosition = LocPosition.createYardPosition(uyv.getUyvYard(), _binNameToChangeWiDest,
				                                                        null, uyv.getUyvUfv().getBasicLength(), true);
				WorkQueue transferWQ = WorkQueue.findOrCreateWorkQueue(uyv.getUyvYard().getYrdGkey(), WorkQueue.getTransferWqName());
				// The extra work instruction for the leading visit goes into the transfer work
				// queue with move number 0.5. It is flushed before the superclass takes the lock
				// on inBinName.
				WorkInstruction.createWorkInstruction(uyv, 0.5, transferWQ, transferWQ.getLastSequenceNbr().intValue(), tzPosition);
				HibernateApi.getInstance().flush();
			}
			super.acquireLock(inBinName);
		}

		/**
		 * Always true, so decking here does not depend on the yard path model.
		 */
		protected boolean isTZAccessibleInYardPathModel(AbstractBin inTZBlock) throws BizViolation {
			//we now assume that the TZ is accessible
			return true;
		}
	}

	private void createTankEquipTypes() {
		startHibernateAtYard1111();
		// TANK_EQUIP_TYPE gets ISO group TD, in a session of its own.
		EquipType equipType = EquipType.findOrCreateEquipType(TANK_EQUIP_TYPE);
		equipType.setFieldValue(ArgoRefField.EQTYP_ISO_GROUP, EquipIsoGroupEnum.TD);
		endHibernate();
	}

	/**
	 * Returns a ControlManagerPea whose TZ work instruction provider builds decker invokers that
	 * treat every TZ as accessible in the yard path model. All other behavior comes from the
	 * superclass.
	 */
	@NotNull
	protected static IControlManager getMockControlManagerNoYardPathCheck() {
		return new ControlManagerPea() {
			@Override
			protected TransferZoneWorkInstructionProvider getTzWorkInstructionProvider(List<WorkInstruction> inWorkInstructionList,
																					   QueueTimeWindow inTimeWindow,
																					   Serializable inFindNearBinGKey,
																					   QueueServerClass inPreferableTransferType,
																					   List<AbstractBin> inPreferredTZsAndTPs,
																					   boolean inHardTzPreference,
                                                                                       Che inCarryChe, QueueJob.JobUrgency inUrgency) {
				return new TransferZoneWorkInstructionProvider(inWorkInstructionList, inTimeWindow,
						inFindNearBinGKey, inPreferableTransferType, inPreferredTZsAndTPs, inHardTzPreference, inCarryChe, inUrgency) {

					@Override
					protected TransferZoneDeckerInvoker getTzDeckerInvoker(@NotNull List<WorkInstruction> inWorkInstructions, @NotNull String inBlockName,
																		   @NotNull AbstractBin inStowageBin, @Nullable QueueTimeWindow inQueueTimeWindow,
																		   @Nullable Serializable inFindNearBinGkey, @NotNull QueueServerClass inPreferrableTransferType,
																		   List<AbstractBin> inPreferredBins, List<Serializable> inAvoidStackKeyList,
					                                                       Map<String, Object> inRackValidationProperties) {
						return new TransferZoneDeckerInvoker(inWorkInstructions, inBlockName, inStowageBin, inQueueTimeWindow,
								inFindNearBinGkey, inPreferrableTransferType, inPreferredBins, inAvoidStackKeyList,
						                                     inRackValidationProperties) {

							protected boolean isTZAccessibleInYardPathModel(AbstractBin inTZBlock) throws BizViolation {
								//we now assume that the TZ is accessible
								return true;
							}
						};
					}
				};
			}
		};
	}

	/**
	 * A wrapper of the ControlDispatcherPea that allows for testing of the performDeckingRefinements behavior.
	 */
	static class TestControlDispatcher extends ControlDispatcherPea {

		/**
		 * The no-refinement flag keeps its field default of true here, because field initializers
		 * run before this body.
		 */
		TestControlDispatcher() {
			_checkedRedeckingPreference = null;
		}

		/**
		 * Only the no-refinement and yard path flags are set; avoid-current stays false and the
		 * transfer type stays undefined.
		 */
		TestControlDispatcher(boolean inForceTzDeckingNoRefine, boolean inAvoidYardPathCheck) {
			_forceTzDeckingNoRefine = inForceTzDeckingNoRefine;
			_avoidyardPathCheck = inAvoidYardPathCheck;
			_checkedRedeckingPreference = null;
		}

		/**
		 * inRequiredTransferType replaces the undefined default, so performDeckingRefinement sets
		 * it as the preferable transfer type.
		 */
		TestControlDispatcher(boolean inForceTzDeckingNoRefine, boolean inForceTzDeckingAvoidCurrent,
		                      boolean inAvoidYardPathCheck, QueueServerClass inRequiredTransferType) {
			_forceTzDeckingNoRefine = inForceTzDeckingNoRefine;
			_forceTzDeckingAvoidCurrent = inForceTzDeckingAvoidCurrent;
			_avoidyardPathCheck = inAvoidYardPathCheck;
			_checkedRedeckingPreference = null;
			_requestedTransferType = inRequiredTransferType;
		}

		/**
		 * No-refinement is turned off, so the superclass refines and the second twin's redecking
		 * preference can be checked against inCheckedRedeckingPreference.
		 */
		TestControlDispatcher(TransferZoneRedeckingPreference inCheckedRedeckingPreference) {
			_checkedRedeckingPreference = inCheckedRedeckingPreference;
			_forceTzDeckingNoRefine = false;
		}

		/**
		 * A non-null problem type makes getControlManager use a manager whose decker invokers
		 * report that type, unless the yard path check is also avoided.
		 */
		TestControlDispatcher(String inAlternativeTzDeckingProblemType) {
			_alternativeTzDeckingProblemType = inAlternativeTzDeckingProblemType;
			_forceTzDeckingNoRefine = false;
		}

		@Override
		protected void refineRedeckingPreferenceForSecondTwin(CheUnitAssignment inUnitAssignment, boolean inIsFirstAssignment) throws BizViolation {
			// The superclass refines first. For assignments other than the first, the resulting
			// preference must then equal the one given to the constructor, when one was given.
			super.refineRedeckingPreferenceForSecondTwin(inUnitAssignment, inIsFirstAssignment);
			if (!inIsFirstAssignment && _checkedRedeckingPreference != null) {
				TestCase.assertEquals(_checkedRedeckingPreference, inUnitAssignment.getRedeckPreference());
			}
		}

		@Override
		public BizViolation performDispatchValidations(@NotNull Che inChe, @NotNull WorkInstruction inWorkInstruction, WorkAssignment inWorkAssignment) throws BizViolation {
			// Returns null for every call instead of running the superclass validations.
			return null;
		}

		@Override
		@Nullable
		protected WorkInstruction performDeckingRefinement(@NotNull Che inChe, @NotNull CheUnitAssignment inUnitAssignment,
                                                         boolean inIsFirstAssignment, boolean inShouldConsiderTwinDoorDirections) throws BizViolation {
			// UTR ches get no refinement; the visit's next work instruction is returned directly.
			if (inChe.isUtrChe()) {
				Serializable uyvKey = inUnitAssignment.getUyvGkey();
				UnitYardVisit uyv = UnitYardVisit.hydrate(uyvKey);
				return uyv.getNextWorkInstruction();
			}
			// No-refinement takes precedence over avoid-current. An undefined requested transfer
			// type leaves the assignment's own transfer type in place.
			if (_forceTzDeckingNoRefine) {
				inUnitAssignment.setTransferZoneRedeckingPreference(TransferZoneRedeckingPreference.NONE);
			}
			else if (_forceTzDeckingAvoidCurrent) {
				inUnitAssignment.setTransferZoneRedeckingPreference(TransferZoneRedeckingPreference.AVOID_CURRENT);
			}
			if (! _requestedTransferType.isUndefined()) {
				inUnitAssignment.setPreferableTransferType(_requestedTransferType);
			}
			return super.performDeckingRefinement(inChe, inUnitAssignment, inIsFirstAssignment, inShouldConsiderTwinDoorDirections);
		}

		@Override
		@Nullable
		protected WorkInstruction performDeckingRefinement(@NotNull Che inChe, @NotNull CheUnitAssignment inUnitAssignment,
		                                                   boolean inIsFirstAssignment) throws BizViolation {
			// The three-argument form always considers twin door directions.
			return performDeckingRefinement(inChe, inUnitAssignment, inIsFirstAssignment, true);
		}

		/**
		 * For testing changes to the decking, we sometimes want to disable the
		 * exterior yard path model checking.
		 * To circumvent this we can simply use the mock control manager.
		 */
		@Override
		@NotNull
		protected IControlManager getControlManager() {
			// The yard path bypass takes precedence, then an alternative problem type, then the
			// superclass manager.
			return _avoidyardPathCheck ?
					BaseTzDeckingTestCase.getMockControlManagerNoYardPathCheck() :
					_alternativeTzDeckingProblemType == null ? super.getControlManager() :  getMockControlManagerForTzDeckerProblem(_alternativeTzDeckingProblemType);
		}

		/**
		 * Like getMockControlManagerNoYardPathCheck, but the invoker reports inTzDeckerProblemType
		 * as its problem type and keeps the yard path check.
		 */
		@NotNull
		private static IControlManager getMockControlManagerForTzDeckerProblem(String inTzDeckerProblemType) {
			return new ControlManagerPea() {
				@Override
				protected TransferZoneWorkInstructionProvider getTzWorkInstructionProvider(List<WorkInstruction> inWorkInstructionList,
																						   QueueTimeWindow inTimeWindow,
																						   Serializable inFindNearBinGKey,
																						   QueueServerClass inPreferableTransferType,
																						   List<AbstractBin> inPreferredTZsAndTPs,
																						   boolean inHardTzPreference,
                                                                                           Che inCarryChe, QueueJob.JobUrgency inUrgency) {
					return new TransferZoneWorkInstructionProvider(inWorkInstructionList, inTimeWindow,
							inFindNearBinGKey, inPreferableTransferType, inPreferredTZsAndTPs, inHardTzPreference,
					                                               inCarryChe, inUrgency) {

						@Override
						protected TransferZoneDeckerInvoker getTzDeckerInvoker(@NotNull List<WorkInstruction> inWorkInstructions, @NotNull String inBlockName,
						                                                       @NotNull AbstractBin inStowageBin, @Nullable QueueTimeWindow inQueueTimeWindow,
						                                                       @Nullable Serializable inFindNearBinGkey, @NotNull QueueServerClass inPreferrableTransferType,
						                                                       List<AbstractBin> inPreferredBins, List<Serializable> inAvoidStackKeyList,
						                                                       Map<String, Object> inRackValidationProperties) {
							return new TransferZoneDeckerInvoker(inWorkInstructions, inBlockName, inStowageBin, inQueueTimeWindow,
									inFindNearBinGkey, inPreferrableTransferType, inPreferredBins, inAvoidStackKeyList,
							                                     inRackValidationProperties) {

								protected String getTzDeckingProblemType() {
									return inTzDeckerProblemType;
								}
							};
						}
					};
				}
			};
		}

		/**
		 * These defaults apply to every constructor: no-refinement on, avoid-current off, yard
		 * path check on, no alternative problem type, and an undefined transfer type.
		 */
		boolean _forceTzDeckingNoRefine = true;
		boolean _forceTzDeckingAvoidCurrent = false;
		boolean _avoidyardPathCheck = false;
		String _alternativeTzDeckingProblemType = null;
		QueueServerClass _requestedTransferType = QueueServerClass.getUndefinedTransferTypeRequest();
		TransferZoneRedeckingPreference _checkedRedeckingPreference; // used to verify refinements for twin deckings
	}

	/**
	 * The provider detaches the second twin from the context list before the superclass runs and
	 * hands it back through getPairedWorkInstruction, so the decker starts from the single leading
	 * work instruction.
	 */
	@NotNull
	protected static IControlManager getMockControlManagerForTwinDecking() {
		return new ControlManagerPea() {
			@Override
			protected TransferZoneWorkInstructionProvider getTzWorkInstructionProvider(List<WorkInstruction> inWorkInstructionList,
																					   QueueTimeWindow inTimeWindow,
																					   Serializable inFindNearBinGKey,
																					   QueueServerClass inPreferableTransferType,
																					   List<AbstractBin> inPreferredTZsAndTPs,
																					   boolean inHardTzPreference,
                                                                                       Che inCarryChe, QueueJob.JobUrgency inUrgency) {
				return new TransferZoneWorkInstructionProvider(inWorkInstructionList, inTimeWindow,
						inFindNearBinGKey, inPreferableTransferType, inPreferredTZsAndTPs, inHardTzPreference, inCarryChe, inUrgency) {

					@Override
					public List<WorkInstruction> findOrCreateTransferWorkInstruction() throws BizViolation {
						// Only lists of more than one entry are changed; for a single move the
						// cached twin stays null.
						if (getContextWiList().size() > 1) {
							_cachedSecondTwin = getContextWiList().get(1);
							getContextWiList().remove(_cachedSecondTwin);
						}
						return super.findOrCreateTransferWorkInstruction();
					}

					@Override
					protected WorkInstruction getPairedWorkInstruction() {
						return _cachedSecondTwin;
					}

					WorkInstruction _cachedSecondTwin = null;
				};
			}
		};
	}

	/**
	 * Empty by default. Subclasses create their blocks here, inside the session that setUp opens
	 * and then commits.
	 */
	protected void createAllBlocksForTZDeckingTests() {

	}

	/**
	 * Returning false means the one-time block in setUp runs on every setUp unless a subclass
	 * overrides this.
	 */
	protected boolean isSetupInvoked() {
		return false;
	}

	protected void setSetupInvoked(boolean inSetupInvoked) {

	}

	/**
	 * The default yard model code, passed to changeModelForYard1111 on every setUp.
	 */
	protected String getYardModelCode() {
		return YARD_MODEL_CODE;
	}

	/**
	 * Uses get rather than load, so a key with no row gives null and is skipped; the purge runs in
	 * its own transaction.
	 */
	protected void safelyPurgeWorkInstruction(final Long inWiKey) {
		PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
		MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
			protected void doInTransaction() {
				WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, inWiKey);
				if (wi != null) {
					wi.purge();
				}
			}
		});
		assertFalse("safelyPurgeWorkInstruction", msg.containsMessage());
	}

	/**
	 * Writes completed TP occupancy timings on two TZ blocks, given in minutes before now, and
	 * checks how TzStatisticCalculator relates arrival and departure records. Column 1 with 15 and
	 * 10 gives a window from 15 to 10 minutes ago. The null checks and the first size check always
	 * run; the remaining checks run only when inPerformAssertions is true.
	 */
	protected void populateCompletedReservationRecords(StackBlock inTzBlock1, StackBlock inTzBlock2,
	                                                   long inTZSectionRow1, long inTZSectionRow2, boolean inPerformAssertions) {
		List<TransferZoneDeckingSaTestSuite.TpOccupancyData> tpOccDataList = new ArrayList<>();

		// first TZ block, first row
		YardSection sectionTZ = YardSection.findYardSectionFromBlockAndRowIndex(inTzBlock1, inTZSectionRow1);
		// The first TZ row gets six records on columns 1, 3, 4 and 5, with two each on columns 1
		// and 4, alternating inbound and outbound.
		TransferZoneDeckingSaTestSuite.TpOccupancyData tpOccData = generateOneCompletedReservationRecord(sectionTZ, 1L, 15L, 10L, true);
		TransferZoneDeckingSaTestSuite.TpOccupancyData firstTpOccData = tpOccData;
		tpOccDataList.add(tpOccData);
		tpOccData = generateOneCompletedReservationRecord(sectionTZ, 1L, 25L, 18L, false);
		tpOccDataList.add(tpOccData);
		tpOccData = generateOneCompletedReservationRecord(sectionTZ, 3L, 20L, 2L, true);
		tpOccDataList.add(tpOccData);
		tpOccData = generateOneCompletedReservationRecord(sectionTZ, 4L, 22L, 16L, false);
		tpOccDataList.add(tpOccData);
		tpOccData = generateOneCompletedReservationRecord(sectionTZ, 4L, 15L, 10L, true);
		tpOccDataList.add(tpOccData);
		tpOccData = generateOneCompletedReservationRecord(sectionTZ, 5L, 28L, 1L, false);
		tpOccDataList.add(tpOccData);

		Che anAgv = ControlTestUtils.initAhtChe("AGVXXX", CheKindEnum.AGV);
		generateTpOccupancyRecords(tpOccDataList, anAgv);
		tpOccDataList.clear();

		// first TZ block, second row (if present)
		sectionTZ = YardSection.findYardSectionFromBlockAndRowIndex(inTzBlock1, inTZSectionRow2);
		// inTZSectionRow2 may name a row the block lacks; a null section skips the six second-row
		// records.
		if (sectionTZ != null) {
			tpOccData = generateOneCompletedReservationRecord(sectionTZ, 2L, 41L, 20L, false);
			tpOccDataList.add(tpOccData);
			tpOccData = generateOneCompletedReservationRecord(sectionTZ, 3L, 24L, 10L, true);
			tpOccDataList.add(tpOccData);
			tpOccData = generateOneCompletedReservationRecord(sectionTZ, 3L, 20L, 15L, false);
			tpOccDataList.add(tpOccData);
			tpOccData = generateOneCompletedReservationRecord(sectionTZ, 4L, 8L, 2L, true);
			tpOccDataList.add(tpOccData);
			tpOccData = generateOneCompletedReservationRecord(sectionTZ, 5L, 17L, 10L, false);
			tpOccDataList.add(tpOccData);
			tpOccData = generateOneCompletedReservationRecord(sectionTZ, 5L, 68L, 50L, true);
			tpOccDataList.add(tpOccData);
		}

		// This call happens even when the second row was absent; the list is then empty, so only
		// the ASC lookup inside it runs.
		anAgv = ControlTestUtils.initAhtChe("AGVXXX", CheKindEnum.AGV);
		generateTpOccupancyRecords(tpOccDataList, anAgv);
		tpOccDataList.clear();

		// second TZ block, first row
		sectionTZ = YardSection.findYardSectionFromBlockAndRowIndex(inTzBlock2, inTZSectionRow1);
		tpOccData = generateOneCompletedReservationRecord(sectionTZ, 1L, 7L, 5L, true);
		tpOccDataList.add(tpOccData);
		generateTpOccupancyRecords(tpOccDataList, anAgv);
		tpOccDataList.clear();

		// one more record there, by another AGV
		tpOccData = generateOneCompletedReservationRecord(sectionTZ, 5L, 6L, 4L, true);
		// This record on column 5 of the second block uses AGVXXY, and the later checks on it
		// expect one related observation located on the second TZ block.
		tpOccDataList.add(tpOccData);
		Che anAgv1 = ControlTestUtils.initAhtChe("AGVXXY", CheKindEnum.AGV);
		generateTpOccupancyRecords(tpOccDataList, anAgv1);
		TransferZoneDeckingSaTestSuite.TpOccupancyData otherCheOccData = tpOccData;

		// Finds the first arrival on the first record's bin from its window start. When that
		// arrival was made by a non-AGV che, the next record on the same bin is taken instead.
		TransferTimeHistory firstTthRec = TransferTimeHistory.findNextRecordForBin(firstTpOccData._aBin,
				firstTpOccData._aTimeWindow.getStart(), TransferTimeHistoryTypeEnum.ARRIVAL);
		assertTrue("Bin " + firstTpOccData._aBin.getAbnName() + " firstTthRec == null", firstTthRec != null);
		assertTrue("Bin " + firstTpOccData._aBin.getAbnName() + " firstTthRec.getTthistoryChe() == null",
				firstTthRec.getTthistoryChe() != null);
		// skip the arrival record made by the ASC
		if (!CheKindEnum.AGV.equals(firstTthRec.getTthistoryChe().getCheKindEnum())) {
			firstTthRec = TransferTimeHistory.findNextRecordForSameBin(firstTthRec);
		}

		List<TransferTimeHistory> recList = TzStatisticCalculator.getRelatedObservations(firstTthRec, true);
		// Asking with true for the first arrival gives exactly one record, its departure, which
		// the next lookup starts from.
		assertEquals(1, recList.size());
		TransferTimeHistory firstDprtRec = recList.get(0);

		List<TransferTimeHistory> tthList = TzStatisticCalculator.getRelatedObservations(firstTthRec, false);
		if (inPerformAssertions) {
			assertEquals(3, tthList.size());
			assertEquals(TransferTimeHistoryTypeEnum.DEPARTURE, tthList.get(0).getTthistoryType());
			assertEquals(TransferTimeHistoryTypeEnum.ARRIVAL, tthList.get(1).getTthistoryType());
			assertEquals(TransferTimeHistoryTypeEnum.DEPARTURE, tthList.get(2).getTthistoryType());
		}

		tthList = TzStatisticCalculator.getRelatedObservations(firstDprtRec, false);
		if (inPerformAssertions) {
			assertEquals(2, tthList.size());
			assertEquals(TransferTimeHistoryTypeEnum.ARRIVAL, tthList.get(0).getTthistoryType());
			assertEquals(TransferTimeHistoryTypeEnum.DEPARTURE, tthList.get(1).getTthistoryType());
		}

		// Unlike the first lookup, which starts at the window start, this one starts one second
		// before it.
		TransferTimeHistory otherCheTthRec = TransferTimeHistory.findNextRecordForBin(otherCheOccData._aBin,
				new Date(otherCheOccData._aTimeWindow.getStart().getTime() - 1000L),
				TransferTimeHistoryTypeEnum.ARRIVAL);
		if (!CheKindEnum.AGV.equals(otherCheTthRec.getTthistoryChe().getCheKindEnum())) {
			otherCheTthRec = TransferTimeHistory.findNextRecordForSameBin(otherCheTthRec);
		}
		tthList = TzStatisticCalculator.getRelatedObservations(otherCheTthRec, false);
		if (inPerformAssertions) {
			assertEquals(1, tthList.size());
		}
		if (inPerformAssertions && !tthList.isEmpty()) {
			// The bin of the single observation must have the second TZ block as its level-2
			// ancestor.
			AbstractBin aTZ = tthList.get(0).getTthistoryBin().findAncestorBinAtLevel(2L);
			assertEquals(inTzBlock2, aTZ);
		}
	}

	/**
	 * For each record, writes an occupancy over the window, a second occupancy one second after
	 * the start, the AGV arrival at the start, an ASC arrival 1.5 seconds after the start, and the
	 * AGV departure at the end. It then removes duplicates of the first occupancy and adds an ASC
	 * departure half a second before the end. Each record's arrival must then relate to its AGV
	 * departure as the first observation.
	 */
	protected void generateTpOccupancyRecords(List<TransferZoneDeckingSaTestSuite.TpOccupancyData> inTpOccDataRecords, Che inAgv) {
		Che anAsc = ControlTestUtils.initAscChe("ASCXXX", "UNASSIGNED");
		for (TransferZoneDeckingSaTestSuite.TpOccupancyData tpOccRecord : inTpOccDataRecords) {
			// Asynchronous server classes count as rack transfers when the horizontal transfer
			// type is chosen.
			boolean isRack = tpOccRecord._aServerClass.isAsynchronous();
			TransferTimeHistory occupancyRecord = TransferTimeHistory.create(tpOccRecord._aBin, inAgv,
					tpOccRecord._aTimeWindow.getStart(), tpOccRecord._aTimeWindow.getEnd(),
					ControlUtils.getHorizTransferTypeForTpOcc(isRack, tpOccRecord._isInbound),
					TransferTimeHistoryTypeEnum.OCCUPANCY);

			// duplicate occupancy record, removed below
			Date beginTimeForDuplicateOccRecord = new Date(tpOccRecord._aTimeWindow.getStart().getTime() + 1000L);
			TransferTimeHistory.create(tpOccRecord._aBin, inAgv, beginTimeForDuplicateOccRecord, null,
					ControlUtils.getHorizTransferTypeForTpOcc(isRack, tpOccRecord._isInbound),
					TransferTimeHistoryTypeEnum.OCCUPANCY);

			TransferTimeHistory createdArrivalRec = TransferTimeHistory.create(tpOccRecord._aBin, inAgv,
					tpOccRecord._aTimeWindow.getStart(), null,
					ControlUtils.getHorizTransferTypeForTpOcc(isRack, tpOccRecord._isInbound),
					TransferTimeHistoryTypeEnum.ARRIVAL);

			// arrival record made by the ASC
			Date beginTimeForDuplicateArvRecord = new Date(tpOccRecord._aTimeWindow.getStart().getTime() + 1500L);
			TransferTimeHistory.create(tpOccRecord._aBin, anAsc, beginTimeForDuplicateArvRecord, null,
					ControlUtils.getHorizTransferTypeForTpOcc(isRack, tpOccRecord._isInbound),
					TransferTimeHistoryTypeEnum.ARRIVAL);

			TransferTimeHistory createdDepartureRec = TransferTimeHistory.create(tpOccRecord._aBin, inAgv,
					tpOccRecord._aTimeWindow.getEnd(), null,
					ControlUtils.getHorizTransferTypeForTpOcc(isRack, tpOccRecord._isInbound),
					TransferTimeHistoryTypeEnum.DEPARTURE);

			TransferTimeHistory.deleteDuplicateOccupancyAndArrivalRecords(occupancyRecord);

			// departure record made by the ASC
			Date beginTimeForDuplicateDptRecord = new Date(tpOccRecord._aTimeWindow.getEnd().getTime() - 500L);
			TransferTimeHistory.create(tpOccRecord._aBin, anAsc, beginTimeForDuplicateDptRecord, null,
					ControlUtils.getHorizTransferTypeForTpOcc(isRack, tpOccRecord._isInbound),
					TransferTimeHistoryTypeEnum.DEPARTURE);

			List<TransferTimeHistory> recList = TzStatisticCalculator.getRelatedObservations(createdArrivalRec, true);
			assertFalse(recList.isEmpty());
			assertEquals(createdDepartureRec, recList.get(0));
		}
		HibernateApi.getInstance().flush();
	}

	/**
	 * The server class follows the stack: asynchronous TP stacks get the asynchronous transfer
	 * type. Minutes are multiplied by 60000, so 15 and 10 give a window starting 900000 ms and
	 * ending 600000 ms before now.
	 */
	protected TransferZoneDeckingSaTestSuite.TpOccupancyData generateOneCompletedReservationRecord(YardSection inSection, long inColumn,
	                                                                                              long inStartTimeBeforeNow, long inEndTimeBeforeNow,
	                                                                                              boolean inInbound) {
		long timeNowMillis = ArgoUtils.timeNowMillis();
		YardStack stack = YardStack.findYardStackFromSectionAndColumnIndex(inSection, inColumn);
		QueueServerClass qsClass = stack.isAsynchronousTp() ? QueueServerClass.getAsynchronousTransferType() : QueueServerClass.getSynchronousTransferType();
		// the times are given in minutes before now
		QueueTimeWindow timeWindow = new QueueTimeWindow(new Date(timeNowMillis - inStartTimeBeforeNow * 60000L),
				new Date(timeNowMillis - inEndTimeBeforeNow * 60000L));
		return new TransferZoneDeckingSaTestSuite.TpOccupancyData(stack, timeWindow, qsClass, inInbound);
	}

	/**
	 * Sets up an AGV carrying container inCntrID from inOtherBlockTPName to inTPName, and a
	 * planned ASC move from the fixed bin "0412.1" into the ASC stack, numbered 1.0 and 2.0.
	 * inAgvWiComplete picks how the AGV leg ends. inAscDispatched decides whether the ASC move is
	 * dispatched and linked to the AGV's drop step.
	 */
	protected void arrangeTPReservationForInboundAGVandASC(AbstractBlock inAscBlock, AbstractBlock inTzBlock,
	                                                       String inOtherBlockTPName, String inTPName, String inPosAscStackname,
	                                                       String inCntrID, String inAgvName, String inAscName,
	                                                       boolean inAgvWiComplete, boolean inAscDispatched) throws BizViolation {

		WorkInstruction wi = DeckingTestUtils.createInterBlockWorkInstructionForDecking(_vesselVisitKey,
				inOtherBlockTPName, inTPName, inCntrID, null, "", "");
		wi.setFieldValue(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.CARRY_UNDERWAY);
		wi.setFieldValue(MovesField.WI_IS_IMMINENT_MOVE, true);
		wi.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);

		WorkInstruction wiNext = DeckingTestUtils.createInterBlockWorkInstructionForDecking(_vesselVisitKey, "0412.1",
				inPosAscStackname, inCntrID, wi.getWiUfv(), "", "");
		wiNext.setFieldValue(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.PLANNED);
		wiNext.setFieldValue(MovesField.WI_IS_IMMINENT_MOVE, true);
		wiNext.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);
		_hibernateApi.save(wiNext);

		Serializable wiKey = wi.getPrimaryKey();
		Serializable wiNextKey = wiNext.getPrimaryKey();

		wi = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey);
		wiNext = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiNextKey);
		wi.setFieldValue(MovesField.WI_MOVE_NUMBER, 1.0);
		wiNext.setFieldValue(MovesField.WI_MOVE_NUMBER, 2.0);

		wi = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey);
		// The to position is read after the reload and used later when the AGV leg is completed by
		// moving the unit directly.
		LocPosition wiPos = wi.getWiToPosition();
		wiNext = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiNextKey);

		ChePool chePool = ControlTestUtils.findOrCreateChePool("UNASSIGNED");
		assertNotNull(chePool);
		PointOfWork pow = ControlTestUtils.findOrCreatePow("ASC", chePool);
		assertNotNull(pow);

		Che cheAgv = ControlTestUtils.initAhtChe(inAgvName, CheKindEnum.AGV);
		Che cheAsc = findOrCreateAscAssignZones(inAscName, chePool, pow, inAscBlock, inTzBlock, null);
		cheAsc.setCheStatusEnum(CheStatusEnum.WORKING);

		WorkAssignment wa = findOrCreateWorkAssignment(cheAgv, wi);
		assertNotNull(wa);
		wa.setWorkassignmentJobType(CheInstructionTypeEnum.AGV_ROW_DELIVER);

		AgvTasks agvTasks = new AgvTasks();
		// AgvTasks takes the AGV through traveling to the ASC to unload and leaving its origin,
		// before its three step projections are written.
		agvTasks.processAhtTravelToAscToUnload(wa, new Date());
		agvTasks.processAhtExitedOrigin(wa, new Date());

		createDefaultJobStepProjections(wa, Arrays.asList(CheJobStepStateEnum.ATROWTOCOLLECTCNTR,
						CheJobStepStateEnum.TOROWTODROPCNTR, CheJobStepStateEnum.ATROWTODROPCNTR),
				10, 5);

		// True hands the arrival at the ASC to AgvTasks; false moves the unit to the to position
		// and sets the move stage to CARRY_COMPLETE directly.
		if (inAgvWiComplete) {
			agvTasks.processAhtAtAscToUnload(wa, null, new Date());
		} else {
			wi.getWiUfv().moveOrCorrectPosition(wiPos, null);
			wi.updateWiMoveStage(WiMoveStageEnum.CARRY_COMPLETE);
		}

		WorkAssignment waNext = null;
		if (inAscDispatched) {
			waNext = findOrCreateWorkAssignment(cheAsc, wiNext);
			assertNotNull(waNext);
			waNext.setWorkassignmentJobType(CheInstructionTypeEnum.ASC_INBOUND);
			createDefaultJobStepProjections(waNext, Arrays.asList(CheJobStepStateEnum.EMPTYTOROW,
							CheJobStepStateEnum.EMPTYATROW, CheJobStepStateEnum.LADENTOROW, CheJobStepStateEnum.IDLE),
					10, 5);
		}

		_hibernateApi.flush();

		JobStepProjection agvWaitStep = JobStepProjection.findJobStepProjection(wa.getPrimaryKey(),
				CheJobStepStateEnum.ATROWTODROPCNTR, JobExecutionOrderEnum.SINGLE);
		// Here the ASC's EMPTYATROW step points to the AGV's ATROWTODROPCNTR step with CONCURS.
		if (inAscDispatched && waNext != null) {
			JobStepProjection ascWaitStep = JobStepProjection.findJobStepProjection(waNext.getPrimaryKey(),
					CheJobStepStateEnum.EMPTYATROW, JobExecutionOrderEnum.SINGLE);
			ascWaitStep.setFieldValue(ArgoField.JSP_RELATED_PROJECTION, agvWaitStep);
			ascWaitStep.setFieldValue(ArgoField.JSP_RELATION_TYPE, JobStepProjectionRelationTypeEnum.CONCURS);
		}
	}

	/**
	 * Protected variant of the inbound ASC helper. It takes a container ID instead of a visit and
	 * stays in the caller's session, reloading by key without a commit.
	 */
	protected void arrangeTPReservationForInboundASC(AbstractBlock inAscBlock, AbstractBlock inTzBlock, String inTPName,
	                                                 String inAscStackName, String inCntrID, String inAscName) throws BizViolation {

		WorkInstruction wi = DeckingTestUtils.createInterBlockWorkInstructionForDecking(_vesselVisitKey,
				inTPName, inAscStackName, inCntrID, null, "", "");

		wi.setFieldValue(MovesField.WI_IS_IMMINENT_MOVE, true);
		wi.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);
		_hibernateApi.update(wi);
		assertNotNull("Work Instruction is not created", wi);
		assertTrue(wi.getWiIsImminentMove());

		Serializable wiKey = wi.getPrimaryKey();
		wi = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey);

		ChePool chePool = ControlTestUtils.findOrCreateChePool("UNASSIGNED");
		assertNotNull(chePool);
		PointOfWork pow = ControlTestUtils.findOrCreatePow("ASC", chePool);
		assertNotNull(pow);

		Che cheAsc = findOrCreateAscAssignZones(inAscName, chePool, pow, inAscBlock, inTzBlock, null);
		cheAsc.setCheStatusEnum(CheStatusEnum.WORKING);
		assertNotNull(cheAsc);

		WorkAssignment wa = findOrCreateWorkAssignment(cheAsc, wi);
		assertNotNull(wa);
		wa.setWorkassignmentJobType(CheInstructionTypeEnum.ASC_INBOUND);

		createDefaultJobStepProjections(wa, Arrays.asList(CheJobStepStateEnum.EMPTYTOROW,
						CheJobStepStateEnum.EMPTYATROW, CheJobStepStateEnum.LADENTOROW, CheJobStepStateEnum.IDLE),
				10, 5);
	}

	/**
	 * Writes one inbound record per row of the block at its minimum column, each 15 to 10 minutes
	 * before now, all by AGVXXX.
	 */
	protected void populateCompletedReservationRecordsForSideTZ(StackBlock inTzBlock) {
		List<TransferZoneDeckingSaTestSuite.TpOccupancyData> tpOccDataList = new ArrayList<>();
		long column = inTzBlock.getMinColumn();
		for (long row = inTzBlock.getMinRow(); row <= inTzBlock.getMaxRow(); row++) {
			YardSection sectionTZ = YardSection.findYardSectionFromBlockAndRowIndex(inTzBlock, row);
			TransferZoneDeckingSaTestSuite.TpOccupancyData tpOccData = generateOneCompletedReservationRecord(sectionTZ, column, 15L, 10L, true);
			tpOccDataList.add(tpOccData);
		}
		Che anAgv = ControlTestUtils.initAhtChe("AGVXXX", CheKindEnum.AGV);
		generateTpOccupancyRecords(tpOccDataList, anAgv);
	}

	/**
	 * Fetched from Roastery when each test instance is built.
	 */
	protected IControlManager _controlManager = (IControlManager) Roastery.getBean("controlManager");
	/**
	 * Keys of the first batch from populatePositionablesAtTZinMultipleTransactions, plus the
	 * second batch when requested; this is also the list that method returns.
	 */
	private List<Serializable> _testUfvKeyList;
	private List<Serializable> _testAdditionalUfvKeyList;
	/**
	 * Keys of the work instructions created by the transactional helpers, carried from one
	 * transaction to the next.
	 */
	private long _wiKey1;
	private long _wiKey2;

	/**
	 * Static, so the keys set by the one-time setup stay available to later test instances.
	 */
	protected static Serializable _vesselVisitKey = null;
	protected static Serializable _qcCheKey = null;
    protected static final String SYSTEM_TZ_DECKER_STRATEGY_FILE = "extension/system/TransferZoneDeckerDefaultSolveStrategy.groovy";
	protected static final String SYSTEM_TZ_DECKER_CONFIG_PROVIDER_FILE = "extension/system/TransferZoneDeckerDefaultConfigurationProvider.groovy";
	protected static final int END_TZ_ROWS_START_AT = 21;
	protected static final String QC_TZ_NAME = "QC01TZ";
	private static final Logger LOGGER = Logger.getLogger(BaseTzDeckingTestCase.class);
	/**
	 * Returned by the default getYardModelCode.
	 */
	private static final String YARD_MODEL_CODE = "68597";
	/**
	 * Equipment type set up by createTankEquipTypes.
	 */
	final static String TANK_EQUIP_TYPE = "T20";
	public static final String EMPTY_STACK_STATUS_TEMPLATE = "      D"; //NO_REHANDLE,  RACK_ACTIVE, PLANNING_INHIBIT, DECK_INHIBIT, STACK_FULL, RACK_FULL, STACK_FULL_HIDE
}
