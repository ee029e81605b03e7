/*
 * Holds the planning problem for one RTG lane: the pending moves, the cranes, precedence
 * constraints, disallowed crane-move pairs and named preferred sequences, plus a reference date
 * fixed at construction. Assignments are not kept in a list here. assignMove and setCurrentMove
 * create BasicRtgAssignment objects and link each to both its crane and its move, and
 * getRtgAssignments gathers them back crane by crane. setCurrentMove removes a move from the
 * pending list, so that move then shows up in getCurrentMoves rather than getMoves.
 */
package com.talbero.control.portal.optimization.rtg.model;

import com.google.common.base.Preconditions;
import com.talbero.control.portal.optimization.rtg.model.truck.ITruck;
import com.talbero.control.portal.optimization.rtg.model.truck.NoTruck;
import com.talbero.control.portal.optimization.rtg.rise.problem.PreferredSequence;
import com.talbero.framework.util.typedkey.HasTypedMap;
import com.talbero.framework.util.typedkey.TypedMap;
import com.talbero.yard.business.layout.IBlockGroup;
import com.talbero.yard.business.layout.ICoordinate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

/**
 * Implementation of {@link IRtgModel} backed by concrete class objects.
 * <p/>
 * This implementation supports specification of moves using any {@link IRtgMove}
 * implementation, and collects assignments on the associated {@link IRtgCrane} objects.
 */
public class BasicRtgModel implements IRtgModel, HasTypedMap, Serializable {
	protected final Date _refDate;
	protected final List<IRtgMove> _moves = new ArrayList<>();
	protected final List<IRtgCrane> _cranes = new ArrayList<>();
	protected final Map<Long, IRtgCrane> _craneMap = new HashMap<>();
	protected final PrecedenceModel<IRtgMove> _precedence = new PrecedenceModel<>();
	protected final TypedMap _properties = TypedMap.create();
	protected final IllegalAssignments<IRtgMove, IRtgCrane> _illegalAssignments = new IllegalAssignments<>();
	protected IBlockGroup _lane;
	protected final Map<String, PreferredSequence> _preferredSequences = new LinkedHashMap<>();

	public BasicRtgModel() {
		// Integer division drops the milliseconds, e.g. 12345 ms becomes 12000 ms.
		_refDate = new Date(System.currentTimeMillis() / 1000 * 1000); // truncated to whole seconds
	}

	@Override
	public List<IRtgMove> getMoves() {
		// Read-only view of the live list; it reflects later addMove calls and removals made by
		// setCurrentMove.
		return Collections.unmodifiableList(_moves);
	}

	@Override
	public void addMove(IRtgMove inMove) {
		_moves.add(Preconditions.checkNotNull(inMove));
	}

	@Override
	public IBlockGroup getRtgLane() {
		return _lane;
	}

	@Override
	public String getLaneName() {
		// Throws NullPointerException if setRtgLane has not been called yet.
		return _lane.getGroupName();
	}

	@Override
	public void setRtgLane(IBlockGroup inLane) {
		_lane = Preconditions.checkNotNull(inLane);
	}

	@Override
	public List<IRtgCrane> getCranes() {
		return _cranes;
	}

	@Override
	public IRtgCrane findCraneByName(String inName) {
		// Linear scan by name; an unknown name throws IllegalArgumentException rather than
		// returning null.
		return _cranes.stream().filter(c -> c.getCheName().equals(inName)).findFirst().orElseThrow(
				() -> new IllegalArgumentException("cannot find crane "+inName));
	}

	@Nullable
	@Override
	public IRtgCrane findCraneByGkey(Long inGkey) {
		// The gkey lookup map is rebuilt only when its size differs from the crane count, as it
		// does after addCrane appends a crane.
		if (_craneMap.size() != _cranes.size()) {
			_craneMap.clear();
			_cranes.stream().forEach(c -> {
				IRtgCrane crane = _craneMap.put(c.getCheGkey(), c);
			});
		}
		// Returns null for an unknown gkey.
		return _craneMap.get(inGkey);
	}

	@Override
	public void addCrane(IRtgCrane inCrane) {
		_cranes.add(inCrane);
	}

