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
 *  This class tests SolveContext passed in with the Subclass of OptimizationPortal web service request
 */
public class OptimizationSolveContextWebServiceDoNotTest extends BaseArgoTestCase {
    /**
     * This name is both the problem id loaded into the optimization portal and the id attribute of
     * every request. The two must stay equal.
     */
    private static final String TEST_SOLVE_CONTEXT = "WS_SOLVE_CONTEXT";
    /**
     * These are relative paths, so they resolve against the working directory the tests are run
     * from.
     */
    private static final String SOLVE_STRATEGY_FILE = "testdata/groovy/ws/SolveStrategyForSolveContext.groovy";
    private static final String DATA_PROVIDER_FILE  = "testdata/groovy/WebServiceDataProviderStub.groovy";

    private static final String SERVICE_BASIC         = "BASIC";
    private static final String URL                   = "argobasicservice";
    private static final String USERID                = "optws";
    private static final String PASSWORD              = "optws";
    private static final String USER_FIRST_NAME       = "Alex";
    private static final String USER_LAST_NAME        = "Sample";

    private UserContext _userContext;
    private OptimizationTestExtensionManager _extensionManager;

    /**
     * Instantiates a new test
     * @param inS --  the test name
     */
    public OptimizationSolveContextWebServiceDoNotTest(String inS)  {
        super(inS);
    }

    /**
     * Gets a test suite
     * @return the suite of tests being tested
     */
    public static Test suite() {
        // The suite picks up every public test method of this class.
        return(new TestSuite(OptimizationSolveContextWebServiceDoNotTest.class));
    }
    /**
     * Main test method
     * @param inArgs   inArgs
     */
    public static void main(String[] inArgs) {
        // This allows the tests to be run from the command line with the text runner.
        TestRunner.run(suite());
    }

    /**
     * Setups the user context
     * @throws java.lang.Exception - Exception
     */
    @Override
    public void setUp() throws Exception {
        // The base test case is set up first; the user context depends on the state it prepares.
        super.setUp();
        configureUserContext();
    }

    /**
     * Solve Context from OptimizationPortal request is Not Set
     *
     * @throws RemoteException        --
     * @throws ServiceException       --
     * @throws MalformedURLException  --
     */
    public void testContextIsNotSet() throws RemoteException, ServiceException, MalformedURLException {
        // If the user context came back null, the test stops here instead of failing later inside
        // the facade with a less clear error.
        assertNotNull("User Context could not be created!!", _userContext);

        //--------------------------------------------------------------------------------------
        // OPT PORTAL SETUP
        //    Load the problem - set up a problem in the Optimization Portal that uses SolveStrategy
        //--------------------------------------------------------------------------------------
        getExtensionManager().loadProblemDefinition(
                new File(SOLVE_STRATEGY_FILE),
                new File(DATA_PROVIDER_FILE),
                TEST_SOLVE_CONTEXT,
                getSolveCompletionEventClassPath(),
                null
        );
        // The problem definition is removed in finally so that a failed assertion or a service
        // exception still frees the TEST_SOLVE_CONTEXT id. Every test loads a problem under that
        // same id, so a leftover definition would leak into the next test.
        try {
            //-------------------------------------------------------------------------------
            // WEB SERVICE REQUEST
            //    Sets up and call the Optimization Portal web service to setup&solve the problem
            //---------------------------------------------------------------------------------
            String webServiceRequest = "<opt_problem_solver id=\"" + TEST_SOLVE_CONTEXT + "\"/>";
            // The comparison is exact string equality, so the CRLF line breaks, the two-space
            // indent and the attribute order must match the service output character for
            // character.
            String expectedResponse  = "<argo-response status=\"0\" status-id=\"OK\"><i>\r\n" +
                            "  <error>Context Map is either [null] or [empty]</error>\r\n" +
                            "</i></argo-response>";
            //---------------------------------------------------------------------------------
            // CALL THE OPTIMIZATION PORTAL SERVICE

            IArgoWebService ws = new ArgoWebServicesFacade(_userContext);
            // The request is sent through the basic service with the yard scope string, and the
            // raw XML response is returned for comparison.
            String webServiceResponse = ws.basicInvoke(getScopeCoordinates(), webServiceRequest);
            assertEquals("The Basic Web Service returned an unexpected result [Problem=" + TEST_SOLVE_CONTEXT + "]",
                    expectedResponse, webServiceResponse);
        } finally {
            getExtensionManager().deleteProblemDefinition(TEST_SOLVE_CONTEXT);
        }

    }

