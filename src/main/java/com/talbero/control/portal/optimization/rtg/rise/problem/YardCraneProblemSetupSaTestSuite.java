/*
 * Checks that a YardCraneProblemSetup survives a round trip through the compressed, encoded string
 * form of OptimizationUtils and can then load into a new RiseTestShell. Both tests run a search
 * first, so the objective taken from the shell's PROBLEM_SETUP resource has been through a search.
 * Each test passes when no step throws.
 */
package com.talbero.control.portal.optimization.rtg.rise.problem;

import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.portal.optimization.rtg.rise.YardCraneOptimizationMixin;
import com.talbero.optimization.business.OptimizationUtils;
import com.talbero.optimization.rise.RiseResources;
import com.talbero.optimization.rise.RiseTestShell;

import org.junit.Test;

public class YardCraneProblemSetupSaTestSuite extends BaseN4Test implements YardCraneOptimizationMixin {

    @Test
    public void testProblemSetupSerializationAndDeserialization() throws Exception {
        RtgModelBuilder builder = RtgModelFactory.createInboundMoves(2);
        RiseTestShell shell = createTestShell(builder);
        YardCraneProblemData problemData = (YardCraneProblemData) shell.getProblemData();
        // The search runs before serializing, so the objective being copied has been used and not
        // just built.
        runSearch(shell);

        // The new setup wraps the shell's problem data and objective, so the serialized string
        // covers both.
        YardCraneProblemSetup newSetupToSerialize = new YardCraneProblemSetup(problemData, ((YardCraneProblemSetup) shell.findResource(RiseResources.PROBLEM_SETUP)).getYardCraneObjective());
        String serializedProblemSetupString = OptimizationUtils.serializeToCompressedAndEncodedString(newSetupToSerialize);

        YardCraneProblemSetup deserializedProblemSetup = (YardCraneProblemSetup) OptimizationUtils.deserializeFromCompressedAndEncodedString(serializedProblemSetupString);

        RiseTestShell newShell = new RiseTestShell(deserializedProblemSetup);
        // loadProblem on the deserialized setup is the actual check: it must accept the restored
        // setup without throwing.
        newShell.loadProblem();
    }

    @Test
    public void testRealSerializationAndDeserializationOfProblemSetup() throws Exception {
        RtgModelBuilder builder = RtgModelFactory.createInboundMoves(2);
        RiseTestShell shell = createTestShell(builder);
        YardCraneProblemData problemData = (YardCraneProblemData) shell.getProblemData();
        runSearch(shell);

        // Same round trip as the test above: a setup around the searched shell's problem data and
        // objective is serialized, restored and loaded.
        YardCraneProblemSetup newSetupToSerialize = new YardCraneProblemSetup(problemData, ((YardCraneProblemSetup) shell.findResource(RiseResources.PROBLEM_SETUP)).getYardCraneObjective());
        String serializedProblemSetupString = OptimizationUtils.serializeToCompressedAndEncodedString(newSetupToSerialize);

        YardCraneProblemSetup deserializedProblemSetup = (YardCraneProblemSetup) OptimizationUtils.deserializeFromCompressedAndEncodedString(serializedProblemSetupString);

        RiseTestShell newShell = new RiseTestShell(deserializedProblemSetup);
        newShell.loadProblem();
    }

}
