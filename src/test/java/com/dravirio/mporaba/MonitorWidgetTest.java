/*
 * Robolectric tests of the home-screen widget. MonitorWidget.buildUpdate's RemoteViews are applied
 * to a plain FrameLayout and the six text slots are read back. Before each read, rows are stored
 * through the content provider, and widget_vsebina is either written directly or chosen through
 * the Preferences screen's multi-select dialog.
 */
package com.dravirio.mporaba;

import static com.dravirio.mporaba.MporabaTest.store;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MonitorWidgetTest {
    /**
     * Read in this order, so every list the tests compare is name then value for the first, second
     * and third line.
     */
    private static final int[] SLOTS = {R.id.widget_first_description, R.id.widget_first_value,
            R.id.widget_second_description, R.id.widget_second_value, R.id.widget_third_description, R.id.widget_third_value};

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

    /** The six texts of the widget as the home screen shows them. */
    private List<String> widget() {
        // apply inflates the RemoteViews into real views so their texts can be read. A fresh
        // MonitorWidget on each call means each read reflects the current preferences and rows.
        View view = new MonitorWidget().buildUpdate(context).apply(context, new FrameLayout(context));
        List<String> texts = new ArrayList<String>();
        for (int id : SLOTS)
            texts.add(((TextView) view.findViewById(id)).getText().toString());
        return texts;
    }

    @Test
    public void showsInstructionsFirstRowsOrTheSelectionInItsOrder() {
        // With no preference set, the first slot holds the setup hint and the other five are
        // empty.
        assertEquals(Arrays.asList("Pred prvo uporabo je potrebno v nastavitvah določiti 3 podatke za prikaz.", "", "", "", "", ""), widget());
        preferences.edit().putString("widget_vsebina", "#ALL#").commit();
        // With #ALL# but no stored rows, the widget asks for a refresh instead.
        assertEquals("Pred prvo uporabo je potrebno osvežiti podatke.", widget().get(0));

        store("Moneta", false, null, null, "3,50");
        store("Poraba", false, null, null, "12,40");
        store("Minute", true, "min", "1000", "245");
        store("SMS/MMS", true, "sporočil", "1000", "37");
        // #ALL# shows the first three stored rows, and the prepaid Minute row reads used/available
        // unit.
        assertEquals(Arrays.asList("Moneta", "3,50 €", "Poraba", "12,40 €", "Minute", "245/1000 min"), widget());

        preferences.edit().putString("widget_vsebina", "4,1").commit();
        // Ids "4,1" pick the fourth and first stored rows in that order, leaving the third line
        // empty.
        assertEquals(Arrays.asList("SMS/MMS", "37/1000 sporočil", "Moneta", "3,50 €", "", ""), widget());
    }

    @Test
    public void rowsChosenInPreferencesFillTheWidgetInTheOrderChosen() {
        store("Moneta", false, null, null, "3,50");
        store("Poraba", false, null, null, "12,40");
        store("Minute", true, "min", "1000", "245");
        Preferences screen = Robolectric.buildActivity(Preferences.class).setup().get();
        ListView list = screen.getListView();
        // Opens the multi-select dialog, which exists only after the main looper has run.
        shadowOf(list).performItemClick(2);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Checking Minute (id 3) before Moneta (id 1) is what makes the stored value "3,1" rather
        // than "1,3".
        shadowOf(dialog).clickOnItem(2);
        shadowOf(dialog).clickOnItem(0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("3,1", preferences.getString("widget_vsebina", null));
        assertEquals(Arrays.asList("Minute", "245/1000 min", "Moneta", "3,50 €", "", ""), widget());
    }
}
