/*
 * Runs the ASC scheduler through SimulationTestUtils under a system user context for the global
 * scope and checks that it returns a result. The Hibernate session is started with that user
 * before the run and ended in finally, so it ends whether the run succeeds or fails.
 */
package com.talbero.control.simulation.asc.id;

import com.talbero.argo.business.atoms.ScopeEnum;
import com.talbero.argo.portal.context.ArgoUserContextProvider;
import com.talbero.control.simulation.SimulationTestUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.test.ManualHibernateTestCase;

import org.apache.log4j.Logger;

public class AscSchedulerRunFromTestUtilsSaTestSuite extends ManualHibernateTestCase {

    public AscSchedulerRunFromTestUtilsSaTestSuite( final String inS ) {

        super( inS );
    }

    public void testRunScheduler(){
        try {

            ArgoUserContextProvider contextProvider = (ArgoUserContextProvider)
                    PortalApplicationContext.getBean("userContextProvider");

            UserContext userContext = contextProvider.getSystemUserContextForScope(
                    ScopeEnum.GLOBAL, 1L, Roastery.getBeanFactory());

            startHibernateWithUser(userContext);


            String result = SimulationTestUtils.runAscScheduler(userContext);
            LOGGER.debug(result);
			assertNotNull(result);

        } catch (Exception ex) {

            LOGGER.error(ex.getMessage(), ex);
            // The exception is wrapped because testRunScheduler declares no checked exceptions; it
            // is logged first so its stack trace is kept in the log.
            throw new RuntimeException(ex);

        } finally {

            endHibernate();
        }
    }

	private static final Logger LOGGER = Logger.getLogger(AscSchedulerRunFromTestUtilsSaTestSuite.class);
}
