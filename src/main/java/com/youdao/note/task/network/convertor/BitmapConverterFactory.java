/*
 * Can be built only through create(). responseBodyConverter gives Retrofit a decoder for exactly
 * Bitmap.class and returns null for every other type.
 */
package com.youdao.note.task.network.convertor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Lets Retrofit decode an image response into a Bitmap. Any other type is left to later factories.
 */
public final class BitmapConverterFactory extends Converter.Factory {

    public static BitmapConverterFactory create() {
        return new BitmapConverterFactory();
    }

    private BitmapConverterFactory() {
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        // The test is identity with Bitmap.class, so subclasses and parameterized types do not
        // match.
        if (type == Bitmap.class) {
            return new Converter<ResponseBody, Bitmap>() {
                @Override
                public Bitmap convert(ResponseBody value) throws IOException {
                    try {
                        // decodeStream returns null when the bytes are not a decodable image; the
                        // body is closed in finally whether decoding succeeds or throws.
                        return BitmapFactory.decodeStream(value.byteStream());
                    } finally {
                        value.close();
                    }
                }
            };
        }
        return null;
    }
}
