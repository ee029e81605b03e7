/*
 * Loads the work instructions that an automated-shuttle priority scheduler may plan for one CHE
 * pool and stores them in the scheduler model, grouped by point of work. doRun first resolves the
 * pool's point-of-work keys into _powKeys and the model, then runs one domain query per key,
 * post-processes the combined list through the db helper and groups the result by each
 * instruction's own point of work. Vessel points of work, those whose CHE is a quay crane, get a
 * move-time window and plumb or discharge-stage filters. Other points of work get an
 * estimated-move-time cutoff and a cap of 20 rows.
 */
package com.talbero.control.business.ash.brpriority.reader;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Multimap;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.business.ash.brpriority.IAshPrioritySchedulerModel;
import com.talbero.control.business.pushrate.PushrateOffsetUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.Disjunction;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.OuterQueryMetafieldId;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.portal.query.PredicateIntf;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.MovesCompoundField;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.services.ServicesField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class WorkInstructionProviderComponent extends AbstractAshPrioritySchedulerDataProviderComponent {

	private static final Logger LOGGER = Logger.getLogger(WorkInstructionProviderComponent.class);

	/**
	 * Filled by initPowKeys and read by fetchWorkInstructions, so initPowKeys must run first in
	 * each cycle or the query loop sees stale or null keys.
	 */
	protected Serializable[] _powKeys;

	/**
	 * Get the WIs for the POWs and populate in the AshPrioritySchedulerModel.
	 */
	@Override
	protected void doRun() {
		IAshPrioritySchedulerModel model = getModel();

		// Sets _powKeys and also publishes the keys to the model before any work instruction is
		// fetched.
		initPowKeys(model.getChePoolGkey());

		Multimap<PointOfWork, WorkInstruction> wiMap = fetchWorkInstructions();

		model.addWis(wiMap);
	}

	/**
	 * Skips the whole read when the model has no CHEs ready for scheduling.
	 */
	@Override
	protected boolean shouldRun() {
		return !getModel().getChesReadyForScheduling().isEmpty();
	}

	protected void initPowKeys(@NotNull Serializable inAhtPoolGkey) {
		final CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);
		_powKeys = getDbHelper().listPointOfWorkKeys(inAhtPoolGkey);
		List<Long> powGkeyList = new ArrayList<>(_powKeys.length);
		for (Serializable value : _powKeys) {
			// Each key is cast to Long, so a key of any other type fails here with a
			// ClassCastException.
			powGkeyList.add((Long) value);
		}
		// An empty key list is still handed to the model; the following check only logs it, and
		// the cycle is not stopped.
		getModel().addPowGkeys(powGkeyList);
		if (powGkeyList.isEmpty()) {
			LogUtils.forceLogAtInfo(LOGGER, "#NO_RUN#-No PoW returned from db query");
		}
		ct.reportInterval("WorkInstructionProviderComponent:initPowKeys");

	}

	protected Multimap<PointOfWork, WorkInstruction> fetchWorkInstructions() {
		final CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);
		List<WorkInstruction> wiList = new ArrayList<>();
		// One database query per point of work; with an empty key array the list stays empty and
		// the steps below only log the #NO_RUN# markers.
		for (Serializable powGkey : _powKeys) {
			wiList.addAll(getWiForPow(powGkey));
			ct.reportInterval("WorkInstructionComponent:getWiForPow");
		}

		LogUtils.forceLogAtInfo(LOGGER, "Work instructions retrieved from DB: " + wiList.size());

		if (wiList.isEmpty()) {
			LogUtils.forceLogAtInfo(LOGGER, "#NO_RUN#-no Workinstructions returned from db");
		}
		// Post-processing sees the full list across all points of work at once, not one point of
		// work at a time.
		List<WorkInstruction> processedWiList = getDbHelper().postProcessWisFromQuery(_powKeys, wiList, true);

		if (processedWiList.isEmpty()) {
			LogUtils.forceLogAtInfo(LOGGER, "#NO_RUN#-no Workinstructions after postProcessWisFromQuery");
		}
		Multimap<PointOfWork, WorkInstruction> result = ArrayListMultimap.create();
		for (WorkInstruction wi : processedWiList) {
			// The grouping key is read from the instruction's work queue and work shift, not taken
			// from the loop key that matched it in the query.
			PointOfWork pow = wi.getWiWorkQueue().getWqPowViaWorkShift();
			result.put(pow, wi);
		}
		logWis(result, "Work instructions retrieved from DB...");
		return result;
	}

	/**
	 * Returns the instructions of one point of work, ordered by work-queue order and then
	 * sequence; the query and ordering are the same for both kinds of point of work, and only the
	 * time, plumb and row-limit filters differ.
	 */
	protected List<WorkInstruction> getWiForPow(@NotNull Serializable inPowGkey) {
		DomainQuery dq = QueryUtils.createDomainQuery("WorkInstruction");
		dq.addDqPredicate(PredicateFactory.eq(MovesCompoundField.WI_WQ_IS_BLUE, Boolean.TRUE));
		dq.addDqPredicate(PredicateFactory.eq(MovesCompoundField.WI_WQ_SHIFT_POW, inPowGkey));
		// Keeps instructions in an active move stage, or those whose ITV work assignment is still
		// incomplete even if their stage is not active.
		dq.addDqPredicate(PredicateFactory.disjunction()
				.add(PredicateFactory.in(MovesField.WI_MOVE_STAGE, ACTIVE_MOVE_STAGES))
				.add(PredicateFactory.in(MovesCompoundField.WI_ITV_WA_MOVE_STATUS, INCOMPLETE_WA_STATUS_SET)));

		dq.addDqPredicate(PredicateFactory.not(PredicateFactory.in(MovesField.WI_SUSPEND_STATE,
				ImmutableList.of(WiSuspendStateEnum.BYPASS, WiSuspendStateEnum.SYSTEM_BYPASS))));

		dq.setFullLeftOuterJoin(true);

		DomainQuery innerDq = getDbHelper().getQuarantineEventsQuery();
		innerDq.addDqPredicate(PredicateFactory.conjunction()
				.add(PredicateFactory.eq(ServicesField.EVNT_RELATED_ENTITY_CLASS,
						WorkInstruction.class.getSimpleName()))
				.add(PredicateFactory.eq(ServicesField.EVNT_RELATED_ENTITY_GKEY,
						OuterQueryMetafieldId.valueOf(MovesField.WI_GKEY))));
		// Drops any instruction that has an event in the db helper's quarantine events query,
		// narrowed to events whose related entity is a WorkInstruction with this row's gkey.
		dq.addDqPredicate(PredicateFactory.not(PredicateFactory.subQueryExists(innerDq)));

		Disjunction disjunction = PredicateFactory.disjunction();

		if (isVesselPow(inPowGkey)) {

			PointOfWork pow = PointOfWork.hydrate((Long) inPowGkey);
			// Start limit is ten push-rate cycles back from now, written as a negative offset; a
			// 90-second cycle gives -900 seconds, with the 600-second horizon as the other bound.
			long startLimit = -10L * PushrateOffsetUtils.getCycleTimeInSeconds(pow.getPointofworkPushRate());
			// Any one of these lets a vessel instruction through: dispatched to an ITV, an
			// incomplete ITV work assignment, an intended CHE already set, or a move time inside
			// the window.
			disjunction.add(PredicateFactory.eq(MovesField.WI_EC_STATE_ITV_DISPATCH, true))
					.add(PredicateFactory.in(MovesCompoundField.WI_ITV_WA_MOVE_STATUS, INCOMPLETE_WA_STATUS_SET))
					.add(PredicateFactory.isNotNull(MovesField.WI_INTENDED_CHE))
					.add(getWiMoveTimePredicateProvider().getWiMoveTimeInRangePredicate(pow, startLimit, getTimeHorizonInSeconds()));

			// Added as a separate predicate, so a vessel instruction must also be a plumbed load
			// or a carry-ready discharge, whichever branch of the disjunction above matched.
			dq.addDqPredicate(getVesselPowPredicate());
		} else {
			// Cutoff is now plus the horizon; with 600 seconds an instruction estimated 15 minutes
			// out is only kept through one of the other branches.
			Date emtCutoff = DateUtils.addSeconds(ArgoUtils.timeNow(), getTimeHorizonInSeconds());
			disjunction.add(PredicateFactory.isNull(MovesField.WI_ESTIMATED_MOVE_TIME))
					.add(PredicateFactory.eq(MovesField.WI_EC_STATE_ITV_DISPATCH, true))
					.add(PredicateFactory.in(MovesCompoundField.WI_ITV_WA_MOVE_STATUS, INCOMPLETE_WA_STATUS_SET))
					.add(PredicateFactory.isNotNull(MovesField.WI_INTENDED_CHE))
					.add(PredicateFactory.le(MovesField.WI_ESTIMATED_MOVE_TIME, emtCutoff));
			// Only for points of work that are not vessels; the ordering added below decides which
			// 20 rows are kept.
			dq.setDqMaxResults(20);
		}
		dq.addDqPredicate(disjunction);
		dq.addDqOrdering(Ordering.asc(MovesCompoundField.WI_WQ_ORDER));
		dq.addDqOrdering(Ordering.asc(MovesField.WI_SEQUENCE));

		return (List<WorkInstruction>) Roastery.getHibernateApi().findEntitiesByDomainQuery(dq);
	}

	protected PredicateIntf getVesselPowPredicate() {
		Disjunction disjunction = PredicateFactory.disjunction();
		// A load move is accepted through the plumb flag on its work queue; a discharge is
		// accepted through its move stage, so the flag plays no part for discharges.
		return (disjunction.add(getPlumbLoadMoveKindPredicate()).add(getDischargeMoveStagePredicate()));
	}

	protected PredicateIntf getPlumbLoadMoveKindPredicate() {
		MetafieldId plumbField = MetafieldIdFactory.getCompoundMetafieldId(MovesField.WI_WORK_QUEUE,
				MovesField.WQHAS_WIS_SENT_TO_T_L_S);
		// The flag must be non-null and TRUE, so a work queue with the flag unset behaves the same
		// as FALSE.
		return PredicateFactory.conjunction()
				.add(PredicateFactory.eq(MovesField.WI_MOVE_KIND, WiMoveKindEnum.VeslLoad))
				.add(PredicateFactory.isNotNull(plumbField)).add(PredicateFactory.eq(plumbField, Boolean.TRUE));
	}

	protected PredicateIntf getDischargeMoveStagePredicate() {
		return PredicateFactory.conjunction()
				.add(PredicateFactory.eq(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.CARRY_READY))
				.add(PredicateFactory.eq(MovesField.WI_MOVE_KIND, WiMoveKindEnum.VeslDisch));
	}

	/**
	 * @return the time horizon to explore candidate WIs for scheduling
	 */
	protected int getTimeHorizonInSeconds() {
		// Ten minutes, that is 600 seconds, used both as the upper bound of the vessel window and
		// for the cutoff on other points of work.
		return new Long(TimeUnit.MINUTES.toSeconds(10)).intValue();
	}

	/**
	 * @return whether POW is a vessel POW or not.
	 */
	protected boolean isVesselPow(@NotNull Serializable inPowGkey) {
		// Hydrates the point of work from its key; a point of work with no CHE, or with a CHE of
		// any kind other than QC, is treated as not a vessel.
		PointOfWork pow = PointOfWork.hydrate((Long) inPowGkey);
		Che che = PointOfWork.findCheForPointOfWork(pow);
		return che != null && CheKindEnum.QC.equals(che.getCheKindEnum());
	}
}
