/*
 * Streams a file to OkHttp as a request body, optionally preceded by a byte array and optionally
 * starting partway into the file. contentLength adds the bytes after the start point to the prefix
 * length, and writeTo sends the same bytes in chunks of at most 2048. After each chunk it flushes
 * and, if a listener was given, reports the chunk size.
 */
package com.youdao.note.task.network.base;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.internal.Util;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import org.apache.http.entity.mime.MultipartUploadListener;

public class FileRequestBody extends RequestBody {

	// max length of 1 segment
	private final static int SEGMENT_SIZE = 2048; 
	
	private final File mFile;
	private final String contentType;
	private byte[] mParams;
	private long mStartPoint;
	private MultipartUploadListener mListener;
	
	public FileRequestBody(File file, String contentType, long startPoint, MultipartUploadListener listener) {
		this.mFile = file;
		this.contentType = contentType;
		this.mStartPoint = startPoint;
		this.mListener = listener;
	}
	
	public FileRequestBody(byte[] params, File file, String contentType, long startPoint, MultipartUploadListener listener) {
		this(file, contentType, startPoint, listener);
		this.mParams = params;
	}
	
	@Override
	public long contentLength() {
		// Must match what writeTo sends. Example: a 10,000-byte file, start point 4,000 and a
		// 100-byte prefix give 6,000 + 100 = 6,100.
		return mFile.length() - mStartPoint + (mParams != null ? mParams.length : 0);
	}

	@Override
	public MediaType contentType() {
		return MediaType.parse(contentType);
	}

	@Override
	public void writeTo(BufferedSink sink) throws IOException {
		FileInputStream fis = new FileInputStream(mFile);
		// A start point of zero sends the whole file.
		if (mStartPoint > 0) {
			fis.skip(mStartPoint);
		}
		InputStream finalIps;
		if (mParams != null) {
			// The prefix bytes are read first, then the file from the start point.
			finalIps = new SequenceInputStream(new ByteArrayInputStream(mParams), fis);
		} else {
			finalIps = fis;
		}
		Source source = null;
		try {
			source = Okio.source(finalIps);
			while (true) {
				// Moves at most SEGMENT_SIZE bytes into the sink's buffer; -1 means every stream
				// is exhausted.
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
			// Closes the Okio source and then the combined stream, which also closes the file
			// stream inside a SequenceInputStream.
			Util.closeQuietly(source);
			finalIps.close();
		}
	}
}
