/*
 * JUnit test class that drives the basic web service facade with optimization problem requests and
 * checks the exact XML text it returns. Before each test, setUp builds a yard-scoped user context
 * inside a Hibernate session. Most tests then register a problem definition from a Groovy strategy
 * file and a data provider file, call basicInvoke with a slash-joined scope string and an XML
 * request, and compare the response string. The same definition is deleted in a finally block. The
 * extension manager is created on first use and reused by later calls on the same test instance.
 */
package com.talbero.control.webservice;

import com.talbero.argo.business.atoms.ScopeEnum;
import com.talbero.argo.business.model.N4EntityScoper;
import com.talbero.argo.business.security.ArgoUser;
import com.talbero.argo.portal.context.ArgoUserContextProvider;
import com.talbero.argo.test.BaseArgoTestCase;
import com.talbero.argo.webservice.ArgoWebServicesFacade;
import com.talbero.argo.webservice.IArgoWebService;
import com.talbero.argo.webservice.types.v1_0.ScopeCoordinateIdsWsType;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.optimization.portal.BaseSolveContext;
import com.talbero.optimization.util.OptimizationTestExtensionManager;

import java.io.File;
import java.net.MalformedURLException;
import java.rmi.RemoteException;

import javax.xml.rpc.ServiceException;

import junit.framework.Test;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

import org.apache.log4j.Logger;

/**
 * TestSuite(Class) picks up every public method whose name starts with "test", so new cases need
 * that prefix to run.
 */
public class OptimizationWebServiceDoNotTest extends BaseArgoTestCase
{

	private static final Logger LOGGER = Logger.getLogger(OptimizationWebServiceDoNotTest.class);

	/**
	 * These ids must match the id attribute in the request strings below and the ids passed to
	 * deleteProblemDefinition, or the solver looks up a type that was never registered.
	 */
	private static final String TEST_PROBLEM_VALID = "BASIC_WEB_SERVICE_PROBLEM";
	private static final String TEST_SOLVE_CONTEXT = "WS_SOLVE_CONTEXT";

	private static final String VALID_STRATEGY_FILE = "testdata/groovy/ws/ValidSolveStrategy.groovy";
	private static final String VALID_STRATEGY_FILE_SOLVE_CONTEXT = "testdata/groovy/ws/ValidSolveStrategySolveContext.groovy";
	private static final String VALID_DATA_PROVIDER_FILE = "testdata/groovy/WebServiceDataProviderStub.groovy";
	/**
	 * Responses are compared with assertEquals on the whole string, so the \r\n separators and the
	 * two-space indent must match the service output character for character.
	 */
	private static final String VALID_WS_RESPONSE = "<argo-response status=\"0\" status-id=\"OK\"><i>\r\n" +
			"  <am>happy</am>\r\n" +
			"</i></argo-response>";
	/**
	 * The value che1 is the one sent as the cheId context entry in
	 * XML_REQUEST_VALID_SOLVE_CONTEXT, so changing one means changing the other.
	 */
	private static final String VALID_WS_RESPONSE_SOLVE_CONTEXT = "<argo-response status=\"0\" status-id=\"OK\"><i>\r\n" +
			"  <cheId>che1</cheId>\r\n" +
			"</i></argo-response>";


	private static final String TEST_PROBLEM_EVENT_NOT_XML_SERIALIZABLE = "EVENT_NOT_XML_SERIALIZABLE";
	private static final String EVENT_NOT_SERIALIZABLE_STRATEGY_FILE = "testdata/groovy/WebServiceSolveStrategyStub.groovy";
	private static final String EVENT_NOT_SERIALIZABLE_DATA_PROVIDER_FILE = "testdata/groovy/WebServiceDataProviderStub.groovy";
	/**
	 * Status 3 / SEVERE with this message id is the expected outcome when the completion event
	 * class from the stub strategy is not XML serializable.
	 */
	private static final String EVENT_NOT_SERIALIZABLE_WS_RESPONSE = "<argo-response status=\"3\" status-id=\"SEVERE\"><messages><message message-id=\"WS_ERROR_SOLVE_COMPLETION_EVENT_NOT_XML_SERIALIZABLE\" message-severity=\"SEVERE\" message-text=\"Coding Error!! The Solve Completion Event returned needs to implement the IXmlSerializable interface.\" message-detail=\"Coding Error!! The Solve Completion Event returned needs to implement the IXmlSerializable interface.\" /></messages></argo-response>";



