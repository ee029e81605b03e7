package com.talbero.control.integration.tls.master;

import com.talbero.control.beans.tls.ContainerID;
import com.talbero.control.beans.tls.ContainerName;
import com.talbero.control.beans.tls.JobEvent;
import com.talbero.control.beans.tls.JobIdentification;
import com.talbero.control.beans.tls.JobInformation;
import com.talbero.control.beans.tls.JobInformationBase;
import com.talbero.control.beans.tls.JobInformationTargetLocked;
import com.talbero.control.beans.tls.JobStatusEnum;
import com.talbero.control.beans.tls.ReportingContainerIdentification;
import com.talbero.control.eci.client.util.EciQueues;
import com.talbero.control.eci.emulation.EciTestHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.jms.Message;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import junit.framework.AssertionFailedError;

import org.jetbrains.annotations.NotNull;

/**
 * JobEventMasterFlowSaTestSuite SA test file for JobEvent
 * asserting Jms properties.
 *
 * @see InvalidRequestResponseMasterFlowSaTestSuite
 */
public class JobEventMasterFlowSaTestSuite extends BaseTlsMasterFlowTestCase
{

  /**
   * @param inTestName {@link String}
   */
  public JobEventMasterFlowSaTestSuite ( @NotNull String inTestName )
  {
    super ( inTestName );
  }

  /**
   * Method to verify messages are not be routed to the respective queues
   * if there is no message is received.
   *
   * @throws Exception {@link Exception}
   */
  public void testEmptyInvalidRequestResponse () throws Exception
  {
    // Skips the test when no adapter type is configured, as every test here does.
    if ( EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged ( getEciAdapterType () ) )
    {
      return;
    }

    // Same name as in the invalid request response suite, but the CHE queue is checked here
    // instead of OTHER. Nothing is sent, so all three queues must already be empty.
    getJmsConsumer ().assertQueueIsEmpty ( EciQueues.TLS_WORK_ASSIGNMENT_QUEUE.getValue () );
    getJmsConsumer ().assertQueueIsEmpty ( EciQueues.TLS_CONTAINER_REF_QUEUE.getValue () );
    getJmsConsumer ().assertQueueIsEmpty ( EciQueues.TLS_CHE_QUEUE.getValue () );
  }

  /**
   * Assert one JobEvent, with Job Information with jobId prefixed WA-
   * received and routed to the respective queue successfully
   *
   * @throws Exception {@link Exception} Reason for test failure
   */
  public void testSingleJobEventRequestIdPrefixedWithWA () throws Exception
  {
    if ( EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged ( getEciAdapterType () ) )
    {
      return;
    }
    List<String> inRequestIdList = new ArrayList<String> ();

    inRequestIdList.add ( "WA-311" );
    List<JobInformationBase> jobInformation = createJobInformationList ( inRequestIdList.size () );
    createJobEventListAndAssertMessages ( inRequestIdList, EciQueues.TLS_WORK_ASSIGNMENT_QUEUE.getValue (), jobInformation );
  }

  /**
   * Assert Multiple JobEvents, with Job Information with jobId prefixed WA-
   * received and routed to the respective queue successfully
   *
   * @throws Exception {@link Exception} Reason for test failure
   */
  public void testMultipleJobEventRequestIdPrefixedWithWA () throws Exception
  {
    if ( EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged ( getEciAdapterType () ) )
    {
      return;
    }
    List<String> inRequestIdList = new ArrayList<String> ();

    inRequestIdList.add ( "WA-311" );
    inRequestIdList.add ( "WA-567" );

    List<JobInformationBase> jobInformation = createJobInformationList ( inRequestIdList.size () );
    createJobEventListAndAssertMessages ( inRequestIdList, EciQueues.TLS_WORK_ASSIGNMENT_QUEUE.getValue (), jobInformation );
  }

