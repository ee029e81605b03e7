package com.talbero.control.business.model;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.CheZone;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.model.WorkShift;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.ObsoletableFilterFactory;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueHolder;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.UfvTransitStateEnum;
import com.talbero.inventory.business.atoms.WiEcStateEnum;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.spatial.BinField;
import com.talbero.spatial.BlockField;
import com.talbero.spatial.business.api.BinCompoundField;
import com.talbero.spatial.business.model.BinType;
import com.talbero.spatial.business.model.block.BlockRange;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.api.IYardInventoryFinder;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class ExperimentalJobListSaTestSuite extends BaseControlTestCase {

	public ExperimentalJobListSaTestSuite(String inS) {
		super(inS);
	}

	@Override
	public void setUp() throws Exception {
		super.setUp();
		changeModelForYard1111(YARD_CODE);
	}

	/**
	 * Test the job list of an RTG linked to the work through its equipment pool (indirect linkage).
	 *
	 * @throws BizViolation
	 */
	public void testIndirectLinkageJoblist() throws BizViolation {
		startHibernateAtYard1111();

		// All tests share the unit id and che name, so each one purges them first and then builds
		// its own fixtures.
		InventoryTestUtils.purgeUnitsByEqId(UNIT_ID);

		ControlTestUtils.purgeChe(CHE_NAME);
		// The purge is flushed before the che of the same name is found or created again.
		HibernateApi.getInstance().flush();

		//Create some stacking areas.
		StackBlock stackBlock = YardTestUtils.findOrCreateStackBlock("RTG01", YardTestUtils.getDefaultRtgBlockFieldChanges());
		assertNotNull(stackBlock);
		YardTestUtils.createOrUpdateSectionsAndStacks(stackBlock, 1, 20, 1, 8, YardTestUtils.getDefaultRtgSectionFieldChanges(), true);
		assertTrue(stackBlock.descendantsOfBinTypeExist(BinType.findBinType("ABM_SECTION")));

		CarrierVisit truckVisit = CarrierVisit.getGenericTruckVisit(ContextHelper.getThreadComplex());
		CarrierVisit vesselVisit = CarrierVisit.getGenericVesselVisit(ContextHelper.getThreadComplex());
		UnitFacilityVisit ufv = InventoryTestUtils.makeUfv(UNIT_ID, UfvTransitStateEnum.S40_YARD, truckVisit, vesselVisit, ORIGIN);
		assertNotNull(ufv);

		ChePool chePool = ControlTestUtils.findOrCreateChePool("UNASSIGNED");
		assertNotNull(chePool);
		// The che has no point of work of its own, and the YARD point of work is owned by this
		// same pool. That makes pool ownership the only path from the che to the WI.
		Che che = ControlTestUtils.findOrCreateChe(CHE_NAME, CheKindEnum.RTG, chePool, null);
		assertNotNull(che);
		Long cheId = che.getCheId();

		PointOfWork pow = InventoryTestUtils.findOrCreatePointOfWork("YARD", chePool);
		assertNotNull(pow);
		// The shift starts now and runs 8 hours, which is 28,800,000 ms.
		WorkShift ws = InventoryTestUtils.findOrCreateWorkShift("TEST", pow, ArgoUtils.timeNow(), TimeUnit.HOURS.toMillis(8));
		assertNotNull(ws);

		WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue("TEST", WqTypeEnum.YARD);
		assertNotNull(wq);

		// This link is how the point-of-work path finds the WI: point of work, then work shift,
		// then queue through its first related shift, then the WI.
		wq.updateWqFirstRelatedShift(ws);

		UnitYardVisit uyv = ufv.getUyvForYard(ContextHelper.getThreadYard());
		assertNotNull(uyv);

		WorkInstruction wi = InventoryTestUtils.createWorkInstruction(uyv, wq, WiMoveKindEnum.YardMove, WiMoveStageEnum.PLANNED, LocPosition.createYardPosition(ContextHelper.getThreadYard(), DESTINATION, null, EquipBasicLengthEnum.BASIC20, false));
		// findExecutableWiGkeys drops WIs whose fetch state is NONE, so without this the WI could
		// never appear in any job list.
		wi.setFieldValue(MovesField.WI_EC_STATE_FETCH, WiEcStateEnum.STANDARD_FETCH);
		assertNotNull(wi);

		// The setup session is ended and a new one started so the job list is computed by queries
		// in a fresh session, not from objects built above.
		endHibernate();

		startHibernateAtYard1111();

		final Serializable[] wiKeys = computeChesJobListAsWiGKeys(cheId);
		assertTrue(Arrays.asList(wiKeys).contains(wi.getWiGkey()));
		endHibernate();
	}

	/**
	 * Test the job list of an RTG linked directly to a point of work (direct linkage).
	 *
	 * @throws BizViolation
	 */
	public void testDirectLinkageJoblist() throws BizViolation {
		startHibernateAtYard1111();

		InventoryTestUtils.purgeUnitsByEqId(UNIT_ID);

		ControlTestUtils.purgeChe(CHE_NAME);

		//Create some stacking areas.
		StackBlock stackBlock = YardTestUtils.findOrCreateStackBlock("RTG01", YardTestUtils.getDefaultRtgBlockFieldChanges());
		assertNotNull(stackBlock);
		YardTestUtils.createOrUpdateSectionsAndStacks(stackBlock, 1, 20, 1, 8, YardTestUtils.getDefaultRtgSectionFieldChanges(), true);
		assertTrue(stackBlock.descendantsOfBinTypeExist(BinType.findBinType("ABM_SECTION")));

		CarrierVisit truckVisit = CarrierVisit.getGenericTruckVisit(ContextHelper.getThreadComplex());
		CarrierVisit vesselVisit = CarrierVisit.getGenericVesselVisit(ContextHelper.getThreadComplex());
		UnitFacilityVisit ufv = InventoryTestUtils.makeUfv(UNIT_ID, UfvTransitStateEnum.S40_YARD, truckVisit, vesselVisit, ORIGIN);
		assertNotNull(ufv);

		ChePool unassignedPool = ControlTestUtils.findOrCreateChePool("UNASSIGNED");
		assertNotNull(unassignedPool);
		PointOfWork pow = InventoryTestUtils.findOrCreatePointOfWork("YARD", unassignedPool);
		assertNotNull(pow);

		ChePool chePool = ControlTestUtils.findOrCreateChePool("RTG");
		assertNotNull(chePool);

		// Here the che sits in the RTG pool while the YARD point of work belongs to UNASSIGNED, so
		// only the che's direct point-of-work link reaches the WI.
		Che che = ControlTestUtils.findOrCreateChe(CHE_NAME, CheKindEnum.RTG, chePool, pow);
		assertNotNull(che);
		Long cheId = che.getCheId();

		WorkShift ws = InventoryTestUtils.findOrCreateWorkShift("TEST", pow, ArgoUtils.timeNow(), TimeUnit.HOURS.toMillis(8));
		assertNotNull(ws);

		WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue("TEST", WqTypeEnum.YARD);
		assertNotNull(wq);

		wq.updateWqFirstRelatedShift(ws);

		UnitYardVisit uyv = ufv.getUyvForYard(ContextHelper.getThreadYard());
		assertNotNull(uyv);

		WorkInstruction wi = InventoryTestUtils.createWorkInstruction(uyv, wq, WiMoveKindEnum.YardMove, WiMoveStageEnum.PLANNED, LocPosition.createYardPosition(ContextHelper.getThreadYard(), DESTINATION, null, EquipBasicLengthEnum.BASIC20, false));
		wi.setFieldValue(MovesField.WI_EC_STATE_FETCH, WiEcStateEnum.STANDARD_FETCH);
		assertNotNull(wi);

		endHibernate();

		startHibernateAtYard1111();

		final Serializable[] wiKeys = computeChesJobListAsWiGKeys(cheId);
		assertTrue(Arrays.asList(wiKeys).contains(wi.getWiGkey()));

		endHibernate();
	}

	/**
	 * Test the job list of an RTG linked to the work through a che zone (zone coverage).
	 *
	 * @throws BizViolation
	 */
	public void testZoneCoverageJoblist() throws BizViolation {
		startHibernateAtYard1111();

		InventoryTestUtils.purgeUnitsByEqId(UNIT_ID);

		ControlTestUtils.purgeChe(CHE_NAME);
		HibernateApi.getInstance().flush();
		//Create some stacking areas.
		StackBlock stackBlock = YardTestUtils.findOrCreateStackBlock("RTG01", YardTestUtils.getDefaultRtgBlockFieldChanges());
		assertNotNull(stackBlock);
		YardTestUtils.createOrUpdateSectionsAndStacks(stackBlock, 1, 20, 1, 8, YardTestUtils.getDefaultRtgSectionFieldChanges(), true);
		assertTrue(stackBlock.descendantsOfBinTypeExist(BinType.findBinType("ABM_SECTION")));

		ChePool chePool = ControlTestUtils.findOrCreateChePool("RTG");
		assertNotNull(chePool);
		// The che has no point of work and is in the RTG pool, while YARD belongs to UNASSIGNED.
		// The zone created next is therefore what has to bring the WI into the job list.
		Che che = ControlTestUtils.findOrCreateChe(CHE_NAME, CheKindEnum.RTG, chePool, null);
		assertNotNull(che);
		Long cheId = che.getCheId();

		// Map the dummy rtg to the yard
		CheZone rtgZone = ControlTestUtils.findOrCreateCheZone(che, new BlockRange(stackBlock, 1, 10, 1, 8, 0, 0));
		assertNotNull(rtgZone);

		// Create the point of work that owns the work shift
		ChePool unassignedPool = ControlTestUtils.findOrCreateChePool("UNASSIGNED");
		assertNotNull(unassignedPool);
		PointOfWork pow = InventoryTestUtils.findOrCreatePointOfWork("YARD", unassignedPool);
		assertNotNull(pow);

		WorkShift ws = InventoryTestUtils.findOrCreateWorkShift("TEST", pow, ArgoUtils.timeNow(), TimeUnit.HOURS.toMillis(8));
		assertNotNull(ws);

		WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue("TEST", WqTypeEnum.YARD);
		assertNotNull(wq);

		wq.updateWqFirstRelatedShift(ws);

		CarrierVisit truckVisit = CarrierVisit.getGenericTruckVisit(ContextHelper.getThreadComplex());
		CarrierVisit vesselVisit = CarrierVisit.getGenericVesselVisit(ContextHelper.getThreadComplex());
		UnitFacilityVisit ufv = InventoryTestUtils.makeUfv(UNIT_ID, UfvTransitStateEnum.S40_YARD, truckVisit, vesselVisit, ORIGIN);
		assertNotNull(ufv);

		UnitYardVisit uyv = ufv.getUyvForYard(ContextHelper.getThreadYard());
		assertNotNull(uyv);

		WorkInstruction wi = InventoryTestUtils.createWorkInstruction(uyv, wq, WiMoveKindEnum.YardMove, WiMoveStageEnum.PLANNED, LocPosition.createYardPosition(ContextHelper.getThreadYard(), DESTINATION, null, EquipBasicLengthEnum.BASIC20, true));
		wi.setFieldValue(MovesField.WI_EC_STATE_FETCH, WiEcStateEnum.STANDARD_FETCH);
		assertNotNull(wi);

		endHibernate();

		startHibernateAtYard1111();

		final Serializable[] wiKeys = computeChesJobListAsWiGKeys(cheId);
		assertTrue(Arrays.asList(wiKeys).contains(wi.getWiGkey()));

		endHibernate();
	}

	/**
	 * Compute the JobList a given che based on criteria for the JobList type.
	 *
	 * @param inCheID
	 * @return
	 */
	public Serializable[] computeChesJobListAsWiGKeys(long inCheID) {

		// Result should be made up of WIgkeys
		List<Serializable> chesWiGkeys = new ArrayList<Serializable>();
		List<Serializable> allFetchableWiGkeys = new ArrayList<Serializable>();

		Serializable[] theFetchableWiGkeys = findExecutableWiGkeys();
		allFetchableWiGkeys.addAll(Arrays.asList(theFetchableWiGkeys));

		// Add the WIs linked to this che: set asides and POW coverage.
		Serializable[] theChesSetAsideWiGkeys = findChesSetAsideWiGkeys(inCheID);
		Collections.addAll(chesWiGkeys, theChesSetAsideWiGkeys);
		Serializable[] thePowCoveredWiGkeys = findChesPowCoveredWiGkeys(inCheID);
		Collections.addAll(chesWiGkeys, thePowCoveredWiGkeys);

		// CheZones Linkage
		Serializable[] theCheZoneWiGkeys = findChesZoneWiGkeys(inCheID);
		Collections.addAll(chesWiGkeys, theCheZoneWiGkeys);

		// Keys from the three sources are only appended, never de-duplicated, so a WI reached both
		// through a set-aside and a zone appears twice in the result. Example: 2 set-asides, 5
		// POW-covered and 3 zone keys give a 10-entry list before screening.
		Iterator<Serializable> iter = chesWiGkeys.iterator();
		while (iter.hasNext()) {
			// Intersecting with the fetchable set comes before the per-WI checks below, so those
			// checks, which each load one WI by key, run only on keys already known to be
			// executable and in a queue.
			if (!allFetchableWiGkeys.contains(iter.next())) {
				iter.remove();
			}
		}

		// Screen out WIs executing for another che, WIs that are not first for their unit
		// and WIs in inactive queues.
		iter = chesWiGkeys.iterator();
		while (iter.hasNext()) {
			Serializable wi = iter.next();

			if (
				isWiExecutingWA(wi, inCheID) ) {
				iter.remove();
				continue;
			}
			// isWiFirstForUnit also returns false when the WI can no longer be loaded, so vanished
			// WIs are dropped here.
			if (isWiFirstForUnit(wi) != true) {
				iter.remove();
				continue;
			}

			// The flag is always true, so the queue-active screen always runs.
			if (isCheJobListActiveQueueOnly() ) {
				if (!isWiQueueActive(wi))
					iter.remove();
			}
		}

		return (chesWiGkeys.toArray(new Serializable[chesWiGkeys.size()]));
	}

	/**
	 * Simple flag to indicate whether or not the job list should find work only from
	 * active queues.  Always true.
	 *
	 * @return
	 */
	public boolean isCheJobListActiveQueueOnly() {
		return true;
	}

	/**
	 * Find all WorkInstructions that are in an executable state.  Also do restrict all WIs to be in a work queue.
	 *
	 * @return
	 */
	public Serializable[] findExecutableWiGkeys() {
		CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);
		// A WI is executable only when all four hold: fetch state not NONE, stage neither
		// PUT_COMPLETE nor COMPLETE, suspend state neither SUSPEND nor BYPASS, and a work queue
		// set.
		DomainQuery dq = QueryUtils.createDomainQuery(WorkInstruction.class.getSimpleName())
				// Equipment fetchable only.
				.addDqPredicate(PredicateFactory.ne(MovesField.WI_EC_STATE_FETCH, WiEcStateEnum.NONE))
				// Make sure we don't re select a just completed WI
				.addDqPredicate(PredicateFactory.not(PredicateFactory.in(MovesField.WI_MOVE_STAGE, Arrays.asList(new WiMoveStageEnum[]{WiMoveStageEnum.PUT_COMPLETE, WiMoveStageEnum.COMPLETE}))))
				// Skip suspended and bypassed WIs
				.addDqPredicate(PredicateFactory.not(PredicateFactory.in(MovesField.WI_SUSPEND_STATE, new WiSuspendStateEnum[]{WiSuspendStateEnum.SUSPEND, WiSuspendStateEnum.BYPASS})))
				// Only WIs that are in a work queue
				.addDqPredicate(PredicateFactory.isNotNull(MovesField.WI_WQ_PKEY));

		try {
			return (HibernateApi.getInstance().findPrimaryKeysByDomainQuery(dq));
		} finally {
			ct.report("WorkInstruction: finding all executable WIs took : ");
		}
	}

	/**
	 * Find any WIs that are setaside by this particular che.
	 *
	 * @param inCheID
	 * @return
	 */
	public Serializable[] findChesSetAsideWiGkeys(Long inCheID) {
		CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);
		// Set-asides are not checked for executability here. The caller intersects them with the
		// executable set.
		DomainQuery querySetAsides = QueryUtils.createDomainQuery(WorkInstruction.class.getSimpleName())
				.addDqPredicate(PredicateFactory.eq(MovesField.WI_INTENDED_CHE, inCheID))
				// Set asides are the WIs being rehandled.
				.addDqPredicate(PredicateFactory.eq(MovesField.WI_IS_BEING_REHANDLED, true));

		try {
			return (HibernateApi.getInstance().findPrimaryKeysByDomainQuery(querySetAsides));
		} finally {
			ct.report("WorkInstruction: finding WIs set aside by a given che took : ");
		}
	}

	/**
	 * Find the WIs in the work queues of the work shifts owned by the che's point of work or by the points of work
	 * owned by the che's equipment pool.
	 *
	 * @param inCheID
	 * @return
	 */
	public Serializable[] findChesPowCoveredWiGkeys(Long inCheID) {
		CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);
		//find che for returning criteria
		DomainQuery queryChe = QueryUtils.createDomainQuery(Che.class.getSimpleName())
				.addDqField(ArgoField.CHE_POOL)
				.addDqField(ArgoField.CHE_POINT_OF_WORK)
				.addDqPredicate(PredicateFactory.eq(ArgoField.CHE_ID, inCheID));

		QueryResult cheQueryResult = HibernateApi.getInstance().findValuesByDomainQuery(queryChe);
		if (cheQueryResult.getCurrentResultCount() != 1) {
			if (cheQueryResult.getCurrentResultCount() == 0) {
				return new Serializable[0];
			} else {
				// With more than one match the error is only logged, and the first row is used as
				// if it were the only one.
				LOGGER.error("Found more than one che in yard with same ID [Yard=" + ContextHelper.getThreadYardKey() + " CheId=" + inCheID + "]");
			}
		}

		//If we have been authorized to this POW, grab this.
		Serializable chePowGkey = (Serializable) cheQueryResult.getValue(0, ArgoField.CHE_POINT_OF_WORK);

		//find pows covered by pools
		DomainQuery queryChesPows = QueryUtils.createDomainQuery(PointOfWork.class.getSimpleName())
				.addDqPredicate(PredicateFactory.eq(ArgoField.POINTOFWORK_OWNER_POOL, cheQueryResult.getValue(0, ArgoField.CHE_POOL)));

		Serializable[] targetPowGkeys = HibernateApi.getInstance().findPrimaryKeysByDomainQuery(queryChesPows);

		List<Serializable> targetPowList = new ArrayList<Serializable>(Arrays.asList(targetPowGkeys));
		// The che's own point of work is added to those owned by its pool. If it is also
		// pool-owned it appears twice, which the IN predicate tolerates.
		if (chePowGkey != null)
			targetPowList.add(chePowGkey);
		// Each stage stops with an empty result as soon as a step finds nothing, so no later IN
		// predicate is built from an empty list.
		if (targetPowList.size() == 0)
			return new Serializable[0];

		//find workshifts owned by all POWs found
		DomainQuery queryWorkShifts = QueryUtils.createDomainQuery(WorkShift.class.getSimpleName())
				.addDqPredicate(PredicateFactory.in(ArgoField.WORKSHIFT_OWNER_POW, targetPowList));
		Serializable[] targetShiftGkeys = HibernateApi.getInstance().findPrimaryKeysByDomainQuery(queryWorkShifts);
		if (targetShiftGkeys.length == 0)
			return new Serializable[0];

		//find work queues related to any of those work shifts above
		DomainQuery queryWQ = QueryUtils.createDomainQuery(WorkQueue.class.getSimpleName())
				.addDqPredicate(PredicateFactory.in(MovesField.WQ_FIRST_RELATED_SHIFT, targetShiftGkeys));
		Serializable[] targetWqGkeys = HibernateApi.getInstance().findPrimaryKeysByDomainQuery(queryWQ);
		if (targetWqGkeys.length == 0)
			return new Serializable[0];

		//find all the WIs that are in those work queues related to those shifts.
		DomainQuery queryWI = QueryUtils.createDomainQuery(WorkInstruction.class.getSimpleName())
				.addDqPredicate(PredicateFactory.in(MovesField.WI_WORK_QUEUE, targetWqGkeys));
		try {
			return (HibernateApi.getInstance().findPrimaryKeysByDomainQuery(queryWI));
		} finally {
			ct.report("WorkInstruction: finding WIs in a POW covered by a given che's equipment pool took : ");
		}
	}

	/**
	 * Find the WIs in the yard bins covered by the che's zones.  A zone with column and row bounds covers the
	 * matching stacks of its block, otherwise it covers the whole block.
	 *
	 * @param inCheID
	 * @return
	 */
	public Serializable[] findChesZoneWiGkeys(Long inCheID) {
		CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);

		// find che zones for returning criteria
		DomainQuery queryChesZone = QueryUtils.createDomainQuery(CheZone.class.getSimpleName())
				.addDqField(ArgoField.CHEZONE_SEL_BLOCK)
				.addDqField(ArgoField.CHEZONE_ORD_FIRST_COLUMN)
				.addDqField(ArgoField.CHEZONE_ORD_LAST_COLUMN)
				.addDqField(ArgoField.CHEZONE_ORD_FIRST_ROW)
				.addDqField(ArgoField.CHEZONE_ORD_LAST_ROW)
				.addDqPredicate(PredicateFactory.eq(ArgoField.CHEZONE_CHE_ID, inCheID));

		QueryResult resultCheZones = HibernateApi.getInstance().findValuesByDomainQuery(queryChesZone);

		if (resultCheZones.getTotalResultCount() == 0) {
			return new Serializable[0];
		}

		Map<String, Serializable> cheBlockKeys = new HashMap<String, Serializable>(resultCheZones.getTotalResultCount());
		for (int i = 0; i < resultCheZones.getTotalResultCount(); i++) {
			ValueHolder v = resultCheZones.getValueHolder(i);
			final String blockName = (String) v.getFieldValue(ArgoField.CHEZONE_SEL_BLOCK);
			//place holder
			cheBlockKeys.put(blockName, -1l);
		}

		DomainQuery queryChesZoneBlocks = QueryUtils.createDomainQuery("AbstractYardBlock")
				.addDqField(BinField.ABN_NAME)
				.addDqPredicate(PredicateFactory.in(BinField.ABN_NAME, cheBlockKeys.keySet()));

		// Obsolete blocks are excluded, so a zone naming only obsolete blocks yields no WIs when
		// no active block matches.
		queryChesZoneBlocks.setFilter(ObsoletableFilterFactory.createShowActiveFilter());

		QueryResult resultYardBlocks = HibernateApi.getInstance().findValuesByDomainQuery(queryChesZoneBlocks);

		if (resultYardBlocks.getTotalResultCount() == 0) {
			return new Serializable[0];
		}
		for (int i = 0; i < resultYardBlocks.getTotalResultCount(); i++) {
			ValueHolder v = resultYardBlocks.getValueHolder(i);
			cheBlockKeys.put((String) v.getFieldValue(BinField.ABN_NAME), v.getEntityPrimaryKey());
		}

		try {
			List<Serializable> binGkeys = new ArrayList<Serializable>();
			for (int i = 0; i < resultCheZones.getTotalResultCount(); i++) {
				ValueHolder v = resultCheZones.getValueHolder(i);
				final Serializable blockGkey = cheBlockKeys.get(v.getFieldValue(ArgoField.CHEZONE_SEL_BLOCK));
				// Only the first column and first row decide whether a zone is stack-constrained.
				// A zone missing either one covers its whole block, and its last column and last
				// row are not checked.
				if (v.getFieldValue(ArgoField.CHEZONE_ORD_FIRST_COLUMN) != null && v.getFieldValue(ArgoField.CHEZONE_ORD_FIRST_ROW) != null) {
					//If we have precision data for this RTG, stack constrain the WIs that we return.
					//This fill in turns into a query for yard stacks that this zone covers, and will pass
					//that off to YardInventoryFinder to evaluate.
					final MetafieldId sectionRowIndexField =
							MetafieldIdFactory.getCompoundMetafieldId(
									BinField.ABN_PARENT_BIN,
									BlockField.ASN_ROW_INDEX
							);
					final DomainQuery stacksQuery = QueryUtils.createDomainQuery("YardStack")
							//All stacks that belong to this block and in the set of columns and rows specified by the CheZone

							.addDqPredicate(PredicateFactory.eq(BinCompoundField.ABN_GRANDPARENT_BIN, blockGkey))
							.addDqPredicate(PredicateFactory.ge(BlockField.AST_COL_INDEX, v.getFieldValue(ArgoField.CHEZONE_ORD_FIRST_COLUMN)))
							.addDqPredicate(PredicateFactory.le(BlockField.AST_COL_INDEX, v.getFieldValue(ArgoField.CHEZONE_ORD_LAST_COLUMN)))
							.addDqPredicate(PredicateFactory.ge(sectionRowIndexField, v.getFieldValue(ArgoField.CHEZONE_ORD_FIRST_ROW)))
							.addDqPredicate(PredicateFactory.le(sectionRowIndexField, v.getFieldValue(ArgoField.CHEZONE_ORD_LAST_ROW)));
					stacksQuery.setFilter(ObsoletableFilterFactory.createShowActiveFilter());
					Serializable[] stackGkeys = HibernateApi.getInstance().findPrimaryKeysByDomainQuery(stacksQuery);
					binGkeys.addAll(Arrays.asList(stackGkeys));
				} else {
					//Take the whole block
					binGkeys.add(blockGkey);
				}
			}

			// The test fails when the zones resolve to 1000 or more bins, counting one key per
			// stack or per whole block. Example: one zone over columns 1 to 10 and rows 1 to 8
			// gives at most 80 stack keys.
			assertTrue("Total binGkeys=" + binGkeys.size() + ". Size cannot exceed 1000.", binGkeys.size() < 1000);
			IYardInventoryFinder finder = (IYardInventoryFinder) Roastery.getBean("yardInventoryFinder");
			List<Serializable> myList = finder.findWiGkeysListForYardBins(binGkeys, false);

			return myList.toArray(new Serializable[myList.size()]);

		} finally {
			ct.report("WorkInstruction: finding WIs covered by a given che's chezone took : ");
		}
	}

	/**
	 * This is the function for testing that the given WI is already a part of an active WorkAssignment (one that is
	 * not completed or rejected) of a che other than the given one.
	 *
	 * @return
	 */
	public Boolean isWiExecutingWA(Serializable inWiGkey, @NotNull Long inCheID) {
		CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);
		WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, inWiGkey);

		Boolean isWiExecutingWA = false;
		WorkAssignment theWA = wi.getWiCheWorkAssignment();

		// Any assignment other than COMPLETED or REJECTED counts as executing, including one with
		// no che, which is therefore treated as belonging to another che.
		isWiExecutingWA = (theWA != null
				&& !WaStatusEnum.COMPLETED.equals(theWA.getWorkassignmentStatusEnum())
				&& !WaStatusEnum.REJECTED.equals(theWA.getWorkassignmentStatusEnum())
		);
		// If it's attached to this particular che, then it's ok and should be included.
		if (isWiExecutingWA && theWA.getWorkassignmentChe() != null &&
				inCheID.equals(theWA.getWorkassignmentChe().getCheId())
				)
			isWiExecutingWA = false;

		ct.report("WorkInstruction: checking if WI is already part of an executing WA for a different che took : ");
		return isWiExecutingWA;
	}

	/**
	 * For the given WI, check that it is the Units first work instruction in the yard.
	 *
	 * @param inWiGkey
	 * @return
	 */
	public Boolean isWiFirstForUnit(Serializable inWiGkey) {
		CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);
		try {
			WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, inWiGkey);
			if (wi == null)
				return false; //We no longer have a unit to act on.

			// Only a WI with no previous work instruction is first for its unit, so later moves in
			// a chain are left out of the job list.
			if (wi.getPreviousWorkInstruction() == null)
				return true;
			else
				return false;
		} finally {
			ct.report("WorkInstruction: checking if WI is Unit's first WI took : ");
		}
	}

	/**
	 * If current work instruction's work queue is in an active state.
	 *
	 * @param inWiGkey
	 * @return
	 */
	public Boolean isWiQueueActive(Serializable inWiGkey) {
		CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);
		WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, inWiGkey);
		WorkQueue theWQ = wi.getWiWorkQueue();
		try {
			// Active means the queue's blue flag is set. A WI without a queue is treated as
			// inactive.
			return theWQ != null && theWQ.getWqIsBlue();
		} finally {
			ct.report("WorkInstruction: checking if WI's queue is active took : ");
		}
	}
	/******* Test setup and helpers ****/
	private static final Logger LOGGER = Logger.getLogger(ExperimentalJobListSaTestSuite.class);

	private static final String YARD_CODE = "40006";
	private static final String UNIT_ID = "TEST0000001";
	private static final String ORIGIN = "RT001A.1";
	private static final String DESTINATION = "RT039A.1";
	private static final String CHE_NAME = "RTG1";

}
