/*
 * Feeds TransferPower a hand-set clock and records its hold and release calls. Two begins plus
 * progress at 5 s and 10 s give exactly two 15-second holds. The release comes only after the
 * second end, and a third end adds nothing. A begin then stop holds and releases once, and a begin
 * after stop records nothing.
 */
package app.qualarel;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TransferPowerTest {
    @Test
    public void wakeLockIsHeldWhileAnyTransferRunsAndRenewedAsItFlows() {
        long[] now = {0};
        List<String> lock = new ArrayList<>();
        TransferPower power = new TransferPower(() -> now[0], hold -> lock.add("hold " + hold),
            () -> lock.add("release"));
        power.begin();
        power.begin();
        now[0] = 5_000;
        power.progress();
        now[0] = 10_000;
        power.progress();
        power.end();
        assertEquals(List.of("hold 15000", "hold 15000"), lock);
        power.end();
        power.end();
        assertEquals(List.of("hold 15000", "hold 15000", "release"), lock);
        power.begin();
        power.stop();
        power.begin();
        assertEquals(List.of("hold 15000", "hold 15000", "release", "hold 15000", "release"), lock);
    }
}
