/*
 * Base for yard-crane event generator tests. It wires five inbound generators into an
 * EciMessageProcessor keyed by name, names the field transformers, and rebuilds test data before
 * each test. setUp does its own wiring first, then runs the parent setUp, then resets data inside
 * a Hibernate session opened as the yardcrane adapter's user. Subclasses build messages with the
 * mutator factories and can read the CHE key saved by initChe.
 */
package com.talbero.control.esb.yardcrane;

import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.configuration.EciAdapterHelper;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eci.EciMessageProcessor;
import com.talbero.control.eci.api.IEciEventGenerator;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.esb.EciEventBusMessageGeneratorTestBase;
import com.talbero.control.esb.yardcrane.transformers.inbound.YardCraneAreaStatusEventGenerator;
import com.talbero.control.esb.yardcrane.transformers.inbound.YardCraneCheStatusEventGenerator;
import com.talbero.control.esb.yardcrane.transformers.inbound.YardCraneCommandsEventGenerator;
import com.talbero.control.esb.yardcrane.transformers.inbound.YardCraneECSAppStatusGenerator;
import com.talbero.control.esb.yardcrane.transformers.inbound.YardCraneTruckStatusEventGenerator;
import com.talbero.framework.portal.UserContext;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class YardCraneEventGeneratorTestBase  extends EciEventBusMessageGeneratorTestBase {

    protected static final String YC_TESTCHE_ASC01 = "ASC01";
    protected static final String YC_TEST_BLOCK = "04A";
    protected static final String YC_TEST_HICOL_TZ = "HCTZ";
    protected static final String YC_TEST_LS_TZ = "LSTZ";

	/**
	 * Set by initChe and replaced on every setUp, so it holds the CHE created for the current test
	 * only.
	 */
	protected Serializable _fetchCheGkey;
	private UserContext _userContext;


    public YardCraneEventGeneratorTestBase(@NotNull String inTestName) {
        super(inTestName, "yardcrane");
    }

    @Override
    protected void setUp() throws Exception {
        // The keys are the same strings the mutator factories below pass to EciMessageMutator.
        final Map<String, IEciEventGenerator> eciEventGeneratorMap = new HashMap<String, IEciEventGenerator>(2);
        eciEventGeneratorMap.put("yc_command_queue", new YardCraneCommandsEventGenerator());
        eciEventGeneratorMap.put("yc_che_status", new YardCraneCheStatusEventGenerator());
        eciEventGeneratorMap.put("yc_area_status", new YardCraneAreaStatusEventGenerator());
        eciEventGeneratorMap.put("yc_truck_status", new YardCraneTruckStatusEventGenerator());
        eciEventGeneratorMap.put("ecs_application_status", new YardCraneECSAppStatusGenerator());
        setEciEventGeneratorProcessor(new EciMessageProcessor(eciEventGeneratorMap));

        //replace the transformer names below to your appropriate transformers...
        setInboundFieldTransformerName("DefaultYcToN4FieldTransformer");
        setOutboundFieldTransformerName("DefaultN4ToYcFieldTransformer");

        // The parent setUp runs only after the processor and transformer names are set, and the
        // data reset runs after it.
        super.setUp();
        resetTestData();
    }

    private void resetTestData() {
        // The user comes from the adapter configured for type yardcrane, the same type the
        // constructor passes to the parent.
        _userContext = EciAdapterHelper.getUserContext(EciConfigurationHelper.getAdapterIdForType("yardcrane"));
        startHibernateWithUser(_userContext);
        // Purging and CHE creation share one Hibernate session, which endHibernate closes.
        purgeMovesAndHistory();
        initChe();
        endHibernate();
    }

    public EciMessageMutator getStandardYardCraneCheStatusResponseMutator() {
        // Unlike the other three factories, this one leaves eciAdapterId unset.
        return new EciMessageMutator("yc_che_status");
    }

    public EciMessageMutator getStandardYardCraneAreaStatusResponseMutator() {
        return new EciMessageMutator("yc_area_status").setEciMessageField("eciAdapterId", getMockEciAdapterId());
    }

    public EciMessageMutator getStandardYardCraneTruckStatusResponseMutator() {
        return new EciMessageMutator("yc_truck_status").setEciMessageField("eciAdapterId", getMockEciAdapterId());
    }

    @NotNull
    public EciMessageMutator getStandardEcsApplicationStatusResponseMutator() {
        return new EciMessageMutator("ecs_application_status").setEciMessageField("eciAdapterId", getMockEciAdapterId());
    }

	public void initChe() {
		 // Builds the block, its two zones and the CHE from the four test constants, and keeps
		 // only the CHE key.
		 _fetchCheGkey = ControlTestUtils.initAscBlockAndChe(YC_TEST_BLOCK, YC_TEST_HICOL_TZ, YC_TEST_LS_TZ, YC_TESTCHE_ASC01).getCheGkey();
	}
}
