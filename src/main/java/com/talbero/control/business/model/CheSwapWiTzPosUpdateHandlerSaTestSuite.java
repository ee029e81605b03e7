/*
 * Checks that the CHE swap handler gives up on bad work-instruction input. Each test builds a
 * CheSwap through createNewCheSwap, hands it to the handler with a from-list and a to-list of work
 * instructions, calls swapWiPositions, and expects the swap to end ABORTED with a note. Work
 * instructions are EasyMock nice mocks from getMockWi; each test records expectations on them and
 * calls replay before the handler sees them. The cases follow the data the handler reads, step by
 * step: an empty to-list, no previous instruction, a previous instruction with no to-position, a
 * position with no bin, and a bin whose level is 3.
 */
package com.talbero.control.business.model;

import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.business.atoms.CheSwapStatusEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.yard.business.model.YardSection;

import java.util.Collections;

import org.jetbrains.annotations.Nullable;
import org.junit.Test;

import static junit.framework.Assert.assertEquals;
import static junit.framework.Assert.assertNotNull;
import static junit.framework.Assert.assertNull;
import static org.easymock.EasyMock.createNiceMock;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.replay;

public class CheSwapWiTzPosUpdateHandlerSaTestSuite {

    @Test
    public void toCheWisEmpty() {
        CheSwap swap = createNewCheSwap();
        // The to-list is empty while the from-list holds one real, unmocked WorkInstruction, so
        // there is a from-side instruction with no to-side counterpart.
        CheSwapWiTzPosUpdateHandler handler = new CheSwapWiTzPosUpdateHandler(swap, Collections.singletonList(new WorkInstruction()),
                Collections.<WorkInstruction>emptyList());
        handler.swapWiPositions();
        assertEquals(CheSwapStatusEnum.ABORTED, swap.getCswStatus());
        assertNotNull(swap.getCswNote());
    }

    @Test
    public void prevWiNull() {
        WorkInstruction fromWi = getMockWi();
        WorkInstruction toWi = getMockWi();
        // Both mocks answer null for their previous instruction, and anyTimes lets the handler ask
        // as often as it needs without failing the mock.
        expect(fromWi.getPreviousWorkInstruction()).andReturn(null).anyTimes();
        expect(toWi.getPreviousWorkInstruction()).andReturn(null).anyTimes();
        CheSwap swap = createNewCheSwap();
        // replay ends recording mode; until it is called the mocks would record calls instead of
        // answering them.
        replay(fromWi, toWi);
        CheSwapWiTzPosUpdateHandler handler = new CheSwapWiTzPosUpdateHandler(swap, Collections.singletonList(fromWi),
                Collections.singletonList(toWi));
        handler.swapWiPositions();
        assertEquals(CheSwapStatusEnum.ABORTED, swap.getCswStatus());
        assertNotNull(swap.getCswNote());
    }

    @Test
    public void prevWiPosNull() {
        WorkInstruction fromWi = getMockWi();
        WorkInstruction toWi = getMockWi();

        WorkInstruction fromPrevWi = getMockWi();
        expect(fromWi.getPreviousWorkInstruction()).andReturn(fromPrevWi).anyTimes();
        // The from side's previous instruction exists but has no to-position, which is the
        // condition this case covers.
        expect(fromPrevWi.getWiToPosition()).andReturn(null).anyTimes();

        WorkInstruction toPrevWi = getMockWi();
        expect(toWi.getPreviousWorkInstruction()).andReturn(toWi).anyTimes();
        CheSwap swap = createNewCheSwap();
        replay(fromWi, toWi, fromPrevWi, toPrevWi);
        CheSwapWiTzPosUpdateHandler handler = new CheSwapWiTzPosUpdateHandler(swap, Collections.singletonList(fromWi),
                Collections.singletonList(toWi));
        handler.swapWiPositions();
        assertEquals(CheSwapStatusEnum.ABORTED, swap.getCswStatus());
        assertNotNull(swap.getCswNote());
    }

