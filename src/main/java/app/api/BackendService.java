/*
 * Declares the backend calls for Retrofit. Each method returns a Single that makes its HTTP
 * request when subscribed, and a non-2xx status arrives as an error. Header arguments are sent
 * exactly as given, so callers pass the whole Authorization value, and device ids and versions are
 * written into the path. The path strings have no leading slash, so Retrofit resolves them beneath
 * the base URL's path rather than at the host root.
 */
package app.api;

import com.alvanor.backendapi.okcaros.model.AppUpdateRes;
import com.alvanor.backendapi.okcaros.model.ConfigRecordRes;
import com.alvanor.backendapi.okcaros.model.DeviceRegisterRes;
import com.alvanor.backendapi.okcaros.model.DeviceUserLoginRes;
import com.alvanor.backendapi.okcaros.model.FollowUsData;
import com.alvanor.backendapi.okcaros.model.IpStatusResultRes;
import com.alvanor.backendapi.okcaros.model.ServerStatus;
import com.alvanor.backendapi.okcaros.model.StatusResultRes;
import com.alvanor.backendapi.okcaros.model.UserServerInfo;

import io.reactivex.rxjava3.core.Single;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * The backend's REST API, as BackendApi.createApiService() builds it. Paths are relative to
 * BackendApi.baseUrl. Bearer arguments are sent as the Authorization header ("Bearer <token>").
 */
public interface BackendService {
    /**
     * The RequestBody carries its own content type, so the caller decides how the body is encoded.
     */
    @POST("app/version/check")
    Single<AppUpdateRes> checkVersion(@Body RequestBody body);

    @GET("server/status")
    Single<ServerStatus> serverStatus();

    /** Service status of a device nobody is logged in on (did -1). */
    @POST("service/status/guest")
    Single<StatusResultRes> syncCloudConfig(@Body RequestBody body);

    /** First step of the logged-in service status sync. */
    @POST("service/status/sync")
    Single<IpStatusResultRes> syncServiceStatus(@Header("Authorization") String bearer, @Body RequestBody body);

    /** Second step of the logged-in service status sync. */
    @POST("service/status/submit")
    Single<StatusResultRes> submit(@Header("Authorization") String bearer, @Body RequestBody body);

    @GET("follow-us")
    Single<FollowUsData> followUs();

    /**
     * Only the Authorization header identifies the user; the call has no body and no path values.
     */
    @GET("user/info")
    Single<UserServerInfo> fetchUserServerInfo(@Header("Authorization") String bearer);

    @POST("device/register")
    Single<DeviceRegisterRes> registerDevice(@Body RequestBody body);

    /** Login by bind code: the body is the DeviceRegisterRes that registerDevice returned. */
    @POST("device/login")
    Single<DeviceUserLoginRes> loginDevice(@Body RequestBody body);

    /**
     * The did is written into the path in decimal: did 42 gives device/42/config.
     */
    @GET("device/{did}/config")
    Single<ConfigRecordRes> getConfigRecord(@Header("Authorization") String bearer, @Path("did") long did);

    @POST("device/{did}/config")
    Single<ConfigRecordRes> uploadConfig(@Header("Authorization") String bearer, @Path("did") long did, @Body RequestBody body);

    @POST("device/{did}/localconfig")
    Single<ConfigRecordRes> pushLocalConfig(@Header("Authorization") String bearer, @Path("did") long did, @Body RequestBody body);

    /**
     * Both path values are written in decimal: did 42 and version 3 give
     * device/42/config/confirm/3.
     */
    @POST("device/{did}/config/confirm/{version}")
    Single<ConfigRecordRes> confirmConfigVersion(@Header("Authorization") String bearer, @Path("did") long did, @Path("version") int version);
}
