/*
 * Builds the fixed set of job-step model contexts used in simulation, each pairing a context id,
 * an instruction type name, a control-action predicate and an ordered list of job-step states.
 * Predicates for the first four contexts are looked up from SystemProvidedJobStepConfiguration
 * beans by job type. Each is wrapped so that an action must pass the DISPATCH, KEEP and PARK
 * command check and then the bean's saved filter. The filter is evaluated against a small value
 * source built from the action's move, answering move kind, CHE kind and move purpose.
 */
package com.talbero.control.simulation.automation.model;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.control.business.agv.IAgvJobStepModelContextBuilder;
import com.talbero.control.portal.jsm.SystemProvidedJobStepConfiguration;
import com.talbero.control.portal.optimization.agv.model.AhtControlCommandTypeControlActionPredicate;
import com.talbero.control.portal.optimization.agv.model.AhtJobStepModelContext;
import com.talbero.control.portal.optimization.agv.model.AhtJobStepType;
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtJobStepModelContext;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlCommandType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtJobStepType;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.ValueSource;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.context.UserContextUtils;
import com.talbero.framework.portal.query.PredicateIntf;
import com.talbero.framework.query.business.SavedPredicate;
import com.talbero.framework.util.BeanFactoryUtil;
import com.talbero.inventory.MovesField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SimAhtJobStepModelContextBuilder implements IAgvJobStepModelContextBuilder, Serializable {

	@Override
	public Collection<IAhtJobStepModelContext> buildRegisteredJobStepModelContexts(@NotNull IAhtModel inAhtModel) {

		Collection<IAhtJobStepModelContext> result = new ArrayList<>();
		CheJobStepStateEnum[] vslLoadSteps = new CheJobStepStateEnum[] {
				CheJobStepStateEnum.IDLE,
				CheJobStepStateEnum.TOROWTOCOLLECTCNTR,
				CheJobStepStateEnum.ATROWTOCOLLECTCNTR,
				CheJobStepStateEnum.TOSHIPTODROPCNTR,
				CheJobStepStateEnum.ATSHIPTODROPCNTR
		};
		AhtJobStepModelContext vslLoad = new AhtJobStepModelContext("AGV_VSL_LOAD",
				CheInstructionTypeEnum.AGV_ROW_RECEIVE.getName(),
				resolvePredicate(CheInstructionTypeEnum.AGV_ROW_RECEIVE),
				convertJobSteps(vslLoadSteps));
		result.add(vslLoad);

		CheJobStepStateEnum[] vslDischargeSteps = new CheJobStepStateEnum[] {
				CheJobStepStateEnum.IDLE,
				CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR,
				CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR,
				CheJobStepStateEnum.TOROWTODROPCNTR,
				CheJobStepStateEnum.ATROWTODROPCNTR
		};
		AhtJobStepModelContext vslDischarge = new AhtJobStepModelContext("AGV_VSL_DSCH",
				CheInstructionTypeEnum.AGV_VSL_RECEIVE.getName(),
				resolvePredicate(CheInstructionTypeEnum.AGV_VSL_RECEIVE),
				convertJobSteps(vslDischargeSteps));
		result.add(vslDischarge);

		CheJobStepStateEnum[] interBlockSteps = new CheJobStepStateEnum[] {
				CheJobStepStateEnum.IDLE,
				CheJobStepStateEnum.TOROWTOCOLLECTCNTR,
				CheJobStepStateEnum.ATROWTOCOLLECTCNTR,
				CheJobStepStateEnum.TOROWTODROPCNTR,
				CheJobStepStateEnum.ATROWTODROPCNTR
		};
		// Shares the AGV_ROW_RECEIVE instruction type and predicate with AGV_VSL_LOAD, so the two
		// contexts differ only in their step lists.
		AhtJobStepModelContext interBlock = new AhtJobStepModelContext("AGV_IB_MOVE",
				CheInstructionTypeEnum.AGV_ROW_RECEIVE.getName(),
				resolvePredicate(CheInstructionTypeEnum.AGV_ROW_RECEIVE),
				convertJobSteps(interBlockSteps));
		result.add(interBlock);

		CheJobStepStateEnum[] parkingSteps = new CheJobStepStateEnum[] {
				CheJobStepStateEnum.IDLE,
				CheJobStepStateEnum.REPOSITIONING
		};
		AhtJobStepModelContext parking = new AhtJobStepModelContext("AGV_REPOSITION",
				CheInstructionTypeEnum.AGV_REPOSITION.getName(),
				resolvePredicate(CheInstructionTypeEnum.AGV_REPOSITION),
				convertJobSteps(parkingSteps));
		result.add(parking);

		CheJobStepStateEnum[] cancelSteps = new CheJobStepStateEnum[]{CheJobStepStateEnum.IDLE};
		// Cancel reuses the AGV_REPOSITION instruction name but matches only CANCEL commands. Its
		// predicate is built directly, so it is never null.
		AhtJobStepModelContext cancel = new AhtJobStepModelContext("AGV_CANCEL",
				CheInstructionTypeEnum.AGV_REPOSITION.getName(),
				new AhtControlCommandTypeControlActionPredicate(Arrays.asList(ControlCommandType.CANCEL)),
				convertJobSteps(cancelSteps));
		result.add(cancel);
		return result;
	}

	@Nullable
	private SimAhtControlActionPredicate resolvePredicate(CheInstructionTypeEnum inJobStepModel) {
		String[] beanNames = BeanFactoryUtil.beanNamesIncludingAncestors(
				PortalApplicationContext.getBeanFactory(),
				SystemProvidedJobStepConfiguration.class);
		for (String bean : beanNames) {
			SystemProvidedJobStepConfiguration jsc =
					(SystemProvidedJobStepConfiguration) PortalApplicationContext.getBean(bean);
			if (inJobStepModel.equals(jsc.getJobType()) &&
					jsc.getFilterPredicate() != null) {
				return new SimAhtControlActionPredicate(new SavedPredicate(jsc.getFilterPredicate().getFilter()));
			}
		}
		return null;
	}

	/**
	 * Keeps the step order of the input array, mapping each state to a job-step type by its name.
	 */
	private List<IAhtJobStepType> convertJobSteps(CheJobStepStateEnum[] inSteps) {
		List<IAhtJobStepType> result = new ArrayList<>();
		for (CheJobStepStateEnum step : inSteps) {
			result.add(new AhtJobStepType(step.getName()));
		}
		return result;
	}

	private static class SimAhtControlActionPredicate extends AhtControlCommandTypeControlActionPredicate {
		private SavedPredicate _predicate;

		private SimAhtControlActionPredicate(@NotNull SavedPredicate inSavedPredicate) {
			super(Arrays.asList(ControlCommandType.DISPATCH, ControlCommandType.KEEP, ControlCommandType.PARK));
			_predicate = inSavedPredicate;
		}

		@Override
		public boolean apply(@NotNull IAhtControlAction inAction) {
			if (! super.apply(inAction)) {
				return false;
			}

			ValueSource agvMoveValueSource = new ValueSource() {
				@Override
				public Object getFieldValue(MetafieldId inMetafieldId) {
					// Only three metafields are answered; every other field reads as null in the
					// filter.
					if (MovesField.WI_MOVE_KIND.equals(inMetafieldId)) {
						return inAction.getMove().getMoveKind().asEnum();
					}
					if (ArgoField.CHE_KIND_ENUM.equals(inMetafieldId)) {
						return CheKindEnum.AGV;
					}
					if (ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM.equals(inMetafieldId)) {
						// An instruction type whose name key is exactly "Dispatch" maps to
						// ITV_RECEIVE; any other, including a different casing, maps to
						// ITV_REPOSITION.
						if (! "Dispatch".equals(inAction.getMove().getInstructionType().getNameKey())) {
							return WaMovePurposeEnum.ITV_REPOSITION;
						}
						return WaMovePurposeEnum.ITV_RECEIVE;
					}
					return null;
				}
			};

			// The executable predicate is rebuilt on each call, with the system user context and
			// no parameters.
			PredicateIntf filterCriteria = _predicate
					.getExecutablePredicate(SYSTEM_USER_CONTEXT, Collections.emptyMap());
			return filterCriteria.isSatisfiedBy(agvMoveValueSource);
		}
	}

	/**
	 * Resolved once when the class loads; being static, it is not part of the serialized state.
	 */
	private static final UserContext SYSTEM_USER_CONTEXT = UserContextUtils.getSystemUserContext();
}
