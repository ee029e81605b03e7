/*
 * Checks the CHE fact's weight check using a plain RTG with a 40000 kg limit and a nice mock work
 * instruction, which answers every call with a default value.
 */
package com.talbero.control.business;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.portal.IWorkInstructionFact;

import org.easymock.EasyMock;
import org.junit.Test;

import static org.junit.Assert.assertTrue;

/**
 * The weight check of the CHE fact that the dispatch validators hand to the dispatch rules.
 */
public class CheFactTest {

    /** A unit without a gross weight does not block a CHE with a weight limit: missing data never blocks a job. */
    @Test
    public void unitWithoutWeightIsWithinLimit() {
        Che rtg = new Che();
        rtg.setCheKindEnum(CheKindEnum.RTG);
        rtg.setCheMaximumWeightInKg(40000.0);
        IWorkInstructionFact wi = EasyMock.createNiceMock(IWorkInstructionFact.class);
        EasyMock.replay(wi);

        // Passing null as the second argument is the case under test: the check must return true
        // rather than fail.
        assertTrue(new CheFact(rtg).isWeightWithinLimit(wi, null));
    }
}
