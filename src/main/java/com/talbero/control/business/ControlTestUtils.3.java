package com.talbero.control.business;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.OverridesField;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.atoms.SectionDoorDirectionEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.Complex;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkShift;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.dtm.providers.IDriveDataProvider;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.Disjunction;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.portal.query.PredicateFactoryBase;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.road.business.RoadTestUtils;
import com.talbero.road.business.model.TruckTransaction;
import com.talbero.road.business.model.TruckVisitDetails;
import com.talbero.services.business.rules.ServiceTestUtils;
import com.talbero.spatial.BinField;
import com.talbero.spatial.business.model.BinType;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.StackBlock;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import junit.framework.Assert;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Test helpers that delete rows directly through domain queries. Most purges flush right away so
 * later queries in the same session no longer see the rows.
 */
public final class ControlTestUtils {

	public static final Logger LOGGER = Logger.getLogger(ControlTestUtils.class);

	@SuppressWarnings({"unchecked"})
	public static void purgeAllCheSwaps() {
		LOGGER.info("purgeAllCheSwaps()");
		DomainQuery dq = QueryUtils.createDomainQuery("CheSwap");
		HibernateApi.getInstance().deleteByDomainQuery(dq);
		HibernateApi.getInstance().flush();
	}

	@SuppressWarnings({"unchecked"})
	public static void purgeAllMoveEvents() {
		LOGGER.info("purgeAllMoveEvents()");
		DomainQuery moveEventsDq = QueryUtils.createDomainQuery("MoveEvent");
		HibernateApi.getInstance().deleteByDomainQuery(moveEventsDq);
		HibernateApi.getInstance().flush();
	}

	@SuppressWarnings({"unchecked"})
	public static void purgeAllWorkInstructions() {
		LOGGER.info("purgeAllWorkInstructions()");
		DomainQuery wisDq = QueryUtils.createDomainQuery("WorkInstruction");
		HibernateApi.getInstance().deleteByDomainQuery(wisDq);
		HibernateApi.getInstance().flush();
	}

	@SuppressWarnings({"unchecked"})
	public static void purgeAllDriveInstructions() {
		LOGGER.info("purgeAllDriveInstructions()");
		DomainQuery wasDq = QueryUtils.createDomainQuery("DriveInstruction");
		HibernateApi.getInstance().deleteByDomainQuery(wasDq);
		HibernateApi.getInstance().flush();
	}

	@SuppressWarnings({"unchecked"})
	public static void purgeAllWorkAssignments() {
		LOGGER.info("purgeAllWorkAssignments()");
		DomainQuery wasDq = QueryUtils.createDomainQuery("WorkAssignment");
		HibernateApi.getInstance().deleteByDomainQuery(wasDq);
		HibernateApi.getInstance().flush();
	}

	@SuppressWarnings({"unchecked"})
	public static void purgeAllWorkflowProcessInstances() {
		LOGGER.info("purgeAllWorkflowProcessInstances()");
		DomainQuery wasDq = QueryUtils.createDomainQuery("WorkflowProcessInstance");
		HibernateApi.getInstance().deleteByDomainQuery(wasDq);
		HibernateApi.getInstance().flush();
	}

	@SuppressWarnings({"unchecked"})
	public static void purgeAllCraneInstructions() {
		LOGGER.info("purgeAllCraneInstructions()");
		DomainQuery ciDq = QueryUtils.createDomainQuery("CraneInstruction");
		HibernateApi.getInstance().deleteByDomainQuery(ciDq);
		HibernateApi.getInstance().flush();
	}

	@SuppressWarnings({"unchecked"})
	public static void purgeAllWorkQueues() {
		LOGGER.info("purgeAllWorkQueues()");
		// permanent work queues are kept; only non-permanent ones are deleted
		DomainQuery wasDq = QueryUtils.createDomainQuery("WorkQueue");
		wasDq.addDqPredicate(PredicateFactory.eq(MovesField.WQ_PERMANENT, Boolean.FALSE));
		HibernateApi.getInstance().deleteByDomainQuery(wasDq);
		HibernateApi.getInstance().flush();
	}

	@SuppressWarnings({"unchecked"})
	public static void purgeAllJobStepProjections() {
		LOGGER.info("purgeAllJobStepProjections()");
		DomainQuery jspDq = QueryUtils.createDomainQuery("JobStepProjection");
		HibernateApi.getInstance().deleteByDomainQuery(jspDq);
		HibernateApi.getInstance().flush();
	}

