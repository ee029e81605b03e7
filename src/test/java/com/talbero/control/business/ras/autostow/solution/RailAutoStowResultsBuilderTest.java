/*
 * Drives the rail auto-stow results builder with a single decision holding one unit assigned to
 * one railcar position. It then checks that the no-40-space flag is set. The position is an
 * anonymous RasPosition whose railcar, location, visit and load pattern are fixed by overrides.
 * The decision state is a mock that answers only for decision index 0. The builder gets empty
 * problem data.
 */
package com.talbero.control.business.ras.autostow.solution;

import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.business.ras.autostow.model.RailAutoStowProblemData;
import com.talbero.control.business.ras.model.RasPosition;
import com.talbero.control.business.ras.model.RasUnit;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.ValueObject;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.optimization.rise.dv.DecisionState;
import com.talbero.rail.business.atoms.WorkPatternEnum;
import com.talbero.rail.business.entity.Railcar;
import com.talbero.rail.business.entity.RailcarVisit;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;

import java.util.Collections;

import org.easymock.EasyMock;
import org.junit.Test;

import static org.junit.Assert.assertTrue;

/**
 * The rail auto-stow results builder, which fills the results from the state's assignment.
 */
public class RailAutoStowResultsBuilderTest {

    /** The hub check finds no room for 40s, so the results say there is no 40' space on the hub. */
    @Test
    public void no40SpaceFlagFollowsTheHubCheck() {
        final LocPosition bottom = new LocPosition();
        // The target position is at tier 1, the bottom of the railcar slot.
        bottom.setPosTier(1L);
        // Overriding the getters gives the builder a railcar, visit and location without
        // persisting any rail entities.
        RasPosition position = new RasPosition(false) {
            public Railcar getRailcar() {
                return new Railcar();
            }

            public LocPosition getLocPosition() {
                return bottom;
            }

            public RailcarVisit getRailcarVisit() {
                return new RailcarVisit();
            }

            // The railcar is given the NSBT work pattern.
            public WorkPatternEnum getRailCarLoadPattern() {
                return WorkPatternEnum.NSBT;
            }
        };
        ValueObject unitVo = new ValueObject("UnitFacilityVisit");
        // The UFV gkey field holds the key that save returns for a new visit, so a real persisted
        // visit stands behind the unit's value object.
        unitVo.setFieldValue(UnitField.UFV_GKEY, HibernateApi.getInstance().save(new UnitFacilityVisit()));
        RasUnit unit = new RasUnit(unitVo, 0, new YardStack(), new YardSection(), new StackBlock(),
                false, Collections.<UnitFacilityVisit>emptyList());
        DecisionState state = EasyMock.createMock(DecisionState.class);
        // The assignment decision's third argument is an empty list of positions, and only
        // decision 0 exists. Any other call on this non-nice mock fails the test.
        EasyMock.expect(state.get(0)).andReturn(new RailAutoStowAssignmentDv(unit, position, Collections.<RasPosition>emptyList()));
        EasyMock.replay(state);

        RailAutoStowResults results = new RailAutoStowResults();
        // The builder is given empty problem data and fills the results object passed to it.
        new RailAutoStowResultsBuilder(new RailAutoStowProblemData()).buildResults(state, results);

        assertTrue(results.isNo40SpaceOnThisHub());
    }
}
