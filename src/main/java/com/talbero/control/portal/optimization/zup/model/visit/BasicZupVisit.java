/*
 * Models one visit of a move: a stop at a zone carrying identifiers, direction, purpose, equipment
 * kind and the solver's allowed and assigned choices. A visit learns its move through setZupMove.
 * All navigation and insertion methods first require that link, then find this visit in the move's
 * visit list by equals. Insertion edits the move's modifiable list in place and links the inserted
 * visit to the same move. Allowed transfer types and resource groups keep insertion order without
 * duplicates, and the first one added serves as the preferred choice.
 */
package com.talbero.control.portal.optimization.zup.model.visit;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.control.portal.optimization.AbstractIndexableObject;
import com.talbero.control.portal.optimization.zup.model.move.IZupMove;
import com.talbero.control.portal.optimization.zup.model.period.IZupPeriod;
import com.talbero.control.portal.optimization.zup.model.waypoint.IZupZone;
import com.talbero.control.portal.optimization.zup.model.worker.IZupResourceGroup;
import com.talbero.control.portal.optimization.zup.model.worker.IZupWorker;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BasicZupVisit extends AbstractIndexableObject implements IZupVisit
{
	/**
	 * Only gkey and name are set here. Zone, instruction gkey, direction and the other fields stay
	 * null until their setters run, so getters such as getZone return null before then.
	 */
	public BasicZupVisit(Serializable inGkey, String inName)
	{
		_gkey = Preconditions.checkNotNull(inGkey);
		_name = Preconditions.checkNotNull(inName);
	}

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
	@NotNull
	public IZupZone getZone()
	{
		return _zone;
	}

	@Override
	public void setZone(@NotNull IZupZone inZone)
	{
		_zone = Preconditions.checkNotNull(inZone);
	}

	@Override
	@Nullable
	public Serializable getStackBlockGkey()
	{
		return _stackBlockGkey;
	}

	@Override
	public void setStackBlockGkey(@NotNull Serializable inStackBlockGkey)
	{
		_stackBlockGkey = Preconditions.checkNotNull(inStackBlockGkey);
	}

	@Override
	@Nullable
	public Serializable getUfvGkey()
	{
		return _ufvGkey;
	}

	@Override
	public void setUfvGkey(Serializable inUfvGkey)
	{
		_ufvGkey = inUfvGkey;
	}

	@Override
	public boolean isEntry()
	{
		return _visitDirection == VisitDirection.ENTRY;
	}

	@Override
	public boolean isExit()
	{
		return _visitDirection == VisitDirection.EXIT;
	}

	@Override
	public boolean isIntraZone()
	{
		return _visitDirection == VisitDirection.INTRAZONE;
	}

	@Override
	@NotNull
	public Serializable getInstructionGkey()
	{
		return _instructionGkey;
	}

	@Override
	public void setInstructionGkey(Serializable inInstructionGkey)
	{
		_instructionGkey = Preconditions.checkNotNull(inInstructionGkey);
	}

	@Override
	@Nullable
	public IZupWorker getWorkerIfKnown()
	{
		return _worker;
	}

	@Override
	public IZupVisit getNextVisitMaybeNull()
	{
		IZupMove move = getMove();
		// Scans from the front and stops at the first visit equal to this one. For visits [A, B,
		// C], called on B it returns C and called on C it returns null. It also returns null when
		// this visit is not in the list.
		for (Iterator<IZupVisit> it = move.getVisits().iterator(); it.hasNext(); )
		{
			IZupVisit visit = it.next();
			if (equals(visit)) {
				if (it.hasNext()) {
					return it.next();
				}
				break;
			}
		}
		return null;
	}

	@Override
	public IZupVisit getPreviousVisitMaybeNull()
	{
		// Called only for its null check; the list is then read from _move directly.
		getMove();
		List<IZupVisit> visits = _move.getVisits();
		// Starts the cursor past the end and walks backward, so the last equal entry is the one
		// matched; for [A, B, C] called on B the result is A.
		for (ListIterator<IZupVisit> it = visits.listIterator(visits.size()); it.hasPrevious(); ) {
			IZupVisit visit = it.previous();
			if (equals(visit)) {
				if (it.hasPrevious()) {
					return it.previous();
				}
				break;
			}
		}
		return null;
	}

	@Override
	public IZupMove getMove()
	{
		Preconditions.checkState(_move != null, "visit has not been linked with a move");
		return _move;
	}

	@Override
	public void insertAfter(IZupVisit inOtherVisit)
	{
		final IZupMove move = getMove();
		final List<IZupVisit> visits = move.getVisitsForModification();
		// For visits [A, B, C], B.insertAfter(X) gives [A, B, X, C]: once next() has returned B,
		// ListIterator.add places X right after it.
		for (ListIterator<IZupVisit> it = visits.listIterator(); it.hasNext(); ) {
			IZupVisit visit = it.next();
			if (equals(visit)) {
				it.add(inOtherVisit);
				// Links the inserted visit to this move so that its own navigation and insertion
				// calls work.
				inOtherVisit.setZupMove(move);
				return;
			}
		}
		// Reached when the move's list does not contain this visit, for example when the visit was
		// linked by setZupMove but never added to the list.
		throw new IllegalStateException("insertAfter cannot find index for insertion");
	}

	@Override
	public void insertBefore(IZupVisit inOtherVisit)
	{
		final IZupMove move = getMove();
		final List<IZupVisit> visits = move.getVisitsForModification();
		for (ListIterator<IZupVisit> it = visits.listIterator(visits.size()); it.hasPrevious(); ) {
			IZupVisit visit = it.previous();
			if (equals(visit)) {
				// Once previous() has returned this visit, add places the new visit ahead of it,
				// so for [A, B, C], B.insertBefore(Y) gives [A, Y, B, C].
				it.add(inOtherVisit);
				inOtherVisit.setZupMove(move);
				return;
			}
		}
		throw new IllegalStateException("insertBefore cannot find index for insertion");
	}

	@Override
	public void setZupMove(@NotNull IZupMove inMove)
	{
		_move = Preconditions.checkNotNull(inMove);
	}

	@Override
	public void setZupWorker(@Nullable IZupWorker inWorker)
	{
		_worker = inWorker;
	}

	@Override
	public boolean isTransferTypeAllowed(@NotNull IZupTransferType inTransferType)
	{
		return _allowedTransferTypes.contains(inTransferType);
	}

	@Override
	public boolean isResourceGroupAllowed(@NotNull IZupResourceGroup inResourceGroup)
	{
		return _allowedResourceGroups.contains(inResourceGroup);
	}

	@Override
	public Iterable<IZupResourceGroup> getAllowedResourceGroups()
	{
		// Wrapped so that callers can iterate but cannot remove through the iterator; additions go
		// through addAllowedResourceGroup.
		return Iterables.unmodifiableIterable(_allowedResourceGroups);
	}

	@Override
	public IZupPeriod getPreferredPeriod()
	{
		return _preferredPeriod;
	}

	@Override
	public void setPreferredPeriod(IZupPeriod inPeriod)
	{
		_preferredPeriod = Preconditions.checkNotNull(inPeriod);
	}

	@Override
	public IZupTransferType getAssignedTransferType()
	{
		// Falls back to the first allowed transfer type until one is assigned. It therefore throws
		// IllegalStateException when no type is allowed and none is assigned.
		return _assignedTransferType == null ? getPreferredTransferType() : _assignedTransferType;
	}

	@Override
	public void setAssignedTransferType(IZupTransferType inTransferType)
	{
		_assignedTransferType = Preconditions.checkNotNull(inTransferType);
	}

	@Override
	public IZupResourceGroup getAssignedResourceGroup()
	{
		return _assignedResourceGroup;
	}

	@Override
	public void setAssignedResourceGroup(IZupResourceGroup inResourceGroup)
	{
		_assignedResourceGroup = Preconditions.checkNotNull(inResourceGroup);
	}

	@Override
	public IZupPeriod getAssignedPeriod()
	{
		return _assignedPeriod;
	}

	@Override
	public void setAssignedPeriod(IZupPeriod inPeriod)
	{
		_assignedPeriod = Preconditions.checkNotNull(inPeriod);
	}

	@Override
	public String toString()
	{
		return "BasicVisit{" +
				"_name='" + _name + '\'' +
				", _gkey=" + _gkey +
				", _zone=" + _zone +
				", _stackBlockGkey=" + _stackBlockGkey +
				", _ufvGkey=" + _ufvGkey +
				", _instructionGkey=" + _instructionGkey +
				", _visitDirection=" + _visitDirection +
				", _movePurpose=" + _movePurpose +
				", _cheKind=" + _cheKind +
				'}';
	}

	@Override
	public WaMovePurposeEnum getWaMovePurpose()
	{
		return _movePurpose;
	}

	@Override
	@NotNull
	public void setWaMovePurpose(WaMovePurposeEnum inWaMovePurpose)
	{
		Preconditions.checkNotNull(inWaMovePurpose);
		_movePurpose = inWaMovePurpose;
	}

	@Override
	public CheKindEnum getCheKind()
	{
		return _cheKind;
	}

	@Override
	@NotNull
	public void setCheKind(CheKindEnum inCheKindEnum)
	{
		Preconditions.checkNotNull(inCheKindEnum);
		_cheKind = inCheKindEnum;
	}

	@Override
	public VisitDirection getVisitDirection()
	{
		return _visitDirection;
	}

	@Override
	public void setVisitDirection(VisitDirection inVisitDirection)
	{
		Preconditions.checkNotNull(inVisitDirection);
		_visitDirection = inVisitDirection;
	}

	@Override
	public Iterable<IZupTransferType> getAllowedTransferTypes()
	{
		return Iterables.unmodifiableIterable(_allowedTransferTypes);
	}

	@Override
	public IZupTransferType getPreferredTransferType()
	{
		Preconditions.checkState(!_allowedTransferTypes.isEmpty(),"visit " + getNameKey() + " no transfer types are allowed");
		// Index 0 is the first type ever added, because addAllowedTransferType appends and never
		// reorders.
		return _allowedTransferTypes.get(0);
	}

	@Override
	public IZupResourceGroup getPreferredResourceGroup()
	{
		Preconditions.checkState(!_allowedResourceGroups.isEmpty(),"visit " + getNameKey() + " no resource groups are allowed");
		return _allowedResourceGroups.get(0);
	}

	@Override
	public void addAllowedTransferType(IZupTransferType inTransferType)
	{
		// The linear contains check keeps duplicates out, so adding the same type twice leaves the
		// order and the preferred choice unchanged.
		if (!_allowedTransferTypes.contains(inTransferType))
		{
			_allowedTransferTypes.add(inTransferType);
		}
	}

	@Override
	public void addAllowedResourceGroup(IZupResourceGroup inResourceGroup)
	{
		if (!_allowedResourceGroups.contains(inResourceGroup)) {
			_allowedResourceGroups.add(inResourceGroup);
		}
	}

	// ----------------------------------------------------------------------------
	//  INSTANCE DATA
	// ----------------------------------------------------------------------------

	private final Serializable _gkey;

	private final String _name;
	/**
	 * Kept in insertion order; element 0 is what getPreferredTransferType returns and what
	 * getAssignedTransferType falls back to.
	 */
	private final List<IZupTransferType> _allowedTransferTypes = new ArrayList<>(2);
	private final List<IZupResourceGroup> _allowedResourceGroups = new ArrayList<>(2);
	private IZupZone _zone;
	private Serializable _stackBlockGkey;
	private Serializable _ufvGkey;

	private Serializable _instructionGkey;

	/**
	 * Set only through setZupMove and null until then, which makes getMove and every method built
	 * on it throw IllegalStateException.
	 */
	private IZupMove _move;
	private IZupWorker _worker;

	private IZupPeriod _preferredPeriod;

	private IZupTransferType _assignedTransferType;
	private IZupResourceGroup _assignedResourceGroup;
	private IZupPeriod _assignedPeriod;
	private VisitDirection _visitDirection;
	private WaMovePurposeEnum _movePurpose;
	private CheKindEnum _cheKind;

}
