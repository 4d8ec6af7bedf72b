/*
 * Exposes three single-row records (app config, local config and user info) to other components
 * under one content authority. Each record is kept in shared preferences and mirrored in an
 * in-memory MatrixCursor. onCreate builds all three cursors from preferences, and query hands back
 * a copy of the matching cursor. update merges the supplied keys with the current row, writes the
 * changed keys to preferences and swaps in a new cursor, while delete removes the stored keys and
 * rebuilds the cursor. Both update and delete notify observers of the affected URI, and query,
 * update and delete are synchronized on the provider, so a swap cannot interleave with a copy.
 */
package com.alvanor.lanberex.share;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSON;

import com.alvanor.lanberex.Config;
import com.alvanor.lanberex.LocalConfig;
import com.alvanor.lanberex.MainApplication;
import com.alvanor.tool.Tool;

import app.util2.CommonUtilKt;

import app.util3.AppUtils;

import app.lanberex.DataProviderHelper;

public class AlvanorDataProvider extends ContentProvider {
    /**
     * The matcher is built with code -1, the NO_MATCH value, so the root and any unregistered path
     * fall to the default branches. The paths config, localconfig and userinfo map to 1, 2 and 3,
     * the case labels used below.
     */
    public static final UriMatcher uriMatcher = new UriMatcher(0xffffffff);
    static {
        uriMatcher.addURI("com.alvanor.data.provider", "config", 1);
        uriMatcher.addURI("com.alvanor.data.provider", "localconfig", 2);
        uriMatcher.addURI("com.alvanor.data.provider", "userinfo", 3);
    }

    /**
     * Each cursor holds exactly one row; every query caller gets a copy of it, and update or delete
     * closes it and swaps in a new one.
     */
    public MatrixCursor configCursor;
    public MatrixCursor localConfigCursor;
    public MatrixCursor userInfoCursor;

    public AlvanorDataProvider() {
    }

    @Override
    public final int delete(@NonNull final Uri uri, final @Nullable String selection, final @Nullable String[] selectionArgs) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public final synchronized int delete(@NonNull final Uri uri, @Nullable Bundle extras) {
        switch (uriMatcher.match(uri)) {
            case 1:
                final SharedPreferences.Editor configSpEditor = Tool.getEncryptSp(getContext(), "ac").edit();
                configSpEditor.remove("cfu");
                configSpEditor.remove("cfv");
                configSpEditor.remove("cfc");
                // commit, unlike apply, finishes the write before the method goes on to rebuild
                // the cursor.
                configSpEditor.commit();
                if (configCursor != null && !configCursor.isClosed()) {
                    configCursor.close();
                }
                buildConfigCursor();

                getContext().getContentResolver().notifyChange(Uri.parse("content://com.alvanor.data.provider/config"), null);

                return 1;
            case 2:
                final SharedPreferences.Editor localConfigSpEditor = Tool.getEncryptSp(getContext(), "lc").edit();
                localConfigSpEditor.remove("localConfig");
                localConfigSpEditor.remove("uploaded");
                localConfigSpEditor.commit();
                if (localConfigCursor != null && !localConfigCursor.isClosed()) {
                    localConfigCursor.close();
                }
                buildLocalConfigCursor();

                getContext().getContentResolver().notifyChange(Uri.parse("content://com.alvanor.data.provider/localconfig"), null);

                return 1;
            case 3:
                final SharedPreferences.Editor userInfoSpEditor = Tool.getNormalSp(getContext(), "us").edit();
                userInfoSpEditor.remove("ui");
                userInfoSpEditor.remove("vt");
                userInfoSpEditor.remove("wd");
                userInfoSpEditor.remove("xe");
                userInfoSpEditor.commit();
                if (userInfoCursor != null && !userInfoCursor.isClosed()) {
                    userInfoCursor.close();
                }
                buildUserInfoCursor();

                getContext().getContentResolver().notifyChange(Uri.parse("content://com.alvanor.data.provider/userinfo"), null);

                return 1;
            default:
                return super.delete(uri, extras);
        }
    }

