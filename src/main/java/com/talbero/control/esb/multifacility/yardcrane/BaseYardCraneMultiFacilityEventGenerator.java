/*
 * Supplies the shared yard-crane setup for the multi-facility event-generator tests. It fixes the
 * adapter type and the inbound and outbound field transformer names, prepares a CHE in each of two
 * yard sessions, and builds message mutators for four yard-crane message kinds. Subclasses call
 * createTestDataForYard1111 before that yard's checks and createTestDataForYard1121 before the
 * second yard's checks, because the _che1 and _che2 fields are filled there.
 */
package com.talbero.control.esb.multifacility.yardcrane;

import com.talbero.control.eci.AbstractEciEventGenerator;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.esb.multifacility.EciMultiFacilityMessageGeneratorTestBase;

import org.jetbrains.annotations.NotNull;

public abstract class BaseYardCraneMultiFacilityEventGenerator extends EciMultiFacilityMessageGeneratorTestBase {
    protected BaseYardCraneMultiFacilityEventGenerator(@NotNull String inTestName, AbstractEciEventGenerator inAbstractEciEventGenerator) {
        super(inTestName, inAbstractEciEventGenerator);
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
    }

    @Override
    public String getAdapterType() {
        return "yardcrane";
    }

    @Override
    public String getInboundFieldTransformer() {
        return "DefaultYcToN4FieldTransformer";
    }

    @Override
    public String getOutboundFieldTransformer() {
        return "DefaultN4ToYcFieldTransformer";
    }

    /**
     * Runs inside the yard-1111 session and clears moves and history before it creates CHE YRD1111
     * into _che1. throwIfError turns an error raised in the runnable into an exception at this
     * call.
     */
    protected void createTestDataForYard1111() {
        sessionForYard1111().invokeRunnable(() -> {
            purgeMovesAndHistory();
            _che1 = initChe("YRD1111");
        }).throwIfError();
    }

    protected void createTestDataForYard1121() {
        sessionForYard1121().invokeRunnable(() -> {
            purgeMovesAndHistory();
            _che2 = initChe("YRD1121");
        }).throwIfError();
    }


    /**
     * Unlike the three builders below, this one sets no eciAdapterId, so callers must add that
     * field themselves.
     */
    public EciMessageMutator getStandardYardCraneCheStatusResponseMutator() {
        return new EciMessageMutator("yc_che_status");
    }

    public EciMessageMutator getStandardYardCraneAreaStatusResponseMutator(String inAdapterId) {
        return new EciMessageMutator("yc_area_status").setEciMessageField("eciAdapterId", inAdapterId);
    }

    public EciMessageMutator getStandardYardCraneTruckStatusResponseMutator(String inAdapterId) {
        return new EciMessageMutator("yc_truck_status").setEciMessageField("eciAdapterId", inAdapterId);
    }

    @NotNull
    public EciMessageMutator getStandardEcsApplicationStatusResponseMutator(String inAdapterId) {
        return new EciMessageMutator("ecs_application_status").setEciMessageField("eciAdapterId", inAdapterId);
    }
}
