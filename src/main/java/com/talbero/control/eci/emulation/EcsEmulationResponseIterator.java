package com.talbero.control.eci.emulation;

import com.google.common.base.Function;
import com.talbero.control.util.IContextSettable;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * Iterates over ECS emulation response beans, applying all response fixups to each bean before returning it.
 */
public class EcsEmulationResponseIterator implements Iterator {

	/**
	 * @param inResponseFixups   the response fixups, applied to every returned response bean
	 * @param inResponseBeans    the response beans
	 */
	@SuppressWarnings( {"AssignmentToCollectionOrArrayFieldFromParameter"} )
	public EcsEmulationResponseIterator( @Nullable final Function[] inResponseFixups, @Nullable final Object[] inResponseBeans ) {

		// The arrays are held, not copied. Null beans give an empty iterator, and null fixups
		// return beans unchanged.
		_responseFixups = inResponseFixups;
		_responseBeans = inResponseBeans;
	}

	public void setUpdates( @Nullable final List<Object> inUpdates ) {

		if ( _responseFixups == null ) {

			if ( LOGGER.isDebugEnabled( ) ) {
				LOGGER.debug( String.format( "setUpdates(%s) ignored; no fixups", inUpdates ) );
			}

			return;
		}

		int contextObjectsSet = 0;

		// Only fixups implementing IContextSettable receive the list. For example, 3 fixups with 1
		// settable logs "1/3".
		for ( final Function responseFixup : _responseFixups ) {

			if ( responseFixup instanceof IContextSettable ) {

				((IContextSettable) responseFixup).setContext( inUpdates );

				contextObjectsSet++;
			}
		}

		if ( LOGGER.isDebugEnabled( ) ) {
			LOGGER.debug( String.format( "setUpdates(%s); passed to %s/%s fixups", inUpdates, contextObjectsSet, _responseFixups.length ) );
		}
	}

	@Override
	public boolean hasNext( ) {

		return _responseBeans != null && _responseIndex < _responseBeans.length;
	}

	@Override
	public Object next( ) {

		if ( !hasNext( ) ) {
			throw new NoSuchElementException( );
		}

		assert _responseBeans != null;

		// apply fixups to the next response, then return it
		final Object responseBean = _responseBeans[_responseIndex++];

		if ( _responseFixups != null ) {

			int fixupCount = 0;

			// Every fixup is applied in array order to each bean as it is returned.
			for ( final Function responseFixup : _responseFixups ) {

				// the fixup modifies the response bean in place; its result is not used
				responseFixup.apply( responseBean );

				fixupCount++;
			}

			if ( LOGGER.isDebugEnabled( ) ) {
				LOGGER.debug( String.format( EXECUTED_S_FIXUPS_ON_S, fixupCount, responseBean ) );
			}
		}

		return responseBean;
	}

	@Override
	public void remove( ) {

		// Removal is not supported.
		throw new UnsupportedOperationException( );
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	private static final Logger LOGGER = Logger.getLogger( EcsEmulationResponseIterator.class );

	private static final String EXECUTED_S_FIXUPS_ON_S = "executed(%s) fixup(s) on(%s)";

	private int _responseIndex;

	private final Function[] _responseFixups;
	private final Object[] _responseBeans;
}
