/*
 * Owns a sink from the host and an emitter over it. close runs once, since closed flips under the
 * owner's lock; it then closes the sink quietly and aborts the host, ignoring IOException.
 */
package unnamed;

import java.io.IOException;

public final class DisposableSession {
	public final SessionOwner lock;
	public final SessionHost host;
	public final DataSink sink;
	public final SessionEmitter emitter;
	public boolean closed;

	public DisposableSession(SessionOwner lock, SessionHost host) {
		this.lock = lock;
		this.host = host;
		sink = host.newSink(1);
		emitter = new SessionEmitter(this, sink, host);
	}

	public final void close() {
		synchronized (lock) {
			if (closed) {
				return;
			}

			closed = true;
		}
		IoUtils.closeQuietly(sink);

		try {
			host.abort();
		}
		catch (IOException ignore) {
		}
	}
}
