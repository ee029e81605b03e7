package com.talbero.control.business.qc.reader;

import com.google.common.collect.Lists;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.qc.QcModelHelper;
import com.talbero.control.business.qc.candidate.IQcCandidateMove;
import com.talbero.control.portal.optimization.qc.model.ITransportArrival;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Component to assign transport work assignments/scheduled arrival time to discharge moves
 */
public class DischargeMoveTransportWaComponent extends AbstractQcModelReaderComponent {

	/**
	 * Arrivals are split by CHE: automated ITVs go to AHT, all others to ITV.
	 */
	private enum TransportKind {
		AHT, ITV
	}

	public DischargeMoveTransportWaComponent() {
	}

	@Override
	protected void doRun(@NotNull IQcModelReaderContext inContext) throws BizViolation {
		Map<TransportKind, List<ITransportArrival>> arrivals = this.collectSortedTransportData(inContext);

		// A kind with no work assignments has no map entry, so its iterator stays null.
		Iterator<ITransportArrival> ahtItr = arrivals.get(TransportKind.AHT) != null ? arrivals.get(TransportKind.AHT).iterator() : null;
		Iterator<ITransportArrival> itvItr = arrivals.get(TransportKind.ITV) != null ? arrivals.get(TransportKind.ITV).iterator() : null;

		// sort select discharge moves
		List<IQcCandidateMove> moves = Lists.newArrayList(_context.filterMoves(IQcCandidateMove.DISCHARGE));
		Collections.sort(moves, this.getCandidateMoveComparator());
		// Arrivals are handed out in order. The n-th sorted move of a kind that needs transport
		// gets the n-th arrival of that kind, and each arrival is used at most once. Moves needing
		// no transport assignment consume none.
		for (IQcCandidateMove candidateMove : moves) {
			if (!candidateMove.getQcMove().requiresTransportAssignment()) {
				continue;
			}

			Iterator<ITransportArrival> itr = QcModelHelper.isSuitableForAutomatedItv(candidateMove.getWorkInstruction()) ? ahtItr : itvItr;

			if (itr != null && itr.hasNext()) {
				ITransportArrival transportData = itr.next();
				candidateMove.setTransportArrival(transportData);
			} else {
				candidateMove.addAuditMessage(Level.DEBUG, "No transport scheduled, assigning synthetic arrival info with EMT");
				candidateMove.setTransportArrival(createSyntheticTransportArrival(candidateMove.getQcMove()));
			}
		}
	}

	/**
	 * Collects the available transport data of the associated WorkAssignments and their projected arrival times.
	 * <p>
	 * The underlying discharge {@link WorkAssignment}s and their projected arrival time are bundled together
	 * in  {@link ITransportArrival} objects, which are then ordered in the generated collection by
	 * {@link TransportArrivalComparator}
	 *
	 * @return ITransportArrivals sorted by arrival by TransportKind
	 */
	protected Map<TransportKind, List<ITransportArrival>> collectSortedTransportData(@NotNull IQcModelReaderContext inContext) {
		Map<TransportKind, List<ITransportArrival>> result = new HashMap<TransportKind, List<ITransportArrival>>();

		// find all transport WAs for the POW independent of link to discharge move
		final Collection<WorkAssignment> itvWas = findAllTransportWaScheduledForPow();

		// A failure for one work assignment is logged and skips only that assignment.
		for (WorkAssignment wa : itvWas) {
			try {
				// Filled during findAllTransportWaScheduledForPow, which must run before this
				// loop.
				Date arrivalTime = _projectedArrivalTimes.get(wa.getPrimaryKey());
				ITransportArrival transportData = createTransportArrival(wa, arrivalTime);
				addWaDataToSublist(result, wa.getWorkassignmentChe().isAutomatedItv() ? TransportKind.AHT : TransportKind.ITV, transportData);
			} catch (Exception e) {
				LOGGER.warn("Caught exception while collecting arrival state for " + wa.describeWa() + ": " + e);
			}
		}

		for (List<ITransportArrival> subList : result.values()) {
			// sort based on arrival time
			Collections.sort(subList, TRANSPORT_ARRIVAL_COMPARATOR);
		}
		return result;
	}

