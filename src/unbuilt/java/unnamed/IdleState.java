/*
 * StateValue built with 0, shared as IDLE, printing Idle().
 */
package unnamed;

public final class IdleState extends StateValue {
	public static final IdleState IDLE = new IdleState();

	public IdleState() {
		super(0);
	}

	@Override
	public final String toString() {
		return "Idle()";
	}
}
