/*
 * Drives SelectServer and SelectLocationActivity through their list adapters. Rows are built
 * straight from the adapter and each item's server index is read back, so filters can be compared
 * as index lists. The stored "last_connnected" preference picks the starting type. Location
 * toggles are saved to a "locations" string on pause, and that string then narrows later server
 * lists and the enabled flags the main activity applies.
 */
package com.cyvatia.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** SelectServer and SelectLocationActivity. */
public class ServerListsTest extends AppTest {

    private static ListView list(Activity activity) {
        return (ListView) activity.findViewById(android.R.id.list);
    }

    /**
     * Reads the Server index of every adapter item in order, giving a list such as [1, 8, 9] that
     * is compared as a string.
     */
    private static int[] indexes(SelectServer activity) {
        ListAdapter adapter = list(activity).getAdapter();
        int[] indexes = new int[adapter.getCount()];
        for (int i = 0; i < indexes.length; i++) {
            indexes[i] = ((Server) adapter.getItem(i)).getIndex();
        }
        return indexes;
    }

    /**
     * Builds a new row with no recycled view, so the row reflects the adapter's current data
     * rather than a view already on screen.
     */
    private static View row(Activity activity, int position) {
        return list(activity).getAdapter().getView(position, null, list(activity));
    }

    private SelectServer selectServer() {
        return Robolectric.buildActivity(SelectServer.class).setup().get();
    }

    @Test
    public void serversAreFilteredByTypeAndRegion() {
        // Value 1 starts on the PPTP type with servers 1, 8 and 9. Choosing type item 0 gives 0
        // and 2 through 6, and region item 1 then narrows that to 10 and 12 with the EU flag.
        prefs.edit().putInt("last_connnected", 1).commit();
        SelectServer activity = selectServer();
        assertEquals("PPTP (Encrypted)", text(activity, R.id.type));
        assertEquals("[1, 8, 9]", java.util.Arrays.toString(indexes(activity)));

        activity.findViewById(R.id.choose_type_button).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("[0, 2, 3, 4, 5, 6]", java.util.Arrays.toString(indexes(activity)));

        activity.findViewById(R.id.choose_region_button).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("[10, 12]", java.util.Arrays.toString(indexes(activity)));
        assertEquals(R.drawable.eu_flag, imageOf(activity.findViewById(R.id.region)));
    }

    @Test
    public void longPressShowsDetailsAndTapReturnsTheServer() {
        prefs.edit().putInt("last_connnected", 1).commit();
        SelectServer activity = selectServer();
        // A long press on position 2 (server 9) shows its details. Tapping position 1 finishes
        // with RESULT_OK and returns server 8 with its address.
        activity.onItemLongClick(list(activity), row(activity, 2), 2, 2);
        assertEquals("PPTP(Encrypted)", text(shownDialog().findViewById(R.id.vpn_type)));
        assertEquals("Dallas", text(shownDialog().findViewById(R.id.location).findViewById(R.id.name)));

        list(activity).performItemClick(row(activity, 1), 1, 1);
        assertTrue(activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(8, result.getIntExtra("server_index", -1));
        assertEquals("east.vpnservice.example", result.getStringExtra(SelectServer.EXTRA_SERVER_ADDRESS));
    }

    @Test
    public void locationsShowTheirStateAndToggle() {
        prefs.edit().putInt("last_connnected", 0).commit();
        ActivityController<SelectLocationActivity> controller = Robolectric
                .buildActivity(SelectLocationActivity.class).setup();
        SelectLocationActivity activity = controller.get();
        assertEquals(9, list(activity).getAdapter().getCount());
        // The first location is bold (one StyleSpan) and checked, while the second has no bold
        // span.
        View first = row(activity, 0);
        assertEquals(1, boldSpans(first));
        assertEquals(0, boldSpans(row(activity, 1)));
        assertEquals(R.drawable.btn_check_on, checkOf(first));

        View dallas = row(activity, 1);
        // Tapping Dallas unchecks it both in the view passed in and in a newly built row, which
        // shows the adapter's data changed and not just the view.
        list(activity).performItemClick(dallas, 1, 1);
        assertEquals(R.drawable.btn_check_off, checkOf(dallas));
        assertEquals(R.drawable.btn_check_off, checkOf(row(activity, 1)));

        activity.onItemLongClick(list(activity), dallas, 1, 1);
        assertEquals("Dallas", text(shownDialog().findViewById(R.id.location).findViewById(R.id.name)));

        // Pausing saves one character per location, so "101111111" marks the second location,
        // Dallas, as off. A new type-0 server list then lacks server 5, which the first test's
        // type-0 list held.
        controller.pause();
        assertEquals("101111111", prefs.getString("locations", null));
        prefs.edit().putInt("last_connnected", 0).commit();
        assertEquals("[0, 2, 3, 4, 6]", java.util.Arrays.toString(indexes(selectServer())));
    }

    @Test
    public void cyvaTiaHonoursTheSavedLocations() {
        agreedWithAccount("pp1234", "secret");
        // "011111111" disables the first location. Launching the main activity applies it to the
        // shared Server.Location list.
        prefs.edit().putString("locations", "011111111").commit();
        launch();
        assertFalse(Server.Location.getLocationList().get(0).getEnabled());
        assertTrue(Server.Location.getLocationList().get(1).getEnabled());
    }

    /**
     * Counts the StyleSpans on a row's name to tell whether that row is shown in bold.
     */
    private static int boldSpans(View row) {
        CharSequence name = ((TextView) row.findViewById(R.id.name)).getText();
        return ((Spanned) name).getSpans(0, name.length(), StyleSpan.class).length;
    }

    private static int checkOf(View row) {
        return imageOf(row.findViewById(R.id.check));
    }
}
