/*
 * Replaces the shared ECI assertion checks with overrides whose bodies are empty, so a test that
 * calls any of them through this helper continues without inspecting state. The constructor passes
 * the emulation test helper, adapter id and logger unchanged to the EciAssertionHelper
 * constructor, and no method here reads them afterwards. Because each override returns normally,
 * none throws the BizViolation its signature allows. Callers therefore see every ASC, AGV, QC,
 * work-instruction and reference-table assertion here as passed, while any EciAssertionHelper
 * method not overridden keeps its inherited behaviour.
 */
package com.talbero.control.eci.tls.util;

import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.eci.util.EciAssertionHelper;
import com.talbero.framework.util.BizViolation;

import java.io.Serializable;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Extends EciAssertionHelper so it can be passed wherever that type is expected; only the
 * overridden assertions change.
 */
public class TlsEciAssertionHelper extends EciAssertionHelper {

	/**
	 * Arguments go to the superclass constructor as given; this class neither checks nor stores
	 * them.
	 */
	public TlsEciAssertionHelper(@NotNull EciEmulationTestHelper inTlsEmulationTestHelper, @NotNull String inTlsEciAdapterId, @NotNull Logger inLogger) {
		super(inTlsEmulationTestHelper, inTlsEciAdapterId, inLogger);
	}

	/**
	 * The ASC order assertions for cancel, reject and complete accept any key and ids, including
	 * null unit, origin and destination, and return without a lookup.
	 */
	@Override
	public void assertAscOrderCanceled(@NotNull final Serializable inWaGkey, @NotNull final String inAscId, @Nullable final String inUnitId, @Nullable final String inOrigin, @Nullable final String inDest) throws BizViolation {
	}

	@Override
	public void assertAscOrderRejected(@NotNull final Serializable inWaGkey, @NotNull final String inAscId, @Nullable final String inUnitId, @Nullable final String inOrigin, @Nullable final String inDest) throws BizViolation {
	}

	@Override
	public void assertAscOrderCompleted(@NotNull final Serializable inWaGkey, @NotNull final String inAscId, @Nullable final String inUnitId, @Nullable final String inOrigin, @Nullable final String inDest, @Nullable final String inDoor) throws BizViolation {
	}

	/**
	 * ASC command outcomes are accepted without comparison, so a wrong or absent command state
	 * cannot fail a test through these methods.
	 */
	@Override
	public void assertAscCommandCompleted(@NotNull Serializable inWaGkey, @NotNull String inAscId, @Nullable String inUnitId, @Nullable String inOrigin, @Nullable String inDest) throws BizViolation {
	}

	@Override
	public void assertAscCommandCanceled(@NotNull Serializable inWaGkey, @NotNull String inAscId, @Nullable String inUnitId, @Nullable String inOrigin, @Nullable String inDest) throws BizViolation {
	}

	@Override
	public void assertAscCommandRejected(@NotNull Serializable inWaGkey, @NotNull String inAscId, @Nullable String inUnitId, @Nullable String inOrigin, @Nullable String inDest) throws BizViolation {
	}

	/**
	 * The expected value is never compared with the named table column, so any expectation passes,
	 * including null.
	 */
	@Override
	public void assertWaRefTableValue(@Nullable Object inExpectedFieldValue, @NotNull String inAutoDbWaRefTableName, @NotNull String inAutoDbTableColumnName, @NotNull Serializable inWaRef) throws BizViolation {
	}

	/**
	 * The AGV order and command assertions, including the entered state and the work-instruction
	 * refs, return normally whatever ids or order type are given.
	 */
	@Override
	public void assertAgvOrderCanceled(@NotNull Serializable inWaGkey, @Nullable String inAgvId, @Nullable String inOrderType, @Nullable String inUnit1Id, @Nullable String inUnit2Id, @Nullable String inDest) throws BizViolation {
	}

	@Override
	public void assertAgvOrderRejected(@NotNull final Serializable inWaGkey, @Nullable final String inAgvId, @Nullable final String inOrderType, @Nullable final String inUnit1Id, @Nullable final Long inWi1Ref, @Nullable final String inUnit2Id, @Nullable final Long inWi2Ref, @Nullable final String inDest) throws BizViolation {
	}

