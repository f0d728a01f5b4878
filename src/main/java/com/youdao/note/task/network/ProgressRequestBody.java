/*
 * Decorates an OkHttp request body. Content type and length pass straight through. writeTo sends
 * the wrapped body through a forwarding sink, so the listener hears of each chunk as it is written
 * to the real sink.
 */
package com.youdao.note.task.network;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

import org.apache.http.entity.mime.MultipartUploadListener;

/**
 * Wraps a request body and reports the bytes of each write to the listener, as they go out.
 */
public class ProgressRequestBody extends RequestBody {

    private final RequestBody mBody;
    private final MultipartUploadListener mListener;

    public ProgressRequestBody(RequestBody body, MultipartUploadListener listener) {
        mBody = body;
        mListener = listener;
    }

    @Override
    public MediaType contentType() {
        return mBody.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return mBody.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        Sink countingSink = new ForwardingSink(sink) {
            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);
                // byteCount is the size of this one write, not a running total, so adding the
                // chunks up is left to the listener.
                if (mListener != null) {
                    mListener.onUploaded(byteCount);
                }
            }
        };
        BufferedSink bufferedSink = Okio.buffer(countingSink);
        mBody.writeTo(bufferedSink);
        // Flushing pushes the last buffered bytes through the counting sink; without it, those
        // bytes and their progress report could stay in the buffer.
        bufferedSink.flush();
    }
}
