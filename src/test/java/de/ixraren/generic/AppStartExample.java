/*
 * Opens the library list as on a first start and answers "no" to the dialog that appears. It then
 * prints the action bar title and the text of every list row to standard output. It makes no
 * assertions.
 */
package de.ixraren.generic;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.ixraren.generic.metaSearch.frontend.chooseLibraryList.ChooseLibraryListActivity;
import de.ixraren.rohling.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app from its launcher, as a first start, and prints what the screen shows. Not part
 * of the test run; see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartExample {

    @Test
    public void start() {
        ChooseLibraryListActivity screen = Robolectric.buildActivity(
                ChooseLibraryListActivity.class).setup().get();
        // Lets the first-start dialog appear before it is fetched from ShadowAlertDialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog question = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("Dialog: " + shadowOf(question).getTitle() + " -> Nein");
        // The negative button answers "no", as the printed "Nein" shows.
        question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        System.out.println("Title: " + screen.getSupportActionBar().getTitle());
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        // Measure and layout create the view holders; without them
        // findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            System.out.println("  " + ((TextView) list.findViewHolderForAdapterPosition(i)
                    .itemView).getText());
        }
    }
}
