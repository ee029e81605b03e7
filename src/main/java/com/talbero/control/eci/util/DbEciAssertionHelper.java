/*
 * Abstract base for test helpers that check the outcome of equipment orders and commands for one
 * ECI adapter. Subclasses must implement the ASC order and command checks. Every AGV, QC,
 * reference-table and work-instruction check fails the test with NOT_IMPLEMENTED_OR_NA unless a
 * subclass overrides it, and so does the ASC completion overload that takes a truck position.
 * Subclasses reach the adapter's EcsDbDatabaseHelper through getEciDbHelper, which fetches it on
 * first use. They can use number2Long and getComparableValue to line up numeric database values
 * with expected ones.
 */
package com.talbero.control.eci.util;

import com.talbero.control.database.eci.EcsDbDatabaseHelper;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.framework.util.BizViolation;

import java.io.Serializable;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.Assert;

public abstract class DbEciAssertionHelper
{
	/**
	 * Only stores the collaborators; the database helper is not fetched here but on the first
	 * getEciDbHelper call, so constructing an instance does not touch the adapter.
	 */
	public DbEciAssertionHelper( final @NotNull EciEmulationTestHelper inEmulationTestHelper
							   , final @NotNull String inEciAdapterId
							   , final @NotNull Logger inLogger )
	{
		_emulationTestHelper = inEmulationTestHelper;
		_eciAdapterId = inEciAdapterId;
		_logger = inLogger;
	}

	/**
	 * The ASC order and command checks are abstract, so every concrete subclass must supply each
	 * of them; all share the same key and ASC id, followed by unit, origin and destination.
	 */
	public abstract void assertAscOrderCanceled( final @NotNull Serializable inWaGkey
											   , final @NotNull String inAscId
											   , final @Nullable String inUnitId
											   , final @Nullable String inOrigin
											   , final @Nullable String inDest )
			throws BizViolation;

	public abstract void assertAscOrderRejected( final @NotNull Serializable inWaGkey
											   , final @NotNull String inAscId
											   , final String inUnitId
											   , final String inOrigin
											   , final String inDest )
			throws BizViolation;

	public abstract void assertAscOrderCompleted( final @NotNull Serializable inWaGkey
												, final @NotNull String inAscId
												, final @Nullable String inUnitId
												, final @Nullable String inOrigin
												, final @Nullable String inDest
												, final @Nullable String inDoor )
			throws BizViolation;

	/**
	 * Not abstract, unlike the six-argument overload: a subclass that implements only that one
	 * still fails the test whenever this seven-argument form is called.
	 */
	public void assertAscOrderCompleted( final @NotNull Serializable inWaGkey
											, final @NotNull String inAscId
											, final @Nullable String inUnitId
											, final @Nullable String inOrigin
											, final @Nullable String inDest
											, final @Nullable String inDoor
											, final @Nullable Integer inPosOnTruck )
			throws BizViolation
	{
		Assert.fail(NOT_IMPLEMENTED_OR_NA);
	}

	public abstract void assertAscOrderAborted( final @NotNull Serializable inWaGkey
											   , final @NotNull String inAscId
											   , final String inUnitId
											   , final String inOrigin
											   , final String inDest )
			throws BizViolation;

	public abstract void assertAscCommandCompleted( final @NotNull Serializable inWaGkey
												  , final @NotNull String inAscId
												  , final String inUnitId
												  , final String inOrigin
												  , final String inDest )
			throws BizViolation;

	public abstract void assertAscCommandAborted( final @NotNull Serializable inWaGkey
												, final @NotNull String inAscId
												, final String inUnitId
												, final String inOrigin
												, final String inDest )
			throws BizViolation;

	public abstract void assertAscCommandCanceled( final @NotNull Serializable inWaGkey
												 , final @NotNull String inAscId
												 , final String inUnitId
												 , final String inOrigin
												 , final String inDest )
			throws BizViolation;

	public abstract void assertAscCommandRejected( final @NotNull Serializable inWaGkey
												 , final @NotNull String inAscId
												 , final String inUnitId
												 , final String inOrigin
												 , final String inDest )
			throws BizViolation;

	/**
	 * The AGV checks have default bodies; Assert.fail throws an AssertionError carrying
	 * NOT_IMPLEMENTED_OR_NA, so a subclass overrides only those that apply to its adapter and any
	 * other call fails the calling test.
	 */
	public void assertAgvOrderCanceled( final @NotNull Serializable inWaGkey
									  , final String inAgvId
									  , final String inOrderType
									  , final String inUnit1Id
									  , final String inUnit2Id
									  , final String inDest
									  , final @Nullable Long inMaxWaitMillis )
			throws BizViolation
	{
		Assert.fail(NOT_IMPLEMENTED_OR_NA);
	}

