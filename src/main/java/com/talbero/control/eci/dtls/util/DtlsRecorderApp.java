package com.talbero.control.eci.dtls.util;

import java.util.Date;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;

/**
 *
 * This is the use case recorder for DTLS Application.
 *
 * It produces output a XML format, giving you a trace of the messages sent and received by the application.
 *
 * Within the output, each message will have a sequence number assigned, so you can easily follow all messages exchanged by
 * the application.
 *
 * This application sends a message, and then reads as many messages as it can, until shutdown occurs.
 *
 * Note that in order to cleanly deal with shutdown, this application has a shutdown hook. The shutdown hook produces
 * closing tag when the JVM is being shut down.
 *
 * The following parameters can easily be changed in order to fit your requirements:
 *
 * - The JMS URL can be adapted in the main method
 * - Change the queues in the send/receive methods
 * - Adapt the outbound DTLS message in the main method
 *
 */


@SuppressWarnings({"RefusedBequest", "HardCodedStringLiteral"})
public class DtlsRecorderApp {
  // Sends one CHEStatusEvent to TOS.IN, then prints every message from TOS.OUT until the JVM
  // stops. Standard output forms a use-case element wrapping numbered send and recv elements.
  public static void main(String[] inArgs) {

    // Add a shutdown hook. It will produce a closing tag

    Runtime.getRuntime().addShutdownHook(new Thread() {
      @Override
      public void run() {
        // receive never returns normally, so the closing tag is printed on JVM shutdown, for
        // example after Ctrl+C. This keeps the trace well formed.
        System.out.println(USE_CASE_CLOSE);
      }
    });

    DtlsRecorderApp recorder = new DtlsRecorderApp();

    try {
      // Connects to a local ActiveMQ broker on its default port. Change the URL here to record
      // against another broker.
      ConnectionFactory connectionFactory = new ActiveMQConnectionFactory("tcp://localhost:61616");

      // Start connection, so we can do something with messages

      Connection connection = connectionFactory.createConnection();
      // Needed before the consumer in receive can be handed any messages. Sending does not depend
      // on it.
      connection.start();

      // Generate unique message identifiers
      long id = System.currentTimeMillis();

      String reqId = "inReq-" + id;
      String jobId = "job-" + id;

      // Generate a test outbound DTLS message - CHEStatusEvent
      String req = "<ns:CHEStatusEvent xmlns:ns=\"kalmar.com/TOS/messages\" Timestamp=\"2018-01-01T12:00:00.00\">\n" +
          "    <CHEStatus>\n" +
          "        <CHEID>SH01</CHEID>\n" +
          "        <Operational>Off</Operational>\n" +
          "        <Mode>Automatic</Mode>\n" +
          "        <CarriedContainerID>\n" +
          "            <ContainerGUID GUID=\"534b103e-900b-4e58-a41f-d5ad7b68dff4\" />\n" +
          "            <ContainerID ISOID=\"ABCU1234567\" />\n" +
          "        </CarriedContainerID>\n" +
          "    </CHEStatus>\n" +
          "</ns:CHEStatusEvent>";

      // Let the user know we are starting a new trace

      System.out.println(String.format(USE_CASE_OPEN, "CHEStatusEvent", new Date().toString()));

      // send and receive measure from this one value, so every printed elapsed time is in
      // milliseconds on a shared scale.
      long startTime = System.currentTimeMillis();

      // Send/recv the data. This will assign the next sequence number, and produce its output to standard out.
      recorder.send(connection, DTLS_CHE_STATUS_EVENT, startTime);
      // Blocks for the rest of the run. Control only comes back here if a JMSException is thrown,
      // which the catch below prints.
      recorder.receive(connection, startTime);


      // Done with everything
      connection.close();

    } catch (JMSException e) {
      // catch the exception, and simply print it
      System.out.println("Error while sending/receiving message through JMS, reason: " + e);

    }
  }

  /**
   * Record a sent message
   *
   * @param inConnection Connection the use case
   * @param inReq        Request to send
   * @param inStartTime  When the recording started
   * @throws JMSException Propagate JMS exceptions to the caller
   */
  public void send(Connection inConnection, String inReq, long inStartTime) throws JMSException {
    // Non-transacted with auto-acknowledge, so the send takes effect without a commit.
    Session session = inConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
    Destination destination = session.createQueue("TOS.IN");
    MessageProducer producer = session.createProducer(destination);
    TextMessage message = session.createTextMessage(inReq);

    // print the message, with the new sequence number, and elapsed time since start of recording
    System.out.println(String.format(SEND_FORMAT, ++_sequence, (System.currentTimeMillis() - inStartTime), inReq));

    // The send element is printed before this call. It therefore appears even if the send fails,
    // and its sequence number comes before any reply.
    producer.send(message);

    // Closing the session also closes its producer.
    session.close();
  }

