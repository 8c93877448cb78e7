/*
 * Shared base for the Me tab screens. openFromMeTab starts MainActivity with flag 3, clicks a row
 * by view id and returns the activity that click started. row and rows read the RecyclerView lists
 * on those screens.
 */
package com.mivalia.jinghao.w3.ui.me;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.mivalia.jinghao.w3.AppTest;
import com.mivalia.jinghao.w3.MainActivity;

/** Opens the Me tab's screens as the user does; finds list rows. */
abstract class MeTabTest extends AppTest {

    protected <T extends Activity> T openFromMeTab(int rowId) {
        agree();
        MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class).putExtra("flag", 3));
        click(main, rowId);
        return next(main);
    }

    protected View row(Activity activity, int listId, int position) {
        RecyclerView list = activity.findViewById(listId);
        // The list is measured and laid out at a fixed 1080 by 1920 so its view holders get bound.
        // Without that, findViewHolderForAdapterPosition can return null and the assertion below
        // fails.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("no row " + position, holder);
        return holder.itemView;
    }

    protected int rows(Activity activity, int listId) {
        // Counts adapter items, including rows that are not laid out or visible.
        return ((RecyclerView) activity.findViewById(listId)).getAdapter().getItemCount();
    }
}
