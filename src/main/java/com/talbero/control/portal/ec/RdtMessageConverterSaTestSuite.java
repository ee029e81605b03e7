/*
 * Tests the converter that turns XML response strings into CHE, job-list and target-package
 * objects. Each test feeds it hand-built message strings and checks either the parsed fields or
 * that it returned null and recorded an error. Each conversion gets its own MessageCollectorFake,
 * so error checks only see messages from that one call. Private helpers compare field values with
 * equals, confirm that a given property key was recorded as a UserMessage, and fetch required DOM
 * elements by tag name. setUp replaces the shared converter before every test, so no converter
 * state carries from one test method to the next.
 */
package com.talbero.control.portal.ec;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.framework.util.internationalization.PropertyKey;
import com.talbero.framework.util.internationalization.UserMessage;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFake;

import java.util.List;

import junit.framework.TestCase;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * JUnit 3 style suite: test methods are found by their test prefix, and setUp runs before each
 * one; there is no tearDown.
 */
public class RdtMessageConverterSaTestSuite extends TestCase
{
	/**
	 * Expected CHID for messages whose che element carries 'RTG01'; blocks that use other ids
	 * (STR01, FLT01, RST01, QC01) compare against literals instead.
	 */
	private static final String CHE_ID = "RTG01";
	private static final String EQUIP_ID = "RTG01";
	
	/**
	 * Static, but setUp reassigns it before every test method, so each test works against a new
	 * RdtMessageConverter. It is typed as the interface, so only IRdtMessageConverter methods are
	 * called on it.
	 */
	private static IRdtMessageConverter _converter;
	
	/**
	 * Calls the TestCase setUp first, then builds the converter. The converter takes no
	 * constructor arguments, so every input reaches it through each call's collector and message
	 * string.
	 */
	@Override
	protected void setUp() throws Exception
	{
		super.setUp();
		_converter = new RdtMessageConverter();
	}

	/**
	 * Covers inputs from which no CHE or job list can be built: an empty string for getEcChe and
	 * getEcJobsList, and a job-list form whose pool has an empty name and no pow list. Only null
	 * results are asserted here; the collectors' contents are not checked.
	 */
	public void testEcEmptyMessage() 
	{
		MessageCollector msgCollector = new MessageCollectorFake();
		// An empty string carries no root element at all, so nothing can be parsed from it.
		String respMsg = "";
		
		IEcChe ecChe = _converter.getEcChe(msgCollector, respMsg);
		assertNull("Expecting the EcMessage object should be null", ecChe);
		
		// A fresh collector for each conversion is the pattern the whole suite follows, so one
		// call's messages never reach a later assertion.
		msgCollector = new MessageCollectorFake();
		respMsg = "";
		
		IEcJobList ecJobList = _converter.getEcJobsList(msgCollector, respMsg);
		assertNull("Expecting the EcMessage object should be null", ecJobList);
		
		msgCollector = new MessageCollectorFake();
		// Unlike the valid CHE messages in testEcCheResp, the pool element here has name='' and no
		// list of pow entries, and getEcChe is expected to give null for it.
		respMsg = "<message formId='FORM_JOB_LIST' ack='Y' MSID='47'>"
				+ "    <che CHID='RTG01' equipType='RTG' MTEU='2' DSTA='IDLE' OPMD='REQUIRE_HANDLER' APOW='ROAD' status='Working' locale='en_US' "
				+ "        location='CA23120.1' userID='test'>"
				+ "        <pool name='' />"
				+ "        <displayMsg msgID='0'>No Error</displayMsg>"
				+ "    </che>"
				+ "</message>";
		
		ecChe = _converter.getEcChe(msgCollector, respMsg);
		assertNull("Expecting the EcMessage object should be null", ecChe);
	}
	
	/**
	 * A well-formed FORM_UNAVAILABLE message with a pool and a pow list, but with neither a
	 * joblist nor a work element. Both the job-list and the target-package conversions must return
	 * null and record INVALID_ECN4_RESPONSE_MSG.
	 */
	public void testEcCheEmpty() 
	{
		String respMsg = "<message formId='FORM_UNAVAILABLE' ack='Y' MSID='48'>"
				+ "    <che CHID='RTG01' equipType='RTG' MTEU='2' DSTA='IDLE' OPMD='REQUIRE_HANDLER' APOW='ROAD' status='Unavail' locale='en_US' "
				+ "        location='CA23120.1' userID='test'>"
				+ "        <pool name='RAIL'>"
				+ "            <list count='2' type='pow'>"
				+ "                <pow name='RAIL' mode='Manual' />"
				+ "                <pow name='ROAD' mode='Manual' />"
				+ "            </list>"
				+ "        </pool>"
				+ "        <displayMsg msgID='0'>No Error</displayMsg>"
				+ "    </che>"
				+ "</message>";
		
		MessageCollector msgCollector = new MessageCollectorFake();
		IEcJobList jobList = _converter.getEcJobsList(msgCollector, respMsg);
		assertNull("Job list null expected", jobList);
		// assertMessageCollector requires hasError() to be true and the key to be among the
		// messages, so a null result with no recorded error still fails.
		assertMessageCollector(msgCollector, ControlPropertyKeys.INVALID_ECN4_RESPONSE_MSG);
		
		// The same string is reused with a new collector, so the second key check can only pass
		// through what getEcTargetPackage itself records.
		msgCollector = new MessageCollectorFake();
		IEcTargetPackage jobPkg = _converter.getEcTargetPackage(msgCollector, respMsg);
		assertNull("Job null expected", jobPkg);
		assertMessageCollector(msgCollector, ControlPropertyKeys.INVALID_ECN4_RESPONSE_MSG);		
	}
	