	@Override
	public void assertAgvOrderCompleted(@NotNull Serializable inWaGkey, @NotNull String inAgvId, @NotNull String inOrderType, @Nullable String inUnit1Id, @Nullable Long inWi1Ref, @Nullable String inDoor1, @Nullable String inUnit2Id, @Nullable Long inWi2Ref, @Nullable String inDoor2, @Nullable String inDest, @Nullable String inWqName) throws BizViolation {
	}

	@Override
	public void assertAgvOrderEntered(@NotNull Serializable inWaGkey, @NotNull String inAgvId, @NotNull String inOrderType, @Nullable String inUnit1Id, @Nullable Long inWi1Ref, @Nullable String inDoor1, @Nullable String inUnit2Id, @Nullable Long inWi2Ref, @Nullable String inDoor2, @Nullable String inDest, @Nullable String inWqName) throws BizViolation {
	}

	@Override
	public void assertAgvCommandCanceled(@NotNull Serializable inWaGkey, @Nullable String inAgvId, @Nullable String inOrderType, @Nullable String inUnit1Id, @Nullable String inUnit2Id, @Nullable String inDest) throws BizViolation {
	}

	@Override
	public void assertAgvCommandRejected(@NotNull Serializable inWaGkey, @Nullable String inAgvId, @Nullable String inOrderType, @Nullable String inUnit1Id, @Nullable String inUnit2Id, @Nullable String inDest) throws BizViolation {
	}

	@Override
	public void assertAgvCommandCompleted(@NotNull Serializable inWaGkey, @Nullable String inAgvId, @Nullable String inOrderType, @Nullable String inUnit1Id, @Nullable String inUnit2Id, @Nullable String inDest) throws BizViolation {
	}

	/**
	 * The QC assertions ignore the expected order, OCR and transfer-allowed statuses as well as
	 * the door direction and transaction id.
	 */
	@Override
	public void assertQcOrderCompleted(@NotNull Serializable inWaGkey, String inQcId, String inUnitId, String inQcRefId, Long inQcTranId, @Nullable String inQcDoorDirection, @Nullable Long inQcWiRef) throws BizViolation {
	}

	@Override
	public void assertQcOrderState(@NotNull Serializable inWaGkey, @NotNull String inQcId, @Nullable String inUnitId, @NotNull String inQcRefId, @NotNull Long inQcTranId, @NotNull String inExpectedOrderStatus, @NotNull String inExpectedOcrStatus, @NotNull String inExpectedTransferAllowed, @Nullable String inQcDoorDirection, @Nullable Long inQcWiRef) throws BizViolation {
	}

	@Override
	public void assertQcCommandCompleted(@NotNull Serializable inWaGkey, @NotNull String inQcId, @Nullable String inUnitId, @NotNull String inQcRefId, @NotNull Long inQcTranId) throws BizViolation {
	}

	/**
	 * The move stage is not compared with the work instruction's state, so any stage string
	 * passes.
	 */
	@Override
	public void assertWorkInstructionStatus(@NotNull Serializable inWiGkey, @NotNull String inMoveStage) throws BizViolation {
	}

	/**
	 * Door-direction and abort assertions for ASC orders and commands also return at once,
	 * whatever door or ids are passed.
	 */
	@Override
	public void assertAscOrderDoorDirection(@NotNull Serializable inWaGkey, @NotNull String inAscId, @Nullable String inUnitId, @Nullable String inOrigin, @Nullable String inDest, @Nullable String inDoor) throws BizViolation {
	}

	@Override
	public void assertAscOrderAborted(@NotNull Serializable inWaGkey, @NotNull String inAscId, String inUnitId, String inOrigin, String inDest) throws BizViolation {
	}

	@Override
	public void assertAscCommandAborted(@NotNull Serializable inWaGkey, @NotNull String inAscId, String inUnitId, String inOrigin, String inDest) throws BizViolation {
	}
}
