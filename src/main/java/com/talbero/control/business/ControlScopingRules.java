/*
 * Registers, at bean-factory post-initialization, which fields scope each control-module entity
 * class by facility, complex and operator. It fetches the shared N4EntityScoper bean named
 * "entityScoper" and calls registerCriteria once per class, passing the class and then its
 * facility, complex and operator fields in that order. Classes registered with three nulls carry
 * no scope fields at all. The scoper is shared state, so these registrations apply to whatever
 * consults that scoper afterward.
 */
package com.talbero.control.business;

import com.talbero.argo.business.model.N4EntityScoper;
import com.talbero.control.ControlCompoundField;
import com.talbero.control.ControlField;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscMoveStep;
import com.talbero.control.business.itv.ItvMove;
import com.talbero.control.business.model.BinClaim;
import com.talbero.control.business.model.CheSwap;
import com.talbero.control.business.model.CheTripHistory;
import com.talbero.control.business.model.CheTripHistorySegment;
import com.talbero.control.business.model.CraneInstruction;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.control.business.model.JobStepConfiguration;
import com.talbero.control.business.model.QcMove;
import com.talbero.control.business.model.TransferTimeHistory;
import com.talbero.control.business.model.ZoneResourceSupply;
import com.talbero.control.business.model.ZoneVisitAppointment;
import com.talbero.control.business.rtg.LaneChangePlan;
import com.talbero.control.business.rtg.RtgMove;
import com.talbero.control.eci.client.model.EciSqlQueryOverride;
import com.talbero.framework.util.context.factory.AbstractBeanFactoryPostInitializer;

import org.springframework.beans.factory.ListableBeanFactory;

/**
 * Registers EntityScoping (Terminal/Facility) information for control
 * related files
 */
public class ControlScopingRules extends AbstractBeanFactoryPostInitializer {

    @SuppressWarnings({"deprecation"})
    @Override
    public void postInitialize(ListableBeanFactory inFactory) {
        // The bean is looked up by name and cast, so a bean of another type under "entityScoper"
        // fails here with a ClassCastException before any class is registered.
        N4EntityScoper scoper = (N4EntityScoper) inFactory.getBean("entityScoper");

        //ASC classes.
        scoper.registerCriteria(AscMove.class, ControlCompoundField.ASCMOVE_FACILITY, ControlCompoundField.ASCMOVE_COMPLEX, ControlCompoundField.ASCMOVE_OPERATOR);
        // Every call keeps the facility, complex, operator argument order; swapping two fields
        // would scope the class by the wrong level.
        scoper.registerCriteria(AscMoveStep.class, ControlCompoundField.ASCSTEP_FACILITY, ControlCompoundField.ASCSTEP_COMPLEX, ControlCompoundField.ASCSTEP_OPERATOR);
        // JobStepConfiguration is global.
        scoper.registerCriteria(JobStepConfiguration.class, null, null, null);

        //Quay Side classes
        scoper.registerCriteria(DriveInstruction.class, ControlCompoundField.DI_FACILITY, ControlCompoundField.DI_COMPLEX, ControlCompoundField.DI_OPERATOR);
        // TransferTimeHistory is global.
        scoper.registerCriteria(TransferTimeHistory.class, null, null, null);
        scoper.registerCriteria(ZoneVisitAppointment.class, ControlCompoundField.ZVA_FACILITY, ControlCompoundField.ZVA_COMPLEX, ControlCompoundField.ZVA_OPERATOR);
        scoper.registerCriteria(ZoneResourceSupply.class, ControlCompoundField.ZRS_FACILITY, ControlCompoundField.ZRS_COMPLEX, ControlCompoundField.ZRS_OPERATOR);
        scoper.registerCriteria(QcMove.class, ControlCompoundField.QCMOVE_FACILITY, ControlCompoundField.QCMOVE_COMPLEX, ControlCompoundField.QCMOVE_OPERATOR);

        //Yard Side classes.
        scoper.registerCriteria(CheTripHistory.class, ControlCompoundField.CTH_FACILITY, ControlCompoundField.CTH_COMPLEX, ControlCompoundField.CTH_OPERATOR);
        // CheTripHistorySegment is global.
        scoper.registerCriteria(CheTripHistorySegment.class, null, null, null);
        scoper.registerCriteria(CraneInstruction.class, ControlCompoundField.CI_FACILITY, ControlCompoundField.CI_COMPLEX, ControlCompoundField.CI_OPERATOR);

        //RTG blocks.
        scoper.registerCriteria(RtgMove.class, ControlCompoundField.RTGMOVE_FACILITY, ControlCompoundField.RTGMOVE_COMPLEX, ControlCompoundField.RTGMOVE_OPERATOR);
        scoper.registerCriteria(CheSwap.class, ControlCompoundField.CSW_FACILITY, ControlCompoundField.CSW_COMPLEX, ControlCompoundField.CSW_OPERATOR);
        scoper.registerCriteria(BinClaim.class, ControlCompoundField.BCL_FACILITY, ControlCompoundField.BCL_COMPLEX, ControlCompoundField.BCL_OPERATOR);
        // Unlike the other entries, the facility field here comes from ControlField, while complex
        // and operator come from ControlCompoundField.
        scoper.registerCriteria(EciSqlQueryOverride.class, ControlField.ESQ_FACILITY, ControlCompoundField.ESQ_CPX, ControlCompoundField.ESQ_OPR);
        scoper.registerCriteria(LaneChangePlan.class, ControlCompoundField.LCP_FCY, ControlCompoundField.LCP_CPX, ControlCompoundField.LCP_OPR);

        // ItvMove is registered outside the grouped sections, with its own facility, complex and
        // operator fields.
        scoper.registerCriteria(ItvMove.class, ControlCompoundField.ITVMOVE_FCY, ControlCompoundField.ITVMOVE_CPX, ControlCompoundField.ITVMOVE_OPR);
    }

}