  /**
   * Receive all messages.
   *
   * This is a blocking operation, so will spin forever (until shutdown)
   *
   * @param inConnection The connection to receive over
   * @param inStartTime  The time that the trace started.
   * @throws JMSException Propagate JMS exception to the caller.
   */
  public void receive(Connection inConnection, long inStartTime) throws JMSException {
    // A separate session from the one send used. It stays open as long as the consumer loop runs.
    Session session = inConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
    Destination destination = session.createQueue("TOS.OUT");

    MessageConsumer consumer = session.createConsumer(destination);

    //noinspection InfiniteLoopStatement
    while (true) {
      // No timeout, so this waits until a message arrives. It returns null only if the consumer is
      // closed, and null then goes to the non-text branch below.
      Message msg = consumer.receive();
      if (msg instanceof TextMessage) {
        TextMessage textMessage = (TextMessage) msg;
        String text = textMessage.getText();

        // Remove XML header
        int pos = text.indexOf(REMOVE_XML);
        // Only the exact declaration string is cut, together with everything before it. A header
        // with other quoting or encoding stays in the text. Example: "<?xml version=\"1.0\"
        // encoding=\"utf-8\" standalone=\"yes\"?>\n<A/>" becomes "\n<A/>".
        if (pos >= 0) {
          text = text.substring(pos + REMOVE_XML.length());
        }
        // print the message, with the new sequence number, and elapsed time since start of recording
        System.out.println(String.format(RECV_FORMAT, ++_sequence, (System.currentTimeMillis() - inStartTime), text));
      } else {
        // Non-text messages are printed through their toString form, so the sequence still counts
        // them.
        System.out.println(String.format(RECV_FORMAT, ++_sequence, (System.currentTimeMillis() - inStartTime), msg));
      }
    }
  }

  // Shared by send and receive, so numbers run 1, 2, 3 across both directions in the order
  // printed. It is only touched from the main thread, since the shutdown hook does not use it.
  private int _sequence = 0;

  // Arguments are the use-case name and the recording time. The matching close tag is printed by
  // the shutdown hook.
  private static final String USE_CASE_OPEN = "\n<use-case name='%s' recorded='%s'>";
  private static final String USE_CASE_CLOSE = "</use-case>";
  // Arguments are the sequence, the elapsed milliseconds and the message text. Example: sequence 1
  // at 12 ms prints <send sequence='1' elapsed='12'> with the message on its own line below.
  private static final String SEND_FORMAT = "\n<send sequence='%d' elapsed='%d'>\n%s\n</send>\n";
  private static final String RECV_FORMAT = "\n<recv sequence='%d' elapsed='%d'>\n%s\n</recv>\n";
  // Must match the received header character for character, including the double quotes and the
  // lowercase utf-8. Otherwise the header is left in the output.
  private static final String REMOVE_XML = "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>";

  // Sample outbound messages. main passes this one to send, and any of the others can be passed
  // instead to record a different use case.
  private static final String DTLS_CHE_STATUS_EVENT = "<ns:CHEStatusEvent xmlns:ns=\"kalmar.com/TOS/messages\" Timestamp=\"2018-01-01T12:00:00.00\">\n" +
      "    <CHEStatus>\n" +
      "        <CHEID>SH01</CHEID>\n" +
      "        <Operational>Off</Operational>\n" +
      "        <Mode>Automatic</Mode>\n" +
      "        <CarriedContainerID>\n" +
      "            <ContainerGUID GUID=\"534b103e-900b-4e58-a41f-d5ad7b68dff4\" />\n" +
      "            <ContainerID ISOID=\"ABCU1234567\" />\n" +
      "        </CarriedContainerID>\n" +
      "    </CHEStatus>\n" +
      "</ns:CHEStatusEvent>";

  private static final String DTLS_SINGLE_CONTAINER_MOVE_EVENT_PROCESSING = "<ns:ContainerMoveEvent\n" +
      "  xmlns:moveTypes=\"kalmar.com/TOS/move/types\"\n" +
      "  xmlns:ns=\"kalmar.com/TOS/messages\"\n" +
      "  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n" +
      "  Timestamp=\"2018-01-01T12:00:00.00\">\n" +
      "    <MoveStatus xsi:type=\"moveTypes:ContainerMoveStatus\">\n" +
      "        <Status>Processing</Status>\n" +
      "        <CHEID>ASTR001</CHEID>\n" +
      "        <ContainerMoveID>1</ContainerMoveID>\n" +
      "    </MoveStatus>\n" +
      "</ns:ContainerMoveEvent>";