    @Override
    public final String getType(@NonNull final Uri uri) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public final Uri insert(@NonNull final Uri uri, final @Nullable ContentValues values) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public final boolean onCreate() {
        buildConfigCursor();
        buildLocalConfigCursor();
        buildUserInfoCursor();

        return true;
    }

    @Override
    public final synchronized Cursor query(@NonNull final Uri uri, final @Nullable String[] projection, final @Nullable String selection, final @Nullable String[] selectionArgs, final @Nullable String sortOrder) {
        switch (uriMatcher.match(uri)) {
            case 1: return copyOf(configCursor);
            case 2: return copyOf(localConfigCursor);
            case 3: return copyOf(userInfoCursor);
            default: return null;
        }
    }

    /**
     * A caller's own copy of a one-row cursor, so that closing it leaves the provider's open.
     */
    private static MatrixCursor copyOf(MatrixCursor cursor) {
        MatrixCursor copy = new MatrixCursor(cursor.getColumnNames(), 1);
        // An empty source yields a copy with the same columns and no rows.
        if (cursor.moveToFirst()) {
            Object[] row = new Object[cursor.getColumnCount()];
            for (int i = 0; i < row.length; i++) {
                // Integers come back as Long, nulls stay null and every other type is read as a
                // String; the config row {0, "{...}", -1} copies to {0L, "{...}", -1L}.
                int type = cursor.getType(i);
                row[i] = type == Cursor.FIELD_TYPE_INTEGER ? (Object) cursor.getLong(i) : type == Cursor.FIELD_TYPE_NULL ? null : cursor.getString(i);
            }
            copy.addRow(row);
        }
        return copy;
    }

