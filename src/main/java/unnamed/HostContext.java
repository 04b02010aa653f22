/*
 * The context a ConfigHolder is created for.
 */
package unnamed;

import android.content.Context;

public abstract class HostContext extends Context {
}
