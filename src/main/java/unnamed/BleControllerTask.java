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
        BleController controller = this.owner;
        switch (this.kind) {
            case 3:
                controller.writing = false;
                if (++controller.retryCount > 3) {
                    controller.pendingPacket = null;
                    controller.retryCount = 0;
                }
                break;
            case 4:
                controller.handler.removeCallbacks(controller.writeTimeoutTask);
                controller.writing = false;
                controller.pendingPacket = null;
                controller.retryCount = 0;
                break;
            default:
                break;
        }
        if (controller.writing || controller.gatt == null || controller.characteristic == null) {
            return;
        }
        if (controller.pendingPacket == null && (controller.pendingPacket = controller.writeQueue.poll()) == null) {
            return;
        }
        controller.writing = true;
        try {
            // A write that does not start is left to the timeout, which sends it again.
            controller.characteristic.setValue(controller.pendingPacket);
            controller.gatt.writeCharacteristic(controller.characteristic);
        } catch (Exception ignored) {
        }
        controller.handler.postDelayed(controller.writeTimeoutTask, 2000L);
    }
}