	public static void purgeAllAutoShuttles() {
		LOGGER.info("purgeAllAutoShuttles()");
		purgeChes(CheKindEnum.ASH);
	}

	public static void purgeAllAhts() {
		LOGGER.info("purgeAllAhts()");
		// A kind set of one element takes the equality branch in purgeChes.
		purgeChes(Che.AHT_CHE_KINDS.toArray(new CheKindEnum[0]));
	}

	public static void purgeAllAgvs() {
		LOGGER.info("purgeAllAgvs()");
		purgeChes(Che.AGV_AUTOTRUCK_CHE_KINDS.toArray(new CheKindEnum[0]));
	}

	public static void purgeAllAscs() {
		LOGGER.info("purgeAllAscs()");
		purgeChes(CheKindEnum.ASC);
	}

	/**
	 * Loads and deletes matching entities one at a time through carefulDelete instead of a bulk
	 * delete, and does not flush. The entity must carry the bin name field.
	 */
	public static void purgeBinEntity(@NotNull final String inEntityName, @NotNull final String inBinName) {
		DomainQuery dq = QueryUtils.createDomainQuery(inEntityName)
				.addDqPredicate(PredicateFactory.eq(BinField.ABN_NAME, inBinName));
		List objects = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
		for (Object object : objects) {
			ArgoUtils.carefulDelete(object);
		}
	}

	public static void purgeChes(CheKindEnum... inCheKindEnum) {
		DomainQuery wasDq = QueryUtils.createDomainQuery("Che");
		// Needs at least one kind: several kinds go into one IN predicate, a single kind uses
		// equality, and a call with no kinds fails on inCheKindEnum[0].
		if (inCheKindEnum.length > 1) {
			wasDq.addDqPredicate(PredicateFactory.in(ArgoField.CHE_KIND_ENUM, inCheKindEnum));
		} else {
			wasDq.addDqPredicate(PredicateFactory.eq(ArgoField.CHE_KIND_ENUM, inCheKindEnum[0]));
		}
		HibernateApi.getInstance().deleteByDomainQuery(wasDq);
		HibernateApi.getInstance().flush();
	}
	
	/**
	 * Reaches queues only through A4 points of work and the shifts they own, so run this before
	 * purgeAllA4WorkShifts and purgeAllA4DispatchedPows. Once those rows are gone, this finds
	 * nothing. Only queues whose first related shift is one of those shifts are deleted.
	 */
	public static void purgeAllA4WorkQueues()
	{
		LOGGER.info("purgeAllA4WorkQueues()");
		DomainQuery powsDq = QueryUtils.createDomainQuery("PointOfWork").addDqPredicate(PredicateFactory.eq(ArgoField.POINTOFWORK_DISPATCH_MODE_ENUM,PowDispatchModeEnum.A4));
		List<PointOfWork> pows = HibernateApi.getInstance().findEntitiesByDomainQuery(powsDq);
		for (PointOfWork pow : pows) {
			DomainQuery shiftDq = QueryUtils.createDomainQuery("WorkShift").addDqPredicate(PredicateFactory.eq(ArgoField.WORKSHIFT_OWNER_POW,pow.getPointofworkGkey()));
			List<WorkShift> shifts = HibernateApi.getInstance().findEntitiesByDomainQuery(shiftDq);
			for (WorkShift ws : shifts) {
				DomainQuery wqDq = QueryUtils.createDomainQuery("WorkQueue").addDqPredicate(PredicateFactory.eq(MovesField.WQ_FIRST_RELATED_SHIFT, ws.getWorkshiftGkey()));
				HibernateApi.getInstance().deleteByDomainQuery(wqDq);
			}
		}
		HibernateApi.getInstance().flush();
	}


