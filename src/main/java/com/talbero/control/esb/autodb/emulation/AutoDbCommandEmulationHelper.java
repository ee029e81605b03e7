/*
 * Emulates traffic coming from the automated crane side by building ECI message maps of types
 * qc_commands, asc_status and asc_commands. Each map is handed to an EcsCommandEmulationHelper
 * wrapped around a message router, which returns the primary-key field read back after processing.
 * Updates go through the helper's emulateCommandUpdate with the matching *_retrieval type, keyed
 * by command gkey. One constructor resolves the router bean "autodbEmulationEciMessageRouter" for
 * an ESB configuration type; the other takes a router directly.
 */
package com.talbero.control.esb.autodb.emulation;

import com.google.common.base.Preconditions;
import com.talbero.control.eci.api.IEciMapProcessor;
import com.talbero.control.eci.emulation.EcsCommandEmulationHelper;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.esb.ControlEsbUtil;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;

import java.sql.Date;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Emulation helper class for crane commands
 */
public class AutoDbCommandEmulationHelper {

    /**
     * Built once from the router; every insert, status and update call goes through it.
     */
    private final EcsCommandEmulationHelper _ecsCommandEmulationHelper;

	/**
	 * Written into the eciAdapterId field of each insert and status message. The update paths pass
	 * caller fields unchanged, except emulateAscCommandUpdateForDestination, which adds it itself.
	 */
	private final String _eciAdapterId;

	/**
	 * Looks the router up by bean name for the given configuration type, then delegates to the
	 * router-taking constructor.
	 */
	public AutoDbCommandEmulationHelper(@NotNull EsbConfigurationTypeEnum inEsbConfigurationTypeEnum, @NotNull String inEciAdapterId) {
        this(ControlEsbUtil.getEsbBean(IEciMapProcessor.class, inEsbConfigurationTypeEnum, "autodbEmulationEciMessageRouter"), inEciAdapterId);
    }

    public AutoDbCommandEmulationHelper(@NotNull IEciMapProcessor<Object> inAutoDbEmulationMessageRouter, @NotNull String inEciAdapterId) {
        _ecsCommandEmulationHelper = new EcsCommandEmulationHelper(inAutoDbEmulationMessageRouter);
		_eciAdapterId = inEciAdapterId;
    }

	@NotNull
	public String getEciAdapterId() {
		return _eciAdapterId;
	}

	/**
	 * Same as emulateQcCommand with the command status fixed to "WORKING".
	 */
	@Nullable
	public Long emulateQcCommandInsert(@NotNull String inQcId, @NotNull String inQcRefId, @NotNull Long inQcTranId, @Nullable String inPresumedCtrId, @NotNull String inCtrLastLoc, @NotNull String inCtrCurrLoc, @NotNull Integer inCtrLength, @Nullable Integer inCtrMeasuredWeightKg) {
		return emulateQcCommand(inQcId, inQcRefId, inQcTranId, inPresumedCtrId, inCtrLastLoc, inCtrCurrLoc, inCtrLength, inCtrMeasuredWeightKg, "WORKING");
	}

	/**
	 * Same as emulateQcCommandInsert except that the status is "COMPLETE".
	 */
	@Nullable
	public Long emulateQcCommandInsertWithCompleteState(@NotNull EsbConfigurationTypeEnum inEsbConfigurationTypeEnum, @NotNull String inQcId, @NotNull String inQcRefId, @NotNull Long inQcTranId, @Nullable String inPresumedCtrId, @NotNull String inCtrLastLoc, @NotNull String inCtrCurrLoc, @NotNull Integer inCtrLength, @Nullable Integer inCtrMeasuredWeightKg) {
		return emulateQcCommand(inQcId, inQcRefId, inQcTranId, inPresumedCtrId, inCtrLastLoc, inCtrCurrLoc, inCtrLength, inCtrMeasuredWeightKg, "COMPLETE");
	}

	/**
	 * Order version is fixed at 0 and command version at 1. inQcTranId fills both TRANSACTIONID
	 * and TRANSACTIONREF, and inCtrLastLoc fills both ORIGLOCATION and LASTLOCATION. The returned
	 * QCCOM_COMMANDGKEY may be null.
	 */
	@Nullable
	public Long emulateQcCommand(@NotNull String inQcId, @NotNull String inQcRefId, @NotNull Long inQcTranId, @Nullable String inPresumedCtrId, @NotNull String inCtrLastLoc, @NotNull String inCtrCurrLoc, @NotNull Integer inCtrLength, @Nullable Integer inCtrMeasuredWeightKg, @NotNull String inCommandStatus) {
		EciMessageAccessor eciMessageAccessor = new EciMessageMutator("qc_commands")
				.setEciMessageField("eciAdapterId", _eciAdapterId)
				.setEciMessageField("QCCOM_ORDERVERSION", 0)
				.setEciMessageField("QCCOM_COMMANDVERSION", 1)
				.setEciMessageField("QCCOM_QCID", inQcId)
				.setEciMessageField("QCCOM_REFERENCEID", inQcRefId)
				.setEciMessageField("QCCOM_TRANSACTIONID", inQcTranId)
				.setEciMessageField("QCCOM_PRESUMEDCONTAINERID", inPresumedCtrId)
				.setEciMessageField("QCCOM_STATUS", inCommandStatus)
				.setEciMessageField("QCCOM_CONTAINERORIGLOCATION", inCtrLastLoc)
				.setEciMessageField("QCCOM_CONTAINERLASTLOCATION", inCtrLastLoc)
				.setEciMessageField("QCCOM_CONTAINERCURRLOCATION", inCtrCurrLoc)
				.setEciMessageField("QCCOM_CONTAINERLENGTH", inCtrLength)
				.setEciMessageField("QCCOM_MEASUREDWEIGHTKG", inCtrMeasuredWeightKg)
				.setEciMessageField("QCCOM_TRANSACTIONREF", inQcTranId);
		return _ecsCommandEmulationHelper.processEciMessageAndRetrievePkValue(Long.class, eciMessageAccessor, "QCCOM_COMMANDGKEY");
	}

