/*
 * Passes its target straight to WrapperBase and shares one static IndexedKey.
 */
package unnamed;

public final class RequestWrapper extends WrapperBase {
    public static final IndexedKey DEFAULT_LIMITER = new IndexedKey(3);

    public RequestWrapper(WrappedTarget target) {
        super(target);
    }
}
