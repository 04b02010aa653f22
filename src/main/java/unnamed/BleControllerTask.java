/*
 * Runs the BleController's write queue on its handler, one chunk in flight at a time. Kind 3 is
 * the write timeout: the chunk is sent again, up to three retries, then dropped. Kind 4 is a
 * completed write: the chunk is done. Every kind then writes the next chunk (kind 5 does only
 * that): the one still pending or the head of writeQueue, with the write timeout armed.
 */
package unnamed;

public final class BleControllerTask implements Runnable {
    public final BleController owner;
    public final int kind;

    public BleControllerTask(BleController owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public final void run() {
        BleController c = this.owner;
        switch (this.kind) {
            case 3:
                c.writing = false;
                if (++c.retryCount > 3) {
                    c.pendingPacket = null;
                    c.retryCount = 0;
                }
                break;
            case 4:
                c.handler.removeCallbacks(c.writeTimeoutTask);
                c.writing = false;
                c.pendingPacket = null;
                c.retryCount = 0;
                break;
            default:
                break;
        }
        if (c.writing || c.gatt == null || c.characteristic == null) {
            return;
        }
        if (c.pendingPacket == null && (c.pendingPacket = c.writeQueue.poll()) == null) {
            return;
        }
        c.writing = true;
        try {
            // A write that does not start is left to the timeout, which sends it again.
            c.characteristic.setValue(c.pendingPacket);
            c.gatt.writeCharacteristic(c.characteristic);
        } catch (Exception ignored) {
        }
        c.handler.postDelayed(c.writeTimeoutTask, 2000L);
    }
}
