package com.talbero.control.esb.mule;

import com.talbero.framework.esb.test.MuleTestComponent;

import org.jetbrains.annotations.NotNull;
import org.mule.tck.functional.EventCallback;

/**
 * A handler of the messages that reach some Mule test components.
 */
public interface ITestComponentHandler {

    /**
     * @return the callback that handles the messages
     */
    @NotNull
    EventCallback getHandler();

    /**
     * @return the test components whose messages are handled
     */
    @NotNull
    MuleTestComponent[] getTestComponents();
}
