package com.talbero.optimization.rise;

import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.dv.DecisionVariableService;
import com.talbero.optimization.rise.objective.ObjectiveService;
import com.talbero.optimization.rise.problem.ProblemData;
import com.talbero.optimization.rise.problem.ProblemSetup;
import com.talbero.optimization.rise.soln.SolutionService;
import com.talbero.optimization.rise.tabu.TabuService;

/** Stand-in for the optimisation library's keys of the resources a shell holds in its root context: only what this module calls. */
public final class RiseResources {

    /** The shell itself. */
    public static final TypedKey<RiseShell> APP_SHELL = TypedKey.create("shell.appShell", RiseShell.class);
    /** The problem setup the shell was made with. */
    public static final TypedKey<ProblemSetup> PROBLEM_SETUP = TypedKey.create("shell.problemSetup", ProblemSetup.class);
    /** The problem data of the setup. */
    public static final TypedKey<ProblemData> PROBLEM_DATA = TypedKey.create("shell.problemData", ProblemData.class);
    /** The decision-variable service. */
    public static final TypedKey<DecisionVariableService> DV_SERVICE = TypedKey.create("shell.dvService", DecisionVariableService.class);
    /** The solution service. */
    public static final TypedKey<SolutionService> SOLN_SERVICE = TypedKey.create("shell.solnService", SolutionService.class);
    /** The objective service. */
    public static final TypedKey<ObjectiveService> OBJECTIVE_SERVICE = TypedKey.create("shell.objectiveService", ObjectiveService.class);
    /** The tabu service. */
    public static final TypedKey<TabuService> TABU_SERVICE = TypedKey.create("shell.tabuService", TabuService.class);

    private RiseResources() {
    }
}
