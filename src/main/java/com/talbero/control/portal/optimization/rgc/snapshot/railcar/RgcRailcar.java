/*
 * Holds one railcar visit: the car key and visit key are fixed at construction and combined in the
 * name key. The train, track, centroid, id, per-platform limit and moves are set later through the
 * mutator, which is this object. Two maps keyed by platform id hold a centroid point and a
 * geometry; the map instances are final, so entries added over time build up in the same maps. The
 * gkey is the car key alone, so two visits of the same car share a gkey but differ in name key.
 */
package com.talbero.control.portal.optimization.rgc.snapshot.railcar;

import com.talbero.control.portal.optimization.AbstractIndexableObjectWithProperties;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.talbero.control.portal.optimization.rgc.snapshot.waypoint.IRgcWaypoint;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Point;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RgcRailcar extends AbstractIndexableObjectWithProperties
		implements IRgcRailcarMutator {

	public RgcRailcar(@NotNull Long inRcarKey, @NotNull Long inRcarVisitKey) {
		// Both keys are required; a null key throws before any field is set.
		if (inRcarKey == null || inRcarVisitKey == null) { throw new NullPointerException(); }
		this._rcarGkey = inRcarKey;
		this._rcarVisitGkey = inRcarVisitKey;
        // Moves start as an empty IndexSet, and setMoves later swaps in the caller's set as it is.
        this._moves = new IndexSet<>();
		// The platform maps are created once here and only filled afterwards, so a repeated
		// platform id overwrites its earlier value.
		this._platformCentroidMap = new HashMap<>();
		this._platformTpCentroidMap = new HashMap<>();
	}
	protected final Long _rcarGkey;
	protected final Long _rcarVisitGkey;
	protected IRgcTrain _train;
	protected IRgcRailTrack _railTrack;
	protected Point _centroid;
	protected IRgcWaypoint _lastKnownWaypoint;
	protected String _railcarId;
	protected Long _max20sPerPlatform;
	protected IndexSet<IRgcMove> _moves;
	private final HashMap<Long, Point> _platformCentroidMap;
	/**
	 * A null geometry passed to addPlatformToTpGeometry is kept as a value, since HashMap accepts
	 * null values.
	 */
	private final HashMap<Long, Geometry> _platformTpCentroidMap;

	@Override
	@NotNull
	public Long getRcarGkey() {return _rcarGkey; }

	@Override
	@NotNull
	public Long getRcarVisitGkey() {return _rcarVisitGkey; }

	@Override
	@NotNull
	public IRgcRailTrack getRailTrack() { return _railTrack; }

	@Override
	@NotNull
	public IRgcTrain getTrain() { return _train; }

	@Override
	public Point getRailcarCentroid() { return _centroid; }

	@Override
	@NotNull
	public Long getMax20sPerPlatform() {
		// Returns null until setMax20sPerPlatform has been called.
		return _max20sPerPlatform;
	}

	@Override
	@NotNull
	public Serializable getGkey() {return _rcarGkey;	}

	@Override
	@NotNull
	public String getNameKey() {return "RgcRailcar:" + _rcarGkey + ":" + _rcarVisitGkey ; }

	@Override
	public IRgcRailcarMutator getMutator() { return this; }

	@Override
	public void setTrain(IRgcTrain inTrain) { this._train = inTrain; }

	@Override
	public void setRailTrack(IRgcRailTrack inRailTrack) { this._railTrack = inRailTrack; }

	@Override
	public void setRailcarCentroid(Point inRailcarCentroid) { this._centroid = inRailcarCentroid; }

	@Override
	public void setRailcarId(String inRailcarId) { this._railcarId = inRailcarId; }

	@Override
	public void setMax20sPerPlatform(Long inMax20sPerPlatform) {
		this._max20sPerPlatform = inMax20sPerPlatform;
	}

	@Override
	public void setMoves(IndexSet<IRgcMove> inMoves) {
		_moves = inMoves;
	}

	@Override
	public void addAllPlatformCentroids(Map<Long, Point> inPlatformCentroidMap) {
		// putAll copies the entries across, so later changes to the argument map are not seen
		// here, and ids already present take the new point.
		this._platformCentroidMap.putAll(inPlatformCentroidMap);
	}
	@Override
	public void addPlatformToTpGeometry(@NotNull Long inPlatformId, @Nullable Geometry inPolygon) {
		_platformTpCentroidMap.put(inPlatformId, inPolygon);
	}

	@Override
	@NotNull
	public String getRailcarId() { return _railcarId; }

	@Override
	@NotNull
	public  IndexSet<IRgcMove> getMoves() { return _moves; }

	@Override
	public Map<Long, Point> getPlatformCentroidMap() { return _platformCentroidMap; }

	@Override
	public Map<Long, Geometry> getPlatformToTpGeometryMap() { return _platformTpCentroidMap; }

	@Override
	public String toString() {
		// Prints only the train visit key instead of the whole train, and null when no train is
		// set.
		Long trainVisitGkey = _train != null ? _train.getTrainVisitGkey(): null;
		return "RgcRailcar{" +
			", _rcarGkey=" + _rcarGkey +
			", _rcarVisitGkey=" + _rcarVisitGkey +
			", _train=" + trainVisitGkey +
			", _centroid=" + _centroid +
			", _railcarId=" + _railcarId +
			'}';
	}

}
