package com.zalnolia.tools.offstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OffStoreDBTest {

    @Test
    public void storesFindsAndDeletesEntries() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        OffStoreDB db = new OffStoreDB(activity, "offline_resources.db");

        OffStoreDB.saveToDb(db, "client.desc", "{\"resources\":{}}");
        OffStoreDB.saveToDb(db, "news/a.xml", "sha1-a", true);
        OffStoreDB.saveToDb(db, "news/b.lua", "sha1-b", false);
        OffStoreDB.saveToDb(db, "news.xml", "sha1-n", false);

        assertEquals("{\"resources\":{}}", new String((byte[]) db.find("client.desc")));
        assertEquals("sha1-a", new String((byte[]) db.find("news/a.xml")));
        assertEquals("1", db.getEncryptByName("news/a.xml"));
        assertEquals("0", db.getEncryptByName("news/b.lua"));

        db.deleteToDB("client.desc");
        assertNull(db.find("client.desc"));

        // Removes every file of the news.zip plug-in, not the resource named news.xml.
        db.deleteToDBByColumnName("news/");
        assertNull(db.find("news/a.xml"));
        assertNull(db.find("news/b.lua"));
        assertEquals("sha1-n", new String((byte[]) db.find("news.xml")));
    }
}
