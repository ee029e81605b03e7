/*
 * Sends discharge Bento messages, once per transaction, for the work instructions the data
 * accessor returns for one yard. innerExecute reads the yard key and the last run's UFV gkeys from
 * the job data map. Inside one persistence transaction it passes each work instruction to
 * processDischargeBento, which builds discharge info from the fetch QC and the move stage. That
 * info goes either to the QC delegate (units on a QC lane) or to the AGV delegate (units on an
 * ITV), with a crane lift mode chosen from the unit count. The UFV gkeys handled in a run are
 * written back to the data map so the next run can skip units it has already sent.
 */
package com.talbero.control.business.taskhandlers.qc.dischargebento;

import com.talbero.argo.ArgoConfig;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.ScopeEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.Yard;
import com.talbero.control.ControlConfig;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.taskhandlers.agv.IAgvTaskDelegate;
import com.talbero.control.business.taskhandlers.qc.IQcTaskDelegate;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplatePropagationRequired;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.quartz.InterruptableQuartzJobBean;
import com.talbero.framework.quartz.QuartzHelper;
import com.talbero.framework.quartz.business.JobGroup;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueHolder;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.MovesCompoundField;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.StatefulJob;

/**
 * Background job that sends vessel discharge Bento messages for the dischargeable work instructions of a yard.
 */
public class VesselDischargeBentoSenderBackgroundJob extends InterruptableQuartzJobBean implements StatefulJob {

	// some statistics of the latest or previous run
	private int _countOfBentosProcessed;
	private int _countOfUfvsProcessed;
	private int _countOfExceptionsLastRun;
	/**
	 * Set from this instance's most recent completed run; null before the first run or when a run
	 * stopped for a missing yard key.
	 */
	private Set<Long> _ufvGkeysProcessedLastRun;


	public static final String JOB_NAME = "VESSEL DISCHARGE BENTO JOB";
	/**
	 * Data-map keys: the yard key is required, and the last-run set is optional and rewritten by
	 * every run that gets past the yard check.
	 */
	public static final String YARD_GKEY = "YARD_KEY";
	public static final String LAST_RUN_UFV_GKEYS = "LAST_RUN_UFV_GKEYS";

	public boolean isInterruptable() {
		return true;
	}

	protected void executeInternal(JobExecutionContext inContext) throws JobExecutionException {
		// Per-instruction failures are caught and counted inside innerExecute, so a bad
		// instruction does not make execution fail.
		innerExecute(inContext);
	}