    /**
     * Solve Context from OptimizationPortal request is set on the Context when No Context in request
     *
     * @throws RemoteException        --
     * @throws ServiceException       --
     * @throws MalformedURLException  --
     */
    public void testNoContextInRequest() throws RemoteException, ServiceException, MalformedURLException {
        assertNotNull("User Context could not be created!!", _userContext);

        //--------------------------------------------------------------------------------------
        // OPT PORTAL SETUP
        //    Load the problem - set up a problem in the Optimization Portal that uses SolveStrategy
        //--------------------------------------------------------------------------------------
        getExtensionManager().loadProblemDefinition(
                new File(SOLVE_STRATEGY_FILE),
                new File(DATA_PROVIDER_FILE),
                TEST_SOLVE_CONTEXT,
                getSolveCompletionEventClassPath(),
                BaseSolveContext.class.getName()
        );
        try {
            //-------------------------------------------------------------------------------
            // WEB SERVICE REQUEST
            //    Sets up and call the Optimization Portal web service to setup&solve the problem
            //---------------------------------------------------------------------------------
            String webServiceRequest = "<opt_problem_solver id=\"" + TEST_SOLVE_CONTEXT + "\"/>";
            // BaseSolveContext is registered here, but the request has no context element. The
            // service is expected to answer with the same null-or-empty error as when no context
            // class is registered.
            String expectedResponse  = "<argo-response status=\"0\" status-id=\"OK\"><i>\r\n" +
                            "  <error>Context Map is either [null] or [empty]</error>\r\n" +
                            "</i></argo-response>";
            //---------------------------------------------------------------------------------
            // CALL THE OPTIMIZATION PORTAL SERVICE

            IArgoWebService ws = new ArgoWebServicesFacade(_userContext);
            String webServiceResponse = ws.basicInvoke(getScopeCoordinates(), webServiceRequest);
            assertEquals("The Basic Web Service returned an unexpected result [Problem=" + TEST_SOLVE_CONTEXT + "]",
                    expectedResponse, webServiceResponse);
        } finally {
            getExtensionManager().deleteProblemDefinition(TEST_SOLVE_CONTEXT);
        }

    }

    /**
     * Solve Context from OptimizationPortal is set in the Context when Context is included but empty
     *
     * @throws RemoteException        --
     * @throws ServiceException       --
     * @throws MalformedURLException  --
     */
    public void testContextEmpty() throws RemoteException, ServiceException, MalformedURLException {
        assertNotNull("User Context could not be created!!", _userContext);

        //--------------------------------------------------------------------------------------
        // OPT PORTAL SETUP
        //    Load the problem - set up a problem in the Optimization Portal that uses SolveStrategy
        //--------------------------------------------------------------------------------------
        getExtensionManager().loadProblemDefinition(
                new File(SOLVE_STRATEGY_FILE),
                new File(DATA_PROVIDER_FILE),
                TEST_SOLVE_CONTEXT,
                getSolveCompletionEventClassPath(),
                BaseSolveContext.class.getName()
        );
        try {
            //-------------------------------------------------------------------------------
            // WEB SERVICE REQUEST
            //    Sets up and call the Optimization Portal web service to setup&solve the problem
            //---------------------------------------------------------------------------------
            String webServiceRequest = "<opt_problem_solver id=\"" + TEST_SOLVE_CONTEXT + "\">\n" +
                    "    <context>\n" +
                    "    </context>\n" +
                    "</opt_problem_solver>\n";
            String expectedResponse  = "<argo-response status=\"0\" status-id=\"OK\"><i>\r\n" +
                            "  <error>Context Map is either [null] or [empty]</error>\r\n" +
                            "</i></argo-response>";
            //---------------------------------------------------------------------------------
            // CALL THE OPTIMIZATION PORTAL SERVICE

            IArgoWebService ws = new ArgoWebServicesFacade(_userContext);
            String webServiceResponse = ws.basicInvoke(getScopeCoordinates(), webServiceRequest);
            assertEquals("The Basic Web Service returned an unexpected result [Problem=" + TEST_SOLVE_CONTEXT + "]",
                    expectedResponse, webServiceResponse);
        } finally {
            getExtensionManager().deleteProblemDefinition(TEST_SOLVE_CONTEXT);
        }

    }

