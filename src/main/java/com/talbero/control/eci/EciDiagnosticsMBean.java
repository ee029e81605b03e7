package com.talbero.control.eci;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Management interface of the ECI diagnostics.
 */
public interface EciDiagnosticsMBean {

    /**
     * @return the ids of the enabled adapters
     */
    @NotNull
    List<String> getEnabledAdapterIds();

    /**
     * @return the ECI properties as loaded
     */
    @NotNull
    Map<String, Object> getRawEciProperties();

    /**
     * @return the status of each JMS polling task
     */
    @NotNull
    Collection<String> getJmsPollingTaskStatus();

    /**
     * @return the connection status of the given adapter
     */
    String getEciConnectionStatus(@NotNull String inEciAdapterId);

    /**
     * @return whether all adapters are connected
     */
    boolean getEciAdapterConnectionStatus();
}
