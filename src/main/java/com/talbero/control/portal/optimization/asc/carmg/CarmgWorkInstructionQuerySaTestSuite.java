/*
 * Reruns the inherited ascid work instruction query tests against carmg. Every hook the base uses
 * for config, for running the scheduler and for reading models and snapshots is overridden to
 * delegate to its carmg counterpart. The data path map is rebuilt so that the named tests load
 * carmg spreadsheets.
 */
package com.talbero.control.portal.optimization.asc.carmg;

import com.talbero.control.portal.optimization.asc.AscSchedulerSolveContext;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.portal.optimization.asc.config.IAscConfigurationProvider;
import com.talbero.control.portal.optimization.asc.id.AscidWorkInstructionQuerySaTestSuite;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.IAscProblemSnapshot;

import java.io.Serializable;
import java.util.HashMap;

import org.jetbrains.annotations.NotNull;

public class CarmgWorkInstructionQuerySaTestSuite extends AscidWorkInstructionQuerySaTestSuite {

	public CarmgWorkInstructionQuerySaTestSuite(String inS) {
		super(inS);
	}

	@Override
	protected AscTestConfigurationProvider getAscidConfigProvider() {
		// Other methods that call getAscidConfigProvider, including the one-argument snapshot read
		// below, get the carmg provider through this override.
		return super.getCarmgConfigProvider();
	}

	@NotNull
	@Override
	public AscSchedulerTestResults runAscidScheduler(Serializable inBlockGkey) throws Exception {
		// Each scheduler and reader override calls the carmg method of the same shape directly
		// through super.
		return super.runCarmgScheduler(inBlockGkey);
	}

	@NotNull
	@Override
	public AscSchedulerTestResults runAscidScheduler(Serializable inBlockGkey, IAscConfigurationProvider inConfigProvider) throws Exception {
		return super.runCarmgScheduler(inBlockGkey, inConfigProvider);
	}

	@NotNull
	@Override
	public AscSchedulerTestResults runAscidSchedulerWithSolveContext(AscSchedulerSolveContext inSolveContext) throws Exception {
		return super.runCarmgSchedulerWithSolveContext(inSolveContext);
	}

	@Override
	public IAscModel readAscidModelFromDatabase(Serializable inBlockGkey) throws Exception {
		return super.readCarmgModelFromDatabase(inBlockGkey);
	}

	@Override
	public IAscModel readAscidModelFromDatabase(Serializable inBlockGkey, IAscConfigurationProvider inConfigProvider) throws Exception {
		return super.readCarmgModelFromDatabase(inBlockGkey, inConfigProvider);
	}

	@Override
	public IAscProblemSnapshot readAscidSnapshotFromDatabase(Serializable inBlockGkey) throws Exception {
		// The config comes from getAscidConfigProvider, which this class overrides, so the
		// one-argument snapshot read uses the carmg config too.
		return super.readCarmgSnapshotFromDatabase(inBlockGkey, getAscidConfigProvider());
	}

	@Override
	public IAscProblemSnapshot readAscidSnapshotFromDatabase(Serializable inBlockGkey, IAscConfigurationProvider inConfigProvider) throws Exception {
		return super.readCarmgSnapshotFromDatabase(inBlockGkey, inConfigProvider);
	}

	@Override
	protected void createDataPathMap() {
		// Maps test method names to spreadsheet paths. The map is replaced, not merged, so only
		// these four names have entries. Three tests share the basedata file, and only the
		// planned-into-current-location test uses the stowage file.
		_dataPathMap = new HashMap<String, String>();
		_dataPathMap.put("testWiPlannedIntoCurrentUfvLocation", "testdata/ascdata/carmg/singleTestCases/DataProviderWiFilteringSaTestSuite.stowageYardStackSame.xlsx");
		_dataPathMap.put("testWiWithinInactiveWQ", "testdata/ascdata/carmg/singleTestCases/DataProviderWiFilteringSaTestSuite.basedata.xlsx");
		_dataPathMap.put("testFilteringSuspendedWi", "testdata/ascdata/carmg/singleTestCases/DataProviderWiFilteringSaTestSuite.basedata.xlsx");
		_dataPathMap.put("testFilteringBypassedWi", "testdata/ascdata/carmg/singleTestCases/DataProviderWiFilteringSaTestSuite.basedata.xlsx");
	}
}
