package com.talbero.control.eci.autodb;

import com.google.common.collect.ImmutableSet;
import com.talbero.control.database.SqlInfoParser;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Consumes instances of {@link SqlInfoParser.Info} until there are no more. Once that condition occurs, the
 * {@link #drainTesEntryIdentifiers()} method returns the collection of normalized identifiers
 * (<i>TABLE_TYPE</i>, with the table name in upper case) obtained. Tables listed in the identifiers to ignore
 * (compared case-insensitively) are skipped.
 */
public class SqlInfoToTesEntryConverter {
	public SqlInfoToTesEntryConverter(@NotNull Collection<SqlInfoParser.Info> inSqlInfos,
	                                  @NotNull Collection<String> inIdentifiersToIgnore) {
		_sqlInfos = inSqlInfos;

		// The ignore list is upper-cased once so that the lookups are case-insensitive; names that
		// differ only in case collapse into one.
		final Set<String> tempSet = new HashSet<>(inIdentifiersToIgnore.size());
		for (String id : inIdentifiersToIgnore) {
			tempSet.add(id.toUpperCase());
		}
		_identifiersToIgnore = ImmutableSet.copyOf(tempSet);

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("%x: created(%x, %s)",
			                           hashCode(),
			                           System.identityHashCode(_sqlInfos),
			                           _identifiersToIgnore));
		}
	}

	/**
	 * Read in the data in the buffer and return the results read in so far. After this method completes, the buffer
	 * will be empty
	 *
	 * @return <i>normalized</i> identifiers
	 */
	@NotNull
	public SortedSet<String> drainTesEntryIdentifiers() {
		final SortedSet<String> ecsTableNotifications = new TreeSet<>();
		// Each info is removed from the caller's collection, which is held rather than copied.
		// That collection must support Iterator.remove, and later additions are picked up by the
		// next call.
		for (Iterator<SqlInfoParser.Info> infoIterator = _sqlInfos.iterator(); infoIterator.hasNext(); ) {
			final SqlInfoParser.Info info = infoIterator.next();
			infoIterator.remove();

			final String targetTable = info.getTargetTable();
			// An info without a target table is still removed but produces nothing.
			if (targetTable == null) {
				continue;
			}
			final String targetTableUppercase = targetTable.toUpperCase();
			if (_identifiersToIgnore.contains(targetTableUppercase)) {
				if (LOGGER.isTraceEnabled()) {
					LOGGER.trace(String.format("ignoring(%s)", targetTableUppercase));
				}
				continue;
			}

			// For example, table "orders" with type INSERT gives "ORDERS_INSERT". The TreeSet
			// drops repeats and keeps the results sorted.
			ecsTableNotifications.add(String.format("%s_%s", targetTableUppercase, info.getType()));
		}

		return ecsTableNotifications;
	}


	/**
	 * Used only for logging
	 */
	private static final Logger LOGGER = Logger.getLogger(SqlInfoToTesEntryConverter.class);

	private final Collection<SqlInfoParser.Info> _sqlInfos;
	private final Set<String> _identifiersToIgnore;
}