  // Twin variants carry two ContainerMoveID or two ContainerInfo entries where the single variants
  // carry one.
  private static final String DTLS_TWIN_CONTAINER_MOVE_EVENT_PROCESSING = "<ns:ContainerMoveEvent\n" +
      "  xmlns:moveTypes=\"kalmar.com/TOS/move/types\"\n" +
      "  xmlns:ns=\"kalmar.com/TOS/messages\"\n" +
      "  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n" +
      "  Timestamp=\"2018-01-01T12:00:00.00\">\n" +
      "    <MoveStatus xsi:type=\"moveTypes:ContainerMoveStatus\">\n" +
      "        <Status>Processing</Status>\n" +
      "        <CHEID>ASTR001</CHEID>\n" +
      "        <ContainerMoveID>1</ContainerMoveID>\n" +
      "        <ContainerMoveID>2</ContainerMoveID>\n" +
      "    </MoveStatus>\n" +
      "</ns:ContainerMoveEvent>";

  private static final String DTLS_SINGLE_CONTAINER_EVENT_PICKED = "<ns:ContainerEvent\n" +
      "  xmlns:commonTypes=\"kalmar.com/common/types\"\n" +
      "  xmlns:ns=\"kalmar.com/common/messages\"\n" +
      "  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n" +
      "  Timestamp=\"2018-01-01T12:00:00.00\">\n" +
      "    <ContainerInformation xsi:type=\"commonTypes:SingleContainerInfo\">\n" +
      "        <Container>\n" +
      "            <GUID GUID=\"7f5f8148-da5b-4830-941c-949c0a095ad0\" />\n" +
      "            <ID ISOID=\"TEST0000001\" />\n" +
      "            <Length>6068</Length>\n" +
      "            <Height>2348</Height>\n" +
      "            <Width>2348</Width>\n" +
      "            <Weight>10000</Weight>\n" +
      "        </Container>\n" +
      "        <Position xsi:type=\"commonTypes:SlotPosition\">\n" +
      "            <Stack xsi:type=\"commonTypes:FixedStack\">\n" +
      "                <AreaID>A</AreaID>\n" +
      "                <LaneID>002</LaneID>\n" +
      "                <BayID>006</BayID>\n" +
      "            </Stack>\n" +
      "            <Tier>1</Tier>\n" +
      "            <DoorOrientation>East</DoorOrientation>\n" +
      "        </Position>\n" +
      "    </ContainerInformation>\n" +
      "    <Action>Picked</Action>\n" +
      "    <CHEID>ASTR001</CHEID>\n" +
      "</ns:ContainerEvent>";

  private static final String DTLS_SINGLE_CONTAINER_EVENT_GROUNDED = "<ns:ContainerEvent\n" +
      "  xmlns:commonTypes=\"kalmar.com/common/types\"\n" +
      "  xmlns:ns=\"kalmar.com/common/messages\"\n" +
      "  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n" +
      "  Timestamp=\"2018-01-01T12:00:00.00\">\n" +
      "    <ContainerInformation xsi:type=\"commonTypes:SingleContainerInfo\">\n" +
      "        <Container>\n" +
      "            <GUID GUID=\"7f5f8148-da5b-4830-941c-949c0a095ad0\" />\n" +
      "            <ID ISOID=\"TEST0000001\" />\n" +
      "            <Length>6068</Length>\n" +
      "            <Height>2348</Height>\n" +
      "            <Width>2348</Width>\n" +
      "            <Weight>10000</Weight>\n" +
      "        </Container>\n" +
      "        <Position xsi:type=\"commonTypes:SlotPosition\">\n" +
      "            <Stack xsi:type=\"commonTypes:FixedStack\">\n" +
      "                <AreaID>A</AreaID>\n" +
      "                <LaneID>003</LaneID>\n" +
      "                <BayID>008</BayID>\n" +
      "            </Stack>\n" +
      "            <Tier>1</Tier>\n" +
      "            <DoorOrientation>East</DoorOrientation>\n" +
      "        </Position>\n" +
      "    </ContainerInformation>\n" +
      "    <Action>Grounded</Action>\n" +
      "    <CHEID>ASTR001</CHEID>\n" +
      "</ns:ContainerEvent>";