    @Test
    public void prevWiPosBinNull() {
        WorkInstruction fromWi = getMockWi();
        WorkInstruction toWi = getMockWi();

        // A bare LocPosition with no setPosBin call, so the bin stays at its default.
        LocPosition pos = new LocPosition();

        WorkInstruction fromPrevWi = getMockWi();
        expect(fromWi.getPreviousWorkInstruction()).andReturn(fromPrevWi).anyTimes();
        expect(fromPrevWi.getWiToPosition()).andReturn(pos).anyTimes();

        WorkInstruction toPrevWi = getMockWi();
        expect(toWi.getPreviousWorkInstruction()).andReturn(toWi).anyTimes();
        CheSwap swap = createNewCheSwap();
        replay(fromWi, toWi, fromPrevWi, toPrevWi);
        CheSwapWiTzPosUpdateHandler handler = new CheSwapWiTzPosUpdateHandler(swap, Collections.singletonList(fromWi),
                Collections.singletonList(toWi));
        handler.swapWiPositions();
        assertEquals(CheSwapStatusEnum.ABORTED, swap.getCswStatus());
        assertNotNull(swap.getCswNote());
    }

    @Test
    public void prevWiPosBinLevelNotYst() {
        WorkInstruction fromWi = getMockWi();
        WorkInstruction toWi = getMockWi();

        LocPosition pos = new LocPosition();
        // The anonymous YardSection overrides only getBinLevel to return 3, and both previous
        // instructions share this position, so the from and to sides see the same level.
        pos.setPosBin(new YardSection() {

            @Override
            public long getBinLevel() {
                return 3;
            }
        });

        WorkInstruction fromPrevWi = getMockWi();
        expect(fromWi.getPreviousWorkInstruction()).andReturn(fromPrevWi).anyTimes();
        expect(fromPrevWi.getWiToPosition()).andReturn(pos).anyTimes();

        WorkInstruction toPrevWi = getMockWi();
        expect(toWi.getPreviousWorkInstruction()).andReturn(toPrevWi).anyTimes();
        expect(toPrevWi.getWiToPosition()).andReturn(pos).anyTimes();
        CheSwap swap = createNewCheSwap();
        replay(fromWi, toWi, fromPrevWi, toPrevWi);
        CheSwapWiTzPosUpdateHandler handler = new CheSwapWiTzPosUpdateHandler(swap, Collections.singletonList(fromWi),
                Collections.singletonList(toWi));
        handler.swapWiPositions();
        assertEquals(CheSwapStatusEnum.ABORTED, swap.getCswStatus());
        assertNotNull(swap.getCswNote());
    }

    private static Che getMockChe() {
        return createNiceMock(Che.class);
    }

    private static WorkInstruction getMockWi() {
        // Nice mocks answer null, 0 or false for any call that was not recorded; describeWi is
        // stubbed with a fixed string so any description built from an instruction has text.
        WorkInstruction wi = createNiceMock(WorkInstruction.class);
        expect(wi.describeWi()).andReturn("WorkInstruction").anyTimes();
        return wi;
    }

    @SuppressWarnings("ConstantConditions")
    private static CheSwap createNewCheSwap() {

        Che fromChe = getMockChe();
        Che toChe = getMockChe();

        // The anonymous CheSwap overrides updateNote to store the note directly through
        // setCswNote, so the note the handler writes can be read back with getCswNote.
        CheSwap swap = new CheSwap() {
            @Override
            public void updateNote(@Nullable String inNote) {
                setCswNote(inNote);
            }

            @Override
            public String describeCheSwap() {
                return "Test CheSwap";
            }
        };
        swap.setCswFromChe(fromChe);
        swap.setCswToChe(toChe);


        // Checks the starting state of NEW with no note, so the ABORTED status and the note each
        // test asserts must come from the handler.
        assertEquals(CheSwapStatusEnum.NEW, swap.getCswStatus());
        assertNull(swap.getCswNote());

        return swap;
    }

}
