package com.talbero.control.esb;

import com.talbero.control.ControlConfig;
import com.talbero.control.configuration.EciAdapterHelper;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eci.api.IEciAdapter;
import com.talbero.control.eci.api.IEciAdapterFactory;
import com.talbero.control.eci.api.IEciConfiguration;
import com.talbero.control.eci.client.api.IEciClientPropertyReader;
import com.talbero.control.esb.api.IJmsPollingThreadInitializer;
import com.talbero.framework.portal.context.UserContextUtils;
import com.talbero.framework.util.BizFailure;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Adds JMS polling-thread control and ECI adapter lifecycle calls around the superclass's
 * initialization and disposal.
 */
public class ControlEsbConfigContext extends EciEsbConfigContext {
    public static final String BEAN_ID = "controlEsbConfigContext";

    /**
     * Constructs a new instance where all the input parameters are to be non-null.
     * @param inEciConfiguration
     * @param inJmsPollingThreadInitializer (may not be {@code null}) implementation of {@link IJmsPollingThreadInitializer} which is
     *                                     responsible for startup and restart of the JMS Polling Threads.
     * @param inEciClientPropertyReader (may not be {@code null})
     */
    public ControlEsbConfigContext(@NotNull IEciConfiguration inEciConfiguration, @NotNull IJmsPollingThreadInitializer inJmsPollingThreadInitializer,
                                   @NotNull IEciClientPropertyReader inEciClientPropertyReader) {
        super(inEciConfiguration);
        _jmsPollingThreadInitializer = inJmsPollingThreadInitializer;
        _eciClientPropertyReader = inEciClientPropertyReader;
    }

    /**
     * Constructs a new instance with only the ECI configuration; the polling thread initializer and the
     * client property reader stay unset.
     * @param inEciConfiguration
     */
    public ControlEsbConfigContext(@NotNull IEciConfiguration inEciConfiguration) {
        // Both fields stay null. An instance made this way must not reach shouldStart (which uses
        // the property reader), or postInitialize or dispose (which use the polling thread
        // initializer).
        super(inEciConfiguration);
    }

    /**
     * Constructs a new instance over the ECI configuration in force ({@link EciConfigurationHelper#getEciConfiguration()});
     * as with {@link #ControlEsbConfigContext(IEciConfiguration)}, the polling thread initializer and the client
     * property reader stay unset.
     */
    public ControlEsbConfigContext() {
        this(EciConfigurationHelper.getEciConfiguration());
    }

    public boolean shouldStart() {
        // Returns true only when the client property reader reports the ECI service as not
        // enabled.
        return !_eciClientPropertyReader.isEciServiceEnabled();
    }

    public boolean doesStopJVMOnInitFailure() {
        // The flag is read with the system user context on every call.
        if (ControlConfig.STOP_N4_IF_CONTROL_ESB_CONFIG_NOT_INITIALIZED.isOn(UserContextUtils.getSystemUserContext())) {

            LOGGER.warn("Disallowing N4 from startup if the CONTROL ESB Configuration hasn't initialized successfully.");

            return true;
        } else {

            LOGGER.warn("Allowing N4 to startup even when the CONTROL ESB Configuration hasn't initialized successfully.");

            return false;
        }
    }

    /**
     * {@inheritDoc}
     * <p>
     * This implementation first iterates over each enabled {@link IEciAdapter} and invokes its
     * {@link IEciAdapter#preInitialize()} before calling the super's implementation.
     */
    @Override
    public void preInitialize() throws BizFailure {

        // get ESB to tell us the real exception when inbound processing fails
        System.setProperty("mule.verbose.exceptions", "true");

        // prime the known ECI adapters, if applicable
        IEciConfiguration eciConfiguration = getEciConfiguration();
        IEciAdapterFactory eciAdapterFactory = EciAdapterHelper.getEciAdapterFactory();
        // Adapters are pre-initialized in configured order, before the superclass. A BizFailure
        // from one adapter skips the remaining adapters and super.preInitialize.
        for (String eciAdapterId : eciConfiguration.getEnabledEciAdapterIds()) {
            IEciAdapter eciAdapter = eciAdapterFactory.getEciAdapter(IEciAdapter.class, eciAdapterId);
            LOGGER.debug(String.format("pre-initializing ECI adapter(%s)", eciAdapterId));
            eciAdapter.preInitialize();
        }

        // continue with standard behavior
        super.preInitialize();
    }

    @Override
    public void postInitialize() throws BizFailure {
        // Polling threads are restarted before the adapters are told initialization has finished
        // and before super.postInitialize.
        if(_jmsPollingThreadInitializer.isStartPollingThreads()){
            _jmsPollingThreadInitializer.restartJmsPollingThreads();
        }

        // tell the ECI adapters that initialization has finished, if applicable
        IEciConfiguration eciConfiguration = getEciConfiguration();
        IEciAdapterFactory eciAdapterFactory = EciAdapterHelper.getEciAdapterFactory();
        for (String eciAdapterId : eciConfiguration.getEnabledEciAdapterIds()) {
            IEciAdapter eciAdapter = eciAdapterFactory.getEciAdapter(IEciAdapter.class, eciAdapterId);
            LOGGER.debug(String.format("post-initializing ECI adapter(%s)", eciAdapterId));
            eciAdapter.postInitialize();
        }

        // continue with standard behavior
        super.postInitialize();
    }

    @Override
    public void dispose() throws BizFailure {
        // The superclass is disposed first, then the polling threads are stopped, then the
        // adapters are pre-finalized.
        super.dispose();

        // stop the JMS polling threads
        _jmsPollingThreadInitializer.stopJmsPollingThreads();

        // pre-finalize the enabled ECI adapters in reverse order
        IEciConfiguration eciConfiguration = getEciConfiguration();
        List<String> enabledEciAdapterIds = eciConfiguration.getEnabledEciAdapterIds();
        IEciAdapterFactory eciAdapterFactory = EciAdapterHelper.getEciAdapterFactory();
        // Runs from the last enabled adapter to the first, the reverse of the initialization
        // loops. An empty list gives i = -1 and skips the loop.
        for (int i = enabledEciAdapterIds.size() - 1; i >= 0; i--) {
            String eciAdapterId = enabledEciAdapterIds.get(i);
            IEciAdapter eciAdapter = eciAdapterFactory.getEciAdapter(IEciAdapter.class, eciAdapterId);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("pre-finalizing ECI adapter(%s)", eciAdapterId));
            }
            eciAdapter.preFinalize();
        }
    }

    private static final Logger LOGGER = Logger.getLogger(ControlEsbConfigContext.class);

    private IJmsPollingThreadInitializer _jmsPollingThreadInitializer;
    private IEciClientPropertyReader _eciClientPropertyReader;
}
