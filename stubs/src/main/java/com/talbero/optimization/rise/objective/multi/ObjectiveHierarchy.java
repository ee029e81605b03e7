package com.talbero.optimization.rise.objective.multi;

import com.talbero.optimization.rise.objective.measure.Measure;
import com.talbero.optimization.rise.objective.measure.Scaling;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the optimisation library's objective hierarchy: a tree of named nodes under a root, whose leaves are
 * scalings held in the parts. Each node's weight is its relative weight over the sum of its siblings'; a node's
 * cumulative weight is the product of the weights from the root down, and is the weight of a leaf's scaling in the
 * summed score. Only what this module calls.
 */
public class ObjectiveHierarchy implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Name of the root node. */
    private static final String ROOT_NAME = "objective";

    private final MultiValueObjectiveParts _parts;
    private final Node _root = new Node(ROOT_NAME, null);
    private final Map<String, Node> _nodesByName = new LinkedHashMap<>();
    private final List<Node> _nodes = new ArrayList<>();
    private boolean _modificationAllowed = true;

    /** A hierarchy whose leaves are added to the parts. */
    public ObjectiveHierarchy(final MultiValueObjectiveParts inParts) {
        _parts = inParts;
    }

    /** @return the root node (not counted among the nodes) */
    public Node getRootNode() {
        return _root;
    }

    /** @return the number of nodes created */
    public int getNodeCount() {
        return _nodes.size();
    }

    /** @return the nodes created, in the order created */
    public List<Node> getAllNodes() {
        return Collections.unmodifiableList(_nodes);
    }

    /** @return the (first) node of the name, the root's too; throws IllegalArgumentException when there is none */
    public Node getNode(final String inName) {
        final Node node = _nodesByName.get(inName);
        if (node != null) {
            return node;
        }
        if (ROOT_NAME.equals(inName)) {
            return _root;
        }
        throw new IllegalArgumentException("no objective node named " + inName);
    }

    /** @return a new group node of the name */
    public Node createNode(final String inName) {
        return register(new Node(inName, null));
    }

    /** @return a new leaf node for the scaling, named after its measure's key; its scaling is added to the parts */
    public Node createNode(final Scaling inScaling) {
        checkModificationAllowed();
        final Node node = new Node(inScaling.getMeasure().getKey().getName(), inScaling);
        node._scoreIndex = _parts.addScaling(inScaling);
        // a leaf weighs nothing until the weights are calculated with it in the tree
        _parts.setWeight(node._scoreIndex, 0.0);
        return register(node);
    }

    private Node register(final Node inNode) {
        checkModificationAllowed();
        // of nodes of one name, the first is found by name
        _nodesByName.putIfAbsent(inNode._name, inNode);
        _nodes.add(inNode);
        return inNode;
    }

    /** @return whether nodes may still be added, which ends when the weights are calculated */
    public boolean isModificationAllowed() {
        return _modificationAllowed;
    }

    private void checkModificationAllowed() {
        if (!_modificationAllowed) {
            throw new IllegalStateException("the objective hierarchy can no longer be modified");
        }
    }

    /** Calculates the weights of all nodes and sets the leaves' weights in the parts; ends modification. */
    public void calculateWeights() {
        _root._nodeWeight = 1.0;
        _root._cumulativeWeight = 1.0;
        for (Node node : _nodes) {
            node._nodeWeight = 0.0;
            node._cumulativeWeight = 0.0;
        }
        calculateChildWeights(_root);
        for (Node node : _nodes) {
            if (node.isScaling()) {
                _parts.setWeight(node._scoreIndex, node._cumulativeWeight);
            }
        }
        _modificationAllowed = false;
    }

    private static void calculateChildWeights(final Node inParent) {
        double sum = 0.0;
        for (Node child : inParent._children) {
            sum += child._relativeWeight;
        }
        for (Node child : inParent._children) {
            child._nodeWeight = sum > 0.0 ? child._relativeWeight / sum : 0.0;
            child._cumulativeWeight = inParent._cumulativeWeight * child._nodeWeight;
            calculateChildWeights(child);
        }
    }

    /** Stand-in for the optimisation library's node of an objective hierarchy: only what this module calls. */
    public static class Node implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String _name;
        private final Scaling _scaling;
        private final List<Node> _children = new ArrayList<>();
        private Node _parent;
        private String _displayString;
        private double _relativeWeight = 1.0;
        private double _nodeWeight;
        private double _cumulativeWeight;
        private int _scoreIndex = -1;

        Node(final String inName, final Scaling inScaling) {
            _name = inName;
            _scaling = inScaling;
        }

        /** @return the name */
        public String getName() {
            return _name;
        }

        /** @return the text shown for the node: the display string if set, else the name */
        public String getDisplayString() {
            return _displayString == null ? _name : _displayString;
        }

        /** Sets the text shown for the node; @return this node */
        public Node withDisplayString(final String inDisplayString) {
            _displayString = inDisplayString;
            return this;
        }

        /** Sets the weight relative to the siblings; @return this node */
        public Node withRelativeWeight(final double inRelativeWeight) {
            if (inRelativeWeight < 0.0) {
                throw new IllegalArgumentException("negative weight " + inRelativeWeight + " for " + _name);
            }
            _relativeWeight = inRelativeWeight;
            return this;
        }

        /** Sets the weight relative to the siblings. */
        public void setRelativeWeight(final double inRelativeWeight) {
            withRelativeWeight(inRelativeWeight);
        }

        /** @return the weight relative to the siblings (1 unless set) */
        public double getRelativeWeight() {
            return _relativeWeight;
        }

        /** @return the relative weight over the sum of the siblings' (after the weights are calculated) */
        public double getNodeWeight() {
            return _nodeWeight;
        }

        /** @return the same as getNodeWeight */
        public double getNormalizedWeight() {
            return _nodeWeight;
        }

        /** @return the product of the node weights from the root down to this node (after the weights are calculated) */
        public double getCumulativeWeight() {
            return _cumulativeWeight;
        }

        /** Adds the child, which must not have a parent yet. */
        public void addChild(final Node inChild) {
            if (_scaling != null) {
                throw new IllegalStateException("a scaling node has no children: " + _name);
            }
            if (inChild._parent != null) {
                throw new IllegalArgumentException(inChild._name + " already has parent " + inChild._parent._name);
            }
            inChild._parent = this;
            _children.add(inChild);
        }

        /** @return the children, in the order added */
        public List<Node> getChildren() {
            return Collections.unmodifiableList(_children);
        }

        /** @return the parent, or null for the root or a node not added */
        public Node getParent() {
            return _parent;
        }

        /** @return whether this is a leaf of a scaling */
        public boolean isScaling() {
            return _scaling != null;
        }

        /** @return the same as isScaling: whether this is a leaf of a scaling (of a measure) */
        public boolean isMeasure() {
            return isScaling();
        }

        /** @return the slot of the leaf's values in a score, or -1 for a group node */
        public int getScoreIndex() {
            return _scoreIndex;
        }

        /** @return the leaf's measure, or null for a group node */
        public Measure getMeasure() {
            return _scaling == null ? null : _scaling.getMeasure();
        }

        /** @return the leaf's scaling of a raw value, unweighted, or null for a group node */
        public Scaling getNormalizedScaling() {
            return _scaling;
        }

        /** @return the same as getNormalizedScaling */
        public Scaling getNormalization() {
            return _scaling;
        }

        /** @return the leaf's contribution to the summed score for a raw value: cumulative weight times scaled value */
        public Scaling getContributionScaling() {
            return _scaling == null ? null : new ContributionScaling(this);
        }

        /** @return the same as getContributionScaling */
        public Scaling getScaling() {
            return getContributionScaling();
        }

        @Override
        public String toString() {
            return "Node[" + _name + ", w=" + _relativeWeight + ']';
        }
    }

    /** The weighted scaling of a leaf. */
    private static final class ContributionScaling implements Scaling, Serializable {

        private static final long serialVersionUID = 1L;

        private final Node _node;

        ContributionScaling(final Node inNode) {
            _node = inNode;
        }

        @Override
        public Measure getMeasure() {
            return _node._scaling.getMeasure();
        }

        @Override
        public double applyAsDouble(final double inValue) {
            return _node._cumulativeWeight * _node._scaling.applyAsDouble(inValue);
        }

        @Override
        public String toString() {
            return _node._cumulativeWeight + " * " + _node._scaling;
        }
    }
}
