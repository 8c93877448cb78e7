package com.mivalia.jinghao.w3.ui.me;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivalia.jinghao.w3.AppTest;
import com.mivalia.jinghao.w3.MainActivity;
import com.mivalia.jinghao.w3.R;

import java.io.IOException;
import java.io.InputStream;

/** Opens the Me tab's screens as the user does; finds list rows and the page a help screen loaded. */
abstract class MeTabTest extends AppTest {

    protected <T extends Activity> T openFromMeTab(int rowId) {
        agree();
        MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class).putExtra("flag", 3));
        click(main, rowId);
        return next(main);
    }

    protected View row(Activity activity, int listId, int position) {
        RecyclerView list = activity.findViewById(listId);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("no row " + position, holder);
        return holder.itemView;
    }

    protected int rows(Activity activity, int listId) {
        return ((RecyclerView) activity.findViewById(listId)).getAdapter().getItemCount();
    }

    /** The page the help screen loaded, after checking that its file is in the assets. */
    protected String page(Activity helpIntro) throws IOException {
        String url = shadowOf((WebView) helpIntro.findViewById(R.id.wv_intro)).getLastLoadedUrl();
        assertNotNull("no page loaded", url);
        String path = url.replace("file:///android_asset/", "").replaceAll("#.*", "");
        try (InputStream in = app.getAssets().open(path)) {
            assertNotNull(in);
        }
        return url;
    }
}
