package com.talbero.control.presentation.model;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.ControlBizMetafield;
import com.talbero.control.ControlField;
import com.talbero.control.presentation.ui.view.AscMoveModel;
import com.talbero.control.presentation.ui.view.JobStatusModel;
import com.talbero.control.presentation.ui.view.PointOfWorkModel;
import com.talbero.control.presentation.ui.view.ProductivityModel;
import com.talbero.control.presentation.ui.view.WorkInstructionModel;
import com.talbero.control.presentation.ui.view.WorkQueueModel;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.portal.AttributeUtils;
import com.talbero.framework.util.ValueHolder;
import com.talbero.framework.util.ValueObject;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.MovesCompoundField;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.yard.cache.PointOfWorkCache;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helper class to build the UI models for work instructions, work queues, points of work and ASC moves.
 */
public class WorkEntitiesModelBuilder {

	private static final Logger LOGGER = Logger.getLogger(WorkEntitiesModelBuilder.class);

	public static final String BEAN_ID = "workEntitiesModelBuilder";

	/**
	 * Given a UYV/WI ValueHolder from the GDP query response, create a WI model from that so it's ready to display on the UI.
	 *
	 * @param inWiVh
	 * @return
	 */
	public WorkInstructionModel createWorkInstructionModelFromVh(final ValueHolder inWiVh) {

		// Every rejected holder returns null rather than throwing, so callers must drop null
		// results instead of adding a row.
		if (inWiVh == null) {
			LOGGER.error("createWorkInstructionModelFromVh: Can't create WorkInstructionModel as the Wi value holder is null");
			return null;
		}

		//Create the WI Model for the jtable row using the VH
		Long wiGkey = (Long) inWiVh.getFieldValue(MovesField.WI_GKEY);

		//If wiGkey is null, return null so that it is not displayed on UI.
		if (wiGkey == null) {
			LOGGER.error("createWorkInstructionModelFromVh: Can't create WorkInstructionModel as the wiGkey  is null");
			return null;
		}

		// Queue name, unit id, sequence, move kind, move stage and CHE short name are all
		// required. If any of them is missing, the row is dropped.
		String wiWqName = (String) inWiVh.getFieldValue(MovesCompoundField.WI_WQ_NAME);

		if (wiWqName == null) {
			LOGGER.debug("createWorkInstructionModelFromVh: Can't create WorkInstructionModel as the wiWqName is null");
			return null;
		}

		String wiUnitId = (String) inWiVh.getFieldValue(MovesCompoundField.WI_UYV_UFV_UNIT_ID);

		if (wiUnitId == null) {
			LOGGER.debug("createWorkInstructionModelFromVh: Can't create WorkInstructionModel as the wiUnitId is null");
			return null;
		}

		Long sequence = (Long) inWiVh.getFieldValue(MovesField.WI_SEQUENCE);

		if (sequence == null) {
			LOGGER.debug("createWorkInstructionModelFromVh: Can't create WorkInstructionModel as the wi sequence is null");
			return null;
		}

		// Queue order is optional: a missing value becomes 0 instead of rejecting the row.
		Double wqOrder = (Double) inWiVh.getFieldValue(MovesCompoundField.WI_WQ_ORDER);

		//TODO: fix this so no need for  the NULL check
		wqOrder = wqOrder != null ? wqOrder : 0;

		String moveKind = (String) inWiVh.getFieldValue(MovesField.WI_MOVE_KIND);

		if (moveKind == null) {
			LOGGER.debug("createWorkInstructionModelFromVh: Can't create WorkInstructionModel as the moveKind is null");
			return null;
		}

		String moveStage = (String) inWiVh.getFieldValue(MovesField.WI_MOVE_STAGE);

		if (moveStage == null) {
			LOGGER.debug("createWorkInstructionModelFromVh: Can't create WorkInstructionModel as the moveStage is null");
			return null;
		}

		String cheShortName = (String) inWiVh.getFieldValue(MovesCompoundField.WI_CHE_SHORT_NAME);

		if (cheShortName == null) {
			LOGGER.debug("createWorkInstructionModelFromVh: Can't create WorkInstructionModel as cheShortName is null");
			return null;
		}

		// Both dispatch flags are optional and become false when null.
		Boolean ecStateDispatch = (Boolean) inWiVh.getFieldValue(MovesField.WI_EC_STATE_DISPATCH);
		Boolean ecStateItvDispatch = (Boolean) inWiVh.getFieldValue(MovesField.WI_EC_STATE_ITV_DISPATCH);

		//TODO Move to template file
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The formatter is created per call because SimpleDateFormat is not thread-safe, so one
		// instance must not be shared between concurrent callers.
		String estimatedMoveTime = getFormattedDateFieldValue(MovesCompoundField.WI_ESTIMATED_MOVE_TIME, inWiVh, simpleDateFormat);

		// A missing alarm count is shown as 0.
		Integer ecAlarms = (Integer) inWiVh.getFieldValue(MovesCompoundField.WI_ALARMS);

		return new WorkInstructionModel(wiGkey, wiUnitId, wiWqName, wqOrder, sequence, moveKind, moveStage,
				ecStateDispatch != null ? ecStateDispatch : false,
				ecStateItvDispatch != null ? ecStateItvDispatch : false,
				cheShortName, estimatedMoveTime, ecAlarms != null ? ecAlarms : 0);
	}