	/**
	 * Checks getEcChe across equipment kinds and display-message ids. The test expects equipType
	 * to map to CheKindEnum as ITV to ITV, RTG to RTG, STRAD to SC, FORK to FLT, REACHSTACKER to
	 * RST and CRANE to QC.
	 */
	public void testEcCheResp() 
	{
		MessageCollector msgCollector = new MessageCollectorFake();
		// This che has a displayMsg but no pool element at all; the converter must return null and
		// record the invalid-response key.
		String respMsg = "<message formId='FORM_UNAVAILABLE' ack='Y' MSID='49'>"
				+ "    <che CHID='RTG01' equipType='RTG' MTEU='2' DSTA='IDLE' OPMD='REQUIRE_HANDLER' APOW='ROAD' status='Unavail' locale='en_US'"
				+ "        location='CA23120.1' userID='test'>"
				+ "       <displayMsg msgID='0'>No Error</displayMsg>"
				+ "    </che>"
				+ "</message>";
		
		IEcChe ecChe = _converter.getEcChe(msgCollector, respMsg);
		assertNull("Expecting the EcMessage object should be null", ecChe);
		assertMessageCollector(msgCollector, ControlPropertyKeys.INVALID_ECN4_RESPONSE_MSG);
		
		msgCollector = new MessageCollectorFake();
		// Valid case with a pool named RAIL holding two pow entries. The expected pool value is
		// that name attribute, and the expected last position is the che location attribute.
		respMsg = "<message formId='FORM_UNAVAILABLE' ack='Y' MSID='50'>"
				+ "    <che CHID='RTG01' equipType='ITV' MTEU='2' DSTA='IDLE' OPMD='REQUIRE_HANDLER' APOW='ROAD' status='Unavail' locale='en_US' "
				+ "        location='CA23120.1' userID='test'>"
				+ "        <pool name='RAIL'>"
				+ "            <list count='2' type='pow'>"
				+ "                <pow name='RAIL' mode='Manual' />"
				+ "                <pow name='ROAD' mode='Manual' />"
				+ "            </list>"
				+ "        </pool>"
				+ "        <displayMsg msgID='0'>No Error</displayMsg>"
				+ "    </che>"
				+ "</message>";
		
		ecChe = _converter.getEcChe(msgCollector, respMsg);
		assertNotNull("Expecting the EcMessage object", ecChe);
		// CHID 'RTG01' is expected back unchanged as the CHE id.
		assertFieldValue("cheId", ecChe.getCheId(), CHE_ID);
		assertFieldValue("pool", ecChe.getPool(), "RAIL");
		assertFieldValue("equipType", ecChe.getEquipmentType(), CheKindEnum.ITV);
		// msgID '0' is expected as the long 0, and with that id the expected description is the
		// empty string even though the element text is 'No Error'. In the next message msgID '1'
		// keeps the text.
		assertFieldValue("displayMsgId", ecChe.getDisplayMessageId(), 0L);
		assertFieldValue("displayMsg", ecChe.getDisplayMessageDescription(), "");
		assertFieldValue("cheLastPosition", ecChe.getLastPosition(), "CA23120.1");
		
		msgCollector = new MessageCollectorFake();
		// Here the pool is a self-closed element with a name but no pow list, and a CHE is still
		// expected; compare testEcEmptyMessage, whose pool name is empty.
		respMsg = "<message formId='FORM_UNAVAILABLE' ack='Y' MSID='51'>"
				+ "    <che CHID='RTG01' equipType='RTG' MTEU='2' DSTA='IDLE' OPMD='REQUIRE_HANDLER' APOW='ROAD' status='Unavail' locale='en_US' "
				+ "        location='CA23120.1' userID='test'>"
				+ "        <pool name='RAIL' />"
				+ "        <displayMsg msgID='1'>No Error</displayMsg>"
				+ "    </che>"
				+ "</message>";
		
		ecChe = _converter.getEcChe(msgCollector, respMsg);
		assertNotNull("Expecting the EcMessage object", ecChe);
		assertFieldValue("cheId", ecChe.getCheId(), CHE_ID);
		assertFieldValue("equipType", ecChe.getEquipmentType(), CheKindEnum.RTG);
		// 1L boxes to Long, and assertFieldValue compares with equals, so the value from
		// getDisplayMessageId must also box to Long; an Integer 1 would not be equal.
		assertFieldValue("displayMsgId", ecChe.getDisplayMessageId(), 1L);
		assertFieldValue("displayMsg", ecChe.getDisplayMessageDescription(), "No Error");
		
		msgCollector = new MessageCollectorFake();
		// The remaining blocks keep the same shape and vary only CHID and equipType, each
		// asserting the mapped CheKindEnum constant and the msgID '1' description.
		respMsg = "<message formId='FORM_UNAVAILABLE' ack='Y' MSID='51'>"
				+ "    <che CHID='STR01' equipType='STRAD' MTEU='2' DSTA='IDLE' OPMD='REQUIRE_HANDLER' APOW='ROAD' status='Unavail' locale='en_US' "
				+ "        location='CA23120.1' userID='test'>"
				+ "        <pool name='RAIL' />"
				+ "        <displayMsg msgID='1'>No Error</displayMsg>"
				+ "    </che>"
				+ "</message>";
		
		ecChe = _converter.getEcChe(msgCollector, respMsg);
		assertNotNull("Expecting the EcMessage object", ecChe);
		assertFieldValue("cheId", ecChe.getCheId(), "STR01");
		// The attribute value STRAD is expected to map to CheKindEnum.SC, not to a constant
		// spelled the same way.
		assertFieldValue("equipType", ecChe.getEquipmentType(), CheKindEnum.SC);
		assertFieldValue("displayMsgId", ecChe.getDisplayMessageId(), 1L);
		assertFieldValue("displayMsg", ecChe.getDisplayMessageDescription(), "No Error");
		
		msgCollector = new MessageCollectorFake();
		respMsg = "<message formId='FORM_UNAVAILABLE' ack='Y' MSID='51'>"
				+ "    <che CHID='FLT01' equipType='FORK' MTEU='2' DSTA='IDLE' OPMD='REQUIRE_HANDLER' APOW='ROAD' status='Unavail' locale='en_US' "
				+ "        location='CA23120.1' userID='test'>"
				+ "        <pool name='RAIL' />"
				+ "        <displayMsg msgID='1'>No Error</displayMsg>"
				+ "    </che>"
				+ "</message>";
		
		ecChe = _converter.getEcChe(msgCollector, respMsg);
		assertNotNull("Expecting the EcMessage object", ecChe);
		assertFieldValue("cheId", ecChe.getCheId(), "FLT01");
		// FORK is expected to map to FLT.
		assertFieldValue("equipType", ecChe.getEquipmentType(), CheKindEnum.FLT);
		assertFieldValue("displayMsgId", ecChe.getDisplayMessageId(), 1L);
		assertFieldValue("displayMsg", ecChe.getDisplayMessageDescription(), "No Error");
		
		msgCollector = new MessageCollectorFake();
		respMsg = "<message formId='FORM_UNAVAILABLE' ack='Y' MSID='51'>"
				+ "    <che CHID='RST01' equipType='REACHSTACKER' MTEU='2' DSTA='IDLE' OPMD='REQUIRE_HANDLER' APOW='ROAD' status='Unavail' locale='en_US' "
				+ "        location='CA23120.1' userID='test'>"
				+ "        <pool name='RAIL' />"
				+ "        <displayMsg msgID='1'>No Error</displayMsg>"
				+ "    </che>"
				+ "</message>";
		
		ecChe = _converter.getEcChe(msgCollector, respMsg);
		assertNotNull("Expecting the EcMessage object", ecChe);
		assertFieldValue("cheId", ecChe.getCheId(), "RST01");
		// REACHSTACKER is expected to map to RST.
		assertFieldValue("equipType", ecChe.getEquipmentType(), CheKindEnum.RST);
		assertFieldValue("displayMsgId", ecChe.getDisplayMessageId(), 1L);
		assertFieldValue("displayMsg", ecChe.getDisplayMessageDescription(), "No Error");
		
		msgCollector = new MessageCollectorFake();
		respMsg = "<message formId='FORM_UNAVAILABLE' ack='Y' MSID='51'>"
				+ "    <che CHID='QC01' equipType='CRANE' MTEU='2' DSTA='IDLE' OPMD='REQUIRE_HANDLER' APOW='ROAD' status='Unavail' locale='en_US' "
				+ "        location='CA23120.1' userID='test'>"
				+ "        <pool name='RAIL' />"
				+ "        <displayMsg msgID='1'>No Error</displayMsg>"
				+ "    </che>"
				+ "</message>";
		
		ecChe = _converter.getEcChe(msgCollector, respMsg);
		assertNotNull("Expecting the EcMessage object", ecChe);
		assertFieldValue("cheId", ecChe.getCheId(), "QC01");
		// CRANE is expected to map to QC.
		assertFieldValue("equipType", ecChe.getEquipmentType(), CheKindEnum.QC);
		assertFieldValue("displayMsgId", ecChe.getDisplayMessageId(), 1L);
		assertFieldValue("displayMsg", ecChe.getDisplayMessageDescription(), "No Error");
	}
	