	/**
	 * The message text embeds the unknown id NOT_A_PROBLEM_TYPE taken from
	 * XML_REQUEST_INVALID_PROBLEM_TYPE, so both strings have to change together.
	 */
	private static final String INVALID_PROBLEM_TYPE_WS_RESPONSE = "<argo-response status=\"3\" status-id=\"SEVERE\"><messages><message message-id=\"ERR_CANNOT_FIND_PROBLEM_TYPE\" message-severity=\"SEVERE\" message-text=\"Cannot find any Problem Type for Problem Type Id [NOT_A_PROBLEM_TYPE].\" message-detail=\"Cannot find any Problem Type for Problem Type Id [NOT_A_PROBLEM_TYPE].\" /></messages></argo-response>";

	/**
	 * Built by concatenation, for example <opt_problem_solver id="BASIC_WEB_SERVICE_PROBLEM"/>.
	 */
	private static final String XML_REQUEST_VALID = "<opt_problem_solver id=\"" + TEST_PROBLEM_VALID + "\"/>";
	/**
	 * The nested context element carries key/value entries, and the solve-context test expects
	 * them to reach the solve.
	 */
	private static final String XML_REQUEST_VALID_SOLVE_CONTEXT = "<opt_problem_solver id=\"" + TEST_SOLVE_CONTEXT + "\">\n" +
			"<context>\n" +
			"<entry key=\"cheId\" value=\"che1\" />\n" +
			"</context>\n" +
			"</opt_problem_solver>";
	private static final String XML_REQUEST_INVALID_PROBLEM_TYPE = "<opt_problem_solver id=\"NOT_A_PROBLEM_TYPE\"/>";
	private static final String XML_REQUEST_EVENT_NOT_XML_SERIALIZABLE = "<opt_problem_solver id=\"" + TEST_PROBLEM_EVENT_NOT_XML_SERIALIZABLE + "\"/>";

	private static final String SERVICE_BASIC = "BASIC";
	private static final String URL = "argobasicservice";
	/**
	 * Passed to findOrCreateArgoUser, so repeated runs reuse the same user rather than failing on
	 * a duplicate.
	 */
	private static final String USERID = "optws";
	private static final String PASSWORD = "optws";
	private static final String USER_FIRST_NAME = "Alex";
	private static final String USER_LAST_NAME = "Sample";
	/**
	 * Filled in by configureUserContext during setUp; each test asserts it is non-null before
	 * using it.
	 */
	private UserContext _userContext;
	/**
	 * Left null until getExtensionManager first needs it.
	 */
	private OptimizationTestExtensionManager _extensionManager;



	/**
	 * JUnit 3 passes the test method name here, and the base class uses it to choose which method
	 * to run.
	 */
	public OptimizationWebServiceDoNotTest(String inS)
	{
		super(inS);
	}

	public static Test suite()
	{
		return new TestSuite(OptimizationWebServiceDoNotTest.class);
	}

	/**
	 * Runs the whole suite with the text runner outside an IDE or build tool.
	 */
	public static void main(String[] inArgs)
	{
		TestRunner.run(suite());
	}

	/**
	 * Runs before every test method, so each test gets a freshly built user context.
	 */
	@Override
	public void setUp() throws Exception
	{
		super.setUp();
		configureUserContext();
	}

