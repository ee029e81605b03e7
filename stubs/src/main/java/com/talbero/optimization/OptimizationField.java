package com.talbero.optimization;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;

/** Stand-in for the optimisation library's entity field ids: the ones this module uses. */
public final class OptimizationField {

    /** The probtypeGkey field. */
    public static final MetafieldId PROBTYPE_GKEY = MetafieldIdFactory.valueOf("probtypeGkey");

    /** The probtypeId field. */
    public static final MetafieldId PROBTYPE_ID = MetafieldIdFactory.valueOf("probtypeId");

    /** The probtypeSystemProvided field. */
    public static final MetafieldId PROBTYPE_SYSTEM_PROVIDED = MetafieldIdFactory.valueOf("probtypeSystemProvided");

    /** The solutionProblemType field. */
    public static final MetafieldId SOLUTION_PROBLEM_TYPE = MetafieldIdFactory.valueOf("solutionProblemType");

    /** The solutionSolveStrategy field. */
    public static final MetafieldId SOLUTION_SOLVE_STRATEGY = MetafieldIdFactory.valueOf("solutionSolveStrategy");

    /** The solutionDataProvider field. */
    public static final MetafieldId SOLUTION_DATA_PROVIDER = MetafieldIdFactory.valueOf("solutionDataProvider");

    /** The solutionConfiguration field. */
    public static final MetafieldId SOLUTION_CONFIGURATION = MetafieldIdFactory.valueOf("solutionConfiguration");

    /** The solutionStatusHandler field. */
    public static final MetafieldId SOLUTION_STATUS_HANDLER = MetafieldIdFactory.valueOf("solutionStatusHandler");

    /** The solutionSystemProvided field. */
    public static final MetafieldId SOLUTION_SYSTEM_PROVIDED = MetafieldIdFactory.valueOf("solutionSystemProvided");

    /** The jobconfigId field. */
    public static final MetafieldId JOBCONFIG_ID = MetafieldIdFactory.valueOf("jobconfigId");

    /** The ptextExtension field (the extension of a problem type's extension mapping). */
    public static final MetafieldId PTEXT_EXTENSION = MetafieldIdFactory.valueOf("ptextExtension");

    private OptimizationField() {
    }
}
