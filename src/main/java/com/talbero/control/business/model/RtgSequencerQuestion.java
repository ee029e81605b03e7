/*
 * Extends Question with a group name, the name of the original question and a list of criteria
 * strings. Of the three constructors, the first always throws IllegalArgumentException after the
 * superclass has been built, so objects come only from the other two. One of those keeps a
 * criteria list the caller supplies. The other appends two criteria to a fresh list.
 */
package com.talbero.control.business.model;

import com.talbero.argo.business.api.questionnaire.Question;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class RtgSequencerQuestion extends Question
{

     private String _groupName;
     private String _originalQuestionName;
     /**
      * The initial ArrayList is kept only by the two-criteria constructor; the list-taking
      * constructor replaces it.
      */
     private List<String> _criteria = new ArrayList<>();

     public RtgSequencerQuestion(@NotNull String inId, @NotNull String inType, @NotNull String inTitle, @NotNull String inDescription, boolean inUsesImage, @NotNull List<String> inChoices, @NotNull List<String> inColumns, @NotNull List<String> inRows)
     {
          super( inId, inType, inTitle, inDescription, inUsesImage, inChoices, inColumns, inRows );
          _groupName = "";
          _originalQuestionName = "";
          _criteria = Collections.emptyList();
          // This throw always runs, so no caller ever receives an object from this constructor,
          // whatever the assignments above set.
          throw new IllegalArgumentException("Do not call this constructor of the RtgSequencerQuestion!");
     }

     public RtgSequencerQuestion( @NotNull String inId, @NotNull String inType, @NotNull String inTitle, @NotNull String inDescription, boolean inUsesImage, @NotNull List<String> inChoices, @NotNull List<String> inColumns, @NotNull List<String> inRows, @NotNull String inGroupName, @NotNull String inOriginalQuestionName, @NotNull List<String> inCriteria )
     {
          super( inId, inType, inTitle, inDescription, inUsesImage, inChoices, inColumns, inRows );
          _groupName = inGroupName;
          _originalQuestionName = inOriginalQuestionName;
          // The caller's list is stored by reference, so later changes to it show through
          // getCriteria.
          _criteria = inCriteria;
     }

     public RtgSequencerQuestion( @NotNull String inId, @NotNull String inType, @NotNull String inTitle, @NotNull String inDescription, boolean inUsesImage, @NotNull List<String> inChoices, @NotNull List<String> inColumns, @NotNull List<String> inRows, @NotNull String inGroupName, @NotNull String inOriginalQuestionName, @NotNull String inCriteria1, @NotNull String inCriteria2 )
     {
          super( inId, inType, inTitle, inDescription, inUsesImage, inChoices, inColumns, inRows );
          _groupName = inGroupName;
          _originalQuestionName = inOriginalQuestionName;
          // Criteria keep their argument order: inCriteria1 sits at index 0 and inCriteria2 at
          // index 1.
          _criteria.add( inCriteria1 );
          _criteria.add( inCriteria2 );
     }

     public String getGroupName()
     {
          return _groupName;
     }

     public String getOriginalQuestionName()
     {
          return _originalQuestionName;
     }

     /**
      * Returns the stored list itself, so changes made through the result change this question's
      * criteria.
      */
     public List<String> getCriteria()
     {
          return _criteria;
     }
}
