/*
 * Exercises BeanPropertyExtractor against a small AddJobOrderRequest graph built by
 * getAddJobOrderRequest. The request holds a job with a CHE id and a JobIdentification (value and
 * update counter), plus a request ID and a timestamp. Each test builds a fresh request, so tests
 * share no state. The tests cover the whole-bean string dump, lookup of top-level and dotted
 * nested property paths, and substitution of %{path} references inside a format string. Each
 * property path constant is paired with an expected value constant, so changing one side of a pair
 * breaks the assertions that use it.
 */
package com.talbero.control.eci.tls.emulation;

import com.talbero.control.beans.tls.AddJobOrderRequest;
import com.talbero.control.beans.tls.Job;
import com.talbero.control.beans.tls.JobIdentification;
import com.talbero.control.util.BeanPropertyExtractor;
import com.talbero.control.util.ExceptionUtils;

import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import junit.framework.TestCase;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

@SuppressWarnings("JavaDoc")
public class TlsBeanPropertyExtractorManualTestSuite extends TestCase
{
	public void testBeanDumper()
	{
		// Dump a bean and check that we find some expected fields
		String dumpedBean = BeanPropertyExtractor.toString(getAddJobOrderRequest());
		// The guard avoids building the log text when debug is off; none of the assertions below
		// depend on it.
		if (LOGGER.isDebugEnabled())
		{
			LOGGER.debug(String.format("dumpedBean(%s)", dumpedBean));
		}

		assertNotNull(dumpedBean);

		// Each entry is a name=value fragment the dump must contain somewhere; order and
		// surrounding text are not checked. updateCounter=2 comes from setUpdateCounter(2L) in the
		// builder, and value=job1 comes from the nested JobIdentification.
		String[] expectedStrings = new String[] {
			"cheid=CHE1"
			, "requestID=request1"
			, "updateCounter=2"
			, "value=job1"
		};
		for (String expectedString : expectedStrings)
		{
			if (!dumpedBean.contains(expectedString))
			{
				fail(String.format("dumpedBean did not contain expected string(%s)", expectedString));
			}
		}
	}

	public void testGetBeanProperty()
	{
		AddJobOrderRequest addJobOrderRequest = getAddJobOrderRequest();

		// Can get top-level property
		assertEquals(REQUEST_1, BeanPropertyExtractor.getBeanProperty(addJobOrderRequest, BEANPROPERTY_REQUEST_ID));

		// Can get nested property
		assertEquals(CHE_1, BeanPropertyExtractor.getBeanProperty(addJobOrderRequest, BEANPROPERTY_JOB_CHEID));

		// Can get doubly-nested property
		assertEquals(JOB_1, BeanPropertyExtractor.getBeanProperty(addJobOrderRequest, BEANPROPERTY_JOB_ID_VALUE));
	}

	public void testResolveBeanPropertyReferences()
	{
		// The template is filled with references instead of values, giving "--
		// r(%{requestID})c(%{job.CHEID})v(%{job.ID.value}) --". Resolving it against the request
		// must yield "-- r(request1)c(CHE1)v(job1) --".
		String inputString = String.format(
			LOGMSG_FORMAT_REQID_CHEID_JOBID
			, getReference(BEANPROPERTY_REQUEST_ID)
			, getReference(BEANPROPERTY_JOB_CHEID)
			, getReference(BEANPROPERTY_JOB_ID_VALUE)
		);

		String expectedOutputString = String.format(
			LOGMSG_FORMAT_REQID_CHEID_JOBID
			, REQUEST_1
			, CHE_1
			, JOB_1
		);

		AddJobOrderRequest addJobOrderRequest = getAddJobOrderRequest();
		assertEquals(expectedOutputString, BeanPropertyExtractor.resolveBeanPropertyReferences(addJobOrderRequest, inputString));
	}

	@NotNull
	private static AddJobOrderRequest getAddJobOrderRequest()
	{
		final JobIdentification jobIdentification = new JobIdentification();
		jobIdentification.setValue(JOB_1);
		jobIdentification.setUpdateCounter(2L);

		final Job job = new Job();
		job.setCHEID(CHE_1);
		job.setID(jobIdentification);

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
			// If no DatatypeFactory implementation can be created, the error is logged and turned
			// into an AssertionError, so the calling test fails instead of receiving a request
			// without a timestamp.
			final String complaint = ExceptionUtils.getCaughtThrowableMessage(datatypeConfigurationException, "caught");
			LOGGER.error(complaint, datatypeConfigurationException);
			throw new AssertionError(complaint);
		}

		// A new GregorianCalendar holds the current time; no test asserts on the timestamp, so
		// only its presence matters here.
		final GregorianCalendar gregorianCalendar = new GregorianCalendar();
		XMLGregorianCalendar xmlGregorianCalendar = datatypeFactory.newXMLGregorianCalendar(gregorianCalendar);
		addJobOrderRequest.setTimestamp(xmlGregorianCalendar);
		return addJobOrderRequest;
	}

	@NotNull
	private static String getReference(@NotNull String inBeanPropertyName)
	{
		// Wraps a property path in the %{...} reference syntax, so "job.CHEID" becomes
		// "%{job.CHEID}".
		return "%{" + inBeanPropertyName + "}";
	}

	private static final Logger LOGGER                  = Logger.getLogger(TlsBeanPropertyExtractorManualTestSuite.class);

	private static final String LOGMSG_FORMAT_REQID_CHEID_JOBID = "-- r(%s)c(%s)v(%s) --";

	/**
	 * Property paths are dot-separated and follow the bean structure built above: job.CHEID
	 * reaches the Job set through setJob and then its value set by setCHEID.
	 */
	private static final String BEANPROPERTY_JOB_CHEID  = "job.CHEID";
	private static final String CHE_1                   = "CHE1";

	private static final String BEANPROPERTY_REQUEST_ID = "requestID";
	private static final String REQUEST_1               = "request1";

	private static final String BEANPROPERTY_JOB_ID_VALUE = "job.ID.value";
	private static final String JOB_1                   = "job1";
}
