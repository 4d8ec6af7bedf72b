/*
 * Exercises the content provider at the config URI through ContentResolver and DataProviderHelper.
 * A local Config edit is persisted with an upload flag and a bumped version, an external update
 * pushes its values back into MainApplication's Config, and delete restores the defaults. The
 * other tests cover unknown URIs, empty values and who owns a returned cursor.
 */
package com.alvanor.lanberex.share;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.alibaba.fastjson.JSON;
import com.alvanor.lanberex.Config;
import com.alvanor.lanberex.MainApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.lanberex.ConfigRecord;
import app.lanberex.DataProviderHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class AlvanorDataProviderTest {
    private static final Uri CONFIG = Uri.parse("content://com.alvanor.data.provider/config");

    @Test
    public void configIsSavedReadBackRefreshedAndDeleted() {
        Context context = RuntimeEnvironment.getApplication();
        Config config = MainApplication.getConfig(context);
        // The version is read before the edit so the assertion below can check a single increment,
        // for example 7 before and 8 after.
        int version = DataProviderHelper.getConfigRecord(context).version;

        // an edit of the app's Config is saved through the provider, marked for upload
        config.setFps(30);
        ConfigRecord saved = DataProviderHelper.getConfigRecord(context);
        assertEquals(30, JSON.parseObject(saved.config, Config.class).getFps());
        assertEquals(1, saved.needUploaded);
        assertEquals(version + 1, saved.version);

        // a config written to the provider (as the cloud sync does) refreshes the app's copy
        Config fromServer = config.clone();
        fromServer.setFps(25);
        ContentValues values = new ContentValues();
        values.put("config", JSON.toJSONString(fromServer));
        values.put("needUploaded", 0);
        // update returns the number of rows changed, one for the config record; passing
        // needUploaded 0 keeps the record marked as already synced.
        assertEquals(1, context.getContentResolver().update(CONFIG, values, null, null));
        assertEquals(25, MainApplication.getConfig(context).getFps());
        assertEquals(0, DataProviderHelper.getConfigRecord(context).needUploaded);

        // delete brings back the default config
        assertEquals(1, context.getContentResolver().delete(CONFIG, null));
        // After delete, the stored record and the app's Config both report the default frame rate
        // of 60, so both copies were reset.
        assertEquals(60, JSON.parseObject(DataProviderHelper.getConfigRecord(context).config, Config.class).getFps());
        assertEquals(60, MainApplication.getConfig(context).getFps());
    }

    @Test
    public void unknownUriAndEmptyValuesChangeNothing() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri unknown = Uri.parse("content://com.alvanor.data.provider/other");
        // An unknown path gives a null cursor and zero updated rows, while delete throws instead;
        // an update on the config URI with no values also changes no row.
        assertNull(resolver.query(unknown, null, null, null, null));
        assertEquals(0, resolver.update(unknown, new ContentValues(), null, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.delete(unknown, null));
        assertEquals(0, resolver.update(CONFIG, new ContentValues(), null, null));
    }

    @Test
    public void aCallerClosingItsCursorLeavesTheNextQueryOpen() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The caller closes the first cursor; the next query must still return an open cursor with
        // a row, so closing one cursor does not affect later queries.
        resolver.query(CONFIG, null, null, null, null).close();
        Cursor cursor = resolver.query(CONFIG, null, null, null, null);
        assertFalse(cursor.isClosed());
        assertTrue(cursor.moveToFirst());
        cursor.close();
    }
}