  /**
   * Assert one JobEvent, with Job Information with jobId prefixed UFV-
   * received and routed to the respective queue successfully
   *
   * @throws Exception {@link Exception} Reason for test failure
   */
  public void testSingleJobEventRequestIdPrefixedWithUFV () throws Exception
  {
    if ( EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged ( getEciAdapterType () ) )
    {
      return;
    }
    List<String> inRequestIdList = new ArrayList<String> ();

    inRequestIdList.add ( "UFV-311" );
    List<JobInformationBase> jobInformation = createJobInformationList ( inRequestIdList.size () );
    // Unlike invalid request responses, a job event with a UFV- job ID is expected on the work
    // assignment queue, not the container reference queue.
    createJobEventListAndAssertMessages ( inRequestIdList, EciQueues.TLS_WORK_ASSIGNMENT_QUEUE.getValue (), jobInformation );
  }

  /**
   * Assert Multiple JobEvent, with Job Information with jobId prefixed UFV-
   * received and routed to the respective queue successfully
   *
   * @throws Exception {@link Exception} Reason for test failure
   */
  public void testMultipleJobEventRequestIdPrefixedWithUFV () throws Exception
  {
    if ( EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged ( getEciAdapterType () ) )
    {
      return;
    }
    List<String> inRequestIdList = new ArrayList<String> ();

    inRequestIdList.add ( "UFV-311" );
    inRequestIdList.add ( "UFV-123" );

    List<JobInformationBase> jobInformation = createJobInformationList ( inRequestIdList.size () );
    createJobEventListAndAssertMessages ( inRequestIdList, EciQueues.TLS_WORK_ASSIGNMENT_QUEUE.getValue (), jobInformation );
  }

  /**
   * Assert one JobEvent, with Job Information with jobId not prefixed with UFV-or WA-
   * received and routed to the .CHE Out queue successfully
   *
   * @throws Exception {@link Exception} Reason for test failure
   */
  public void testSingleUnsolicitedEvent () throws Exception
  {
    if ( EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged ( getEciAdapterType () ) )
    {
      return;
    }
    List<String> inRequestIdList = new ArrayList<String> ();

    // A job ID with neither prefix is treated as an unsolicited event and is expected on the CHE
    // queue.
    inRequestIdList.add ( "345" );
    List<JobInformationBase> jobInformation = createJobInformationList ( inRequestIdList.size () );
    createJobEventListAndAssertMessages ( inRequestIdList, EciQueues.TLS_CHE_QUEUE.getValue (), jobInformation );
  }

  /**
   * Assert Multiple JobEvents, with Job Information with jobId not prefixed with UFV-or WA-
   * received and routed to the .CHE Out queue successfully
   *
   * @throws Exception {@link Exception} Reason for test failure
   */
  public void testMultipleUnsolicitedEvent () throws Exception
  {
    if ( EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged ( getEciAdapterType () ) )
    {
      return;
    }
    List<String> inRequestIdList = new ArrayList<String> ();

    inRequestIdList.add ( "345" );
    inRequestIdList.add ( "789" );
    List<JobInformationBase> jobInformation = createJobInformationList ( inRequestIdList.size () );
    createJobEventListAndAssertMessages ( inRequestIdList, EciQueues.TLS_CHE_QUEUE.getValue (), jobInformation );
  }

  /**
   * Assert one JobEvent, with Job Information is of type JobInformationTargetLocked and JobId
   * prefixed with WA-
   * received and routed to the Work Assignment Queue successfully
   *
   * @throws Exception {@link Exception} Reason for test failure
   */
  public void testJobInformationInstanceOfJobInformationTargetLocked () throws Exception
  {
    if ( EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged ( getEciAdapterType () ) )
    {
      return;
    }
    List<String> requestIdList = new ArrayList<String> ();

    requestIdList.add ( "WA-311" );

    // Target-locked job information carries one container identification and no status.
    List<JobInformationBase> jobInformationTargetLockedList = createJobInformationTargetLockedList ( requestIdList.size () );
    createJobEventListAndAssertMessages ( requestIdList, EciQueues.TLS_WORK_ASSIGNMENT_QUEUE.getValue (), jobInformationTargetLockedList );
  }

