/*
 * Checks the pruning filters for asc_commands and agv_commands messages. Each test builds one
 * message with EciMessageMutator and wraps its payload map in a Mule message. It then sets fields
 * and calls accept again on the same filter bean, so every assertion depends on the filter's
 * memory of the previous call. The ASC case checks two estimated-time fields. The AGV cases check
 * QC order status fields and the ETA field, including a null ETA and small ETA shifts. Tests
 * return early when the autodb and teams adapter types are not configured.
 */
package com.talbero.control.esb.autodb.filters;

import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.esb.ControlEsbUtil;
import com.talbero.control.esb.mule.MapPayloadMessageGroovyExtensionFilter;
import com.talbero.control.esb.mule.MuleTestContextManager;
import com.talbero.control.eventbus.processors.AutoDbTestCase;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.DefaultMuleMessage;
import org.mule.api.MuleException;
import org.mule.api.MuleMessage;

/**
 * Automated Tests for the commands message filters
 * <p/>
 *
 */
public class CommandsMessageFilterSaTestSuite extends AutoDbTestCase {
    
    public CommandsMessageFilterSaTestSuite(@NotNull final String inTestName) {
        super(inTestName);
    }

    /*
        Tests for the ascCommandsPrunedMapPayloadMessageFilter
     */
    public void testAscCommandsMessageFilterEstLiftComplTimes() throws Exception {
        // Returns without asserting anything when the autodb and teams adapter types are not set
        // up.
        if (EciEmulationTestHelper.isEciAdapterTypesNotConfiguredWarningLogged("autodb", "teams")) {
            return;
        }
        
        // Turns on debug logging for the filter class so each accept decision is logged.
        Logger.getLogger(MapPayloadMessageGroovyExtensionFilter.class).setLevel(Level.DEBUG);
        MapPayloadMessageGroovyExtensionFilter messageFilterObj = getExtensionFilter("ascCommandsPrunedMapPayloadMessageFilter");
        final EciMessageMutator eciMessageMutator = populateBasicFieldValuesForAscCommandsMessage();
        final MuleMessage muleMessage = getMuleMessage(eciMessageMutator);
        Date initialEstLiftTime = new Date();
        Date initialEstComplTime = new Date();
        eciMessageMutator.setEciMessageField("ASCCOM_ESTIMATEDLIFTTIME", initialEstLiftTime);
        eciMessageMutator.setEciMessageField("ASCCOM_ESTCOMPLETIONTIME", initialEstComplTime);
        // check first message
        assertTrue(messageFilterObj.accept(muleMessage));
        // Repeating the unchanged message is rejected after the first pass was accepted.
        assertFalse(messageFilterObj.accept(muleMessage));
        // simulate a change in estComplTime
        eciMessageMutator.setEciMessageField("ASCCOM_ESTCOMPLETIONTIME", incrementDate(initialEstComplTime, 100));
        // Moving the estimated completion time 100 s later is still rejected.
        assertFalse(messageFilterObj.accept(muleMessage));
        // simulate a change in estLiftTime
        eciMessageMutator.setEciMessageField("ASCCOM_ESTIMATEDLIFTTIME", incrementDate(initialEstLiftTime, 100));
        // Moving the estimated lift time 100 s later is rejected as well, so neither
        // estimated-time field makes an asc_commands message pass on its own.
        assertFalse(messageFilterObj.accept(muleMessage));

    }

    /*
        Tests for the agvCommandsPrunedMapPayloadMessageFilter
     */

    public void testAgvCommandsMessageFilterQcOrderFieldStatus() throws Exception {
        if (EciEmulationTestHelper.isEciAdapterTypesNotConfiguredWarningLogged("autodb", "teams")) {
            return;
        }

        Logger.getLogger(MapPayloadMessageGroovyExtensionFilter.class).setLevel(Level.DEBUG);
        MapPayloadMessageGroovyExtensionFilter messageFilterObj = getExtensionFilter("agvCommandsPrunedMapPayloadMessageFilter");
        EciMessageMutator eciMessageMutator = populateBasicFieldValuesForAgvCommandsMessage();
        final MuleMessage muleMessage = getMuleMessage(eciMessageMutator);
        eciMessageMutator.setEciMessageField("QCORDERS1_STATUS", "WORKING");
        eciMessageMutator.setEciMessageField("QCORDERS2_STATUS", "WORKING");
        // check initial message
        assertTrue(messageFilterObj.accept(muleMessage));
        assertFalse(messageFilterObj.accept(muleMessage));
        // update QCOrders1Status
        eciMessageMutator.setEciMessageField("QCORDERS1_STATUS", "COMPLETE");
        // A change in QCORDERS1_STATUS from WORKING to COMPLETE passes, and the unchanged repeat
        // right after it is rejected.
        assertTrue(messageFilterObj.accept(muleMessage));
        assertFalse(messageFilterObj.accept(muleMessage));
        // update QCOrders2Status
        eciMessageMutator.setEciMessageField("QCORDERS2_STATUS", "COMPLETE");
        // QCORDERS2_STATUS passes on its own change too, so each QC order status field is tracked
        // separately.
        assertTrue(messageFilterObj.accept(muleMessage));
    }


