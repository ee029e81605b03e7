/*
 * Unit tests that drive WorkEntitiesModelBuilder with hand-filled ValueObject inputs and check
 * which models come back null and which are built. Each test fills its value object with
 * setFieldIfNotPresent, so a field that is already set keeps its first value. Several tests assert
 * once before and once after the required fields are added. The tests check only null results and
 * a few getters, not every model field.
 */
package com.talbero.control.presentation.model;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.control.ControlBizMetafield;
import com.talbero.control.ControlField;
import com.talbero.control.presentation.ui.view.AscMoveModel;
import com.talbero.control.presentation.ui.view.JobStatusModel;
import com.talbero.control.presentation.ui.view.PointOfWorkModel;
import com.talbero.control.presentation.ui.view.ProductivityModel;
import com.talbero.control.presentation.ui.view.WorkInstructionModel;
import com.talbero.framework.util.ValueObject;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.MovesCompoundField;
import com.talbero.inventory.business.atoms.WqTypeEnum;

import java.text.SimpleDateFormat;
import java.util.Collections;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Test cases for the class {@link WorkEntitiesModelBuilder}
 */
public class WorkEntitiesModelBuilderSaTestSuite {

    /**
     * Replaced by setUp before every test, so no test sees a builder left over from another.
     */
    private WorkEntitiesModelBuilder _workEntitiesModelBuilder;

    @Before
    public void setUp() {
        _workEntitiesModelBuilder = new WorkEntitiesModelBuilder();
    }

    @Test
    public void testCreateWorkInstructionModelFromVh()
    {
        ValueObject wiVh = new ValueObject("WorkInstruction");
        // The same key serves as the entity primary key and as WI_GKEY, which is the field the
        // builder reads and returns null without.
        Long primaryKey = 987654321L;
        wiVh.setEntityPrimaryKey(primaryKey);
        wiVh.setFieldIfNotPresent(MovesField.WI_GKEY,primaryKey);
        wiVh.setFieldIfNotPresent(MovesCompoundField.WI_WQ_NAME, "LOAD-69A");
        wiVh.setFieldIfNotPresent(MovesCompoundField.WI_UYV_UFV_UNIT_ID, "TEST1234567");

        //At this stage, the VH still won't be populated enough to create a model.
        Assert.assertNull(_workEntitiesModelBuilder.createWorkInstructionModelFromVh(wiVh));

        // WI_SEQUENCE is the first required field missing above, so the earlier call returned null
        // at the sequence check. Move kind, move stage and CHE short name are also required before
        // a model is built.
        wiVh.setFieldIfNotPresent(MovesField.WI_SEQUENCE, 12L);
        wiVh.setFieldIfNotPresent(MovesField.WI_MOVE_KIND,"LOAD");
        wiVh.setFieldIfNotPresent(MovesField.WI_MOVE_STAGE,"CARRY UNDERWAY");

        // WQ order is optional; when it is absent the builder uses 0, and the dispatch flags and
        // alarm count fall back to false and 0.
        wiVh.setFieldIfNotPresent(MovesCompoundField.WI_WQ_ORDER, 12.4);
        wiVh.setFieldIfNotPresent(MovesCompoundField.WI_CHE_SHORT_NAME,"ITV");
        wiVh.setFieldIfNotPresent(MovesCompoundField.WI_EC_STATE_DISPATCH,true);
        wiVh.setFieldIfNotPresent(MovesCompoundField.WI_EC_STATE_ITV_DISPATCH,true);
        wiVh.setFieldIfNotPresent(MovesCompoundField.WI_EC_STATE_DISPATCH,true);
        // The estimated move time is set so the row shows a formatted time.
        wiVh.setFieldIfNotPresent(MovesCompoundField.WI_ESTIMATED_MOVE_TIME,ArgoUtils.timeNow());
        wiVh.setFieldIfNotPresent(MovesCompoundField.WI_ALARMS,2);

        //Now the VH to should have all the required fields and the model has to be created.
        WorkInstructionModel workInstructionModel = _workEntitiesModelBuilder.createWorkInstructionModelFromVh(wiVh);

        Assert.assertNotNull(workInstructionModel);
    }

    @Test
    public void testCreatePointOfWorkModel(){
        // All rates are non-null here, so none of the builder's zero defaults apply. Null current
        // and next queues and an empty job-status list are passed straight into the model.
        PointOfWorkModel pointOfWorkModel = _workEntitiesModelBuilder.createPointOfWorkModel(123L, "QC101",
                125L, 22L, 35L, null, null, Collections.emptyList());

        Assert.assertNotNull(pointOfWorkModel);
        Assert.assertEquals("QC101",pointOfWorkModel.getName());
    }

