package com.talbero.control.business.rtg.reader.singlewi;

import com.talbero.control.business.rtg.reader.RtgRehandleComponent;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.business.rtg.reader.context.IRtgDataProviderContext;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.yard.business.layout.IBlock;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Rehandle component for single work instructions. Rehandles are kept at their source position:
 * the end coordinate of each rehandle is set to its start coordinate.
 */
public class SingleWiRehandleComponent extends RtgRehandleComponent {

    /**
     * Prevent rehandles of ufv's that are on trucks.
     *
     * @return Ufv's that should be completely ignored when choosing rehandles.
     */
    @Override
    protected Set<UnitFacilityVisit> getIgnoredUfvs() {
        // A new set is built so additions do not go into the set returned by the superclass.
        Set<UnitFacilityVisit> ignoredUfs = new HashSet<>(super.getIgnoredUfvs());
        // The unchecked cast assumes the resource is a collection of UFVs. A null resource makes
        // addAll throw NullPointerException.
        ignoredUfs.addAll((Collection<UnitFacilityVisit>) findResource(IRtgDataProviderContext.UFVS_ON_TRUCKS));
        return ignoredUfs;
    }

    @Override
    protected boolean isRehandleInsteadOfPlannedMove(IRtgCandidateMove inTopMove, List<IRtgCandidateMove> inMovesBelow) {
        // inMovesBelow is not consulted: any top move whose state is not INCLUDED becomes a
        // rehandle.
        return inTopMove.getState() != IRtgCandidateMove.State.INCLUDED;
    }

    /**
     * No decking strategy runs and inBlock is unused. Every rehandle's end equals its start.
     */
    @Override
    protected void invokeRehandleDecker(IBlock inBlock, Collection<IRtgCandidateMove> inRehandles) {
        // keep each rehandle at its source position
        inRehandles.forEach(m -> m.setEndCoordinate(m.getStartCoordinate()));
    }
}
