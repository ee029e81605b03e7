/*
 * Checks how the agvStatusPrunedMapPayloadMessageFilter, fetched as an ESB bean, treats agv_status
 * messages built with EciMessageMutator and wrapped in a Mule message. Each test builds one
 * message and calls accept repeatedly on the same filter instance, setting fields between calls.
 * Results therefore depend on what the filter kept from earlier calls: the first pass is accepted
 * and an identical repeat is rejected. Tests return early when the autodb and teams adapter types
 * are not configured.
 */
package com.talbero.control.esb.autodb.filters;

import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.esb.ControlEsbUtil;
import com.talbero.control.esb.mule.MapPayloadMessageGroovyExtensionFilter;
import com.talbero.control.esb.mule.MuleTestContextManager;
import com.talbero.control.eventbus.processors.AutoDbTestCase;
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
 * Automated Tests for AgvStatusMessageFilterSaTestSuite
 * <p/>
 *
 */
public class AgvStatusMessageFilterSaTestSuite extends AutoDbTestCase {

    public AgvStatusMessageFilterSaTestSuite(@NotNull final String inTestName) {
        super(inTestName);
    }

    /*
    Tests for the agvStatusPrunedMapPayloadMessageFilter
     */

    public void testAgvStatusMessageFilterReferenceId() throws MuleException {
        // Skips the test when the required adapter types are not configured; the helper logs the
        // warning.
        if (EciEmulationTestHelper.isEciAdapterTypesNotConfiguredWarningLogged("autodb", "teams")) {
            return;
        }

        // Raises the filter's log level so its accept decisions show up in the test output.
        Logger.getLogger(MapPayloadMessageGroovyExtensionFilter.class).setLevel(Level.DEBUG);
        MapPayloadMessageGroovyExtensionFilter messageFilterObj = getExtensionFilter("agvStatusPrunedMapPayloadMessageFilter");
        EciMessageMutator eciMessageMutator = populateBasicFieldValuesForAgvStatus();
        final MuleMessage muleMessage = getMuleMessage(eciMessageMutator);
        Date updatedAt = new Date();
        Date atUtc = new Date();

        //check first message
        eciMessageMutator.setEciMessageField("REFERENCEID1","test11");
        eciMessageMutator.setEciMessageField("REFERENCEID2","test21");
        // Same message twice: the first call passes, and the identical repeat is rejected.
        assertTrue(messageFilterObj.accept(muleMessage));
        assertFalse(messageFilterObj.accept(muleMessage));

        //check if the reference ids changed
        eciMessageMutator.setEciMessageField("REFERENCEID1","test12");
        eciMessageMutator.setEciMessageField("REFERENCEID2","test22");
        // Changing only the two reference ids still yields rejection, so the filter does not treat
        // these fields as a change worth passing.
        assertFalse(messageFilterObj.accept(muleMessage));

    }
    public void testAgvStatusMessageNotFilterLiftCapability() throws MuleException {
        if (EciEmulationTestHelper.isEciAdapterTypesNotConfiguredWarningLogged("autodb", "teams")) {
            return;
        }

        Logger.getLogger(MapPayloadMessageGroovyExtensionFilter.class).setLevel(Level.DEBUG);
        MapPayloadMessageGroovyExtensionFilter messageFilterObj = getExtensionFilter("agvStatusPrunedMapPayloadMessageFilter");
        EciMessageMutator eciMessageMutator = populateBasicFieldValuesForAgvStatus();
        final MuleMessage muleMessage = getMuleMessage(eciMessageMutator);
        Date updatedAt = new Date();
        Date atUtc = new Date();

        //message received
        eciMessageMutator.setEciMessageField("LIFTCAPABILITY","YES");
        // The first message with LIFTCAPABILITY set passes, and an unchanged repeat is rejected.
        assertTrue(messageFilterObj.accept(muleMessage));
        assertFalse(messageFilterObj.accept(muleMessage));

        //value does not matter
        eciMessageMutator.setEciMessageField("LIFTCAPABILITY","NOT PRESENT");

        // Changing LIFTCAPABILITY from YES to NOT PRESENT is accepted: any new value passes, not
        // only specific ones.
        assertTrue(messageFilterObj.accept(muleMessage));
    }

    // -------------------------------------------------------------------------

    /**
     * Utility / helper methods for the message filter
     */

    @NotNull
    private MapPayloadMessageGroovyExtensionFilter getExtensionFilter(@NotNull final String inFilterName) {
        // Looks up the filter by bean name in the CONTROL ESB configuration, so each test gets the
        // instance that the ESB itself uses.
        return ControlEsbUtil.getEsbBean(MapPayloadMessageGroovyExtensionFilter.class, EsbConfigurationTypeEnum.CONTROL, inFilterName);
    }

    @NotNull
    private EciMessageMutator populateBasicFieldValuesForAgvStatus() {
        // Builds the base agv_status fields that every test shares; UPDATED is set to the moment
        // the mutator is built.
        EciMessageMutator eciMessageMutator = new EciMessageMutator("agv_status");
        eciMessageMutator.setEciMessageField("eciAdapterId", "ADAPTER_ID").
                setEciMessageField("BATTERYSTATE", "GREEN").
                setEciMessageField("OPERATIONALSTATUS", "AUTOMATIC").
        setEciMessageField("UPDATED", new Date());
        return eciMessageMutator;
    }

    @NotNull
    private MuleMessage getMuleMessage(@NotNull final EciMessageMutator inEciMessageMutator) throws MuleException {
        final Map<String, Object> mapMessagePayload = inEciMessageMutator.getEciMessage();
        final MuleTestContextManager muleTestContextManager = new MuleTestContextManager();
        // A fresh, empty Mule context is loaded for each message and used only to supply the
        // context that DefaultMuleMessage requires.
        muleTestContextManager.loadEmptyContext();

        return new DefaultMuleMessage(mapMessagePayload, muleTestContextManager.getMuleClient().getMuleContext());
    }

}
