/*
 * Reads the solver's "job_action" integer vector after a solve and writes it to the log, pairing
 * each entry with the name of the move it belongs to. Entries are matched to moves by an offset
 * taken from the snapshot's "lJobs" scalar calculator, so the model passed in must be an
 * AhtProblemSnapshot that holds that calculator. The method only validates the vector and builds
 * the log line; it assigns nothing in the model.
 */
package com.talbero.control.portal.optimization.autoshuttle.calculators;

import com.talbero.control.portal.optimization.agv.calculators.IAhtSolutionCalculator;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.optimization.portal.api.ilog.ISnapshotCalculatorSetting;
import com.talbero.optimization.portal.solver.ilog.BasicIntScalarCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicIntVectorCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicSolutionCalculatorSetting;
import com.talbero.optimization.portal.solver.ilog.IlogSolutionDataTypeEnum;
import com.talbero.optimization.portal.solver.ilog.SnapshotCalculatorDataTypeEnum;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class JobActionAdvSolutionCalculator extends BasicIntVectorCalculator implements IAhtSolutionCalculator {
    public JobActionAdvSolutionCalculator() {
		super(SETTING.getCalculatorName());
	}

    public IlogSolutionDataTypeEnum getSolutionDataType() { return SETTING.getSolutionDataType(); }

	/* (non-Javadoc)
	 * @see com.talbero.control.portal.optimization.agv.calculators.IAhtSolutionCalculator#processSolution(com.talbero.control.portal.optimization.agv.model.IAhtModel, com.talbero.optimization.portal.solver.util.AssertionCollector)
	 */
	@Override
    public void processSolution(@NotNull IAhtModel inModel
			                  , @NotNull AssertionCollector inAssertionCollector ) {
		// The vector is checked against SETTING first, with findings going to the collector; the
		// outcome is not inspected here, so logging goes ahead either way.
		validateData(inAssertionCollector, SETTING);

		BasicIntScalarCalculator lJobsCalc =
				(BasicIntScalarCalculator)((AhtProblemSnapshot)inModel).findCalculator("lJobs");

		// This scalar is the offset between vector positions and move indices: with lJobs = 3,
		// entry i = 0 is reported against the move at index 3, entry 1 against index 4, and so on.
		int parkingPoolSize = lJobsCalc.getDataAsIntScalar();

		int[] data = getDataAsIntVector();


        StringBuilder message = new StringBuilder();
        message.append("Assigned "+SETTING.getCalculatorName()+": [");
        for (int i = 0; i < data.length; i++) {
            // A null move is printed with an empty name, but its value is still logged.
            IAhtMove move = inModel.getMoves().getByIndex(parkingPoolSize+i);
            message.append((move != null ? move.getNameKey() : "")+": "+data[i]+", ");
        }
        // A non-empty vector always leaves a trailing ", ", so its last comma becomes the closing
        // bracket: "[m1: 2, m2: 0, " turns into "[m1: 2, m2: 0] ". An empty vector has no comma
        // and simply gets "]" appended, giving "[]".
        if (message.lastIndexOf(",") > -1) {
            message.replace(message.lastIndexOf(","), message.lastIndexOf(",")+1, "]");
        } else {
            message.append("]");
        }

        // The message is built even when info logging is off; only the output is guarded.
        if (LOGGER.isInfoEnabled()) {
         LOGGER.info(message.toString());
        }
	}

	/* (non-Javadoc)
	 * @see com.talbero.control.portal.optimization.agv.calculators.IAhtSolutionCalculator#getCalculatorSetting()
	 */
	@Override
    public BasicSolutionCalculatorSetting getCalculatorSetting() { return SETTING; }

    /**
     * Shared by the constructor, validateData and getCalculatorSetting; as a static field it is
     * initialised when the class loads, before any constructor runs.
     */
    private static final BasicSolutionCalculatorSetting SETTING =
            new BasicSolutionCalculatorSetting( "job_action"
                                  , IlogSolutionDataTypeEnum.PARAM
                                  , SnapshotCalculatorDataTypeEnum.INT_VECTOR
                                  , ISnapshotCalculatorSetting.SnapshotCalculatorType.OUTPUT
                                  , 1
                                  , 1 );
    private static final Logger LOGGER = Logger.getLogger(JobActionAdvSolutionCalculator.class);
}
