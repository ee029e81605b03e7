/*
 * Fills the model's move categories with eight fixed names and then gives every move in the model
 * the first of them, "Default". beforeProcess keeps the model's category and move collections, and
 * doRun works on those. Categories must be created before they are assigned, because the
 * assignment reads the category at index 0.
 */
package com.talbero.control.portal.optimization.asc.reader;

import com.google.common.collect.Iterables;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.snapshot.move.BasicAscMoveCategory;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMoveCategory;
import com.talbero.framework.util.BizViolation;

import org.apache.log4j.Logger;

public class AscMoveCategoryComponent extends AbstractAscModelReaderComponent
{

  //
  // ------------------------ Entry Cover
  //
  /** {@inheritDoc} */
  @Override
  protected void beforeProcess(final IAscModelReaderContext inContext) {
    super.beforeProcess(inContext);
    // These are the model's own collections, so categories added here go straight into the model.
    _categories = inContext.getModel().getMoveCategories();
    _moves = inContext.getModel().getMoves();
  }

  //
  // ------------------------ Processing
  //
  /** {@inheritDoc} */
  @Override
  protected void doRun(final IAscModelReaderContext inContext) throws BizViolation {
    // Order matters: on an empty category set, Iterables.get(_categories, 0) in assignCategories
    // would throw IndexOutOfBoundsException.
    createCategories();
    assignCategories();
  }

  //
  // ------------------------ Internal Fill
  //
  protected void createCategories() {
    // "Default" is added first on purpose, because assignCategories takes index 0 as the category
    // for every move.
    _categories.add(new BasicAscMoveCategory("Default"));
    _categories.add(new BasicAscMoveCategory("Load"));
    _categories.add(new BasicAscMoveCategory("Preposition"));
    _categories.add(new BasicAscMoveCategory("Receival"));
    _categories.add(new BasicAscMoveCategory("Delivery"));
    _categories.add(new BasicAscMoveCategory("Housekeeping"));
    _categories.add(new BasicAscMoveCategory("Rehandle"));
    _categories.add(new BasicAscMoveCategory("Yard"));
  }

  //
  // ------------------------ Assign Moves
  //
  protected void assignCategories() {
    // every move gets the first ("Default") category
    final IAscMoveCategory category = Iterables.get(_categories, 0);
    for(final IAscMove m : _moves) {
      m.getMutator().setMoveCategory(category);
      // Guarded so the message string is built only when debug logging is on, which matters when
      // there are many moves.
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("move " + m.getNameKey() + ", setting category " + category);
      }
    }
  }

  //
  // ---------------------------------------- Standard Implementation
  //
  @Override
  protected Logger getLogger() { return LOGGER; }

  //
  // ---------------------------------------- Internal Data
  //
  protected IndexSet<IAscMoveCategory> _categories;
  protected IndexSet<IAscMove> _moves;


  //
  // ---------------------------------------- Logging
  //
  private static final Logger LOGGER = Logger.getLogger(AscMoveCategoryComponent.class);

}
