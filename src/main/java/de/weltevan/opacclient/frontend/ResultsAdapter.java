package de.weltevan.opacclient.frontend;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import de.weltevan.opacclient.objects.SearchResult;
import de.ixraren.rohling.R;

/**
 * Fills a search result row (listitem_searchresult).
 */
public class ResultsAdapter {

    /**
     * The result's HTML text and its media type.
     */
    public static void bindSearchResultToView(SearchResult result, View itemView,
                                              Context context) {
        ((TextView) itemView.findViewById(R.id.tvResult)).setText(
                Html.fromHtml(result.getInnerhtml()));
        ((TextView) itemView.findViewById(R.id.tvMediaType)).setText(result.getType() == null
                ? "" : context.getResources().getStringArray(R.array.media_types)[result
                .getType().ordinal()]);
    }
}
