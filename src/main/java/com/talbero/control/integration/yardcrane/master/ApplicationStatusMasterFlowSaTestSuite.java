package com.talbero.control.integration.yardcrane.master;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.control.eci.client.util.EciQueues;
import com.talbero.control.eci.emulation.EciTestHelper;
import com.talbero.control.eci.util.DbEcsTestMethods;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.jms.Message;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;

/**
 * Checks that one ECS_APPLICATION_STATUS row yields one JMS message on the ECS application status
 * queue, and that N4_APPLICATION_STATUS gets a fresh record.
 */
public class ApplicationStatusMasterFlowSaTestSuite extends BaseYcMasterFlowTestCase
{

  public ApplicationStatusMasterFlowSaTestSuite( String inS ) throws Exception
  {
    super( inS );
  }

  /**
   * This method tests if the table ECS_APPLICATION_STATUS is empty at the beginning of the tests and whether the
   application status queue has no message
   * @throws Exception
   */
  public void testEcsApplicationTableIsEmpty() throws Exception
  {
    // When the helper reports the adapter type as not configured, the test returns before
    // asserting anything, so it passes without checking.
    if ( EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged( getEciAdapterType() ) )
    {
      return;
    }

    // Assert: the ecs_application_status table must be empty
    assertEquals( "The ECS_APPLICATION_STATUS table must be empty", 0, getYcDatabaseHelper().getNumberOfRecords(
          "ECS_APPLICATION_STATUS" ) );

    // Assert: Ecs application status queue has no message
    getJmsConsumer().assertQueueIsEmpty( getEcsAppStatusQueueName() );
  }


  /**
   * This method inserts one record into the ECS_APPLICATION_STATUS table and tests whether the Queue receives one
   message
   * @throws Exception
   */
  public void testOneRecordInEcsApplicationStatusTable () throws Exception
  {
    if ( EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged( getEciAdapterType() ) )
    {
      return;
    }

    // Start: Start waiting for Jms Message in a new thread before continuing further
    Future<List<Message>> future = getJmsConsumer().registerQueueListener( getEcsAppStatusQueueName(), 1 );

    // Action: Insert a record into the ECS_APPLICATION_STATUS table
    insertRecordIntoECSApplicationStatus();

    // Assert: Check for the received Jms Message
    List<Message> outputMessage = future.get( 40, TimeUnit.SECONDS );
    // future.get waits at most 40 seconds; if the message never comes, a TimeoutException fails
    // the test before these asserts run.
    assertNotNull( outputMessage );
    // One inserted row must give exactly one message; a second message means a duplicate publish.
    assertEquals( 1, outputMessage.size() );

    for ( Message message : outputMessage )
    {

      // Each message must carry paramDestinationService = ycEciWorkerFlowEndpoint.
      checkParamDestinationService( message, "ycEciWorkerFlowEndpoint" );
      Map<String, Object> jmsProperties = getJmsConsumer().getContentsOfQueue( message );
      assertNotNull( jmsProperties );
      assertEcsApplicationStatusQueue( jmsProperties );
      // Application status messages are grouped under the fixed id "ECS", the same value inserted
      // as the system id.
      assertGroupId( message, "ECS" );
    }
  }


  /**
   * This method asserts the records in the N4_APPLICATION_STATUS table
   * @throws Exception
   */
  public void testN4ApplicationStatusTable() throws Exception
  {
    if ( EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged( getEciAdapterType() ) )
    {
      return;
    }

    // Get the N4 Application status record
    List<Map<String, Object>> queryResult = getN4ApplicationStatusRecord();
    // Exactly one row must exist; zero or several rows both fail here.
    assertEquals( 1, queryResult.size() );

    Map<String, Object> firstRecord = queryResult.get( 0 );

    assertEquals( "The SYSTEM_ID should be SPARCS N4", "SPARCS N4", firstRecord.get( "SYSTEM_ID" ) );
    assertEquals( "The STATUS should be UP", "UP", firstRecord.get( "STATUS" ) );

    // The cast needs the driver to return a java.util.Date subtype for UPDATED.
    Date updatedTime = ( Date ) firstRecord.get( "UPDATED" );
    // The window is one minute back from local time; at 10:05:00 the cutoff is 10:04:00, so the
    // database and test clocks must agree within that minute.
    assertTrue( "The UPDATED time should be within the last one minute",
          updatedTime.after( DateUtils.addMinutes( ArgoUtils.timeNow(), -1 ) ) );
  }


