package com.zalsano.vanoord.activities;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.zalsano.vanoord.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J11: the auctions list; an auction's image opens the exhibitor that holds it. */
@RunWith(RobolectricTestRunner.class)
public class AuctionsListActivityTest {
    private StandInData data;

    @Before
    public void sync() {
        data = StandInData.synced();
    }

    @After
    public void stopBackend() {
        data.stop();
    }

    @Test
    public void listDetailsAndOwningExhibitor() {
        AuctionsListActivity auctions = StandInData.open(AuctionsListActivity.class, new Intent().putExtra("title", "Auctions"));
        ListView list = (ListView) auctions.findViewById(R.id.list_view);
        assertTrue(StandInData.titles(list).toString(), StandInData.titles(list).containsAll(asList("Dredger model", "Signed helmet")));

        StandInData.clickRow(list, R.id.title, "Dredger model");
        AuctionDetails details = StandInData.openNext(auctions, AuctionDetails.class);
        details.findViewById(R.id.image).performClick();
        ExhibitorDetailsActivity exhibitor = StandInData.openNext(details, ExhibitorDetailsActivity.class);

        assertEquals(201, exhibitor.getIntent().getIntExtra("id", 0));
        assertTrue(StandInData.texts(exhibitor.getWindow().getDecorView()).contains("DredgeCo"));
    }
}
