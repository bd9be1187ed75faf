/*
 * SeekableSource that passes each call to delegate; isSeekable and isFinite are final, while
 * subclasses may override seek and getDuration.
 */
package unnamed;

public abstract class ForwardingSampleSource implements SeekableSource {
	public final SeekableSource delegate;

	public ForwardingSampleSource(SeekableSource delegate) {
		this.delegate = delegate;
	}

	@Override
	public final boolean isSeekable() {
		return delegate.isSeekable();
	}

	@Override
	public final boolean isFinite() {
		return delegate.isFinite();
	}

	@Override
	public SeekResult seek(long position) {
		return delegate.seek(position);
	}

	@Override
	public long getDuration() {
		return delegate.getDuration();
	}
}
