/*
 * Loads the TLS emulation scenario into a Mule test context and counts the emulated responses it
 * yields for an AddJobOrderRequest. getAddJobOrderRequest builds the request with two job steps
 * from createJobStep, a PICK and a GROUND step for the same container. Each step is placed by
 * splitting a dotted location string into area, bay and lane. The request is wrapped in an ECI
 * message map, handed to the scenario's response iterator factory, and the iterator is drained
 * while each response is logged. The context must be loaded and started before the scenario bean
 * is looked up by name.
 */
package com.talbero.control.eci.tls.emulation;

import com.google.common.base.Function;
import com.talbero.control.beans.tls.AddJobOrderRequest;
import com.talbero.control.beans.tls.CardinalDirectionEnum;
import com.talbero.control.beans.tls.ContainerIdentificationBase;
import com.talbero.control.beans.tls.ContainerName;
import com.talbero.control.beans.tls.FixedStack;
import com.talbero.control.beans.tls.Job;
import com.talbero.control.beans.tls.JobIdentification;
import com.talbero.control.beans.tls.JobStep;
import com.talbero.control.beans.tls.JobTypeEnum;
import com.talbero.control.beans.tls.SingleTarget;
import com.talbero.control.beans.tls.SlotPosition;
import com.talbero.control.eci.emulation.EciEmulationScenario;
import com.talbero.control.eci.emulation.EcsEmulationResponseIterator;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.esb.mule.MuleTestContextManager;
import com.talbero.control.util.BeanPropertyExtractor;
import com.talbero.control.util.ExceptionUtils;
import com.talbero.framework.util.LogUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import junit.framework.TestCase;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

@SuppressWarnings("JavaDoc")
public class TlsConfigurationHelpersManualTestSuite extends TestCase
{

	public void testAddJobOrderRequestEmulationResponseIterator() throws Exception
	{
		// EciMessageMutator built with "tls_request" produces the message map; the request bean is
		// stored under "tls_request_message", the same key TlsDriveTimeQueryRequestEmulationHelper
		// reads its payload from.
		final Map<String, Object> tlsEciOrderEciMessage = new EciMessageMutator("tls_request")
			.setEciMessageField("tls_request_message", getAddJobOrderRequest()).getEciMessage();

		MuleTestContextManager muleTestContextManager = new MuleTestContextManager()	;
			// Both XML files go into one context; the bean named tlsEciEmulationScenario must be
			// defined in one of them, or the assertNotNull below fails.
			muleTestContextManager.loadMuleContext(
				"testdata/esb/tls/scenarios/eci-tls-emulation-scenario.xml"
				, "testdata/esb/tls/scenarios/eci-tls-emulation-intrablock.xml"
			);

		// The context is started before the lookup, so the scenario and its factory are taken from
		// a running context.
		muleTestContextManager.startMuleContext();

		EciEmulationScenario eciEmulationScenario = (EciEmulationScenario) muleTestContextManager.lookupMuleObject(
			"tlsEciEmulationScenario");
		assertNotNull("no emulation scenario was found", eciEmulationScenario);

		Function<Map<String, Object>, EcsEmulationResponseIterator> tlsResponseIteratorFactory = eciEmulationScenario
			.getResponseIteratorFactory();
		assertNotNull("no response iterator factory was found in the emulation scenario", tlsResponseIteratorFactory);

		Iterator iterator = tlsResponseIteratorFactory.apply(tlsEciOrderEciMessage);
		assertNotNull(String.format("no emulated response(s) were found for(%s)", tlsEciOrderEciMessage), iterator);

		int responseCount = 0;
		// The iterator is consumed completely, and each response is logged through
		// BeanPropertyExtractor.toString before it is counted.
		while (iterator.hasNext())
		{
			Object next = iterator.next();
			LogUtils.forceLogAtDebug(LOGGER, String.format("next(%s)", BeanPropertyExtractor.toString(next)));
			responseCount++;
		}
		// 33 is the number of responses the loaded scenario files produce for this request;
		// changing the request's steps or the scenario files can change this count.
		assertEquals(33, responseCount);
	}

