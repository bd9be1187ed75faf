/*
 * Continuation that stores a result and resumes by handing itself back to its owner's execute.
 */
package unnamed;

public final class SuspendContinuation2 extends ResumableTask {
	public PendingItem pending;
	public Object result;
	public int resultState;
	public final SuspendingTask owner;

	public SuspendContinuation2(SuspendingTask owner, ResumableTask completion) {
		super(completion);
		this.owner = owner;
	}

	@Override
	public final Object resumeStep(Object result) {
		this.result = result;
		// Sets only the sign bit, leaving the other bits of resultState as they were.
		this.resultState |= Integer.MIN_VALUE;
		return owner.execute(this);
	}
}
