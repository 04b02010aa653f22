/*
 * A burst of K-line exchanges for the op20_strict klineBurst call: pulses times, spacingMs apart,
 * txData goes out on chanId through Op20Client.sendKLine with a windowMs listening window. Answers
 * on the main thread ok with all data received, or the first failed exchange's map.
 */
package unnamed;

import com.renleria.stecuflasher.MainActivity;

import java.io.ByteArrayOutputStream;
import java.util.Map;

/**
 * Runs the burst off the main thread and posts one answer back through the activity. Each pass
 * after the first sleeps spacingMs, then sends txData and collects any bytes that come back. For
 * example, pulses 3 with spacingMs 50 gives two sleeps between three exchanges.
 */
public final class KlineBurstTask implements Runnable {
    public final MainActivity activity;
    public final int chanId;
    public final byte[] txData;
    public final int pulses;
    public final int windowMs;
    public final int spacingMs;
    public final MethodResult result;

    public KlineBurstTask(MainActivity activity, int chanId, byte[] txData, int pulses, int windowMs, int spacingMs, MethodResult result) {
        this.activity = activity;
        this.chanId = chanId;
        this.txData = txData;
        this.pulses = pulses;
        this.windowMs = windowMs;
        this.spacingMs = spacingMs;
        this.result = result;
    }

    @Override
    public final void run() {
        Op20Client client = this.activity.transport;
        Map answer = null;
        if (client == null) {
            answer = MapUtils.mapOf(new MapEntry("ok", false), new MapEntry("error", "Driver belum siap"));
        }
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        // Testing answer for null also keeps the loop from running when the client is missing, so
        // client.lock is never read on null.
        for (int i = 0; i < this.pulses && answer == null; i++) {
            if (i > 0) {
                try {
                    Thread.sleep(this.spacingMs);
                } catch (InterruptedException ignored) {
                }
            }
            Map exchange;
            // Holding the client's lock keeps this exchange from overlapping the RPC, open and
            // close tasks, which take the same lock.
            synchronized (client.lock) {
                exchange = client.sendKLine(this.chanId, this.txData, this.windowMs, 1, false);
            }
            // An ok that is missing or false ends the burst, and that exchange's map becomes the
            // answer.
            if (!AndroidUtils.areEqual(exchange.get("ok"), true)) {
                answer = exchange;
            } else if (exchange.get("data") instanceof byte[] data) {
                received.write(data, 0, data.length);
            }
        }
        // A pulses value of 0 or less still answers ok, with empty data.
        if (answer == null) {
            answer = MapUtils.mapOf(new MapEntry("ok", true), new MapEntry("data", received.toByteArray()));
        }
        this.activity.runOnUiThread(new ResultRunnable(this.result, answer, 15));
    }
}
