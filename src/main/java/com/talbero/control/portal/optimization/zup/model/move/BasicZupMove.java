/*
 * Holds a move as an ordered list of visits, identified by a required gkey and name. One
 * LinkedList backs both the read-only view returned by getVisits and iterator and the live list
 * returned by getVisitsForModification. Edits made through the live list therefore show up at once
 * through the view. The start and end waypoints are worked out on each call from the zones of the
 * first and last visits.
 */
package com.talbero.control.portal.optimization.zup.model.move;

import com.google.common.base.Preconditions;
import com.talbero.control.portal.optimization.AbstractIndexableObjectWithProperties;
import com.talbero.control.portal.optimization.zup.model.visit.IZupVisit;
import com.talbero.control.portal.optimization.zup.model.waypoint.IZupZone;

import java.io.Serializable;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class BasicZupMove extends AbstractIndexableObjectWithProperties implements IZupMove
{

	// ----------------------------------------------------------------------------
	//  CONSTRUCTOR
	// ----------------------------------------------------------------------------

	public BasicZupMove(Serializable inGkey, String inName)
	{
		_gkey = Preconditions.checkNotNull(inGkey);
		_name = Preconditions.checkNotNull(inName);
		_visits = new LinkedList<>();
		// A view rather than a copy: it follows every later change to _visits, and its mutators
		// throw UnsupportedOperationException.
		_unmodifiableVisits = Collections.unmodifiableList(_visits);
	}

	// ----------------------------------------------------------------------------
	//  METHODS
	// ----------------------------------------------------------------------------

	@Override
	@NotNull
	public Serializable getGkey()
	{
		return _gkey;
	}

	@Override
	@NotNull
	public String getNameKey()
	{
		return _name;
	}

	@Override
	public List<IZupVisit> getVisits()
	{
		return _unmodifiableVisits;
	}

	@Override
	public Iterator<IZupVisit> iterator()
	{
		return _unmodifiableVisits.iterator();
	}

	@Override
	public IZupZone getStartWaypoint()
	{
		// Throws NoSuchElementException when the move has no visits; for visits [A, B] it returns
		// A's zone.
		return _visits.getFirst().getZone();
	}

	@Override
	public IZupZone getEndWaypoint()
	{
		return _visits.getLast().getZone();
	}

	@Override
	public List<IZupVisit> getVisitsForModification()
	{
		return _visits;
	}

	@Override
	public boolean containsVisit(IZupVisit inVisit)
	{
		// Linear scan that matches by equals.
		return _visits.contains(inVisit);
	}

	// ----------------------------------------------------------------------------
	//  INSTANCE DATA
	// ----------------------------------------------------------------------------

	private final Serializable _gkey;
	private final String _name;

	private final LinkedList<IZupVisit> _visits;
	private final List<IZupVisit> _unmodifiableVisits;
}
