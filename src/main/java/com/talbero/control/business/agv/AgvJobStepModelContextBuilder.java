/*
 * Builds the AGV job step model contexts for an AHT model from the stored job step configurations
 * of every instruction type flagged as AGV. Each configuration's filter predicate and the
 * configuration itself are keyed by job type and shared by the dispatch builder (run once for each
 * move kind) and the parking builder. Those builders apply the predicates to a placeholder control
 * action, order the matching job types by the model's drive stages, and concatenate the job steps
 * each matching configuration's extension provider reports. A fixed cancel context is then added
 * without using the configurations. Each builder logs its own failures rather than rethrowing
 * them, and a context equal to one already collected is not added again.
 */
package com.talbero.control.business.agv;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.control.business.model.JobStepConfiguration;
import com.talbero.control.portal.jsm.IJobStepProvider;
import com.talbero.control.portal.optimization.agv.model.AhtControlAction;
import com.talbero.control.portal.optimization.agv.model.AhtControlCommandTypeControlActionPredicate;
import com.talbero.control.portal.optimization.agv.model.AhtInstructionType;
import com.talbero.control.portal.optimization.agv.model.AhtJobStepModelContext;
import com.talbero.control.portal.optimization.agv.model.AhtJobStepType;
import com.talbero.control.portal.optimization.agv.model.AhtWorker;
import com.talbero.control.portal.optimization.agv.model.DBBackedAhtControlActionPredicate;
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtJobStepModelContext;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtMove;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlCommandType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtControlActionType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtDriveStage;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtJobStepType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IMoveKind;
import com.talbero.extension.invocation.dynamiccode.IExtensionClassProvider;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizViolation;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class AgvJobStepModelContextBuilder implements IAgvJobStepModelContextBuilder {

	/**
	 * Contexts are appended in builder order: dispatch first, then reposition for parking, then
	 * cancel; a builder that fails or finds nothing simply contributes no entry.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Collection<IAhtJobStepModelContext> buildRegisteredJobStepModelContexts(@NotNull IAhtModel inAgvModel) {

		Collection<IAhtJobStepModelContext> result = new ArrayList<>();

		// Collect the AGV instruction types
		List<CheInstructionTypeEnum> relevantInstructionTypes = new ArrayList<>();
		// The enum list is returned untyped, so each item is cast, and only those reporting
		// isAgvInstructionType are kept for the configuration query.
		for (Object item : CheInstructionTypeEnum.getEnumList()) {
			if (((CheInstructionTypeEnum) item).isAgvInstructionType()) {
				relevantInstructionTypes.add(((CheInstructionTypeEnum) item));
			}
		}

		// Load the registered JSM configurations
		List<JobStepConfiguration> jsmConfigurations = JobStepConfiguration.findJobStepConfigurationsByJobType(ContextHelper.getThreadUserContext(), relevantInstructionTypes);

		// Build the predicate map
		Map<CheInstructionTypeEnum, DBBackedAhtControlActionPredicate> predicates = new HashMap<>();
		Map<CheInstructionTypeEnum, JobStepConfiguration> configurations = new HashMap<>();

		// Both maps are filled from the same row, so every key in the predicate map also has a
		// configuration; if two rows share a job type, the later row replaces both entries
		// together.
		for (JobStepConfiguration jsm : jsmConfigurations) {
			predicates.put(jsm.getJscJobType(), new DBBackedAhtControlActionPredicate(jsm.getJscFilterPredicate()));
			configurations.put(jsm.getJscJobType(), jsm);
		}

		// Build the XPS hard-coded models
		createDispatchJobStepModel(inAgvModel, result, predicates, configurations);
		createParkingJobStepModel(inAgvModel, result, predicates, configurations);
		createCancelJobStepModel(inAgvModel, result);

		return result;

	}


	/**
	 * Adds a context named AGV_CANCEL, keyed by the AGV_REPOSITION instruction type name, whose
	 * predicate matches CANCEL commands and whose sequence is the single step IDLE; it is added
	 * only when the model offers some control action type with the CANCEL command type.
	 */
	private static void createCancelJobStepModel(IAhtModel inAgvModel, Collection<IAhtJobStepModelContext> inContexts) {

		try {
			IAhtControlActionType type = null;
			for (IAhtControlActionType item : inAgvModel.getAgvControlActionTypes()) {
				if (ControlCommandType.CANCEL.equals(AhtControlAction.getControlCommandType(item))) {
					type = item;
					break;
				}
			}
			if (type != null) {
				IAhtJobStepModelContext jsmModelContext = new AhtJobStepModelContext("AGV_CANCEL",
						CheInstructionTypeEnum.AGV_REPOSITION.getName(),
						(new AhtControlCommandTypeControlActionPredicate(Arrays.asList(ControlCommandType.CANCEL))),
						Arrays.<IAhtJobStepType>asList(
								new AhtJobStepType("IDLE")));
				if (!inContexts.contains(jsmModelContext)) {
					inContexts.add(jsmModelContext);
					logTrace("Generated AGV job step model context: " + jsmModelContext.getGkey().toString());

				}
			}
		} catch (Exception exc) {
			LOGGER.error("Couldn't build the Agv job step model context: " + exc);
		}

	}


	/**
	 * A single placeholder move and worker are reused for all move kinds; the move kind is
	 * overwritten on each pass before the control action is built from it.
	 */
	private static void createDispatchJobStepModel(IAhtModel inAgvModel, Collection<IAhtJobStepModelContext> inContexts,
	                                               Map<CheInstructionTypeEnum, DBBackedAhtControlActionPredicate> inConfiguredPredicates,
	                                               Map<CheInstructionTypeEnum, JobStepConfiguration> inConfiguredJSModels) {

		// Create a dummy dispatch control action ...
		AhtMove unitMove = createDefaultUnitMove();
		AhtWorker worker = createDefaultWorker();

		IAhtControlActionType type = null;
		// This lookup sits outside the try block, so a failure while reading the model's control
		// action types reaches the caller instead of being logged here.
		for (IAhtControlActionType item : inAgvModel.getAgvControlActionTypes()) {
			if (ControlCommandType.DISPATCH.equals(AhtControlAction.getControlCommandType(item))) {
				type = item;
				break;
			}
		}

		try {
			for (IMoveKind kind : inAgvModel.getMoveKinds()) {
				unitMove.setMoveKind(kind);
				// With no DISPATCH type the first move kind throws and no dispatch context is
				// built; with no move kinds nothing is thrown.
				if (type == null) {
					throw new IllegalArgumentException("No feasible AGV control action could be created for move kind["
							+ kind.getNameKey() + "]");
				}
				IAhtControlAction action = new AhtControlAction(worker, unitMove, type);
				// Find the AgvJobStepModel that matches the control action
				String name = resolveJobStepModelContextNameFromMoveKind(kind.getNameKey());
				if (name == null) {
					throw new IllegalArgumentException("Couldn't resolve the Agv job step model context inJSModelName for the move kind: " + kind.getNameKey());
				}
				IAhtJobStepModelContext jsmModelContext = generateAgvJobStepModelContext(inAgvModel,
						name, action, inConfiguredPredicates, inConfiguredJSModels);
				if (!inContexts.contains(jsmModelContext)) {
					inContexts.add(jsmModelContext);
					logTrace("Generated AGV job step model context: " + jsmModelContext.getGkey().toString());
				}

			}

		} catch (Exception exc) {
			// An exception stops the loop, so later move kinds get no context while those already
			// added stay in the result.
			LOGGER.error("Couldn't build the Agv job step model context: " + exc);
		}

	}


	private static void createParkingJobStepModel( IAhtModel inAgvModel, Collection<IAhtJobStepModelContext> inContexts,
			Map<CheInstructionTypeEnum, DBBackedAhtControlActionPredicate> inConfiguredPredicates,
			Map<CheInstructionTypeEnum, JobStepConfiguration> inConfiguredJSModels ) {

		// create a dummy default move
		AhtMove parkingMove = createDefaultParkingMove(inAgvModel);
		// A model without parking types yields no reposition context and logs nothing.
		if (parkingMove == null) {
			return;
		}
		AhtWorker worker = createDefaultWorker();

		// Find a feasible control action
		IAhtControlActionType type = null;
		try {
			// Build the parking control action
			for (IAhtControlActionType item : inAgvModel.getAgvControlActionTypes()) {
				if (ControlCommandType.PARK.equals(AhtControlAction.getControlCommandType(item))) {
					type = item;
					break;
				}
			}
			if (type == null) {
				throw new IllegalArgumentException("No feasible AGV controlAction could be created for Agv parking type[" +
						parkingMove.getInstructionType().getNameKey() + "]");
			}

			IAhtControlAction action = new AhtControlAction(worker, parkingMove, type);

			// Build the JSM
			String name = "AGV_REPOSITION";
			IAhtJobStepModelContext jsmModelContext = generateAgvJobStepModelContext(inAgvModel, name, action,
					inConfiguredPredicates, inConfiguredJSModels);
			if (!inContexts.contains(jsmModelContext)) {
				inContexts.add(jsmModelContext);
				logTrace("Generated AGV job step model context: " + jsmModelContext.getGkey().toString());
			}

		} catch (Exception exc) {
			LOGGER.error("Couldn't build the Agv job step model context: " + exc);
		}

	}


	/**
	 * Example: if type A's predicate matches at drive stage Fetch with steps [X, Y], and type B's
	 * matches at Put with [Z], and the model lists Fetch before Put, the result has sequence X, Y,
	 * Z and carries A's name and predicate.
	 */
	@SuppressWarnings("unchecked")
	private static IAhtJobStepModelContext generateAgvJobStepModelContext(IAhtModel inAgvModel, String inJSModelName, IAhtControlAction inRefControlAction,
	                                                                      Map<CheInstructionTypeEnum, DBBackedAhtControlActionPredicate> inConfiguredPredicates,
	                                                                      Map<CheInstructionTypeEnum, JobStepConfiguration> inConfiguredJSModels
	) throws IllegalArgumentException {

		// Fetch the extension provider
		IExtensionClassProvider extensionClassProvider = (IExtensionClassProvider) PortalApplicationContext.getBean("extensionClassProvider");

		// Loop over the control action predicates
		Map<IAhtDriveStage, CheInstructionTypeEnum> matchingModels = new HashMap<>();
		// Matches are keyed by drive stage, so when two job types match at the same stage only the
		// one iterated last survives, and hash map order decides which.
		for (Map.Entry<CheInstructionTypeEnum, DBBackedAhtControlActionPredicate> entry : inConfiguredPredicates.entrySet()) {
			if (entry.getValue().apply(inRefControlAction)) {
				matchingModels.put(entry.getValue().getDriveStage(), entry.getKey());
			}
		}
		List<IAhtJobStepType> sequence = new ArrayList<>();
		CheInstructionTypeEnum firstModel = null;
		// The model's drive stage order sets both the order of the concatenated steps and which
		// matching type becomes the context key.
		for (IAhtDriveStage stage : inAgvModel.getAgvDriveStages()) {
			CheInstructionTypeEnum model = matchingModels.get(stage);
			if (model != null) {
				if (firstModel == null) {
					firstModel = model;
				}
				// Fetch the configured job step configuration
				JobStepConfiguration jsm = inConfiguredJSModels.get(model);
				Object extensionInstance = null;

				try {
					extensionInstance = extensionClassProvider.getExtensionClassInstance(jsm.getJscJobStepProvider());
				} catch (BizViolation exc) {
					// The lookup failure is rethrown unchecked so the calling builder's catch logs
					// it and drops this context.
					throw new IllegalArgumentException("Couldn't build the Agv job step model context for [" + inJSModelName + "]: " + exc);
				}

				// An instance that is not an IJobStepProvider adds no steps, yet its type can
				// still be the first model and key the context.
				if (extensionInstance instanceof IJobStepProvider) {
					IJobStepProvider provider = (IJobStepProvider) extensionInstance;

					// Resolve the che job steps into an AhtJobStepType sequence
					List<CheJobStepStateEnum> steps = provider.getJobSteps();
					for (CheJobStepStateEnum step : steps) {
						// Every provider step must be registered by name in the model's job step
						// types; a single unknown step aborts the whole context.
						IAhtJobStepType type = (IAhtJobStepType) inAgvModel.getJobStepTypes().findByNameKey(step.getName());
						if (type != null) {
							sequence.add(type);
						} else {
							throw new IllegalArgumentException("The che job step type[" + step
									+ "] is not registered in the provided AGV model configuration");
						}
					}

				}
			}
		}

		// Get the CheInstructionType
		if (firstModel != null) {
			// firstModel is null only when no predicate matched the reference action at any of the
			// model's drive stages.
			return new AhtJobStepModelContext(inJSModelName,
					firstModel.getName(), inConfiguredPredicates.get(firstModel), sequence
			);
		} else {
			throw new IllegalArgumentException("Couldn't resolve the Agv job step model context key for the parking type "
					+inRefControlAction.getMove().getInstructionType().getNameKey());
		}

	}

	/**
	 * Returns the JobStepModelContext name from the specified IMoveKind nameKey constant.
	 */
	private static String resolveJobStepModelContextNameFromMoveKind(String inMoveKindName) {

		// Resolve the kind field name for the provided move kind
		String mkFieldName = resolveMoveKindFieldName(inMoveKindName);
		// An unknown move kind key yields null, which the dispatch builder turns into an
		// exception.
		if (mkFieldName != null) {
			// Loop over JSM names
			for (Field f : IAhtJobStepModelContext.class.getDeclaredFields()) {
				try {
					String name = f.getName();
					if (mkFieldName.equals(name)) {
						// Fields declared on an interface are static constants, so the value is
						// read with a null receiver.
						return (String) f.get(null);
					}
				} catch (IllegalAccessException e) {
					return null;
				}
			}
		}

		return null;

	}

	/**
	 * Reverse lookup returning the name of the first IMoveKind field, in reflection order, whose
	 * static value equals the given key, or null when none does or a field cannot be read.
	 */
	private static String resolveMoveKindFieldName(String inMoveKindName) {

		for (Field f : IMoveKind.class.getDeclaredFields()) {
			try {
				String value = (String) f.get(null);
				if (inMoveKindName.equals(value)) {
					return f.getName();
				}

			} catch (IllegalAccessException e) {
				return null;
			}
		}
		return null;

	}


	/**
	 * Uses the parking type stored at the collection's base index; null when the model has no
	 * parking types.
	 */
	private static AhtMove createDefaultParkingMove(IAhtModel inModel) {

		return (!inModel.getParkingTypes().isEmpty()
				? new AhtMove("defaultParkingMove", "defaultParkingMove",
				inModel.getParkingTypes().getByIndex(inModel.getParkingTypes().getBaseIndex()))
				: null);

	}

	private static AhtMove createDefaultUnitMove() {

		// The Dispatch instruction type is fixed here, and the dispatch builder sets the move kind
		// afterwards.
		return new AhtMove("defaultUnitMove", "defaultUnitMove", new AhtInstructionType("Dispatch"));

	}

	private static AhtWorker createDefaultWorker() {

		return new AhtWorker("defaultAGV", "defaultAGV");
	}

	private static void logTrace(String inMessage) {

		// Messages go out only when trace logging is on for this class's logger.
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace(inMessage);
		}

	}


	private final static Logger LOGGER = Logger.getLogger(AgvJobStepModelContextBuilder.class);

}
