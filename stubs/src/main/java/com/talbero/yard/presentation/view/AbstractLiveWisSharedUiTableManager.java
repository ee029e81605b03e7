package com.talbero.yard.presentation.view;

/** Stand-in for the host platform's AbstractLiveWisSharedUiTableManager: only what this module calls. */
public abstract class AbstractLiveWisSharedUiTableManager {
}
