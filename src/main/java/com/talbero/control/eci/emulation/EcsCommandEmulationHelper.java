/*
 * Emulates a command update in steps: it sends a retrieval message through the router, takes the
 * single record returned, and merges that record into an update message except for the fields
 * being changed. It then sends the update and reads the primary-key value from the resulting map.
 * emulateCommandUpdate builds both messages from one command name, and the other public methods
 * accept prepared accessors.
 */
package com.talbero.control.eci.emulation;

import com.google.common.base.Preconditions;
import com.talbero.control.eci.api.IEciMapProcessor;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.control.eci.util.EciMessageMutator;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Emulates ECS command updates by routing ECI messages through the emulation message router.
 */
public final class EcsCommandEmulationHelper {

	public EcsCommandEmulationHelper( @NotNull final IEciMapProcessor<Object> inEmulationMessageRouter ) {

		_emulationMessageRouter = inEmulationMessageRouter;
	}

	@Nullable
	public Long emulateCommandUpdate( @NotNull final String inRetrievalCommand,
									  @NotNull final Map<String,Object> inFieldsToUpdate,
									  @NotNull final String inCommandPrimaryKeyField,
									  @NotNull final Long inCommandGkey) {

		// The retrieval message selects the command by putting the given gkey into the primary-key
		// field.
		final EciMessageAccessor retrieval = new EciMessageMutator( inRetrievalCommand ).setEciMessageField( inCommandPrimaryKeyField, inCommandGkey );

		final EciMessageAccessor eciMessageAccessor = new EciMessageMutator( inRetrievalCommand );

		// The new values go directly into the update message, and their names are passed on as the
		// fields to leave out when the retrieved record is copied.
		eciMessageAccessor.getEciMessage().putAll( inFieldsToUpdate );

		final Collection<String> updateFieldNames = inFieldsToUpdate.keySet( );

		// Number accepts any numeric key type. For example, an Integer 42 in the result map
		// becomes 42L.
		final Number number = performEcsUpdateAndRetrievePkValue( Number.class,
																  retrieval,
																  eciMessageAccessor,
																  inCommandPrimaryKeyField,
																  updateFieldNames.toArray( new String[updateFieldNames.size( )] ) );

		if ( number == null ) {
			return null;
		}

		return number.longValue( );
	}

	@Nullable
	public <T> T processEciMessageAndRetrievePkValue( @NotNull final Class<T> inExpectedPkResultClass, @NotNull final EciMessageAccessor inEciMessageAccessor, @NotNull final String inPkName ) {

		// A missing adapter id is only logged, and the message is still sent.
		if ( !inEciMessageAccessor.isEciMessageFieldSet( "eciAdapterId" ) ) {

			LOGGER.error( String.format( "missing value for field(%s) in(%s)", "eciAdapterId", inEciMessageAccessor ) );
		}

		final Object result = _emulationMessageRouter.processMap( inEciMessageAccessor.getEciMessage() );

		// A null or non-map result throws IllegalArgumentException here.
		Preconditions.checkArgument( result instanceof Map, "result(%s) is not a map as expected", result );

		assert result instanceof Map;

		//noinspection rawTypes
		final Map resultMap = (Map) result;

		final Object resultObject = resultMap.get( inPkName );

		// Class.isInstance(null) is false, so a missing or null key value also fails this check.
		Preconditions.checkArgument( inExpectedPkResultClass.isInstance( resultObject ), "primary key value(%s) returned from processing(%s) is not of expected type(%s)", resultObject, inEciMessageAccessor, inExpectedPkResultClass );

		//noinspection unchecked
		return (T) resultObject;
	}

	@Nullable
	public <T> T performEcsUpdateAndRetrievePkValue( @NotNull final Class<T> inExpectedResultClass, @NotNull final EciMessageAccessor inEciMessageAccessorForRetrieval, @NotNull final EciMessageAccessor inEciMessageAccessorForUpdate, @NotNull final String inPkName, @NotNull final String... inFieldNamesToUpdate ) {

		// A null retrieval result throws NullPointerException.
		final Object retrievedObject = Preconditions.checkNotNull( _emulationMessageRouter.processMap( inEciMessageAccessorForRetrieval.getEciMessage( ) ) );

		// A list that does not hold exactly one element, or a result of another type, yields null,
		// which fails this check.
		final Map<String, Object> entry = (Map)Preconditions.checkNotNull( extractEciMessageFromEsbResult( retrievedObject ) );

		final EciMessageMutator toUpdate = new EciMessageMutator( inEciMessageAccessorForUpdate.getEciMessage( ), entry );

		// Fields named in inFieldNamesToUpdate are excluded so that the retrieved values do not
		// take their place.
		toUpdate.copyAllEciMessageFieldsExcept( inFieldNamesToUpdate );

		return processEciMessageAndRetrievePkValue( inExpectedResultClass, toUpdate, inPkName );
	}

	@Nullable
	private static Map<String, Object> extractEciMessageFromEsbResult( @NotNull final Object inEsbResultObject ) {

		if ( inEsbResultObject instanceof List ) {

			//noinspection CastToConcreteClass
			final List<Map<String, Object>> retrievedList = (List<Map<String, Object>>)inEsbResultObject;

			final int esbResultListSize = retrievedList.size( );

			// Only a one-element list is unwrapped. For example, an empty list or a list of two
			// records logs an error and returns null.
			if ( esbResultListSize == 1 ) {

				return retrievedList.get( 0 );
			}

			// unexpected list size
			LOGGER.error( String.format( "returning null in response to ESB result object of unexpected size(%s)", esbResultListSize ) );

			return null;

		}

		if ( inEsbResultObject instanceof Map ) {

			//noinspection CastToConcreteClass,CastToConcreteClass
			return (Map<String, Object>) inEsbResultObject;
		}

		// unexpected type
		LOGGER.error( String.format( "returning null in response to ESB result object of unexpected type(%s)", inEsbResultObject.getClass( ) ) );

		return null;
	}

	//////////////////////////////////////////////////////////////////////////////////
	private static final Category LOGGER = Logger.getLogger( EcsCommandEmulationHelper.class );

	/**
	 * Handles both the retrieval message and the update message.
	 */
	private final IEciMapProcessor<Object> _emulationMessageRouter;
}