	/**
	 * Sent as qc_commands_retrieval, keyed by QCCOM_COMMANDGKEY with the given gkey.
	 */
	public void updateQcCommand(@NotNull Long inQcCommandGkey, @NotNull Map<String, Object> inFieldsToUpdate) {
		_ecsCommandEmulationHelper.emulateCommandUpdate("qc_commands_retrieval", inFieldsToUpdate, "QCCOM_COMMANDGKEY", inQcCommandGkey);
	}

	@NotNull
	public String emulateAscStatusUpdateToOffline(@NotNull String inCheId) {
		EciMessageAccessor eciMessageAccessor = new EciMessageMutator("asc_status")
				.setEciMessageField("eciAdapterId", _eciAdapterId)
				.setEciMessageField("CHEID", inCheId)
				.setEciMessageField("WORKSTATUS", "UNDEFINED")
				.setEciMessageField("OPERATIONALSTATUS", "OFFLINE")
				.setEciMessageField("TECHNICALSTATUS", "GREEN");
		final String ret = _ecsCommandEmulationHelper.processEciMessageAndRetrievePkValue(String.class, eciMessageAccessor, "CHEID");
		// checkNotNull throws NullPointerException if no CHEID comes back, which keeps the
		// @NotNull return true.
		return Preconditions.checkNotNull(ret);
	}

	/**
	 * Differs from the offline variant only in WORKSTATUS IDLE and OPERATIONALSTATUS AUTOMATIC.
	 */
	@NotNull
	public String emulateAscStatusUpdateToOnline(@NotNull String inCheId) {
		EciMessageAccessor eciMessageAccessor = new EciMessageMutator("asc_status")
				.setEciMessageField("eciAdapterId", _eciAdapterId)
				.setEciMessageField("CHEID", inCheId)
				.setEciMessageField("WORKSTATUS", "IDLE")
				.setEciMessageField("OPERATIONALSTATUS", "AUTOMATIC")
				.setEciMessageField("TECHNICALSTATUS", "GREEN");
		final String ret = _ecsCommandEmulationHelper.processEciMessageAndRetrievePkValue(String.class, eciMessageAccessor, "CHEID");
		return Preconditions.checkNotNull(ret);
	}

	@Nullable
	public Long emulateAscCommandInsert(@NotNull String inCheId, @Nullable String inOrigin, @Nullable String inDest, @NotNull String inAscOrderProgress, @NotNull String inStatus, boolean inUseLiftAndSetTime) {
		// This mutator carries no message type; the map overload below adds asc_commands and the
		// command version.
		EciMessageMutator eciMessageMutator = new EciMessageMutator()
				.setEciMessageField("eciAdapterId", _eciAdapterId)
				.setEciMessageField("ASCCOM_CHEID", inCheId)
				.setEciMessageField("ASCCOM_ORIGIN", inOrigin)
				.setEciMessageField("ASCCOM_ACTUALDESTINATION", inDest)
				.setEciMessageField("ASCCOM_ORDERPROGRESS", inAscOrderProgress)
				.setEciMessageField("ASCCOM_STATUS", inStatus);
		if (inUseLiftAndSetTime) {
			// Lift and set time share one java.sql.Date taken from the current clock, so the two
			// fields are always equal when the flag is set.
			Date liftAndSetTime = new Date(System.currentTimeMillis());
			eciMessageMutator.setEciMessageField("ASCCOM_LIFTTIME", liftAndSetTime);
			eciMessageMutator.setEciMessageField("ASCCOM_SETTIME", liftAndSetTime);
		}
		return emulateAscCommandInsert(eciMessageMutator.getEciMessage());
	}

	@Nullable
	public Long emulateAscCommandInsert(@NotNull Map<String, Object> inFieldsToInsert) {
		// Message type asc_commands and command version 1 are set here for both insert overloads.
		EciMessageAccessor eciMessageAccessor = new EciMessageMutator("asc_commands")
				.setEciMessageField("eciAdapterId", _eciAdapterId)
				.setEciMessageField("ASCCOM_COMMANDVERSION", 1);
		// Caller-supplied fields override the defaults set above
		eciMessageAccessor.getEciMessage().putAll(inFieldsToInsert);
		// Returns the ASCCOM_COMMANDGKEY read back after processing, which may be null.
		return _ecsCommandEmulationHelper.processEciMessageAndRetrievePkValue(Long.class, eciMessageAccessor, "ASCCOM_COMMANDGKEY");
	}

	@Nullable
	public Long emulateAscCommandUpdateForDestination(@NotNull String inDest, @NotNull Long inCommandGkey) {
		// Holds exactly the new destination and the adapter id, so only these two fields go into
		// the update.
		Map<String, Object> fieldsToUpdate = new HashMap<>(2);
		fieldsToUpdate.put("ASCCOM_ACTUALDESTINATION", inDest);
		fieldsToUpdate.put("eciAdapterId", _eciAdapterId);
		return emulateAscCommandUpdate(inCommandGkey, fieldsToUpdate);
	}

	@Nullable
	public Long emulateAscCommandUpdate(@NotNull Long inCommandGkey, Map<String, Object> inFieldsToUpdate) {
		return _ecsCommandEmulationHelper.emulateCommandUpdate("asc_commands_retrieval", inFieldsToUpdate, "ASCCOM_COMMANDGKEY", inCommandGkey);
	}
}