	private void innerExecute(JobExecutionContext inContext) {
		// Only the exception count is reset per run; the Bento and UFV counters keep growing over
		// the life of the instance.
		_countOfExceptionsLastRun = 0;
		JobDataMap jobDataMap = inContext.getJobDetail().getJobDataMap();
		final Serializable yardGkey = (Serializable) jobDataMap.get(YARD_GKEY);

		// On this early return neither the data map nor _ufvGkeysProcessedLastRun is changed.
		if (yardGkey == null) {
			LOGGER.error("Cannot run vessel discharge Bento sender job without the yard scope.");
			return;
		}

		// set of Ufv Gkeys processed on this run
		final Set<Long> ufvGkeysProcessedThisRun = new LinkedHashSet();
		// set of Ufv Gkeys successfully processed on last run
		Set<Long> ufvGkeysProcessedLastRun = new LinkedHashSet();
		// The previous run's stored set is copied into a new set rather than used directly; it is
		// null on a first run.
		Object ufvGkeys = jobDataMap.get(LAST_RUN_UFV_GKEYS);

		if (ufvGkeys == null) {
			LOGGER.warn("retrieved null " + LAST_RUN_UFV_GKEYS + ", but continuing");
		} else {
			ufvGkeysProcessedLastRun.addAll((Collection) ufvGkeys);
			LOGGER.info("retrieved a set of " + LAST_RUN_UFV_GKEYS + ": " + ufvGkeysProcessedLastRun);
		}

		// The transaction runs under the system user context for this yard's scope.
		final UserContext userContext = ContextHelper.getSystemUserContextForScope(ScopeEnum.YARD, yardGkey);

		CodeTimer codeTimer = new CodeTimer(LOGGER, Level.DEBUG);
		PersistenceTemplatePropagationRequired<Void> pt = new PersistenceTemplatePropagationRequired(userContext);
		final MessageCollector messageCollector = pt.invoke(new CarinaPersistenceCallback<Void>() {

			protected void doInTransaction() {
				// When the control manager returns true, the run does nothing more, but the empty
				// set is still stored at the end.
				if (getControlManager().shouldTaskHandlerSendVesselDischargeBento()) {
					LOGGER.debug("Skipping vessel discharge Bento sender job as setting: " +
					             ControlConfig.SEND_DISCHARGE_BENTO_VIA_BACKGROUND_JOB + " set to false.");
					return;
				}

				List<ValueHolder> wiValueHolders = getDataAccessor().findWisForDischargeProcessing();

				if (wiValueHolders.isEmpty()) {
					LOGGER.debug("No dischargeable work instructions found to process vessel discharge Bento message");
					return;
				}

				// Each instruction has its own try, so one failure is logged and counted and the
				// loop moves on to the next.
				for (ValueHolder wiValueHolder : wiValueHolders) {
					try {
						LOGGER.debug("Considering " + getWiValueHolderInfo(wiValueHolder) +
						             " for discharge Bento processing");
						Long ufvGkey = (Long) wiValueHolder.getFieldValue(UnitField.WI_UFV);

						// avoid the processing in multiple hunks of the units that were discharged together
						if (ufvGkeysProcessedThisRun.contains(ufvGkey)) {
							LOGGER.debug("Discharge Bento already processed for " + getWiValueHolderInfo(wiValueHolder)
							             + " as part of an earlier discharge set of this run");
							continue;
						}

						// avoid the processing in multiple runs once the UFV has been successfully discharged in the
						// current or a previous run
						if (ufvGkeysProcessedLastRun.contains(ufvGkey)) {
							// When the mechanism is not N4, a UFV from the last run is skipped and
							// re-added, so it stays remembered for the next run too; under N4 it
							// falls through and is processed again.
							if (!ArgoConfig.BENTO_PROCESSING_MECHANISM.
									isSetTo("N4", ContextHelper.getThreadUserContext())) {
								LOGGER.warn("Discharge Bento already processed for " +
								            getWiValueHolderInfo(wiValueHolder) +
								            " during an earlier run -- because it is present among " + LAST_RUN_UFV_GKEYS + "; result of " +
								            "the discharge processing by XPS has not yet reached N4");
								ufvGkeysProcessedThisRun.add(ufvGkey);
								continue;
							} else {
								LOGGER.warn("Discharge Bento already processed for " +
								            getWiValueHolderInfo(wiValueHolder) +
								            " during an earlier run -- because it is present among " + LAST_RUN_UFV_GKEYS +
								            "; about to process it again (because " +
								            "BENTO_PROCESSING_MECHANISM = N4)");
							}
						}

						// hold on to the list of UFVs.GKeys already processed for discharge
						ufvGkeysProcessedThisRun.addAll(processDischargeBento(wiValueHolder));
					} catch (Exception ex) {
						LOGGER.warn("Error sending vessel discharge Bento for " +
						            getWiValueHolderInfo(wiValueHolder) + ": " + ex.getLocalizedMessage());
						_countOfExceptionsLastRun++;
					}
				}
			}

		});
		// this template failed
		if (messageCollector.hasError()) {
			LOGGER.error("An error occured while processing discharge Bentos : " + messageCollector.getMessages());
		}

		// save units gkeys to jobDataMap
		jobDataMap.put(LAST_RUN_UFV_GKEYS, ufvGkeysProcessedThisRun);
		LOGGER.info("stored a new set of " + LAST_RUN_UFV_GKEYS + ": " + ufvGkeysProcessedThisRun);
		_ufvGkeysProcessedLastRun = ufvGkeysProcessedThisRun;

		codeTimer.reportInterval("VesselDischargeBentoSenderBackgroundJob executed in ", true);
	}

