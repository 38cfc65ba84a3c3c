/*
 * Shows the selected account's loans and reservations. onCreateView inflates the layout and wires
 * the edit button. When the account has a name, it hides the button and fetches the account data
 * through the library's API on an io thread. The result comes back on the main thread to show,
 * which fills the list and sets the warning text; a failure puts the error's message in the same
 * text view. The subscription is kept in load so that onDestroyView can dispose it and no callback
 * reaches a destroyed view.
 */
package de.ixraren.generic.frontend;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.weltevan.opacclient.OpacClient;
import de.weltevan.opacclient.objects.Account;
import de.weltevan.opacclient.objects.AccountData;
import de.weltevan.opacclient.objects.LentItem;
import de.weltevan.opacclient.objects.ReservedItem;
import de.ixraren.rohling.R;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * The account section: the selected account's loans and reservations from its library, or the
 * library's error message; an account without card number offers its editor.
 */
public class AccountFragment extends Fragment {

    /**
     * The pending account fetch. It stays null when onCreateView returns early for a nameless
     * account.
     */
    private Disposable load;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        View view = inflater.inflate(R.layout.fragment_account, container, false);
        OpacClient app = (OpacClient) requireActivity().getApplication();
        Account account = app.getAccount();
        TextView message = view.findViewById(R.id.message);
        View edit = view.findViewById(R.id.btEdit);
        // The listener is set before the name check, so the button works in the nameless case. The
        // cast needs the host to be this package's OpacActivity, and false tells the editor the
        // account is not a new one.
        edit.setOnClickListener(v -> ((OpacActivity) requireActivity())
                .startAccountEditActivityFor(account.getId(), false));
        // A null or empty name means the library is not queried: the message explains this and the
        // edit button stays visible.
        if (account.getName() == null || account.getName().isEmpty()) {
            message.setText(R.string.account_no_name);
            return view;
        }
        // From here on, an account with a name needs no editor on this screen.
        edit.setVisibility(View.GONE);
        // fromCallable runs the blocking account call on an io thread. observeOn hands the data or
        // the error back to the main thread, where views may be changed.
        load = Single.fromCallable(() -> app.getNewApi(app.getLibrary()).account(account))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(data -> show(view, data), e -> message.setText(e.getMessage()));
        return view;
    }

    /**
     * Builds one text row per item: all loans first, then all reservations, all in one simple
     * list.
     */
    private void show(View view, AccountData data) {
        List<String> rows = new ArrayList<>();
        // Each loan row gets title, author and the deadline turned into text; a reservation row
        // has no date.
        for (LentItem item : data.getLent()) {
            rows.add(getString(R.string.account_lent, item.getTitle(), item.getAuthor(),
                    String.valueOf(item.getDeadline())));
        }
        for (ReservedItem item : data.getReservations()) {
            rows.add(getString(R.string.account_reserved, item.getTitle(), item.getAuthor()));
        }
        ((ListView) view.findViewById(R.id.list)).setAdapter(new ArrayAdapter<>(
                requireContext(), android.R.layout.simple_list_item_1, rows));
        ((TextView) view.findViewById(R.id.message)).setText(data.getWarning());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Disposing drops a fetch still running, so show or the error handler never runs against
        // the destroyed view.
        if (load != null) {
            load.dispose();
        }
    }
}
