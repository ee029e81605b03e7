package com.talbero.control.integration.yardcrane.master;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.control.eci.client.util.EciQueues;
import com.talbero.control.eci.emulation.EciTestHelper;
import com.talbero.control.eci.util.DbEcsTestMethods;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.jms.Message;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;

/**
 * Checks that each AREA_STATUS row yields one area status JMS message, matched to its row by block
 * id.
 */
public class AreaStatusMasterFlowSaTestSuite extends BaseYcMasterFlowTestCase
{

  public AreaStatusMasterFlowSaTestSuite( String inS ) throws Exception
  {
    super( inS );
  }

  /**
   * This method tests if the table AREA_STATUS is empty at the beginning of the tests and whether the area status
   * queue has no message
   * @throws Exception
   */
  public void testAreaStatusTableIsEmpty() throws Exception
  {
    // When the adapter type is reported as not configured, the test returns without asserting and
    // so passes.
    if ( EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged( getEciAdapterType() ) )
    {
      return;
    }

    // Assert: the AreaStatus table must be empty
    assertEquals( "AREA_STATUS table must be empty", 0, getYcDatabaseHelper().getNumberOfRecords( "area_status" ) );

    // Assert: Area status queue has no message
    getJmsConsumer().assertQueueIsEmpty( getEcsAreaStatusQueueName() );
  }


  /**
   * This method inserts a single record into the AREA_STATUS table
   * @throws Exception
   */
  public void testOneRecordInTable() throws Exception
  {
    if ( EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged( getEciAdapterType() ) )
    {
      return;
    }

    List<String> blockIdList = Arrays.asList( "01" );

    insertRecordAndAssertJmsQueue( blockIdList );
  }


  /**
   * This method inserts a multiple records in the AREA_STATUS table
   * @throws Exception
   */
  public void testMultipleRecordsInAreaStatusTable() throws Exception
  {
    if ( EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged( getEciAdapterType() ) )
    {
      return;
    }

    // Two distinct blocks must give two messages.
    List<String> blockIdList = Arrays.asList( "01", "02" );

    insertRecordAndAssertJmsQueue( blockIdList );
  }


  /**
   * This method inserts a multiple records in the AREA_STATUS table
   */
  private void insertRecordAndAssertJmsQueue( List<String> inBlockIdList ) throws Exception
  {

    // Start: Start waiting for Jms Message in a new thread before continuing further
    Future<List<Message>> future = getJmsConsumer().registerQueueListener( getEcsAreaStatusQueueName(), inBlockIdList.size() );

    // Action: Insert multiple records into the AREA_STATUS table
    for ( String block : inBlockIdList )
    {
      // The listener above was registered for inBlockIdList.size() messages before these inserts,
      // so no message can be missed.
      insertRecordIntoAreaStatus( block );
    }

    // Assert: Check the number of Jms Messages that are collected
    List<Message> outputMessage = future.get( 40, TimeUnit.SECONDS );
    // The future waits at most 40 seconds; a TimeoutException fails the test.
    assertNotNull( outputMessage );
    assertEquals( inBlockIdList.size(), outputMessage.size() );

    for ( Message message : outputMessage )
    {

      checkParamDestinationService( message, "ycEciWorkerFlowEndpoint" );
      Map<String, Object> jmsProperties = getJmsConsumer().getContentsOfQueue( message );
      assertNotNull( jmsProperties );

      // Messages are matched by block id rather than by position, so arrival order does not
      // matter. indexOf gives -1 when the block is missing or null.
      int index = inBlockIdList.indexOf( ( String ) jmsProperties.get( "YCARS_BLOCK" ) );
      assertTrue( "Block unavailable", index >= 0 );
      String blockId = inBlockIdList.get( index );

      assertAreaStatusQueue( jmsProperties, blockId );
      // The group id is the block id, so messages for the same block share a group.
      assertGroupId( message, blockId );
    }
  }


  /**
   * This method checks for the properties of the Jms Message
   * @param inJmsProperties   (The properties of the Jms Message in the form of a map)
   * @param inBlock           (The block id of the inserted record in the AREA_STATUS table)
   */
  public void assertAreaStatusQueue( Map<String, Object> inJmsProperties, String inBlock )
  {

    // The expected values mirror the constants in insertRecordIntoAreaStatus: cell "01", bay "02",
    // bay type "RMG" and status 1.
    assertEquals( "The cell should match", "01", inJmsProperties.get( "YCARS_CELL" ) );
    assertEquals( "The block should match", inBlock, inJmsProperties.get( "YCARS_BLOCK" ) );
    // Read through Number so the check holds whatever numeric type the status arrives as.
    assertEquals( "The status should match", 1, ( ( Number ) inJmsProperties.get( "YCARS_STATUS" ) ).intValue() );
    assertEquals( "The bay should match", "02", inJmsProperties.get( "YCARS_BAY" ) );
    assertEquals( "The bay type should match", "RMG", inJmsProperties.get( "YCARS_BAY_TYPE" ) );
    // The trailing 1 in the insert is expected back as Boolean.TRUE.
    assertEquals( "The active should match", Boolean.TRUE, inJmsProperties.get( "YCARS_ACTIVE" ) );

    assertEquals( "The ECIMESSAGETYPE should be yc_area_status", "yc_area_status", inJmsProperties.get( "ECIMESSAGETYPE" ) );
    assertEquals( "The eciAdapterId added to the payload must be yardcrane1", getEciAdapterId(), inJmsProperties.get( "eciAdapterId" ) );

    assertTrue( "The UPDATED timestamp should be within the last one minute",
          ( ( Date ) inJmsProperties.get( "YCARS_UPDATED" ) ).after( DateUtils.addMinutes( ArgoUtils.timeNow(), -1 ) ) );
    assertTrue( "The CREATED timestamp should be within the last one minute",
          ( ( Date ) inJmsProperties.get( "YCARS_CREATED" ) ).after( DateUtils.addMinutes( ArgoUtils.timeNow(), -1 ) ) );
  }


  /**
   * This method inserts values into the AREA_STATUS table
   * @param inBlock   (The block id with which the record is inserted into the AREA_STATUS table)
   * @throws Exception
   */
  public void insertRecordIntoAreaStatus( String inBlock ) throws Exception
  {
    LOGGER.info( "Inserting a record into AREA_STATUS" );
    // No column list is given, so the values must follow the table's column order. The time
    // keyword stays unquoted so the database evaluates it at insert.
    getYcDatabaseHelper().execute( String.format( "insert into %s values(%s, %s, %s, %s, %s, %s, %s, %s)",
          "area_status", DbEcsTestMethods.wrap( inBlock ), DbEcsTestMethods.wrap( "RMG" ), DbEcsTestMethods.wrap( "02" ),
          DbEcsTestMethods.wrap( "01" ), 1, getCurrentTimeKeyword(), getCurrentTimeKeyword(), 1 ) );
  }


  /**
   * Gets the name of the ECS Area Status queue
   * @return (The name of the ECS Area Status queue - with the scope coordinates appended when the ECI service is enabled)
   */
  private String getEcsAreaStatusQueueName()
  {
    return getJmsQueueName( EciQueues.YC_AREA_STATUS_QUEUE );
  }

  @SuppressWarnings({"UnusedDeclaration"})
  private static final Logger LOGGER = Logger.getLogger( AreaStatusMasterFlowSaTestSuite.class );
}
