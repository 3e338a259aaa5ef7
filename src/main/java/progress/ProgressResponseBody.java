/*
 * Wraps a response body so that each read reports the running byte count to a listener, while
 * length and type come straight from the wrapped body.
 */
package progress;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

public class ProgressResponseBody extends ResponseBody {
    private ResponseBody delegate;
    private BufferedSource cachedSource;
    private ProgressListener listener;

    public ProgressResponseBody(ResponseBody responseBody, ProgressListener progressListener) {
        this.delegate = responseBody;
        this.listener = progressListener;
    }

    @Override
    public BufferedSource source() {
        // The wrapped source is built once and reused, so repeated calls share one byte count.
        if (null == this.cachedSource) {
            this.cachedSource = Okio.buffer(wrapSource(delegate.source()));
        }
        return this.cachedSource;
    }

    private Source wrapSource(Source source) {
        return new ForwardingSource(source) {
            long totalBytesRead = 0L;

            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                long bytesRead = super.read(sink, byteCount);
                // At end of stream read returns -1, which adds nothing. Reads of 8192, 8192 and
                // 1000 bytes report 8192, 16384 and 17384, then a final 17384 with done true.
                totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                if (listener != null) {
                    // The total is the wrapped body's contentLength, which OkHttp reports as -1
                    // when the length is unknown.
                    listener.onProgress(totalBytesRead, delegate.contentLength(), bytesRead == -1);
                }
                return bytesRead;
            }
        };
    }

    @Override
    public long contentLength() {
        return delegate.contentLength();
    }

    @Override
    public MediaType contentType() {
        return delegate.contentType();
    }
}