	/**
	 * Returns an empty list when nothing was sent: no info, no dischargeable units, or a QC-lane
	 * transaction still waiting for units. Otherwise it returns the gkeys of every UFV in the
	 * discharge. Exceptions thrown while dispatching reach the caller's catch.
	 */
	protected Collection<Long> processDischargeBento(@NotNull ValueHolder inWiValueHolder) throws BizViolation {
		List<Long> processedUfvGkeys = new ArrayList(2);
		DischargeEventInfo dischargeInfo = getDischargeEventInfo(inWiValueHolder);

		if (dischargeInfo == null) {
			LOGGER.debug("blank dischargeInfo for " + getWiValueHolderInfo(inWiValueHolder));
			return processedUfvGkeys;
		}

		Map<String, DischargeEventInfo.QcLanePos> dischargableUnitsOnQcLane = dischargeInfo.getUnitsWithLanePosForDischarge();
		Map<String, String> dischargableUnitsOnItv = dischargeInfo.getUnitsOnItvForDischarge();

		if (dischargableUnitsOnQcLane.isEmpty() && dischargableUnitsOnItv.isEmpty()) {
			LOGGER.debug("dischargeInfo for " + getWiValueHolderInfo(inWiValueHolder) + " has no dischargable units");
			return processedUfvGkeys;
		}

		// if some units in the transaction are not identified and/or grounded yet, then send
		// out the Bento later (once all the units are in).

		if (dischargeInfo.isDschOnQcLaneInfo() && !dischargeInfo.allUnitsInTransactionAreIdentifiedAndGrounded()) {

			/**
			 * do not block the automatic discharge processing for multi units at apron if the
			 * instructed QC is configuration to do discharge singles for a multi unit transaction
			 */
			if (!dischargeInfo.shouldProcessAsSingles()) {
				// Returning empty leaves the UFV unrecorded, so a later run tries again once all
				// units in the transaction are identified and grounded.
				LOGGER.debug("Awaiting more identified puts to Apron/QC Lane, number of units identified: " + dischargableUnitsOnQcLane.size() +
				             ", expected number of units to be identified: " + dischargeInfo.getCountOfUnitsInTransaction());
				return processedUfvGkeys;
			}
		}

		List<UnitFacilityVisit> ufvsForDischarge = dischargeInfo.getUfvsForDischarge();

		// remember all the discharged UFVs so that this can be checked over multiple runs
		for (UnitFacilityVisit ufvForDischarge : ufvsForDischarge) {
			// Gkeys are collected before the dispatch calls, but they are returned only if those
			// calls do not throw.
			processedUfvGkeys.add(ufvForDischarge.getUfvGkey());
		}

		// Singles path: one dischargeUnit call per unit on the lane, each with SINGLE lift mode
		// and its own single-unit info.
		if (dischargeInfo.isDschOnQcLaneInfo() && dischargeInfo.shouldProcessAsSingles()) {
			LOGGER.info("Processing " +  dischargableUnitsOnQcLane + " discharge(s) as single");
			for (String unitId : dischargableUnitsOnQcLane.keySet()) {
				DischargeEventInfo singleUnitDischInfo = dischargeInfo.getInfoForDischargeAsASingle(unitId);
				getQcTasks().dischargeUnit(singleUnitDischInfo, EciCraneLiftMode.SINGLE);
			}
		} else {
			// Lift mode comes only from the UFV count, worked out in calculateCraneLiftMode.
			EciCraneLiftMode liftMode = calculateCraneLiftMode(ufvsForDischarge);
			if (dischargeInfo.isDschOnQcLaneInfo()) {
				LOGGER.debug("Processing vessel discharge Bento for " + dischargableUnitsOnQcLane);
				getQcTasks().dischargeUnit(dischargeInfo, liftMode);
			} else {
				LOGGER.debug("Processing vessel discharge Bento for " + dischargableUnitsOnItv);
				getAgvTasks().dischargeUnitsOnAgv(dischargeInfo, liftMode);
			}
		}

		// Counted once per call that reaches here, so the singles path with several units still
		// adds one Bento.
		updateCountOfBentosAndUfvsProcessed(ufvsForDischarge);

		return processedUfvGkeys;

	}

