package com.talbero.control.experiment;

import com.google.common.base.Preconditions;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.GroovyHelper;
import com.talbero.framework.util.context.BeanFactoryKeyEnum;
import com.talbero.yard.business.decking.IIntraBlockDeckerSolveContext;

import junit.framework.TestCase;

import org.apache.log4j.Logger;
import org.easymock.Capture;
import org.easymock.EasyMock;
import org.powermock.reflect.exceptions.MethodNotFoundException;

/**
 * The following class executes sanity tests for the ExperimentalGroovyForGroovyHelper.groovy class, using GroovyHelper to mock methods inside the groovy class.
 * This class is used as a convenience in junit tests, to test the GroovyHelper class itself.
 */
public class ExperimentalGroovyForGroovyHelperMockSaTestSuite extends TestCase {

    /**
     * EXPERIMENT ONE:
     * The first experiment checks if the groovy class executes individual methods correctly.
     * Different cases for inputs, methods and overloaded methods are checked.
     */
    public void testInvokeMethod() {
        // Fails at once with a NullPointerException if create returns null.
        GroovyHelper groovyHelper = Preconditions.checkNotNull(GroovyHelper.create(PATH_TO_GROOVY));

        String invokerOutput = (String) groovyHelper.invokeMethod("printThisString", "InputString");
        assertEquals("HelloInputString", invokerOutput);

        // The two-argument call must resolve to the other printThisString overload, as the
        // different expected output shows.
        String overloadedInvokerOutput = (String) groovyHelper.invokeMethod("printThisString", "Overloaded", "InputString");
        assertEquals("HelloOverloadedInputString", overloadedInvokerOutput);

        String staticInvokerOutput = (String) groovyHelper.invokeMethod("staticPrintThisString", "InputString");
        assertEquals("HelloStaticInputString", staticInvokerOutput);

        // With no argument, the expected output ends in "null".
        String staticNullinvokerOutput = (String) groovyHelper.invokeMethod("staticPrintThisString");
        assertEquals("HelloStaticnull", staticNullinvokerOutput);
    }


    /**
     * EXPERIMENT TWO:
     * The second experiment runs a slightly complicated method from the groovy class. A sub method of this method is mocked, and overrides for
     * the HibernateApi and a spring bean are added to simulate actual behavior of the class.
     */
    public void testCreateCheWithComplicatedName() throws BizViolation {
        // Records the name the script passes to setCheShortName so it can be checked after the
        // call.
        Capture<String> nameCapture = new Capture();
        Che mockChe = (Che)EasyMock.createMock("mockChe",Che.class);
        // Calling setCheShortName before replay makes it an expected call; verify fails if the
        // script never calls it.
        mockChe.setCheShortName(EasyMock.capture(nameCapture));
        EasyMock.replay(mockChe);

        IIntraBlockDeckerSolveContext solveContext = (IIntraBlockDeckerSolveContext)EasyMock.createMock("intraBlockSolveContext", IIntraBlockDeckerSolveContext.class);
        EasyMock.replay(solveContext);

        IControlManager mockControlManager = (IControlManager)EasyMock.createMock("mockControlManager", IControlManager.class);
        // The expectation matches only this solveContext instance, the same one passed to
        // invokeMethod below.
        EasyMock.expect(mockControlManager.findRehandleDeckingSolution(solveContext)).andReturn(null).atLeastOnce();
        EasyMock.replay(mockControlManager);

        HibernateApi mockHibernateApi = (HibernateApi)EasyMock.createMock("mockHibernateApi", HibernateApi.class);
        // Matches only Che.class with id 1, which is the 1l passed to
        // createCheWithComplicatedName.
        EasyMock.expect(mockHibernateApi.get(Che.class,1l)).andReturn(mockChe).atLeastOnce();
        EasyMock.replay(mockHibernateApi);

        // Names after the path are the script methods that may be mocked; here the priority
        // calculation returns 100.
        GroovyHelper groovyHelper = GroovyHelper.create(PATH_TO_GROOVY, "calcuatePriorityFromComplicatedDbQuery");
        groovyHelper.expect("calcuatePriorityFromComplicatedDbQuery").andReturn(100).atLeastOnce();
        // Overrides and expectations are set before replay(), in the EasyMock record-then-replay
        // order.
        groovyHelper.overrideHibernateApi(mockHibernateApi); //Override spring bean
        groovyHelper.overrideBean(BeanFactoryKeyEnum.ROASTERY,"controlManager",mockControlManager); //Override spring bean
        groovyHelper.replay();
        Che che = (Che)groovyHelper.invokeMethod("createCheWithComplicatedName","Agv",1l,solveContext);

        EasyMock.verify(mockChe,mockHibernateApi,mockControlManager);
        groovyHelper.verify();
        // "Hello" + "Agv" + the mocked priority 100 gives "HelloAgv100".
        assertEquals("HelloAgv100",nameCapture.getValue());
    }

