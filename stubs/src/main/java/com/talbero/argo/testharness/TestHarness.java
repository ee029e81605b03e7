package com.talbero.argo.testharness;

import com.google.common.eventbus.EventBus;
import com.talbero.argo.business.atoms.ScopeEnum;
import com.talbero.argo.models.N4SetupModel;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.framework.portal.UserContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Stand-in for the host platform's test harness: only what this module calls. */
public class TestHarness implements HasHarness {

    private final List<TestFixture> _fixtures = new ArrayList<>();
    private final EventBus _eventBus = new EventBus();
    private UserContext _userForYard;

    /**
     * Sets up the given fixtures, each after the fixtures it depends on, and registers them for written models.
     *
     * @param inFixtures the fixtures
     */
    public TestHarness(final Collection<? extends TestFixture> inFixtures) throws Exception {
        // The test data's standard yard, until setScopeCoordinate moves the harness elsewhere.
        _userForYard = ArgoTestUtil.getSystemUserContext("OPR1", "CPX11", "FCY111", "YRD1111");
        Set<TestFixture> ordered = new LinkedHashSet<>();
        for (TestFixture fixture : inFixtures) {
            addWithDependencies(fixture, ordered);
        }
        for (TestFixture fixture : ordered) {
            fixture.setHarness(this);
            _eventBus.register(fixture);
            _fixtures.add(fixture);
        }
    }

    private static void addWithDependencies(final TestFixture inFixture, final Set<TestFixture> inOutOrdered) {
        if (inOutOrdered.contains(inFixture)) {
            return;
        }
        for (TestFixture dependency : inFixture.getDependencies()) {
            addWithDependencies(dependency, inOutOrdered);
        }
        inOutOrdered.add(inFixture);
    }

    /**
     * Detaches the fixtures in reverse set-up order.
     */
    public void close() throws Exception {
        for (int i = _fixtures.size() - 1; i >= 0; i--) {
            TestFixture fixture = _fixtures.get(i);
            try {
                _eventBus.unregister(fixture);
            } catch (IllegalArgumentException e) {
                // a fixture without subscriber methods was never registered with the bus
            }
            fixture.clearHarness();
        }
        _fixtures.clear();
    }

    /**
     * Writes a model: its sub-models first, then the model itself goes to the fixtures.
     *
     * @param inModel the model
     */
    public void writeModel(final N4SetupModel inModel) {
        Collection<N4SetupModel> subModels = inModel.getSubModels();
        if (subModels != null) {
            for (N4SetupModel subModel : subModels) {
                if (subModel != null) {
                    writeModel(subModel);
                }
            }
        }
        _eventBus.post(inModel);
    }

    /**
     * Writes the models in the given order.
     *
     * @param inModel the first model
     * @param inMoreModels the others
     */
    public void writeModels(final N4SetupModel inModel, final N4SetupModel... inMoreModels) {
        writeModel(inModel);
        for (N4SetupModel model : inMoreModels) {
            writeModel(model);
        }
    }

    /**
     * @return this harness
     */
    @Override
    public TestHarness harness() {
        return this;
    }

    /**
     * @return a new session builder at this harness's yard
     */
    public TestSession session() {
        return new TestSession(this);
    }

    /**
     * @return the user at this harness's yard
     */
    public UserContext getUserForYard() {
        return _userForYard;
    }

    /**
     * Moves the harness to the yard of the given scope ids.
     */
    public void setScopeCoordinate(final String inOperator, final String inComplex, final String inFacility, final String inYard) {
        _userForYard = ArgoTestUtil.getSystemUserContext(inOperator, inComplex, inFacility, inYard);
    }

    /**
     * @param inScope a scope level
     * @return the gkey of the harness yard's scope at that level
     */
    public Long getScopeGkeyFor(final ScopeEnum inScope) {
        Serializable coord = _userForYard.getScopeCoordinate().getScopeLevelCoord(((Number) inScope.getScopeLevel()).intValue());
        return coord == null ? null : ((Number) coord).longValue();
    }
}