	public void assertAgvOrderRejected( final @NotNull Serializable inWaGkey
									  , final @NotNull String inAgvId
									  , final @NotNull String inOrderType
									  , final @Nullable String inUnit1Id
									  , final @Nullable Long inWi1Ref
									  , final @Nullable String inUnit2Id
									  , final @Nullable Long inWi2Ref
									  , final @Nullable String inDest )
			throws BizViolation
	{
		Assert.fail(NOT_IMPLEMENTED_OR_NA);
	}

	public void assertAgvOrderCompleted( final @NotNull Serializable inWaGkey
									   , final @NotNull String inAgvId
									   , final @NotNull String inOrderType
									   , final @Nullable String inUnit1Id
									   , final @Nullable Long inWi1Ref
									   , final @Nullable String inDoor1
									   , final @Nullable String inUnit2Id
									   , final @Nullable Long inWi2Ref
									   , final @Nullable String inDoor2
									   , final @Nullable String inDest
                                       , final @Nullable String inWqName) throws BizViolation
    {
        Assert.fail(NOT_IMPLEMENTED_OR_NA);
    }

    public void assertAgvOrderCompleted( final @NotNull Serializable inWaGkey
                                       , final @NotNull String inAgvId
                                       , final @NotNull String inOrderType
                                       , final @Nullable String inUnit1Id
                                       , final @Nullable Long   inWi1Ref
                                       , final @Nullable String inDoor1
                                       , final @Nullable String inPosOnAgv1
                                       , final @Nullable String inUnit2Id
                                       , final @Nullable Long   inWi2Ref
                                       , final @Nullable String inDoor2
                                       , final @Nullable String inPosOnAgv2
                                       , final @Nullable String inDest
                                       , final @Nullable String inWqName) throws BizViolation
    {
        Assert.fail(NOT_IMPLEMENTED_OR_NA);
    }

        public void assertAgvOrderEntered(final @NotNull Serializable inWaGkey
                                        , final @NotNull String inAgvId
                                        , final @NotNull String inOrderType
                                        , final @Nullable String inUnit1Id
                                        , final @Nullable Long   inWi1Ref
                                        , final @Nullable String inDoor1
                                        , final @Nullable String inUnit2Id
                                        , final @Nullable Long   inWi2Ref
                                        , final @Nullable String inDoor2
                                        , final @Nullable String inDest
                                        , final @Nullable String inWqName) throws BizViolation
        {
            Assert.fail(NOT_IMPLEMENTED_OR_NA);
        }

	public void assertAgvCommandCanceled( final @NotNull Serializable inWaGkey
										, final String inAgvId
										, final String inOrderType
										, final String inUnit1Id
										, final String inUnit2Id
										, final String inDest )
		throws BizViolation
	{
		Assert.fail(NOT_IMPLEMENTED_OR_NA);
	}

	public void assertAgvCommandRejected( final @NotNull Serializable inWaGkey
										, final String inAgvId
										, final String inOrderType
										, final String inUnit1Id
										, final String inUnit2Id
										, final String inDest )
		throws BizViolation
	{
		Assert.fail(NOT_IMPLEMENTED_OR_NA);
	}

	public void assertAgvCommandCompleted( final @NotNull Serializable inWaGkey
										 , final @Nullable String inAgvId
										 , final @Nullable String inOrderType
										 , final @Nullable String inUnit1Id
										 , final @Nullable String inUnit2Id
										 , final @NotNull String inDest )
			throws BizViolation
	{
		Assert.fail(NOT_IMPLEMENTED_OR_NA);
	}

	public void assertAgvCommandAborted( final @NotNull Serializable inWaGkey
									   , final @NotNull String inAgvId
									   , final @NotNull String inOrderType )
			throws BizViolation
	{
		Assert.fail(NOT_IMPLEMENTED_OR_NA);
	}

	public void assertAgvOrderAborted( final @NotNull Serializable inWaGkey
									   , final @NotNull String inAgvId
									   , final @NotNull String inOrderType )
			throws BizViolation
	{
		Assert.fail(NOT_IMPLEMENTED_OR_NA);
	}

