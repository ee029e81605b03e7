/*
 * Builds the domain queries and field lists used to fetch discharge work instructions, EC events,
 * CHEs and active work assignments, and runs the two EC event queries directly against the
 * database through HibernateApi. The WI, CHE and work assignment queries are only built here;
 * subclasses evaluate them, as the cache-based subclass does against in-memory maps. Each query
 * pairs its predicates with a fixed field list from the static getRequired methods, so a returned
 * ValueHolder carries only those fields. Every ordering ends on a gkey, so rows with equal
 * timestamps still come back in a fixed order.
 */
package com.talbero.control.business.taskhandlers.qc.dischargebento;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdList;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.ObsoletableFilterFactory;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.portal.query.PredicateFactoryBase;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.framework.util.ValueHolder;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.MovesCompoundField;
import com.talbero.inventory.business.api.UnitField;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public abstract class AbstractAutoQcDischargeBentoSenderDataAccessor implements IAutoQcDischargeBentoSenderDataAccessor {

	private static final Logger LOGGER = Logger.getLogger(AbstractAutoQcDischargeBentoSenderDataAccessor.class);


	/**
	 * Matches vessel-discharge WIs that have a unit facility visit and sit at CARRY_READY or
	 * CARRY_UNDERWAY, and whose actual sequence is 0 or null. The null branch of the disjunction
	 * is needed because an equality test on 0 alone would drop WIs that have no actual sequence at
	 * all. Results are ordered by WI gkey ascending.
	 */
	protected DomainQuery getWiForDischargeProcessingQuery() {
		return QueryUtils.createDomainQuery("WorkInstruction").addDqFields(getRequiredWorkInstructionFields())
				.addDqPredicate(PredicateFactory.isNotNull(UnitField.WI_UFV))
				.addDqPredicate(PredicateFactory.eq(MovesField.WI_MOVE_KIND, WiMoveKindEnum.VeslDisch))
				.addDqPredicate(PredicateFactory.in(MovesField.WI_MOVE_STAGE,
						Arrays.asList(new WiMoveStageEnum[]{WiMoveStageEnum.CARRY_READY, WiMoveStageEnum.CARRY_UNDERWAY})))
				.addDqPredicate(PredicateFactoryBase.disjunction()
						.add(PredicateFactory.eq(MovesField.WI_ACTUAL_SEQUENCE, 0L))
						.add(PredicateFactory.isNull(MovesField.WI_ACTUAL_SEQUENCE)))
				.addDqOrdering(Ordering.asc(MovesField.WI_GKEY));
	}

	/**
	 * Fetches only the unit reference and work assignment gkey of events that match both the
	 * transaction id and the CHE id, oldest first.
	 */
	protected DomainQuery getEcEventQueryForCheAndTransactionId(@NotNull Long inQcCheId, @NotNull String inQcTransactionId) {
		return QueryUtils.createDomainQuery("EcEvent")
				.addDqField(ArgoField.ECEVENT_UNIT_REFERENCE)
				.addDqField(ArgoField.ECEVENT_WORK_ASSIGNMENT_GKEY)
				.addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_TRANSACTION_ID, inQcTransactionId))
				.addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_CHE_ID, inQcCheId))
				.addDqOrdering(Ordering.asc(ArgoField.ECEVENT_TIMESTAMP))
				.addDqOrdering(Ordering.asc(ArgoField.ECEVENT_GKEY));
	}

	/**
	 * Both filters are IN lists over the given descriptions and unit references; the public caller
	 * returns early on an empty reference set, so this query is never built from it with an empty
	 * set.
	 */
	protected DomainQuery getEcEventQueryForUnitRefsAndTypes(@NotNull String[] inRequiredEventDesps, @NotNull Set<String> inUnitRefIds) {
		return QueryUtils.createDomainQuery("EcEvent")
				.addDqFields(getRequiredEcEventFields())
				.addDqPredicate(PredicateFactory.in(ArgoField.ECEVENT_UNIT_REFERENCE, inUnitRefIds))
				.addDqPredicate(PredicateFactory.in(ArgoField.ECEVENT_TYPE_DESCRIPTION, (Object[]) inRequiredEventDesps))
				.addDqOrdering(Ordering.asc(ArgoField.ECEVENT_TIMESTAMP))
				.addDqOrdering(Ordering.asc(ArgoField.ECEVENT_GKEY));
	}

	/**
	 * Restricts the match to the thread's current yard, so a CHE with the same short name in
	 * another yard is not returned.
	 */
	protected DomainQuery getCheForShortName(@NotNull String inCheShortName) {
		DomainQuery dq = QueryUtils.createDomainQuery("Che")
				.addDqFields(getRequiredCheFields())
				.addDqPredicate(PredicateFactory.eq(ArgoField.CHE_SHORT_NAME, inCheShortName))
				.addDqPredicate(PredicateFactory.eq(ArgoField.CHE_YARD, ContextHelper.getThreadYardKey()))
				.addDqOrdering(Ordering.asc(ArgoField.CHE_GKEY));
		// The active filter excludes obsolete CHE rows, so a retired CHE that reused a short name
		// does not count as a second match.
		dq.setFilter(ObsoletableFilterFactory.createShowActiveFilter());
		return dq;
	}

	/**
	 * Keeps only work assignments of this CHE in the current yard whose status is in
	 * WorkAssignment.ACTIVE_WA_STATUSES, ordered by gkey so that element zero is the lowest gkey
	 * when the ordering is applied.
	 */
	protected DomainQuery getActiveWasForChe(@NotNull Long inCheGkey) {
		return QueryUtils.createDomainQuery("WorkAssignment").addDqFields(getRequiredWorkAssignmentFields())
				.addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_YARD, ContextHelper.getThreadYardKey()))
				.addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_CHE, inCheGkey))
				.addDqPredicate(PredicateFactory.in(ArgoField.WORKASSIGNMENT_STATUS_ENUM, WorkAssignment.ACTIVE_WA_STATUSES))
				.addDqOrdering(Ordering.asc(ArgoField.WORKASSIGNMENT_GKEY));
	}

	/**
	 * A new list is built on each call, so callers may not rely on one shared instance.
	 */
	public static MetafieldIdList getRequiredEcEventFields() {
		return new MetafieldIdList(new MetafieldId[]{ArgoField.ECEVENT_GKEY, ArgoField.ECEVENT_UNIT_REFERENCE, ArgoField.ECEVENT_WORK_ASSIGNMENT_GKEY,
				ArgoField.ECEVENT_TYPE_DESCRIPTION, ArgoField.ECEVENT_UNIT_ID_NAME, ArgoField.ECEVENT_LOC_SLOT, ArgoField.ECEVENT_POS_OPERATIONAL_POS_ID});
	}

	public static MetafieldIdList getRequiredWorkInstructionFields() {
		return new MetafieldIdList(new MetafieldId[]{MovesField.WI_GKEY, MovesField.WI_ACTUAL_SEQUENCE, MovesField.WI_MOVE_KIND, MovesField.WI_MOVE_STAGE,
				MovesField.MVHS_FETCH_CHE_ID, MovesField.MVHS_CARRY_CHE_ID, MovesCompoundField.WI_UYV_UFV_UNIT_REFERENCE,
				MovesCompoundField.WI_UYV_UFV_TRANSACTION_REFERENCE, UnitField.WI_UFV});
	}

	public static MetafieldIdList getRequiredCheFields() {
		return new MetafieldIdList(new MetafieldId[]{ArgoField.CHE_GKEY, ArgoField.CHE_ID, ArgoField.CHE_SHORT_NAME, ArgoField.CHE_KIND_ENUM, ArgoField.CHE_IS_AUTOMATED});
	}

	public static MetafieldIdList getRequiredWorkAssignmentFields() {
		return new MetafieldIdList(new MetafieldId[]{ArgoField.WORKASSIGNMENT_GKEY, ArgoField.WORKASSIGNMENT_STATUS_ENUM,
				ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM});
	}


	/**
	 * Runs against the database rather than a cache, timed at the timer's default level.
	 */
	@Override
	public List<ValueHolder> findUnitRefsAndQcWasInTransaction(@NotNull Long inQcCheId, @NotNull String inQcTransactionId) {
		DomainQuery dq = getEcEventQueryForCheAndTransactionId(inQcCheId, inQcTransactionId);
		CodeTimer queryTimer = new CodeTimer(LOGGER);
		QueryResult result = HibernateApi.getInstance().findValuesByDomainQuery(dq);
		queryTimer.report("Database : Time to fetch unit reference id and QC work assignment gkey took :");
		return result.getRetrievedResults();
	}


	@Override
	public List<ValueHolder> findEcEventsOfTypeForUnitRefs(@NotNull String[] inRequiredEcEventDescriptions, @NotNull Set<String> inUnitRefIds) {
		// An empty reference set would make the IN predicate empty, so the query is skipped and an
		// immutable empty list returned.
		if(inUnitRefIds.isEmpty()) {
			return Collections.emptyList();
		}
		DomainQuery dq = getEcEventQueryForUnitRefsAndTypes(inRequiredEcEventDescriptions, inUnitRefIds);
		CodeTimer queryTimer = new CodeTimer(LOGGER, Level.DEBUG);
		QueryResult result = HibernateApi.getInstance().findValuesByDomainQuery(dq);
		queryTimer.report("Database : Time to fetch EcEvent(s) for given unit reference id(s) took :");
		return result.getRetrievedResults();
	}

	/**
	 * Formats the CHE for logs, e.g. gkey 12 and short name QC101 give "Che[12:QC101:" followed by
	 * the kind and "]". A field missing from the holder prints as null.
	 */
	@NotNull
	public static String getCheValueHolderInfo(@NotNull ValueHolder inCheValueHolder) {
		Long cheGkey = (Long) inCheValueHolder.getFieldValue(ArgoField.CHE_GKEY);
		String cheName = (String) inCheValueHolder.getFieldValue(ArgoField.CHE_SHORT_NAME);
		CheKindEnum cheKindEnum = (CheKindEnum) inCheValueHolder.getFieldValue(ArgoField.CHE_KIND_ENUM);
		return "Che[" + cheGkey + ":" + cheName + ":" + cheKindEnum + "]";
	}

	/**
	 * Same pattern for a work assignment: gkey, move purpose and status joined by colons inside
	 * "WorkAssignment[...]".
	 */
	@NotNull
	public static String getWaValueHolderInfo(@NotNull ValueHolder inWaValueHolder) {
		Long waGkey = (Long) inWaValueHolder.getFieldValue(ArgoField.WORKASSIGNMENT_GKEY);
		WaMovePurposeEnum waMovePurpose = (WaMovePurposeEnum) inWaValueHolder.getFieldValue(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM);
		WaStatusEnum waStatus = (WaStatusEnum) inWaValueHolder.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM);
		return "WorkAssignment[" + waGkey + ":" + waMovePurpose + ":" + waStatus + "]";
	}
}