	/**
	 * Unlike most purges here, this does not flush, and neither does purgeAllA4DispatchedPows.
	 */
	public static void purgeAllA4WorkShifts()
	{
		LOGGER.info("purgeAllA4WorkShifts()");
		DomainQuery powsDq = QueryUtils.createDomainQuery("PointOfWork").addDqPredicate(PredicateFactory.eq(ArgoField.POINTOFWORK_DISPATCH_MODE_ENUM,PowDispatchModeEnum.A4));
		List<PointOfWork> pows = HibernateApi.getInstance().findEntitiesByDomainQuery(powsDq);
		for (PointOfWork pow : pows) {
			DomainQuery shiftDq = QueryUtils.createDomainQuery("WorkShift").addDqPredicate(PredicateFactory.eq(ArgoField.WORKSHIFT_OWNER_POW,pow.getPointofworkGkey()));
			HibernateApi.getInstance().deleteByDomainQuery(shiftDq);
		}
	}
	
	public static void purgeAllA4DispatchedPows()
	{
		LOGGER.info("purgeAllA4Pows()");
		DomainQuery powsDq = QueryUtils.createDomainQuery("PointOfWork").addDqPredicate(PredicateFactory.eq(ArgoField.POINTOFWORK_DISPATCH_MODE_ENUM,PowDispatchModeEnum.A4));
		HibernateApi.getInstance().deleteByDomainQuery(powsDq);
	}

	public static void purgeAllServiceEventsAndAlarms() {
		ServiceTestUtils.purgeAllServiceEventsAndAlarms();
	}

	public static void purgeAllStackStatusRecords() {
		LOGGER.info("purgeAllStackStatusRecords()");
		DomainQuery stackStatusDq = QueryUtils.createDomainQuery("StackStatus");
		HibernateApi.getInstance().deleteByDomainQuery(stackStatusDq);
		HibernateApi.getInstance().flush();
	}

	public static void purgeAllLaneChangePlans() {
		LOGGER.info("purgeAllLaneChangePlans()");
		DomainQuery laneChangePlanDq = QueryUtils.createDomainQuery("LaneChangePlan");
		HibernateApi.getInstance().deleteByDomainQuery(laneChangePlanDq);
		HibernateApi.getInstance().flush();
	}

	public static void initializeStackStatusForBlock(String inBlockId) {
		StackBlock block = StackBlock.findStackBlock(ControlTestUtils.getYardBinModel(), inBlockId);
		YardTestUtils.initializeStackStatusForBlock(block);
	}

	public static void purgeAllMoveKindsAllowed() {
		LOGGER.info("purgeAllMoveKindsAllowed()");
		DomainQuery dq = QueryUtils.createDomainQuery("MoveKindAllowed");
		HibernateApi.getInstance().deleteByDomainQuery(dq);
		HibernateApi.getInstance().flush();
	}

	public static void purgeAllBinClaims() {
		LOGGER.info("purgeAllBinClaims()");
		DomainQuery dq = QueryUtils.createDomainQuery("BinClaim");
		HibernateApi.getInstance().deleteByDomainQuery(dq);
		HibernateApi.getInstance().flush();
	}

	/**
	 * With inWaitForRebuild true, the bin-backed provider is asked to wait for its rebuild. Each
	 * provider's time is logged at DEBUG.
	 */
	public static void resetDriveTimeManagerData(Serializable inYardKey, boolean inWaitForRebuild) {
		try {
			CodeTimer ct1 = new CodeTimer(LOGGER, Level.DEBUG);
			IDriveDataProvider driveDataProvider = (IDriveDataProvider) Roastery.getBean("binBackedDriveDataProvider");
			driveDataProvider.invalidate(inYardKey, inWaitForRebuild);
			ct1.reportInterval("BinBackedDriveDataProvider refreshed");
			CodeTimer ct2 = new CodeTimer(LOGGER, Level.DEBUG);
			IDriveDataProvider pbDriveDataProvider = (IDriveDataProvider) Roastery.getBean("pbEnabledEciDriveDataProvider");
			// The second provider is always invalidated without waiting, whatever inWaitForRebuild
			// says. If the first invalidate throws, this one is never reached.
			pbDriveDataProvider.invalidate(inYardKey, false);
			ct2.reportInterval("PbEnabledEciDriveDataProvider refreshed");
		} catch (Exception e) {
			// Any failure from a bean lookup or an invalidate comes back as a BizFailure.
			throw BizFailure.wrap(e);
		}
	}

	/**
	 * Uses the current thread's yard and waits for the rebuild.
	 */
	public static void resetDriveTimeManagerData() {
		resetDriveTimeManagerData(ContextHelper.getThreadYardKey(), true);
	}