	/**
	 * Checks getEcJobsList on an empty joblist and on lists with jobs. It also checks how the
	 * shift and waitForCrane attributes on a job show up on the list and job objects.
	 */
	public void testEcJobListResp() 
	{
		MessageCollector msgCollector = new MessageCollectorFake();
		String respMsg = "<message formId='FORM_JOB_LIST' ack='Y' MSID='52'>"
				+ "    <che CHID='RTG01' equipType='RTG' MTEU='2' DSTA='IDLE' OPMD='REQUIRE_HANDLER' APOW='ROAD' status='Working' locale='en_US' "
				+ "        location='CA23120.1' userID='test'>"
				+ "        <pool name='RAIL'>"
				+ "            <list count='2' type='pow'>"
				+ "                <pow name='RAIL' mode='Manual' />"
				+ "                <pow name='ROAD' mode='Manual' />"
				+ "            </list>"
				+ "        </pool>"
				+ "        <joblist totalCnt='0' sortType='priority' filterType='default' />"
				+ "        <displayMsg msgID='0'>No Error</displayMsg>"
				+ "    </che>"
				+ "</message>";
		
		// With totalCnt='0' and a self-closed joblist, the result must be a non-null list object
		// whose getJobs() is empty, not null.
		IEcJobList ecJobList = _converter.getEcJobsList(msgCollector, respMsg);
		assertNotNull("Expecting the EcJobList object should be null", ecJobList);
		assertTrue("Expecting the EcJobList object should be null", ecJobList.getJobs().isEmpty());
		
		msgCollector = new MessageCollectorFake();
		// The first job carries shift='T' and waitForCrane='RTG99'. The second job repeats the
		// container but has only a 'to' position and no shift or waitForCrane attribute.
		respMsg = "<message formId='FORM_JOB_LIST' ack='Y' MSID='53'>"
				+ "    <che CHID='RTG01' equipType='RTG' MTEU='2' DSTA='IDLE' OPMD='REQUIRE_HANDLER' APOW='ROAD' status='Working' locale='en_US' "
				+ "        location='CA23120.1' userID='test'>"
				+ "        <pool name='RAIL'>"
				+ "            <list count='2' type='pow'>"
				+ "                <pow name='RAIL' mode='Manual' />"
				+ "                <pow name='ROAD' mode='Manual' />"
				+ "            </list>"
				+ "        </pool>"
				+ "        <joblist totalCnt='1' sortType='priority' filterType='default'>"
				+ "            <job MVKD='YARD' pow='ROAD' index='1' shift='T' waitForCrane='RTG99'>"
				+ "                <container EQID='A123456789012345678' LNTH='40' QWGT='0' MNRS='' QCAT='I' JPOS='CTR' PUTJPOS='CTR' />"
				+ "                <position PPOS='CA22122.1' refID='Y.MAIN:CA.222.22.1' AREA_TYPE='YardRow' type='from' DOOR='U' />"
				+ "                <position PPOS='CA22220.1' refID='Y.MAIN:CA.222.20.1' AREA_TYPE='YardRow' type='to' DOOR='Y' />"
				+ "            </job>"
				+ "            <job MVKD='YARD' pow='ROAD' index='1'>"
				+ "                <container EQID='A123456789012345678' LNTH='40' QWGT='0' MNRS='' QCAT='I' JPOS='CTR' PUTJPOS='CTR' />"
				+ "                <position PPOS='CA22220.1' refID='Y.MAIN:CA.222.20.1' AREA_TYPE='YardRow' type='to' DOOR='Y' />"
				+ "            </job>"
				+ "        </joblist>"
				+ "        <displayMsg msgID='0'>No Error</displayMsg>"
				+ "    </che>"
				+ "</message>";

		ecJobList = _converter.getEcJobsList(msgCollector, respMsg);
		assertNotNull("Expecting the EcJobList object", ecJobList);
		// The list's waitForCrane is expected to come from a job element's attribute, here RTG99
		// from the only job that has one.
		assertFieldValue("waitForCrane", ecJobList.getWaitForCrane(), "RTG99");

		List<IEcTargetJob> jobs = ecJobList.getJobs();
		assertNotNull("One job expected", jobs);
		IEcTargetJob job = jobs.get(0);
		// The first job's shift is 'T', which is not numeric, and the expected rehandle count for
		// it is 0.
		assertFieldValue("rehandleCount", job.getRehandleCount(), 0);
		// The test expects both a usable list and the invalid-response key in the collector from
		// this same call, so a conversion can record an error and still return a result.
		assertMessageCollector(msgCollector, ControlPropertyKeys.INVALID_ECN4_RESPONSE_MSG);
		
		msgCollector = new MessageCollectorFake();
		// A single job with shift='2', expected to become a rehandle count of 2, and
		// waitForCrane='RTG88'.
		respMsg = "<message formId='FORM_JOB_LIST' ack='Y' MSID='54'>"
				+ "    <che CHID='RTG01' equipType='RTG' MTEU='2' DSTA='IDLE' OPMD='REQUIRE_HANDLER' APOW='ROAD' status='Working' locale='en_US' "
				+ "        location='CA23120.1' userID='test'>"
				+ "        <pool name='RAIL'>"
				+ "            <list count='2' type='pow'>"
				+ "                <pow name='RAIL' mode='Manual' />"
				+ "                <pow name='ROAD' mode='Manual' />"
				+ "            </list>"
				+ "        </pool>"
				+ "        <joblist totalCnt='1' sortType='priority' filterType='default'>"
				+ "            <job MVKD='YARD' pow='ROAD' index='1' shift='2' waitForCrane='RTG88'>"
				+ "                <container EQID='A123456789012345678' LNTH='40' QWGT='0' MNRS='' QCAT='I' JPOS='CTR' PUTJPOS='CTR' />"
				+ "                <position PPOS='CA22122.1' refID='Y.MAIN:CA.222.22.1' AREA_TYPE='YardRow' type='from' DOOR='U' />"
				+ "                <position PPOS='CA22220.1' refID='Y.MAIN:CA.222.20.1' AREA_TYPE='YardRow' type='to' DOOR='Y' />"
				+ "            </job>"
				+ "        </joblist>"
				+ "        <displayMsg msgID='0'>No Error</displayMsg>"
				+ "    </che>"
				+ "</message>";

		ecJobList = _converter.getEcJobsList(msgCollector, respMsg);
		assertNotNull("Expecting the EcJobList object", ecJobList);
		// getCheId on the list is expected to come from the che element's CHID, matching CHE_ID.
		assertFieldValue("cheId", ecJobList.getCheId(), CHE_ID);
		assertFieldValue("waitForCrane", ecJobList.getWaitForCrane(), "RTG88");

		jobs = ecJobList.getJobs();
		assertNotNull("One job expected", jobs);
		IEcTargetJob job2 = jobs.get(0);
		assertFieldValue("moveKind", job2.getMoveKind(), "YARD");
		assertFieldValue("rehandleCount", job2.getRehandleCount(), 2);
		// The container has no EQTP attribute, and the expected equipment type is the empty string
		// rather than null; in testEcTargetPackage, EQTP='2200' gives '2200'.
		assertFieldValue("equipmentType", job2.getEquipmentType(), "");
		// LNTH is expected as the text '40', not as a number, so the comparison is between
		// Strings.
		assertFieldValue("equipmentLength", job2.getEquipmentLength(), "40");
		assertFieldValue("equipmentId", job2.getEquipmentId(), "A123456789012345678");
		
		// The position with type='from' becomes the from position. PPOS gives its id, AREA_TYPE
		// its qualifier and refID its reference id, unchanged.
		IEcJobPosition fromJobPos = job2.getFromPosition();
		assertNotNull("Expecting the IEcJobPosition object", fromJobPos);
		assertFieldValue("positionId", fromJobPos.getPositionId(), "CA22122.1");
		assertFieldValue("positionQualifier", fromJobPos.getPositionQualifier(), "YardRow");
		assertFieldValue("positionRefId", fromJobPos.getPositionRefId(), "Y.MAIN:CA.222.22.1");
		
		IEcJobPosition toJobPos = job2.getToPosition();
		assertNotNull("Expecting the IEcJobPosition object", toJobPos);
		assertFieldValue("positionId", toJobPos.getPositionId(), "CA22220.1");
		assertFieldValue("positionQualifier", toJobPos.getPositionQualifier(), "YardRow");
		assertFieldValue("positionRefId", toJobPos.getPositionRefId(), "Y.MAIN:CA.222.20.1");		
	}
	
