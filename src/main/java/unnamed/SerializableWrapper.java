/*
 * WrapperBase subtype that adds only the Serializable marker and no members.
 */
package unnamed;

import java.io.Serializable;

public final class SerializableWrapper extends WrapperBase implements Serializable {
}
