/*
 * Mutable settings holder tied to a context. enabled starts true, and the other fields keep Java
 * defaults until they are assigned.
 */
package unnamed;

import android.content.Context;

import java.util.List;

public final class ConfigHolder {
    public final Context context;
    public ConfigDelegate delegate;
    public boolean enabled;
    public List items;
    public String name;
    public boolean active;

    public ConfigHolder(HostContext context) {
        this.context = context;
        this.enabled = true;
    }
}
