/*
 * Holds one suspended call's state for owner: invokeSuspend saves the resumed result, sets label's
 * top (sign) bit, and calls owner.invoke with this continuation.
 */
package unnamed;

public final class ContinuationImpl extends Continuation {

  @Override
  public final Object invokeSuspend(Object result) {
    this.result = result;
    label |= 1<<31;

    return owner.invoke(this);
  }


  public final SuspendFunction owner;

  public Object result;
  public int label;
  public MediaPlayerHolder mediaPlayer;
  public SuspendFunction stateHolder;

  public ContinuationImpl(SuspendFunction owner, Continuation continuation) {
    super(continuation);
    this.owner = owner;
  }

}
