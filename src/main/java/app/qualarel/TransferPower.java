package app.qualarel;

import java.util.function.LongConsumer;
import java.util.function.LongSupplier;

final class TransferPower {
    static final long LIMIT_MS = 15_000L;

    private final LongSupplier clock;
    private final LongConsumer acquire;
    private final Runnable release;
    private int active;
    private long renew;
    private boolean stopped;

    TransferPower(LongSupplier clock, LongConsumer acquire, Runnable release) {
        this.clock = clock;
        this.acquire = acquire;
        this.release = release;
    }

    synchronized void begin() {
        if (stopped) return;
        active++;
        progress();
    }

    synchronized void progress() {
        if (stopped || active == 0) return;

        long now = clock.getAsLong();
        if (now < renew) return;

        // Renew the hold well before it runs out.
        acquire.accept(LIMIT_MS);
        renew = now + LIMIT_MS / 3L * 2L;
    }

    synchronized void end() {
        if (active <= 0) return;
        active--;
        if (active != 0) return;

        renew = 0L;
        release.run();
    }

    synchronized void stop() {
        stopped = true;
        if (active <= 0) return;

        active = 0;
        release.run();
    }
}
