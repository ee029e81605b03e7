/*
 * The test subclasses VesselCandidateMovesComponent to supply a mocked model, a default max PM of
 * 2, and a rule that treats every move as not yet scheduled. It feeds one vessel-load move under
 * pow key 1 through prioritizeAndExcludeMoves. It then captures the multimap the component passes
 * to model.addCandidateWis and compares it with the input.
 */
package com.talbero.control.business.htscheduler.reader;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.business.htscheduler.IHtSchedulerModel;
import com.talbero.control.portal.optimization.htscheduler.model.IHtCandidateMove;
import com.talbero.inventory.business.atoms.TwinWithEnum;

import java.util.Collections;

import org.easymock.Capture;
import org.easymock.EasyMock;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The vessel moves the AHT scheduler takes as candidates.
 */
public class VesselCandidateMovesComponentTest {

    /** A vessel pow with no occupancy status takes the default max PM, and its load is a candidate. */
    @Test
    public void powWithoutStatusKeepsItsLoad() {
        // Nice mocks return default values for any call that is not stubbed instead of failing, so
        // only the answers the component needs are stubbed.
        IHtCandidateMove load = EasyMock.createNiceMock(IHtCandidateMove.class);
        EasyMock.expect(load.getWiEffectiveMoveKind()).andStubReturn(WiMoveKindEnum.VeslLoad);
        EasyMock.expect(load.getWiTwinWith()).andStubReturn(TwinWithEnum.NONE);
        IHtSchedulerModel model = EasyMock.createNiceMock(IHtSchedulerModel.class);
        // Pow 1 is listed as a vessel pow, but nothing stubs an occupancy status for it, so the
        // component falls back to getDefaultMaxPmPerPow.
        EasyMock.expect(model.getVesselPowGkeys()).andStubReturn(Collections.singletonList(1L));
        Capture<Multimap<Long, IHtCandidateMove>> candidates = new Capture<>();
        // Calling the void method before replay records the expectation. After replay, the
        // component's call fills the capture.
        model.addCandidateWis(EasyMock.capture(candidates));
        EasyMock.replay(load, model);
        VesselCandidateMovesComponent component = new VesselCandidateMovesComponent() {
            @Override
            protected IHtSchedulerModel getModel() {
                return model;
            }

            @Override
            protected int getDefaultMaxPmPerPow() {
                return 2;
            }

            @Override
            public boolean isMoveNotYetScheduled(IHtCandidateMove inCandidateMove) {
                return true;
            }
        };
        Multimap<Long, IHtCandidateMove> moves = ArrayListMultimap.create();
        moves.put(1L, load);

        component.prioritizeAndExcludeMoves(moves);

        // The multimaps are compared by content: the single load under key 1 must come through
        // unchanged.
        assertEquals(moves, candidates.getValue());
    }
}