  /**
   * Assert Multiple JobEvent, with Job Information is of type JobInformationTargetLocked and  JobId
   * prefixed with WA-
   * received and routed to the Work Assignment Queue successfully
   *
   * @throws Exception {@link Exception} Reason for test failure
   */
  public void testMultipleJobInformationInstanceOfJobInformationTargetLocked () throws Exception
  {
    if ( EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged ( getEciAdapterType () ) )
    {
      return;
    }
    List<String> requestIdList = new ArrayList<String> ();

    requestIdList.add ( "WA-311" );
    requestIdList.add ( "WA-567" );

    List<JobInformationBase> jobInformationTargetLockedList = createJobInformationTargetLockedList ( requestIdList.size () );
    createJobEventListAndAssertMessages ( requestIdList, EciQueues.TLS_WORK_ASSIGNMENT_QUEUE.getValue (), jobInformationTargetLockedList );
  }

  /**
   * Assert routed jobEvent to the respects queues.
   *
   * @param inRequestIdList      {@link List} List of {@link String}
   * @param inQueueName          {@link String} Name of the Queue to be asserted
   * @param inJobInformationBase {@link JobInformationBase} either JobInformation/ JobInformationTargetLocked
   * @throws Exception {@link Exception} Reason for test failure
   */

  private void createJobEventListAndAssertMessages ( List<String> inRequestIdList, String inQueueName, List<JobInformationBase> inJobInformationBase )
    throws Exception
  {
    final List<JobEvent> jobEventList = new ArrayList<JobEvent> ();

    // One timestamp is shared by all events and must come back equal after marshalling and
    // unmarshalling.
    GregorianCalendar c = new GregorianCalendar ();
    c.setTime ( new Date () );
    XMLGregorianCalendar calendar = DatatypeFactory.newInstance ().newXMLGregorianCalendar ( c );
    int i = 0;
    // Request IDs and job information are paired by position, with i advancing in step with the
    // loop, so both lists must be the same length.
    assertEquals ( inRequestIdList.size (), inJobInformationBase.size () );
    for ( String requestId : inRequestIdList )
    {
      JobInformationBase jobInformationBase = inJobInformationBase.get ( i++ );
      JobIdentification jobIdentification = new JobIdentification ();
      jobIdentification.setUpdateCounter ( _updateCounter );
      jobIdentification.setValue ( requestId );
      // The caller's job information objects are modified here: the job ID, with its update
      // counter, is set on each of them.
      jobInformationBase.setJobID ( jobIdentification );
      JobEvent jobEvent = new JobEvent ();
      jobEvent.setTimestamp ( calendar );
      jobEvent.setJobInformation ( jobInformationBase );
      jobEventList.add ( jobEvent );
    }
    // Registered before sending, so no message is missed. It expects one message per request ID.
    Future <List<Message>> future = getJmsConsumer ().registerQueueListener ( inQueueName, inRequestIdList.size () );
    for ( JobEvent jobEvent : jobEventList )
    {
      sendMarshalledObjectToQueue ( "TOS.IN", jobEvent );
    }
    // Throws TimeoutException if fewer messages than request IDs reach the queue within 40
    // seconds.
    List<Message> messages = future.get ( 40, TimeUnit.SECONDS );
    assertNotNull ( messages );
    for ( Message message : messages )
    {
      assertJmsProperties ( message );
      Map<String, Object> properties = getJmsConsumer ().getContentsOfQueue ( message );
      // Checked only when assertions are enabled with -ea. Otherwise a wrong type fails at the
      // cast.
      assert properties.get ( "tls_request_message" ) instanceof JobEvent;
      JobEvent jobEventMessage = ( JobEvent ) properties.get ( "tls_request_message" );
      assertEquals ( calendar, jobEventMessage.getTimestamp () );
      JobInformationBase jobInformationBase;
      // Messages may arrive in any order. The type of the job information, not its position,
      // decides which checks apply.
      if ( jobEventMessage.getJobInformation () instanceof JobInformationTargetLocked )
      {
        final JobInformationTargetLocked jobInformation = ( JobInformationTargetLocked ) jobEventMessage.getJobInformation ();
        jobInformationBase = jobInformation;
        // Each target-locked entry was built with exactly one container identification, so index 0
        // is the one that was sent.
        final ReportingContainerIdentification reportingContainerIdentification = jobInformation.getTargetContainerID ().get ( 0 );
        assertEquals ( _containerId, reportingContainerIdentification.getContainerID ().getID () );
        assertEquals ( _containerName, reportingContainerIdentification.getContainerName ().getName () );
        assertTrue ( inRequestIdList.contains ( jobInformation.getJobID ().getValue () ) );
        // Matched IDs are removed from the caller's list. A duplicate delivery therefore fails the
        // contains check, and the list is empty when this method returns.
        inRequestIdList.remove ( jobInformation.getJobID ().getValue () );
      }
      else if ( jobEventMessage.getJobInformation () instanceof JobInformation )
      {
        final JobInformation jobInformationMessage = ( JobInformation ) jobEventMessage.getJobInformation ();
        jobInformationBase = jobInformationMessage;
        // Status is checked only for plain JobInformation, because target-locked entries never set
        // one.
        assertEquals ( _jobStatusEnum, jobInformationMessage.getStatus () );
        assertTrue ( inRequestIdList.contains ( jobInformationMessage.getJobID ().getValue () ) );
        inRequestIdList.remove ( jobInformationMessage.getJobID ().getValue () );
      }
      else
      {
        throw new AssertionFailedError ( "Message of unexpected type received" );
      }
      assertEquals ( _cheId, jobInformationBase.getCHEID () );
      assertEquals ( _updateCounter, jobInformationBase.getJobID ().getUpdateCounter () );
    }
    // Together with the listener's message count, this proves every sent ID was received exactly
    // once.
    assertTrue ( inRequestIdList.isEmpty () );
  }

