package com.talbero.control.portal.optimization.ycbalancer.html2;

import com.talbero.control.rise.visualization2.TreeMapWriter2;
import com.talbero.optimization.rise.objective.Objective;
import com.talbero.optimization.rise.objective.ObjectiveScore;

/**
 * Makes a copy of {@link TreeMapWriter2} that is capable of having 2 instances loaded
 * into one HTML - good for baseline vs recommended comparisons
 */
public class NamedTreeMapWriter2 extends TreeMapWriter2 {

    final protected String _name;

    public NamedTreeMapWriter2(Objective inObjective, ObjectiveScore inScore, String inName) {
        super(inObjective, inScore);
        _name = inName;
    }

    /**
     * This is the name of the HTML <div> tag on the page
     */
    protected String getTemplateKey() {
        // The key must differ per instance so two treemaps can share one HTML page. For example,
        // getSimpleName() "NamedTreeMapWriter2" and name "baseline" give
        // "$NamedTreeMapWriter2-baseline". getClass() is the runtime class, so a subclass gets its
        // own prefix.
        return '$' + this.getClass().getSimpleName() + '-' + _name;
    }
}