  /**
   * This method checks for the properties of the JMS message
   * @param inJmsProperties   (The properties of the JMS message in the form of a map)
   */
  public void assertEcsApplicationStatusQueue( Map<String, Object> inJmsProperties ) throws Exception
  {
    assertNotNull( inJmsProperties );

    assertEquals( "The SYSTEM_ID should be ECS", "ECS", inJmsProperties.get( "YCEAS_SYSTEM_ID" ) );
    assertEquals( "The STATUS should be UP", "UP", inJmsProperties.get( "YCEAS_STATUS" ) );

    // All three timestamps come from the database time keyword at insert, so each must fall after
    // now minus one minute.
    assertTrue( "The timestamp should be within the last minute",
          ( ( Date ) inJmsProperties.get( "YCEAS_START_TIME" ) ).after( DateUtils.addMinutes( ArgoUtils.timeNow(), -1 ) ) );
    assertTrue( "The timestamp should be within the last minute",
          ( ( Date ) inJmsProperties.get( "YCEAS_REFERENCE_TIME" ) ).after( DateUtils.addMinutes( ArgoUtils.timeNow(), -1 ) ) );
    assertTrue( "The timestamp should be within the last minute",
          ( ( Date ) inJmsProperties.get( "YCEAS_UPDATED" ) ).after( DateUtils.addMinutes( ArgoUtils.timeNow(), -1 ) ) );

    assertEquals( "The eciAdapterId added to the payload must be yardcrane", getEciAdapterId(), inJmsProperties.get( "eciAdapterId" ) );
    assertEquals( "The ECIMESSAGETYPE should be ecs_application_status", "ecs_application_status", inJmsProperties.get( "ECIMESSAGETYPE" ) );
  }


  /**
   * This method inserts a single record into the ECS_APPLICATION_STATUS table
   */
  private void insertRecordIntoECSApplicationStatus()
  {
    LOGGER.info( "Inserting a record into ECS_APPLICATION_STATUS" );
    // No column list is given, so the values must follow the table's column order: "ECS", two
    // times, "UP", then a time. The time keyword is left unquoted so the database evaluates it.
    getYcDatabaseHelper().execute( String.format( "insert into %s values(%s, %s, %s, %s, %s)",
          "ECS_APPLICATION_STATUS", DbEcsTestMethods.wrap( "ECS" ), getCurrentTimeKeyword(), getCurrentTimeKeyword(),
          DbEcsTestMethods.wrap( "UP" ), getCurrentTimeKeyword() ) );
  }


  /**
   * Gets the N4_APPLICATION_STATUS record in a Map
   * @return  (The N4 application status record in a Map)
   */
  private List<Map<String, Object>> getN4ApplicationStatusRecord()
  {
    // Rows whose UPDATED is still null are ignored, so polling waits until the record has actually
    // been written.
    String selectStmt = "Select * from N4_APPLICATION_STATUS where UPDATED is not null";
    // Polls for up to 10 seconds (10 * 1000 ms).
    return getEciTestMethods().waitForQueryResult( selectStmt, 10 * 1000L );
  }


  /**
   * Gets the name of the ECS Application Status queue
   * @return (The name of the ECS Application Status queue - with the scope coordinates appended when the ECI service is enabled)
   */
  private String getEcsAppStatusQueueName()
  {
    return getJmsQueueName( EciQueues.YC_ECS_APPLICATION_STATUS_QUEUE );
  }

  @SuppressWarnings({"UnusedDeclaration"})
  private static final Logger LOGGER = Logger.getLogger( ApplicationStatusMasterFlowSaTestSuite.class );
}