	protected void addWaDataToSublist(Map<TransportKind, List<ITransportArrival>> inMap, TransportKind inType, ITransportArrival inData) {
		List<ITransportArrival> subList = inMap.get(inType);
		if (subList == null) {
			subList = new ArrayList<ITransportArrival>();
			inMap.put(inType, subList);
		}
		subList.add(inData);
	}

	/**
	 * Collects the distinct ITV work assignments linked to the work instructions of every
	 * discharge move, including moves that need no transport, and caches their projected arrival
	 * times.
	 */
	protected Collection<WorkAssignment> findAllTransportWaScheduledForPow() {
		Collection<WorkAssignment> result = new ArrayList<WorkAssignment>();
		Set<Serializable> waGkeys = new HashSet<Serializable>();

		// get WI assigned to any discharge move
		List<Serializable> wiGkeys = new ArrayList<Serializable>();
		for (final IQcCandidateMove move : _context.filterMoves(IQcCandidateMove.DISCHARGE)) {
			wiGkeys.add(move.getQcMove().getWiGkey());
		}
		// Skips the query when there are no keys. The arrival time cache is then left untouched.
		if (wiGkeys.isEmpty()) {
			return result; // no transport relevant moves for POW
		}

		// find itv WAs for WIs above
		DomainQuery dq = QueryUtils.createDomainQuery("WorkInstruction")
								   .addDqField(MovesField.WI_ITV_WORK_ASSIGNMENT)
								   .addDqPredicate(PredicateFactory.in(MovesField.WI_GKEY, wiGkeys));
		dq.setDqFieldsDistinct(true);
		QueryResult qr = Roastery.getHibernateApi().findValuesByDomainQuery(dq);
		for (int i = 0; i < qr.getTotalResultCount(); i++) {
			Serializable waGkey = (Serializable)qr.getValue(i, MovesField.WI_ITV_WORK_ASSIGNMENT);
			if (waGkey != null) {
				waGkeys.add(waGkey);
			}
		}

		// hydrate above WAs
		for (Serializable waGkey : waGkeys) {
			try {
				WorkAssignment wa = WorkAssignment.hydrate(waGkey);
				if (wa != null) {
					result.add(wa);
				}

			} catch (Exception e) {
				LOGGER.error("Caught exception while hydrating WA gkey=" + waGkey, e);
			}
		}
		// Entries accumulate across calls; the map is not cleared in this class.
		_projectedArrivalTimes.putAll(QcModelHelper.resolveProjectedArrivalTime(result));
		return result;
	}

	/**
	 * Orders {@link ITransportArrival} objects as follows:
	 * <p>
	 * - arrivals with an associated work assignment come before those without one
	 * - arrivals that have already happened come before those that have not arrived yet
	 * - otherwise, the earlier arrival time comes first
	 */
	protected static class TransportArrivalComparator implements Comparator<ITransportArrival> {
		@Override
		public int compare(ITransportArrival inObj1, ITransportArrival inObj2) {
			// first, we check if there is an associated WA
			Serializable waGkey1 = inObj1.getArrivalWaGkey();
			Serializable waGkey2 = inObj2.getArrivalWaGkey();
			if (waGkey1 != null && waGkey2 == null) {
				return -1; //inObj1 comes first
			}
			if (waGkey1 == null && waGkey2 != null) {
				return 1;
			}

			// second, check if arrival has strictly not happened
			boolean hasNotArrived1 = ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET.equals(inObj1.getArrivalState());
			boolean hasNotArrived2 = ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET.equals(inObj2.getArrivalState());
			// Any state other than HAS_NOT_ARRIVED_YET sorts before one that has not arrived.
			if (hasNotArrived2 && !hasNotArrived1) {
				return -1;
			} else if (hasNotArrived1 && !hasNotArrived2) {
				return 1;
			}

			// finally, if still not decided, the earlier time comes first
			Date arrivalTime1 = inObj1.getArrivalTime();
			Date arrivalTime2 = inObj2.getArrivalTime();

			// Both arrival times must be non-null when the first two keys tie.
			return arrivalTime1.compareTo(arrivalTime2);
		}
	}

	private static final TransportArrivalComparator TRANSPORT_ARRIVAL_COMPARATOR = new TransportArrivalComparator();

	protected final Map<Serializable, Date> _projectedArrivalTimes = new HashMap<Serializable, Date>();

	private static final Logger LOGGER = Logger.getLogger(DischargeMoveTransportWaComponent.class);
}
