/*
 * End-to-end check of area status handling. It inserts one row into AREA_STATUS and waits up to
 * 120 seconds for the ECI_AREA_STATUS_UPDATED event delivered to the test component's callback.
 * The callback checks the event's bin name and impediment character and passes the result to the
 * test thread through a SimpleFuture. setUp records whether ECI is initialized and raises
 * AreaStatusEventGenerator logging to DEBUG; the test returns early when ECI is not initialized.
 */
package com.talbero.control.esb.teams.transformers;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.esb.teams.util.TransformersHelper;
import com.talbero.control.eventbus.processors.TeamsTestCase;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.ValueSource;
import com.talbero.framework.persistence.DatabaseHelper;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.SimpleFuture;
import com.talbero.framework.util.time.CodeTimer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

import junit.framework.Assert;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleEventContext;
import org.mule.api.MuleMessage;
import org.mule.tck.functional.EventCallback;

/**
 * a system-level verification of TEAMS Area Status event processing
 */
public class AreaStatusTransformerSaTestSuite  extends TeamsTestCase {
    private static final int MAX_TEST_WAIT_TIME_SEC = 120;
    /**
     * The area status written into the row; the expected impediment character is derived from the
     * same value through TransformersHelper.
     */
    private static final Integer STACK_STATUS= 0;	
    /**
     * The area written into the row, and the exact value the event's STACKSTATUS_BIN_NAME must
     * carry.
     */
    private static final String STACK_BIN_NAME= "YARD.01ASC.1.008.1";
    
    /**
     * constructor
     *
     * @param inTestName test name
     */
    public AreaStatusTransformerSaTestSuite(@NotNull final String inTestName)  {
        super(inTestName);
    }

    /**
     * Main test case method
     *
     * @throws BizViolation if error occurs
     */
    public void testAreaStatusTransformer() throws BizViolation {
        if(!_isInitialized) {
        	LOGGER.debug("skipping");
            return;
        }
        // Fails early if the test location cannot be converted, since the generator drops such
        // messages and the wait would only time out.
        resetTestData();
        final DatabaseHelper helper = getDatabaseHelper();
        // start from an empty AREA_STATUS table
        helper.execute("TRUNCATE TABLE AREA_STATUS"); 

        final SimpleFuture<String> testResultCollector = new SimpleFuture<String>();

        getTestComponent().setEventCallback(new EventCallback() {
            @Override
            public void eventReceived(@NotNull final MuleEventContext inContext, @NotNull final Object inComponent) {
                final MuleMessage message = inContext.getMessage();
                final Object payload = message.getPayload();
                Assert.assertTrue(payload instanceof IBusEvent);
                final IBusEvent busEvent = (IBusEvent) payload;

                // Only area status events complete the future; any other event type just gets
                // logged.
                if (BusEventTypeEnum.ECI_AREA_STATUS_UPDATED.getKey().equals(busEvent.getEventType())) {
                    testResultCollector.setValue(getEventDataComplaints(busEvent));
                }

                LOGGER.debug("context message from transformer" + inContext.getMessage().toString());
            }
        });

        // Testing starts here!
        helper.execute(String.format(INSERT_AREASTATUS_ENTRY_SQLTEMPLATE, STACK_BIN_NAME, STACK_STATUS));
        // The timer starts after the insert has been issued.
        _codeTimer.reportInterval("Start Execution Timer",true);
        try {
            // A timeout fails here, and so does a returned complaint string, which means a checked
            // field of the event did not match.
            final String testResult = testResultCollector.getValue(MAX_TEST_WAIT_TIME_SEC, TimeUnit.SECONDS);
            _codeTimer.report("flow finished; success indicator = " + testResult);
            // A non-null result is the complaint string listing mismatched fields, which fails the
            // test.
            assertNull("Unexpected complaints: " + testResult, testResult);
            LOGGER.debug("Successfully finished");
        } catch(BizFailure timeoutException) {
            _codeTimer.report("flow timed out");
            fail("Test failed, timed out");
        }
        _codeTimer.reportTotalInterval("End Execution Timer");                                                              
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        _codeTimer.report("BEGIN test: " + getName());
        if(isEciInitialized()) {
            _isInitialized = true;
        }
        // Raises the generator's logger to DEBUG so its conversion steps show up in the test log.
        Logger.getLogger(AreaStatusEventGenerator.class).setLevel(Level.DEBUG);
    }

    @Override
    protected void tearDown() throws Exception {
        _codeTimer.report("END test: " + getName());
        super.tearDown();
    }

    private static void resetTestData() {
        // Conversion is only checked here; the result is not kept.
        LocPosition locPosition = TransformersHelper.createLocPositionFromLocString(
                STACK_BIN_NAME);
        assertNotNull("could not create LocPosition from test location", locPosition);
    }

    @Nullable
    private static String getEventDataComplaints(@NotNull final ValueSource inBusEventValues) {
        LOGGER.debug("testData: checking event generator values: " + inBusEventValues);
        
        final Collection<MetafieldId> mismatchedFields = new ArrayList<MetafieldId>();
        if(!STACK_BIN_NAME.equals(inBusEventValues.getFieldValue(ArgoField.STACKSTATUS_BIN_NAME))) {
            mismatchedFields.add(ArgoField.STACKSTATUS_BIN_NAME) ;
        }
        
        // check the stack status
        final Character teamsStackStatus = (Character) inBusEventValues.getFieldValue(EciBizMetafield.ECI_STACK_STATUS_IMPEDIMENT_CHAR);
        LOGGER.debug("Expecting '"+TransformersHelper.getStackStatusImpedimentCharFromAreaStatus(STACK_STATUS)+ "' and got '"+ teamsStackStatus +"'");
        assertEquals(Character.valueOf(TransformersHelper.getStackStatusImpedimentCharFromAreaStatus(STACK_STATUS)), teamsStackStatus);
        
        if (mismatchedFields.isEmpty()) {
            return null;
        }
        return "mis-matched field(s): " + mismatchedFields.toString();
    }

    private static final Logger LOGGER = Logger.getLogger(AreaStatusTransformerSaTestSuite.class);
    /**
     * With the constants above this produces INSERT INTO AREA_STATUS(AREA, STATUS)
     * VALUES('YARD.01ASC.1.008.1', '0'), with the status quoted as text.
     */
    private static final String INSERT_AREASTATUS_ENTRY_SQLTEMPLATE = "INSERT INTO AREA_STATUS(AREA, STATUS) VALUES('%s', '%d')";
    private final CodeTimer _codeTimer = new CodeTimer(LOGGER);
    private boolean _isInitialized;
}
