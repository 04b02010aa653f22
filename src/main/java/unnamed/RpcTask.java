/*
 * One request/reply exchange with the K-line module for the op20_strict rpc call: cmd is the
 * frame's group and seq its command byte, the client's next sequence number when the caller gave
 * none. Runs under the client's lock and answers transact's map on the main thread.
 */
package unnamed;

import com.renleria.stecuflasher.MainActivity;

import java.util.Map;

public final class RpcTask implements Runnable {
    public final MainActivity activity;
    public final int cmd;
    public final Integer seq;
    public final byte[] payload;
    public final int timeoutMs;
    public final MethodResult result;

    public RpcTask(MainActivity activity, int cmd, Integer seq, byte[] payload, int timeoutMs, MethodResult result) {
        this.activity = activity;
        this.cmd = cmd;
        this.seq = seq;
        this.payload = payload;
        this.timeoutMs = timeoutMs;
        this.result = result;
    }

    @Override
    public final void run() {
        Op20Client client = this.activity.transport;
        Map answer;
        if (client != null) {
            synchronized (client.lock) {
                int command = this.seq != null ? this.seq : client.sequence++ & 255;
                answer = client.transact(this.cmd, command, this.payload, this.timeoutMs);
            }
        } else {
            answer = MapUtils.mapOf(new MapEntry("ok", false), new MapEntry("error", "Driver belum siap"));
        }
        this.activity.runOnUiThread(new ResultRunnable(this.result, answer, 14));
    }
}