    /**
     * Solve Context from OptimizationPortal is set in the Context when enough entries but one is missing
     *
     * @throws RemoteException        --
     * @throws ServiceException       --
     * @throws MalformedURLException  --
     */
    public void testContextMissingEntry() throws RemoteException, ServiceException, MalformedURLException {
        assertNotNull("User Context could not be created!!", _userContext);

        //--------------------------------------------------------------------------------------
        // OPT PORTAL SETUP
        //    Load the problem - set up a problem in the Optimization Portal that uses SolveStrategy
        //--------------------------------------------------------------------------------------
        getExtensionManager().loadProblemDefinition(
                new File(SOLVE_STRATEGY_FILE),
                new File(DATA_PROVIDER_FILE),
                TEST_SOLVE_CONTEXT,
                getSolveCompletionEventClassPath(),
                BaseSolveContext.class.getName()
        );
        try {
            //-------------------------------------------------------------------------------
            // WEB SERVICE REQUEST
            //    Sets up and call the Optimization Portal web service to setup&solve the problem
            //---------------------------------------------------------------------------------
            String webServiceRequest = "<opt_problem_solver id=\"" + TEST_SOLVE_CONTEXT + "\">\n" +
                    "    <context>\n" +
                    "        <entry key=\"num1\" value=\"1\" />\n" +
                    "    </context>\n" +
                    "</opt_problem_solver>\n";
            // Only num1 is supplied, so the error names num2, the first required entry that is
            // missing.
            String expectedResponse  = "<argo-response status=\"0\" status-id=\"OK\"><i>\r\n" +
                            "  <error>Context Map does not have map entry [num2]</error>\r\n" +
                            "</i></argo-response>";
            //---------------------------------------------------------------------------------
            // CALL THE OPTIMIZATION PORTAL SERVICE

            IArgoWebService ws = new ArgoWebServicesFacade(_userContext);
            String webServiceResponse = ws.basicInvoke(getScopeCoordinates(), webServiceRequest);
            assertEquals("The Basic Web Service returned an unexpected result [Problem=" + TEST_SOLVE_CONTEXT + "]",
                    expectedResponse, webServiceResponse);
        } finally {
            getExtensionManager().deleteProblemDefinition(TEST_SOLVE_CONTEXT);
        }
    }

    /**
     * Solve Context from OptimizationPortal is set in the Context when an entry has a non-integer value
     *
     * @throws RemoteException        --
     * @throws ServiceException       --
     * @throws MalformedURLException  --
     */
    public void testContextInvalidEntry() throws RemoteException, ServiceException, MalformedURLException {
        assertNotNull("User Context could not be created!!", _userContext);

        //--------------------------------------------------------------------------------------
        // OPT PORTAL SETUP
        //    Load the problem - set up a problem in the Optimization Portal that uses SolveStrategy
        //--------------------------------------------------------------------------------------
        getExtensionManager().loadProblemDefinition(
                new File(SOLVE_STRATEGY_FILE),
                new File(DATA_PROVIDER_FILE),
                TEST_SOLVE_CONTEXT,
                getSolveCompletionEventClassPath(),
                BaseSolveContext.class.getName()
        );
        try {
            //-------------------------------------------------------------------------------
            // WEB SERVICE REQUEST
            //    Sets up and call the Optimization Portal web service to setup&solve the problem
            //---------------------------------------------------------------------------------
            String webServiceRequest = "<opt_problem_solver id=\"" + TEST_SOLVE_CONTEXT + "\">\n" +
                    "    <context>\n" +
                    "        <entry key=\"num1\" value=\"ABC\" />\n" +
                    "        <entry key=\"num2\" value=\"2\" />\n" +
                    "    </context>\n" +
                    "</opt_problem_solver>\n";
            // The error names the offending key and echoes its raw value, ABC. The valid num2
            // entry does not mask the bad num1.
            String expectedResponse  = "<argo-response status=\"0\" status-id=\"OK\"><i>\r\n" +
                            "  <error>Context Map have a map entry [num1], but it's value is not an integer: ABC</error>\r\n" +
                            "</i></argo-response>";
            //---------------------------------------------------------------------------------
            // CALL THE OPTIMIZATION PORTAL SERVICE

            IArgoWebService ws = new ArgoWebServicesFacade(_userContext);
            String webServiceResponse = ws.basicInvoke(getScopeCoordinates(), webServiceRequest);
            assertEquals("The Basic Web Service returned an unexpected result [Problem=" + TEST_SOLVE_CONTEXT + "]",
                    expectedResponse, webServiceResponse);
        } finally {
            getExtensionManager().deleteProblemDefinition(TEST_SOLVE_CONTEXT);
        }
    }

