/*
 * Builds move categories from the configured MoveCategoryPredicate list and puts each move in the
 * model into one of them. beforeProcess captures the model's category and move sets.
 * createCategories then fills the categories and a predicate map, and assignCategories uses that
 * map, so the two must run in this order.
 */
package com.talbero.control.business.asc.reader;

import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.BasicAscMoveCategory;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMoveCategory;
import com.talbero.control.portal.optimization.asc.snapshot.move.MoveCategoryPredicate;
import com.talbero.framework.util.BizViolation;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Model Component for creating the move categories used to evaluate candidate moves.
 */
public class AscMoveCategoryComponent extends AbstractAscModelReaderComponent {

	@Override
	protected void beforeProcess(IAscModelReaderContext inContext) {
		super.beforeProcess(inContext);

		// Categories are added straight into this model set.
		_categories = inContext.getModel().getMoveCategories();
		_moves = inContext.getModel().getMoves();
	}

	@Override
	protected void doRun(IAscModelReaderContext inContext) throws BizViolation {
		createCategories();
		assignCategories();
	}

	/**
	 * Create the move categories from the {@link MoveCategoryPredicate} contained in the model's configuration data.
	 */
	protected void createCategories() throws BizViolation {
		List<MoveCategoryPredicate> categoryDefinitions = getContext().getConfigProvider().getMoveCategoryDefinitions();

		// A null or empty list stops the run with a BizViolation; definitions that are merely
		// incomplete are only skipped.
		if (categoryDefinitions == null || categoryDefinitions.isEmpty()) {
			throw BizViolation.create(ControlPropertyKeys.ASC_SCHEDULER__NO_MOVE_CATEGORIES_CONFIGURED, null);
		}

		for (MoveCategoryPredicate moveCategory : categoryDefinitions) {
			String moveCategoryName = moveCategory.getName();
			CheInstructionTypeEnum instructionType = moveCategory.getInstructionType();
			// Every move category needs a non-empty name
			if (moveCategoryName == null || moveCategoryName.isEmpty()) {
				getLogger().warn("A move category was defined without a name. Excluding it.");
				continue;
			}
			// Every move category needs an instruction type.
			if (instructionType == null) {
				getLogger().warn("The move category " + moveCategoryName + " was defined with no instruction type. " +
						"Excluding it.");
				continue;
			}

			// The instruction type is stored on the category as an optional property under
			// "CHE_INSTRUCTION_TYPE_ENUM".
			IAscMoveCategory ascMoveCategory = new BasicAscMoveCategory(moveCategoryName);
			ascMoveCategory.setOptionalProperty("CHE_INSTRUCTION_TYPE_ENUM", instructionType);
			_categories.add(ascMoveCategory);

			// The linked map keeps configuration order, which decides which category wins when
			// predicates overlap.
			_categoryPredicates.put(ascMoveCategory, moveCategory);
		}
	}

	/**
	 * Assign the move categories to the moves in the model
	 */
	protected void assignCategories() {
		IAscModel model = getContext().getModel();

		// Each move gets the first category whose predicate matches; for example, if both A and B
		// match and A is listed first, the move goes to A. A move matching none keeps the category
		// it already had.
		for (IAscMove move : model.getMoves()) {
			for (Map.Entry<IAscMoveCategory, MoveCategoryPredicate> e : _categoryPredicates.entrySet()) {
				IAscMoveCategory category = e.getKey();
				MoveCategoryPredicate predicate = e.getValue();

				if (predicate.apply(move)) {
					move.getMutator().setMoveCategory(category);
					LOGGER.trace(move.getNameKey() + " assigned to category " + category.getNameKey());
					break;
				}
			}
		}
	}

	@Override
	protected Logger getLogger() {
		return LOGGER;
	}

	// Mapping between the move category and the criteria for moves that are in it.
	protected Map<IAscMoveCategory, MoveCategoryPredicate> _categoryPredicates = new LinkedHashMap<IAscMoveCategory, MoveCategoryPredicate>();
	/**
	 * The model's category set, captured in beforeProcess and filled by createCategories.
	 */
	protected IndexSet<IAscMoveCategory> _categories;
	protected IndexSet<IAscMove> _moves;

	private static final Logger LOGGER = Logger.getLogger(AscMoveCategoryComponent.class);
}
