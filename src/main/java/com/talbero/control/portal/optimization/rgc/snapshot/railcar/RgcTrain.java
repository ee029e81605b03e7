/*
 * Holds one train visit keyed by its visit gkey, which serves as the gkey and, with a class
 * prefix, as the name key. The departure date, rail tracks and railcars are set afterwards through
 * the mutator, which is this object.
 */
package com.talbero.control.portal.optimization.rgc.snapshot.railcar;

import com.talbero.control.portal.optimization.AbstractIndexableObjectWithProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class  RgcTrain extends AbstractIndexableObjectWithProperties
		implements IRgcTrainMutator {
	public RgcTrain(@NotNull Long inTrainVisitGkey) {
		if (inTrainVisitGkey == null) {throw new NullPointerException();}
		_trainVisitGkey = inTrainVisitGkey;
		// Both lists start empty so the getters return a list before any setter runs; the setters
		// replace the reference with the caller's list.
		_railcars = new ArrayList<>();
		_rgcRailTracks = new ArrayList<>();
	}

	protected final Long _trainVisitGkey;
	protected Date _departureDate;
	protected List<IRgcRailTrack> _rgcRailTracks;
	protected List<IRgcRailcar> _railcars;

	@Override
	@NotNull
	public Long getTrainVisitGkey() {return _trainVisitGkey;}

	@Override
	@NotNull
	public Date getDepartureDate() {return _departureDate;}

	@Override
	@NotNull
	public List<IRgcRailTrack> getRailTracks() {return _rgcRailTracks;}

	@Override
	@NotNull
	public List<IRgcRailcar> getRailcars() {return _railcars;}

	@Override
	@NotNull
	public IRgcTrainMutator getMutator() {return  this;}

	@Override
	@NotNull
	public Serializable getGkey() {return _trainVisitGkey;}

	@Override
	@NotNull
	public String getNameKey() {return "RgcTrain:" +_trainVisitGkey;}

	/**
	 * Stores the date and returns the same argument, so a caller can set and use the value in one
	 * expression.
	 */
	@Override
	public Date setDepartureDate(Date inDepartureDate) { 
		_departureDate = inDepartureDate;
		return inDepartureDate;
	}

	@Override
	public void setRailTracks(List<IRgcRailTrack> inRailTracks) {this._rgcRailTracks = inRailTracks;}

	@Override
	public void setRailcars(List<IRgcRailcar> inRailcars) {
		_railcars = inRailcars;
	}
}
