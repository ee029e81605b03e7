package com.talbero.control.business.rtg;

import com.talbero.control.ControlConfig;
import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.framework.configuration.CodedConfig;
import com.talbero.framework.configuration.Config;
import com.talbero.framework.configuration.ConfigProvider;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.context.BeanFactoryKeyEnum;
import com.talbero.optimization.portal.solver.IProblemSolver;

import org.easymock.EasyMock;

/**
 * Builds a BaseRtgSequencerSimpleSolveStrategy wired with mocks for unit tests that have no
 * running solver.
 */
public interface RtgSequencerSimpleSolveStrategyMixin {

  /**
   * Create a mocked-up instance of BaseRtgSequencerSimpleSolveStrategy suitable for unit tests.
   *
   * @param inModel The model to be used
   * @return a mocked-up instance of BaseRtgSequencerSimpleSolveStrategy
   */
  default BaseRtgSequencerSimpleSolveStrategy createMockedSimpleSolveStrategy(IRtgModel inModel) {
    // ARRIVAL_TIME is the sort strategy the mocked config returns when none is given.
    return createMockedSimpleSolveStrategy(inModel, "ARRIVAL_TIME");
  }

  /**
   * Create a mocked-up instance of BaseRtgSequencerSimpleSolveStrategy suitable for unit tests.
   *
   * @param inModel The model to be used
   * @param inSortStrategy The sort strategy returned by the mocked config provider
   * @return a mocked-up instance of BaseRtgSequencerSimpleSolveStrategy
   */
  default BaseRtgSequencerSimpleSolveStrategy createMockedSimpleSolveStrategy(IRtgModel inModel, String inSortStrategy) {
    BaseRtgSequencerSimpleSolveStrategy strategy = new BaseRtgSequencerSimpleSolveStrategy();

    /**
     * Mock out the problem solver
     */
    IProblemSolver mockProblemSolver = EasyMock.createNiceMock(IProblemSolver.class);
    // A nice mock returns default values for any call, so the strategy can use the solver without
    // recorded expectations.
    EasyMock.replay(mockProblemSolver);
    strategy.setProblemSolver(mockProblemSolver);

    /**
     * Mock out the config provider
     */
    ConfigProvider mockConfigProvider = EasyMock.<ConfigProvider>createMock(ConfigProvider.class);
    // Only this setting is expected. The default mock throws on a lookup of any other setting.
    CodedConfig config = ControlConfig.CONTROL_RTG_SEQUENCER_SORT_STRATEGY;
    EasyMock.expect(mockConfigProvider.getEffectiveSetting(
        (UserContext) EasyMock.anyObject(),
        (Config) EasyMock.eq(config))).andReturn(new String[]{inSortStrategy}).anyTimes();
    EasyMock.replay(mockConfigProvider);
    // Injects the mock as the strategy's configProvider bean.
    strategy.overrideBean(BeanFactoryKeyEnum.ROASTERY, "configProvider", mockConfigProvider);

    // Stuff the model into it
    strategy.setModel(inModel);

    return strategy;
  }
}