	/**
	 * Helper method to create a {@link PointOfWorkModel} given it's attributes
	 *
	 * @param inPowGkey
	 * @param inPowName
	 * @param inTargetRate
	 * @param inCurrentRate
	 * @param inAverageRate
	 * @param inCurrentWq
	 * @param inNextWq
	 * @param inJobStatuseModels
	 * @return
	 */
	@NotNull
	public PointOfWorkModel createPointOfWorkModel(final Long inPowGkey, final String inPowName, final Long inTargetRate, final Long inCurrentRate,
												   final Long inAverageRate, final WorkQueueModel inCurrentWq, final WorkQueueModel inNextWq,
												   final List<JobStatusModel> inJobStatuseModels) {

		// Null rates become 0 on the POW model. The productivity model gets the raw values and
		// does its own null-to-zero conversion. The last argument is always an empty list.
		return new PointOfWorkModel(inPowGkey, inPowName, inTargetRate != null ? inTargetRate : 0, inCurrentRate != null ? inCurrentRate : 0,
				inAverageRate != null ? inAverageRate : 0, inCurrentWq, inNextWq, inJobStatuseModels, createProductivityModelFromRates(inTargetRate,
				inCurrentRate), Collections.emptyList());
	}

	/**
	 * Given the rates of a POW, create a productivity model from those. to populate the UI table row.
	 * The model basically is to populate the progress bar for the POW.
	 *
	 * @param inTargetRate
	 * @param inCurrentRate
	 * @return
	 */
	public ProductivityModel createProductivityModelFromRates(final Long inTargetRate, final Long inCurrentRate) {

		// Worked example: target 35 gives a yellow threshold of 26.25, rounded to 26, and a red
		// threshold of 17.5, rounded to 18. A null or zero target makes both thresholds 0.
		int targetRate = inTargetRate != null ? inTargetRate.intValue() : 0;
		// Yellow starts at 75% of the target rate and red at 50%. intValue keeps only the low 32
		// bits of the Long.
		float yellowThreshold = (float) (targetRate * 0.75);
		float redThreshold = (float) (targetRate * 0.50);
		int currentRate = inCurrentRate != null ? inCurrentRate.intValue() : 0;

		return new ProductivityModel(targetRate, Math.round(yellowThreshold), Math.round(redThreshold), currentRate);
	}

	/**
	 * Creates a {@link JobStatusModel} with the given input parameters
	 *
	 * @param inJobStatusKey
	 * @param inJobStatusDesc
	 * @param inCount
	 * @param inPowGkey
	 * @param inInAlert
	 * @return
	 */
	@NotNull
	public JobStatusModel createJobStatusModel(final String inJobStatusKey, final String inJobStatusDesc, final Integer inCount,
											   final Long inPowGkey, final Boolean inInAlert) {
		// The POW gkey goes first here, unlike in this method's parameter order.
		return new JobStatusModel(inPowGkey, inJobStatusKey, inJobStatusDesc, inCount, inInAlert);
	}

	/**
	 * Creates a {@link JobStatusModel} with the given inputs.
	 *
	 * @param inJobStatusKey
	 * @param inJobStatusDesc
	 * @param inPowJobStatus
	 * @return
	 */
	@NotNull
	public JobStatusModel createJobStatusModelFromPowJobStatus(final String inJobStatusKey, final String inJobStatusDesc, final PointOfWorkCache.PowJobStatus inPowJobStatus) {
		// inPowJobStatus is dereferenced without a check, so it must not be null.
		return createJobStatusModel(inJobStatusKey, inJobStatusDesc, inPowJobStatus.getWiCount(), inPowJobStatus.getPowGkey(), inPowJobStatus.isHasActiveAlarm());
	}


