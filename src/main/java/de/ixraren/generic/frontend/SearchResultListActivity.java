package de.ixraren.generic.frontend;

import android.os.Bundle;
import android.text.Html;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.weltevan.opacclient.apis.OpacApi;
import de.weltevan.opacclient.objects.SearchRequestResult;
import de.weltevan.opacclient.objects.SearchResult;
import de.ixraren.rohling.R;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * The results of a search in the selected account's library: "query" (from queryToBundle) or
 * "volumeQuery" (from mapToBundle).
 */
public class SearchResultListActivity extends OpacActivity {

    private Disposable search;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OpacApi api = app.getNewApi(app.getLibrary());
        Bundle query = getIntent().getBundleExtra("query");
        Bundle volumeQuery = getIntent().getBundleExtra("volumeQuery");
        search = Single.fromCallable(() -> query != null
                        ? api.search(de.weltevan.opacclient.OpacClient.bundleToQuery(query))
                        : api.volumeSearch(de.weltevan.opacclient.OpacClient.bundleToMap(
                                volumeQuery)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showResults, this::showError);
    }

    private void showResults(SearchRequestResult result) {
        List<CharSequence> rows = new ArrayList<>();
        for (SearchResult searchResult : result.getResults()) {
            rows.add(Html.fromHtml(searchResult.getInnerhtml()));
        }
        ((ListView) findViewById(R.id.list)).setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1, rows));
        ((TextView) findViewById(R.id.message)).setText(rows.isEmpty()
                ? getString(R.string.no_results) : getResources().getQuantityString(
                R.plurals.result_number, result.getTotal_result_count(),
                result.getTotal_result_count()));
    }

    private void showError(Throwable error) {
        ((TextView) findViewById(R.id.message)).setText(error.getMessage());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (search != null) {
            search.dispose();
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_search_result_list;
    }
}