	/**
	 * QC checks follow the same pattern: a subclass overrides them where its adapter supports
	 * them, and otherwise each call ends the test with a failure.
	 */
	public void assertQcOrderCompleted( final @NotNull Serializable inWaGkey
									, final String inQcId
									, final String inUnitId
									, final String inQcRefId
									, final Long inQcTranId
									, final @Nullable String inQcDoorDirection
									, final @Nullable Long inQcWiRef )
			throws BizViolation
	{
		Assert.fail(NOT_IMPLEMENTED_OR_NA);
	}

	public void assertQcOrderState( final @NotNull Serializable inWaGkey
									, final @NotNull String inQcId
									, final @Nullable String inUnitId
									, final @NotNull String inQcRefId
									, final @NotNull Long inQcTranId
									, final @NotNull String inExpectedOrderStatus
									, final @NotNull String inExpectedOcrStatus
									, final @NotNull String inExpectedTransferAllowed
									, final @Nullable String inQcDoorDirection
									, final @Nullable Long inQcWiRef )
			throws BizViolation
	{
		Assert.fail(NOT_IMPLEMENTED_OR_NA);
	}

	public void assertQcCommandCompleted( final @NotNull Serializable inWaGkey
										, final @NotNull String inQcId
										, final @Nullable String inUnitId
										, final @NotNull String inQcRefId
										, final @NotNull Long inQcTranId )
			throws BizViolation
	{
		Assert.fail(NOT_IMPLEMENTED_OR_NA);
	}

	/**
	 * Like the other defaults, fails the test until a subclass overrides it.
	 */
	public void assertWaRefTableValue( final @Nullable Object inExpectedFieldValue
									 , final @NotNull String inAutoDbWaRefTableName
									 , final @NotNull String inAutoDbTableColumnName
									 , final @NotNull Serializable inWaRef )
		throws BizViolation
	{
		Assert.fail(NOT_IMPLEMENTED_OR_NA);
	}

	public void assertWorkInstructionStatus( final @NotNull Serializable inWiGkey
										   , final @NotNull String inMoveStage )
			throws BizViolation
	{
		Assert.fail(NOT_IMPLEMENTED_OR_NA);
	}

	/**
	 * Shared failure message for every default assertion body; it names both possible causes.
	 */
	protected static final String NOT_IMPLEMENTED_OR_NA
			= "this type of assert has not been implemented or does not apply to the active ECI adapter";
	/**
	 * Null passes through; any other Number is narrowed with longValue, so a Double 3.9 becomes 3
	 * and a BigDecimal 12 becomes 12L.
	 */
	@Nullable
	protected static Long number2Long( final @Nullable Number inNumber )
	{
		if ( inNumber == null )
		{
			return null;
		}
		//noinspection ConstantConditions
		return inNumber.longValue();
	}

	/**
	 * Converts the actual database value to the numeric type of the expected value so that equals
	 * between them can succeed; for example, an expected Integer 5 and an actual BigDecimal 5
	 * yield Integer 5, which equals the expected value, whereas the BigDecimal itself would not.
	 */
	@SuppressWarnings( { "SimplifiableIfStatement", "ConstantConditions", "RedundantIfStatement" } )
	@Nullable
	protected static Object getComparableValue( final @Nullable Object inExpectedFieldValue
											  , final @Nullable Object inActualValueRawObject )
	{
		// A null actual value is returned as null whatever the expected type.
		if ( inActualValueRawObject == null )
		{
			return null;
		}
		// When the expected value is an Integer or a Long, the actual value must be a Number;
		// otherwise the cast throws ClassCastException.
		if ( inExpectedFieldValue instanceof Integer )
		{
			return ((Number)inActualValueRawObject).intValue();
		}
		if ( inExpectedFieldValue instanceof Long )
		{
			return ((Number)inActualValueRawObject).longValue();
		}
		// Any other expected type, including a null expected value, leaves the actual value as it
		// is.
		return inActualValueRawObject;
	}

	@NotNull
	protected Logger getLogger()
	{
		return _logger;
	}

	/**
	 * Fetches the helper from the emulation test helper for this adapter id on the first call and
	 * caches it; if the lookup throws BizViolation the field stays null and the next call tries
	 * again.
	 */
	@NotNull
	protected EcsDbDatabaseHelper getEciDbHelper() throws BizViolation
	{
		if ( _eciDbHelper == null )
		{
			_eciDbHelper = _emulationTestHelper.getEciDatabaseHelper( _eciAdapterId );
		}
		return _eciDbHelper;
	}

	private final EciEmulationTestHelper _emulationTestHelper;
	private final String _eciAdapterId;
	private final Logger _logger;
	/**
	 * The only mutable field, set lazily by getEciDbHelper.
	 */
	private EcsDbDatabaseHelper _eciDbHelper;
}
