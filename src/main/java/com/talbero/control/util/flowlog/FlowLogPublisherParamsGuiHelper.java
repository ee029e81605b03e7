package com.talbero.control.util.flowlog;

import com.talbero.framework.FrameworkPropertyKeys;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;

import java.awt.EventQueue;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.UIManager;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * <p>Defines a dialog to get user input of a few important parameters to a flowlog file publication.</p>
 *
 */
public class FlowLogPublisherParamsGuiHelper {

    private static final Logger LOGGER = Logger.getLogger(FlowLogPublisherParamsGuiHelper.class);


    // UTILITY


    public static void main(@NotNull String[] inArguments)
            throws BizViolation {
        // Runs the dialog standalone with an empty bean and logs what was accepted.
        FlowLogPublisherParamsGuiHelper flowLogPublisherParamsGuiHelper = new FlowLogPublisherParamsGuiHelper();
        FlowLogPublisherParamsBean flowLogPublisherParamsBean = new FlowLogPublisherParamsBean();
        flowLogPublisherParamsGuiHelper.initializeFromGuiDialog(flowLogPublisherParamsBean);
        LogUtils.forceLogAtInfo(LOGGER, String.format("result: %s", flowLogPublisherParamsBean));
    }


    // public


    /**
     * <p>Presents a GUI dialog to collect a few important parameters from the user.</p>
     *
     * @param inOutFlowLogPublisherParamsBean the parameters shown in the dialog and updated on acceptance
     * @return true if the user accepted the dialog
     * @throws BizViolation if the dialog could not be presented
     */
    public final boolean initializeFromGuiDialog(
            @NotNull final FlowLogPublisherParamsBean inOutFlowLogPublisherParamsBean)
            throws BizViolation {

        // A one-element array lets the anonymous Runnable write the result back to this method.
        final boolean[] isDialogAccepted = {false};

        try {
            // invokeAndWait runs the dialog on the event dispatch thread and waits for it. It
            // throws an Error if called from that thread itself.
            EventQueue.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The look and feel is set before the form is built so its components pick
                        // it up. A failure escapes invokeAndWait wrapped in
                        // InvocationTargetException and becomes the BizViolation below.
                        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                    } catch (Exception exception) {
                        LOGGER.error("could not initialize Swing", exception);
                        throw BizFailure.wrap(exception);
                    }

                    FlowLogPublisherDialogFormWrapper flowLogPublisherDialogFormWrapper = new FlowLogPublisherDialogFormWrapper(inOutFlowLogPublisherParamsBean);
                    isDialogAccepted[0] = flowLogPublisherDialogFormWrapper.doDialog();
                }
            });
        } catch (Exception exception) {
            String message = "exception encountered while presenting GUI dialog";
            throw BizViolation.create(FrameworkPropertyKeys.ERROR__NULL_MESSAGE, exception, null, null,
                    new Object[]{message});
        }

        // Stays false if the dialog was not accepted.
        return isDialogAccepted[0];
    }


    // private static class: dialog wrapper


    private static class FlowLogPublisherDialogFormWrapper extends FlowLogPublisherDialogForm {

        private static final long serialVersionUID = -509949680944996366L;

        // private: config


        private final FlowLogPublisherParamsBean _flowLogPublisherParamsBean;

        // public: CONSTRUCTOR


        FlowLogPublisherDialogFormWrapper(@NotNull FlowLogPublisherParamsBean inFlowLogPublisherParamsBean) {
            super(null, true);
            _flowLogPublisherParamsBean = inFlowLogPublisherParamsBean;
        }


        // public


        public boolean doDialog() {
            // The form is prefilled from the bean before the bean is reset. Inclusion and
            // exclusion filters are not passed to the form; they are kept here and set back on
            // acceptance.
            setLogfileResources(_flowLogPublisherParamsBean.getLogfilePaths());
            setOutputPath(_flowLogPublisherParamsBean.getOutputFilePath());
            setPublisherProperties(_flowLogPublisherParamsBean.getPublisherProperties());
            Map<String, Pattern> inclusionFilterPatterns = _flowLogPublisherParamsBean.getInclusionFilterPatterns();
            Map<String, Pattern> exclusionFilterPatterns = _flowLogPublisherParamsBean.getExclusionFilterPatterns();
            _flowLogPublisherParamsBean.reset();
            setVisible(true);

            // On cancel the bean is left in its reset state.
            if (!isAccepted()) {
                return false;
            }

            _flowLogPublisherParamsBean.setLogFilePaths(getLogfileResources());
            _flowLogPublisherParamsBean.setOutputFilePath(getOutputPath());
            _flowLogPublisherParamsBean.setPublisherProperties(getPublisherProperties());
            _flowLogPublisherParamsBean.setInclusionFilterPatterns(inclusionFilterPatterns);
            _flowLogPublisherParamsBean.setExclusionFilterPatterns(exclusionFilterPatterns);
            return true;
        }


    }

}