	public static void purgeChe(String inCheName) {
		LOGGER.info("purgeChe(" + inCheName + ")");
		purgeChesByShortNames(inCheName);
	}

	/**
	 * Overload by name, distinct from purgeChes(CheKindEnum...), which deletes by CHE kind.
	 */
	public static void purgeChes(@NotNull String... inCheNames) {
		LOGGER.info(String.format("purgeChes(%s)", Arrays.asList(inCheNames)));
		purgeChesByShortNames(inCheNames);
	}

	/**
	 * Purges the units with this equipment id and then their history, and flushes so later queries
	 * in the session see the delete.
	 */
	public static void purgeUnit(String inUnitId) {
		LOGGER.info("purgeUnit(" + inUnitId + ")");
		InventoryTestUtils.purgeUnitsByEqId(inUnitId);
		InventoryTestUtils.purgeHistoryForUnit(inUnitId);
		HibernateApi.getInstance().flush();
	}

	public static void purgeUnits(String... inUnitIds) {
		for (String unitId : inUnitIds) {
			purgeUnit(unitId);
		}
	}

	/**
	 * History is also purged by unit reference, which the id-based purge alone does not cover.
	 */
	public static void purgeUnitAndRef(String inUnitId, String inUnitRef) {
		LOGGER.info("purgeUnitAndRef(" + inUnitId + ", " + inUnitRef + ")");
		purgeUnit(inUnitId);
		InventoryTestUtils.purgeHistoryForUnitRef(inUnitRef);
	}

	public static void purgeCarrierVisit(String inCvId) {
		LOGGER.info("purgeCarrierVisit(" + inCvId + ")");
		Complex complex = ContextHelper.getThreadComplex();
		// Fails the test when no complex is set on the thread.
		Assert.assertNotNull(complex);

		ArgoTestUtil.purgeCarrierVisit(complex.getCpxGkey(), inCvId);
	}

	public static void purgeAllCraneActivities() {
		LOGGER.info("purgeAllCraneActivities()");
		DomainQuery dq = QueryUtils.createDomainQuery("CraneActivity");
		HibernateApi.getInstance().deleteByDomainQuery(dq);
		HibernateApi.getInstance().flush();
	}

	/**
	 * Every visit in the complex with this id is scanned. Units still tied to it are purged first,
	 * then the visit itself.
	 */
	public static void purgeCarrierVisitAndActiveUnits(String inCvId) {
		LOGGER.info("purgeCarrierVisitAndActiveUnits(" + inCvId + ")");
		Complex complex = ContextHelper.getThreadComplex();
		Assert.assertNotNull(complex);

		List<CarrierVisit> cvList = CarrierVisit.findCvInComplex(complex, inCvId);
		for (CarrierVisit cv : cvList) {
			//removing any still attached units
			DomainQuery activeUFVsDQ = getActiveUfvsForCarrierVisit(cv.getCvGkey(), inCvId);
			List<UnitFacilityVisit> activeUfvs =
					(List<UnitFacilityVisit>) HibernateApi.getInstance().findEntitiesByDomainQuery(activeUFVsDQ);
			for (UnitFacilityVisit ufv : activeUfvs) {
				// A facility visit without a unit is skipped rather than failing.
				if (ufv.getUfvUnit() != null) {
					ControlTestUtils.purgeUnit(ufv.getUfvUnit().getUnitId());
				}
			}
			HibernateApi.getInstance().flush();
		}
		ArgoTestUtil.purgeCarrierVisit(complex.getCpxGkey(), inCvId);
	}

	/**
	 * All transactions are cancelled first. Each still-active truck visit is then cancelled, and
	 * every transaction has its container position cleared.
	 */
	public static void cancelAllTruckTransactions() {
		LOGGER.info("cancelAllTruckTransactions()");
		DomainQuery dq = QueryUtils.createDomainQuery("TruckTransaction");
		List<TruckTransaction> transactions = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
		RoadTestUtils.cancelTruckTransactions(transactions);
		for (TruckTransaction tran : transactions) {
			TruckVisitDetails tvdtls = tran.getTranTruckVisit();
			if (tvdtls != null && tvdtls.isActive()) {
				try {
					tran.getTranTruckVisit().cancelTruckVisit();
				} catch (BizViolation bv) {
					// A refused truck visit cancel fails the running test instead of being thrown
					// on.
					Assert.fail(bv.getLocalizedMessage());
				}
			}
			tran.updateCtrPosition(null);
		}
	}

