/*
 * Continuation that keeps the value it is resumed with and re-enters its owner's run, passing
 * null, 0 and itself.
 */
package unnamed;

public final class SuspendContinuation extends Continuation {
    public Object result;
    public int resultFlags;
    public final SuspendFunction owner;

    public SuspendContinuation(SuspendFunction owner, Continuation continuation) {
        super(continuation);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // The sign bit of resultFlags is set, with the other bits kept, before run is called
        // again.
        resultFlags = resultFlags | 0x80000000;
        Object f = owner.run(null, 0, this);

        return f;
    }


    public StateHolder savedState;
    public String savedName;
    public String[] savedNames;
    public int savedIndex;
    public int savedCount;
}
