/*
 * Logs Iris in, opens My content from its home button and checks the list against the backend's
 * favourites store, both before and after the only row's remove button is clicked. Rows are read
 * through titles, which measures and lays the list out first, because a ListView creates no row
 * views until it has been laid out.
 */
package com.zalsano.vanoord.activities;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsano.vanoord.AppStart;
import com.zalsano.vanoord.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import backend.PersonalHandlers;

/** Iris's "my content" from its home button: her items are listed, removing one reaches the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MyContentActivityTest {
    private AppStart app;

    @After
    public void stopBackend() {
        app.stop();
    }

    @Test
    public void listsTheUsersItemsAndRemovesOne() {
        app = AppStart.withBackend();
        MainActivity home = app.toHomeLoggedIn("iris@example.com", "iris-pass");
        MyContentActivity myContent = (MyContentActivity) AppStart.openHomeButton(home, "My content");
        ListView list = (ListView) myContent.findViewById(R.id.items_container);
        assertEquals("[Whitepaper on land reclamation]", titles(list).toString());

        list.getChildAt(0).findViewById(R.id.btn_remove).performClick();
        // Settling lets the removal request reach the backend and the list refresh before either
        // is checked.
        AppStart.settle();
        // 1601 is Iris's user id. Her favourites record must hold an empty myContent array rather
        // than none, since optJSONArray would give null and toString would then throw.
        assertEquals("[]", app.backend.getStore().get(PersonalHandlers.FAVORITES, 1601).optJSONArray("myContent").toString());
        assertEquals("[]", titles(list).toString());
    }

    private static List<String> titles(ListView list) {
        // A height of 20000 pixels is tall enough for every row to get a child view; a short list
        // would only create the rows that fit, and titles would miss the rest.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each child is one row, and R.id.title inside it holds the title shown.
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }
}