	/**
	 * Matches a visit the unit is at, declared for, intended for or actually carried on. The
	 * position test compares the location id with the visit id string, while the other five
	 * compare the visit gkey.
	 */
	private static DomainQuery getActiveUfvsForCarrierVisit(Serializable inCvGkey, String inCvId) {
		Disjunction disjuction = (Disjunction) PredicateFactoryBase.disjunction()
				.add(PredicateFactory.eq(UnitField.UFV_POS_LOC_ID, inCvId))
				.add(PredicateFactory.eq(InventoryField.UFV_ACTUAL_IB_CV, inCvGkey))
				.add(PredicateFactory.eq(InventoryField.UFV_INTENDED_OB_CV, inCvGkey))
				.add(PredicateFactory.eq(InventoryField.UFV_ACTUAL_OB_CV, inCvGkey))
				.add(PredicateFactory.eq(UnitField.UFV_DECLARED_IB_CV, inCvGkey))
				.add(PredicateFactory.eq(UnitField.UFV_DECLARED_OB_CV, inCvGkey));
		
		DomainQuery dq = QueryUtils.createDomainQuery("UnitFacilityVisit");
		dq.addDqPredicate(disjuction);
		return dq;
	}

	/**
	 * Default layout uses rows 2 through 20 and columns 1 through 8 with the default block and
	 * section changes.
	 */
	@NotNull
	public static StackBlock initAscBlock(final String inAscBlockName) {
		return initAscBlock(inAscBlockName,
				YardTestUtils.getDefaultAscBlockFieldChanges(),
				YardTestUtils.getDefaultAscSectionFieldChanges(),
				2, 20, 1, 8);
	}

	/**
	 * Order matters: the block is cleared of TZ associations, units, ASC CHEs and zone info before
	 * sections and stacks are rebuilt. Stack status is initialized last, once the stacks exist.
	 */
	@NotNull
	public static StackBlock initAscBlock(final String inAscBlockName,
										  FieldChanges inBlockChanges,
										  FieldChanges inSectionChanges,
										  int inFirstRow, int inLastRow, int inFirstColumn, int inLastColumn) {
		LOGGER.info("initAscBlock(" + inAscBlockName + ")");
		final StackBlock ascBlock = YardTestUtils.findOrCreateStackBlock(inAscBlockName, inBlockChanges);
		Assert.assertNotNull(ascBlock);

		//purge all TZs associated with the bins
		YardTestUtils.purgeAllTZAssociations(ascBlock.getAbnGkey());

		//purge all Units that have a position attached to any of the bins.
		YardTestUtils.purgeUnitsReferencingBins(Arrays.asList(new Serializable[]{ascBlock.getAbnGkey()}));

		//delete old ASC CHEs in the block
		AscTestUtils.deleteAscChesInBlock(ascBlock.getAbnGkey());

		//purge zone info
		purgeCheZonesForBlock(ascBlock);

		//create sections and stacks for the test block
		inSectionChanges.setFieldChange(OverridesField.ACNSN_DEFAULT_DOOR_DIRECTIONS, SectionDoorDirectionEnum.SAME);
		YardTestUtils.createOrUpdateSectionsAndStacks(ascBlock, inFirstRow, inLastRow, inFirstColumn, inLastColumn, inSectionChanges, true);

		//sanity check that we have sections in the block
		Assert.assertTrue(ascBlock.descendantsOfBinTypeExist(BinType.findBinType("ABM_SECTION")));

		// Runs only after the section check above, since it works on the stacks just created.
		YardTestUtils.initializeStackStatusForBlock(ascBlock);
		return ascBlock;
	}

	@NotNull
	public static Che initAscBlockAndChe(@NotNull final String inAscBlockName,
										 @Nullable final String inAscWsTzName,
										 @Nullable final String inAscLsTzName,
										 @Nullable final String inAscClTzName,
										 @NotNull final String inAscCheName,
										 final boolean inIsLsForRail) {
		// Same as the full variant with no TZA group name.
		return initAscBlockAndCheWithTzaGroupName(inAscBlockName, inAscWsTzName, null, inAscLsTzName, inAscClTzName, inAscCheName, inIsLsForRail);
	}

}
