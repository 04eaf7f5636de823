/*
 * Tests the provider and DBAdapter directly. Rows seeded with store are read back by _ID and
 * updated by display name through the provider. They are then looked up and deleted through a
 * DBAdapter opened on the same application.
 */
package com.dravirio.mporaba;

import static com.dravirio.mporaba.MporabaTest.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PorabaContentProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void insertQueryAndUpdateByDisplayName() {
        store("Moneta", false, null, null, "3,50");
        store("Minute", true, "min", "1000", "245");
        // The second stored row has _ID 2; this query and the one below show that a quoted and a
        // bare id both find it.
        try (Cursor c = resolver.query(QuotaItem.CONTENT_URI, null, " _ID = \"2\"", null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Minute", c.getString(c.getColumnIndex("displayName")));
            // prepaid is stored as an integer, 1 for true.
            assertEquals(1, c.getInt(c.getColumnIndex("prepaid")));
            assertEquals("1000", c.getString(c.getColumnIndex("available")));
        }

        ContentValues values = new ContentValues();
        values.put("displayName", "Minute");
        values.put("prepaid", false);
        values.put("used", "300");
        // The provider ignores this selection and matches the row by the displayName in values;
        // prepaid false then reads back as 0.
        assertEquals(1, resolver.update(QuotaItem.CONTENT_URI, values, "displayName= ?", new String[] {"Minute"}));
        try (Cursor c = resolver.query(QuotaItem.CONTENT_URI, null, "_ID = 2", null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("300", c.getString(c.getColumnIndex("used")));
            assertEquals(0, c.getInt(c.getColumnIndex("prepaid")));
        }

        values.put("displayName", "Neznano");
        // An unknown name changes nothing and returns 0, and the row count stays 2, so update
        // never inserts.
        assertEquals(0, resolver.update(QuotaItem.CONTENT_URI, values, "displayName= ?", new String[] {"Neznano"}));
        try (Cursor c = resolver.query(QuotaItem.CONTENT_URI, null, null, null, null)) {
            assertEquals(2, c.getCount());
        }
    }

    @Test
    public void dbAdapterLooksUpAndDeletesByDisplayName() {
        store("Minute", true, "min", "1000", "245");
        // open returns the adapter, so it can be chained.
        DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication()).open();
        assertEquals("245", db.getQuotaItem("Minute").getUsed());
        // A missing name gives a QuotaItem named ERROR rather than null.
        assertEquals("ERROR", db.getQuotaItem("SMS").getDisplayName());
        assertTrue(db.deleteQuotaItem("Minute"));
        assertEquals(0, db.getAllQuotaItems().size());
    }
}
