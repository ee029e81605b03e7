package com.talbero.control.integration.autodb.eci;

import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.esb.ControlEsbUtil;
import com.talbero.control.esb.mule.MapPayloadMessageGroovyExtensionFilter;
import com.talbero.control.esb.mule.MuleTestContextManager;
import com.talbero.control.integration.autodb.AutoDbTestCase;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;

import java.util.Date;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.DefaultMuleMessage;
import org.mule.api.MuleException;
import org.mule.api.MuleMessage;

/**
 * Drives the agvStatusPrunedMapPayloadMessageFilter bean with agv_status messages. Its answers
 * depend on earlier accept calls, so the order of the assertions matters.
 */
public class AgvStatusMessageFilterSaTestSuite extends AutoDbTestCase {


    public AgvStatusMessageFilterSaTestSuite(@NotNull final String inTestName) {
        super(inTestName);
    }

    /**
     * Assert that filtering based on ReferenceId works as expected.
     */
    public void testAgvStatusMessageFilterReferenceId() throws MuleException {

        failIfNoAutoDbOrTeamsEci();

        // Shows the filter's decisions in the test log. A log4j logger level stays set for the
        // rest of the JVM.
        Logger.getLogger(MapPayloadMessageGroovyExtensionFilter.class).setLevel(Level.DEBUG);

        /**
         * obtain access to the filter
         */
        final MapPayloadMessageGroovyExtensionFilter messageFilterObj = getExtensionFilter("agvStatusPrunedMapPayloadMessageFilter");

        final EciMessageMutator eciMessageMutator = populateBasicFieldValuesForAgvStatus();
        // The same message object goes to every accept call. Later changes are made only through
        // the mutator.
        final MuleMessage muleMessage = getMuleMessage(eciMessageMutator);

        final Date now = new Date();
        final Date future = new Date();

        eciMessageMutator.setEciMessageField("REFERENCEID1", "test11");
        eciMessageMutator.setEciMessageField("REFERENCEID2", "test21");
        //REFERENCEID1 != REFERENCEID2
        assertTrue(messageFilterObj.accept(muleMessage));
        //if two messages arrive within the time window, only the first is allowed
        assertFalse(messageFilterObj.accept(muleMessage));


        // Changing only the reference ids within the time window still gets the message rejected.
        eciMessageMutator.setEciMessageField("REFERENCEID1", "test12");
        eciMessageMutator.setEciMessageField("REFERENCEID2", "test22");
        //REFERENCEID1 != REFERENCEID2
        assertFalse(messageFilterObj.accept(muleMessage));
    }

    /**
     * Assert that a change of LiftCapability is not filtered.
     */
    public void testAgvStatusMessageNotFilterLiftCapability() throws MuleException {

        failIfNoAutoDbOrTeamsEci();

        Logger.getLogger(MapPayloadMessageGroovyExtensionFilter.class).setLevel(Level.DEBUG);

        /**
         * obtain access to the filter
         */
        final MapPayloadMessageGroovyExtensionFilter messageFilterObj = getExtensionFilter("agvStatusPrunedMapPayloadMessageFilter");

        final EciMessageMutator eciMessageMutator = populateBasicFieldValuesForAgvStatus();
        final MuleMessage muleMessage = getMuleMessage(eciMessageMutator);

        final Date now = new Date();
        final Date future = new Date();

        // Within the window, a repeat is rejected but a LIFTCAPABILITY change is accepted.
        eciMessageMutator.setEciMessageField("LIFTCAPABILITY", "YES");
        //LIFTCAPABILITY = YES
        assertTrue(messageFilterObj.accept(muleMessage));
        //if two messages arrive within the time window, only the first is allowed
        assertFalse(messageFilterObj.accept(muleMessage));


        eciMessageMutator.setEciMessageField("LIFTCAPABILITY", "NOT PRESENT");
        //LIFTCAPABILITY = NOT PRESENT
        assertTrue(messageFilterObj.accept(muleMessage));
    }

     /**
     * Assert that filtering based on Orientation and Location works as expected.
     */
    public void testAgvStatusMessageFilterOrientation() throws MuleException {

        failIfNoAutoDbOrTeamsEci();

        Logger.getLogger(MapPayloadMessageGroovyExtensionFilter.class).setLevel(Level.DEBUG);

        /**
         * obtain access to the filter
         */
        final MapPayloadMessageGroovyExtensionFilter messageFilterObj = getExtensionFilter("agvStatusPrunedMapPayloadMessageFilter");

        final EciMessageMutator eciMessageMutator = populateBasicFieldValuesForAgvStatus();
        final MuleMessage muleMessage = getMuleMessage(eciMessageMutator);

        final Date now = new Date();
        final Date future = new Date();

        eciMessageMutator.setEciMessageField("CHEID", "AGV01");
        eciMessageMutator.setEciMessageField("LOCATION", "LOC_X");
        eciMessageMutator.setEciMessageField("ORIENTATION", "test11");
        //first message for AGV01 at LOC_X
        assertTrue(messageFilterObj.accept(muleMessage));
        //if two messages arrive within the time window, only the first is allowed
        assertFalse(messageFilterObj.accept(muleMessage));


        eciMessageMutator.setEciMessageField("CHEID", "AGV01");
        eciMessageMutator.setEciMessageField("LOCATION", "LOC_X");
        // A change of orientation alone at the same location is rejected.
        eciMessageMutator.setEciMessageField("ORIENTATION", "test12");
        //ORIENTATION changed, LOCATION unchanged
        assertFalse(messageFilterObj.accept(muleMessage));
        //if two messages arrive within the time window, only the first is allowed
         assertFalse(messageFilterObj.accept(muleMessage));

        eciMessageMutator.setEciMessageField("CHEID", "AGV01");
        // A location change is accepted even within the time window.
        eciMessageMutator.setEciMessageField("LOCATION", "LOC_Y");
        eciMessageMutator.setEciMessageField("ORIENTATION", "test11");
        //LOCATION changed
        assertTrue(messageFilterObj.accept(muleMessage));
    }


     /**
      * Looks up the filter bean by name in the CONTROL ESB configuration.
      */
     @NotNull
    private MapPayloadMessageGroovyExtensionFilter getExtensionFilter(@NotNull final String inFilterName) {
        return ControlEsbUtil.getEsbBean(MapPayloadMessageGroovyExtensionFilter.class, EsbConfigurationTypeEnum.CONTROL, inFilterName);
    }


    /**
     * basic field values for AGV_STATUS messages, except for those that need test-specific values.
     */
    @NotNull
    private EciMessageMutator populateBasicFieldValuesForAgvStatus() {
        final EciMessageMutator eciMessageMutator = new EciMessageMutator("agv_status");
        eciMessageMutator.setEciMessageField("eciAdapterId", "ADAPTER_ID")
                .setEciMessageField("BATTERYSTATE", "GREEN")
                .setEciMessageField("OPERATIONALSTATUS", "AUTOMATIC")
                .setEciMessageField("UPDATED", new Date())
        ;

        return eciMessageMutator;
    }


    /**
     * Loads a fresh, empty Mule context on each call so the message has a context to be built in.
     */
    @NotNull
    private MuleMessage getMuleMessage(@NotNull final EciMessageMutator inEciMessageMutator) throws MuleException {
        final Map<String, Object> mapMessagePayload = inEciMessageMutator.getEciMessage();

        final MuleTestContextManager muleTestContextManager = new MuleTestContextManager();

        muleTestContextManager.loadEmptyContext();
        return new DefaultMuleMessage(mapMessagePayload, muleTestContextManager.getMuleClient().getMuleContext());
    }
}
