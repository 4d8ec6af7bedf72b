package retrofitcall;

/**
 * Stand-in for Retrofit's package-private OkHttpCall, for the dead okhttp3.Callback role of
 * app.core2.DispatchHolder: a Retrofit call whose parseResponse turns the raw OkHttp response
 * into a Retrofit response.
 */
public interface ParsingCall extends retrofit2.Call {
    retrofit2.Response parseResponse(okhttp3.Response rawResponse) throws java.io.IOException;
}
