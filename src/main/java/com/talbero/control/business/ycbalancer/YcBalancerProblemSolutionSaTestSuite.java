/*
 * Checks that a balancer problem solver can be rebuilt from the database for a yard written
 * through the test harness. The rebuilt solver must resolve the three default components by name,
 * and its solve must return a status event.
 */
package com.talbero.control.business.ycbalancer;

import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.atoms.ControlProblemTypeEnum;
import com.talbero.framework.portal.UserContext;
import com.talbero.optimization.portal.solver.IProblemSolver;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.yard.testharness.YardModel;
import com.talbero.yard.testharness.YardModelFactory;

import org.junit.Assert;
import org.junit.Test;

public class YcBalancerProblemSolutionSaTestSuite extends BaseN4Test implements YcBalancerMixin {

  @Test
  public void testLoadProblemSolution() {
    // create a yard with one transtainer block
    YardModel yardModel = YardModelFactory.oneTranstainerBlock();
    harness().writeModel(yardModel);
    UserContext user = harness().getUserForYard();
    String problemName = ControlProblemTypeEnum.YC_BALANCER.getName();

    // rebuild the problem solver from the database.
    IProblemSolver solver = IProblemSolver
        .newBuilderFromDatabase(user, problemName)
        .buildProblemSolver();

    // assert names
    Assert.assertEquals("YcBalancerDefaultSolveStrategy", solver.getSolveStrategyName());
    Assert.assertEquals("YcBalancerDefaultDataProvider", solver.getDataProviderName());
    Assert.assertEquals("YcBalancerDefaultStatusHandler", solver.getSolveStatusHandlerName());

    // assert the program runs.
    ISolveStatusEvent e = solver.solve();
    // Only a non-null event is required, so a solve that reports failure still passes this test.
    Assert.assertNotNull(e);
  }

}
