package com.talbero.control.eci.util;

import com.talbero.control.database.eci.EcsDbDatabaseHelper;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.framework.util.BizViolation;

import java.io.Serializable;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Asserts the state of orders and commands of emulated ECI adapters.
 */
public abstract class EciAssertionHelper {

	/**
	 * Only stores the collaborators. The adapter database helper is looked up later, on the first
	 * call to getEciDbHelper, so building an instance never touches the adapter.
	 */
	public EciAssertionHelper(@NotNull EciEmulationTestHelper inEmulationTestHelper, @NotNull String inEciAdapterId,
	                          @NotNull Logger inLogger) {
		_emulationTestHelper = inEmulationTestHelper;
		_eciAdapterId = inEciAdapterId;
		_logger = inLogger;
	}

	/**
	 * Every assertion takes the work assignment gkey as a Serializable and declares BizViolation,
	 * which getEciDbHelper can throw, so implementations may query the adapter database.
	 */
	public abstract void assertAscOrderCanceled(@NotNull final Serializable inWaGkey, @NotNull final String inCheId,
	                                            @Nullable final String inContainerId, @Nullable final String inLocation,
	                                            @Nullable final String inReason) throws BizViolation;


	/**
	 * Assert the ASC order was rejected
	 * @param inWaGkey
	 * @param inCheId
	 * @param inContainerId
	 * @param inLocation
	 * @param inReason
	 * @throws BizViolation
	 */
	public abstract void assertAscOrderRejected(@NotNull final Serializable inWaGkey, @NotNull final String inCheId,
			final String inContainerId, final String inLocation,
			final String inReason) throws BizViolation;


	public abstract void assertAscOrderCompleted(@NotNull final Serializable inWaGkey, @NotNull final String inCheId,
	                                             @Nullable final String inContainerId, @Nullable final String inLocation,
	                                             @Nullable final String inReason, @Nullable final String inTargetLocation)
			throws BizViolation;
	
	public abstract void assertAscOrderAborted(@NotNull final Serializable inWaGkey, @NotNull final String inCheId,
            final String inContainerId, final String inLocation,
            final String inReason) throws BizViolation; 

	public abstract void assertAscCommandCompleted(@NotNull final Serializable inWaGkey, @NotNull final String inCheId,
                                                   final String inContainerId, final String inLocation,
                                                   final String inReason) throws BizViolation;

	public abstract void assertAscCommandAborted(@NotNull final Serializable inWaGkey, @NotNull final String inCheId,
            final String inContainerId, final String inLocation,
            final String inReason) throws BizViolation;

	public abstract void assertAscCommandCanceled(@NotNull final Serializable inWaGkey, @NotNull final String inCheId,
            final String inContainerId, final String inLocation,
            final String inReason) throws BizViolation; 

	public abstract void assertAscCommandRejected(@NotNull final Serializable inWaGkey, @NotNull final String inCheId,
            final String inContainerId, final String inLocation,
            final String inReason) throws BizViolation; 
	
	public abstract void assertAgvOrderCanceled(@NotNull final Serializable inWaGkey, final String inAgvId,
			final String inOrderType, final String inLocation,
			final String inSeqNo, final String inContainerId) throws BizViolation;

	/**
	 * Assert the AGV order was rejected
	 * @param inWaGkey
	 * @param inAgvId
	 * @param inOrderType
	 * @param inLocation
	 * @param inSeqNo
	 * @param inContainerId
	 * @param inTargetSeqNo
	 * @param inTargetLocation
	 * @throws BizViolation
	 */
	public abstract void assertAgvOrderRejected(@NotNull final Serializable inWaGkey, @NotNull final String inAgvId,
	                                            @NotNull final String inOrderType, @Nullable final String inLocation,
	                                            @Nullable final Long inSeqNo, @Nullable final String inContainerId,
	                                            @Nullable final Long inTargetSeqNo, @Nullable final String inTargetLocation) throws BizViolation;


