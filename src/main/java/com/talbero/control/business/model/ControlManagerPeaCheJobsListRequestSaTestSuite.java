/*
 * Checks that the control manager's CHE job-list request returns the CHE data, filter, sorter and
 * work-instruction keys that a local socket server sends back, and reports an error for an unknown
 * CHE. setUp builds a yard with three RTG CHEs, writes it through the harness, keeps their names
 * and gkeys, and starts LocalTestBentoServer on port 8888. Each test opens a persistence session
 * with throwIfError(false) and runs the control manager inside it. The test then checks either the
 * returned CheJobs or the session's message collector. The constants below are used both to build
 * the server's reply and in the asserts, so a change to one side changes both.
 */
package com.talbero.control.business.model;

import com.talbero.argo.ArgoPropertyKeys;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.bento.TestBentoServer;
import com.talbero.argo.business.bento.processor.CheJobs;
import com.talbero.argo.business.bento.processor.CheJobsWiInfo;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.TestFixture;
import com.talbero.community.bento.BentoNode;
import com.talbero.community.message.Message;
import com.talbero.control.business.api.IControlManager;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.yard.testharness.YardFixture;
import com.talbero.yard.testharness.YardModel;
import com.talbero.yard.testharness.YardModelFactory;
import com.talbero.yard.testharness.che.CheBuilder;
import com.talbero.yard.testharness.che.CheFixture;
import com.talbero.yard.testharness.che.CheModel;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Level;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class ControlManagerPeaCheJobsListRequestSaTestSuite extends BaseN4Test {

  /**
   * Started in setUp and stopped in tearDown, so each test gets its own server on the same port.
   */
  private LocalTestBentoServer _testBentoServer;

  /**
   * The server looks for these names in the request text to decide which CHE groups go into its
   * reply.
   */
  private String _cheName1;
  private String _cheName2;
  private String _cheName3;

  /**
   * The tests pass these gkeys to the control manager and expect them back in each CheJobs.
   */
  private Long _cheGkey1;
  private Long _cheGkey2;
  private Long _cheGkey3;

  /**
   * Yard and CHE fixtures supply the base data that the yard and CHE models are built on.
   */
  protected Collection<TestFixture> getFixtures() {
    return Arrays.asList(YardFixture.INSTANCE, CheFixture.INSTANCE);
  }

  /**
   * CHE1 gets one work instruction, CHE2 gets two, and CHE3 gets none, so the tests cover the one,
   * many and empty cases.
   */
  private static final Long CHE1_WI1_GKEY = 1001L;

  private static final Long CHE2_WI1_GKEY = 2001L;
  private static final Long CHE2_WI2_GKEY = 2002L;

  /**
   * The pkeys pair by array index with the gkeys above, for example 2002 with -2002, when
   * createCheGroupNode writes each work-instruction node.
   */
  private static final Long CHE1_WI1_PKEY = -1001L;

  private static final Long CHE2_WI1_PKEY = -2001L;
  private static final Long CHE2_WI2_PKEY = -2002L;

  /**
   * These strings only pass through the server's reply and come back unchanged as the job-list
   * filter and sorter.
   */
  private static final String CHE1_FILTER = "Fat Containers";
  private static final String CHE1_SORTER = "First Come First Served";

  private static final String CHE2_FILTER = "Default";
  private static final String CHE2_SORTER = "Priority";

  private static final String CHE3_FILTER = "N4 Sequence";
  private static final String CHE3_SORTER = "N4 Sequence";

  @Before
  public void setUp() {

    YardModel yardModel = YardModelFactory.twoTranstainerBlocks();

    CheModel cheModel = new CheModel(yardModel);
    // All three CHEs are RTGs built on the two-transtainer-block yard; they differ only in the
    // reply the server gives for each one.
    CheBuilder che1 = cheModel.createChe(CheKindEnum.RTG);
    CheBuilder che2 = cheModel.createChe(CheKindEnum.RTG);
    CheBuilder che3 = cheModel.createChe(CheKindEnum.RTG);
    harness().writeModel(cheModel);

    _cheName1 = che1.getCheName();
    _cheName2 = che2.getCheName();
    _cheName3 = che3.getCheName();

    _cheGkey1 = che1.getCheGkey();
    _cheGkey2 = che2.getCheGkey();
    _cheGkey3 = che3.getCheGkey();

    // Turns on debug logging for the local server so its traffic appears in test output.
    _loggers.setLevel(LocalTestBentoServer.class, Level.DEBUG);

    // The port is fixed, and the server is started before any test calls the control manager.
    _testBentoServer = new LocalTestBentoServer(8888);
    _testBentoServer.start();
  }

  @After
  public void tearDown() {
    // If setUp fails before the server is created, the field is still null and there is nothing to
    // shut down.
    if(_testBentoServer != null) {
      _testBentoServer.shutdown();
    }
  }

  @Test
  public void testGetCheJobsListInvalidChe() {
    // With throwIfError(false), a failure is stored in the message collector instead of being
    // thrown, and the asserts below inspect it.
    PersistenceTemplate<List<CheJobs>> pt = session().throwIfError(false).open();
    pt.invokeRunnable(() -> {
      IControlManager controlManager = (IControlManager) Roastery.getBean("controlManager");
      // No CHE in the model has gkey -1. Sending it with a valid gkey must produce a CHE_NOT_FOUND
      // error, not a partial result.
      Long cheInvalidGkey = -1L;
      controlManager.getCheJobsListFromEcn4(Arrays.asList(_cheGkey1, cheInvalidGkey));
    });
    MessageCollector mc = pt.getMessageCollector();
    Assert.assertNotNull(mc);
    Assert.assertTrue(mc.hasError());
    Assert.assertTrue(mc.containsMessage(ArgoPropertyKeys.CHE_JOBS_LIST_REQUEST_CHE_NOT_FOUND));
  }

  @Test
  public void testGetCheJobsListOneCheOneJob() {
    PersistenceTemplate<List<CheJobs>> pt = session().throwIfError(false).open();
    // invokeCallable returns the lambda's result, and the chained throwIfError() turns any
    // collected error into a test failure before getResult reads the list.
    List<CheJobs> cheJobsList = pt.invokeCallable(() -> {
      IControlManager controlManager = (IControlManager) Roastery.getBean("controlManager");
      return controlManager.getCheJobsListFromEcn4(Collections.singletonList(_cheGkey1));
    }).throwIfError().getResult();
    Assert.assertNotNull(cheJobsList);
    // One requested CHE gives one CheJobs whose single work instruction carries gkey 1001 and pkey
    // -1001.
    Assert.assertEquals(1, cheJobsList.size());
    CheJobs cheJobs = cheJobsList.get(0);
    Assert.assertEquals(_cheGkey1, cheJobs.getCheGkey());
    Assert.assertEquals(_cheName1, cheJobs.getCheShortName());
    Assert.assertEquals(CHE1_FILTER, cheJobs.getJobListFilter());
    Assert.assertEquals(CHE1_SORTER, cheJobs.getJobListSorter());
    Assert.assertNotNull(cheJobs.getWiList());
    Assert.assertEquals(1, cheJobs.getWiList().size());
    CheJobsWiInfo wiInfo = cheJobs.getWiList().get(0);
    Assert.assertEquals(wiInfo.getGkey(), CHE1_WI1_GKEY);
    Assert.assertEquals(wiInfo.getPkey(), CHE1_WI1_PKEY);
  }

  @Test
  public void testGetCheJobsListOneCheTwoJobs() {
    PersistenceTemplate<List<CheJobs>> pt = session().throwIfError(false).open();
    List<CheJobs> cheJobsList = pt.invokeCallable(() -> {
      IControlManager controlManager = (IControlManager) Roastery.getBean("controlManager");
      return controlManager.getCheJobsListFromEcn4(Collections.singletonList(_cheGkey2));
    }).throwIfError().getResult();
    Assert.assertNotNull(cheJobsList);
    Assert.assertEquals(1, cheJobsList.size());
    CheJobs cheJobs = cheJobsList.get(0);
    Assert.assertEquals(_cheGkey2, cheJobs.getCheGkey());
    Assert.assertEquals(_cheName2, cheJobs.getCheShortName());
    Assert.assertEquals(CHE2_FILTER, cheJobs.getJobListFilter());
    Assert.assertEquals(CHE2_SORTER, cheJobs.getJobListSorter());
    Assert.assertNotNull(cheJobs.getWiList());
    // The server writes 2001 before 2002, and the asserts require the work-instruction list to
    // keep that order.
    Assert.assertEquals(2, cheJobs.getWiList().size());
    CheJobsWiInfo wiInfo1 = cheJobs.getWiList().get(0);
    Assert.assertEquals(wiInfo1.getGkey(), CHE2_WI1_GKEY);
    Assert.assertEquals(wiInfo1.getPkey(), CHE2_WI1_PKEY);
    CheJobsWiInfo wiInfo2 = cheJobs.getWiList().get(1);
    Assert.assertEquals(wiInfo2.getGkey(), CHE2_WI2_GKEY);
    Assert.assertEquals(wiInfo2.getPkey(), CHE2_WI2_PKEY);
  }

  @Test
  public void testGetCheJobsListOneCheNoJobs() {
    PersistenceTemplate<List<CheJobs>> pt = session().throwIfError(false).open();
    List<CheJobs> cheJobsList = pt.invokeCallable(() -> {
      IControlManager controlManager = (IControlManager) Roastery.getBean("controlManager");
      return controlManager.getCheJobsListFromEcn4(Collections.singletonList(_cheGkey3));
    }).throwIfError().getResult();
    Assert.assertNotNull(cheJobsList);
    Assert.assertEquals(1, cheJobsList.size());
    CheJobs cheJobs = cheJobsList.get(0);
    Assert.assertEquals(_cheGkey3, cheJobs.getCheGkey());
    Assert.assertEquals(_cheName3, cheJobs.getCheShortName());
    Assert.assertEquals(CHE3_FILTER, cheJobs.getJobListFilter());
    Assert.assertEquals(CHE3_SORTER, cheJobs.getJobListSorter());
    // The server sends CHE3 with no work-instruction list node at all, yet the result must hold an
    // empty list rather than null.
    Assert.assertNotNull(cheJobs.getWiList());
    Assert.assertNotNull(cheJobs.getWiList());
    Assert.assertTrue(cheJobs.getWiList().isEmpty());
  }

  @Test
  public void testGetCheJobsListTwoChes() {
    PersistenceTemplate<List<CheJobs>> pt = session().throwIfError(false).open();
    List<CheJobs> cheJobsList = pt.invokeCallable(() -> {
      IControlManager controlManager = (IControlManager) Roastery.getBean("controlManager");
      return controlManager.getCheJobsListFromEcn4(Arrays.asList(_cheGkey1, _cheGkey2));
    }).throwIfError().getResult();
    Assert.assertNotNull(cheJobsList);
    // The request order, CHE1 then CHE2, matches the order the server adds the groups, so the
    // results are checked at positions 0 and 1.
    Assert.assertEquals(2, cheJobsList.size());
    CheJobs cheJobs = cheJobsList.get(0);
    Assert.assertEquals(_cheGkey1, cheJobs.getCheGkey());
    Assert.assertEquals(_cheName1, cheJobs.getCheShortName());
    Assert.assertEquals(CHE1_FILTER, cheJobs.getJobListFilter());
    Assert.assertEquals(CHE1_SORTER, cheJobs.getJobListSorter());
    Assert.assertNotNull(cheJobs.getWiList());
    Assert.assertEquals(1, cheJobs.getWiList().size());
    CheJobsWiInfo wiInfo = cheJobs.getWiList().get(0);
    Assert.assertEquals(wiInfo.getGkey(), CHE1_WI1_GKEY);
    Assert.assertEquals(wiInfo.getPkey(), CHE1_WI1_PKEY);
    cheJobs = cheJobsList.get(1);
    Assert.assertEquals(_cheGkey2, cheJobs.getCheGkey());
    Assert.assertEquals(_cheName2, cheJobs.getCheShortName());
    Assert.assertEquals(CHE2_FILTER, cheJobs.getJobListFilter());
    Assert.assertEquals(CHE2_SORTER, cheJobs.getJobListSorter());
    Assert.assertNotNull(cheJobs.getWiList());
    Assert.assertEquals(2, cheJobs.getWiList().size());
    CheJobsWiInfo wiInfo1 = cheJobs.getWiList().get(0);
    Assert.assertEquals(wiInfo1.getGkey(), CHE2_WI1_GKEY);
    Assert.assertEquals(wiInfo1.getPkey(), CHE2_WI1_PKEY);
    CheJobsWiInfo wiInfo2 = cheJobs.getWiList().get(1);
    Assert.assertEquals(wiInfo2.getGkey(), CHE2_WI2_GKEY);
    Assert.assertEquals(wiInfo2.getPkey(), CHE2_WI2_PKEY);
  }

  /**
   * Overrides the server's factory methods so that every accepted socket is handled by
   * LocalSocketTask, which builds a reply from the request.
   */
  private class LocalTestBentoServer extends TestBentoServer {

    LocalTestBentoServer(int inPortNumber) {
      super(inPortNumber);
    }

    @Override
    protected ServerSocketCallable getServerSocketCallable(ServerSocket inServerSocket) {
      return new LocalServerSocketCallable(inServerSocket);
    }

    /**
     * Creates a LocalSocketTask for each accepted socket.
     */
    protected class LocalServerSocketCallable extends ServerSocketCallable {

      LocalServerSocketCallable(ServerSocket inServerSocket) {
        super(inServerSocket);
      }

      @Override
      protected SocketTask getSocketTask(Socket inSocket) {
        return new LocalSocketTask(inSocket);
      }
    }

    /**
     * Replaces the default reply with one built from which CHE names appear in the incoming
     * message.
     */
    protected class LocalSocketTask extends SocketTask {

      LocalSocketTask(Socket inSocket) {
        super(inSocket);
      }

      @Override
      protected void writeResponse(Message inMessage, DataOutputStream inStream) throws IOException {
        // A result of 0 is sent with every reply, including one that matches no CHE name.
        BentoNode node = new BentoNode("customized response");
        node.addInteger("result", 0);
        // Each check is a plain substring test on the message data, so one request can add several
        // groups. A name contained in another name would add both.
        String messageDataStr = inMessage.getData().toString();
        if (messageDataStr.contains(_cheName1)) {
          node.addChildNode(createCheGroupNode(_cheName1, _cheGkey1, CHE1_FILTER, CHE1_SORTER,
              new Long[]{CHE1_WI1_GKEY}, new Long[]{CHE1_WI1_PKEY}));
        }
        if (messageDataStr.contains(_cheName2)) {
          node.addChildNode(createCheGroupNode(_cheName2, _cheGkey2, CHE2_FILTER, CHE2_SORTER,
              new Long[]{CHE2_WI1_GKEY, CHE2_WI2_GKEY}, new Long[]{CHE2_WI1_PKEY, CHE2_WI2_PKEY}));
        }
        // Null arrays make createCheGroupNode leave out the work-instruction list node.
        if (messageDataStr.contains(_cheName3)) {
          node.addChildNode(createCheGroupNode(_cheName3, _cheGkey3, CHE3_FILTER, CHE3_SORTER,
              null, null));
        }
        // The reply reuses the request's message ID, then the node tree is written into it and
        // sent on the client's stream.
        Message response = new Message(inMessage.getMessageID());
        node.writeToStream(response);
        response.send(inStream, LocalTestBentoServer.this);
      }

      /**
       * Builds one CheJobsListChe node holding the name, filter and sorter. For CHE2 it adds a
       * CheJobsListWiList with two CheJobsListWi children, (2001, -2001) and (2002, -2002). Both
       * arrays are read at the same index, so the pkey array must be at least as long as the gkey
       * array.
       */
      private BentoNode createCheGroupNode(
          String inCheName, Long inCheGkey, String inJobListFilter, String inJobListSorter, Long[] inWiGkeys, Long[] inWiPkeys) {
        BentoNode cheGroupNode = new BentoNode("CheJobsListChe");
        cheGroupNode.addString("cheNaturalKey", inCheName);
        cheGroupNode.addString("CheJobsListFilter", inJobListFilter);
        cheGroupNode.addString("CheJobsListSorter", inJobListSorter);
        // A null gkey array means no work instructions, so no list node is added. The client then
        // has to produce an empty list on its own.
        if (inWiGkeys != null) {
          BentoNode wiListNode = new BentoNode("CheJobsListWiList");
          for (int i = 0; i < inWiGkeys.length; i++) {
            BentoNode wiInfoNode = new BentoNode("CheJobsListWi");
            wiInfoNode.addLong("CheJobsListWiGkey", inWiGkeys[i]);
            wiInfoNode.addLong("CheJobsListWiPkey", inWiPkeys[i]);
            wiListNode.addChildNode(wiInfoNode);
          }
          cheGroupNode.addChildNode(wiListNode);
        }
        return cheGroupNode;
      }
    }
  }

}
