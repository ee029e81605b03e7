package com.talbero.control.esb.autodb.emulation;

import com.talbero.control.eci.api.IDriveTimeStatusWriter;
import com.talbero.control.util.SystemResourceUsageProbe;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stub implementation of the ECI drive time status writer.
 * Keeps the drive time entries in memory and reports their count together with the resources used.
 */
public class TestDriveTimeStatusWriter implements IDriveTimeStatusWriter {

	@Override
	public void putDriveTimeStatusEntry(@NotNull String inFromTpId, @NotNull String inToTpId, @Nullable Object inData) {
		// The first entry opens the measurement window. Until then toString reports "not started"
		// and the probe is never read.
		if (!_isStarted) {
			_isStarted = true;
			_systemResourceUsageProbe.observeInitialResourceUsage(); // stamp resource utilization on the first entry
		}
		// The key is both ids joined, so a repeated pair overwrites its earlier data and the count
		// stays per pair.
		_driveTimeStatusMap.put(inFromTpId + inToTpId, inData);
	}

	@Override
	public String toString() {
		String status;
		if (!_isStarted) {
			status = "not started";
		} else {
			// Every toString call moves the final stamp, so each report measures from the first
			// entry to that call.
			_systemResourceUsageProbe.observeFinalResourceUsage();
			status = String.format("entries(%s), resources(%s)", _driveTimeStatusMap.size(), _systemResourceUsageProbe);
		}
		return String.format("%s(%s)", super.toString(), status);
	}

	/**
	 * Tracks system resource consumption relative to when the writer was first asked to accept an entry.
	 */
	private final SystemResourceUsageProbe _systemResourceUsageProbe = new SystemResourceUsageProbe()
			.registerObservedResources("RESOURCE_MEMORY_MB", "RESOURCE_CLOCK_TIME_MILLIS");

	private final Map<String, Object> _driveTimeStatusMap = new HashMap<>();
	private boolean _isStarted;
}
