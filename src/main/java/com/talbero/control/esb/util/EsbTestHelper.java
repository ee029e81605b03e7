package com.talbero.control.esb.util;

import com.talbero.control.esb.EciEsbConfigContext;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.BooleanTriStateEnum;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.server.IESBManager;
import com.talbero.framework.esb.server.mule.ESBMuleServerManager;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Helper class for unit testing ESB transformer beans.
 */
public class EsbTestHelper {

    /**
     * Check if the test ESB context for running tests is active.
     * @return true if the test ESB context for running tests is active.
     */
    public boolean isTestEsbContextActive(@NotNull  EsbConfigurationTypeEnum inEsbConfigurationTypeEnum) {
        ESBMuleServerManager esbMuleServerManager = (ESBMuleServerManager) Roastery.getBean("esbManager");
        // Only an explicit FALSE counts as inactive; any other value, or null, is reported as
        // active.
        return !BooleanTriStateEnum.FALSE.equals(esbMuleServerManager.isContextStarted(inEsbConfigurationTypeEnum));
    }

    /**
     * Starts test ESB context with the given configuration file and beans configuration files to be imported.
     * @param inFileListsInClassPath list of configuration file lists to be loaded in the context.
     * @throws BizViolation encountered when a parsing error and/or some kind of resource exception occur while loading the file.
     */
    @SafeVarargs
    @SuppressWarnings("unchecked")
    public final void startTestEsbContext(@NotNull EsbConfigurationTypeEnum inEsbConfigurationTypeEnum,
                                          @NotNull List<String>... inFileListsInClassPath) throws BizViolation {
        // Lists are joined in argument order and duplicates are kept; passing no lists gives an
        // empty file list.
        List<String> esbConfigFilesInClasspath = new LinkedList<String>();
        for (List<String> fileListInClassPath : inFileListsInClassPath) {
            esbConfigFilesInClasspath.addAll(fileListInClassPath);
        }

        EciEsbConfigContext esbConfigContext = new EciEsbConfigContext();
        esbConfigContext.setFilesInClassPath(esbConfigFilesInClasspath);
        esbConfigContext.setConfigurationTypeEnum(inEsbConfigurationTypeEnum);

        // Same "esbManager" bean that isTestEsbContextActive and stopTestEsbContext look up.
        ESBMuleServerManager esbMuleServerManager = (ESBMuleServerManager) Roastery.getBean("esbManager");
        esbMuleServerManager.startMuleContextForTesting(esbConfigContext);
    }

    /**
     * Stops currently running test ESB context.
     */
    public void stopTestEsbContext(@NotNull  EsbConfigurationTypeEnum inEsbConfigurationTypeEnum) {
        IESBManager esbMuleServerManager = (IESBManager) Roastery.getBean("esbManager");
        // Logged before stopping, so the message is written even if stopping throws.
        LogUtils.forceLogAtInfo(LOGGER , String.format("stopping test ESB context(%s)" , inEsbConfigurationTypeEnum));
        esbMuleServerManager.stopMuleContext(inEsbConfigurationTypeEnum, true);
    }

    /**
     * The logger.
     */
    private static final Logger LOGGER = Logger.getLogger(EsbTestHelper.class);
}
