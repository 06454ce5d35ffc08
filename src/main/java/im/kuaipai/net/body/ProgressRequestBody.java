/*
 * Wraps another upload body and passes its content type, length and bytes through unchanged. While
 * the bytes are written it reports the running total to an optional listener, tagged with the id
 * given at construction.
 */
package im.kuaipai.net.body;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * Wraps an upload body and reports the bytes written so far to the listener, tagged with id.
 */
public class ProgressRequestBody extends RequestBody {
    private final RequestBody delegate;
    private final String id;
    private final UploadListener listener;

    public ProgressRequestBody(RequestBody delegate, String id, UploadListener listener) {
        this.delegate = delegate;
        this.id = id;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return delegate.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return delegate.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        final long contentLength = contentLength();
        // Every chunk the delegate writes passes through this forwarding sink, where it is counted
        // before it reaches the real sink.
        BufferedSink countingSink = Okio.buffer(new ForwardingSink(sink) {
            private long bytesWritten;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                // The chunk is handed on first, so a write that throws is neither counted nor
                // reported.
                super.write(source, byteCount);
                bytesWritten += byteCount;
                if (listener != null) {
                    // Called once per chunk. For example, a 10000-byte body written as 8192 and
                    // then 1808 bytes reports (8192, 10000) and then (10000, 10000). contentLength
                    // is -1 when the delegate does not know its length.
                    listener.onProgress(id, bytesWritten, contentLength);
                }
            }
        });
        delegate.writeTo(countingSink);
        // Okio.buffer holds bytes until flushed. Without this flush the tail could stay buffered,
        // and neither reach the sink nor be reported before writeTo returns.
        countingSink.flush();
    }

    public interface UploadListener {
        void onProgress(String id, long bytesWritten, long contentLength);
    }
}
