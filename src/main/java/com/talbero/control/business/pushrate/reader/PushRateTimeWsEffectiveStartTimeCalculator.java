/*
 * Maps each work shift that is effective at the model's reference time for a vessel work queue to
 * the time its work really begins, which is the later of the shift start and the vessel visit's
 * start-work time. It reads the model's WIs for push rate offset calculation, so those must be
 * present before doRun. Queue positions are used as carrier ids, and one domain query fetches the
 * start-work times for all of them. Each queue's effective shift is then paired with the later
 * time, and the map is stored on the model.
 */
package com.talbero.control.business.pushrate.reader;

import com.talbero.argo.business.api.ArgoCompoundField;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.xps.model.WorkShift;
import com.talbero.control.business.pushrate.IPushRateTimeGeneratorModel;
import com.talbero.control.business.pushrate.PushrateOffsetUtils;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkInstructionHbr;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.moves.WorkQueueHbr;
import com.talbero.vessel.VesselField;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Component that calculates the effective work shift start time for all incoming vessel work queues
 *
 */
public class PushRateTimeWsEffectiveStartTimeCalculator extends AbstractPushRateTimeGeneratorDataProviderComponent {

	@Override
	protected void doRun() {
		getPushRateModel().putValue(IPushRateTimeGeneratorModel.WORK_SHIFT_EFFECTIVE_START_TIME, getWorkShiftEffectiveStartTime());
	}

	@NotNull
	protected Map<WorkShift, Date> getWorkShiftEffectiveStartTime() {
		Set<WorkQueue> queues = getVesselWorkQueues();
		Map<String, Date> vvdStartWorkTime = getVslVisitIdWorkStartTimes(queues);

		Map<WorkShift, Date> wsVvd = new HashMap<>();
		for (WorkQueue wq : queues) {
			WorkShift workShift = getEffectiveWorkShiftForWorkQueue(wq);
			// A queue with no shift effective at the reference time is logged and skipped, so it
			// adds no entry.
			if (workShift == null) {
				LOGGER.warn("No effective work shift is present for " + wq + " in this time {" + getPushRateModel()
						.getReferenceTime() + "} ");
				continue;
			}

			Date wsStartTime = workShift.getWorkshiftStartTime();
			String cvId = wq.getWqPosLocId();
			// Yields null when the queue's position is null or the query returned no visit row for
			// it.
			Date vslTimeStartWork = vvdStartWorkTime.get(cvId);

			Date workStartTime = PushrateOffsetUtils.getLaterOf(wsStartTime, vslTimeStartWork);
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("For vessel visit {" + cvId + "} with work start time {" + vslTimeStartWork + "}, and " +
						workShift + " with shift start time {" + wsStartTime + "}, the work will start at {" + workStartTime + "}");
			}

			// Queues sharing a shift overwrite each other's value. HashSet iteration order is
			// unspecified, so for a shared shift the kept value depends on that order.
			wsVvd.put(workShift, workStartTime);
		}
		return wsVvd;
	}

	protected WorkShift getEffectiveWorkShiftForWorkQueue(@NotNull WorkQueue inWorkQueue) {
		Date currentTime = getPushRateModel().getReferenceTime();
		return inWorkQueue.getEffectiveWorkShift(currentTime);
	}

	/**
	 * From the WIs, get work queues which belong to vessels.
	 */
	@NotNull
	protected Set<WorkQueue> getVesselWorkQueues() {
		List<WorkInstruction> wis = getPushRateModel().getWisForPushRateOffsetCalculation();
		// Any queue whose type is not YARD counts as a vessel queue here; the set removes queues
		// shared by several WIs.
		return wis.stream().map(WorkInstructionHbr::getWiWorkQueue).filter(inWq -> !WqTypeEnum.YARD.equals(inWq.getWqType())).collect(Collectors.toSet());
	}

	/**
	 * For the Work Queues return a map with key - Position, Value - Work Start Time, if present
	 *
	 * @param inQueues queues to query. ACTUALLY VESSELS ONLY
	 */
	@NotNull
	protected Map<String, Date> getVslVisitIdWorkStartTimes(@NotNull Set<WorkQueue> inQueues) {

		// Null positions are dropped and ids are deduplicated; with no ids left, an empty map is
		// returned and no query runs.
		Set<String> cvIds = inQueues.stream()
				.map(WorkQueueHbr::getWqPosLocId)
				.filter(Objects::nonNull)
				.collect(Collectors.toSet());

		if (cvIds.isEmpty()) {
			return Collections.emptyMap();
		}

		// One query, limited to vessel carrier mode and the collected ids, fetches only the id and
		// start-work time columns.
		DomainQuery dq = QueryUtils.createDomainQuery("VesselVisitDetails")
				.addDqField(ArgoCompoundField.CVD_CV_ID)
				.addDqField(VesselField.VVD_TIME_START_WORK)
				.addDqPredicate(PredicateFactory.eq(ArgoCompoundField.CVD_CV_CARRIER_MODE, LocTypeEnum.VESSEL))
				.addDqPredicate(PredicateFactory.in(ArgoCompoundField.CVD_CV_ID, cvIds));
		Map<String, Date> vvdStartWorkTime = new HashMap<>();
		QueryResult result = getHibernateApi().findValuesByDomainQuery(dq);
		// If several rows share an id, the last row read wins.
		for (int i = 0; i < result.getCurrentResultCount(); i++) {
			String cvId = (String) result.getValue(i, ArgoCompoundField.CVD_CV_ID);
			Date workStartTime = (Date) result.getValue(i, VesselField.VVD_TIME_START_WORK);
			vvdStartWorkTime.put(cvId, workStartTime);
		}

		return vvdStartWorkTime;
	}

	private static final Logger LOGGER = Logger.getLogger(PushRateTimeWsEffectiveStartTimeCalculator.class);
}