  private static final String DTLS_TWIN_CONTAINER_EVENT_PICKED = "<ns:ContainerEvent\n" +
      "  xmlns:commonTypes=\"kalmar.com/common/types\"\n" +
      "  xmlns:ns=\"kalmar.com/common/messages\"\n" +
      "  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n" +
      "  Timestamp=\"2018-01-01T12:00:00.00\">\n" +
      "    <ContainerInformation xsi:type=\"commonTypes:TwinCompositionInfo\">\n" +
      "        <ContainerInfo>\n" +
      "            <Container>\n" +
      "                <GUID GUID=\"7f5f8148-da5b-4830-941c-949c0a095ad0\" />\n" +
      "                <ID ISOID=\"TEST0000011\" />\n" +
      "                <Length>6068</Length>\n" +
      "                <Height>2348</Height>\n" +
      "                <Width>2348</Width>\n" +
      "                <Weight>10000</Weight>\n" +
      "            </Container>\n" +
      "            <Position xsi:type=\"commonTypes:SlotPosition\">\n" +
      "                <Stack xsi:type=\"commonTypes:FixedStack\">\n" +
      "                    <AreaID>A</AreaID>\n" +
      "                    <LaneID>002</LaneID>\n" +
      "                    <BayID>003</BayID>\n" +
      "                </Stack>\n" +
      "                <Tier>1</Tier>\n" +
      "                <DoorOrientation>East</DoorOrientation>\n" +
      "            </Position>\n" +
      "        </ContainerInfo>\n" +
      "        <ContainerInfo>\n" +
      "            <Container>\n" +
      "                <GUID GUID=\"7f5f8148-da5b-4830-941c-949c0a095ad1\" />\n" +
      "                <ID ISOID=\"TEST0000012\" />\n" +
      "                <Length>6068</Length>\n" +
      "                <Height>2348</Height>\n" +
      "                <Width>2348</Width>\n" +
      "                <Weight>11000</Weight>\n" +
      "            </Container>\n" +
      "            <Position xsi:type=\"commonTypes:SlotPosition\">\n" +
      "                <Stack xsi:type=\"commonTypes:FixedStack\">\n" +
      "                    <AreaID>A</AreaID>\n" +
      "                    <LaneID>002</LaneID>\n" +
      "                    <BayID>005</BayID>\n" +
      "                </Stack>\n" +
      "                <Tier>1</Tier>\n" +
      "                <DoorOrientation>East</DoorOrientation>\n" +
      "            </Position>\n" +
      "        </ContainerInfo>\n" +
      "    </ContainerInformation>\n" +
      "    <Action>Picked</Action>\n" +
      "    <CHEID>ASTR001</CHEID>\n" +
      "</ns:ContainerEvent>";

  private static final String DTLS_TWIN_CONTAINER_EVENT_GROUNDED = "<ns:ContainerEvent\n" +
      "  xmlns:commonTypes=\"kalmar.com/common/types\"\n" +
      "  xmlns:ns=\"kalmar.com/common/messages\"\n" +
      "  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n" +
      "  Timestamp=\"2018-01-01T12:00:00.00\">\n" +
      "    <ContainerInformation xsi:type=\"commonTypes:TwinCompositionInfo\">\n" +
      "        <ContainerInfo>\n" +
      "            <Container>\n" +
      "                <GUID GUID=\"7f5f8148-da5b-4830-941c-949c0a095ad0\" />\n" +
      "                <ID ISOID=\"TEST0000011\" />\n" +
      "                <Length>6068</Length>\n" +
      "                <Height>2348</Height>\n" +
      "                <Width>2348</Width>\n" +
      "                <Weight>10000</Weight>\n" +
      "            </Container>\n" +
      "            <Position xsi:type=\"commonTypes:SlotPosition\">\n" +
      "                <Stack xsi:type=\"commonTypes:FixedStack\">\n" +
      "                    <AreaID>A</AreaID>\n" +
      "                    <LaneID>003</LaneID>\n" +
      "                    <BayID>005</BayID>\n" +
      "                </Stack>\n" +
      "                <Tier>1</Tier>\n" +
      "                <DoorOrientation>East</DoorOrientation>\n" +
      "            </Position>\n" +
      "        </ContainerInfo>\n" +
      "        <ContainerInfo>\n" +
      "            <Container>\n" +
      "                <GUID GUID=\"7f5f8148-da5b-4830-941c-949c0a095ad1\" />\n" +
      "                <ID ISOID=\"TEST0000012\" />\n" +
      "                <Length>6068</Length>\n" +
      "                <Height>2348</Height>\n" +
      "                <Width>2348</Width>\n" +
      "                <Weight>11000</Weight>\n" +
      "            </Container>\n" +
      "            <Position xsi:type=\"commonTypes:SlotPosition\">\n" +
      "                <Stack xsi:type=\"commonTypes:FixedStack\">\n" +
      "                    <AreaID>A</AreaID>\n" +
      "                    <LaneID>003</LaneID>\n" +
      "                    <BayID>007</BayID>\n" +
      "                </Stack>\n" +
      "                <Tier>1</Tier>\n" +
      "                <DoorOrientation>East</DoorOrientation>\n" +
      "            </Position>\n" +
      "        </ContainerInfo>\n" +
      "    </ContainerInformation>\n" +
      "    <Action>Grounded</Action>\n" +
      "    <CHEID>ASTR001</CHEID>\n" +
      "</ns:ContainerEvent>";

}
