/*
 * Sends a string as a request body in its UTF-8 bytes, encoded once at construction so
 * contentLength and writeTo agree. writeTo copies the bytes in chunks of at most 2048, flushing
 * and, if a listener is set, reporting each chunk's size.
 */
package com.youdao.note.task.network.base;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.internal.Util;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import org.apache.http.entity.mime.MultipartUploadListener;

public class StringFileRequestBody extends RequestBody {

	// max length of 1 segment
	private final static int SEGMENT_SIZE = 2048; 
	
	private final byte[] mContent;
	private final String contentType;
	private MultipartUploadListener mListener;
	
	public StringFileRequestBody(String content, String contentType, MultipartUploadListener listener) {
		// The length is in bytes, not characters: "é" encodes to 2 bytes, so a 3-character string
		// can be longer than 3.
		this.mContent = content.getBytes(Charset.forName("UTF-8"));
		this.contentType = contentType;
		this.mListener = listener;
	}

	@Override
	public long contentLength() {
		return mContent != null ? mContent.length : 0;
	}

	@Override
	public MediaType contentType() {
		return MediaType.parse(contentType);
	}

	@Override
	public void writeTo(BufferedSink sink) throws IOException {
		InputStream finalIps = new ByteArrayInputStream(mContent);
		Source source = null;
		try {
			source = Okio.source(finalIps);
			while (true) {
				// Reads at most SEGMENT_SIZE bytes into the sink's buffer; -1 means the array is
				// exhausted.
				long read = source.read(sink.buffer(), SEGMENT_SIZE);
				if (read == -1) break;
				
				// Flushing each chunk keeps the listener's count in step with data passed on, not
				// just buffered.
				sink.flush();
            	if (mListener != null) {
            		mListener.onUploaded(read);
            	}
			}
		} finally {
			Util.closeQuietly(source);
			finalIps.close();
		}
	}
}