	public Set<ITruck> getTrucks() {
		// Collects the distinct trucks of the pending moves and leaves out the NoTruck
		// placeholder.
		return _moves.stream().map(IRtgMoveCommon::getTruck).filter(truck -> !(truck instanceof NoTruck)).collect(Collectors.toSet());
	}

	public void assignMove(IRtgCrane inCrane, IRtgMove inRtgMove) {
		// One slot for each queued assignment, plus one more when the crane is busy with a current
		// move; e.g. 2 queued plus a current move gives slot 3.
		int timeSlot = inCrane.getAssignments().size();
		if (inCrane.getCurrentAssignment() != null) {
			timeSlot++;
		}
		assignMove(inCrane, inRtgMove, timeSlot);
	}

	@Override
	public void assignMove(IRtgCrane inCrane, IRtgMove inRtgMove, int inTimeSlot) {
		// Sequence numbers follow the crane's queue length and start at 1, while setCurrentMove
		// uses 0.
		int nextSequence = inCrane.getAssignments().size() + 1;
		IRtgAssignment rtgAssignment = new BasicRtgAssignment(inCrane, inRtgMove, nextSequence, inTimeSlot);
		inCrane.addAssignment(rtgAssignment);
		// The move is linked back to its assignment so that it can reach its crane; no earlier
		// assignment is checked for here.
		inRtgMove.setAssignment(rtgAssignment);
	}

	@Override
	public void setCurrentMove(IRtgCrane inCrane, IRtgMove inMove) {
		// Both checks run before any state changes, so a failure leaves the crane and the move
		// untouched.
		Preconditions.checkState(inCrane.getCurrentAssignment() == null, "crane already has a current assignment");
		Preconditions.checkState(inMove.getAssignment() == null, "move has already been assigned");

		IRtgAssignment assignment = new BasicRtgAssignment(inCrane, inMove, 0, 0);
		inCrane.setCurrentAssignment(assignment);
		inMove.setAssignment(assignment);
		// The move leaves the pending list; getCurrentMoves finds it again through its crane.
		_moves.remove(inMove);
	}

	@Override
	public List<IRtgMove> getCurrentMoves() {
		// Cranes without a current assignment are skipped.
		return _cranes.stream().map(IRtgCrane::getCurrentAssignment).filter(Objects::nonNull).map(IRtgAssignment::getMove).collect(Collectors.toList());
	}

	@Override
	public List<IRtgAssignment> getRtgAssignments() {
		List<IRtgAssignment> assignments = new ArrayList<>();
		for (IRtgCrane crane : _cranes) {
			assignments.addAll(crane.getAssignments());
		}
		return assignments;
	}

	@Override
	public Date getReferenceDate() {
		return _refDate;
	}

	@Override
	public PrecedenceModel<IRtgMove> getPrecedenceModel() {
		return _precedence;
	}

	public TypedMap getTypedMap() {
		return _properties;
	}

	@Override
	public boolean isAnySingleCraneAbleToAccess(ICoordinate... inCoordinates) {
		for (IRtgCrane crane : _cranes) {
			// A crane qualifies only if it reaches every coordinate given. With no coordinates
			// allMatch is true, so the result is true whenever at least one crane exists.
			if (Arrays.stream(inCoordinates).allMatch(crane::isAccessible)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void addIllegalAssignment(IRtgMove inMove, IRtgCrane inCrane, String inReason) {
		_illegalAssignments.addIllegalAssignment(inMove, inCrane, inReason);
	}

	@Override
	public IllegalAssignments<IRtgMove, IRtgCrane> getIllegalAssignments() {
		return _illegalAssignments;
	}

	@Override
	public Map<String, PreferredSequence> getPreferredSequences() {
		return _preferredSequences;
	}

	@Override
	public void addPreferredSequence(PreferredSequence inSequence) {
		Preconditions.checkNotNull(inSequence);
		// Sequences must be added in index order, the first with index 0, the next with 1, and so
		// on; the LinkedHashMap keeps that insertion order when iterated.
		Preconditions.checkArgument(inSequence.getIndex() == _preferredSequences.size());
		_preferredSequences.put(inSequence.getName(), inSequence);
	}
}