	/**
	 * Checks getEcTargetPackage on FORM_DISPATCH messages. Two must fail with the invalid-response
	 * key. Three must parse: one with a 'from' position on a transport, one with a 'from' position
	 * carrying TRKL, and one package with trucks and shift jobs.
	 */
	public void testEcTargetPackage()
	{
		MessageCollector msgCollector = new MessageCollectorFake();
		// The work element is present but holds no job, and the result must be null with the error
		// recorded.
		String respMsg = "<message formId='FORM_DISPATCH' ack='Y' MSID='56'>"
				+ "    <che CHID='RTG01' equipType='RTG' MTEU='2' DSTA='L1TY' OPMD='REQUIRE_HANDLER' APOW='ROAD' status='Working' locale='en_US' "
				+ "        location='CA22220.1' userID='test'>"
				+ "        <pool name='YARD'>"
				+ "            <list count='1' type='pow'>"
				+ "                <pow name='ROAD' mode='Manual' />"
				+ "            </list>"
				+ "        </pool>"
				+ "        <work count='1' moveStage='PLANNED' planningIntent='SINGLE'>"
				+ "        </work>"
				+ "        <displayMsg msgID='0'>No Error</displayMsg>"
				+ "    </che>"
				+ "</message>";		
		
		IEcTargetPackage jobPkg = _converter.getEcTargetPackage(msgCollector, respMsg);
		assertNull("job should be null", jobPkg);
		assertMessageCollector(msgCollector, ControlPropertyKeys.INVALID_ECN4_RESPONSE_MSG);
		
		msgCollector = new MessageCollectorFake();
		// Holds a job inside work, with an empty shifts element, shift='1' and no transport
		// element. It is still expected to give null plus the invalid-response key, unlike the
		// next message.
		respMsg = "<message formId='FORM_DISPATCH' ack='Y' MSID='55'>"
				+ "    <che CHID='RTG01' equipType='RTG' MTEU='2' DSTA='L1TY' OPMD='REQUIRE_HANDLER' APOW='ROAD' status='Working' locale='en_US' "
				+ "        location='CA22220.1' userID='test'>"
				+ "        <pool name='YARD'>"
				+ "            <list count='1' type='pow'>"
				+ "                <pow name='ROAD' mode='Manual' />"
				+ "            </list>"
				+ "        </pool>"
				+ "        <work count='1' moveStage='PLANNED' planningIntent='SINGLE'>"
				+ "            <job MVKD='YARD' pow='ROAD' age='37' priority='Y' shift='1' moveStage='PLANNED'>"
				+ "                <container EQID='VMNU515162' LNTH='20' QWGT='38000' MNRS='' QCAT='E' EQTP='2200' HGHT='2591' LOPR='VMN'"
				+ "                    TRKC='' ACRR='TRUCK' DCRR='AKW857-5' RLSE='V' RFRT='' CCON='' ISHZ='Y' DWTS='882' ISGP='GP' GRAD=''"
				+ "                    RMRK='' JPOS='CTR' PUTJPOS='CTR' />"
				+ "                <position PPOS='D90B.1' refID='Y.MAIN:D.B.90.1' AREA_TYPE='YardRow' type='from' DOOR='W' />"
				+ "                <position PPOS='F01K.1' refID='Y.MAIN:F.K.01.1' AREA_TYPE='YardRow' type='to' DOOR='W' />"
				+ "                <shifts />"
				+ "            </job>"
				+ "        </work>"
				+ "        <displayMsg msgID='0'>No Error</displayMsg>"
				+ "    </che>"
				+ "</message>";		
		
		jobPkg = _converter.getEcTargetPackage(msgCollector, respMsg);
		assertNull("job should be null", jobPkg);
		assertMessageCollector(msgCollector, ControlPropertyKeys.INVALID_ECN4_RESPONSE_MSG);
		
		msgCollector = new MessageCollectorFake();
		// Same job as the previous message, but with shift='0', a waitForCrane attribute and an
		// empty transport element, and with transport='701' and TKPS='3' on the 'from' position.
		respMsg = "<message formId='FORM_DISPATCH' ack='Y' MSID='55'>"
				+ "    <che CHID='RTG01' equipType='RTG' MTEU='2' DSTA='L1TY' OPMD='REQUIRE_HANDLER' APOW='ROAD' status='Working' locale='en_US'"
				+ "        location='CA22220.1' userID='test'>"
				+ "        <pool name='YARD'>"
				+ "            <list count='1' type='pow'>"
				+ "                <pow name='ROAD' mode='Manual' />"
				+ "            </list>"
				+ "        </pool>"
				+ "        <work count='1' moveStage='PLANNED' planningIntent='SINGLE'>"
				+ "            <job MVKD='YARD' pow='ROAD' age='37' priority='Y' shift='0' moveStage='PLANNED' waitForCrane='RTG77'>"
				+ "                <container EQID='VMNU515162' LNTH='20' QWGT='38000' MNRS='' QCAT='E' EQTP='2200' HGHT='2591' LOPR='VMN'"
				+ "                    TRKC='' ACRR='TRUCK' DCRR='AKW857-5' RLSE='V' RFRT='' CCON='' ISHZ='Y' DWTS='882' ISGP='GP' GRAD='' "
				+ "                    RMRK='' JPOS='CTR' PUTJPOS='CTR' />"
				+ "                <position PPOS='D90B.1' refID='Y.MAIN:D.B.90.1' AREA_TYPE='YardRow' type='from' DOOR='W' transport='701'"
				+ "                    TKPS='3' />"
				+ "                <position PPOS='F01K.1' refID='Y.MAIN:F.K.01.1' AREA_TYPE='YardRow' type='to' DOOR='W' />"
				+ "                <transport />"
				+ "            </job>"
				+ "        </work>"
				+ "        <displayMsg msgID='0'>No Error</displayMsg>"
				+ "    </che>"
				+ "</message>";		
		
		// For this message, with an empty transport element and no shifts, the rehandle and truck
		// lists must still be non-null, and the laden-container value must be null.
		jobPkg = _converter.getEcTargetPackage(msgCollector, respMsg);
		assertNotNull("job package should not be null", jobPkg);
		assertNotNull("target job should not be null", jobPkg.getTargetJobs().get(0));
		assertNotNull("re-handle jobs list should not be null", jobPkg.getRehandleJobs());
		assertNotNull("terminal truck list should not be null", jobPkg.getAvailableTtsInArea());
		assertFieldValue("dispatchedTtOtherLadenContainer", jobPkg.getDispatchedTtOtherLadenContainer(), null);
		
		// rehandleCount 0 matches shift='0' on the job element.
		IEcTargetJob job = jobPkg.getTargetJobs().get(0);
		assertFieldValue("moveKind", job.getMoveKind(), "YARD");
		assertFieldValue("rehandleCount", job.getRehandleCount(), 0);
		assertFieldValue("equipmentType", job.getEquipmentType(), "2200");
		assertFieldValue("equipmentLength", job.getEquipmentLength(), "20");
		assertFieldValue("equipmentId", job.getEquipmentId(), "VMNU515162");
		
		IEcJobPosition fromJobPos = job.getFromPosition();
		assertNotNull("Expecting the IEcJobPosition object", fromJobPos);
		// When the 'from' position has a transport attribute, its value 701 is expected in place
		// of PPOS D90B.1 as the position id. TKPS '3' becomes the carriage slot, and the qualifier
		// is expected as 'I' instead of the AREA_TYPE YardRow; refID is still used as is.
		assertFieldValue("positionId", fromJobPos.getPositionId(), "701");
		assertFieldValue("locSlotOnCarriage", fromJobPos.getLocSlotOnCarriage(), "3");
		assertFieldValue("positionQualifier", fromJobPos.getPositionQualifier(), "I");
		assertFieldValue("positionRefId", fromJobPos.getPositionRefId(), "Y.MAIN:D.B.90.1");
		
		IEcJobPosition toJobPos = job.getToPosition();
		assertNotNull("Expecting the IEcJobPosition object", toJobPos);
		assertFieldValue("positionId", toJobPos.getPositionId(), "F01K.1");
		// The 'to' position has no TKPS, and its slot is expected as the empty string, not null.
		assertFieldValue("locSlotOnCarriage", toJobPos.getLocSlotOnCarriage(), "");
		assertFieldValue("positionQualifier", toJobPos.getPositionQualifier(), "YardRow");
		assertFieldValue("positionRefId", toJobPos.getPositionRefId(), "Y.MAIN:F.K.01.1");
		
		msgCollector = new MessageCollectorFake();
		// A RECV job whose 'from' position has PPOS='TIP' plus TRKL, TKPS and TRNS attributes.
		respMsg = "<message formId='FORM_DISPATCH' ack='Y' MSID='55'>"
				+ "    <che CHID='RTG01' equipType='RTG' MTEU='2' DSTA='L1TY' OPMD='REQUIRE_HANDLER' APOW='ROAD' status='Working' locale='en_US'"
				+ " location='CA22220.1' userID='test'>"
				+ "        <pool name='YARD'>"
				+ "            <list count='1' type='pow'>"
				+ "                <pow name='ROAD' mode='Manual' />"
				+ "            </list>"
				+ "        </pool>"
				+ "        <work count='1' moveStage='PLANNED' planningIntent='SINGLE'>"
				+ "            <job MVKD='RECV' pow='ROAD' age='37' priority='Y' shift='0' moveStage='PLANNED'>"
				+ "                <container EQID='VMNU515162' LNTH='20' QWGT='38000' MNRS='' QCAT='E' EQTP='2200' HGHT='2591' LOPR='VMN' TRKC='' ACRR='TRUCK' DCRR='AKW857-5' RLSE='V' RFRT='' CCON='' ISHZ='Y' DWTS='882' ISGP='GP' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='CTR' />"
				+ "                <position PPOS='TIP' refID='T.@10789:TIP...' AREA_TYPE='Grid' TRKL='TRK01' TKPS='1' TRNS='428' type='from' DOOR='A' />"
				+ "                <position PPOS='F01K.1' refID='Y.MAIN:F.K.01.1' AREA_TYPE='YardRow' type='to' DOOR='W' />"
				+ "                <transport />"
				+ "            </job>"
				+ "        </work>"
				+ "        <displayMsg msgID='0'>No Error</displayMsg>"
				+ "    </che>"
				+ "</message>";		
		
		jobPkg = _converter.getEcTargetPackage(msgCollector, respMsg);
		assertNotNull("job package should not be null", jobPkg);
		assertNotNull("target job should not be null", jobPkg.getTargetJobs().get(0));
		assertNotNull("re-handle jobs list should not be null", jobPkg.getRehandleJobs());
		assertNotNull("terminal truck list should not be null", jobPkg.getAvailableTtsInArea());
		assertFieldValue("dispatchedTtOtherLadenContainer", jobPkg.getDispatchedTtOtherLadenContainer(), null);		
		
		IEcTargetJob targetJob = jobPkg.getTargetJobs().get(0);
		assertNotNull("job should not be null", targetJob);
		assertFieldValue("moveKind", targetJob.getMoveKind(), "RECV");
		
		fromJobPos = targetJob.getFromPosition();
		assertNotNull("Expecting the IEcJobPosition object", fromJobPos);
		// The expected id is the TRKL value TRK01, not the PPOS value 'TIP'.
		assertFieldValue("positionId", fromJobPos.getPositionId(), "TRK01");
		
		msgCollector = new MessageCollectorFake();
		// A message with ack='N' and a negative MSID is still expected to parse into a full
		// package. The che has no location attribute but carries range and cheYardBlock, with
		// escaped &gt; sequences in range.
		respMsg = "<message formId='FORM_DISPATCH' ack='N' MSID='-13'>"
				+ "    <che CHID='R31' equipType='RTG' MTEU='2' DSTA='L1TY' OPMD='REQUIRE_HANDLER' APOW='C18' status='Working' locale='en_US' "
				+ "  userID='1234' range=', 5B 507 &gt;&gt; 521 06 &gt;&gt; 01, 6BL 655 &gt;&gt; 601 A &gt;&gt; , 6B 601 &gt;&gt; 655 06 &gt;&gt; 01' "
				+ "        cheYardBlock='5B, 6B, 6BL, D/RTG'>"
				+ "        <pool name='POOLC'>"
				+ "            <list count='3' type='pow'>"
				+ "                <pow name='C22' mode='Stop'/>"
				+ "                <pow name='CR8' mode='OptimizeTrucks'/>"
				+ "                <pow name='Housekeeping' mode='Stop'/>"
				+ "            </list>"
				+ "        </pool>"
				+ "        <work count='1' moveStage='PLANNED' planningIntent='SINGLE'>"
				+ "            <job MVKD='LOAD' pow='CR8' age='3' priority='N' shift='2' moveStage='PLANNED' twinPut='TSTU1101020'>"
				+ "                <container EQID='TSTU1101014' LNTH='20' QWGT='1900' MNRS='' QCAT='E' EQTP='2200' HGHT='2591' LOPR='APL' TRKC=''"
				+ "                    ACRR='TRUCK' DCRR='APLCHO001' RLSE='V' RFRT='' CCON='' ISHZ='N' DWTS='818' ISGP='GP' GRAD='' RMRK=''"
				+ "                    JPOS='FWD' PUTJPOS='FWD'/>"
				+ "                <position PPOS='5B50706.5' refID='Y.OAK:5B.507.06.5' AREA_TYPE='YardRow' type='from' DOOR='U'>"
				+ "                    <transferZone BLOCK='5BL'/>"
				+ "                </position>"
				+ "                <position PPOS='F01K.1' refID='Y.MAIN:F.K.01.1' AREA_TYPE='YardRow' type='to' DOOR='W' />"
				+ "                <transport>"
				+ "                    <che CHID='T81' inArea='Y'/>"
				+ "                    <che CHID='T82'/>"
				+ "                </transport>"
				+ "                <shifts>"
				+ "                    <job MVKD='SHFT' pow='' age='0' priority='N' shift='0' target='TSTU1101009'>"
				+ "                        <container EQID='TSTU1200315' LNTH='20' QWGT='1900' MNRS='' QCAT='E' EQTP='2200' HGHT='2591' LOPR='APL'"
				+ "                            TRKC='' ACRR='TRUCK' DCRR='APLCHO001' RLSE='V' RFRT='' CCON='' ISHZ='N' DWTS='818' ISGP='GP' "
				+ "                            GRAD='' RMRK=''/>"
				+ "                        <position PPOS='5B50701.5' refID='Y.OAK:5B.507.01.5' type='from'/>"
				+ "                    </job>"
				+ "                    <job MVKD='SHFT' pow='' age='0' priority='N' shift='1' target='TSTU1101010'>"
				+ "                        <container EQID='TSTU1200317' LNTH='20' QWGT='1900' MNRS='' QCAT='E' EQTP='2200' HGHT='2591' LOPR='APL'"
				+ "                            TRKC='' ACRR='TRUCK' DCRR='APLCHO001' RLSE='V' RFRT='' CCON='' ISHZ='N' DWTS='818'"
				+ "                            ISGP='GP' GRAD='' RMRK=''/>"
				+ "                        <position PPOS='5B50701.6' refID='Y.OAK:5B.507.01.5' type='from'/>"
				+ "                        <position PPOS='F01K.2' refID='Y.MAIN:F.K.01.1' AREA_TYPE='YardRow' type='to' DOOR='W' />"
				+ "                    </job>"
				+ "                </shifts>"
				+ "            </job>"
				+ "        </work>"
				+ "        <displayMsg msgID='0'>No Error</displayMsg>"
				+ "    </che>"
				+ "</message>";		
		
		// The target job has shift='2', and its shifts element holds two SHFT jobs. Its transport
		// element lists two che entries, which the asserts below expect as the available trucks.
		jobPkg = _converter.getEcTargetPackage(msgCollector, respMsg);

		assertNotNull("job package should not be null", jobPkg);
		assertNotNull("target job should not be null", jobPkg.getTargetJobs().get(0));
		assertNotNull("re-handle jobs list should not be null", jobPkg.getRehandleJobs());
		assertNotNull("terminal truck list should not be null", jobPkg.getAvailableTtsInArea());
		assertFieldValue("dispatchedTtOtherLadenContainer", jobPkg.getDispatchedTtOtherLadenContainer(), null);
		// Trucks are expected in element order, and T82 is listed even though only T81 carries
		// inArea='Y'.
		assertFieldValue("availableTtsInArea[0]", jobPkg.getAvailableTtsInArea().get(0), "T81");
		assertFieldValue("availableTtsInArea[1]", jobPkg.getAvailableTtsInArea().get(1), "T82");
		// Size 2 matches the two job elements under shifts.
		assertTrue("Expecting one re-handle job should exist", jobPkg.getRehandleJobs().size() == 2);
		
		toJobPos = jobPkg.getTargetJobs().get(0).getToPosition();
		assertNotNull("Target job to position should not be null", toJobPos);
		assertFieldValue("positionId", toJobPos.getPositionId(), "F01K.1");
		// The 'from' position has a nested transferZone child, and its id is still expected to be
		// the PPOS value 5B50706.5.
		assertFieldValue("positionId", jobPkg.getTargetJobs().get(0).getFromPosition().getPositionId(), "5B50706.5");

		IEcRehandleJob rehandleJob = jobPkg.getRehandleJobs().get(0);
		// The first shift job has only a 'from' position, so its to position must be null rather
		// than an empty object.
		assertNull("Expecting null to IEcJobPosition", rehandleJob.getToPosition());
		
		fromJobPos = rehandleJob.getFromPosition();
		assertNotNull("Expecting the IEcJobPosition object", fromJobPos);
		assertFieldValue("positionId", fromJobPos.getPositionId(), "5B50701.5");
		assertFieldValue("locSlotOnCarriage", fromJobPos.getLocSlotOnCarriage(), "");
		// This position has no AREA_TYPE attribute, and the qualifier is expected to be 'Y'.
		assertFieldValue("positionQualifier", fromJobPos.getPositionQualifier(), "Y");
		assertFieldValue("positionRefId", fromJobPos.getPositionRefId(), "Y.OAK:5B.507.01.5");					
	}
	
