package com.talbero.control.util.flowlog;

import com.talbero.framework.FrameworkPropertyKeys;
import com.talbero.framework.util.BizViolation;

import java.awt.GraphicsEnvironment;
import java.util.Map;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;

/**
 * <p>This {@link IFlowLogPublisherParamsFactory} constructs an {@link IFlowLogPublisherParams}
 * instance either by parsing the command line options
 * and producing an {@link IFlowLogPublisherParams} snapshot of the parse result,
 * or by presenting a GUI dialog from which the caller interactively defines
 * and accepts an {@link IFlowLogPublisherParams}.</p>
 *
 */
public class FlowLogPublisherParamsFactory implements IFlowLogPublisherParamsFactory {

    // private: IFlowLogPublisherParamsFactory internal state
    private boolean _isReady;
    @NotNull
    private final FlowLogPublisherParamsBean _flowLogPublisherParamsBean = new FlowLogPublisherParamsBean();
    /**
     * Declared as a raw Map but backed by Properties, so keys and values cannot be null.
     */
    @NotNull
    private final Map _factoryOptions = new Properties();  // options passed to the factory on the command launch line


    // public: CONSTRUCTOR


    public FlowLogPublisherParamsFactory(@NotNull String[] inCmdlineArgs) throws BizViolation {
        FlowLogPublisherParamsCliHelper flowLogPublisherParamsCliHelper = new FlowLogPublisherParamsCliHelper();
        // Parses immediately. Ready is false after -help or a syntax error, and a BizViolation
        // aborts construction.
        _isReady = flowLogPublisherParamsCliHelper.initializeFromCliArgs(_flowLogPublisherParamsBean, inCmdlineArgs);

        Map options = flowLogPublisherParamsCliHelper.getOptions();
        // Options are kept only from a successful parse.
        if (_isReady && (options != null)) {
            _factoryOptions.putAll(options);
        }
    }


    // public: IFlowLogPublisherParamsFactory


    @Override
    @NotNull
    public IFlowLogPublisherParams getFlowLogPublisherParams()
            throws BizViolation {
        // When not ready, no GUI is shown. The caller gets a snapshot of the reset bean.
        if (!_isReady) {
            return new FlowLogPublisherParamsBean(_flowLogPublisherParamsBean);
        }

        // Only the presence of the key counts. Its value, "true" for a bare -option gui, is
        // ignored.
        final boolean isGuiOptionSelected = _factoryOptions.containsKey("gui");
        // The GUI runs when requested or when the command line supplied no log file or no output
        // path.
        if (isGuiOptionSelected || !_flowLogPublisherParamsBean.isComplete()) {
            if (GraphicsEnvironment.isHeadless()) {
                throw BizViolation.create(FrameworkPropertyKeys.ERROR__NULL_MESSAGE, null, "flowlog parameter collection GUI can't be created in headless environment");
            }
            // invoke the GUI to collect the remaining parameters of the _flowLogPublisherParamsBean
            FlowLogPublisherParamsGuiHelper flowLogPublisherParamsGuiHelper = new FlowLogPublisherParamsGuiHelper();
            // Ready now reflects the dialog. On cancel it becomes false and the bean stays reset.
            _isReady = flowLogPublisherParamsGuiHelper.initializeFromGuiDialog(_flowLogPublisherParamsBean);
        }
        // Always a copy, so later dialog runs do not change earlier results.
        return new FlowLogPublisherParamsBean(_flowLogPublisherParamsBean);
    }

    @Override
    public boolean isReady() {
        return _isReady;
    }


}
