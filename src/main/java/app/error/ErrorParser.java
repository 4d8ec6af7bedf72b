/*
 * Supplies one converter for every response type, which parses the body's JSON into the declared
 * type with fastjson. parse() reads error bodies on its own and turns any failure into null.
 */
package app.error;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * The JSON converter of the Retrofit service (fastjson), and parse() for error bodies.
 */
public final class ErrorParser extends Converter.Factory {

    /**
     * Reads an error body as ApiError. Returns null when there is no body or it is not an ApiError.
     */
    public static ApiError parse(ResponseBody body) {
        if (body == null) {
            return null;
        }
        try {
            // string() reads the whole body, so the body cannot be read again after this call.
            ApiError apiError = JSON.parseObject(body.string(), ApiError.class);
            // A body such as {"message":"x"} that has no code counts as not an ApiError.
            if (apiError == null || apiError.code == null) {
                return null;
            }
            return apiError;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        return (Converter<ResponseBody, Object>) value -> {
            try {
                return JSON.parseObject(value.string(), type);
            } finally {
                // The body is closed even when parsing throws.
                value.close();
            }
        };
    }
}
