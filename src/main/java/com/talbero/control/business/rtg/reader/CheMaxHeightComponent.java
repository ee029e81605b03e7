/*
 * Indexes included candidate moves by the stowage bin where they start and end, computes the stack
 * height in millimetres at pickup and at drop, and stores the results on each move under two typed
 * keys. It then compares the larger of the two heights with each crane's maximum height, which is
 * stored in centimetres, and records an illegal assignment when the move's height is greater.
 * doRun's order matters: the indexes must exist before the heights are computed, the end height
 * subtracts moves found in the start index, and the illegal-assignment check reads the stored
 * values.
 */
package com.talbero.control.business.rtg.reader;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.business.rtg.reader.context.IRtgDataProviderContext;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.control.portal.optimization.rtg.model.IllegalAssignments;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.yard.business.layout.ICoordinate;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.log4j.Level;

/**
 * CheMaxHeightComponent calculates the stack heights at the start and end of each included candidate move
 * and marks a move as illegal for a crane when the move's height exceeds the crane's maximum height.
 */
public class CheMaxHeightComponent extends AbstractRtgDataProviderComponent {

	public static final TypedKey<Long> START_HEIGHT_MM = TypedKey.longKey("CheMaxHeightComponent.START_HEIGHT_MM");
	public static final TypedKey<Long> END_HEIGHT_MM = TypedKey.longKey("CheMaxHeightComponent.END_HEIGHT_MM");

	protected IllegalAssignments<IRtgCandidateMove, IRtgCrane> _illegalAssignments;

	/**
	 * Keyed by bin gkey; a move whose coordinate is not a stowage block is not indexed and gets no
	 * height value.
	 */
	protected Multimap<Long,IRtgCandidateMove> _startsInStack = HashMultimap.create();
	protected Multimap<Long,IRtgCandidateMove> _endsInStack = HashMultimap.create();

	@Override
	protected void doRun() {
		_illegalAssignments = (IllegalAssignments)findResource(IRtgDataProviderContext.ILLEGAL_ASSIGNMENTS);
		indexMoves();
		calculateStartHeight();
		calculateEndHeight();
		findIllegalAssignments();
	}

	protected void indexMoves() {
		for(IRtgCandidateMove m : getCandidateMoves(IRtgCandidateMove.State.INCLUDED)) {
			ICoordinate start = m.getStartCoordinate();
			if (start.isStowageBlock()) {
				_startsInStack.put(start.getBinGkey(), m);
			}
			ICoordinate end = m.getEndCoordinate();
			if (end.isStowageBlock()) {
				_endsInStack.put(end.getBinGkey(), m);
			}
		}
	}

	/**
	 * Sums the units below the move's first tier and adds the moving unit. Example: two 2591 mm
	 * units at tiers 0 and 1, with a 2896 mm unit taken from tier 2, give 5182 + 2896 = 8078.
	 */
	protected void calculateStartHeight() {
		for (IRtgCandidateMove m: _startsInStack.values()) {
			ICoordinate startCoord = m.getStartCoordinate();
			List<UnitFacilityVisit> inventory = _context.getInventoryInStack(startCoord.getBinGkey());
			long inventoryHeight = sumEquipHeightBelowTier(inventory, startCoord.getFirstTierIndex());
			long moveHeight = getEquipHeightMm(m.getUfv());
			long total = (inventoryHeight + moveHeight);
			m.putValue(START_HEIGHT_MM, total);
		}
	}

	/**
	 * The base is the whole stack, plus units already moving into it, minus included moves leaving
	 * it. Each arriving move adds only its own unit to that base, not the other arrivals. Example:
	 * 3×2591 inventory = 7773, minus one 2591 leaving = 5182, plus a 2896 arrival = 8078.
	 */
	protected void calculateEndHeight() {
		for (Map.Entry<Long, Collection<IRtgCandidateMove>> e : _endsInStack.asMap().entrySet()) {
			Long stackGkey = e.getKey();
			long leavingHeight = sumEquipHeight(_startsInStack.get(stackGkey).stream());
			long inventoryHeight = _context.getInventoryInStack(stackGkey).stream().mapToLong(this::getEquipHeightMm).sum();
			long currentMoves = sumEquipHeight(getCurrentMoves().stream().filter((m)->stackGkey.equals(m.getEndCoordinate().getBinGkey())));
			long baseHeight = inventoryHeight + currentMoves - leavingHeight;
			// iterate thru all end moves in current stack and set their end height
			for (IRtgCandidateMove m : e.getValue()) {
				long endHeight = baseHeight + getEquipHeightMm(m.getUfv());
				m.putValue(END_HEIGHT_MM, endHeight);
			}
		}
	}

	/**
	 * Cranes with no maximum height are skipped. 1500 cm becomes 15000 mm; a move exactly equal to
	 * the limit stays legal because the comparison is strict.
	 */
	protected void findIllegalAssignments() {
		for(IRtgCrane c : getRtgModel().getCranes()) {
			Optional<Long> craneHeightCm = c.findResourceOptional(IRtgCrane.CHE_MAX_HEIGHT_CENTIMETERS);
			if (craneHeightCm.isPresent()) {
				long craneHeightMm = craneHeightCm.get() * 10L;
				for (IRtgCandidateMove m : getCandidateMoves(IRtgCandidateMove.State.INCLUDED)) {
					long moveHeight = getHeightForMove(m);
					if (moveHeight > craneHeightMm) {
						m.addAuditMessage(Level.DEBUG, "moveHeight(mm)="+moveHeight+" exceeds max crane height for "+c);
						_illegalAssignments.addIllegalAssignment(m, c, "MOVE_EXCEEDS_CHE_HEIGHT");
					}
				}
			}
		}
	}

	/**
	 * Uses whichever height keys are present; a move with neither gets 0, so it can never exceed a
	 * crane.
	 */
	protected long getHeightForMove(IRtgCandidateMove inMove) {
		return Stream.of(START_HEIGHT_MM, END_HEIGHT_MM).map(inMove::findResourceOptional).filter(Optional::isPresent).mapToLong(Optional::get).max()
			.orElse(0L);
	}

	protected long sumEquipHeightBelowTier(List<UnitFacilityVisit> inInventory, int inTier){
		return inInventory.stream().filter((ufv)-> getTierFromLocPosition(ufv) < inTier).mapToLong(this::getEquipHeightMm).sum();
	}

	protected long sumEquipHeight(Stream<IRtgCandidateMove> inMoves){
		return inMoves.map(IRtgCandidateMove::getUfv).mapToLong(this::getEquipHeightMm).sum();
	}

	protected long getEquipHeightMm(UnitFacilityVisit inUfv) {
		return inUfv.getUfvUnit().getUnitEquipment().getEqHeightMm();
	}

}
