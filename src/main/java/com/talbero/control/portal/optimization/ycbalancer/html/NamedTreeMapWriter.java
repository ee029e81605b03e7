package com.talbero.control.portal.optimization.ycbalancer.html;

import com.talbero.control.rise.visualization.TreeMapWriter;
import com.talbero.optimization.rise.objective.Objective;
import com.talbero.optimization.rise.objective.ObjectiveScore;

/**
 * A {@code NamedTreeMapWriter} uses a name to override the default template key identifier. This enables one to write
 * multiple treemaps to a single page.
 *
 * @see TreeMapWriter
 */
public class NamedTreeMapWriter extends TreeMapWriter {

  protected final String _name;

  public NamedTreeMapWriter(Objective inObjective, ObjectiveScore inScore, String inName) {
    super(inObjective, inScore);
    _name = inName;
  }

  @Override
  protected String getTemplateKey() {
    // Appending the name keeps each treemap's placeholders apart on one page. For example, a key
    // "K" becomes "K-baseline" and "K-recommended".
    return super.getTemplateKey() + '-' + _name;
  }

}