  /**
   * Create JobInformation based on the list of JobInformation.
   *
   * @param inSize {@link Integer} number of JobInformation to be created.
   * @return {@link List} List of {@link JobInformationBase}
   */
  private List<JobInformationBase> createJobInformationList ( int inSize )
  {
    final List<JobInformationBase> jobInformationList = new ArrayList<JobInformationBase> ();
    // Each entry gets the same CHE ID and status, and the job ID is set later by
    // createJobEventListAndAssertMessages. An inSize of 0 gives an empty list.
    for ( int i = 0; i < inSize; i++ )
    {
      final JobInformation jobInformation = new JobInformation ();
      jobInformation.setCHEID ( _cheId );
      jobInformation.setStatus ( _jobStatusEnum );
      jobInformationList.add ( jobInformation );
    }
    return jobInformationList;
  }

  /**
   * Create JobInformationTargetLocked based on the list of JobInformationTargetLocked.
   *
   * @param inSize {@link Integer} number of JobInformationTargetLocked to be created.
   * @return {@link List} List of {@link JobInformationBase}
   */
  private List<JobInformationBase> createJobInformationTargetLockedList ( int inSize )
  {
    final List<JobInformationBase> jobInformationTargetLockedList = new ArrayList<JobInformationBase> ();
    for ( int i = 0; i < inSize; i++ )
    {
      final ContainerID containerID = new ContainerID ();
      containerID.setID ( _containerId );
      final ContainerName containerName = new ContainerName ();
      containerName.setName ( _containerName );

      ReportingContainerIdentification containerIdentification = new ReportingContainerIdentification ();
      containerIdentification.setContainerID ( containerID );
      containerIdentification.setContainerName ( containerName );

      JobInformationTargetLocked jobInformationTargetLocked = new JobInformationTargetLocked ();
      jobInformationTargetLocked.setCHEID ( _cheId );
      // Adds to the list returned by the getter. The later read of index 0 relies on that list
      // being the one stored on the object.
      jobInformationTargetLocked.getTargetContainerID ().add ( containerIdentification );
      jobInformationTargetLockedList.add ( jobInformationTargetLocked );
    }
    return jobInformationTargetLockedList;
  }

  private final String _cheId = ( "ASC23456" );
  private final String _containerId = "ABCU1234567";
  private final String _containerName = "Container";
  private final JobStatusEnum _jobStatusEnum = JobStatusEnum.PROCESSING;
  /**
   * A zero update counter is sent on every job ID and compared on each received message.
   */
  private final long _updateCounter = 0;
}