	@Nullable
	private static DischargeEventInfo getDischargeEventInfo(@NotNull ValueHolder inWiValueHolder) throws BizViolation {
		ValueHolder qcCheVh = getDataAccessor().findCheByName( (String) inWiValueHolder.getFieldValue(MovesField.MVHS_FETCH_CHE_ID));

		if (qcCheVh == null) {
			LOGGER.debug("Fetch CHE for " + getWiValueHolderInfo(inWiValueHolder) + " is null");
			return null;
		}

		if (!CheKindEnum.QC.equals(qcCheVh.getFieldValue(ArgoField.CHE_KIND_ENUM))) {
			LOGGER.debug("Fetch Che: " + getCheVhInfo(qcCheVh) + " for " +
			             getWiValueHolderInfo(inWiValueHolder) + " is not of type: " + CheKindEnum.QC);
			return null;
		}

		WiMoveStageEnum wiMoveStage = (WiMoveStageEnum) inWiValueHolder.getFieldValue(MovesField.WI_MOVE_STAGE);

		if (WiMoveStageEnum.CARRY_READY.equals(wiMoveStage)) {
			String qcTranId = (String) inWiValueHolder.getFieldValue(MovesCompoundField.WI_UYV_UFV_TRANSACTION_REFERENCE);

			if (qcTranId == null) {
				LOGGER.debug("Transaction reference on " + getWiValueHolderInfo(inWiValueHolder) + " is null");
				return null;
			}

			Long qcCheId = (Long) qcCheVh.getFieldValue(ArgoField.CHE_ID);
			String qcCheName = (String) qcCheVh.getFieldValue(ArgoField.CHE_SHORT_NAME);
			return DischargeEventInfo.getInfoForQcTransaction(qcCheId, qcCheName, qcTranId);
		}

		if (WiMoveStageEnum.CARRY_UNDERWAY.equals(wiMoveStage)) {
			String itvCheName = (String) inWiValueHolder.getFieldValue(MovesField.MVHS_CARRY_CHE_ID);

			if (itvCheName == null) {
				LOGGER.debug("Carry CHE short name for " + getWiValueHolderInfo(inWiValueHolder) + " is null");
				return null;
			}

			return DischargeEventInfo.getInfoForLadenItv(itvCheName);
		}

		LOGGER.error("Work instruction move stage not " + WiMoveStageEnum.CARRY_READY + " or " +
		             WiMoveStageEnum.CARRY_UNDERWAY + " for " + getWiValueHolderInfo(inWiValueHolder));

		return null;

	}

	/**
	 * Sizes 1 and 4 map directly; other counts log a warning and fall back to SINGLE.
	 */
	private static EciCraneLiftMode calculateCraneLiftMode(@NotNull List<UnitFacilityVisit> inUnitFacilityVisits) {
		// use the number of entries in the UFV list to determine crane mode
		if (inUnitFacilityVisits.size() == 1) {
			return EciCraneLiftMode.SINGLE;
		}

		if (inUnitFacilityVisits.size() == 4) {
			return EciCraneLiftMode.QUAD;
		}

		if (inUnitFacilityVisits.size() == 2) {
			UnitFacilityVisit ufv = inUnitFacilityVisits.get(0);
			EquipBasicLengthEnum length = ufv.getBasicLength();

			// Example: two UFVs whose first is BASIC20 give TWIN; two 40-foot units give TANDEM.
			// Only the first UFV's length is checked.
			return EquipBasicLengthEnum.BASIC20.equals(length) ? EciCraneLiftMode.TWIN : EciCraneLiftMode.TANDEM;
		}

		LOGGER.warn("Unexpected number of UFVs (" + inUnitFacilityVisits.size() + ") inside " +
		            "calculateCraneLiftMode, returning SINGLE.");

		return EciCraneLiftMode.SINGLE;
	}

	/*- ====== Some simple job state access methods ====== */

	public int getCountOfBentosProcessed() {
		return _countOfBentosProcessed;
	}

	public int getCountOfUfvsProcessed() {
		return _countOfUfvsProcessed;
	}

	public int getCountOfExceptionsLastRun() {
		return _countOfExceptionsLastRun;
	}

	public Collection<Long> getUfvGkeysProcessedLastRun() {
		return _ufvGkeysProcessedLastRun;
	}


	/*- ======= Configuration Details ===== */