	public abstract void assertAgvOrderCompleted(@NotNull final Serializable inWaGkey, @NotNull final String inAgvId,
	                                             @NotNull final String inOrderType, @Nullable final String inLocation,
	                                             @Nullable final Long inSeqNo, @Nullable final String inContainerId,
	                                             @Nullable final String inTargetLocation, @Nullable final Long inTargetSeqNo,
	                                             @Nullable final String inTargetContainerId, @Nullable final String inReason,
	                                             @Nullable final String inNote) throws BizViolation;


	public abstract void assertAgvOrderEntered(@NotNull final Serializable inWaGkey, @NotNull final String inAgvId,
	                                           @NotNull final String inOrderType, @Nullable final String inLocation,
	                                           @Nullable final Long inSeqNo, @Nullable final String inContainerId,
	                                           @Nullable final String inTargetLocation, @Nullable final Long inTargetSeqNo,
	                                           @Nullable final String inTargetContainerId, @Nullable final String inReason,
	                                           @Nullable final String inNote) throws BizViolation;


	public abstract void assertAgvCommandCanceled(@NotNull final Serializable inWaGkey, final String inAgvId,
            final String inOrderType, final String inLocation,
            final String inNote, final String inContainerId) throws BizViolation;

	public abstract void assertAgvCommandRejected(@NotNull final Serializable inWaGkey, final String inAgvId,
            final String inOrderType, final String inLocation,
            final String inNote, final String inContainerId) throws BizViolation;
	
	public abstract void assertAgvCommandCompleted(@NotNull final Serializable inWaGkey, @Nullable final String inAgvId,
	                                               @Nullable final String inOrderType, @Nullable final String inLocation,
	                                               @Nullable final String inNote, @NotNull final String inContainerId) throws BizViolation;


	/**
	 * This is not abstract and its body is empty. It passes for any input unless a subclass
	 * overrides it.
	 */
	public void assertAgvCommandAborted(@NotNull final Serializable inWaGkey, @NotNull final String inAgvId,
				@NotNull final String inOrderType) throws BizViolation {
	}

	/**
	 * This is not abstract and its body is empty. It passes for any input unless a subclass
	 * overrides it.
	 */
	public void assertAgvOrderAborted(@NotNull final Serializable inWaGkey, @NotNull final String inAgvId,
            @NotNull final String inOrderType) throws BizViolation {
	}
	/**
	 * Assert the QC order was completed and the order data was correct.
	 * @param inWaGkey
	 * @param inCheId
	 * @param inContainerId
	 * @param inLocation   QC's position
	 * @param inSeqNo      QC's slot / cell
	 * @param inReason
	 * @param inTargetSeqNo
	 * @throws BizViolation
	 */
	public abstract void assertQcOrderCompleted(@NotNull final Serializable inWaGkey, final String inCheId,
	                                            final String inContainerId, final String inLocation,
	                                            final Long inSeqNo, @Nullable final String inReason,
	                                            @Nullable final Long inTargetSeqNo) throws BizViolation;


	/**
	 * Assert an order is present in QC_TRANSPORT_ORDERS in a specific state
	 * @param inWaGkey
	 * @param inCheId
	 * @param inContainerId
	 * @param inStatus
	 * @param inSeqNo
	 * @param inLocation
	 * @param inTargetLocation
	 * @param inOrderType
	 * @param inReason
	 * @param inTargetSeqNo
	 * @throws BizViolation
	 */
	public abstract void assertQcOrderState(@NotNull final Serializable inWaGkey, @NotNull final String inCheId,
	                                        @Nullable final String inContainerId, @NotNull final String inStatus,
	                                        @NotNull final Long inSeqNo, @NotNull final String inLocation,
	                                        @NotNull final String inTargetLocation, @NotNull final String inOrderType,
	                                        @Nullable final String inReason, @Nullable final Long inTargetSeqNo) throws BizViolation;

	/**
	 * Assert the QC command was completed with the correct data
	 * @param inWaGkey
	 * @param inCheId
	 * @param inContainerId
	 * @param inLocation
	 * @param inSeqNo
	 * @throws BizViolation
	 */
	public abstract void assertQcCommandCompleted(@NotNull final Serializable inWaGkey, @NotNull final String inCheId,
	                                              @Nullable final String inContainerId,
	                                              @NotNull final String inLocation, @NotNull final Long inSeqNo) throws BizViolation;


