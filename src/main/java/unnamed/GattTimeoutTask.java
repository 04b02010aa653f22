/*
 * Timeout of a BleController's wait for a reply (matchBytes): when it runs while still the
 * controller's gattTimeoutTask, the wait ends unmatched. Clearing that field disarms it.
 */
package unnamed;

public final class GattTimeoutTask implements Runnable {
    public final BleController owner;

    public GattTimeoutTask(BleController owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        if (this.owner.gattTimeoutTask == this) {
            this.owner.onMatch(false);
        }
    }
}
