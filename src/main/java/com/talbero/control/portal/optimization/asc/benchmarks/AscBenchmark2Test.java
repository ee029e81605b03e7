/*
 * Runs the shared ASC benchmark tests against the spreadsheet with 180 units in 20 bays.
 */
package com.talbero.control.portal.optimization.asc.benchmarks;

/**
 * Benchmark with 180 units in 20 bays.
 *
 */
public class AscBenchmark2Test extends BaseAscBenchmarkTestCase {


    private static final String FILEPATH = "testdata/ascdata/id/benchmarks/benchmark2 - 180 units 20 bays.xlsx";


    public AscBenchmark2Test(String inS) throws Exception {
        super(inS);
        // Runs setUp while constructing, so the block is loaded unless it is already stored.
        setUp();
    }

    @Override
    protected String getBenchmarkFilepath() {
        return FILEPATH;
    }
}
