/*
 * Holds the signed-in account's uid, device id, token and a SettingsRecord of service details, and
 * tells java.util.Observable observers about each change with a string tag naming what changed.
 * The plain setters notify only when the new value differs, and syncFromConfigModel copies a
 * UserInfoRecord through those setters. The *Change methods write fields directly, notify, then
 * persist the whole object via DataProviderHelper.saveUserInfo. Login needs a positive uid and a
 * non-empty token, and pro status also needs extraInfo.pro.
 */
package com.alvanor.lanberex;

import android.content.Context;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

import com.alibaba.fastjson.annotation.JSONField;

import app.lanberex.DataProviderHelper;
import app.lanberex.SettingsRecord;
import app.lanberex.UserInfoRecord;

import java.util.Observable;
import java.util.concurrent.atomic.AtomicBoolean;

@Keep
public class UserInfo extends Observable {
    /**
     * Tag sent to observers by serviceStatusChange; the other notifications use field names such
     * as "uid" or "token".
     */
    public static final String ServiceStatusChangeTag = "c";

    /**
     * -1 together with the empty token marks a signed-out user, since isLoginIn requires uid > 0.
     */
    private long uid = -1;
    private long did = -1;
    private String token = "";
    private SettingsRecord extraInfo = new SettingsRecord();

    /**
     * Excluded from fastjson serialization, so the re-entrancy guard is never saved with the user
     * data.
     */
    @JSONField(serialize = false)
    private AtomicBoolean syncing = new AtomicBoolean(false);

    public UserInfo() {
    }

    public UserInfo(long uid, @NonNull String token, long did, String extraInfo) {
        this.uid = uid;
        this.token = token;
        this.did = did;
        // A null or empty string keeps the default empty SettingsRecord, and malformed JSON falls
        // back to a fresh one, so extraInfo is non-null after this constructor.
        if (extraInfo != null && !extraInfo.equals("")) {
            try {
                this.extraInfo = (SettingsRecord) JSON.parseObject(extraInfo, SettingsRecord.class);
            } catch (JSONException e) {
                this.extraInfo = new SettingsRecord();
            }
        }
    }

    public long getDid() {
        return did;
    }

    public SettingsRecord getExtraInfo() {
        return extraInfo;
    }

    public String getToken() {
        return token;
    }

    /**
     * Value for an HTTP Authorization header: token "abc" gives "Bearer abc".
     */
    public String getTokenBear() {
        return "Bearer " + token;
    }

    public long getUid() {
        return uid;
    }

    public boolean isLoginIn() {
        return (uid > 0 && !token.equals(""));
    }

    public boolean isPro() {
        // extraInfo can be null after a failed parse in syncFromConfigModel, hence the null check.
        return isLoginIn() && extraInfo != null && extraInfo.pro;
    }

    public void serviceStatusChange(Context ctx, boolean pro, boolean multi, boolean proxy, String u, String pwd, String expireAt, long serviceId) {
        // Guests are ignored: no field changes, no notification and nothing is saved.
        if (!isLoginIn()) {
            return;
        }
        extraInfo.pro = pro;
        extraInfo.multi = multi;
        extraInfo.user = u;
        extraInfo.password = pwd;
        extraInfo.expireAt = expireAt;
        extraInfo.serviceId = serviceId;
        // Observable delivers notifyObservers only after setChanged, so each notifying path marks
        // the object changed first.
        setChanged();
        notifyObservers(ServiceStatusChangeTag);
        DataProviderHelper.saveUserInfo(ctx, this);
    }

    public void setDid(long did) {
        if (this.did != did) {
            this.did = did;
            setChanged();
            notifyObservers("did");
        }
    }

    public void setExtraInfo(@NonNull SettingsRecord extraInfo) {
        // Compares the serialized JSON rather than references, so a record with equal content
        // sends no notification.
        if (JSON.toJSONString(this.extraInfo).equals(JSON.toJSONString(extraInfo))) {
            return;
        }
        this.extraInfo = extraInfo;
        setChanged();
        notifyObservers("extraInfo");
    }

    public void setToken(@NonNull String token) {
        if (!this.token.equals(token)) {
            this.token = token;
            setChanged();
            notifyObservers("token");
        }
    }

    public void setUid(long uid) {
        if (this.uid != uid) {
            this.uid = uid;
            setChanged();
            notifyObservers("uid");
        }
    }

    public void syncFromConfigModel(UserInfoRecord configModel) {
        // A second call made while a sync is still running returns without changing anything.
        if (!syncing.compareAndSet(false, true)) {
            return;
        }
        setUid(configModel.uid);
        setDid(configModel.did);
        setToken(configModel.token);
        try {
            setExtraInfo((SettingsRecord) JSON.parseObject(configModel.extraInfo, SettingsRecord.class));
        } catch (JSONException e) {
            // On malformed extraInfo JSON the field is cleared without any notification; isPro and
            // userAccountChange then treat it as absent.
            extraInfo = null;
        }
        syncing.set(false);
    }

    public void userAccountChange(Context ctx, String accountName) {
        if (extraInfo == null) {
            return;
        }
        extraInfo.account = accountName;
        setChanged();
        notifyObservers("accountName");
        DataProviderHelper.saveUserInfo(ctx, this);
    }

    public void userLoginStateChange(Context ctx, long uid, String token, long did, SettingsRecord extraInfo) {
        // Unlike the setters, this assigns every field unconditionally and sends one "uid"
        // notification even when nothing changed.
        this.uid = uid;
        this.token = token;
        this.did = did;
        // A null record becomes an empty one, so later writes in serviceStatusChange have an
        // object to write to.
        this.extraInfo = extraInfo != null ? extraInfo : new SettingsRecord();
        setChanged();
        notifyObservers("uid");
        DataProviderHelper.saveUserInfo(ctx, this);
    }
}
