/*
 * Reads and writes three single-row tables (config, localconfig, userinfo) of a content provider,
 * copying each row into a plain record and writing changes back with ContentValues updates. Each
 * getter sets defaults, queries the table and reads the first row. saveConfig and saveLocalConfig
 * call their matching getter before they update, so each write to those tables follows a read.
 * saveUserInfo writes without reading first. Objects are stored as JSON text, and every save uses
 * update rather than insert, so the target row must already exist.
 */
package app.lanberex;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.alibaba.fastjson.JSON;
import app.util.AppUtils;

import com.alvanor.lanberex.Config;
import com.alvanor.lanberex.LocalConfig;
import com.alvanor.lanberex.UserInfo;

public abstract class DataProviderHelper {
    /**
     * Names of the config table's columns, in the order ConfigRecord declares them.
     */
    public static final String[] CONFIG_COLUMNS = {"needUploaded", "config", "version"};
    private static final String TAG = "AlvanorDataProviderHelper";
    public static final String[] LOCAL_CONFIG_COLUMNS = {"localConfig", "uploaded"};
    public static final String[] USER_INFO_COLUMNS = {"uid", "token", "did", "extraInfo"};

    /**
     * Defaults (0, empty, version -1) are set before the query. A null cursor logs and ends the
     * process with System.exit(1), so a caller such as saveConfig does not go on with a null
     * record.
     */
    public static ConfigRecord getConfigRecord(Context context) {
        ConfigRecord rec = new ConfigRecord();
        rec.needUploaded = 0;
        rec.config = "";
        rec.version = -1;
        Uri uri = Uri.parse("content://com.alvanor.data.provider/config");
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null, null);
        if (cursor == null) {
            AppUtils.logTrace(TAG, "Fatal Error, getConfigModel failed");
            System.exit(1);
            return null;
        }
        // The result of moveToFirst is not checked, so the column reads below assume the table
        // holds at least one row.
        cursor.moveToFirst();
        rec.needUploaded = cursor.getInt(cursor.getColumnIndex("needUploaded"));
        rec.config = cursor.getString(cursor.getColumnIndex("config"));
        rec.version = cursor.getInt(cursor.getColumnIndex("version"));
        cursor.close();
        return rec;
    }

    /**
     * Returns null when the query gives no cursor, and saveLocalConfig then skips its write. The
     * table's "uploaded" column is copied into needUploaded.
     */
    public static LocalConfigRecord getLocalConfigRecord(Context context) {
        LocalConfigRecord rec = new LocalConfigRecord();
        rec.needUploaded = 0;
        rec.localConfig = "";
        Uri uri = Uri.parse("content://com.alvanor.data.provider/localconfig");
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null, null);
        if (cursor == null) return null;
        cursor.moveToFirst();
        rec.localConfig = cursor.getString(cursor.getColumnIndex("localConfig"));
        rec.needUploaded = cursor.getInt(cursor.getColumnIndex("uploaded"));
        cursor.close();
        return rec;
    }

    public static UserInfoRecord getUserInfoRecord(Context context) {
        UserInfoRecord rec = new UserInfoRecord();
        rec.uid = -1L;
        rec.token = "";
        rec.did = -1L;
        rec.extraInfo = "";
        Uri uri = Uri.parse("content://com.alvanor.data.provider/userinfo");
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null, null);
        if (cursor == null) return null;
        // Only a present row overwrites the defaults. An empty table gives uid and did -1 and
        // empty strings, not null.
        if (cursor.moveToFirst() && cursor.getCount() >= 1) {
            rec.uid = cursor.getLong(cursor.getColumnIndex("uid"));
            rec.token = cursor.getString(cursor.getColumnIndex("token"));
            rec.did = cursor.getLong(cursor.getColumnIndex("did"));
            rec.extraInfo = cursor.getString(cursor.getColumnIndex("extraInfo"));
        }
        cursor.close();
        return rec;
    }

    /**
     * Each save bumps the stored version and flags the row as needing upload. For example, a
     * stored version of 4 writes 5.
     */
    public static void saveConfig(Context context, Config config) {
        AppUtils.logDebug(TAG, "saveConfigToContentProvider called");
        ConfigRecord oldRec = getConfigRecord(context);
        String json = JSON.toJSONString(config);
        Uri uri = Uri.parse("content://com.alvanor.data.provider/config");
        ContentValues values = new ContentValues();
        values.put("config", json);
        values.put("needUploaded", 1);
        values.put("version", oldRec.version + 1);
        context.getContentResolver().update(uri, values, null, null);
    }

    public static void saveLocalConfig(Context context, LocalConfig config) {
        LocalConfigRecord rec = getLocalConfigRecord(context);
        if (rec == null) return;
        String oldJson = rec.localConfig;
        String json = JSON.toJSONString(config);
        // Identical JSON returns early and leaves the stored row untouched. A change is written
        // together with uploaded 0.
        if (oldJson.contentEquals(json)) return;
        Uri uri = Uri.parse("content://com.alvanor.data.provider/localconfig");
        ContentValues values = new ContentValues();
        values.put("localConfig", json);
        values.put("uploaded", 0);
        context.getContentResolver().update(uri, values, null, null);
    }

    /**
     * Writes all four columns unconditionally. extraInfo is serialized to JSON, and no prior read
     * is done.
     */
    public static void saveUserInfo(Context context, UserInfo userInfo) {
        Uri uri = Uri.parse("content://com.alvanor.data.provider/userinfo");
        ContentValues values = new ContentValues();
        values.put("uid", userInfo.getUid());
        values.put("token", userInfo.getToken());
        values.put("did", userInfo.getDid());
        values.put("extraInfo", JSON.toJSONString(userInfo.getExtraInfo()));
        context.getContentResolver().update(uri, values, null, null);
    }
}
