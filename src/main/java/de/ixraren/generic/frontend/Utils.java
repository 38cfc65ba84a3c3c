/*
 * Two static helpers for screens: a vertical divider line between RecyclerView rows, and a
 * conversion from dp to whole pixels using the screen density.
 */
package de.ixraren.generic.frontend;

import android.content.Context;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Small helpers of the app's screens.
 */
public class Utils {

    public static void addDividerLineToRecyclerView(RecyclerView recyclerView, Context context) {
        recyclerView.addItemDecoration(new DividerItemDecoration(context,
                DividerItemDecoration.VERTICAL));
    }

    public static int dpToPixel(int dp, Context context) {
        // Multiplies by the display density and rounds to the nearest pixel. For example, 10 dp at
        // density 1.5 gives 15 px, and 3 dp gives 4.5, which rounds to 5.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
