/*
 * Builds the terminal's tree of locations. Each bin registers itself in its parent's child map
 * when it is constructed, so creating a child with a parent is enough to attach it, and getBlock
 * climbs the parent links to the root. Kinds are Boolean attributes that findOrCreateBin copies
 * into a new child. The flag getters treat only Boolean.TRUE as set. Each bin keeps only its own
 * occupants, and getOccupants gathers those of the whole subtree into a fresh list.
 */
package com.talbero.control.simulation.automation.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A location of the simulated terminal: a block (a yard block, a transfer zone, a vessel bay) or a slot inside a
 * block. A slot is a child of its block. Kinds and properties of a bin are held in its attributes ("isVessel",
 * "isTz", "locIsGrounded", ...); a bin knows the things that occupy it.
 */
public class SimBin extends SimObject {

	/**
	 * Creates a bin without a parent, such as a block.
	 *
	 * @param inId the id of the bin
	 */
	public SimBin(@NotNull final String inId) {
		this(inId, null);
	}

	/**
	 * Creates a bin as a child of the given parent and registers it there.
	 *
	 * @param inId the id of the bin
	 * @param inParent the parent bin, or null for none
	 */
	public SimBin(@NotNull final String inId, @Nullable final SimBin inParent) {
		super(inId);
		_parent = inParent;
		if (inParent != null) {
			// Because of this registration, a second bin built with the same id under the same
			// parent replaces the first in the map, while the old bin still keeps its parent link.
			inParent._children.put(inId, this);
		}
	}

	/**
	 * @return the parent bin, or null for a bin without one
	 */
	@Nullable
	public SimBin getParent() {
		return _parent;
	}

	/**
	 * @return the child bins by id; the live map
	 */
	@NotNull
	public Map<String, SimBin> getChildren() {
		return _children;
	}

	/**
	 * @param inId the id of the child
	 * @return the child bin with that id, or null
	 */
	@Nullable
	public SimBin getChild(final String inId) {
		return _children.get(inId);
	}

	/**
	 * Returns the child bin with the id, creating it when absent. A new child starts with a copy of this bin's
	 * attributes.
	 *
	 * @param inId the id of the child
	 * @return the child bin
	 */
	@NotNull
	public SimBin findOrCreateBin(@NotNull final String inId) {
		SimBin bin = getChild(inId);
		if (bin == null) {
			bin = new SimBin(inId, this);
			// Attributes are copied only when the child is created, so a child that already exists
			// keeps its own attributes. Later changes on the parent reach no existing child.
			// putAll copies references, so values such as a bollard bin are shared, not
			// duplicated.
			bin.getAttributes().putAll(getAttributes());
		}
		return bin;
	}

	/**
	 * @return the block of this bin: the topmost bin above it, or this bin if it has no parent
	 */
	@NotNull
	public SimBin getBlock() {
		// The recursion stops at the bin without a parent; for a slot directly under a block it
		// takes a single step.
		return _parent == null ? this : _parent.getBlock();
	}

	/**
	 * @return a new collection of the things in this bin and in all bins below it
	 */
	@NotNull
	public Collection<SimPositionable> getOccupants() {
		// Starts from a copy of this bin's own list, then adds each child's subtree depth first in
		// creation order; changing the result changes no bin.
		final List<SimPositionable> occupants = new ArrayList<>(_occupants);
		for (SimBin child : _children.values()) {
			occupants.addAll(child.getOccupants());
		}
		return occupants;
	}

	/**
	 * @param inOccupant a thing that now is in this bin
	 */
	public void addOccupant(@NotNull final SimPositionable inOccupant) {
		// The occupants are a list, so adding the same occupant twice keeps two entries and
		// removeOccupant takes out only the first.
		_occupants.add(inOccupant);
	}

	/**
	 * @param inOccupant a thing that has left this bin
	 */
	public void removeOccupant(@NotNull final SimPositionable inOccupant) {
		_occupants.remove(inOccupant);
	}

	/**
	 * @return the transfer zone associations this bin takes part in; the live set
	 */
	@NotNull
	public Set<SimTransferZoneAssociation> getTransferZoneAssociations() {
		return _transferZoneAssociations;
	}

	/**
	 * @return the bin that serves as the bollard of this vessel bay ("vesselBayBollard")
	 */
	@Nullable
	public SimBin getVesselBayBollard() {
		return getAttribute("vesselBayBollard");
	}

	/**
	 * @return whether the bin is a vessel bay ("isVessel")
	 */
	public boolean isVessel() {
		return isFlagSet("isVessel");
	}

	/**
	 * @return whether the bin is a transfer zone ("isTz")
	 */
	public boolean isTZ() {
		return isFlagSet("isTz");
	}

	/**
	 * @return whether the bin is a transfer point ("isTp")
	 */
	public boolean isTP() {
		return isFlagSet("isTp");
	}

	/**
	 * @return whether the bin is a transfer point of a quay crane ("isQcTp")
	 */
	public boolean isQcTp() {
		return isFlagSet("isQcTp");
	}

	/**
	 * @return whether containers are set down on the ground here ("locIsGrounded")
	 */
	public boolean isGrounded() {
		return isFlagSet("locIsGrounded");
	}

	/**
	 * @return whether the bin has a rack ("locHasRack")
	 */
	public boolean hasRack() {
		return isFlagSet("locHasRack");
	}

	/**
	 * @return whether a transfer here is synchronous: the bin has neither a rack nor ground storage
	 */
	public boolean isSynchronousBin() {
		// A bin with neither flag set, including a bin with no attributes at all, counts as
		// synchronous.
		return !hasRack() && !isGrounded();
	}

	/**
	 * @return whether the bin belongs to an ASC block ("isAsc")
	 */
	public boolean isAsc() {
		return isFlagSet("isAsc");
	}

	/**
	 * @return whether the bin belongs to a CARMG block ("isCarmg")
	 */
	public boolean isCarmg() {
		return isFlagSet("isCarmg");
	}

	/**
	 * @return whether the bin belongs to a block of automatic rail mounted gantries, ASC or CARMG
	 */
	public boolean isAutomaticRMG() {
		return isAsc() || isCarmg();
	}

	private boolean isFlagSet(final String inKey) {
		// An absent attribute or a value that is not a Boolean counts as not set.
		return Boolean.TRUE.equals(getAttribute(inKey));
	}

	private final SimBin _parent;
	/**
	 * Insertion-ordered, so children are visited in the order they were created.
	 */
	private final Map<String, SimBin> _children = new LinkedHashMap<>();
	private final List<SimPositionable> _occupants = new ArrayList<>();
	private final Set<SimTransferZoneAssociation> _transferZoneAssociations = new HashSet<>();
}
