/*
 * Concrete block built from three axis objects: their first and last indices define the block's
 * index box, and the axes themselves are kept for position lookups. Slot and sub-range requests
 * are checked against that box before new ranges are created. Exchange lane lookups filter the
 * transfer zone waypoints registered on the block, matching by cell for wheeled blocks and by bay
 * otherwise.
 */
package com.talbero.control.portal.optimization.asc.snapshot.layout;

import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscTransferWaypoint;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 *  A handy class for example - you should probably use your own implementation for best performance (ie - your slot length, balances etc)
 */
public class BasicAscBlock extends AbstractAscBlock
{


	/**
	 * Creates a block whose index range is taken from the given axes.
	 */
	public BasicAscBlock(
			@NotNull String inBlockName
			, @NotNull TZBlockAssociationEnum inTzAssociation
			, IAscBlockAxis inBayAxis
			, IAscBlockAxis inCellAxis
			, IAscBlockAxis inTierAxis
	)
	{
		// An axis with no positions reports a last index one below its first, so the inherited
		// constructor then rejects the block with IllegalArgumentException.
		super(new BasicAscBlockRange(inBlockName
				, inBayAxis.getFirstIndex()
				, inBayAxis.getLastIndex()
				, inCellAxis.getFirstIndex()
				, inCellAxis.getLastIndex()
				, inTierAxis.getFirstIndex()
				, inTierAxis.getLastIndex()
				, inTzAssociation
		));
		_bayAxis = inBayAxis;
		_cellAxis = inCellAxis;
		_tierAxis = inTierAxis;
	}

	/**
	 * Creates a block whose index range is taken from the given axes, optionally marked as a wheeled block.
	 */
	public BasicAscBlock(
			@NotNull String inBlockName
			, @NotNull TZBlockAssociationEnum inTzAssociation, IAscBlockAxis inBayAxis, IAscBlockAxis inCellAxis, IAscBlockAxis inTierAxis, boolean inIsWheeledBlock)
	{
		this(inBlockName, inTzAssociation, inBayAxis, inCellAxis, inTierAxis);
		// The five-argument constructor leaves this flag false.
		_isWheeledBlock = inIsWheeledBlock;
	}


	@Override
	public IAscBlockRange getSlot(int inBayIndex, int inCellIndex, int inTierIndex)
	{
		// Indices outside the block throw IndexOutOfBoundsException; the result is a one-slot
		// range carrying the block's name and transfer zone association.
		checkIndicesAndThrow(inBayIndex, inCellIndex, inTierIndex);
		return new BasicAscBlockRange(getBlockName(), getTzAssociation(), inBayIndex, inCellIndex, inTierIndex);
	}

	@Override
	public IAscBlockRange getSubRange(int inFirstBayIndex, int inLastBayIndex, int inFirstCellIndex, int inLastCellIndex, int inFirstTierIndex, int inLastTierIndex)
	{
		// Each corner is checked on its own, and either one lying outside the block throws
		// IndexOutOfBoundsException before any range is built.
		checkIndicesAndThrow(inFirstBayIndex, inFirstCellIndex, inFirstTierIndex);
		checkIndicesAndThrow(inLastBayIndex, inLastCellIndex, inLastTierIndex);
		return new BasicAscBlockRange(getBlockName()
				, inFirstBayIndex
				, inLastBayIndex
				, inFirstCellIndex
				, inLastCellIndex
				, inFirstTierIndex
				, inLastTierIndex
				, getTzAssociation()
		);
	}

	@Override
	public IAscBlockAxis getBayAxis()
	{
		return _bayAxis;
	}

	@Override
	public IAscBlockAxis getCellAxis()
	{
		return _cellAxis;
	}

	@Override
	public IAscBlockAxis getTierAxis()
	{
		return _tierAxis;
	}

	@Override
	public List<IAscTransferWaypoint> getWaypointsInSameExchangeLane(final IAscWaypoint inWaypoint)
	{
		IAscCoordinates startAscMoveCoordinates;

		// Waypoints outside a transfer zone, or in a block with another name, get an immutable
		// empty list.
		if (!inWaypoint.isInTransferZone())
		{
			return Collections.emptyList();
		}

		startAscMoveCoordinates = inWaypoint.getCoordinates();
		if (!getBlockName().equals(startAscMoveCoordinates.getBlockName()))
		{
			return Collections.emptyList();
		}
		else
		{
			Collection<IAscTransferWaypoint> tzWaypoints = getTransferZoneWaypoints();
			List<IAscTransferWaypoint> waypointsInSameLane = new ArrayList<>();
			// Wheeled blocks group lanes by cell, all others by bay. For example, a start waypoint
			// in bay 4 of a non-wheeled block yields every registered transfer zone waypoint whose
			// coordinates report bay 4, the start itself included if it is registered. The result
			// is a new mutable list in registration order.
			if (isWheeledBlock())
			{
				for (IAscTransferWaypoint waypoint : tzWaypoints)
				{
					IAscCoordinates coordinates = waypoint.getCoordinates();
					if (coordinates.isInSameCell(startAscMoveCoordinates))
					{
						waypointsInSameLane.add(waypoint);
					}
				}
			}
			else
			{
				for (IAscTransferWaypoint waypoint : tzWaypoints)
				{
					IAscCoordinates coordinates = waypoint.getCoordinates();
					if (coordinates.isInSameBay(startAscMoveCoordinates))
					{
						waypointsInSameLane.add(waypoint);
					}
				}
			}

			return waypointsInSameLane;
		}

	}

	@Override
	public boolean isWheeledBlock()
	{
		return _isWheeledBlock;
	}

	private boolean _isWheeledBlock;

	private final IAscBlockAxis _bayAxis;
	private final IAscBlockAxis _cellAxis;
	private final IAscBlockAxis _tierAxis;



}