	/**
	 * Same message body as the third dispatch case in testEcTargetPackage, but with formId
	 * FORM_DISPATCH_LIFTED. getEcTargetPackage must accept this form and give the same field
	 * values.
	 */
	public void testEcTargetPackageForContainerLift()
	{
		MessageCollector msgCollector = new MessageCollectorFake();
		String respMsg = "<message formId='FORM_DISPATCH_LIFTED' ack='Y' MSID='55'>"
				+ "    <che CHID='RTG01' equipType='RTG' MTEU='2' DSTA='L1TY' OPMD='REQUIRE_HANDLER' APOW='ROAD' status='Working' locale='en_US'"
				+ "        location='CA22220.1' userID='test'>"
				+ "        <pool name='YARD'>"
				+ "            <list count='1' type='pow'>"
				+ "                <pow name='ROAD' mode='Manual' />"
				+ "            </list>"
				+ "        </pool>"
				+ "        <work count='1' moveStage='PLANNED' planningIntent='SINGLE'>"
				+ "            <job MVKD='YARD' pow='ROAD' age='37' priority='Y' shift='0' moveStage='PLANNED'>"
				+ "                <container EQID='VMNU515162' LNTH='20' QWGT='38000' MNRS='' QCAT='E' EQTP='2200' HGHT='2591' LOPR='VMN'"
				+ "                    TRKC='' ACRR='TRUCK' DCRR='AKW857-5' RLSE='V' RFRT='' CCON='' ISHZ='Y' DWTS='882' ISGP='GP' GRAD='' "
				+ "                    RMRK='' JPOS='CTR' PUTJPOS='CTR' />"
				+ "                <position PPOS='D90B.1' refID='Y.MAIN:D.B.90.1' AREA_TYPE='YardRow' type='from' DOOR='W' transport='701'"
				+ "                    TKPS='3' />"
				+ "                <position PPOS='F01K.1' refID='Y.MAIN:F.K.01.1' AREA_TYPE='YardRow' type='to' DOOR='W' />"
				+ "                <transport />"
				+ "            </job>"
				+ "        </work>"
				+ "        <displayMsg msgID='0'>No Error</displayMsg>"
				+ "    </che>"
				+ "</message>";		
		
		IEcTargetPackage jobPkg = _converter.getEcTargetPackage(msgCollector, respMsg);
		assertNotNull("job package should not be null", jobPkg);
		assertNotNull("target job should not be null", jobPkg.getTargetJobs().get(0));
		assertNotNull("re-handle jobs list should not be null", jobPkg.getRehandleJobs());
		assertNotNull("terminal truck list should not be null", jobPkg.getAvailableTtsInArea());
		assertFieldValue("dispatchedTtOtherLadenContainer", jobPkg.getDispatchedTtOtherLadenContainer(), null);
		
		IEcTargetJob job = jobPkg.getTargetJobs().get(0);
		assertFieldValue("moveKind", job.getMoveKind(), "YARD");
		assertFieldValue("rehandleCount", job.getRehandleCount(), 0);
		assertFieldValue("equipmentType", job.getEquipmentType(), "2200");
		assertFieldValue("equipmentLength", job.getEquipmentLength(), "20");
		assertFieldValue("equipmentId", job.getEquipmentId(), "VMNU515162");
		
		IEcJobPosition fromJobPos = job.getFromPosition();
		assertNotNull("Expecting the IEcJobPosition object", fromJobPos);
		// As with FORM_DISPATCH, the transport attribute 701 is expected as the position id and
		// TKPS as the carriage slot.
		assertFieldValue("positionId", fromJobPos.getPositionId(), "701");
		assertFieldValue("locSlotOnCarriage", fromJobPos.getLocSlotOnCarriage(), "3");
		assertFieldValue("positionQualifier", fromJobPos.getPositionQualifier(), "I");
		assertFieldValue("positionRefId", fromJobPos.getPositionRefId(), "Y.MAIN:D.B.90.1");
		
		IEcJobPosition toJobPos = job.getToPosition();
		assertNotNull("Expecting the IEcJobPosition object", toJobPos);
		assertFieldValue("positionId", toJobPos.getPositionId(), "F01K.1");
		assertFieldValue("locSlotOnCarriage", toJobPos.getLocSlotOnCarriage(), "");
		assertFieldValue("positionQualifier", toJobPos.getPositionQualifier(), "YardRow");
		assertFieldValue("positionRefId", toJobPos.getPositionRefId(), "Y.MAIN:F.K.01.1");		
	}
	
