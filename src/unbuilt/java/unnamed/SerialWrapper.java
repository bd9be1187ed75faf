/*
 * A Serializable SerialBase with no members of its own.
 */
package unnamed;

import java.io.Serializable;

public final class SerialWrapper extends SerialBase implements Serializable {
}
