package com.talbero.argo.business.api.questionnaire;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/** Stand-in for the host platform's questionnaire question: only what this module calls. */
public class Question {
    private final String _id;
    private final String _type;
    private final String _title;
    private final String _description;
    private final boolean _usesImage;
    private final List<String> _choices;
    private final List<String> _columns;
    private final List<String> _rows;

    /** A question with its id, type, texts and answer grid. */
    public Question(@NotNull final String inId, @NotNull final String inType, @NotNull final String inTitle, @NotNull final String inDescription,
                    final boolean inUsesImage, @NotNull final List<String> inChoices, @NotNull final List<String> inColumns, @NotNull final List<String> inRows) {
        _id = inId;
        _type = inType;
        _title = inTitle;
        _description = inDescription;
        _usesImage = inUsesImage;
        _choices = inChoices;
        _columns = inColumns;
        _rows = inRows;
    }

    /** The question's id. */
    @NotNull
    public String getId() {
        return _id;
    }

    /** The question's type. */
    @NotNull
    public String getType() {
        return _type;
    }

    /** The rows of the question's answer grid. */
    @NotNull
    public List<String> getRows() {
        return _rows;
    }
}