	@NotNull
	private static AddJobOrderRequest getAddJobOrderRequest()
	{
		ContainerName containerName = new ContainerName();
		containerName.setName("OLLY");

		// Both steps share the same container. Each location string is split by createJobStep, so
		// it needs at least three dot-separated parts.
		JobStep pickJobStep = createJobStep(containerName, "A10.A.20", JobTypeEnum.PICK);
		JobStep groundStep = createJobStep(containerName, "A10.J.10", JobTypeEnum.GROUND);

		final Job.JobSteps jobSteps = new Job.JobSteps();
		jobSteps.getJobStep().add(pickJobStep);
		jobSteps.getJobStep().add(groundStep);

		final JobIdentification jobIdentification = new JobIdentification();
		jobIdentification.setValue(JOB_1);
		jobIdentification.setUpdateCounter(2L);

		final Job job = new Job();
		job.setCHEID(CHE_1);
		job.setID(jobIdentification);
		job.setJobSteps(jobSteps);

		final AddJobOrderRequest addJobOrderRequest = new AddJobOrderRequest();
		addJobOrderRequest.setJob(job);
		addJobOrderRequest.setRequestID(REQUEST_1);

		final DatatypeFactory datatypeFactory;
		try
		{
			datatypeFactory = DatatypeFactory.newInstance();
		}
		catch (DatatypeConfigurationException datatypeConfigurationException)
		{
			final String complaint = ExceptionUtils.getCaughtThrowableMessage(datatypeConfigurationException, "caught");
			LOGGER.error(complaint, datatypeConfigurationException);
			throw new AssertionError(complaint);
		}

		// The no-argument factory method returns a calendar with every field undefined, so this
		// timestamp carries no date or time. The other test suite uses the current time instead.
		XMLGregorianCalendar xmlGregorianCalendar = datatypeFactory.newXMLGregorianCalendar();
		addJobOrderRequest.setTimestamp(xmlGregorianCalendar);
		return addJobOrderRequest;
	}

	private static JobStep createJobStep(
		@NotNull ContainerIdentificationBase inContainerName
		, @NotNull CharSequence inContainerLocationString
		, @NotNull JobTypeEnum inJobTypeEnum
	)
	{
		// Splits on a literal dot, so "A10.A.20" gives ["A10", "A", "20"], used as area, bay and
		// lane in that order. A string with fewer than three parts throws
		// ArrayIndexOutOfBoundsException; any parts beyond the third are ignored.
		String[] containerLocationComponents = CONTAINER_LOCATION_COMPONENT_DELIMITER_PATTERN.split(inContainerLocationString);
		FixedStack stack = new FixedStack();
		stack.setAreaID(containerLocationComponents[0]);
		stack.setBayID(containerLocationComponents[1]);
		stack.setLaneID(containerLocationComponents[2]);

		SlotPosition slotPosition = new SlotPosition();
		slotPosition.setStack(stack);
		// Tier and door orientation are the same for every step; only the stack position,
		// container and job type come from the arguments.
		slotPosition.setTier("A");
		slotPosition.setDoorOrientation(CardinalDirectionEnum.UNKNOWN);

		SingleTarget target = new SingleTarget();
		target.setHandlingPosition(slotPosition);
		target.setContainerID(inContainerName);

		JobStep jobStep = new JobStep();
		jobStep.setTarget(target);
		jobStep.setType(inJobTypeEnum);
		return jobStep;
	}

	private static final Logger LOGGER = Logger.getLogger(TlsConfigurationHelpersManualTestSuite.class);

	private static final String CHE_1 = "ASC01";
	private static final String REQUEST_1 = "request1";
	private static final String JOB_1 = "job1";

	/**
	 * The dot is escaped because split takes a regex and a bare dot would match any character; the
	 * pattern is compiled once and reused for every split.
	 */
	private static final Pattern CONTAINER_LOCATION_COMPONENT_DELIMITER_PATTERN = Pattern.compile("\\.");
}