	/**
	 * Registers a definition with no solve-context class (last argument null) and expects the
	 * plain success response.
	 */
	public void testInvocation() throws RemoteException, ServiceException, MalformedURLException
	{
		assertNotNull("User Context could not be created!!",_userContext);

        // Creating a new Problem Type
        getExtensionManager().loadProblemDefinition(
                new File(VALID_STRATEGY_FILE),
                new File(VALID_DATA_PROVIDER_FILE),
                TEST_PROBLEM_VALID, getValidProblemTypeSolutionClassPath(), null);

		// The finally block deletes the definition even when the assertion fails, so a later run
		// can register the same id again.
		try
		{
			IArgoWebService ws = new ArgoWebServicesFacade(_userContext);
			String webServiceResponse = ws.basicInvoke(getScopeCoordinates(), XML_REQUEST_VALID);
			assertEquals("The Basic Web Service returned an unexpected result [Problem=" + TEST_PROBLEM_VALID + "]",VALID_WS_RESPONSE,webServiceResponse);
		}
		finally
		{
			// Removing already created Problem Type
			getExtensionManager().deleteProblemDefinition(TEST_PROBLEM_VALID);
		}
	}

    /**
     * Unlike the other tests, this one passes BaseSolveContext's class name as the last argument,
     * and it expects the response to echo the context entry cheId=che1.
     */
    public void testBaseSolveContext() throws RemoteException, ServiceException, MalformedURLException
    {
        assertNotNull("User Context could not be created!!",_userContext);

        // Creating a new Problem Type
        getExtensionManager().loadProblemDefinition(
                new File(VALID_STRATEGY_FILE_SOLVE_CONTEXT),
                new File(VALID_DATA_PROVIDER_FILE),
                TEST_SOLVE_CONTEXT, getValidProblemTypeSolutionSolveContextClassPath(), BaseSolveContext.class.getName());

        try
        {
            IArgoWebService ws = new ArgoWebServicesFacade(_userContext);
            String webServiceResponse = ws.basicInvoke(getScopeCoordinates(), XML_REQUEST_VALID_SOLVE_CONTEXT);
            assertEquals("The Basic Web Service returned an unexpected result [Problem=" + TEST_SOLVE_CONTEXT + "]",VALID_WS_RESPONSE_SOLVE_CONTEXT,webServiceResponse);
        }
        finally
        {
            // Removing already created Problem Type
            getExtensionManager().deleteProblemDefinition(TEST_SOLVE_CONTEXT);
        }
    }

	/**
	 * No definition is loaded, so the lookup of NOT_A_PROBLEM_TYPE fails and there is nothing to
	 * clean up.
	 */
	public void testInvalidProblemTypeId() throws RemoteException, ServiceException, MalformedURLException
	{
		assertNotNull("User Context could not be created!!",_userContext);

		IArgoWebService ws = new ArgoWebServicesFacade(_userContext);
		String webServiceResponse = ws.basicInvoke(getScopeCoordinates(), XML_REQUEST_INVALID_PROBLEM_TYPE);
		assertEquals("The Basic Web Service returned an unexpected result [Problem=" + XML_REQUEST_INVALID_PROBLEM_TYPE + "]",INVALID_PROBLEM_TYPE_WS_RESPONSE,webServiceResponse);
	}

	/**
	 * Uses the stub strategy whose completion event is the NotXmlSerializable nested class, so the
	 * service is expected to answer with the SEVERE error.
	 */
	public void testEventNotXmlSerializable() throws RemoteException, ServiceException, MalformedURLException
	{
		assertNotNull("User Context could not be created!!",_userContext);

        // Creating a new Problem Type
        getExtensionManager().loadProblemDefinition(
                new File(EVENT_NOT_SERIALIZABLE_STRATEGY_FILE),
                new File(EVENT_NOT_SERIALIZABLE_DATA_PROVIDER_FILE),
                TEST_PROBLEM_EVENT_NOT_XML_SERIALIZABLE, getEventNotSerializableSolutionClassPath(), null);

		try
		{
			IArgoWebService ws = new ArgoWebServicesFacade(_userContext);
			String webServiceResponse = ws.basicInvoke(getScopeCoordinates(), XML_REQUEST_EVENT_NOT_XML_SERIALIZABLE);
            // Logs the full response before asserting, so the actual text appears in the log when
            // it differs from the expected one.
            LOGGER.error("Basic Web Service Response -> " + webServiceResponse);
			assertEquals("The Basic Web Service returned an unexpected result [Problem=" + TEST_PROBLEM_EVENT_NOT_XML_SERIALIZABLE + "]",EVENT_NOT_SERIALIZABLE_WS_RESPONSE,webServiceResponse);
		}
		finally
		{
			// Removing already created Problem Type
			getExtensionManager().deleteProblemDefinition(TEST_PROBLEM_EVENT_NOT_XML_SERIALIZABLE);
		}
	}




