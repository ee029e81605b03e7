/*
 * Runs the shared ASC benchmark tests against the spreadsheet with 180 units in 10 bays.
 */
package com.talbero.control.portal.optimization.asc.benchmarks;

/**
 * Benchmark with 180 units in 10 bays.
 *
 */
public class AscBenchmark1Test extends BaseAscBenchmarkTestCase {


    private static final String FILEPATH = "testdata/ascdata/id/benchmarks/benchmark1 - 180 units 10 bays.xlsx";


    public AscBenchmark1Test(String inS) throws Exception {
        super(inS);
        // Runs setUp while constructing, so the block is loaded unless it is already stored.
        setUp();
    }

    @Override
    protected String getBenchmarkFilepath() {
        return FILEPATH;
    }
}