    /**
     * EXPERIMENT THREE:
     * The third experiment is used to replace void methods and primitive return values with mocks. This pattern can be acheived by mocking with an 'expect' statement.
     * There exists a replay()/verify() structure similar to Easymock, as a convenience
     */
    public void testMockVoidMethod() {
        // The invoked method runs for real; only the two helpers it uses are replaced.
        GroovyHelper groovyHelper = GroovyHelper.create(PATH_TO_GROOVY, "processAndSetLimit", "getLimit");
        // A void method is mocked with expect alone, without andReturn.
        groovyHelper.expect("processAndSetLimit").atLeastOnce();
        groovyHelper.expect("getLimit").andReturn(10).atLeastOnce();
        groovyHelper.replay();

        int priority = (Integer)groovyHelper.invokeMethod("calcuatePriorityFromComplicatedDbQuery");
        // The mocked limit is 10; the assertion only requires a priority above 1.
        assertTrue(priority>1);
        groovyHelper.verify();
    }


    /**
     * EXPERIMENT FOUR:
     * The fourth experiment tests the mocking of overloaded methods, and the ability of the testing class to discriminate between them based on method signatures.
     */
    public void testCreateWithOverloadedMethodSignatures(){
        // One listed name covers both overloads; each expect below tells them apart by its
        // arguments.
        GroovyHelper groovyHelper = GroovyHelper.create(PATH_TO_GROOVY, "getOriginalModel");
        IAscModel model = EasyMock.createMock(IAscModel.class);
        // An EasyMock named mock returns its name from toString, which the assertion on
        // "modelName" relies on.
        IAscModel modelWithName = EasyMock.createMock("modelName",IAscModel.class);

        //Test case with no inputs
        groovyHelper.expect("getOriginalModel").andReturn(model).atLeastOnce();

        //Test case with inputs varData
        groovyHelper.expect("getOriginalModel","modelName").andReturn(modelWithName).atLeastOnce();
        groovyHelper.replay();
        IAscModel originalModel = (IAscModel)groovyHelper.invokeMethod("getOriginalModel");
        IAscModel originalModelWithName = (IAscModel)groovyHelper.invokeMethod("getOriginalModel","modelName");

        groovyHelper.verify();
        assertEquals("modelName" ,modelWithName.toString());
        // The two overloads must return different mocks, not the same object.
        assertNotSame("overloaded methods should display different behavioir",originalModel,originalModelWithName);
    }

    /**
     * EXPERIMENT FIVE:
     * The fifth experiment test all the edge cases and wrong inputs for the GroovyHelper class
     */
    public void testBadEdgeCases() {

        //wrong file path getting passed
        try{
            // fail() throws an Error, which the RuntimeException handler does not catch, so a
            // missing exception still fails the test.
            GroovyHelper groovyHelper = GroovyHelper.create("wrongDirectory"+PATH_TO_GROOVY);
            fail("wrong file path getting passed, this line should be unreachable");
        }
        catch (RuntimeException e) {
            LOGGER.info("file not found causes a runtime exception");
        }

        //methods to be mocked, do not exist in the groovy
        try{
        // Listing a method name the script lacks must throw MethodNotFoundException when create is
        // called.
        GroovyHelper groovyHelper = GroovyHelper.create(PATH_TO_GROOVY, "calcuatePriorityFromComplicatedQuery");
        fail("method to be mocked does not exist in the groovy, should throw Exception");
        }
        catch (MethodNotFoundException e) {
            LOGGER.info(e.getMessage());
        }

        boolean exceptionThrown = false;
        //expect() invoked for method which is not specified in list of mocked classes
        try{
            GroovyHelper groovyHelper = GroovyHelper.create(PATH_TO_GROOVY, "getOriginalModel");
            // expect() on a name not listed in create must throw IllegalStateException.
            groovyHelper.expect("getIAscModel").andReturn(null).atLeastOnce();
            fail("expect() invoked for method which was not specified during create, should throw Exception");
        }
        catch (IllegalStateException e) {
            LOGGER.info(e.getMessage());
        }

        //the method being invoked does not exist in the groovy class
        try{
            GroovyHelper groovyHelper = GroovyHelper.create(PATH_TO_GROOVY);
            groovyHelper.invokeMethod("methodWhichDoesNotExist", "InputString");
            fail("RuntimeException should be thrown because the method being invoked does not exist");
        }
        catch (RuntimeException r) {
            LOGGER.info(r.getMessage());
        }

        //the method is getting invoked with wrong parameters
        try{
            GroovyHelper groovyHelper = GroovyHelper.create(PATH_TO_GROOVY);
            // Three arguments match no printThisString overload.
            groovyHelper.invokeMethod("printThisString", "","","");
            fail("RuntimeException should be thrown because the method is getting invoked with wrong parameters");
        }
        catch (RuntimeException r) {
            LOGGER.info(r.getMessage());
        }
    }

    private static Logger LOGGER = Logger.getLogger(ExperimentalGroovyForGroovyHelperMockSaTestSuite.class);
    private static final String PATH_TO_GROOVY = "extension/system/experiment/ExperimentalGroovyForGroovyHelper.groovy";
}
