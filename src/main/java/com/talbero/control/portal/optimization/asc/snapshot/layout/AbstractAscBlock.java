/*
 * Holds the shared state of a yard block: a fixed bay/cell/tier index box plus two growing lists
 * of waypoints. Most range and coordinate queries are passed to the wrapped BasicAscBlockRange, so
 * the block behaves as the range covering its whole extent. The counts per axis are computed once
 * in the constructor. Subclasses supply slot and axis lookup and call checkIndicesAndThrow to
 * reject indices outside the box. Waypoints are attached after construction, and
 * blockSupportsMoveKind reads the transfer zone ones, so its answer depends on which of them have
 * been added by the time it is called.
 */
package com.talbero.control.portal.optimization.asc.snapshot.layout;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscTransferWaypoint;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.optimization.portal.solver.ilog.BasicOptionalProperties;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractAscBlock extends BasicOptionalProperties implements IAscBlock, Serializable
{


	/**
	 * Counts are inclusive, so bays 0..9 give 10. A negative first index on any axis throws
	 * IndexOutOfBoundsException, and a last index below its first gives a count under 1 and throws
	 * IllegalArgumentException, so every constructed block has at least one slot.
	 */
	protected AbstractAscBlock(BasicAscBlockRange inRange)
	{
		_range = inRange;
		_nbrBays = inRange.getLastBayIndex() -inRange.getFirstBayIndex() + 1;
		_nbrCells = inRange.getLastCellIndex() - inRange.getFirstCellIndex() + 1;
		_nbrTiers = inRange.getLastTierIndex() - inRange.getFirstTierIndex() + 1;

		if(inRange.getFirstBayIndex() < 0 || inRange.getFirstCellIndex() < 0 || inRange.getFirstTierIndex() < 0)
		{
			throw new IndexOutOfBoundsException();
		}
		if(_nbrBays < 1  || _nbrTiers < 1 || _nbrCells < 1 )
		{
			throw new IllegalArgumentException("invalid dimensions for block");
		}
	}

	@Override
	public final int getNbrBays()
	{
		return _nbrBays;
	}

	//Note that nbrCells is always within slot range for the bay , meaning that spreader width cells are not included
	@Override
	public final int getNbrCells()
	{
		return _nbrCells;
	}



	@Override
	public final int getNbrTiers()
	{
		return _nbrTiers;
	}


	@Override
	public final int getFirstBayIndex()
	{
		return _range.getFirstBayIndex();
	}

	@Override
	public final int getFirstCellIndex()
	{
		return _range.getFirstCellIndex();
	}


	@Override
	public final int getFirstTierIndex()
	{
		return _range.getFirstTierIndex();
	}


	@Override
	public int getLastBayIndex()
	{
		return _range.getLastBayIndex();
	}


	@Override
	public int getLastCellIndex()
	{
		return _range.getLastCellIndex();
	}


	@Override
	public int getLastTierIndex()
	{
		return _range.getLastTierIndex();
	}

	// implementation for IAscBlockRange

	@Override
	public boolean contains(final IAscBlockRange inRange)
	{
		// Block names must match and both corners of the other range must be valid here; since
		// each axis is an interval, the two corners bound every slot between them.
		return getBlockName().equals(inRange.getBlockName())
				&& isValidIndices(inRange.getFirstBayIndex(), inRange.getFirstCellIndex(), inRange.getFirstTierIndex())
				&& isValidIndices(inRange.getLastBayIndex(), inRange.getLastCellIndex(), inRange.getLastTierIndex())
				;
	}

	public boolean isValidIndices(int inBayIndex, int inCellIndex, int inTierIndex)
	{
		return _range.isValidIndices(inBayIndex, inCellIndex, inTierIndex);
	}

	@Override
	@NotNull
	public String getBlockName()
	{
		return _range.getBlockName();
	}

	protected void checkIndicesAndThrow(int inBayIndex, int inCellIndex, int inTierIndex) throws IndexOutOfBoundsException
	{
		if(!isValidIndices(inBayIndex, inCellIndex, inTierIndex))
		{
			throw new IndexOutOfBoundsException("invalid indices [block.bay.cell.tier]: [" + _range.getBlockName() + "." + inBayIndex + "." + inCellIndex + "." + inTierIndex + "]");
		}
	}

	@Override
	public boolean isTransferZone()
	{
		return _range.isTransferZone();
	}


	@Override
	public boolean isCantileverTransferZone()
	{
		return _range.isCantileverTransferZone();
	}

	@Override
	@NotNull
	public TZBlockAssociationEnum getTzAssociation()
	{
		return _range.getTzAssociation();
	}


	// implementation for IAscCoordinates


	@Override
	public int getBayIndex()
	{
		return _range.getBayIndex();
	}

	@Override
	public int getCellIndex()
	{
		return _range.getCellIndex();
	}

	@Override
	public int getTierIndex()
	{
		return _range.getTierIndex();
	}

	@Override
	public boolean isSingleSlot()
	{
		return _range.isSingleSlot();
	}

	@Override
	public boolean spansMultipleBays()
	{
		return _range.spansMultipleBays();
	}

	@Override
	public boolean spansMultipleCells()
	{
		return _range.spansMultipleCells();
	}

	@Override
	public boolean spansMultipleTiers()
	{
		return _range.spansMultipleTiers();
	}


	//End of implementing range and coordinates as mine.

	@Override
	public Collection<IAscTransferWaypoint> getTransferZoneWaypoints()
	{
		// A read-only view, not a copy, so waypoints added later appear in it.
		return Collections.unmodifiableCollection(_transferZoneWaypoints);
	}

	@Override
	public void addTransferZoneWaypoint(@NotNull final IAscTransferWaypoint inTzWaypoint)
	{
		// No duplicate check; the same waypoint added twice is listed twice, in insertion order.
		_transferZoneWaypoints.add(inTzWaypoint);
	}


	@Override
	public Collection<IAscWaypoint> getBayWaypoints()
	{
		return Collections.unmodifiableCollection(_bayWaypoints);
	}

	@Override
	public void addBayWaypoint(@NotNull final IAscWaypoint inWaypoint)
	{
		_bayWaypoints.add(inWaypoint);
	}

 	@Override
	public IAscBlockRange createIntersectionMaybeNull(IAscBlockRange inOther)
	{
		return _range.createIntersectionMaybeNull(inOther);
	}

	@Override
	public boolean blockSupportsMoveKind(WiMoveKindEnum inMoveKindEnum)
	{
		// A block that is not a transfer zone accepts every move kind. A transfer zone accepts a
		// kind only if at least one registered waypoint allows it, so a transfer zone with no
		// waypoints yet accepts none. The list is scanned again on every call.
		if(!isTransferZone())
		{
			return true;
		}
		else
		{
			for(IAscTransferWaypoint w:getTransferZoneWaypoints())
			{
				if(w.isMoveKindAllowed(inMoveKindEnum))
				{
					return true;
				}
			}
			//TODO - this could be cached
		}
		return false;
	}

	@Override
	public String toString()
	{
		return "AbstractAscBlock{" +
				"_range=" + _range +
				", _nbrBays=" + _nbrBays +
				", _nbrCells=" + _nbrCells +
				", _nbrTiers=" + _nbrTiers +
				'}';
	}

	/**
	 * The block's full extent; the first/last index, transfer zone and intersection queries all
	 * read from it.
	 */
	private final BasicAscBlockRange _range;

	private final int _nbrBays;

	private final int _nbrCells;

	private final int _nbrTiers;



	private final List<IAscTransferWaypoint> _transferZoneWaypoints = new LinkedList<>();

	//Not all waypoints are in the transfer zones, like bays positioned on top
	private final List<IAscWaypoint> _bayWaypoints = new LinkedList<>();

}
