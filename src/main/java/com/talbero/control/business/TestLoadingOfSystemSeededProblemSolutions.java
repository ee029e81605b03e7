package com.talbero.control.business;

import com.talbero.control.BaseControlTestCase;
import com.talbero.optimization.business.model.ProblemSolution;
import com.talbero.optimization.util.OptimizationTestUtils;

import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Checks that solutions added after seeding count as system-provided but not as seeded, and that
 * deleting the non-seeded ones brings the system-provided set back to the seeded set.
 */
public class TestLoadingOfSystemSeededProblemSolutions extends BaseControlTestCase {

    public TestLoadingOfSystemSeededProblemSolutions(String inS) {
        super(inS);
        LOGGER.setLevel(Level.DEBUG);
    }

    public void testDeleteOfNonSeededProblemSolutions(){
        startHibernateAtYard1111();

        List<ProblemSolution> allSystemSolutions = OptimizationTestUtils.getSystemProvidedProblemSolutions();
        // Needs at least one system-provided solution already loaded; get(0) throws on an empty
        // list.
        ProblemSolution sysSolution = allSystemSolutions.get(0);
        int numAllSystemSolutionsBeforeNewInsert = allSystemSolutions.size();
        ProblemSolution newProblemSolution = new ProblemSolution();
        newProblemSolution.setSolutionScopeLevel(sysSolution.getSolutionScopeLevel());
        newProblemSolution.setSolutionProblemType(sysSolution.getSolutionProblemType());
        // Copying the system-provided flag is what puts the new record into the system-provided
        // list checked below.
        newProblemSolution.setSolutionSystemProvided(sysSolution.getSolutionSystemProvided());
        newProblemSolution.setSolutionDataProvider(sysSolution.getSolutionDataProvider());
        newProblemSolution.setSolutionSolveStrategy(sysSolution.getSolutionSolveStrategy());
        newProblemSolution.setSolutionIsActive(sysSolution.getSolutionIsActive());
        _hibernateApi.save(newProblemSolution);

        // Restarting the session makes the following queries read the saved record back from a
        // fresh session.
        endHibernate();
        startHibernateAtYard1111();

        // Now let's verify that our new problem solution record is included in the list of all system provided solutions
        allSystemSolutions = OptimizationTestUtils.getSystemProvidedProblemSolutions();
        assertTrue(allSystemSolutions.size() > numAllSystemSolutionsBeforeNewInsert);

        // Now let's assert that a subset of all system solutions is the solutions that were seeded.
        assertTrue(OptimizationTestUtils.getSeededSystemProvidedProblemSolutions().size() < allSystemSolutions.size());

        List<ProblemSolution> nonSeededSystemProvidedProblemSolutions = OptimizationTestUtils.getNonSeededSystemProvidedProblemSolutions();
        assertTrue(nonSeededSystemProvidedProblemSolutions.contains(newProblemSolution));

        // Now let's delete the non-seeded system provided problem solutions and assert it.
        OptimizationTestUtils.deleteNonSeededSystemProvidedProblemSolutions();

        // Restart so the deletion is what the next queries see.
        endHibernate();
        startHibernateAtYard1111();

        assertTrue(OptimizationTestUtils.getNonSeededSystemProvidedProblemSolutions().isEmpty());
        // The all system solutions should be the same as what we seeded.
        assertTrue(OptimizationTestUtils.getSeededSystemProvidedProblemSolutions().size() == OptimizationTestUtils.getSystemProvidedProblemSolutions().size());
        endHibernate();
    }

    private static final Logger LOGGER = Logger.getLogger(TestLoadingOfSystemSeededProblemSolutions.class);
}