    @Test
    public void testCreateProductivityModelFromRates(){

        // With a target of 35 the builder computes a yellow threshold of 26.25, rounded to 26, and
        // a red threshold of 17.5, rounded to 18. The current rate of 25 is passed through
        // unchanged.
        ProductivityModel productivityModel = _workEntitiesModelBuilder.createProductivityModelFromRates(35L,25L);

        Assert.assertNotNull(productivityModel);
        // The value checked here is expected to equal the current rate handed in.
        Assert.assertTrue(productivityModel.getValue() == 25);

    }

    @Test
    public void testCreateWorkQueueModelFromVh(){

        ValueObject wqVh = new ValueObject("WorkQueue");
        wqVh.setEntityPrimaryKey(12547L);
        wqVh.setFieldIfNotPresent(MovesField.WQ_NAME,"LOAD-69A");
        // Name and type alone are not enough: the builder reads the shift point of work next and
        // returns null when it is absent, as the first assertion below expects.
        wqVh.setFieldIfNotPresent(MovesField.WQ_TYPE,WqTypeEnum.LOAD);

        //Initially, the VH is still not populated.
        Assert.assertNull(_workEntitiesModelBuilder.createWorkQueueModelFromVh(wqVh, Collections.emptyList(), true));

        wqVh.setFieldIfNotPresent(MovesCompoundField.WQ_SHIFT_POW,123456L);
        wqVh.setFieldIfNotPresent(MovesField.WQ_POS_LOC_ID,"M013-1234");

        // With an empty move list the model gets zero moves remaining, false reefer, hazardous,
        // oversize and alert flags, and the current time as its estimated completion.
        Assert.assertNotNull(_workEntitiesModelBuilder.createWorkQueueModelFromVh(wqVh, Collections.emptyList(), true));

    }

    @Test
    public void testCreatePowJobStatus(){
        // Arguments go in key, description, count, POW gkey, alert order; the builder reorders
        // them with the POW gkey first for the model constructor.
        JobStatusModel jobStatusModel = _workEntitiesModelBuilder.createJobStatusModel("ToGo","To go work instructions", 58,1234L,true);
        Assert.assertNotNull(jobStatusModel);
    }

    @Test
     public void testCreateAscMoveModel() {
        // No move kind is set, so the builder gives the model an empty move-kind string. The
        // interchange, start and end times are Date values, which the builder formats with the
        // formatter passed in.
        ValueObject ascVh = new ValueObject("AscMove");
        ascVh.setFieldIfNotPresent(ControlField.ASCMOVE_BLOCK_GKEY, 1235L);
        ascVh.setFieldIfNotPresent(ControlField.ASCMOVE_BLOCK_NAME, "M013-ASC101");
        ascVh.setFieldIfNotPresent(ControlField.ASCMOVE_CRANE_SHORT_NAME, "ASC101");
        ascVh.setFieldIfNotPresent(ControlField.ASCMOVE_CONTAINER_ID, "TEST1010055");
        ascVh.setFieldIfNotPresent(ControlField.ASCMOVE_WORK_INSTRUCTION_GKEY, 5556L);
        ascVh.setFieldIfNotPresent(ControlField.ASCMOVE_INTERCHANGE_TIME, ArgoUtils.timeNow());
        ascVh.setFieldIfNotPresent(ControlBizMetafield.ASCMOVE_ORIGIN_YARD_STACK, "M013-223");
        ascVh.setFieldIfNotPresent(ControlField.ASCMOVE_ORIGIN_TIER, 3L);
        ascVh.setFieldIfNotPresent(ControlBizMetafield.ASCMOVE_DEST_YARD_STACK, "M016-223");
        ascVh.setFieldIfNotPresent(ControlField.ASCMOVE_DEST_TIER, 2L);
        ascVh.setFieldIfNotPresent(ControlField.ASCMOVE_SEQUENCE_INDEX, 25L);
        ascVh.setFieldIfNotPresent(ControlField.ASCMOVE_START_TIME, ArgoUtils.timeNow());
        ascVh.setFieldIfNotPresent(ControlField.ASCMOVE_END_TIME, ArgoUtils.timeNow());
        ascVh.setFieldIfNotPresent(ControlBizMetafield.ASCMOVE_POINT_OF_WORK_NAME, "QC101");
        ascVh.setFieldIfNotPresent(ControlBizMetafield.ASCMOVE_POINT_OF_WORK_GKEY, 22256L);
        ascVh.setFieldIfNotPresent(ControlBizMetafield.ASCMOVE_HAS_ACTIVE_ALARM, false);
        ascVh.setFieldIfNotPresent(ControlField.ASCMOVE_GKEY, 12364L);
        ascVh.setFieldIfNotPresent(ControlField.ASCMOVE_UFV_GKEY, 2253L);
        ascVh.setFieldIfNotPresent(ControlField.ASCMOVE_WORK_ASSIGNMENT_GKEY, 1234L);

        AscMoveModel moveModel = _workEntitiesModelBuilder.createAscMoveModel(ascVh, new SimpleDateFormat("yyyy-mm-dd"));
        Assert.assertNotNull(moveModel);
        Assert.assertEquals("M013-ASC101", moveModel.getBlockName());
    }
}