	/**
	 * Passes when both values are null, or when the expected value equals the actual one. The
	 * expected value is the receiver of equals, so a null actual against a non-null expected fails
	 * without an exception. The boxed types must match as well: 0 boxes to Integer and 0L to Long,
	 * and the two are not equal. Failure messages name only the field, not the values.
	 */
	private void assertFieldValue(final String inField, final Object inValue, final Object inValCompare)
	{
		if (inValCompare == null)
		{
			assertTrue("Field '" + inField + "' value is invalid", inValue == null);
		} else
		{
			assertTrue("Field '" + inField + "' value is invalid", inValCompare.equals(inValue));
		}			
	}
	
	/**
	 * Requires hasError() first, then walks getMessages() and returns at the first UserMessage
	 * whose key equals the given PropertyKey; entries of other types are skipped. An empty list,
	 * or one without the key, ends in fail naming the key.
	 */
	private void assertMessageCollector(final MessageCollector inMsgCollector, final PropertyKey inPropKey) 
	{
		assertTrue("Expecting message collector has error", inMsgCollector.hasError());
		final List<?> msgList = inMsgCollector.getMessages();
		for (final Object userMessage : msgList)
		{
			if (userMessage instanceof UserMessage && inPropKey.equals(((UserMessage) userMessage).getMessageKey()))
			{
				return;
			}
		}
		fail("Property key <" + inPropKey + "> not found in message collector");
	}	
	
	/**
	 * Searches every descendant element of inElement with that tag, in document order, and returns
	 * the first; fails when none exists.
	 */
	private Element assertElementByTagName(final Element inElement, final String inTagName) 
	{
		NodeList nl = inElement.getElementsByTagName(inTagName);
		return doAssertElementByTagName(nl, inTagName);
	}

	/**
	 * Document variant of the lookup above; the search covers the whole tree from the document
	 * root.
	 */
	private Element assertElementByTagName(final Document inDocument, final String inTagName) 
	{
		NodeList nl = inDocument.getElementsByTagName(inTagName);
		return doAssertElementByTagName(nl, inTagName);
	}

	/**
	 * Fails with '<tag> element is required' when the list is empty; otherwise casts and returns
	 * item 0, so any later matches are ignored.
	 */
	private Element doAssertElementByTagName(final NodeList inNodeList, final String inTagName) 
	{
		assertFalse(inTagName + " element is required", inNodeList.getLength() == 0);
		return (Element) inNodeList.item(0);
	}	
}
