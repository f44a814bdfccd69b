package com.fenvetra.eclipse.source.preferences;

/**
 * Keys into the SourceRefactor plugin preference store.
 */
public class PreferenceConstants 
{
    /** the pattern key used to persist/restore all custom patterns to/from the user prefs */
    public static final String PATTERN_KEY = "patternList";

    /**
     * Holds tab-separated ids of contributed pattern problems the user disabled.
     */
    public static final String DISABLED_CONTRIBUTED_PATTERN_PROBLEMS =
        "disabledList";
}