	/**
	 * Parses the given value holder and creates a work queue model for display on the UI.
	 *
	 * @param inWqVh              the value holder containing the work queue information
	 * @param inMovesRemaining    the remaining active moves for this work queue
	 * @param inIsCurrent
	 * @return
	 */
	@Nullable
	public WorkQueueModel createWorkQueueModelFromVh(final ValueHolder inWqVh, final @NotNull List<ValueHolder> inMovesRemaining,
													 final boolean inIsCurrent) {

		//If VH is null, we can't create a model.
		if (inWqVh == null) {

			LOGGER.error("createWorkQueueModelFromVh: Can't create WorkQueueModel as the WQ value holder is null");

			return null;
		}

		//Need to make sure the VH is populated
		Long primaryKey = (Long) inWqVh.getEntityPrimaryKey();

		// A holder without an entity primary key is treated as unpopulated and produces no model.
		if (primaryKey == null) {

			LOGGER.error("createWorkQueueModelFromVh: WQ primary key is null");

			return null;
		}

		String wqName = (String) inWqVh.getFieldValue(MovesField.WQ_NAME);

		//if the WQ's name is null, it is not going to be displayed on UI. Simply return null model.
		if (wqName == null) {
			LOGGER.debug(String.format("createWorkQueueModelFromVh: WQ Name is null for WQ with primary key: %s", primaryKey));

			return null;
		}

		WqTypeEnum wqTypeEnum = (WqTypeEnum) inWqVh.getFieldValue(MovesField.WQ_TYPE);

		// A missing queue type is shown as "UNKNOWN" rather than dropping the queue.
		String wqType = wqTypeEnum != null ? wqTypeEnum.getKey() : "UNKNOWN";

		// The count is the list size and includes null entries, even though the indicator checks
		// skip those nulls.
		Integer movesRemaining = inMovesRemaining.size();

		int movesRemInt = movesRemaining;

		Long powGkey = (Long) inWqVh.getFieldValue(MovesCompoundField.WQ_SHIFT_POW);

		// A queue without a shift POW gkey cannot be placed under a POW, so no model is built.
		if (powGkey == null) {

			LOGGER.debug("createWorkQueueModelFromVh: The POW gkey for Work Queue[" + wqName + "] is NULL");

			return null;
		}

		// The carrier visit id is optional and may be passed on as null.
		String currentCarrierVisitId = (String) inWqVh.getFieldValue(MovesField.WQ_POS_LOC_ID);

		// Each flag is set for the whole queue if at least one remaining move carries it. With no
		// remaining moves, every flag is false.
		boolean isRefeer = checkForAnyIndicatorInTheRemainingMoves(inMovesRemaining, MovesCompoundField.WI_UYV_UFV_UNIT_IS_REEFER);

		boolean isHazardous = checkForAnyIndicatorInTheRemainingMoves(inMovesRemaining, MovesCompoundField.WI_UYV_UFV_UNIT_GDS_IS_HAZARDOUS);

		boolean isOOG = checkForAnyIndicatorInTheRemainingMoves(inMovesRemaining, MovesCompoundField.WI_UYV_UFV_UNIT_IS_OOG);

		boolean alert = checkForAnyIndicatorInTheRemainingMoves(inMovesRemaining, MovesCompoundField.WI_UFV_HAS_ACTIVE_ALARM);

		// The last entry of the list supplies the queue's completion estimate, so the caller's
		// list order decides which move counts as last. A null last entry falls back to the
		// current time.
		ValueHolder lastMove = !inMovesRemaining.isEmpty() ? inMovesRemaining.get(inMovesRemaining.size() - 1) : null;

		// If there are no remaining moves or the field is absent, the estimate is the current
		// time. If the field is present but holds null, the estimate is null.
		final Date etc = lastMove != null && lastMove.isFieldPresent(MovesField.WI_ESTIMATED_MOVE_TIME) ?
				(Date) lastMove.getFieldValue(MovesField.WI_ESTIMATED_MOVE_TIME) : ArgoUtils.timeNow();

		return new WorkQueueModel(primaryKey, wqName, wqType, movesRemInt, alert, powGkey, inIsCurrent, currentCarrierVisitId,
				isRefeer, isHazardous, isOOG, etc);
	}

