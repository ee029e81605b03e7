package com.talbero.control.business;

import com.talbero.control.BaseControlTestCase;
import com.talbero.optimization.business.model.ProblemSolution;
import com.talbero.optimization.util.OptimizationTestUtils;

import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Checks that a cloned system-provided problem solution is treated as non-seeded and removed by
 * the cleanup.
 */
public class TestLoadingOfSystemSeededProblemSolutionsSaTestSuite extends BaseControlTestCase {

    public TestLoadingOfSystemSeededProblemSolutionsSaTestSuite(String inS) {
        super(inS);
        LOGGER.setLevel(Level.DEBUG);
    }

    /*
     * Tests the deletion of non-seeded system provided problem solution data: a cloned system solution is added,
     * found among the non-seeded ones, and deleted again, after which only seeded system solutions remain.
     */
    public void testDeleteOfNonSeededProblemSolutions() {
        // Loads the system solutions before the yard session is opened.
        OptimizationTestUtils.loadSystemProvidedProblemSolutions();
        startHibernateAtYard1111();

        // Load an existing SYSTEM problemSolution data item
        List<ProblemSolution> allSystemSolutions = OptimizationTestUtils.getSystemProvidedProblemSolutions();
        // Assumes at least one system-provided solution was loaded.
        ProblemSolution sysSolution = allSystemSolutions.get(0);

        // New problemSolution from sysSolution
        int numAllSystemSolutionsBeforeNewInsert = allSystemSolutions.size();
        ProblemSolution newProblemSolution = new ProblemSolution();
        newProblemSolution.setSolutionScopeLevel(sysSolution.getSolutionScopeLevel());
        newProblemSolution.setSolutionProblemType(sysSolution.getSolutionProblemType());
        // Copying the system-provided flag makes the clone count among the system-provided
        // solutions.
        newProblemSolution.setSolutionSystemProvided(sysSolution.getSolutionSystemProvided());
        newProblemSolution.setSolutionDataProvider(sysSolution.getSolutionDataProvider());
        newProblemSolution.setSolutionSolveStrategy(sysSolution.getSolutionSolveStrategy());
        newProblemSolution.setSolutionIsActive(sysSolution.getSolutionIsActive());
        // Set a different id to ensure the seeding service will see this as new
        newProblemSolution.setSolutionId(newProblemSolution.getSolutionProblemType().getProbtypeId() + "_");
        // It uniquely has a different description
        newProblemSolution.setSolutionDescription("CLONED : " + sysSolution.getSolutionDescription());
        // Save to same yard now that it is a "different" problemSolution:
        _hibernateApi.save(newProblemSolution);

        // Ending and reopening the session makes the following queries see the saved clone.
        endHibernate();
        startHibernateAtYard1111();

        allSystemSolutions = OptimizationTestUtils.getSystemProvidedProblemSolutions();
        // Now there should be more system provided solutions than before the insert:
        assertTrue(allSystemSolutions.size() > numAllSystemSolutionsBeforeNewInsert);

        // Seeded solutions are now fewer than all system provided ones:
        assertTrue(OptimizationTestUtils.getSeededSystemProvidedProblemSolutions().size() < allSystemSolutions.size());

        List<ProblemSolution> nonSeededSystemProvidedProblemSolutions = OptimizationTestUtils
                .getNonSeededSystemProvidedProblemSolutions();
        // Relies on ProblemSolution equality holding across sessions.
        assertTrue(nonSeededSystemProvidedProblemSolutions.contains(newProblemSolution));

        // Delete the non-seeded system provided solutions:
        OptimizationTestUtils.deleteNonSeededSystemProvidedProblemSolutions();
        endHibernate();
        // A fresh session so the checks read the state after the delete.
        startHibernateAtYard1111();

        // Only seeded system provided solutions should remain:
        assertTrue(OptimizationTestUtils.getNonSeededSystemProvidedProblemSolutions().isEmpty());
        // Every remaining system-provided solution must be seeded.
        assertTrue(OptimizationTestUtils.getSeededSystemProvidedProblemSolutions().size() == OptimizationTestUtils
                .getSystemProvidedProblemSolutions().size());

        endHibernate();
    }

    private static final Logger LOGGER = Logger.getLogger(TestLoadingOfSystemSeededProblemSolutionsSaTestSuite.class);
}