	public static String getJobNameForCurrentYard() throws BizViolation {
		// Job names are per yard: a yard with path name P gives "VESSEL DISCHARGE BENTO JOB_P".
		// Without a thread yard this throws BizViolation.
		Yard yard = ContextHelper.getThreadYard();

		if (yard == null) {
			throw BizViolation.create(BizFailure.create("user must be logged-in at the facility level to invoke " +
			                                            "VesselDischargeBentoSenderBackgroundJob"
			));
		}

		return VesselDischargeBentoSenderBackgroundJob.JOB_NAME + "_" + yard.getPathName();
	}

	/**
	 * @return true if any background job with the same job name as this one is already scheduled
	 */
	public static Boolean isJobScheduled() throws BizViolation {
		// Collects every job group name and asks QuartzHelper whether the current yard's job name
		// is scheduled in any of them; it throws the same BizViolation when no yard is set.
		Collection<JobGroup> inJobGroupList = JobGroup.findJobGroups();
		Set<String> jobGroupNames = new HashSet<String>();

		for (JobGroup jobGroup : inJobGroupList) {
			jobGroupNames.add(jobGroup.getJobgroupName());
		}
		return QuartzHelper.isJobScheduled(
				VesselDischargeBentoSenderBackgroundJob.getJobNameForCurrentYard(), null, false, jobGroupNames, null);
	}

	/*- ======= Implementation Details ===== */

	private void updateCountOfBentosAndUfvsProcessed(@NotNull List<UnitFacilityVisit> inUfvsForDischarge) {
		this._countOfBentosProcessed++;
		this._countOfUfvsProcessed += inUfvsForDischarge.size();
	}

	private static IAutoQcDischargeBentoSenderDataAccessor getDataAccessor() {
		// A new accessor is looked up on each call, bound to the thread's user context and yard
		// key.
		IAutoQcDischargeBentoSenderDataAccessorProvider dataAccessorProvider =
				(IAutoQcDischargeBentoSenderDataAccessorProvider) PortalApplicationContext.getBean("autoQcDischargeBentoSenderDataAccessorProvider");
		return dataAccessorProvider.getDataAccessor(
				ContextHelper.getThreadUserContext(),
				(Long)ContextHelper.getThreadYardKey(),
				false
		);
	}

	/**
	 * Protected, unlike the AGV lookup, so a subclass can supply its own QC delegate.
	 */
	protected IQcTaskDelegate getQcTasks() {
		return (IQcTaskDelegate) Roastery.getBean("qcTasks");
	}

	private static IAgvTaskDelegate getAgvTasks() {
		return (IAgvTaskDelegate) Roastery.getBean("agvTasks");
	}

	private static String getWiValueHolderInfo(@NotNull ValueHolder inWiValueHolder) {

		// Log text only; any field that is missing prints as null.
		return "[WI Gkey: " + inWiValueHolder.getFieldValue(MovesField.WI_GKEY) +
		       ", Ufv Gkey: " + inWiValueHolder.getFieldValue(UnitField.WI_UFV) +
		       ", WI Move Kind: " + inWiValueHolder.getFieldValue(MovesField.WI_MOVE_KIND) +
		       ", WI Move Stage: " + inWiValueHolder.getFieldValue(MovesField.WI_MOVE_STAGE) +
		       ", WI Unit Reference: " + inWiValueHolder.getFieldValue(MovesCompoundField.WI_UYV_UFV_UNIT_REFERENCE) +
		       ", MVHS Fetch CHE ID: " + inWiValueHolder.getFieldValue(MovesField.MVHS_FETCH_CHE_ID) +
		       ", MVHS Carry CHE ID: " + inWiValueHolder.getFieldValue(MovesField.MVHS_CARRY_CHE_ID) +
		       ", WI Transaction Reference: " + inWiValueHolder.getFieldValue(MovesCompoundField.WI_UYV_UFV_TRANSACTION_REFERENCE) +
		       "]";
	}

	private static String getCheVhInfo(@NotNull ValueHolder inCheValueHolder) {
		return AbstractAutoQcDischargeBentoSenderDataAccessor.getCheValueHolderInfo(inCheValueHolder);
	}

	@NotNull
	protected static IControlManager getControlManager() {
		return (IControlManager)Roastery.getBean("controlManager");
	}

	private static final Logger LOGGER = Logger.getLogger(VesselDischargeBentoSenderBackgroundJob.class);
}
