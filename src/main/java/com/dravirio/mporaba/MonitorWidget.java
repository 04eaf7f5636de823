/*
 * Draws a home-screen widget with three description/value slots, filled from quota rows read
 * through a ContentResolver at QuotaItem.CONTENT_URI. The system update callback and a broadcast
 * carrying the custom REFRESH action both rebuild the whole view with buildUpdate and push it to
 * every instance of this provider by ComponentName. The widget_vsebina shared preference decides
 * what is shown. When it is unset or empty, a setup prompt appears. When it parses to no ids, the
 * first three rows in query order are shown. Otherwise the first three listed ids are looked up
 * one at a time.
 */
package com.dravirio.mporaba;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

public class MonitorWidget extends AppWidgetProvider{
    /**
     * A broadcast with this action makes onReceive rebuild and push the views at once, without
     * waiting for a system update.
     */
    public static final String REFRESH = "com.dravirio.mporaba.REFRESH_WIDGET";

    @Override
    public void onReceive(Context ctxt, Intent intent) {
        // Any other action goes to AppWidgetProvider, which dispatches standard widget broadcasts
        // to callbacks such as onUpdate.
        if (REFRESH.equals(intent.getAction())) {

            RemoteViews rv=buildUpdate(ctxt);

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctxt);
            ComponentName monitorWidget = new ComponentName(
                    ctxt,
                    MonitorWidget.class);

            appWidgetManager.updateAppWidget(monitorWidget, rv);
        } else {
            super.onReceive(ctxt, intent);
        }
    }

    @Override
    public void onUpdate(Context context,
                         AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        RemoteViews remoteViews = buildUpdate(context);
        ComponentName monitorWidget = new ComponentName(
                context,
                MonitorWidget.class);

        // appWidgetIds is ignored; updating by ComponentName sends the same views to all placed
        // instances of this widget.
        appWidgetManager.updateAppWidget(monitorWidget, remoteViews);
    }

    public RemoteViews buildUpdate(Context context) {
        Cursor c;
        RemoteViews remoteViews = new RemoteViews(
                        context.getPackageName(),
                        R.layout.widget);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // "ERR" is the default for a missing preference; a missing value and an empty string both
        // lead to the setup prompt in the final else branch.
        String v = prefs.getString("widget_vsebina", "ERR");
        if(!"ERR".equals(v) && !"".equals(v)) {
                // An empty id array chooses the fallback that lists stored rows in query order
                // instead of looking up chosen ids.
                String[] ids=ListPreferenceMultiSelect.parseStoredValue(v);
                ContentResolver cr = context.getContentResolver();
                if(ids.length==0)
                {
                    // V prostem izpisu ni podatka
                    Cursor rows=cr.query(QuotaItem.CONTENT_URI,null,null,null,null);
                    // With no rows at all, only the first description gets the prompt, and the
                    // other five views are not set.
                    if(rows.getCount()==0){
                        remoteViews.setTextViewText(R.id.widget_first_description,"Pred prvo uporabo je potrebno osvežiti podatke.");
                    }
                    else {
                    rows.moveToFirst();
                    // Each pass fills slot z from the current row and then advances; with fewer
                    // than three rows isAfterLast stays true for the rest, so, for example, two
                    // rows fill slots 0 and 1 and pass z=2 sets nothing.
                    for(int z=0;z<3;z++) {
                        if (!rows.isAfterLast()) {
                            switch (z) {
                                case 0:
                                    remoteViews.setTextViewText(R.id.widget_first_description, rows.getString(rows.getColumnIndex(DBAdapter.KEY_DISPLAYNAME)));
                                    // Prepaid rows show used over available, e.g. used "120",
                                    // available "500", unit "MB" gives "120/500 MB"; other rows
                                    // show only "120 MB".
                                    if (rows.getInt(rows.getColumnIndex(DBAdapter.KEY_PREPAID)) == 1)
                                        remoteViews.setTextViewText(R.id.widget_first_value, rows.getString(rows.getColumnIndex(DBAdapter.KEY_USED)) + "/" + rows.getString(rows.getColumnIndex(DBAdapter.KEY_AVAILABLE)) + " " + rows.getString(rows.getColumnIndex(DBAdapter.KEY_UNIT)));
                                    else
                                        remoteViews.setTextViewText(R.id.widget_first_value, rows.getString(rows.getColumnIndex(DBAdapter.KEY_USED)) + " " + rows.getString(rows.getColumnIndex(DBAdapter.KEY_UNIT)));
                                    break;
                                case 1:
                                    remoteViews.setTextViewText(R.id.widget_second_description, rows.getString(rows.getColumnIndex(DBAdapter.KEY_DISPLAYNAME)));
                                    if (rows.getInt(rows.getColumnIndex(DBAdapter.KEY_PREPAID)) == 1)
                                        remoteViews.setTextViewText(R.id.widget_second_value, rows.getString(rows.getColumnIndex(DBAdapter.KEY_USED)) + "/" + rows.getString(rows.getColumnIndex(DBAdapter.KEY_AVAILABLE)) + " " + rows.getString(rows.getColumnIndex(DBAdapter.KEY_UNIT)));
                                    else
                                        remoteViews.setTextViewText(R.id.widget_second_value, rows.getString(rows.getColumnIndex(DBAdapter.KEY_USED)) + " " + rows.getString(rows.getColumnIndex(DBAdapter.KEY_UNIT)));
                                    break;
                                case 2:
                                    remoteViews.setTextViewText(R.id.widget_third_description, rows.getString(rows.getColumnIndex(DBAdapter.KEY_DISPLAYNAME)));
                                    if (rows.getInt(rows.getColumnIndex(DBAdapter.KEY_PREPAID)) == 1)
                                        remoteViews.setTextViewText(R.id.widget_third_value, rows.getString(rows.getColumnIndex(DBAdapter.KEY_USED)) + "/" + rows.getString(rows.getColumnIndex(DBAdapter.KEY_AVAILABLE)) + " " + rows.getString(rows.getColumnIndex(DBAdapter.KEY_UNIT)));
                                    else
                                        remoteViews.setTextViewText(R.id.widget_third_value, rows.getString(rows.getColumnIndex(DBAdapter.KEY_USED)) + " " + rows.getString(rows.getColumnIndex(DBAdapter.KEY_UNIT)));
                                    break;
                            }
                            rows.moveToNext();
                        }
                    }
                    }
                    rows.close();

                }
                else {
                    // Only the first three chosen ids are shown; five ids give slotCount 3.
                    int slotCount = ids.length;
                    if (slotCount > 3)
                        slotCount = 3;
                    // All six views are blanked first, so a slot whose id has no matching row
                    // shows as empty.
                    remoteViews.setTextViewText(R.id.widget_first_description, "");
                    remoteViews.setTextViewText(R.id.widget_first_value, "");
                    remoteViews.setTextViewText(R.id.widget_second_description, "");
                    remoteViews.setTextViewText(R.id.widget_second_value, "");
                    remoteViews.setTextViewText(R.id.widget_third_description, "");
                    remoteViews.setTextViewText(R.id.widget_third_value, "");
                    for (int i = 0; i < slotCount; i++) {
                        // Each id is queried on its own and slot i always belongs to ids[i]; with
                        // ids {"4","9"} and no row 9, slot 0 is filled, slot 1 stays blank and
                        // nothing shifts up.
                        c = cr.query(QuotaItem.CONTENT_URI, null, " _ID = \"" + ids[i] + "\"", null, null);
                        if (c.moveToFirst()) {
                            switch (i) {
                                case 0:
                                    remoteViews.setTextViewText(R.id.widget_first_description,c.getString(c.getColumnIndex(DBAdapter.KEY_DISPLAYNAME)));
                                    // Same prepaid formatting as in the fallback branch:
                                    // used/available plus unit, or used plus unit.
                                    if(c.getInt(c.getColumnIndex(DBAdapter.KEY_PREPAID))==1)
                                    remoteViews.setTextViewText(R.id.widget_first_value, c.getString(c.getColumnIndex(DBAdapter.KEY_USED)) + "/" + c.getString(c.getColumnIndex(DBAdapter.KEY_AVAILABLE)) + " " + c.getString(c.getColumnIndex(DBAdapter.KEY_UNIT)));
                                    else
                                        remoteViews.setTextViewText(R.id.widget_first_value,c.getString(c.getColumnIndex(DBAdapter.KEY_USED))+" "+c.getString(c.getColumnIndex(DBAdapter.KEY_UNIT)));
                                    break;
                                case 1:
                                    remoteViews.setTextViewText(R.id.widget_second_description, c.getString(c.getColumnIndex(DBAdapter.KEY_DISPLAYNAME)));
                                    if(c.getInt(c.getColumnIndex(DBAdapter.KEY_PREPAID))==1)
                                    remoteViews.setTextViewText(R.id.widget_second_value,c.getString(c.getColumnIndex(DBAdapter.KEY_USED))+"/"+c.getString(c.getColumnIndex(DBAdapter.KEY_AVAILABLE))+" "+c.getString(c.getColumnIndex(DBAdapter.KEY_UNIT)));
                                    else
                                        remoteViews.setTextViewText(R.id.widget_second_value,c.getString(c.getColumnIndex(DBAdapter.KEY_USED))+" "+c.getString(c.getColumnIndex(DBAdapter.KEY_UNIT)));
                                    break;
                                case 2:
                                    remoteViews.setTextViewText(R.id.widget_third_description, c.getString(c.getColumnIndex(DBAdapter.KEY_DISPLAYNAME)));
                                    if(c.getInt(c.getColumnIndex(DBAdapter.KEY_PREPAID))==1)
                                    remoteViews.setTextViewText(R.id.widget_third_value,c.getString(c.getColumnIndex(DBAdapter.KEY_USED))+"/"+c.getString(c.getColumnIndex(DBAdapter.KEY_AVAILABLE))+" "+c.getString(c.getColumnIndex(DBAdapter.KEY_UNIT)));
                                    else
                                        remoteViews.setTextViewText(R.id.widget_third_value,c.getString(c.getColumnIndex(DBAdapter.KEY_USED))+" "+c.getString(c.getColumnIndex(DBAdapter.KEY_UNIT)));
                                    break;
                            }
                        }
                        // Closed on every pass, whether or not the id matched a row.
                        c.close();
                    }

                }
        }
        else {
            // Without a chosen set, the first description carries the setup message and the other
            // five views are cleared.
            remoteViews.setTextViewText(R.id.widget_first_description, "Pred prvo uporabo je potrebno v nastavitvah določiti 3 podatke za prikaz.");
            remoteViews.setTextViewText(R.id.widget_first_value, "");
            remoteViews.setTextViewText(R.id.widget_second_description, "");
            remoteViews.setTextViewText(R.id.widget_second_value, "");
            remoteViews.setTextViewText(R.id.widget_third_description, "");
            remoteViews.setTextViewText(R.id.widget_third_value, "");
        }
        return remoteViews;
    }

}