	/**
	 * Assert that a field on WA_REF equals an expected value.
	 *
	 * @param inExpectedValue
	 * @param inTableName
	 * @param inColumnName
	 * @param inWaGkey
	 * @throws BizViolation
	 */
	public abstract void assertWaRefTableValue(@Nullable final Object inExpectedValue, @NotNull final String inTableName,
	                                           @NotNull final String inColumnName, @NotNull final Serializable inWaGkey) throws BizViolation;


	/**
	 * Asserts that the WA has a specific status.
	 *
	 * @param inWaGkey -
	 * @param inStatus - A WA Enum name.
	 * @throws BizViolation -
	 */
	public abstract void assertWorkInstructionStatus(@NotNull final Serializable inWaGkey, @NotNull final String inStatus) throws BizViolation;

	public abstract void assertAscOrderDoorDirection(@NotNull final Serializable inWaGkey, @NotNull final String inCheId,
	                                                 @Nullable final String inContainerId, @Nullable final String inLocation,
	                                                 @Nullable final String inDoorDirection, @Nullable final String inReason) throws BizViolation;

	// --------------------------------------------------------------------------
	//
	// Helper methods
	//
	// --------------------------------------------------------------------------
	/**
	 * Little helper for translating Numbers to Long.  Mostly used to create entries in the data map for comparison
	 * with values from the DB.  Use to avoid lots of nasty casting.
	 *
	 * @param inNumber The number to convert to a long.
	 * @return A long, or null if a null was passed.  Never null otherwise.
	 */
	@Nullable
	protected static Long number2Long(@Nullable Number inNumber) {
		// longValue drops any fraction, so 2.9 becomes 2.
		if (inNumber == null) return null;
		else return inNumber.longValue();
	}

	/**
	 * Converting field value(extracted from jdbc row) to java value.
	 *  supports: Integer, Long
	 * @param inExpectedFieldValue just a way to get proper conversion to java type
	 * @param inActualValue raw value (usually returned by jdbc)
	 * @return the value in (java) a comparable type format
	 */
	@Nullable
	protected static Object getComparableValue(@Nullable Object inExpectedFieldValue,
	                                           @Nullable Object inActualValue) {

		// A null actual value returns before any cast. A NULL column therefore comes back as null
		// whatever the expected type is.
		if (inActualValue == null) return null;

		// The expected value's type picks the conversion, not the actual value's type. A JDBC
		// BigDecimal 7 is not equal to Integer 7 until it becomes int 7. The cast throws
		// ClassCastException if the actual value is not a Number.
		if (inExpectedFieldValue instanceof Integer) {
			// intValue keeps the low 32 bits, so 3000000000L becomes -1294967296.
			return ((Number)inActualValue).intValue();

		} else if (inExpectedFieldValue instanceof Long) {
			return ((Number)inActualValue).longValue();
		} else {
			// With any other expected type, including a null expectation, the raw value is
			// returned unchanged, so equals depends on the driver's type.
			return inActualValue;
		}
	}

	@NotNull
	protected Logger getLogger() {
		return _logger;
	}

	@NotNull
	protected EcsDbDatabaseHelper getEciDbHelper() throws BizViolation {
		// The result is cached for the life of this object. If the lookup throws, the field stays
		// null and the next call tries again. Nothing here is synchronized.
		if (_eciDbHelper == null) {
			_eciDbHelper = _emulationTestHelper.getEciDatabaseHelper(_eciAdapterId);
		}
		return _eciDbHelper;
	}


	// --------------------------------------------------------------------------
	//
	// Members
	//
	// --------------------------------------------------------------------------
	private final EciEmulationTestHelper _emulationTestHelper;
	/**
	 * Used only as the key for looking up the adapter's database helper.
	 */
	private final String _eciAdapterId;
	private final Logger _logger;

	/**
	 * Not final because getEciDbHelper fills it lazily. It is null until the first successful
	 * call.
	 */
	private EcsDbDatabaseHelper _eciDbHelper;
}
