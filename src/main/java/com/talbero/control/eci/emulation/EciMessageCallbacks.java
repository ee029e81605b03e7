/*
 * Keeps filter-to-callback registrations in an insertion-ordered map, and every access to that map
 * synchronizes on the map itself. For each message it is given, fireCallbacks runs every callback
 * whose filter matches, in registration order. A filter matches when each of its entries matches
 * the message's value under the same key, using the entry's IMatcher if it has one and equality
 * otherwise.
 */
package com.talbero.control.eci.emulation;

import com.talbero.control.util.EqualityMatcher;
import com.talbero.control.util.IMatcher;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Registry of callbacks which are run for ECI messages matching their message filters.
 */
@SuppressWarnings( { "AccessOfSystemProperties", "ImplicitNumericConversion" } )
public class EciMessageCallbacks {

	public void fireCallbacks( @NotNull final Map<String, Object> inEciMessageMap ) {

		// snapshot the entries so that callbacks run outside the lock
		final Map.Entry<Map<String, Object>, Runnable>[] entries;

		synchronized ( _callbackMap ) {

			// The array snapshot lets a callback register or clear callbacks without disturbing
			// this loop, but callbacks added during firing are not run for the current message.
			entries = _callbackMap.entrySet( ).toArray( new Map.Entry[_callbackMap.size( )] );
		}

		Runnable callback;

		for ( final Map.Entry<Map<String, Object>, Runnable> callbackEntry : entries ) {

			if ( isMatch( callbackEntry.getKey( ), inEciMessageMap ) ) {

				callback = callbackEntry.getValue( );

				if ( LOGGER.isTraceEnabled( ) ) {
					LOGGER.trace( String.format( "firing(%s)", callback ) );
				}

				// Callbacks run on the caller's thread, so an exception thrown here skips the
				// remaining matching callbacks.
				callback.run( );
			}
		}
	}

	public void clearCallbacks( ) {

		synchronized ( _callbackMap ) {

			_callbackMap.clear( );
		}
	}

	public void registerCallback( @NotNull final Map<String, Object> inExpectedMessageFilter, @NotNull final Runnable inCallback ) {

		synchronized ( _callbackMap ) {

			// A filter equal to one already registered replaces that callback and keeps the
			// earlier registration position.
			_callbackMap.put( Collections.unmodifiableMap( inExpectedMessageFilter ), inCallback );
		}
	}

	private static boolean isMatch( @NotNull final Map<String, Object> inMessageFilter, @NotNull final Map<String, Object> inEciMessageMap ) {

		Object eciMessageFieldValue;
		Object filterFieldValue;

		boolean fieldMatches;

		// An empty filter matches every message, and a filter key missing from the message is
		// matched against null.
		for ( final Map.Entry<String, Object> messageFilterEntry : inMessageFilter.entrySet( ) ) {

			//noinspection ObjectEquality
			eciMessageFieldValue = inEciMessageMap.get( messageFilterEntry.getKey( ) );

			filterFieldValue = messageFilterEntry.getValue( );

			if ( filterFieldValue instanceof IMatcher ) {

				//noinspection CastToConcreteClass
				fieldMatches = ( (IMatcher)filterFieldValue ).isMatch( eciMessageFieldValue );
			} else {

				fieldMatches = new EqualityMatcher( filterFieldValue ).isMatch( eciMessageFieldValue );
			}

			if ( !fieldMatches ) {

				if ( LOGGER.isTraceEnabled( ) ) {
					LOGGER.trace( String.format( "no match because(%s,%s)", filterFieldValue, eciMessageFieldValue ) );
				}

				return false;
			}
		}

		return true;
	}

	////////////////////////////////////////////////////////////////////////////
	private static final Logger LOGGER = Logger.getLogger( EciMessageCallbacks.class );

	@NotNull
	private final Map<Map<String, Object>, Runnable> _callbackMap = new LinkedHashMap<Map<String, Object>, Runnable>( );
}