    public void testAgvCommandsMessageFilterEta() throws Exception {
        if (EciEmulationTestHelper.isEciAdapterTypesNotConfiguredWarningLogged("autodb", "teams")) {
            return;
        }

        Logger.getLogger(MapPayloadMessageGroovyExtensionFilter.class).setLevel(Level.DEBUG);
        MapPayloadMessageGroovyExtensionFilter messageFilterObj = getExtensionFilter("agvCommandsPrunedMapPayloadMessageFilter");
        EciMessageMutator eciMessageMutator = populateBasicFieldValuesForAgvCommandsMessage();
        final MuleMessage muleMessage = getMuleMessage(eciMessageMutator);
        // set the etaField to null
        eciMessageMutator.setEciMessageField("AGVCOM_ETA", null);
        assertTrue(messageFilterObj.accept(muleMessage));
        assertFalse(messageFilterObj.accept(muleMessage));

        // set the etaField to 46 seconds after the current time rounded to the nearest minute
        Date initialEta = incrementDate(DateUtils.round(new Date(), Calendar.MINUTE), 46);
        eciMessageMutator.setEciMessageField("AGVCOM_ETA", initialEta);
        // Going from a null ETA to a date counts as a change and is accepted.
        assertTrue(messageFilterObj.accept(muleMessage));
        assertFalse(messageFilterObj.accept(muleMessage));

        // add 10 seconds, message should be filtered
        eciMessageMutator.setEciMessageField("AGVCOM_ETA", incrementDate(initialEta, 10));
        // A 10 s shift (46 + 10 = 56 s past the minute) is rejected.
        assertFalse(messageFilterObj.accept(muleMessage));

        // add 16 seconds, message should be accepted
        eciMessageMutator.setEciMessageField("AGVCOM_ETA", incrementDate(initialEta, 16));
        // A 16 s shift (46 + 16 = 62 s, past the minute boundary) is accepted; both shifts are
        // measured from initialEta, not from the previous value.
        assertTrue(messageFilterObj.accept(muleMessage));

    }

    // -------------------------------------------------------------------------

    /**
     * Utility / helper methods for the message filters above
     */

    @NotNull
    private MapPayloadMessageGroovyExtensionFilter getExtensionFilter(@NotNull final String inFilterName) {
        // Fetches the filter bean by name from the CONTROL ESB configuration.
        return ControlEsbUtil.getEsbBean(MapPayloadMessageGroovyExtensionFilter.class, EsbConfigurationTypeEnum.CONTROL, inFilterName);
    }

    @NotNull
    private MuleMessage getMuleMessage(@NotNull final EciMessageMutator inEciMessageMutator) throws MuleException {
        final Map<String, Object> mapMessagePayload = inEciMessageMutator.getEciMessage();
        final MuleTestContextManager muleTestContextManager = new MuleTestContextManager();
        // An empty Mule context is loaded per message, only to supply the context that
        // DefaultMuleMessage needs.
        muleTestContextManager.loadEmptyContext();

        return new DefaultMuleMessage(mapMessagePayload, muleTestContextManager.getMuleClient().getMuleContext());
    }

    @NotNull
    private EciMessageMutator populateBasicFieldValuesForAgvCommandsMessage() {
        EciMessageMutator eciMessageMutator = new EciMessageMutator("agv_commands");
        // Base agv_commands fields shared by both AGV tests; each test then sets the fields it
        // checks.
        eciMessageMutator.setEciMessageField("eciAdapterId", "ADAPTER_ID").
                setEciMessageField("AGVCOM_STATUS", "COMPLETE").
                setEciMessageField("AGVCOM_CREATED", new Date()).
                setEciMessageField("AGVCOM_UPDATED", new Date());
        return eciMessageMutator;
    }

    @NotNull
    private EciMessageMutator populateBasicFieldValuesForAscCommandsMessage() {
        EciMessageMutator eciMessageMutator = new EciMessageMutator("asc_commands");
        // Base asc_commands fields; the estimated times are added by the test itself.
        eciMessageMutator.setEciMessageField("eciAdapterId", "ADAPTER_ID").
                setEciMessageField("ASCCOM_STATUS", "COMPLETE").
                setEciMessageField("ASCCOM_CREATED", new Date()).
                setEciMessageField("ASCCOM_UPDATED", new Date());
        return eciMessageMutator;
    }

    @NotNull
    private Date incrementDate(@NotNull final Date inDate, final int inSecondsToAdd) {
        // Converts seconds to milliseconds and returns a new Date, leaving the input unchanged: 46
        // adds 46000 ms, and a negative value moves the date earlier.
        return new Date(inDate.getTime() + TimeUnit.SECONDS.toMillis(inSecondsToAdd));
    }


    // -------------------------------------------------------------------------

    private static final Logger LOGGER = Logger.getLogger(CommandsMessageFilterSaTestSuite.class);
    
}