    @Override
    public final synchronized int update(@NonNull final Uri uri, final @Nullable ContentValues values, final @Nullable String selection, final @Nullable String[] selectionArgs) {
        switch (uriMatcher.match(uri)) {
            case 1: {
                boolean changed = false;
                // 以当前 config 数据为基础
                final MatrixCursor newConfigCursor = new MatrixCursor(DataProviderHelper.CONFIG_COLUMNS, 1);
                // Moves to the only row so the fallback getters below read the current values.
                configCursor.moveToFirst();

                // 按修改件是否有key对其作修改
                Integer needUploaded = values.getAsInteger("needUploaded");
                if (needUploaded == null) {
                    needUploaded = configCursor.getInt(configCursor.getColumnIndex("needUploaded"));
                } else {
                    final Context context = getContext();
                    CommonUtilKt.getEncryptedPrefs(context).edit().putInt("cfu", needUploaded).apply();
                    changed = true;
                }

                // Example: values holding only version=5 writes cfv=5, keeps needUploaded and
                // config from the old row, installs {oldNeedUploaded, oldConfig, 5} and returns 1.
                Integer version = values.getAsInteger("version");
                if (version == null) {
                    version = configCursor.getInt(configCursor.getColumnIndex("version"));
                } else {
                    final Context context = getContext();
                    CommonUtilKt.getEncryptedPrefs(context).edit().putInt("cfv", version).apply();
                    changed = true;
                }

                String config = values.getAsString("config");
                if (config == null) {
                    config = configCursor.getString(configCursor.getColumnIndex("config"));
                } else {
                    CommonUtilKt.getEncryptedPrefs(getContext()).edit().putString("cfc", config).apply();
                    changed = true;
                }

                if (changed) {
                    // The column order needUploaded, config, version matches the row written by
                    // buildConfigCursor.
                    newConfigCursor.addRow(new Object[]{needUploaded, config, version});

                    // The old cursor is closed before replacement; callers of an earlier query
                    // hold their own copies.
                    configCursor.close();
                    configCursor = newConfigCursor;

                    getContext().getContentResolver().notifyChange(Uri.parse("content://com.alvanor.data.provider/config"), null);
                    return 1;
                } else {
                    return 0;
                }
            }

            case 2: {
                boolean changed = false;

                // 以当前 config 数据为基础
                final SharedPreferences localPrefs = Tool.getEncryptSp(getContext(), "lc");
                final MatrixCursor newLocalConfigCursor = new MatrixCursor(DataProviderHelper.LOCAL_CONFIG_COLUMNS, 1);
                localConfigCursor.moveToFirst();

                // 按修改件是否有key对其作修改
                String localConfigJson = values.getAsString("localConfig");
                if (localConfigJson == null) {
                    localConfigJson = localConfigCursor.getString(localConfigCursor.getColumnIndex("localConfig"));
                } else {
                    // apply updates the in-memory preferences at once and writes to disk later, so
                    // the new cursor and later reads agree before the file is saved.
                    localPrefs.edit().putString("localConfig", localConfigJson).apply();
                    changed = true;
                }

                Integer uploaded = values.getAsInteger("uploaded");
                if (uploaded == null) {
                    uploaded = localConfigCursor.getInt(localConfigCursor.getColumnIndex("uploaded"));
                } else {
                    localPrefs.edit().putInt("uploaded", uploaded).apply();
                    changed = true;
                }

                if (changed) {
                    // Same column order as buildLocalConfigCursor: the JSON text, then the
                    // uploaded flag.
                    newLocalConfigCursor.addRow(new Object[]{localConfigJson, uploaded});
                    localConfigCursor.close();
                    localConfigCursor = newLocalConfigCursor;

                    getContext().getContentResolver().notifyChange(Uri.parse("content://com.alvanor.data.provider/localconfig"), null);

                    return 1;
                } else {
                    return 0;
                }
            }

            case 3: {
                boolean changed = false;
                final Context context = getContext();
                // 以当前 userInfo 数据为基础
                final MatrixCursor newUserInfoCursor = new MatrixCursor(DataProviderHelper.USER_INFO_COLUMNS, 1);
                userInfoCursor.moveToFirst();

                // getAsLong converts an Integer or a numeric string supplied for uid, and yields
                // null for an absent key.
                Long userId = values.getAsLong("uid");
                if (userId == null) {
                    userId = userInfoCursor.getLong(userInfoCursor.getColumnIndex("uid"));
                } else {
                    CommonUtilKt.getNormalPrefs(context).edit().putLong("ui", userId).apply();
                    changed = true;
                }

                String token = values.getAsString("token");
                if (token == null) {
                    token = userInfoCursor.getString(userInfoCursor.getColumnIndex("token"));
                } else {
                    CommonUtilKt.getNormalPrefs(context).edit().putString("vt", token).apply();
                    changed = true;
                }

                Long deviceId = values.getAsLong("did");
                if (deviceId == null) {
                    deviceId = userInfoCursor.getLong(userInfoCursor.getColumnIndex("did"));
                } else {
                    CommonUtilKt.getNormalPrefs(context).edit().putLong("wd", deviceId).apply();
                    changed = true;
                }

                String extraInfo = values.getAsString("extraInfo");
                if (extraInfo == null) {
                    extraInfo = userInfoCursor.getString(userInfoCursor.getColumnIndex("extraInfo"));
                } else {
                    CommonUtilKt.getNormalPrefs(context).edit().putString("xe", extraInfo).apply();
                    changed = true;
                }

                if (changed) {
                    // The row order uid, token, did, extraInfo follows buildUserInfoCursor.
                    newUserInfoCursor.addRow(new Object[]{userId, token, deviceId, extraInfo});
                    userInfoCursor.close();
                    userInfoCursor = newUserInfoCursor;

                    getContext().getContentResolver().notifyChange(Uri.parse("content://com.alvanor.data.provider/userinfo"), null);

                    return 1;
                } else {
                    return 0;
                }
            }

            default: return 0;
        }
    }

