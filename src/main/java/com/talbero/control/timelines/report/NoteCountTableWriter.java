/*
 * Builds a table that counts, for each note type at INFO level or higher, how many notes of that
 * type occur in each story type. addColumns first tallies every story from the StoryManager, then
 * adds a number column only for story types with at least one story, labelled with that story
 * count. addData then writes one row per note type found, ordered by level, message and ordinal.
 * addData depends on the bags and column list filled in addColumns, so addColumns must run first.
 */
package com.talbero.control.timelines.report;

import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;
import com.talbero.control.timelines.control.TimelineController;
import com.talbero.control.timelines.story.IMoveStory;
import com.talbero.control.timelines.story.NoteType;
import com.talbero.control.timelines.story.StoryManager;
import com.talbero.control.timelines.story.StoryType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

import org.apache.log4j.Level;

public class NoteCountTableWriter
    extends AbstractGoogleTableWriter
{
    private final TimelineController _controller;

    /**
     * Every StoryType gets an empty bag up front, so lookups in doCounts and addData never return
     * null.
     */
    private final Map<StoryType, Multiset<NoteType>> _bags;
    /**
     * Holds the story types that got a column, in EnumMap key order, so data cells line up with
     * the headers.
     */
    private final List<StoryType> _columns;
    private final Multiset<StoryType> _storyCount;

    public NoteCountTableWriter(TimelineController inController)
    {
        _controller = inController;
        _columns = new ArrayList<>();
        _bags = new EnumMap<>(StoryType.class);
        for (StoryType t : StoryType.values()) {
            _bags.put(t, HashMultiset.create());
        }
        _storyCount = HashMultiset.create();
    }

    @Override
    protected void addColumns()
    {
        // Counts and columns accumulate into the fields, so this should run only once per writer.
        doCounts();

        addStringColumn("level");
        addStringColumn("type");
        addStringColumn("message");

        for (StoryType t : _bags.keySet()) {
            int count = _storyCount.count(t);
            if (count > 0) {
                _columns.add(t);
                addNumberColumn(t.pretty() + "<BR>(out of " + count + ")");
            }
        }
    }

    private void doCounts()
    {
        StoryManager storyManager = _controller.getInstance(StoryManager.class);
        for (IMoveStory s : storyManager.getAllStories()) {
            StoryType storyType = s.getStoryType();
            Multiset<NoteType> bag = _bags.get(storyType);
            _storyCount.add(storyType);

            // Note types whose default level is below INFO are left out of the counts.
            s.getNoteTypes().stream()
                    .filter( n -> n.getDefaultLevel().isGreaterOrEqual( Level.INFO ) )
                    .forEach( bag::add );
        }
    }

    @Override
    protected void addData()
    {
        // construct a comparator that compares first by level (highest first), then by message, then by ordinal
        Set<NoteType> rows = new TreeSet<>(Comparator
                .comparingInt((NoteType n1) -> n1.getDefaultLevel().toInt() ).reversed()
                .thenComparing( (Function<NoteType, String>) NoteType::getDefaultMessage )
                .thenComparingInt( NoteType::ordinal ) );

        // Only note types counted at least once appear as rows, since elementSet holds elements
        // with a nonzero count.
        for (Multiset<NoteType> mSet : _bags.values()) {
            rows.addAll(mSet.elementSet());
        }

        for (NoteType n : rows)
        {
            rowStart();
            addStringCell(n.getDefaultLevel().toString());
            linkToNotePage(n);
            addStringCell(n.getDefaultMessage());

            for (StoryType s : _columns) {
                // A story type whose bag lacks this note type gets a count of 0.
                addNumberCellInt(_bags.get(s).count(n));
            }

            rowEnd();
        }
    }

    /**
     * Writes the note type cell as a link to the page of that note type.
     */
    protected void linkToNotePage(NoteType inNoteType)
    {
        // written directly rather than via addStringCell(...) so the a-href markup is kept as is
        _stringBuilder.append('\'');
        _stringBuilder.append("<a href=\"notes/");
        _stringBuilder.append(inNoteType.name());
        _stringBuilder.append(".html\">");
        _stringBuilder.append(inNoteType.name());
        _stringBuilder.append("</a>'");
        nextCell();
    }
}
