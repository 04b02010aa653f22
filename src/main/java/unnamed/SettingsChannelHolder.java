/*
 * Holds a default AppStartup and one bound to the messenger on the "flutter/settings" channel.
 */
package unnamed;

public final class SettingsChannelHolder {
    public final AppStartup defaultChannel = new AppStartup();
    public final AppStartup settingsChannel;

    public SettingsChannelHolder(BinaryMessenger binaryMessenger) {
        this.settingsChannel = new AppStartup(binaryMessenger, "flutter/settings", AccessibilityAction.INSTANCE);
    }
}
