/*
 * Reads parallel buffer data restricted to the field names the caller asks for, each record being
 * a map from field name to value. Buffers can be read by key, or one buffer together with the
 * ranges of the given work queue compound keys. The ranges that hold an AHT waypoint can also be
 * found, narrowed by range type and traffic regime. Results are annotated @NotNull.
 */
package com.talbero.control.business.dtm.providers;

import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.optimization.portal.queueing.QueueingModel;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provides the data of parallel buffers and of their ranges, as maps of field values.
 */
public interface IParallelBufferDataProvider {

	/**
	 * @param inPbKeys the keys of the parallel buffers
	 * @param inPbMetafieldsRequested the fields to return
	 * @return the data of each parallel buffer
	 */
	@NotNull
	List<Map<String, Object>> getParallelBufferData(@NotNull List<Serializable> inPbKeys, List<String> inPbMetafieldsRequested);

	/**
	 * @param inPbKey the key of the parallel buffer
	 * @param inPbMetafieldsRequested the fields to return
	 * @param inWqCompoundKeys the compound keys of the work queues whose ranges are asked for
	 * @return the data of the parallel buffer
	 */
	@NotNull
	Map<String, Object> getParallelBufferData(@NotNull Serializable inPbKey, List<String> inPbMetafieldsRequested,
											  @NotNull List<String> inWqCompoundKeys);

	/**
	 * @param inAgvWaypoint the waypoint to find the ranges for
	 * @param inPbMetafieldsRequested the fields to return
	 * @param inPbRangeType the type of range asked for; null for any
	 * @param inTrafficRegimes the traffic regimes asked for; null for any
	 * @return the data of each range found
	 */
	@NotNull
	List<Map<String, Object>> findParallelBufferRange(@NotNull IAhtWaypoint inAgvWaypoint, List<String> inPbMetafieldsRequested,
													  @Nullable ParallelBufferRangeType inPbRangeType,
													  @Nullable List<QueueingModel.TrafficRegime> inTrafficRegimes);

	/**
	 * The types of range of a parallel buffer.
	 */
	enum ParallelBufferRangeType {
		/**
		 * The order of declaration sets each constant's ordinal and its compareTo order, so
		 * reordering them changes both.
		 */
		UNALLOCATED,
		UNDEFINED,
		SHARED,
		ENTRY,
		EXIT
	}
}