    /**
     * Reads the config JSON stored under cfc. An empty string or any parse failure falls back to a
     * default Config, which is persisted with version -1 and needUploaded 0, and the fallback also
     * resets the system font scale to 1.0. The row then holds cfu and cfv (each -1 if absent) and
     * the config re-serialized, so the stored text comes back limited to Config's fields.
     */
    public final void buildConfigCursor() {
        Config config = null;
        Context context = getContext();
        String configJson = CommonUtilKt.getEncryptedPrefs(context).getString("cfc", "");
        try {
            if (configJson.equals("")) {
                throw new Exception("config local is null");
            }
            config = (Config) JSON.parseObject(configJson, Config.class);
        } catch (Throwable e) {
            Log.d("AlvanorDataProvider", "===Create Default Config===");

            config = new Config();
            config.setMainVersion(100);
            // The SDK flag and the LED flag both take the result of the same lineage check.
            config.setWithGocSdk(MainApplication.isLineageNotAboveOne());
            config.setLedVisible(MainApplication.isLineageNotAboveOne());
            config.setNotEnterAirplane(false);
            config.setNotOffGps(false);
            config.setScale(100);

            configJson = JSON.toJSONString(config);

            CommonUtilKt.getEncryptedPrefs(context).edit().putString("cfc", configJson).apply();
            CommonUtilKt.getEncryptedPrefs(context).edit().putInt("cfv", -1).apply();
            CommonUtilKt.getEncryptedPrefs(context).edit().putInt("cfu", 0).apply();
            Settings.System.putFloat(context.getContentResolver(), "font_scale", 1.0f);
        }

        int nNeedUploaded = CommonUtilKt.getEncryptedPrefs(context).getInt("cfu", -1);
        int nVersion = CommonUtilKt.getEncryptedPrefs(context).getInt("cfv", -1);

        configCursor = new MatrixCursor(DataProviderHelper.CONFIG_COLUMNS, 1);
        configCursor.addRow(new Object[]{nNeedUploaded, JSON.toJSONString(config), nVersion});
    }

    /**
     * Parses the stored localConfig JSON; when it is empty or unparsable, a new LocalConfig
     * holding the launcher app list as text is used. Unlike the config default, this fallback
     * lives only in the cursor and is not written to preferences. uploaded defaults to 0.
     */
    public final void buildLocalConfigCursor() {
        final SharedPreferences localPrefs = Tool.getEncryptSp(getContext(), "lc");
        LocalConfig localConfig = null;

        // 1. 读取本地config
        // 1.1 无文件  -> 创建
        // 1.2 有文件  -> 读取
        String localConfigJson = localPrefs.getString("localConfig", "");
        try {
            if (localConfigJson.equals("")) throw new Exception("config local is null");
            localConfig = (LocalConfig) JSON.parseObject(localConfigJson, LocalConfig.class);
        } catch (Exception e) {
            localConfig = new LocalConfig();
            localConfig.setApps(AppUtils.getLauncherApps(getContext()).toString());
        }
        int uploaded = localPrefs.getInt("uploaded", 0);

        localConfigCursor = new MatrixCursor(DataProviderHelper.LOCAL_CONFIG_COLUMNS, 1);
        localConfigCursor.addRow(new Object[]{JSON.toJSONString(localConfig), uploaded});
    }

    /**
     * Absent keys give -1 for the ids and an empty string for the texts, so a cleared record reads
     * {-1, "", -1, ""}.
     */
    public final void buildUserInfoCursor() {
        /*
         *  需与 DataProviderHelper.USER_INFO_COLUMNS 顺序一致
         * */
        Context context = getContext();
        long id = CommonUtilKt.getNormalPrefs(context).getLong("ui", -1);
        String token = CommonUtilKt.getNormalPrefs(context).getString("vt", "");
        long deviceId = CommonUtilKt.getNormalPrefs(context).getLong("wd", -1);
        String deviceInfo = CommonUtilKt.getNormalPrefs(context).getString("xe", "");

        userInfoCursor = new MatrixCursor(DataProviderHelper.USER_INFO_COLUMNS, 1);
        userInfoCursor.addRow(new Object[]{id, token, deviceId, deviceInfo});
    }
}
