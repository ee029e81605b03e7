package com.talbero.control.business;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.reference.Equipment;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.business.asc.AhtManagerScheduleJob;
import com.talbero.control.business.asc.AscManagerScheduleJob;
import com.talbero.control.business.atoms.DriveInstructionTypeEnum;
import com.talbero.control.portal.dispatch.CheAssignment;
import com.talbero.control.portal.dispatch.CheAssignmentCollection;
import com.talbero.control.portal.dispatch.CheDriveAssignment;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.control.portal.optimization.asc.util.AbstractLoopCallable;
import com.talbero.control.util.ExecutorTestHelper;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;
import com.talbero.framework.metafields.MetafieldIdList;
import com.talbero.framework.persistence.HiberCache;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.quartz.QuartzHelper;
import com.talbero.framework.quartz.QuartzJobDetail;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueHolder;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.block.AbstractStack;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.AbstractYardBlock;
import com.talbero.yard.business.model.StackBlock;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import junit.framework.Assert;
import org.apache.log4j.Logger;
import org.hibernate.metadata.ClassMetadata;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ControlTestUtils {

	public static final Logger LOGGER = Logger.getLogger(ControlTestUtils.class);

	/**
	 * Carries the caller's user context so each dispatcher run on the loop thread uses it.
	 */
	private static class CheDispatcherRunnable implements Runnable {
		private UserContext _userContext;

		CheDispatcherRunnable(UserContext inUserContext) {
			_userContext = inUserContext;
		}

		@Override
		public void run() {
			ControlTestUtils.runCheDispatcher(_userContext);
		}
	}

	/**
	 * Finds the undispatched ITV work instructions, optionally of one queue, whose move does not stay within one ASC block
	 * @param inQueue
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static List<WorkInstruction> findCandidateAhtWis(WorkQueue inQueue) {
		// Keeps WIs that are not yet ITV-dispatched, are planned or being fetched, and have no ITV
		// work assignment. Only the twin-with values NONE and NEXT pass. Results are ordered by WI
		// sequence.
		DomainQuery dq = QueryUtils.createDomainQuery("WorkInstruction")
				.addDqPredicate(PredicateFactory.eq(MovesField.WI_EC_STATE_ITV_DISPATCH, Boolean.FALSE))
				.addDqPredicate(PredicateFactory.in(MovesField.WI_MOVE_STAGE, new WiMoveStageEnum[]{
						WiMoveStageEnum.PLANNED,
						WiMoveStageEnum.FETCH_UNDERWAY}))
				.addDqPredicate(PredicateFactory.isNull(MovesField.WI_ITV_WORK_ASSIGNMENT))
				.addDqPredicate(PredicateFactory.in(MovesField.WI_TWIN_WITH, new TwinWithEnum[]{TwinWithEnum.NONE, TwinWithEnum.NEXT}))
				.addDqOrdering(Ordering.asc(MovesField.WI_SEQUENCE));
		// A null queue means WIs from all queues are considered.
		if (inQueue != null) {
			dq.addDqPredicate(PredicateFactory.eq(MovesField.WI_WORK_QUEUE, inQueue.getWqGkey()));
		}
		List<WorkInstruction> incompleteWis = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
		List<WorkInstruction> incompleteAgvWis = new ArrayList<>();
		// The filter keeps the sequence order of the query. WIs whose from and to positions share
		// one ASC block are dropped.
		for (WorkInstruction wi : incompleteWis) {
			if (!ControlUtils.doPositionsBelongToSameAscBlock(wi.getWiFromPosition(), wi.getWiToPosition())) {
				incompleteAgvWis.add(wi);
			}
		}
		return incompleteAgvWis;
	}

	/**
	 * Check that the position derives from a transfer point
	 *
	 * @param inPos
	 * @param inTzName
	 */
	public static void assertPosIsTp(@NotNull LocPosition inPos, @Nullable String inTzName) {
		AbstractBin tpBin = inPos.getPosBin();

		// A TP is a level-4 stack whose level-2 ancestor must be a yard block flagged as a
		// transfer zone.
		Assert.assertEquals("bin " + tpBin.getAbnName() + " is a yard stack (TP)", 4L, tpBin.getBinLevel());

		// check the zone
		AbstractBin transferZoneBlock = tpBin.findAncestorBinAtLevel(2L);
		Assert.assertNotNull(transferZoneBlock);

		// verify that the ancestor is a yard block
		Assert.assertTrue(transferZoneBlock.getAbnName() + " is a yard block for bin " + tpBin.getAbnName(),
				AbstractBin.isBinInstanceOf(transferZoneBlock, AbstractYardBlock.class));

		Assert.assertTrue(transferZoneBlock.getAbnName() + " is a TZ block for bin " + tpBin.getAbnName(),
				getArgoYardUtils().isBlockTransferZone(transferZoneBlock));
		// The zone name is checked only when one is given.
		if (inTzName != null) {
			Assert.assertEquals(inTzName, transferZoneBlock.getAbnName());
		}
	}

	/**
	 * Check that the position derives from a transfer zone block
	 *
	 * @param inPos
	 * @param inTzName
	 */
	public static void assertPosIsTz(@NotNull LocPosition inPos, @Nullable String inTzName) {
		AbstractBin tpBin = inPos.getPosBin();

		// Here the position's own bin must be the level-2 yard block.
		Assert.assertEquals("bin " + tpBin.getAbnName() + " is a yard block (TZ)", 2L, tpBin.getBinLevel());

		// check the zone
		AbstractBin transferZoneBlock = tpBin.findAncestorBinAtLevel(2L);
		Assert.assertNotNull(transferZoneBlock);

		// verify that the ancestor is a yard block
		Assert.assertTrue(transferZoneBlock.getAbnName() + " is a yard block for bin " + tpBin.getAbnName(),
				AbstractBin.isBinInstanceOf(transferZoneBlock, AbstractYardBlock.class));

		Assert.assertTrue(transferZoneBlock.getAbnName() + " is a TZ block for bin " + tpBin.getAbnName(),
				getArgoYardUtils().isBlockTransferZone(transferZoneBlock));
		if (inTzName != null) {
			Assert.assertEquals(inTzName, transferZoneBlock.getAbnName());
		}
	}

	/**
	 * Check that the position derives from a transfer point
	 *
	 * @param inPos
	 */
	public static void assertPosIsTp(@NotNull LocPosition inPos) {
		assertPosIsTp(inPos, null);
	}

	/**
	 * Start the scheduled ASC job
	 *
	 * @param inUserContext
	 * @param inProblemType
	 * @return
	 */
	public static QuartzJobDetail startAscAutoDispatch(@NotNull UserContext inUserContext, String inProblemType) {
		return AscManagerScheduleJob.scheduleJob(inUserContext, inProblemType, "GLOBAL");
	}

	/**
	 * Stop ASC scheduler
	 *
	 * @param inJobName
	 * @param inGroupName
	 */
	public static void stopAscScheduler(String inJobName, String inGroupName) {
		QuartzJobDetail jobDetail = QuartzHelper.getQuartzJobDetail(inJobName, inGroupName);
		// Fails the test if the job does not exist. The job detail is only marked unscheduled, not
		// removed.
		Assert.assertNotNull(jobDetail);
		jobDetail.setScheduled(Boolean.FALSE);
	}

	/**
	 * Start the scheduled AHT job
	 *
	 * @param inUserContext
	 * @param inProblemType
	 * @return
	 */
	public static QuartzJobDetail startAhtAutoDispatch(@NotNull UserContext inUserContext, @NotNull String inProblemType) {
		return AhtManagerScheduleJob.scheduleJob(inUserContext, inProblemType, "GLOBAL");
	}

	/**
	 * Start che dispatcher in a separate thread, running in a loop
	 *
	 * @param inUserContext
	 */
	public static ExecutorTestHelper startCheDispatcher(UserContext inUserContext) {
		// Uses a single thread, with a 250 ms delay between dispatcher runs. The returned helper
		// is the only handle for stopping the loop.
		final ExecutorTestHelper executor = new ExecutorTestHelper(1, "CheDispatcher");
		AbstractLoopCallable<Object> callable = executor.wrapRunnableWithLoop(new CheDispatcherRunnable(inUserContext));
		callable.setDelayMilliseconds(250L);
		executor.submit(callable);
		return executor;
	}

	/**
	 * Update the rack status of all stacks of the TZ block
	 *
	 * @param inTzStackBlock
	 * @param inIsRack
	 */
	public static void updateTzBlockRackStatus(@NotNull StackBlock inTzStackBlock, boolean inIsRack) {
		// Covers the block's full row and column range. A stack status is created for any stack
		// that lacks one before its rack flag is set.
		List<AbstractStack> tzStacks = inTzStackBlock.findStacksInLogicalArea(inTzStackBlock.getMinRow(), inTzStackBlock.getMaxRow(), inTzStackBlock.getMinColumn(), inTzStackBlock.getMaxColumn());
		for (AbstractStack tzStack : tzStacks) {
			StackStatus stackStatus = YardTestUtils.findOrCreateStackStatus(tzStack);
			StackStatusUtils.updateRackStatus(stackStatus, inIsRack);
		}
	}

	@NotNull
	public static MetafieldId[] getAllPropertyMetafieldIdsForEntityExcept(@NotNull String inEntityType, @NotNull MetafieldId... inMetafieldsToExclude) {
		ClassMetadata classMetadata = HiberCache.getClassMetadata(inEntityType);
		Assert.assertNotNull(classMetadata);
		// Hibernate's property names leave out the identifier, so the gkey is never part of the
		// result.
		String[] entityProperties = classMetadata.getPropertyNames();
		Collection<MetafieldId> metafieldIds = new ArrayList<>(entityProperties.length);
		for (String entityProperty : entityProperties) {
			metafieldIds.add(MetafieldIdFactory.valueOf(entityProperty));
		}
		// Each exclusion removes at most one matching id. Ids that are not present are ignored,
		// and with no exclusions every property is returned.
		for (MetafieldId metafieldIdToExclude : inMetafieldsToExclude) {
			metafieldIds.remove(metafieldIdToExclude);
		}
		return metafieldIds.toArray(new MetafieldId[metafieldIds.size()]);
	}

	public static void loadDuplicateGkeys(@NotNull HibernateApi inHibernateApi, @NotNull Collection<Serializable> inOutDuplicateGkeys, @NotNull String inEntityName, @NotNull MetafieldIdList inMetafieldIds) {
		DomainQuery ecEventsDq = QueryUtils.createDomainQuery(inEntityName)
				.addDqFields(inMetafieldIds);
		// Holds the first row seen for each distinct value combination, keyed by field id.
		Set<Map<String, Object>> seenRecords = new LinkedHashSet<>();
		QueryResult valuesByDomainQuery = inHibernateApi.findValuesByDomainQuery(ecEventsDq);
		MetafieldId primaryKeyField = valuesByDomainQuery.getPrimaryKeyField();
		// These asserts only run when assertions are enabled. Otherwise a missing primary key
		// field surfaces as a NullPointerException below.
		assert primaryKeyField != null;
		String primaryKeyMetafieldName = primaryKeyField.getFieldId();
		assert primaryKeyMetafieldName != null;
		int totalResultCount = valuesByDomainQuery.getTotalResultCount();
		for (int row = 0; row < totalResultCount; row++) {
			ValueHolder recordValues = valuesByDomainQuery.getValueHolder(row);
			Map<String, Object> recordMap = new LinkedHashMap<>();
			// Because the primary key is left out, rows that differ only in their gkey compare as
			// equal.
			for (MetafieldId metafieldId : inMetafieldIds) {
				// skip the primary key to avoid comparing its value
				if (!primaryKeyMetafieldName.equals(metafieldId.getFieldId())) {
					recordMap.put(metafieldId.getFieldId(), recordValues.getFieldValue(metafieldId));
				}
			}
			// The first row with a given set of values is kept. Only later matching rows are
			// reported. For example, rows A, B and A' where A' matches A add just A's twin gkey,
			// A'.
			if (seenRecords.contains(recordMap)) {
				// Appends to the caller's collection and never clears it, so repeated calls
				// accumulate keys.
				inOutDuplicateGkeys.add(recordValues.getEntityPrimaryKey());
			} else {
				seenRecords.add(recordMap);
			}
		}
	}

	// ---------------------------- Dispatching -----------------------------------

	/**
	 * Dispatch a drive movement of a given type to a given destination
	 *
	 * @param inCheShortName            ID of the CHE
	 * @param inLocPosition             destination of the drive
	 * @param inDriveInstructionTypeEnum type of the instruction
	 * @throws BizViolation by control business logic
	 */
	public static WorkAssignment dispatchDriveInstruction(@NotNull String inCheShortName, @NotNull LocPosition inLocPosition, @NotNull DriveInstructionTypeEnum inDriveInstructionTypeEnum) throws BizViolation {
		Che che = getAutomatedCheForDispatch(inCheShortName);
		WorkAssignment wa = getControlDispatcher().dispatchDriveInstruction(che, inLocPosition, inDriveInstructionTypeEnum);
		return wa;
	}

	/**
	 * Pre-dispatch a service movement for the ITV
	 *
	 * @param inCheShortName              id of the ITV
	 * @param inTzAssociationGroupName    TZ association group name
	 * @return the work assignment, or null on failure
	 */
	public static WorkAssignment preDispatchItvServiceMove(@NotNull String inCheShortName,	@NotNull String inTzAssociationGroupName) {
		Che che = getAutomatedCheForDispatch(inCheShortName);
		try {
			// Pre-dispatch is keyed by the CHE primary key, not by its short name.
			WorkAssignment wa = getControlDispatcher().preDispatchItvServiceMove(che.getPrimaryKey(), inTzAssociationGroupName);
			return wa;
		} catch (BizViolation inBizViolation) {
			LOGGER.error(inBizViolation, inBizViolation);
			return null;
		}
	}

	/**
	 * Pre-dispatch a driving move of the given type for the CHE to the given slot
	 * @param inCheGkey
	 * @param inDestinationPosSlot
	 * @param inDriveInstructionTypeEnum
	 * @return the pre-dispatched work assignment, or null on failure
	 */
	@Nullable
	public static WorkAssignment preDispatchItvDrivingMove(@NotNull final Serializable inCheGkey, @Nullable final String inDestinationPosSlot,
														   @NotNull final DriveInstructionTypeEnum inDriveInstructionTypeEnum) {
		// The destination slot may be null. The resulting position must not be null, or the test
		// fails before dispatching.
		LocPosition locDestination = LocPosition.createLocPosition(ContextHelper.getThreadYard(), inDestinationPosSlot, "");
		Assert.assertNotNull(locDestination);
		try {
			WorkAssignment wa = getControlDispatcher().preDispatchDrivingMove(
					new CheDriveAssignment(locDestination, inDriveInstructionTypeEnum), inCheGkey, ArgoUtils.timeNow());
			// The assertion error is not a BizViolation, so a null result fails the test, while a
			// BizViolation returns null.
			Assert.assertNotNull(wa);
			return wa;
		} catch (BizViolation bv) {
			LOGGER.error(bv.getMessage(), bv);
			return null;
		}
	}

	/**
	 * Dispatch a unit given by its id to the given CHE
	 *
	 * @param inCheShortName ID of the CHE
	 * @param inEqId         ID of the Unit
	 * @return gkeys of the dispatched work assignments, or null if none
	 * @throws BizViolation by control business logic
	 */
	@Nullable
	public static List<Serializable> dispatchUnit(@NotNull String inCheShortName, @NotNull String inEqId) throws BizViolation {
		// Twins are included by default.
		return dispatchUnit(inCheShortName, inEqId, true);
	}

	/**
	 * Dispatch a unit given by its id to the given CHE
	 *
	 * @param inCheShortName ID of the CHE
	 * @param inEqId         ID of the Unit
	 * @param inIncludeTwinIfPresent should we include the twin in the WA
	 * @return gkeys of the dispatched work assignments, or null if none
	 * @throws BizViolation by control business logic
	 */
	@Nullable
	public static List<Serializable> dispatchUnit(@NotNull String inCheShortName, @NotNull String inEqId, boolean inIncludeTwinIfPresent) throws BizViolation {
		Che che = getAutomatedCheForDispatch(inCheShortName);

		// The lookup runs equipment, then live UFV in the thread facility, then UYV in the thread
		// yard. A miss at any step throws BizFailure naming the equipment id.
		Equipment eq = Equipment.findEquipment(inEqId);
		if (eq == null) {
			throw BizFailure.create("Equipment " + inEqId + " not found");
		}
		UnitFacilityVisit ufv = getUnitFinder().findLiveUfvByEquipment(ContextHelper.getThreadFacility(), eq);
		if (ufv == null) {
			throw BizFailure.create("UFV " + inEqId + " not found");
		}
		UnitYardVisit uyv = ufv.getUyvForYard(ContextHelper.getThreadYard());
		if (uyv == null) {
			throw BizFailure.create("UYV " + inEqId + " not found");
		}
		CheAssignment cheAssignment;
		// ITVs take the ITV path. Every other kind goes to the ASC path, which asserts the CHE is
		// an ASC.
		if (che.isItv()) {
			cheAssignment = tryAssignUnitToItv(uyv, che, inIncludeTwinIfPresent);
		} else {
			cheAssignment = tryAssignUnitToChe(uyv, che);
		}
		if (cheAssignment != null) { // successfully found the WI
			List<CheAssignment> cheAssignmentList = new ArrayList<>(1);
			cheAssignmentList.add(cheAssignment);
			List<WorkAssignment> waList = getControlDispatcher().dispatch(new CheAssignmentCollection(cheAssignmentList));
			// A null or empty dispatch result gives null, never an empty list.
			if (waList != null && !waList.isEmpty()) {
				List<Serializable> keys = new ArrayList<>();
				for (WorkAssignment wa : waList) {
					keys.add(wa.getWorkassignmentGkey());
				}
				return keys;
			}
		}
		return null;
	}

	/**
	 * Try to assign this Unit to the ASC 'manually'
	 *
	 * @param inUyv
	 * @param inChe
	 * @return the assignment of the unit's WI to the CHE
	 */
	public static CheAssignment tryAssignUnitToChe(@NotNull UnitYardVisit inUyv, @NotNull Che inChe) {
		assert CheKindEnum.ASC.equals(inChe.getCheKindEnum());

		WorkInstruction wi = inUyv.getNextWorkInstruction();
		if (wi == null) {
			throw BizFailure.create("No WI for " + inUyv.getUyvUfv().getPrimaryEqId() + " found");
		}
		// If the next WI is for other equipment, look one WI ahead. If that one is also unsuitable
		// or absent, the original WI is kept and passed on for the dispatcher to sort out.
		if (!ControlUtils.isAscSuitablePlan(wi)) { // if the real next wi is to other equipment
			WorkInstruction nextWi = wi.getNextWorkInstruction();
			if (nextWi == null) {
				LOGGER.debug("Passing through non-ASC-suitable " + wi.describeWi() + " for dispatcher to sort out, no next WI");
			} else if (!ControlUtils.isAscSuitablePlan(nextWi)) {
				LOGGER.debug("Passing through non-ASC-suitable " + wi.describeWi() + " for dispatcher to sort out, next " + nextWi.describeWi() + " also not ASC-suitable");
			} else {
				wi = nextWi;
			}
		}

		// Only one completed carry or put step is skipped, and it comes after the suitability hop,
		// so the chosen WI is at most two steps past the unit's next WI.
		if (wi.isCarryOrPutComplete()) {
			WorkInstruction ascWi = wi.getNextWorkInstruction();
			if (ascWi == null) {
				throw BizFailure.create("Only a " + wi.getWiMoveStage().getName() + " WI found: " + wi.describeWi());
			} else { // skip a completed carry or put instruction
				LOGGER.debug("Skipped through a " + wi.getWiMoveStage().getName() + " " + wi.describeWi());
				wi = ascWi;
			}
		}

		LocPosition toPosition = wi.getWiToPosition();
		// The ASC WI must still be PLANNED and not yet dispatched. Any other stage or state fails
		// here rather than producing a second dispatch.
		if (!WiMoveStageEnum.PLANNED.equals(wi.getWiMoveStage())) {
			throw BizFailure.create("The ASC " + wi.describeWi() + " is " + wi.getWiMoveStage().getName());
		}
		if (wi.getWiEcStateDispatch()) {
			throw BizFailure.create("The ASC " + wi.describeWi() + " is already dispatched");
		}

		// assign WI to CHE => assign UYV to CHE
		List<CheUnitAssignment> cheUnitAssignments = new ArrayList<>(1);
		// The assignment names the UYV and the selected WI's destination, not the WI itself.
		CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(inUyv.getUyvGkey(), toPosition, QueueServerClass.getAsynchronousTransferType());
		cheUnitAssignments.add(cheUnitAssignment);
		return new CheAssignment(inChe.getCheGkey(), cheUnitAssignments);
	}

	/**
	 * Try to assign a Unit to the ITV 'manually'
	 *
	 * @param inUyv
	 * @param inChe
	 * @param inIncludeTwinIfPresent
	 * @return the assignment of the unit's WI, and its twin if included, to the ITV
	 */
	public static CheAssignment tryAssignUnitToItv(@NotNull UnitYardVisit inUyv, @NotNull Che inChe, boolean inIncludeTwinIfPresent) {
		assert inChe.isItv();

		WorkInstruction wi = inUyv.getNextWorkInstruction();
		if (wi == null) {
			throw BizFailure.create("No WI for " + inUyv.getUyvUfv().getPrimaryEqId() + " found");
		}
		// An ASC-suitable WI with no following WI has no ITV leg, so it is rejected.
		if (ControlUtils.isAscSuitablePlan(wi)) {
			WorkInstruction nextWi = wi.getNextWorkInstruction();
			if (nextWi == null) {
				throw BizFailure.create("The " + wi + " should be performed by ASC");
			}
		}
		if (wi.getWiEcStateItvDispatch()) {
			throw BizFailure.create("The ITV " + wi + " is already dispatched");
		}
		if (wi.isBeingCarried()) {
			throw BizFailure.create("The ITV " + wi + " is already being carried");
		}

		// assign to CHE
		List<CheUnitAssignment> cheUnitAssignments = new ArrayList<>(1);
		addWiToCheUnitAssignments(cheUnitAssignments, wi);
		if (inIncludeTwinIfPresent) { // attempt to dispatch twins
			WorkInstruction twinWi = wi.getTwinCompanion(true);
			if (twinWi != null) {
				AbstractYardBlock twin1WiBlock = ControlUtils.getOwnerBlock(wi.getWiFromPosition());
				AbstractYardBlock twin2WiBlock = ControlUtils.getOwnerBlock(twinWi.getWiFromPosition());

				// The twin is added only when both twins start in the same non-null owner block,
				// or both start outside the yard. Otherwise only the first twin is dispatched, and
				// the ITV receives one unit.
				if ((twin1WiBlock == twin2WiBlock && twin1WiBlock != null) ||
						(!wi.getWiFromPosition().isYardPosition() && !twinWi.getWiFromPosition().isYardPosition())) { // both from the same block, or both from outside the yard
					addWiToCheUnitAssignments(cheUnitAssignments, twinWi);
				} else {
					LOGGER.info("dispatching only 1st twin, as they originate in different locations, " + wi.describeWi() + ", " + twinWi.describeWi());
				}
			}
		}
		// ITV assignments always carry the ITV_RECEIVE move purpose.
		return new CheAssignment(inChe.getCheGkey(), cheUnitAssignments, WaMovePurposeEnum.ITV_RECEIVE);
	}

	/**
	 * Purge all moves, instructions, assignments and their history records
	 */
	public static void purgeMovesAndHistory() {
		// The purges run in the order listed, and each delete is flushed before the next one
		// starts.
		purgeAllBinClaims();
		purgeAllAscMoves();
		purgeAllQcMoves();
		purgeAllTransferTimeHistoryRecords();
		purgeAllCheTripHistorySegmentRecords();
		purgeAllCheTripHistoryRecords();
		purgeAllCheSwaps();
		purgeAllEcEvents();
		purgeAllIntegrationErrors();
		purgeAllMoveEvents();
		purgeAllServiceEventsAndAlarms();
		purgeAllWorkInstructions();
		purgeAllCraneInstructions();
		purgeAllDriveInstructions();
		purgeAllJobStepProjections();
		purgeAllWorkAssignments();
		InventoryTestUtils.purgeAllDeckingHistoryRecords();
		purgeAllLaneChangePlans();
	}

	/**
	 * Purge all AscMove
	 */
	public static void purgeAllAscMoves() {
		LOGGER.info("purgeAllAscMoves()");
		DomainQuery dq = QueryUtils.createDomainQuery("AscMove");
		// Flushing right after the bulk delete pushes it and any pending session changes to the
		// database before the next purge runs.
		HibernateApi.getInstance().deleteByDomainQuery(dq);
		HibernateApi.getInstance().flush();
	}

	/**
	 * Purge all QcMove
	 */
	public static void purgeAllQcMoves() {
		LOGGER.info("purgeAllQcMoves()");
		DomainQuery dq = QueryUtils.createDomainQuery("QcMove");
		HibernateApi.getInstance().deleteByDomainQuery(dq);
		HibernateApi.getInstance().flush();
	}

	/**
	 * Purge all EC events
	 */
	public static void purgeAllEcEvents() {
		LOGGER.info("purgeAllEcEvents()");
		DomainQuery ecEventsDq = QueryUtils.createDomainQuery("EcEvent");
		HibernateApi.getInstance().deleteByDomainQuery(ecEventsDq);
		HibernateApi.getInstance().flush();
	}

	/**
	 * Purge all integration errors
	 */
	public static void purgeAllIntegrationErrors() {
		LOGGER.info("purgeAllIntegrationErrors()");
		DomainQuery ecEventsDq = QueryUtils.createDomainQuery("IntegrationError");
		HibernateApi.getInstance().deleteByDomainQuery(ecEventsDq);
		HibernateApi.getInstance().flush();
	}


	/**
	 * Purges the transfer time history records
	 */
	public static void purgeAllTransferTimeHistoryRecords() {
		LOGGER.info("purgeTransferTimeHistoryRecords()");
		DomainQuery ttHistoryDq = QueryUtils.createDomainQuery("TransferTimeHistory");
		HibernateApi.getInstance().deleteByDomainQuery(ttHistoryDq);
		HibernateApi.getInstance().flush();
	}

	/**
	 * Purges the CHE trip history records
	 */
	public static void purgeAllCheTripHistoryRecords() {
		LOGGER.info("purgeCheTripHistoryRecords()");
		DomainQuery dq = QueryUtils.createDomainQuery("CheTripHistory");
		HibernateApi.getInstance().deleteByDomainQuery(dq);
		HibernateApi.getInstance().flush();
	}

	/**
	 * Purges the CHE trip history segment records
	 */
	public static void purgeAllCheTripHistorySegmentRecords() {
		LOGGER.info("purgeAllCheTripHistorySegmentRecords()");
		DomainQuery dq = QueryUtils.createDomainQuery("CheTripHistorySegment");
		HibernateApi.getInstance().deleteByDomainQuery(dq);
		HibernateApi.getInstance().flush();
	}

}
