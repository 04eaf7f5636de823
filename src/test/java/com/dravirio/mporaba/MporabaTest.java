/*
 * End-to-end Robolectric tests of Mporaba, Setup and Preferences. Each test starts
 * monitor.MonitorServer, seeds preferences and stored rows, launches activities and drives them
 * through menu taps, dialogs and activity results. It then waits, idling the main looper, until
 * background refreshes reach the list and the content provider. The helpers read what the user
 * would see: the list as name=value strings, the count of visible spinners and the stored row
 * count. store is shared with the other test classes to seed rows.
 */
package com.dravirio.mporaba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dravirio.mporaba.fragments.MainData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class MporabaTest {
    /**
     * The six rows that a refresh for janez with geslo123 is expected to give, in list order and
     * as rows formats them.
     */
    static final List<String> JANEZ = Arrays.asList("Moneta=3,50 €", "Poraba=12,40 €", "Stanje=8,90 €",
            "Minute=245/1000 min", "SMS/MMS=37/1000 sporočil", "Prenos podatkov=512/2048 MB");

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

    @Before
    public void startMonitor() throws Exception {
        monitor.MonitorServer.start();
    }

    /**
     * Inserts through the content resolver, so rows take the provider's insert path and get ids 1,
     * 2, 3 in call order; the widget tests select rows by these ids.
     */
    static void store(String name, boolean prepaid, String unit, String available, String used) {
        ContentValues values = new ContentValues();
        values.put("displayName", name);
        values.put("prepaid", prepaid);
        values.put("unit", unit);
        values.put("available", available);
        values.put("used", used);
        RuntimeEnvironment.getApplication().getContentResolver().insert(QuotaItem.CONTENT_URI, values);
    }

    /**
     * Polls for up to 20 seconds, draining the main looper before each check so results posted by
     * background work reach the UI. A check still false at the deadline fails with "timed out".
     */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        // Idling before the first check lets work that is already posted count.
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The sleep lets background threads progress, because the paused main looper only runs
            // its tasks when idled.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Mporaba launch(String username, String password) {
        // commit rather than apply, so the credentials are written before the activity reads them.
        preferences.edit().putString("username", username).putString("password", password).commit();
        return Robolectric.buildActivity(Mporaba.class).setup().get();
    }

    /** The main list as the user reads it: "name=value" for each row. */
    private static List<String> rows(Mporaba activity) {
        // Reads the list of the MainData fragment found by its layout id.
        ListView list = ((MainData) activity.getSupportFragmentManager().findFragmentById(R.id.listFragment)).getListView();
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Asks the adapter for fresh rows instead of reading the ListView's children, so rows
            // that are not laid out still count.
            View row = adapter.getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.row_description)).getText() + "="
                    + ((TextView) row.findViewById(R.id.row_value)).getText());
        }
        return rows;
    }

    /**
     * Counts visible ProgressBars in the tree. isShown also needs every ancestor to be visible, so
     * a spinner inside a hidden container counts 0.
     */
    private static int spinners(View view) {
        if (view instanceof ProgressBar)
            return view.isShown() ? 1 : 0;
        int n = 0;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            n += spinners(((ViewGroup) view).getChildAt(i));
        return n;
    }

    /** Taps a menu item as the user does, through the window's options panel. */
    private static void tap(Activity activity, int id) {
        // performPanelIdentifierAction returns false when no menu item handles the id, which fails
        // the test here.
        assertTrue(activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0));
    }

    private static void refresh(Mporaba activity, int id) throws InterruptedException {
        tap(activity, id);
        // Exactly one spinner must be visible straight after the tap, before the looper runs; the
        // wait then ends when it is hidden.
        assertEquals(1, spinners(activity.getWindow().getDecorView()));
        waitUntil(() -> spinners(activity.getWindow().getDecorView()) == 0);
    }

    private static int storedRows() {
        // With a null projection and selection, every stored row is read; try-with-resources
        // closes the cursor.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(QuotaItem.CONTENT_URI, null, null, null, null)) {
            return c.getCount();
        }
    }

    private void network(boolean wifi, boolean mobile) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both networks are marked available, and whether each is connected comes from the flags.
        NetworkInfo wifiInfo = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, wifi);
        NetworkInfo mobileInfo = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_MOBILE, 0, true, mobile);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiInfo);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobileInfo);
        // The active network prefers Wi-Fi, then mobile, and is null when neither is connected.
        shadowOf(manager).setActiveNetworkInfo(wifi ? wifiInfo : mobile ? mobileInfo : null);
    }

    @Test
    public void firstRunOpensSetupThenShowsMainLayoutAndRefreshes() throws Exception {
        Mporaba mporaba = launch("", "");
        // With empty credentials, the activity is expected to open Setup for a result at once.
        Intent setupIntent = shadowOf(mporaba).getNextStartedActivityForResult().intent;
        assertEquals(Setup.class.getName(), setupIntent.getComponent().getClassName());

        Setup setup = Robolectric.buildActivity(Setup.class, setupIntent).setup().get();
        ((EditText) setup.findViewById(R.id.setup_username)).setText("janez");
        ((EditText) setup.findViewById(R.id.setup_password)).setText("geslo123");
        setup.findViewById(R.id.setup_btn_save).performClick();
        assertTrue(setup.isFinishing());
        assertEquals("janez", preferences.getString("username", ""));
        assertEquals("geslo123", preferences.getString("password", ""));
        // Besides the credentials, Setup stores the default connection mode.
        assertEquals("wifi_drugace_mobi", preferences.getString("nacin_povezave", ""));

        // Returning from Setup, even cancelled, is expected to start the first refresh, which
        // shows as six stored rows.
        shadowOf(mporaba).receiveResult(setupIntent, Activity.RESULT_CANCELED, null);
        waitUntil(() -> storedRows() == 6);
        assertEquals(JANEZ, rows(mporaba));
    }

    @Test
    public void setupSavedWithAnEmptyFieldOpensAgainOnNextLaunch() {
        Setup setup = Robolectric.buildActivity(Setup.class).setup().get();
        ((EditText) setup.findViewById(R.id.setup_username)).setText("janez");
        setup.findViewById(R.id.setup_btn_save).performClick();
        assertEquals("janez", preferences.getString("username", null));
        // An untouched password field is saved as an empty string, which sends the next launch
        // back to Setup.
        assertEquals("", preferences.getString("password", null));

        Mporaba mporaba = Robolectric.buildActivity(Mporaba.class).setup().get();
        assertEquals(Setup.class.getName(), shadowOf(mporaba).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void storedRowsAreShownWithoutRefresh() throws Exception {
        store("Moneta", false, null, null, "3,50");
        store("Minute", true, "min", "1000", "245");
        Mporaba mporaba = launch("janez", "geslo123");
        // Rows already in the provider fill the list with no menu tap; the wait covers the
        // background load.
        waitUntil(() -> rows(mporaba).size() == 2);
        assertEquals(Arrays.asList("Moneta=3,50 €", "Minute=245/1000 min"), rows(mporaba));
    }

    @Test
    public void refreshFillsTheListAndSavesThenUpdatesStoredRows() throws Exception {
        Mporaba mporaba = launch("janez", "geslo123");
        // Both menu_refresh here and refresh below are expected to start a refresh.
        refresh(mporaba, R.id.menu_refresh);
        assertEquals(JANEZ, rows(mporaba));
        assertEquals(6, storedRows());

        ContentValues changed = new ContentValues();
        changed.put("displayName", "Moneta");
        changed.put("prepaid", false);
        changed.put("used", "0,00");
        // Changes the stored Moneta row; the second refresh must overwrite it by name, keeping six
        // rows rather than adding six more.
        context.getContentResolver().update(QuotaItem.CONTENT_URI, changed, "displayName= ?", new String[] {"Moneta"});
        refresh(mporaba, R.id.refresh);
        assertEquals(6, storedRows());
        // A new activity shows only what is stored, so matching JANEZ proves the refresh rewrote
        // the changed row.
        Mporaba again = Robolectric.buildActivity(Mporaba.class).setup().get();
        waitUntil(() -> rows(again).size() == 6);
        assertEquals(JANEZ, rows(again));
    }

    @Test
    public void refreshOnStartFollowsTheConnectionMode() throws Exception {
        network(false, true);
        // Only Wi-Fi is allowed while only mobile is connected, so a refresh on start must show a
        // dialog and store nothing.
        preferences.edit().putBoolean("osvezi_ob_zagonu", true).putString("nacin_povezave", "samo_wifi").commit();
        Mporaba wifiOnly = launch("janez", "geslo123");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, storedRows());

        preferences.edit().putString("nacin_povezave", "samo_mobi").commit();
        Mporaba mobileOnly = launch("janez", "geslo123");
        waitUntil(() -> storedRows() == 6);
        assertEquals(JANEZ, rows(mobileOnly));

        network(true, false);
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With a null mobile NetworkInfo, Wi-Fi connected and samo_wifi, the refresh on start is
        // still expected to run.
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        preferences.edit().putString("nacin_povezave", "samo_wifi").commit();
        Mporaba noMobileRadio = launch("janez", "geslo123");
        waitUntil(() -> rows(noMobileRadio).size() == 6);
    }

    @Test
    public void unknownLoginKeepsTheListAndOpensThePrefilledDialog() throws Exception {
        store("Moneta", false, null, null, "3,50");
        // The password napacno is expected to be refused, so the refresh keeps the stored row and
        // opens the login dialog filled in.
        Mporaba mporaba = launch("janez", "napacno");
        waitUntil(() -> rows(mporaba).size() == 1);
        refresh(mporaba, R.id.menu_refresh);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(Arrays.asList("Moneta=3,50 €"), rows(mporaba));
        assertEquals("janez", ((EditText) dialog.findViewById(R.id.entry_username)).getText().toString());
        EditText password = dialog.findViewById(R.id.entry_password);
        assertEquals("napacno", password.getText().toString());

        password.setText("geslo123");
        // Saving the corrected password must close the dialog, store the password and refresh with
        // it.
        dialog.findViewById(R.id.save_dialog).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("geslo123", preferences.getString("password", ""));
        waitUntil(() -> storedRows() == 6);
        assertEquals(JANEZ, rows(mporaba));
    }

    @Test
    public void noConnectionDialogOpensWirelessSettingsAndQuits() throws Exception {
        network(false, false);
        Mporaba mporaba = launch("janez", "geslo123");
        tap(mporaba, R.id.menu_refresh);
        // With no active network, the tap shows the no-connection dialog instead of a spinner.
        assertEquals(0, spinners(mporaba.getWindow().getDecorView()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.dialog_no_connection_ok).performClick();
        Intent settings = shadowOf(mporaba).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, settings.getAction());
        // Once the settings screen returns, the dialog is expected to be dismissed.
        shadowOf(mporaba).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertFalse(dialog.isShowing());

        tap(mporaba, R.id.refresh);
        // The same Dialog object shows again, so the activity reuses one dialog instance.
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.dialog_no_connection_quit).performClick();
        assertTrue(mporaba.isFinishing());
    }

    @Test
    public void preferencesListStoredRowsForTheWidgetAndReturn() throws Exception {
        Mporaba mporaba = launch("janez", "geslo123");
        tap(mporaba, R.id.preferences);
        Intent intent = shadowOf(mporaba).getNextStartedActivityForResult().intent;
        assertEquals(Preferences.class.getName(), intent.getComponent().getClassName());
        Preferences preferencesScreen = Robolectric.buildActivity(Preferences.class, intent).setup().get();
        ListPreferenceMultiSelect vsebina = (ListPreferenceMultiSelect) preferencesScreen.findPreference("widget_vsebina");
        // With no stored rows, the multi-select offers a single placeholder entry.
        assertEquals(Arrays.asList("Ni kategorij, prosim osvežite"), Arrays.asList(vsebina.getEntries()));

        store("Moneta", false, null, null, "3,50");
        store("Poraba", false, null, null, "12,40");
        store("Minute", true, "min", "1000", "245");
        // Built again so the entries are read from the rows stored since.
        preferencesScreen = Robolectric.buildActivity(Preferences.class, intent).setup().get();
        vsebina = (ListPreferenceMultiSelect) preferencesScreen.findPreference("widget_vsebina");
        assertEquals(Arrays.asList("Moneta", "Poraba", "Minute"), Arrays.asList(vsebina.getEntries()));
        // Entry values are the row ids as strings, the ids that the widget preference stores.
        assertEquals(Arrays.asList("1", "2", "3"), Arrays.asList(vsebina.getEntryValues()));

        assertTrue(shadowOf(preferencesScreen).clickMenuItem(android.R.id.home));
        Intent up = shadowOf(preferencesScreen).getNextStartedActivity();
        assertEquals(Mporaba.class.getName(), up.getComponent().getClassName());
        // The up arrow returns to Mporaba with CLEAR_TOP, so activities above an existing Mporaba
        // are cleared instead of a second one being stacked.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        tap(mporaba, R.id.quit);
        assertTrue(mporaba.isFinishing());
    }
}
