/*
 * Holds one rail track whose key and name are fixed at construction. Its start point, line
 * geometry, trains and railcars are filled in later through the mutator, which is this same
 * object. The gkey is the bare track key, and the name key adds a class prefix to it, so two
 * tracks with the same key but different names share both.
 */
package com.talbero.control.portal.optimization.rgc.snapshot.railcar;

import com.talbero.control.portal.optimization.AbstractIndexableObjectWithProperties;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class RgcRailTrack extends AbstractIndexableObjectWithProperties
		implements IRgcRailTrackMutator {

	/**
	 * Falls back to an empty name when none is given.
	 */
	public RgcRailTrack(@NotNull Long inRailTrackKey) {
		this(inRailTrackKey,"");
	}
	public RgcRailTrack(@NotNull Long inRailTrackKey, @NotNull String inRailTrackName) {
		// Only the key is null-checked; the name is stored as given.
		if (inRailTrackKey == null) { throw new NullPointerException(); }
		_railTrackGkey = inRailTrackKey;
		_railTrackName = inRailTrackName;
		// Both lists start empty rather than null, so the getters return a list before any setter
		// runs; setTrains and setRailcars replace the list reference with the caller's list
		// instead of copying it.
		_trains = new ArrayList<>();
		_railcars = new ArrayList<>();
	}

	protected final Long _railTrackGkey;
	protected final String _railTrackName;
	protected Point _startPoint;
	protected List<IRgcTrain> _trains;
	protected List<IRgcRailcar> _railcars;
	protected LineString _lineString;

	@Override
	@NotNull
	public Long getRailTrackGkey() {return _railTrackGkey; }

	@Override
	@NotNull
	public LineString getLineString() { return _lineString; }

	@Override
	@NotNull
	public Point getRailTrackStartPoint() { return _startPoint; }

	@Override
	@NotNull
	public List<IRgcTrain> getTrains() { return _trains; }

	@Override
	@NotNull
	public List<IRgcRailcar> getRailcars() { return _railcars; }

	@Override
	public IRgcRailTrackMutator getMutator() { return this; }

	@Override
	@NotNull
	public Serializable getGkey() { return _railTrackGkey;}

	@Override
	@NotNull
	public String getRailTrackName() { return _railTrackName; }

	@Override
	@NotNull
	public String getNameKey() { return "RgcRailTrack:" +_railTrackGkey ; }

	@Override
	public void setRailTrackStartPoint(Point inStartPoint) { this._startPoint = inStartPoint; }

	@Override
	public void setTrains(List<IRgcTrain> inTrains) { this._trains = inTrains; }

	@Override
	public void setRailcars(List<IRgcRailcar> inRailcars) { this._railcars = inRailcars; }

	@Override
	public void setLineString(LineString inLineString) { this._lineString = inLineString; }

	@Override
	public String toString() {
		// Prints only the key and start point; the name, trains, railcars and line geometry are
		// left out.
		return "RgcRailTrack{" +
			", _railTrackGkey=" + _railTrackGkey +
			", _startPoint=" + _startPoint +
			'}';
	}
}
