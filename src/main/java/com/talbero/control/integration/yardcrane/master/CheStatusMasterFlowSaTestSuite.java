package com.talbero.control.integration.yardcrane.master;

import com.talbero.control.eci.client.util.EciQueues;
import com.talbero.control.eci.emulation.EciTestHelper;
import com.talbero.control.eci.util.DbEcsTestMethods;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.jms.Message;

import org.apache.log4j.Logger;

/**
 * Checks that each STATUS row yields one CHE status JMS message, matched to its row by CHE id.
 */
public class CheStatusMasterFlowSaTestSuite extends BaseYcMasterFlowTestCase
{

  public CheStatusMasterFlowSaTestSuite( String inS ) throws Exception
  {
    super( inS );
  }


  /**
   * This method tests if the table STATUS is empty at the beginning of the tests and whether the status
   * queue has no message
   * @throws Exception
   */
  public void testStatusTableIsEmpty() throws Exception
  {
    // When the adapter type is reported as not configured, the test returns without asserting and
    // so passes.
    if ( EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged( getEciAdapterType() ) )
    {
      return;
    }

    // Assert: The status table should be empty
    assertEquals( "STATUS table must be empty", 0, getYcDatabaseHelper().getNumberOfRecords( "STATUS" ) );

    // Assert: Che status queue has no message
    getJmsConsumer().assertQueueIsEmpty( getEcsYcStatusQueueName() );
  }

  /**
   * This method inserts a single record in the STATUS table
   * @throws Exception
   */
  public void testRecordInStatusTable() throws Exception
  {
    if ( EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged( getEciAdapterType() ) )
    {
      return;
    }

    List<String> cheIdList = Arrays.asList( "RMG01" );

    insertRecordAndAssertJmsQueue( cheIdList );
  }


  /**
   * This method inserts multiple records in the STATUS table
   * @throws Exception
   */
  public void testMultipleRecordsInStatusTable() throws Exception
  {
    if ( EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged( getEciAdapterType() ) )
    {
      return;
    }

    // Three distinct ids must give three messages. "RMG100" is longer than the others.
    List<String> cheIdList = Arrays.asList( "RMG02", "RMG03", "RMG100" );

    insertRecordAndAssertJmsQueue( cheIdList );
  }


  /**
   * This method inserts records in the STATUS table and checks whether the inserted values produce a CHE Status Jms message
   */
  private void insertRecordAndAssertJmsQueue( List<String> inCheIdList ) throws Exception
  {

    // Start: Start waiting for Jms Message in a new thread before continuing further
    Future<List<Message>> future = getJmsConsumer().registerQueueListener( getEcsYcStatusQueueName(), inCheIdList.size() );

    // Action: Insert multiple records into the STATUS table
    for ( String cheId : inCheIdList )
    {
      // The listener was registered for inCheIdList.size() messages before these inserts, so early
      // messages are not lost.
      insertRecordIntoStatus( cheId );
    }

    // Assert: Check the number of Jms Messages that are collected
    List<Message> outputMessage = future.get( 40, TimeUnit.SECONDS );
    // Waits at most 40 seconds; a TimeoutException fails the test.
    assertNotNull( outputMessage );
    assertEquals( inCheIdList.size(), outputMessage.size() );

    for ( Message message : outputMessage )
    {

      checkParamDestinationService( message, "ycEciWorkerFlowEndpoint" );

      Map<String, Object> jmsProperties = getJmsConsumer().getContentsOfQueue( message );
      assertNotNull( jmsProperties );

      // Assert: Check whether the inserted record has published a CHE Status Jms message and
      // whether the CHE ID matches with the given value
      int index = inCheIdList.indexOf( ( String ) jmsProperties.get( "YCCHS_CHE_ID" ) );
      // Matching by CHE id means arrival order does not matter; a missing or null id gives -1.
      assertTrue( "CHE id could not be found in jms", index >= 0 );
      String cheId = inCheIdList.get( index );

      assertCheStatusQueue( jmsProperties, cheId );
      // The group id is the CHE id, so messages for the same CHE share a group.
      assertGroupId( message, cheId );
    }
  }


  /**
   * This method checks for the properties of the Jms Message
   * @param inJmsProperties     (The properties of the Jms Message in the form of a map)
   * @param inCheId             (The CHE ID of the inserted record in the STATUS table)
   * @throws Exception
   */
  public void assertCheStatusQueue( Map<String, Object> inJmsProperties, String inCheId ) throws Exception
  {
    assertNotNull( inJmsProperties );

    // The CHE id is the only column value checked here; the other inserted values are not
    // compared.
    assertEquals( "The CHE ID should match", inCheId, inJmsProperties.get( "YCCHS_CHE_ID" ) );

    assertEquals( "The eciAdapterId added to the payload must be yardcrane1", getEciAdapterId(), inJmsProperties.get( "eciAdapterId" ) );
    assertEquals( "The ECIMESSAGETYPE should be yc_che_status", "yc_che_status", inJmsProperties.get( "ECIMESSAGETYPE" ) );
  }


  /**
   * This method inserts one record into the STATUS table
   * @param inCheId   (The CHE ID with which the record is inserted into the STATUS table)
   */
  public void insertRecordIntoStatus( String inCheId )
  {
    LOGGER.info( "Inserting a record into STATUS" );
    // Twelve positional values with no column list, so their order must match the table. The time
    // keyword is left unquoted for the database to evaluate.
    getYcDatabaseHelper().execute( String.format( "insert into status values(%s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s)",
          DbEcsTestMethods.wrap( inCheId ), DbEcsTestMethods.wrap( "AUTO" ), DbEcsTestMethods.wrap( "WORKING" ), 100, 100,
          DbEcsTestMethods.wrap( "02" ), DbEcsTestMethods.wrap( "RMG" ), DbEcsTestMethods.wrap( "20" ),
          getCurrentTimeKeyword(), DbEcsTestMethods.wrap( "ABCD1234567" ), DbEcsTestMethods.wrap( "WAITING_FOR_INSTRUCTION" ), 1 ) );
  }


  /**
   * Gets the name of the ECS Che Status queue
   * @return (The name of the ECS Che Status queue - with the scope coordinates appended when the ECI service is enabled)
   */
  private String getEcsYcStatusQueueName()
  {
    return getJmsQueueName( EciQueues.YC_STATUS_QUEUE );
  }


  @SuppressWarnings({"UnusedDeclaration"})
  private static final Logger LOGGER = Logger.getLogger( CheStatusMasterFlowSaTestSuite.class );
}
