/*
 * Holds the matches of a find-references search for one symbol, together with the query that
 * produced them. Matches are stored by the AbstractTextSearchResult superclass. The label combines
 * the live match count with the symbol. Editor and file match adapters, image and tooltip are all
 * null.
 */
package com.fenvetra.eclipse.source.actions;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.text.AbstractTextSearchResult;
import org.eclipse.search.ui.text.IEditorMatchAdapter;
import org.eclipse.search.ui.text.IFileMatchAdapter;

public class FindReferencesSearchResult extends AbstractTextSearchResult {
    private final ISearchQuery fSearchQuery;
    private String fSymbol;

    public FindReferencesSearchResult(ISearchQuery searchQuery, String symbol) {
        super();
        this.fSearchQuery = searchQuery;
        this.fSymbol = symbol;

    }

    @Override
    public IEditorMatchAdapter getEditorMatchAdapter() {
        return null;
    }

    @Override
    public IFileMatchAdapter getFileMatchAdapter() {
        return null;
    }

    @Override
    public ImageDescriptor getImageDescriptor() {
        return null;
    }

    @Override
    public String getLabel() {
        // The count is read at call time, so it grows as matches are added. For example, 3 matches
        // for symbol f read "3 references for f".
        return getMatchCount() + " references for " + fSymbol;
    }

    @Override
    public ISearchQuery getQuery() {
        return fSearchQuery;
    }

    @Override
    public String getTooltip() {
        return null;
    }

}
