/*
 * Checks that DeckingTestUtils can create a temporary TZ decker, and that the key it returns loads
 * a ProblemSolution from a later session.
 */
package com.talbero.control.business;

import com.talbero.argo.test.BaseArgoTestCase;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.optimization.business.model.ProblemSolution;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * <h3>Description</h3>
 * <p>Test cases testing DeckingTestUtils class in Control module</p>
 */
public class DeckingTestUtilsSaTestSuite extends BaseArgoTestCase {

    public DeckingTestUtilsSaTestSuite(@NotNull String inS) {
        super(inS);
    }

    @Override
    public void setUp() throws Exception {
        super.setUp();
    }

    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
    }

    /**
     * Creation and retrieval run in separate Hibernate sessions, so the load does not rely on the
     * session that created the decker.
     */
    public void testCreateTemporaryTzDecker() throws BizViolation {
        // Start Hibernate
        startHibernateAtFcy111();

        // Create temporary TZ decker
        Serializable tzDeckerGKey = DeckingTestUtils.createTemporaryTzDecker("TEST1", DeckingTestUtils.TransferPointTypeEnum.DIRECT);
        assertNotNull("Temporary TZ Decker could not be created!", tzDeckerGKey);

        // Stop Hibernate
        endHibernate();

        // Start Hibernate
        startHibernateAtFcy111();

        // Retrieve the temporary decker
        ProblemSolution solution = (ProblemSolution) HibernateApi.getInstance().get(ProblemSolution.class, tzDeckerGKey);
        // A null here, after a non-null key, means the key did not resolve to a ProblemSolution in
        // the second session.
        assertNotNull("Temporary TZ Decker could not be retrieved from database!", solution);

        // Stop Hibernate
        endHibernate();

    }
}
