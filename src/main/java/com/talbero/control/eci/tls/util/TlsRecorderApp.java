/*
 * Sends one fixed XML telemetry event to the TOS.IN queue on a local ActiveMQ broker, then prints
 * every message arriving on TOS.OUT, producing an XML-like use-case transcript on standard output.
 * main opens a single connection, prints the opening use-case tag, calls send and then receive on
 * one recorder instance, and both share the _sequence counter and the same start time. As a
 * result, each send or recv record is numbered in print order and timed from one origin. receive
 * never returns normally, so the closing tag comes from a shutdown hook that runs whenever the JVM
 * stops.
 */
package com.talbero.control.eci.tls.util;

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

/*
 * Sends a TLS request to the TOS.IN queue and prints the exchange
 * as a recorded use case on standard output.
 */
public class TlsRecorderApp {

	/**
	 * Runs the whole recording on the calling thread; any JMSException from connecting, sending or
	 * receiving ends up in the single catch block below, which prints the reason instead of
	 * rethrowing.
	 */
	public static void main(String[] inArgs) {
        // The hook is registered before anything else so the closing tag is printed at any JVM
        // shutdown, including Ctrl-C during the endless receive loop and the normal exit that
        // follows the catch block.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                // Matches the USE_CASE_CLOSE text, so the transcript ends with the element that
                // USE_CASE_OPEN started.
                System.out.println("</use-case>");
            }
        });
		// One instance is used for both send and receive so its _sequence counter numbers requests
		// and replies in one series, starting at 1 for the request.
		TlsRecorderApp recorder = new TlsRecorderApp();
		try {
	        // Broker address is fixed to a local ActiveMQ TCP listener; createConnection below
	        // throws a JMSException if nothing accepts on that port.
	        ConnectionFactory connectionFactory = new ActiveMQConnectionFactory("tcp://localhost:61616");
			Connection connection = connectionFactory.createConnection();
			// JMS does not deliver messages to consumers until the connection is started; sending
			// would work without it, but the consumer created in receive would never get anything.
			connection.start();

			// One millisecond reading feeds both ids, so they share a suffix; for example, id 1000
			// gives inReq-1000 and job-1000.
			long id = System.currentTimeMillis();
			String reqId = "inReq-" + id;
			String jobId = "job-" + id;
			// The telemetry event has no %s placeholders, so it is passed on unchanged.
			String req = TELEMETRY_EVENT;
			// Prints the opening tag with the use-case name and the local wall-clock time from
			// Date.toString; the leading newline in the format separates it from earlier output.
			System.out.println(String.format(USE_CASE_OPEN, "TelemetryEvent", new Date().toString()));
			// Taken after the opening tag is printed, so elapsed values in every record measure
			// time from just before the request is sent.
			long startTime = System.currentTimeMillis();
			// Send comes first: replies go to a queue, so any reply produced before the consumer
			// exists stays on TOS.OUT and is still read in receive.
			recorder.send(connection, req, startTime);
			// Blocks here until the JVM stops or the broker connection fails, since receive only
			// leaves by exception.
			recorder.receive(connection, startTime);

			connection.close();
		}
		catch (JMSException e) {
			// The exception is concatenated via its toString, so the printed reason includes the
			// exception class and message but no stack trace.
			System.out.println("Error while sending/receiving message through JMS, reason: " + e);
		}
	}
	
	/**
	 * Opens its own session per call, prints a send record, then publishes inReq as a text message
	 * to TOS.IN; the session is closed before returning, so no JMS objects outlive the call.
	 * inStartTime only feeds the elapsed value.
	 */
	public void send(Connection inConnection, String inReq, long inStartTime) throws JMSException {
        // Non-transacted with automatic acknowledgement, so producer.send delivers immediately
        // without a commit.
        Session session = inConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        // createQueue binds to the named queue; with ActiveMQ the queue is created on the broker
        // when first used.
        Destination destination = session.createQueue("TOS.IN");
        MessageProducer producer = session.createProducer(destination);

        // The request text is wrapped as-is; no encoding or escaping is applied to it.
        TextMessage message = session.createTextMessage(inReq);
        
        // The record is printed before the actual send, so it appears even if producer.send then
        // throws, and its elapsed time excludes the send itself. For example, a first call 3 ms
        // after inStartTime prints sequence 1 and elapsed 3.
        System.out.println(String.format(SEND_FORMAT, ++_sequence, System.currentTimeMillis()-inStartTime, inReq));
        
        // Uses the producer's default delivery settings, since no mode, priority or time-to-live
        // is passed.
        producer.send(message);
        // Closing the session also closes the producer created from it.
        session.close();
	}
	
	/**
	 * Consumes from TOS.OUT, where the replies come back, and prints each message as a recv record.
	 * The loop has no exit, so this method leaves only through a JMSException or JVM termination.
	 */
	public void receive(Connection inConnection, long inStartTime) throws JMSException {
        // A separate session from the one used in send; it stays open for as long as the loop
        // runs.
        Session session = inConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        // Replies are read from TOS.OUT; being a queue, any messages already waiting there,
        // including ones not caused by this run's request, are also consumed and printed.
        Destination destination = session.createQueue("TOS.OUT");

        // Create consumer
        MessageConsumer consumer = session.createConsumer(destination);

        // Runs until consumer.receive throws a JMSException, for example when the connection
        // drops, which propagates to main's catch.
        while (true) {
            // The no-argument receive waits without a timeout; it returns null only if the
            // consumer is closed, and null then falls to the else branch and prints as the text
            // null.
            Message msg = consumer.receive();
            // Text replies are unwrapped so their XML body appears inside the recv element; any
            // other message type is printed through its toString.
            if (msg instanceof TextMessage) {
                TextMessage textMessage = (TextMessage) msg;
                String text = textMessage.getText();
                // Looks for the exact XML declaration held in REMOVE_XML so it is not nested
                // inside the recv element; a declaration with different quoting, spacing or
                // attributes is not matched and stays in the output.
                int pos = text.indexOf(REMOVE_XML);
                if (pos >= 0) {
                	// Keeps only what follows the declaration, so anything before it is dropped as
                	// well. For example, "<?xml ...?><Ack/>" becomes "<Ack/>". Only the first
                	// occurrence is removed.
                	text = text.substring(pos + REMOVE_XML.length());
                }
                // Shares the pre-incremented counter with send, so after the request's sequence 1
                // the replies print as 2, 3 and so on; elapsed is measured from the same start
                // time as the request.
                System.out.println(String.format(RECV_FORMAT, ++_sequence, System.currentTimeMillis()-inStartTime, text));
            } else {
                // String.format with %s calls the message object's toString, so the record shows
                // the JMS message description rather than a body.
                System.out.println(String.format(RECV_FORMAT, ++_sequence, System.currentTimeMillis()-inStartTime, msg));
            }
        }
	}

	/**
	 * Per-instance counter shared by send and receive; pre-increment means the first record
	 * printed is 1. It is not synchronized, which matches the single thread that calls both
	 * methods.
	 */
	private int _sequence = 0;
	
	/**
	 * Takes the use-case name and the recording time, both as %s; the leading newline starts the
	 * tag on a fresh line.
	 */
	private static final String USE_CASE_OPEN = "\n<use-case name='%s' recorded='%s'>";
	/**
	 * Same text as the literal printed by the shutdown hook in main.
	 */
	private static final String USE_CASE_CLOSE = "</use-case>";
	/**
	 * Fields in order are sequence (%d), elapsed milliseconds (%d, which accepts the long
	 * difference) and the request body (%s), with newlines around the body and after the closing
	 * tag.
	 */
	private static final String SEND_FORMAT = "\n<send sequence='%d' elapsed='%d'>\n%s\n</send>\n";
	/**
	 * Same layout as SEND_FORMAT but with a recv element, so requests and replies read alike in
	 * the transcript.
	 */
	private static final String RECV_FORMAT = "\n<recv sequence='%d' elapsed='%d'>\n%s\n</recv>\n";
	/**
	 * Exact XML declaration stripped from text replies; matching is literal, including the double
	 * quotes and the attribute order.
	 */
	private static final String REMOVE_XML = "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>";

    /**
     * Sent verbatim: it contains no placeholders. Because send passes it to String.format only as
     * an argument, any percent sign in it would be printed unchanged. The element names,
     * attributes and values are fixed literal text, including the timestamps and the value 67.
     */
    private static final String TELEMETRY_EVENT = "<TelemetryDataEvent xsi:schemaLocation=\"Kalmar/TelemetryInterface telemetry_interface.xsd\" xmlns=\"Kalmar/TelemetryInterface\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">" +
            "    <Timestamp>2015-05-25T22:00:00.000000Z</Timestamp>" +
            "    <CHETelemetryData CHEID='SH01'>" +
            "       <TelemetryData DataName=\"TlsRecorderApp\" ID=\"10003\" GroupID=\"10000\" GroupName=\"Autoshuttle data\">" +
            "           <DataTimestamp>2015-05-25T22:00:00.000000Z</DataTimestamp>" +
            "           <Value>67</Value>" +
            "           <Datatype>uint</Datatype>" +
            "           <Unit>67</Unit>" +
            "       </TelemetryData>" +
            "   </CHETelemetryData>" +
            "</TelemetryDataEvent>";

	/**
	 * Job-order template with two %s placeholders; with String.format the first fills the
	 * RequestID attribute and the second the job's ID element. It holds one Pick step whose twin
	 * target names a front and a back container plus a TwinGap value.
	 */
	private static final String REQ_TWIN_ASH_TO_W09 = "  <ns2:AddJobOrderRequest Timestamp='2015-01-28T17:22:41.891+01:00' RequestID='%s' xmlns:ns2='kalmar.com/SN4/messages' xmlns:ns3='kalmar.com/SN4/types'>" +
	"    <Job>" +
	"      <ns3:ID updateCounter='1'>%s</ns3:ID>" +
	"      <ns3:CHEID>SH01</ns3:CHEID>" +
	"      <ns3:JobSteps>" +
	"        <ns3:JobStep Type='Pick' ID='1'>" +
	"          <ns3:Target xsi:type='ns3:TwinTarget' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'>" +
	"            <ns3:HandlingPosition xsi:type='ns3:SlotPosition'>" +
	"              <ns3:Stack xsi:type='ns3:FixedStack'>" +
	"                <ns3:AreaID>W09</ns3:AreaID>" +
	"                <ns3:LaneID>A</ns3:LaneID>" +
	"                <ns3:BayID>02</ns3:BayID>" +
	"              </ns3:Stack>" +
	"              <ns3:Tier>A</ns3:Tier>" +
	"              <ns3:Orientation>Unknown</ns3:Orientation>" +
	"            </ns3:HandlingPosition>" +
	"            <ns3:FrontContainerID xsi:type='ns3:ContainerName' Name='TEST0000011'/>" +
	"            <ns3:BackContainerID xsi:type='ns3:ContainerName' Name='TEST0000012'/>" +
	"            <ns3:TwinGap>400</ns3:TwinGap>" +
	"          </ns3:Target>" +
	"          <ns3:AllowedToComplete>true</ns3:AllowedToComplete>" +
	"        </ns3:JobStep>" +
	"      </ns3:JobSteps>" +
	"    </Job>" +
	"  </ns2:AddJobOrderRequest>";


    /**
     * Two %s placeholders, RequestID then job ID. It has two job steps: a Pick of one container
     * from a single target, then a Ground step to a twin-build target that names the second
     * container and its Back relative position.
     */
    private static final String REQ_TWIN_BUILD_W09 = "<ns2:AddJobOrderRequest Timestamp='2015-01-28T17:21:40.731+01:00' RequestID='%s' xmlns:ns2='kalmar.com/SN4/messages' xmlns:ns3='kalmar.com/SN4/types'>" +
    "    <Job>" +
    "      <ns3:ID updateCounter='1'>%s</ns3:ID>" +
    "      <ns3:CHEID>ASC09W</ns3:CHEID>" +
    "      <ns3:JobSteps>" +
    "        <ns3:JobStep Type='Pick' ID='1'>" +
    "          <ns3:Target xsi:type='ns3:SingleTarget' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'>" +
    "            <ns3:HandlingPosition xsi:type='ns3:SlotPosition'>" +
    "              <ns3:Stack xsi:type='ns3:FixedStack'>" +
    "                <ns3:AreaID>A09</ns3:AreaID>" +
    "                <ns3:LaneID>A</ns3:LaneID>" +
    "                <ns3:BayID>01</ns3:BayID>" +
    "              </ns3:Stack>" +
    "              <ns3:Tier>A</ns3:Tier>" +
    "              <ns3:Orientation>Unknown</ns3:Orientation>" +
    "            </ns3:HandlingPosition>" +
    "            <ns3:ContainerID xsi:type='ns3:ContainerName' Name='TEST0000011'/>" +
    "          </ns3:Target>" +
    "          <ns3:AllowedToComplete>true</ns3:AllowedToComplete>" +
    "        </ns3:JobStep>" +
    "        <ns3:JobStep Type='Ground' ID='2'>" +
    "          <ns3:Target xsi:type='ns3:SingleTwinBuildTarget' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'>" +
    "            <ns3:HandlingPosition xsi:type='ns3:SlotPosition'>" +
    "              <ns3:Stack xsi:type='ns3:FixedStack'>" +
    "                <ns3:AreaID>W09</ns3:AreaID>" +
    "                <ns3:LaneID>A</ns3:LaneID>" +
    "                <ns3:BayID>02</ns3:BayID>" +
    "              </ns3:Stack>" +
    "              <ns3:Tier>A</ns3:Tier>" +
    "              <ns3:Orientation>Unknown</ns3:Orientation>" +
    "            </ns3:HandlingPosition>" +
    "            <ns3:ContainerID xsi:type='ns3:ContainerName' Name='TEST0000011'/>" +
    "            <ns3:TwinContainerID xsi:type='ns3:ContainerName' Name='TEST0000012'/>" +
    "            <ns3:TwinRelativePosition>Back</ns3:TwinRelativePosition>" +
    "          </ns3:Target>" +
    "          <ns3:AllowedToComplete>true</ns3:AllowedToComplete>" +
    "        </ns3:JobStep>" +
    "      </ns3:JobSteps>" +
    "    </Job>" +
    "  </ns2:AddJobOrderRequest>";


    /**
     * Single %s placeholder for RequestID; the container is placed on a chassis position in a lane
     * rather than in a stack slot, with container dimensions and weights given as fixed numbers.
     */
    private static final String REQ_ADD_CTR_L10 = "  <ns2:AddContainerRequest Timestamp='2015-01-15T10:22:37.690+01:00' RequestID='%s' xmlns:ns2='kalmar.com/SN4/messages' xmlns:ns3='kalmar.com/SN4/types'>" +
    "    <Container>" +
    "      <ns3:ID ID='TEST8000001'/>" +
    "      <ns3:Name Name='TEST8000001'/>" +
    "      <ns3:ISOCode>4200</ns3:ISOCode>" +
    "      <ns3:Length>12192</ns3:Length>" +
    "      <ns3:Height>2591</ns3:Height>" +
    "      <ns3:Width>2438</ns3:Width>" +
    "      <ns3:Weight>3084</ns3:Weight>" +
    "      <ns3:OverWide>false</ns3:OverWide>" +
    "      <ns3:OverHeight>false</ns3:OverHeight>" +
    "      <ns3:MeasuredWeight>3084</ns3:MeasuredWeight>" +
    "    </Container>" +
    "    <Location xsi:type='ns3:ChassisPosition' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'>" +
    "      <ns3:Lane>" +
    "        <ns3:AreaID>L09</ns3:AreaID>" +
    "        <ns3:LaneID>A</ns3:LaneID>" +
    "      </ns3:Lane>" +
    "      <ns3:PositionOnChassis>Front_Middle</ns3:PositionOnChassis>" +
    "      <ns3:Orientation>North</ns3:Orientation>" +
    "      <ns3:Chassis PositionOnLane='Front'>" +
    "        <ns3:Type>RoadTruck</ns3:Type>" +
    "        <ns3:Length>Feet40</ns3:Length>" +
    "        <ns3:SideLoaders>false</ns3:SideLoaders>" +
    "      </ns3:Chassis>" +
    "    </Location>" +
    "    <GeneratedFromGUI>false</GeneratedFromGUI>" +
    "  </ns2:AddContainerRequest>";


    /**
     * Single %s for RequestID. Unlike the L10 request, this one binds ns3 to messages and ns2 to
     * types, the reverse prefix mapping, and locates the container in a stack slot with area,
     * lane, bay and tier.
     */
    private static final String REQ_ADD_CTR_A10 = "  <ns3:AddContainerRequest Timestamp='2015-01-08T16:12:47.563+01:00' RequestID='%s' xmlns:ns2='kalmar.com/SN4/types' xmlns:ns3='kalmar.com/SN4/messages'>" +
    "    <Container>" +
    "      <ns2:ID ID='TEST5000011'/>" +
    "      <ns2:Name Name='TEST5000011'/>" +
    "      <ns2:ISOCode>4200</ns2:ISOCode>" +
    "      <ns2:Length>12192</ns2:Length>" +
    "      <ns2:Height>2591</ns2:Height>" +
    "      <ns2:Width>2438</ns2:Width>" +
    "      <ns2:Weight>3084</ns2:Weight>" +
    "      <ns2:OverWide>false</ns2:OverWide>" +
    "      <ns2:OverHeight>false</ns2:OverHeight>" +
    "      <ns2:MeasuredWeight>3084</ns2:MeasuredWeight>" +
    "    </Container>" +
    "    <Location xsi:type='ns2:SlotPosition' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'>" +
    "      <ns2:Stack xsi:type='ns2:FixedStack'>" +
    "        <ns2:AreaID>A10</ns2:AreaID>" +
    "        <ns2:LaneID>A</ns2:LaneID>" +
    "        <ns2:BayID>35</ns2:BayID>" +
    "      </ns2:Stack>" +
    "      <ns2:Tier>A</ns2:Tier>" +
    "      <ns2:Orientation>North</ns2:Orientation>" +
    "    </Location>" +
    "    <GeneratedFromGUI>false</GeneratedFromGUI>" +
    "  </ns3:AddContainerRequest>";


    /**
     * Single %s for RequestID; it identifies the container by name and gives the slot it is
     * removed from, matching the name, area, lane, bay and tier used in REQ_ADD_CTR_A10.
     */
    private static final String REQ_REMOVE_CTR_a10 = "  <ns2:RemoveContainerRequest Timestamp='2015-01-08T16:25:38.555+01:00' RequestID='%s' xmlns:ns2='kalmar.com/SN4/messages' xmlns:ns3='kalmar.com/SN4/types'>" +
    "    <ContainerID xsi:type='ns3:ContainerName' Name='TEST5000011' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'/>" +
    "    <Location xsi:type='ns3:SlotPosition' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'>" +
    "      <ns3:Stack xsi:type='ns3:FixedStack'>" +
    "        <ns3:AreaID>A10</ns3:AreaID>" +
    "        <ns3:LaneID>A</ns3:LaneID>" +
    "        <ns3:BayID>35</ns3:BayID>" +
    "      </ns3:Stack>" +
    "      <ns3:Tier>A</ns3:Tier>" +
    "      <ns3:Orientation>Unknown</ns3:Orientation>" +
    "    </Location>" +
    "    <GeneratedFromGUI>false</GeneratedFromGUI>" +
    "  </ns2:RemoveContainerRequest>";


    /**
     * Two %s placeholders, RequestID then job ID, in double-quoted attributes. Its single Ground
     * step targets a QC load position and carries load information such as job queue sequence,
     * stow factor and weight margin. The embedded tab characters inside Position affect only
     * whitespace in the text.
     */
    private static final String REQ_ASH_GROUND_QC = "<ns3:AddJobOrderRequest RequestID=\"%s\" Timestamp=\"2014-10-22T15:33:00\" " +
    "xmlns:ns2=\"kalmar.com/SN4/types\" xmlns:ns3=\"kalmar.com/SN4/messages\" " +
    "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
    "xsi:schemaLocation=\"kalmar.com/SN4/messages C:/navis/$Projects/AutoShuttle/SN4_TLS_messages_v0_0_9.xsd\">" +
    "   <Job>" +
    "       <ns2:ID updateCounter=\"1\">%s</ns2:ID>" +
    "       <ns2:CHEID>SH01</ns2:CHEID>" +
    "       <ns2:JobSteps>" +
    "           <ns2:JobStep Type=\"Ground\" ID=\"1\">" +
    "               <ns2:Target xsi:type=\"ns2:SingleQCLoadTarget\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">" +
    "                   <ns2:QCID>QC01</ns2:QCID>" +
    "                   <ns2:Position>" +
    "\t\t\t\t   \t  <ns2:AreaID>QCH01</ns2:AreaID>" +
    "\t\t\t\t\t  <ns2:Offset>0</ns2:Offset>" +
    "\t\t\t\t    </ns2:Position>" +
    "                   <ns2:ContainerID xsi:type=\"ns2:ContainerName\" Name=\"TEST400011\"/>" +
    "                   <ns2:ContainerLoadInformation>" +
    "                     <ns2:JobQueueSequence>1.0</ns2:JobQueueSequence>" +
    "                     <ns2:JobSequence>1</ns2:JobSequence>" +
    "                     <ns2:StowFactor>HKHKG/22G1/DRY</ns2:StowFactor>" +
    "                     <ns2:WeightMargin>2230</ns2:WeightMargin>" +
    "                     <ns2:LogicalPredecessor xsi:type=\"ns2:ContainerName\" Name=\"\"/>" +
    "                   </ns2:ContainerLoadInformation>" +
    "               </ns2:Target>" +
    "               <ns2:AllowedToComplete>true</ns2:AllowedToComplete>" +
    "           </ns2:JobStep>" +
    "       </ns2:JobSteps>" +
    "   </Job>" +
    "</ns3:AddJobOrderRequest>";

    /**
     * Two %s placeholders, RequestID then job ID; a single Pick step from a stack slot, with no
     * AllowedToComplete element, unlike the ASC job templates.
     */
    private static final String REQ_ASH_PICK_WS = "<ns3:AddJobOrderRequest RequestID=\"%s\" Timestamp=\"2014-10-22T15:33:00\" " +
    "xmlns:ns2=\"kalmar.com/SN4/types\" xmlns:ns3=\"kalmar.com/SN4/messages\" " +
    "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
    "xsi:schemaLocation=\"kalmar.com/SN4/messages C:/navis/$Projects/AutoShuttle/SN4_TLS_messages_v0_0_9.xsd\">" +
    "   <Job>" +
    "       <ns2:ID updateCounter=\"1\">%s</ns2:ID>" +
    "       <ns2:CHEID>SH01</ns2:CHEID>" +
    "       <ns2:JobSteps>" +
    "           <ns2:JobStep Type=\"Pick\" ID=\"1\">" +
    "               <ns2:Target xsi:type=\"ns2:SingleTarget\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">" +
    "                   <ns2:HandlingPosition xsi:type=\"ns2:SlotPosition\">" +
    "                       <ns2:Stack xsi:type=\"ns2:FixedStack\">" +
    "                           <ns2:AreaID>W09</ns2:AreaID>" +
    "                           <ns2:LaneID>D</ns2:LaneID>" +
    "                           <ns2:BayID>01</ns2:BayID>" +
    "                       </ns2:Stack>" +
    "                       <ns2:Tier>A</ns2:Tier>" +
    "                       <ns2:Orientation>Unknown</ns2:Orientation>" +
    "                   </ns2:HandlingPosition>" +
    "                   <ns2:ContainerID xsi:type=\"ns2:ContainerName\" Name=\"TEST4000011\"/>" +
    "               </ns2:Target>" +
    "           </ns2:JobStep>" +
    "       </ns2:JobSteps>" +
    "   </Job>" +
    "</ns3:AddJobOrderRequest>";


    /**
     * Same shape as REQ_ASH_PICK_WS but with a Ground step, a different lane and bay, a North
     * orientation and a different container name.
     */
    private static final String REQ_ASH_GROUND_WS = "<ns3:AddJobOrderRequest RequestID=\"%s\" Timestamp=\"2014-10-22T15:33:00\" " +
    "xmlns:ns2=\"kalmar.com/SN4/types\" xmlns:ns3=\"kalmar.com/SN4/messages\" " +
    "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
    "xsi:schemaLocation=\"kalmar.com/SN4/messages C:/navis/$Projects/AutoShuttle/SN4_TLS_messages_v0_0_9.xsd\">" +
    "   <Job>" +
    "       <ns2:ID updateCounter=\"1\">%s</ns2:ID>" +
    "       <ns2:CHEID>SH01</ns2:CHEID>" +
    "       <ns2:JobSteps>" +
    "           <ns2:JobStep Type=\"Ground\" ID=\"1\">" +
    "               <ns2:Target xsi:type=\"ns2:SingleTarget\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">" +
    "                   <ns2:HandlingPosition xsi:type=\"ns2:SlotPosition\">" +
    "                       <ns2:Stack xsi:type=\"ns2:FixedStack\">" +
    "                           <ns2:AreaID>W09</ns2:AreaID>" +
    "                           <ns2:LaneID>A</ns2:LaneID>" +
    "                           <ns2:BayID>03</ns2:BayID>" +
    "                       </ns2:Stack>" +
    "                       <ns2:Tier>A</ns2:Tier>" +
    "                       <ns2:Orientation>North</ns2:Orientation>" +
    "                   </ns2:HandlingPosition>" +
    "                   <ns2:ContainerID xsi:type=\"ns2:ContainerName\" Name=\"OLLU1234567\"/>" +
    "               </ns2:Target>" +
    "           </ns2:JobStep>" +
    "       </ns2:JobSteps>" +
    "   </Job>" +
    "</ns3:AddJobOrderRequest>";


    /**
     * Two %s placeholders, RequestID then job ID. It has two steps for one container: a Pick from
     * one stack slot and then a Ground into a slot in a different area.
     */
    private static final String REQ_ASC_TO_TZ = "<ns3:AddJobOrderRequest RequestID=\"%s\" Timestamp=\"2014-09-17T15:33:00\" " +
    "xmlns:ns2=\"kalmar.com/SN4/types\" xmlns:ns3=\"kalmar.com/SN4/messages\" " +
    "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
    "xsi:schemaLocation=\"kalmar.com/SN4/messages C:/navis/$Projects/AutoShuttle/SN4_TLS_messages_v0_0_9.xsd\">" +
    "   <Job>" +
    "       <ns2:ID updateCounter=\"1\">%s</ns2:ID>" +
    "       <ns2:CHEID>ASC09W</ns2:CHEID>" +
    "       <ns2:JobSteps>" +
    "           <ns2:JobStep Type=\"Pick\" ID=\"1\">" +
    "               <ns2:Target xsi:type=\"ns2:SingleTarget\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">" +
    "                   <ns2:HandlingPosition xsi:type=\"ns2:SlotPosition\">" +
    "                       <ns2:Stack xsi:type=\"ns2:FixedStack\">" +
    "                           <ns2:AreaID>A09</ns2:AreaID>" +
    "                           <ns2:LaneID>A</ns2:LaneID>" +
    "                           <ns2:BayID>02</ns2:BayID>" +
    "                       </ns2:Stack>" +
    "                       <ns2:Tier>A</ns2:Tier>" +
    "                       <ns2:Orientation>Unknown</ns2:Orientation>" +
    "                   </ns2:HandlingPosition>" +
    "                   <ns2:ContainerID xsi:type=\"ns2:ContainerName\" Name=\"TEST0000012\"/>" +
    "               </ns2:Target>" +
    "           </ns2:JobStep>" +
    "           <ns2:JobStep Type=\"Ground\" ID=\"2\">" +
    "               <ns2:Target xsi:type=\"ns2:SingleTarget\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">" +
    "                   <ns2:HandlingPosition xsi:type=\"ns2:SlotPosition\">" +
    "                       <ns2:Stack xsi:type=\"ns2:FixedStack\">" +
    "                           <ns2:AreaID>W09</ns2:AreaID>" +
    "                           <ns2:LaneID>A</ns2:LaneID>" +
    "                           <ns2:BayID>02</ns2:BayID>" +
    "                       </ns2:Stack>" +
    "                       <ns2:Tier>A</ns2:Tier>" +
    "                       <ns2:Orientation>Unknown</ns2:Orientation>" +
    "                   </ns2:HandlingPosition>" +
    "                   <ns2:ContainerID xsi:type=\"ns2:ContainerName\" Name=\"TEST0000012\"/>" +
    "               </ns2:Target>" +
    "           </ns2:JobStep>" +
    "       </ns2:JobSteps>" +
    "   </Job>" +
    "</ns3:AddJobOrderRequest>";

    /**
     * Same structure as REQ_ASC_TO_TZ, except that both steps stay in one area and bay and move
     * the container between lanes A and D.
     */
    private static final String REQ_ASC_INTRA_10 = "<ns3:AddJobOrderRequest RequestID=\"%s\" Timestamp=\"2014-09-17T15:33:00\" " +
    "xmlns:ns2=\"kalmar.com/SN4/types\" xmlns:ns3=\"kalmar.com/SN4/messages\" " +
    "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
    "xsi:schemaLocation=\"kalmar.com/SN4/messages C:/navis/$Projects/AutoShuttle/SN4_TLS_messages_v0_0_9.xsd\">" +
    "   <Job>" +
    "       <ns2:ID updateCounter=\"1\">%s</ns2:ID>" +
    "       <ns2:CHEID>ASC09W</ns2:CHEID>" +
    "       <ns2:JobSteps>" +
    "           <ns2:JobStep Type=\"Pick\" ID=\"1\">" +
    "               <ns2:Target xsi:type=\"ns2:SingleTarget\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">" +
    "                   <ns2:HandlingPosition xsi:type=\"ns2:SlotPosition\">" +
    "                       <ns2:Stack xsi:type=\"ns2:FixedStack\">" +
    "                           <ns2:AreaID>A09</ns2:AreaID>" +
    "                           <ns2:LaneID>A</ns2:LaneID>" +
    "                           <ns2:BayID>10</ns2:BayID>" +
    "                       </ns2:Stack>" +
    "                       <ns2:Tier>A</ns2:Tier>" +
    "                       <ns2:Orientation>Unknown</ns2:Orientation>" +
    "                   </ns2:HandlingPosition>" +
    "                   <ns2:ContainerID xsi:type=\"ns2:ContainerName\" Name=\"TEST4000011\"/>" +
    "               </ns2:Target>" +
    "           </ns2:JobStep>" +
    "           <ns2:JobStep Type=\"Ground\" ID=\"2\">" +
    "               <ns2:Target xsi:type=\"ns2:SingleTarget\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">" +
    "                   <ns2:HandlingPosition xsi:type=\"ns2:SlotPosition\">" +
    "                       <ns2:Stack xsi:type=\"ns2:FixedStack\">" +
    "                           <ns2:AreaID>A09</ns2:AreaID>" +
    "                           <ns2:LaneID>D</ns2:LaneID>" +
    "                           <ns2:BayID>10</ns2:BayID>" +
    "                       </ns2:Stack>" +
    "                       <ns2:Tier>A</ns2:Tier>" +
    "                       <ns2:Orientation>Unknown</ns2:Orientation>" +
    "                   </ns2:HandlingPosition>" +
    "                   <ns2:ContainerID xsi:type=\"ns2:ContainerName\" Name=\"TEST4000011\"/>" +
    "               </ns2:Target>" +
    "           </ns2:JobStep>" +
    "       </ns2:JobSteps>" +
    "   </Job>" +
    "</ns3:AddJobOrderRequest>";

    /**
     * Same two-step intra-area move, but for a different machine ID, area and container, and from
     * lane A bay 10 to lane F bay 20.
     */
    private static final String REQ_ASC_INTRA_20 = "<ns3:AddJobOrderRequest RequestID=\"%s\" Timestamp=\"2014-09-17T15:33:00\" " +
    "xmlns:ns2=\"kalmar.com/SN4/types\" xmlns:ns3=\"kalmar.com/SN4/messages\" " +
    "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
    "xsi:schemaLocation=\"kalmar.com/SN4/messages C:/navis/$Projects/AutoShuttle/SN4_TLS_messages_v0_0_9.xsd\">" +
    "   <Job>" +
    "       <ns2:ID updateCounter=\"1\">%s</ns2:ID>" +
    "       <ns2:CHEID>ASC10W</ns2:CHEID>" +
    "       <ns2:JobSteps>" +
    "           <ns2:JobStep Type=\"Pick\" ID=\"1\">" +
    "               <ns2:Target xsi:type=\"ns2:SingleTarget\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">" +
    "                   <ns2:HandlingPosition xsi:type=\"ns2:SlotPosition\">" +
    "                       <ns2:Stack xsi:type=\"ns2:FixedStack\">" +
    "                           <ns2:AreaID>A10</ns2:AreaID>" +
    "                           <ns2:LaneID>A</ns2:LaneID>" +
    "                           <ns2:BayID>10</ns2:BayID>" +
    "                       </ns2:Stack>" +
    "                       <ns2:Tier>A</ns2:Tier>" +
    "                       <ns2:Orientation>Unknown</ns2:Orientation>" +
    "                   </ns2:HandlingPosition>" +
    "                   <ns2:ContainerID xsi:type=\"ns2:ContainerName\" Name=\"OLLU1234567\"/>" +
    "               </ns2:Target>" +
    "           </ns2:JobStep>" +
    "           <ns2:JobStep Type=\"Ground\" ID=\"2\">" +
    "               <ns2:Target xsi:type=\"ns2:SingleTarget\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">" +
    "                   <ns2:HandlingPosition xsi:type=\"ns2:SlotPosition\">" +
    "                       <ns2:Stack xsi:type=\"ns2:FixedStack\">" +
    "                           <ns2:AreaID>A10</ns2:AreaID>" +
    "                           <ns2:LaneID>F</ns2:LaneID>" +
    "                           <ns2:BayID>20</ns2:BayID>" +
    "                       </ns2:Stack>" +
    "                       <ns2:Tier>A</ns2:Tier>" +
    "                       <ns2:Orientation>Unknown</ns2:Orientation>" +
    "                   </ns2:HandlingPosition>" +
    "                   <ns2:ContainerID xsi:type=\"ns2:ContainerName\" Name=\"OLLU1234567\"/>" +
    "               </ns2:Target>" +
    "           </ns2:JobStep>" +
    "       </ns2:JobSteps>" +
    "   </Job>" +
    "</ns3:AddJobOrderRequest>";

}