	/**
	 * Helper method that determines if any one of the remaining moves  has indication of the given type.
	 * (e.g. If any one of the remaining moves is Hazardous, then the entire work queue is flagged as such)
	 *
	 * @param inMovesRemaining the list of remaining :active" moves for the WQ
	 * @param inIndicatorType  the metafield that identifies the indicator type we are looking for)
	 * @return true if at least one of the remaining moves have active indication of the given type.
	 */
	private static boolean checkForAnyIndicatorInTheRemainingMoves(final List<ValueHolder> inMovesRemaining, MetafieldId inIndicatorType) {
		// Null entries are skipped, and an absent field counts as false. The list is only read,
		// and an empty list yields false.
		return inMovesRemaining.stream()
				.filter(Objects::nonNull)
				.anyMatch(vh -> {
					if (vh.isFieldPresent(inIndicatorType)) {
						Boolean isIndicatorActive = AttributeUtils.getAttributeAsBooleanOrDefault(vh.getFieldValue(inIndicatorType), false);
						return isIndicatorActive;
					} else {
						return false;
					}
				});
	}


	/**
	 * Creates UI asc model object out of input {@link ValueObject} which is response from server.
	 *
	 * @param inVao
	 * @return
	 */
	public AscMoveModel createAscMoveModel(final ValueObject inVao, final SimpleDateFormat inDateFormatter) {
		// An absent move kind becomes an empty string, never null.
		String moveKindStr = "";
		WiMoveKindEnum moveKind = (WiMoveKindEnum) inVao.getFieldValue(ControlBizMetafield.ASCMOVE_WORK_INSTRUCTION_MOVE_KIND);
		if (moveKind != null) {
			moveKindStr = moveKind.getName();
		}

		// Date fields use the caller's formatter. An absent field or a non-Date value becomes
		// null.
		return new AscMoveModel((Long) inVao.getFieldValue(ControlField.ASCMOVE_BLOCK_GKEY),
				(String) inVao.getFieldValue(ControlField.ASCMOVE_BLOCK_NAME),
				(String) inVao.getFieldValue(ControlField.ASCMOVE_CRANE_SHORT_NAME),
				(String) inVao.getFieldValue(ControlField.ASCMOVE_CONTAINER_ID),
				(Long) inVao.getFieldValue(ControlField.ASCMOVE_WORK_INSTRUCTION_GKEY),
				getFormattedDateFieldValue(ControlField.ASCMOVE_INTERCHANGE_TIME, inVao, inDateFormatter),
				(String) inVao.getFieldValue(ControlBizMetafield.ASCMOVE_ORIGIN_YARD_STACK),
				(Long) inVao.getFieldValue(ControlField.ASCMOVE_ORIGIN_TIER),
				(String) inVao.getFieldValue(ControlBizMetafield.ASCMOVE_DEST_YARD_STACK),
				(Long) inVao.getFieldValue(ControlField.ASCMOVE_DEST_TIER),
				(Long) inVao.getFieldValue(ControlField.ASCMOVE_SEQUENCE_INDEX),
				getFormattedDateFieldValue(ControlField.ASCMOVE_START_TIME, inVao, inDateFormatter),
				getFormattedDateFieldValue(ControlField.ASCMOVE_END_TIME, inVao, inDateFormatter),
				moveKindStr,
				(String) inVao.getFieldValue(ControlBizMetafield.ASCMOVE_POINT_OF_WORK_NAME),
				(Long) inVao.getFieldValue(ControlBizMetafield.ASCMOVE_POINT_OF_WORK_GKEY),
				(Boolean) inVao.getFieldValue(ControlBizMetafield.ASCMOVE_HAS_ACTIVE_ALARM),
				(Long)inVao.getFieldValue(ControlField.ASCMOVE_GKEY),
				(Long)inVao.getFieldValue(ControlField.ASCMOVE_UFV_GKEY),
				(Long)inVao.getFieldValue(ControlField.ASCMOVE_WORK_ASSIGNMENT_GKEY),
				false
		);
	}

	/**
	 * Helper method to retrieve date attributes
	 *
	 * @param inMetaFieldId
	 * @param inValueHolder
	 * @param inDateFormat
	 * @return
	 */
	@SuppressWarnings("ConstantConditions")
	@Nullable
	public String getFormattedDateFieldValue(final @NotNull MetafieldId inMetaFieldId,
											 final @NotNull ValueHolder inValueHolder, final @NotNull DateFormat inDateFormat) {
		// Both an absent field and a present null value return null, because instanceof is false
		// for null.
		if (!inValueHolder.isFieldPresent(inMetaFieldId)) {
			return null;
		}
		Object value = inValueHolder.getFieldValue(inMetaFieldId);
		if (value instanceof Date) {
			return inDateFormat.format(value);
		}
		return null;
	}
}
