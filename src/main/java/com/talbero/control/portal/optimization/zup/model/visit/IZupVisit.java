/*
 * Declares the contract for a visit in a move: read access to its identifiers, zone and solver
 * choices, navigation to neighbouring visits, in-place insertion into the move, and setters for
 * building it. Three shared Guava predicates test a visit's direction by delegating to isEntry,
 * isExit and isIntraZone.
 */
package com.talbero.control.portal.optimization.zup.model.visit;

import com.google.common.base.Predicate;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.control.portal.optimization.IIndexableObject;
import com.talbero.control.portal.optimization.zup.model.move.IZupMove;
import com.talbero.control.portal.optimization.zup.model.period.IZupPeriod;
import com.talbero.control.portal.optimization.zup.model.waypoint.IZupZone;
import com.talbero.control.portal.optimization.zup.model.worker.IZupResourceGroup;
import com.talbero.control.portal.optimization.zup.model.worker.IZupWorker;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IZupVisit extends IIndexableObject
{
	/*
	 * Predicates
	 */

	final static Predicate<IZupVisit> ENTRY_PREDICATE = new Predicate<IZupVisit>()
	{
		// The anonymous class holds no state, so one shared instance can be reused across calls.
		@Override
		public boolean apply(IZupVisit inVisit)
		{
			return inVisit.isEntry();
		}
	};

	final static Predicate<IZupVisit> EXIT_PREDICATE = new Predicate<IZupVisit>()
	{
		@Override
		public boolean apply(IZupVisit inVisit)
		{
			return inVisit.isExit();
		}
	};

	final static Predicate<IZupVisit> INTRAZONE_PREDICATE = new Predicate<IZupVisit>()
	{
		@Override
		public boolean apply(IZupVisit inVisit)
		{
			return inVisit.isIntraZone();
		}
	};

	// Accessors
	@NotNull
	IZupZone getZone();

	@Nullable
	Serializable getStackBlockGkey();

	@NotNull
	Serializable getUfvGkey();


	@NotNull
	Serializable getInstructionGkey();

	WaMovePurposeEnum getWaMovePurpose();

	CheKindEnum getCheKind();

	VisitDirection getVisitDirection();

	@Nullable IZupWorker getWorkerIfKnown();

	boolean isTransferTypeAllowed(@NotNull IZupTransferType inTransferType);

	Iterable<IZupTransferType> getAllowedTransferTypes();

	boolean isResourceGroupAllowed(@NotNull IZupResourceGroup inResourceGroup);

	Iterable<IZupResourceGroup> getAllowedResourceGroups();

	IZupPeriod getPreferredPeriod();

	/**
	 * In BasicZupVisit this is the first allowed type, so addAllowedTransferType must have run at
	 * least once before it is called.
	 */
	IZupTransferType getPreferredTransferType();

	IZupResourceGroup getPreferredResourceGroup();

	IZupTransferType getAssignedTransferType();

	IZupResourceGroup getAssignedResourceGroup();

	IZupPeriod getAssignedPeriod();

	boolean isEntry();

	boolean isExit();

	boolean isIntraZone();


	/**
	 * In BasicZupVisit this returns null when this visit is last in its move's list or is not
	 * found there.
	 */
	@Nullable IZupVisit getNextVisitMaybeNull();

	@Nullable IZupVisit getPreviousVisitMaybeNull();

	/**
	 * In BasicZupVisit this throws IllegalStateException until setZupMove has been called, and
	 * every navigation and insertion method depends on it.
	 */
	IZupMove getMove();

	/**
	 * Inserts directly after this visit in the owning move's list and links the other visit to
	 * that move; this visit must already be in the list.
	 */
	void insertAfter(IZupVisit inOtherVisit);

	void insertBefore(IZupVisit inOtherVisit);


	// Mutators

	void setZone(IZupZone inZone);

	void setStackBlockGkey(@NotNull Serializable inStackBlockGkey);

	void setUfvGkey(Serializable inUfvGkey);

	@NotNull void setWaMovePurpose(WaMovePurposeEnum inWaMovePurpose);

	@NotNull void setCheKind(CheKindEnum inCheKindEnum);

	void setVisitDirection(VisitDirection inVisitDirection);

	void setAssignedTransferType(IZupTransferType inTransferType);

	void setAssignedResourceGroup(IZupResourceGroup inResourceGroup);

	void setPreferredPeriod(IZupPeriod inPeriod);

	void setAssignedPeriod(IZupPeriod inPeriod);


	void setInstructionGkey(@NotNull Serializable inInstructionGkey);

	/**
	 * Links the visit to its move without adding it to the move's visit list; that list is filled
	 * through the move's getVisitsForModification or the insert methods.
	 */
	void setZupMove(@NotNull IZupMove inMove);

	void setZupWorker(@Nullable IZupWorker inWorker);

	void addAllowedTransferType(IZupTransferType inTransferType);

	void addAllowedResourceGroup(IZupResourceGroup inResourceGroup);

}
