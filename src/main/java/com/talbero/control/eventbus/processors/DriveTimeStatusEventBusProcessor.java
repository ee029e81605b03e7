/*
 * Loads a drive time matrix update for one yard into the drive time caches. process checks the
 * yard gkey, writes each from/to/time entry of the matrix list into the yard's waterside drive
 * time writer, and then marks both the quayside and the waterside cache status READY. A missing
 * yard gkey is reported to the collector, while a malformed matrix is only logged; either one ends
 * processing before any status is changed.
 */
package com.talbero.control.eventbus.processors;

import com.google.common.base.Preconditions;
import com.talbero.argo.ArgoField;
import com.talbero.cache.ICache;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.eci.api.IDriveTimeStatusWriter;
import com.talbero.control.portal.dtm.DriveTimeCacheAccessor;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageLevel;
import com.talbero.framework.util.time.CodeTimer;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Processes a drive time matrix update.
 * The IBusEvent contains a list of drive time entries; each entry holds the from transfer point id,
 * the to transfer point id and the drive time between them.
 */
public class DriveTimeStatusEventBusProcessor extends BaseEciEventBusProcessor {

	@Override
	public void process(@NotNull IBusEvent inEvent, @Nullable Map inProperties, @NotNull MessageCollector inOutMessageCollector) {
		// Only the yard gkey is checked up front; the update time may be null and is used only in
		// log text.
		final Long yardGkey = (Long) inEvent.getFieldValue(ArgoField.YRD_GKEY);
		if (yardGkey == null) {
			inOutMessageCollector.appendMessage(MessageLevel.SEVERE,
					ControlPropertyKeys.ECI_PROCESSING_ERROR,
					"Yard gkey is null" + inEvent, null);
			return;
		}

		final Date timeUpdated = (Date) inEvent.getFieldValue(EciBizMetafield.ECI_DRIVE_TIME_STATUS_TIME);
		CodeTimer codeTimer = new CodeTimer(LOGGER, Level.DEBUG);


		// Store the drive times in the waterside drive time cache
		final Object driveTimes = inEvent.getFieldValue(EciBizMetafield.ECI_DRIVE_TIME_MATRIX);
		// Anything other than a List, including null, is rejected here with an error log, and the
		// cache statuses are left unchanged.
		if (!(driveTimes instanceof List)) {
			LOGGER.error("Malformed drive time matrix update response requested at: " + timeUpdated);
			return;
		}


		IDriveTimeStatusWriter writer = DriveTimeCacheAccessor.getWatersideDriveTimeStatusWriter(yardGkey);
		//noinspection unchecked
		for (final Object entry : (List) driveTimes) {
			// Each entry is handled on its own. A non-map entry or a missing from, to or time
			// value throws inside the try, is logged as a warning, and is skipped while later
			// entries are still written.
			try {
				Map<MetafieldId, Object> vao = (Map<MetafieldId, Object>) entry;
				final String from = Preconditions.checkNotNull((String) vao.get(EciBizMetafield.ECI_DRIVE_TIME_STATUS_FROM_TP_ID));
				final String to = Preconditions.checkNotNull((String) vao.get(EciBizMetafield.ECI_DRIVE_TIME_STATUS_TO_TP_ID));
				// The same metafield holds a Date on the event itself and a Double drive time
				// inside each entry.
				final Double time = Preconditions.checkNotNull((Double) vao.get(EciBizMetafield.ECI_DRIVE_TIME_STATUS_TIME));
				writer.putDriveTimeStatusEntry(from, to, time);
			} catch (Exception exc) {
				LOGGER.warn("Caught exception while processing drive time update for " + entry, exc);
			}
		}

		// Mark the quayside and waterside drive time caches as ready
		ICache<String, DriveTimeCacheAccessor.CacheStatus> cacheStatuses = DriveTimeCacheAccessor.getDriveTimeCacheStatusCacheForYard(yardGkey);
		DriveTimeCacheAccessor.updateCacheStatus(cacheStatuses, "CONTROL:DRIVE_TIMES_QUAYSIDE" + yardGkey, DriveTimeCacheAccessor.CacheStatus.READY);
		DriveTimeCacheAccessor.updateCacheStatus(cacheStatuses, "CONTROL:DRIVE_TIMES_WATERSIDE" + yardGkey, DriveTimeCacheAccessor.CacheStatus.READY);
		codeTimer.reportInterval("Processed drive times update requested at: " + timeUpdated);
	}

	private static final Logger LOGGER = Logger.getLogger(DriveTimeStatusEventBusProcessor.class);
}
