package com.talbero.control.timelines.events;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.talbero.control.timelines.model.EcEventGlossaryInfo;
import com.talbero.framework.util.io.ResourceUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.springframework.core.io.Resource;

/**
 * A class that is used to read and build a structured event code information from a file.
 */
public class EcEventGlossaryInfoReader {

    /**
     * Sets the path of the file.
     * @param inPath
     * @throws IOException
     */
    public EcEventGlossaryInfoReader(String inPath) throws IOException{
        this._path = inPath;
        this._eventInfoList = new ArrayList<>();

    }

    /**
     * Returns a List of EcEventGlossaryInfo objects.
     * @return eventInfoList
     * @throws IOException
     */
    public List<EcEventGlossaryInfo> getEventInfoList() throws IOException{
        // The file is read on the first call only. An empty file leaves the list empty, so it is
        // read again on every call.
        if(_eventInfoList.isEmpty()) {
            buildListFromString();
        }
        // Callers get a read-only view of the cached list.
        return Collections.unmodifiableList(_eventInfoList);
    }

    /**
     * Builds a List of EcEventGlossaryInfo objects based on list of strings build from the file read.
     * @throws IOException
     */
    protected void buildListFromString() throws IOException{
        List<String> strings = getListFromStream();
        for (String string : strings){
             // Each line needs at least three comma-separated fields, or next() throws
             // NoSuchElementException. Fields after the third are ignored. Commas are not escaped,
             // so no field can contain one.
             final Iterator<String> stringIter = Splitter.on(DELIMITER).split(string).iterator();
            _eventInfoList.add(new EcEventGlossaryInfo(Strings.nullToEmpty(stringIter.next()),
                    Strings.nullToEmpty(stringIter.next()),
                    Strings.nullToEmpty(stringIter.next())));
        }
    }

    /**
     * Builds a List of strings based from the file read.
     * @return strings
     * @throws IOException
     */
    protected List<String> getListFromStream() throws IOException{
        List<String> strings = new ArrayList<String>();
        // Bytes are decoded with the platform default charset. Try-with-resources closes all three
        // streams even when reading fails.
        try(InputStream inputStream = getInputStream();
            InputStreamReader isReader = new InputStreamReader(inputStream);
            BufferedReader reader = new BufferedReader(isReader)){

            String line;
            while ((line = reader.readLine()) != null){
                strings.add(line);
            }
        }
        return strings;
    }

    /**
     * Loads the file from resources and reads it.
     * @return InputStream
     * @throws IOException
     */
    protected InputStream getInputStream() throws IOException{
        Resource resource = ResourceUtils.loadResource(_path);
        return resource.getInputStream();
    }

    private final String _path;
    private final List<EcEventGlossaryInfo> _eventInfoList;
    private static final String DELIMITER = ",";
}