	/**
	 * Initializes the test scopes first, because the yard fixture read below comes from them;
	 * endHibernate in finally closes the session even if user lookup or bean retrieval throws.
	 */
	private void configureUserContext()
	{
		initializeTestScopes();

		try
		{
			startHibernateWithGlobalUser();

			ArgoUser user = ArgoUser.findOrCreateArgoUser(
					USERID,
					PASSWORD,
					USER_FIRST_NAME,
					USER_LAST_NAME
			);

			// Both beans are fetched by name and cast; a differently typed bean would fail here
			// with ClassCastException.
			ArgoUserContextProvider contextProvider = (ArgoUserContextProvider) PortalApplicationContext.getBean("userContextProvider");
			N4EntityScoper scoper = (N4EntityScoper) Roastery.getBeanFactory().getBean("entityScoper");
			// Resolves the scope coordinates for the YRD1111 yard fixture by its gkey, and the
			// context is created under that yard.
			ScopeCoordinates scopeCoordinates = scoper.getScopeCoordinates(ScopeEnum.YARD, getYrd1111().getYrdGkey());
			_userContext = contextProvider.createUserContext(user.getBuserGkey(), "admin", scopeCoordinates);
		}
		finally
		{
			endHibernate();
		}


	}

	/**
	 * The setters are used only to join the four ids with "/", giving "OPR1/CPX11/FCY111/YRD1111",
	 * which is the scope string basicInvoke receives.
	 */
	private String getScopeCoordinates()
	{
		ScopeCoordinateIdsWsType scopeCoordinates = new ScopeCoordinateIdsWsType();

		scopeCoordinates.setOperatorId("OPR1");
		scopeCoordinates.setComplexId("CPX11");
		scopeCoordinates.setFacilityId("FCY111");
		scopeCoordinates.setYardId("YRD1111");

		return scopeCoordinates.getOperatorId() + "/" + scopeCoordinates.getComplexId() + "/" + scopeCoordinates.getFacilityId() + "/" + scopeCoordinates.getYardId();
	}

	/**
	 * Lazy creation means tests that never load a definition, like testInvalidProblemTypeId, never
	 * build a manager.
	 */
	private OptimizationTestExtensionManager getExtensionManager()
	{
		if(_extensionManager == null)
		{
			_extensionManager = new OptimizationTestExtensionManager("");
		}
		return _extensionManager;
	}
	
	/**
	 * Binary class name: "$" separates the outer strategy class from its nested completion event
	 * class, the form used for loading nested classes by name.
	 */
	private String getValidProblemTypeSolutionClassPath()
	{
		return "com.talbero.external.optimization.ValidSolveStrategy$XmlSerializableSolveCompletionEvent";
	}

    private String getValidProblemTypeSolutionSolveContextClassPath()
    {
        return "com.talbero.external.optimization.ValidSolveStrategySolveContext$XmlSerializableSolveCompletionEvent";
    }
	
	/**
	 * Names the nested event class that is not XML serializable, which makes the service answer
	 * with EVENT_NOT_SERIALIZABLE_WS_RESPONSE.
	 */
	private String getEventNotSerializableSolutionClassPath()
	{
		return "com.talbero.external.optimization.WebServiceSolveStrategyStub$NotXmlSerializableSolveCompletionEvent";
	}
}
