/*
 * Shared base for the yard-crane master-flow tests. setUp creates one DbEcsTestMethods for the
 * adapter id, and the database-helper and time-keyword accessors reach the database through it, so
 * they need setUp to have run first. It also checks a message's paramDestinationService property
 * and builds queue names.
 */
package com.talbero.control.integration.yardcrane.master;

import com.talbero.control.database.eci.EcsDbDatabaseHelper;
import com.talbero.control.eci.client.util.EciQueues;
import com.talbero.control.eci.util.DbEcsTestMethods;
import com.talbero.control.integration.BaseMasterFlowTestCase;

import java.util.Map;

import javax.jms.Message;

import org.apache.activemq.command.ActiveMQObjectMessage;
import org.jetbrains.annotations.NotNull;

public class BaseYcMasterFlowTestCase extends BaseMasterFlowTestCase
{

  private DbEcsTestMethods _ycEciTestMethods;

  public BaseYcMasterFlowTestCase( String inS ) throws Exception
  {
    super( inS );
  }

  @Override
  public void setUp() throws Exception
  {
    super.setUp();
    // Runs after super.setUp and only while the field is null, so repeated setUp calls on one
    // instance keep the same helper.
    if ( _ycEciTestMethods == null ) {_ycEciTestMethods = new DbEcsTestMethods( getEciAdapterId() );}
  }

  protected DbEcsTestMethods getEciTestMethods()
  {
    return _ycEciTestMethods;
  }


  /**
   * Asserts the destination service is what is expected
   * @param inMessage                 the message received in Jms queue
   * @param inParamDestinationService parameter destination service
   * @throws Exception
   */
  protected void checkParamDestinationService( @NotNull Message inMessage, @NotNull String inParamDestinationService ) throws Exception
  {
    // The cast requires an ActiveMQ object message; any other Message type throws
    // ClassCastException.
    Map<String, Object> properties = ( ( ActiveMQObjectMessage ) inMessage ).getProperties();
    assertEquals( inParamDestinationService, properties.get( "paramDestinationService" ) );
  }


  protected String getJmsQueueName( @NotNull EciQueues inEciQueue )
  {
    StringBuilder queueName = new StringBuilder( inEciQueue.getValue() );
    // Example: queue value Q with scope coordinates S gives "Q_S" when the service is enabled,
    // otherwise just "Q".
    if ( getEciServiceEnabled() )
    {
      queueName.append( "_" ).append( getScopeCoordinates() );
    }
    return queueName.toString();
  }


  protected EcsDbDatabaseHelper getYcDatabaseHelper()
  {
    return _ycEciTestMethods.getDatabaseHelper();
  }


  protected String getCurrentTimeKeyword()
  {
    return getYcDatabaseHelper().getCurrentTimeKeyword();
  }

}