    /**
     * Solve Context from OptimizationPortal is set in the Context
     *
     * @throws RemoteException        --
     * @throws ServiceException       --
     * @throws MalformedURLException  --
     */
    public void testContextValid() throws RemoteException, ServiceException, MalformedURLException {
        assertNotNull("User Context could not be created!!", _userContext);

        //--------------------------------------------------------------------------------------
        // OPT PORTAL SETUP
        //    Load the problem - set up a problem in the Optimization Portal that uses SolveStrategy
        //--------------------------------------------------------------------------------------
        getExtensionManager().loadProblemDefinition(
                new File(SOLVE_STRATEGY_FILE),
                new File(DATA_PROVIDER_FILE),
                TEST_SOLVE_CONTEXT,
                getSolveCompletionEventClassPath(),
                BaseSolveContext.class.getName()
        );
        try {
            //-------------------------------------------------------------------------------
            // WEB SERVICE REQUEST
            //    Sets up and call the Optimization Portal web service to setup&solve the problem
            //---------------------------------------------------------------------------------
            String webServiceRequest = "<opt_problem_solver id=\"" + TEST_SOLVE_CONTEXT + "\">\n" +
                    "    <context>\n" +
                    "        <entry key=\"num1\" value=\"1\" />\n" +
                    "        <entry key=\"num2\" value=\"2\" />\n" +
                    "    </context>\n" +
                    "</opt_problem_solver>\n";
            // The solve strategy adds the two context entries, so num1=1 and num2=2 give mySum 3.
            // Changing either entry value means changing this expected sum.
            String expectedResponse  = "<argo-response status=\"0\" status-id=\"OK\"><i>\r\n" +
                            "  <mySum>3</mySum>\r\n" +
                            "</i></argo-response>";
            //---------------------------------------------------------------------------------
            // CALL THE OPTIMIZATION PORTAL SERVICE

            IArgoWebService ws = new ArgoWebServicesFacade(_userContext);
            String webServiceResponse = ws.basicInvoke(getScopeCoordinates(), webServiceRequest);
            assertEquals("The Basic Web Service returned an unexpected result [Problem=" + TEST_SOLVE_CONTEXT + "]",
                    expectedResponse, webServiceResponse);
        } finally {
            getExtensionManager().deleteProblemDefinition(TEST_SOLVE_CONTEXT);
        }
    }

    /**
     * Sets up the user context
     */
    private void configureUserContext()  {
        // Test scopes are initialized before the session starts, so the yard returned by
        // getYrd1111 exists when its gkey is read.
        initializeTestScopes();
        try {
            // A Hibernate session is needed to find or create the user and to look up the yard.
            // endHibernate in finally closes it even if a lookup throws.
            startHibernateWithGlobalUser();

            // Find-or-create lets repeated runs reuse the same user instead of failing on a
            // duplicate user id.
            ArgoUser user = ArgoUser.findOrCreateArgoUser(USERID, PASSWORD, USER_FIRST_NAME, USER_LAST_NAME);
            ArgoUserContextProvider contextProvider = (ArgoUserContextProvider) PortalApplicationContext.getBean("userContextProvider");
            N4EntityScoper scoper = (N4EntityScoper)Roastery.getBeanFactory().getBean("entityScoper");
            ScopeCoordinates scopeCoordinates = scoper.getScopeCoordinates(ScopeEnum.YARD, getYrd1111().getYrdGkey());
            // The context is scoped to the test yard with the "admin" role. Every web service call
            // in the tests runs as this user.
            _userContext = contextProvider.createUserContext(user.getBuserGkey(), "admin", scopeCoordinates);
        } finally {
            endHibernate();
        }
    }

    /**
     * Builds the scope coordinates string of the test yard for the web service call
     * @return String - the scope coordinates of the user
     */
    private String getScopeCoordinates() {
      
        ScopeCoordinateIdsWsType scopeCoordinates = new ScopeCoordinateIdsWsType();
      
        scopeCoordinates.setOperatorId("OPR1");
        scopeCoordinates.setComplexId("CPX11");
        scopeCoordinates.setFacilityId("FCY111");
        scopeCoordinates.setYardId("YRD1111");
      
        // The ids are joined with "/" in operator, complex, facility, yard order, giving
        // "OPR1/CPX11/FCY111/YRD1111".
        return scopeCoordinates.getOperatorId() + "/" +
                        scopeCoordinates.getComplexId() + "/" +
                        scopeCoordinates.getFacilityId() + "/" +
                        scopeCoordinates.getYardId();
    }

    /**
     * Gets the simple extension manager for this test
     * @return OptimizationTestExtensionManager
     */
    private OptimizationTestExtensionManager getExtensionManager()  {
        if (_extensionManager == null) {
            // The manager is created lazily and reused. JUnit 3 builds a new test instance per
            // test method, so each test gets its own manager.
            _extensionManager = new OptimizationTestExtensionManager("");
        }
        return _extensionManager;
    }

    /**
     * Gets the fully qualified name of the context class for the SolveStrategy
     * @return SolveContext Class's fully qualified name
     */
    private String getSolveContextClassPath() {
        return BaseSolveContext.class.getName();
    }

    /**
     * Gets the class name of the Solve Completion Event for the Problem Definition file
     * @return class name of the Solve Completion Event
     */
    private String getSolveCompletionEventClassPath() {
        // The class name is a plain string, so a typo here is not caught by the compiler.
        return "com.talbero.external.optimization.SolveCompletionEvent";
    }

    private static final Logger LOGGER = Logger.getLogger(OptimizationSolveContextWebServiceDoNotTest.class);
}
