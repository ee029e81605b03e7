package com.talbero.control.business.rtg.reader;

import com.google.common.collect.Iterables;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.layout.ICoordinate;
import com.talbero.yard.business.model.YardStack;

import org.jetbrains.annotations.Nullable;

/**
 * Stores a section name on every accepted candidate and current move, and on each crane from its
 * last known position.
 */
public class RtgSectionNameComponent extends AbstractRtgDataProviderComponent {
	@Override
	protected void doRun() {
		// Candidates in any state other than ACCEPTED are skipped and get no SECTION_NAME.
		Iterable<IRtgCandidateMove> moves = Iterables
				.concat(getCandidateMoves(IRtgCandidateMove.State.ACCEPTED), getCurrentMoves());
		moves.forEach(this::setSectionNameForMove);
		getRtgModel().getCranes().forEach(this::setSectionNameForCrane);
	}

	/**
	 * Resolves section name from a given {@link IRtgCrane#getLastKnownPosition()}
	 * @param inCrane
	 */
	protected void setSectionNameForCrane(IRtgCrane inCrane) {
		ICoordinate coord = inCrane.getLastKnownPosition();
		// A null position or a gkey that resolves to no bin leaves the crane value unset instead
		// of writing null.
		AbstractBin bin = coord == null ? null : getEntity(AbstractBin.class, coord.getBinGkey());
		if (bin != null) {
			inCrane.putValue(IRtgCrane.LAST_SECTION_NAME, getSectionNameFromBin(bin));
		}
	}

	/**
	 * Resolves section name from the coordinate given by {@link #getMoveSectionCoordinate(IRtgCandidateMove)}
	 * @param inMove
	 */
	protected void setSectionNameForMove(IRtgCandidateMove inMove) {
		ICoordinate coord = getMoveSectionCoordinate(inMove);
		AbstractBin bin = coord == null ? null : getEntity(AbstractBin.class, coord.getBinGkey());
		if (bin != null) {
			inMove.getMove().putValue(IRtgMove.SECTION_NAME, getSectionNameFromBin(bin));
		}
	}

	/**
	 * Returns section name from the given {@link AbstractBin}
	 * @param inBin bin to resolve section name from
	 * @return null if bin is null, otherwise section name is resolved. If inBin is instanceOf {@link YardStack}
	 * then parent bin name is returned, as equivalent section name. Otherwise we fall back to bin name.
	 */
	protected String getSectionNameFromBin(@Nullable AbstractBin inBin) {
		if (inBin != null) {
			// A stack is named by its parent bin. In the test, a YardStack whose parent is named
			// "A1001" yields "A1001".
			return AbstractBin.isBinInstanceOf(inBin, YardStack.class)
					? inBin.getAbnParentBin().getAbnName()
					: inBin.getAbnName();
		}
		return null;
	}

	/**
	 * Calculates the coordinate from which the section name is resolved. To be overridden if necessary.
	 * @param inMove move which to calculate name from.
	 * @return by default, move @ stowage block coordinate is used
	 */
	protected ICoordinate getMoveSectionCoordinate(IRtgCandidateMove inMove) {
		// Overriding this changes which coordinate both lookups in setSectionNameForMove use.
		return inMove.getStowageBlockCoordinate();
	}

}
