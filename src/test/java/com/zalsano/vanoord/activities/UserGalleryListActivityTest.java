/*
 * Runs the media gallery as a logged-in user in one scenario. The album list must show an existing
 * album, and a new album is created through the menu's dialog. A photo is uploaded into it from
 * its grid, opened in the pager, and deleted by long press and the delete action. After each step
 * both the backend's store and the grid's count are checked.
 */
package com.zalsano.vanoord.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsano.vanoord.AppStart;
import com.zalsano.vanoord.R;
import com.zalsano.vanoord.TestPhotos;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import backend.GalleryHandlers;

/** Iris's media gallery from its home button: an album created, a photo uploaded, shown and deleted. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserGalleryListActivityTest {
    private AppStart app;

    @After
    public void stopBackend() {
        app.stop();
    }

    @Test
    public void albumIsCreatedAndAPhotoUploadedShownAndDeleted() throws Exception {
        app = AppStart.withBackend();
        MainActivity home = app.toHomeLoggedIn("iris@example.com", "iris-pass");
        UserGalleryListActivity gallery = (UserGalleryListActivity) AppStart.openHomeButton(home, "Gallery");
        ListView albums = (ListView) gallery.findViewById(R.id.list_view);
        assertNotNull(child(albums, "Expo day one"));

        shadowOf(gallery).clickMenuItem(R.id.action_new_album);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        AppStart.findFirst(dialog.getWindow().getDecorView(), EditText.class).setText("Harbour day");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.settle();
        List<JSONObject> created = app.backend.getStore().find(GalleryHandlers.ALBUMS, "title", "Harbour day");
        assertEquals(1, created.size());
        // The new album's id ties the images looked up later to this album.
        int albumId = created.get(0).getInt("id");

        itemClick(albums, child(albums, "Harbour day"));
        UserAlbumActivity album = AppStart.openNext(UserAlbumActivity.class);
        GridView grid = (GridView) album.findViewById(R.id.user_album_grid);
        assertEquals(1, grid.getCount());
        // The new album's grid has one cell, and clicking it starts the photo pick. Afterwards the
        // count is 2 and position 0 holds the photo, as the pager click below shows.
        itemClick(grid, childAt(grid, 0));
        TestPhotos.pickFromGalleryInDialog(album);
        List<JSONObject> images = app.backend.getStore().find(GalleryHandlers.IMAGES, "albumId", albumId);
        assertEquals(1, images.size());
        assertEquals(2, grid.getCount());

        itemClick(grid, childAt(grid, 0));
        UserGalleryPagerActivity pager = AppStart.openNext(UserGalleryPagerActivity.class);
        assertEquals(1, ((ViewPager) pager.findViewById(R.id.gallery_pager)).getAdapter().getCount());

        // The long-click listener is called directly to select the first cell. The delete action
        // then asks for confirmation, which is accepted with the positive button.
        grid.getOnItemLongClickListener().onItemLongClick(grid, childAt(grid, 0), 0, 0);
        shadowOf(album).clickMenuItem(R.id.action_delete_images);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.settle();
        assertTrue(app.backend.getStore().find(GalleryHandlers.IMAGES, "albumId", albumId).isEmpty());
        assertEquals(1, grid.getCount());
    }

    private static View childAt(AbsListView list, int position) {
        // The list is measured and laid out at 1080 by 20000 pixels on each call, so that its rows
        // exist as child views; getChildAt returns null past the last one.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list.getChildAt(position);
    }

    private static View child(ListView list, String title) {
        // Ends at the first null child, so null means no row has the title; each step lays the
        // list out again through childAt.
        for (int i = 0; childAt(list, i) != null; i++) {
            if (title.contentEquals(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static void itemClick(AbsListView list, View item) {
        // Position and id come from the list itself, as a real tap would pass them to the item
        // click listener.
        int position = list.getPositionForView(item);
        list.performItemClick(item, position, list.getItemIdAtPosition(position));
        AppStart.settle();
    }
}
