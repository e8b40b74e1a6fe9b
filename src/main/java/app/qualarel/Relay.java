/*
 * Serves one media source over a small hand-parsed HTTP/1.x server on a local IPv4 address,
 * optionally over TLS, to a single paired peer. The listener thread filters each accepted socket
 * by address and lane and hands it to a bounded worker pool. There handle() parses the request and
 * routes it to pairing, status long-polling or media streaming. Pairing needs the six-digit PIN in
 * authorize(); with approval on, a pending token is traded for the cookie in claimApproval() after
 * approvePending(). Shared state sits under the instance monitor, whose notifyAll() wakes parked
 * threads; a watchdog sweep and close() handle cleanup.
 */
package app.qualarel;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.LongSupplier;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

/**
 * Implements Closeable so the owner can end the session with close(). Construction binds the
 * socket, but nothing is accepted until start() runs.
 */
final class Relay implements Closeable {
    /**
     * The constructor binds whatever port it is given; this constant is not read anywhere inside
     * the class.
     */
    static final int PORT = 8765;
    /**
     * Cap in characters on the request line; line() throws once this many printable bytes arrive
     * without a CR.
     */
    private static final int MAX_REQUEST_LINE = 512;
    private static final int MAX_HEADER_LINE = 2048;
    private static final int MAX_HEADER_COUNT = 24;
    /**
     * Caps the sum of header line lengths, CRLF excluded. The count cap alone would allow 24 ×
     * 2048 = 49152 characters, so this tighter total bounds the header map.
     */
    private static final int MAX_TOTAL_HEADERS = 8192;
    /**
     * Budget for the whole request from handle() start to the end of the headers and any pairing
     * body, TLS handshake included. It is not a per-read timeout.
     */
    private static final int HEADER_DEADLINE_MS = 3000;
    /**
     * Shorter budget for lane-2 connections, which only ever receive a refusal.
     */
    private static final int NON_PEER_DEADLINE_MS = 1000;
    /**
     * sweep() closes any streaming socket whose last recorded write progress is older than this.
     */
    private static final long WRITE_STALL_MS = 15000;
    /**
     * Upper bound on concurrent handle() threads; when all are busy the pool rejects and the
     * listener drops the socket.
     */
    private static final int MAX_WORKERS = 16;
    // Per-IP cap on connections while no peer is paired. Once a peer is
    // paired, connections from other hosts fall under MAX_NON_PEER_CONCURRENT.
    private static final int MAX_UNPAIRED_PER_IP = 3;
    // Connections from other hosts once a peer is paired; they only get a refusal.
    private static final int MAX_NON_PEER_CONCURRENT = 1;
    /**
     * The tenth wrong PIN sets lockoutEnded, and the pairing response path then calls ended.
     */
    private static final int HARD_PIN_CAP = 10;
    /**
     * Values of pendingState. A correct PIN under requireApproval sets PENDING; approvePending
     * moves it to APPROVED; denial or timeout moves it to DENIED; a successful claim returns it to
     * NONE.
     */
    private static final int APPROVAL_NONE = 0;
    private static final int APPROVAL_PENDING = 1;
    private static final int APPROVAL_APPROVED = 2;
    private static final int APPROVAL_DENIED = 3;
    /**
     * Both the lifetime of a pending approval and the per-IP block applied after a denial or a
     * certificate mismatch.
     */
    private static final long APPROVAL_TIMEOUT_MS = 60_000L;
    /**
     * Policy for every non-HTML response: nothing may load, the content is sandboxed and it cannot
     * be framed.
     */
    private static final String SANDBOX_CSP =
        "default-src 'none'; sandbox; frame-ancestors 'none'";

    /**
     * Outcome of authorize(): an HTTP status code plus, only for 202, the pending token the client
     * must later claim.
     */
    private static final class PairResult {
        final int status;
        final String token;
        PairResult(int status, String token) {
            this.status = status;
            this.token = token;
        }
    }

    /**
     * Interface the listener binds to, and the reference address for allowRemote().
     */
    private final Inet4Address localAddress;
    private final TlsSession tls;
    private final boolean requireApproval;
    private final ServerSocket listener;
    /**
     * Exact host:port string, used both as the required Host header and, with scheme, to build the
     * required Origin.
     */
    private final String host;
    private final String scheme;
    /**
     * Full name=value string; a client must echo exactly this pair to pass the peer check.
     */
    private final String cookie;
    private final byte[] page;
    /**
     * Computed once from the page bytes so the inline style and script hashes match what is
     * served.
     */
    private final String htmlCsp;
    private final SecureRandom random = new SecureRandom();
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Called after state the UI shows has changed, often while the monitor is held.
     */
    private final Runnable changed;
    /**
     * Signals that the session should end: expiry, /end, lockout or listener failure. close()
     * itself never calls it.
     */
    private final Runnable ended;
    /**
     * Injectable millisecond clock for session, idle and approval timing; per-request deadlines
     * use System.nanoTime instead.
     */
    private final LongSupplier nowMs;
    /**
     * begin and end bracket each non-HEAD media response, progress is reported on every write, and
     * stop runs once in close().
     */
    private final TransferPower power;
    /**
     * Single daemon thread that runs sweep() every three seconds and does not keep the JVM alive.
     */
    private final ScheduledExecutorService watchdog =
        Executors.newSingleThreadScheduledExecutor(
            r -> { Thread t = new Thread(r, "drift-watchdog"); t.setDaemon(true); return t; });
    /**
     * Replaced on denial or expiry, so a PIN seen by a denied or timed-out host no longer works.
     */
    private volatile String pin;
    private volatile Source source;
    // Pairing state; written under the instance lock.
    private volatile String peer;
    private volatile String pendingIp;
    private volatile String pendingToken;
    /**
     * The approved IP and token survive only until claimApproval consumes them, so an approval can
     * be exchanged once.
     */
    private volatile String approvedIp;
    private volatile String approvedToken;
    /**
     * Clock time after which sweep, authorize, approvePending and claimApproval treat a pending
     * request as expired.
     */
    private volatile long pendingUntilMs;
    private volatile int pendingState = APPROVAL_NONE;
    /**
     * Last activity time behind the idle part of remaining(); pairing, authenticated requests and
     * every write refresh it.
     */
    private volatile long lastSeen;
    /**
     * Hard session limit six hours after construction, whatever the activity.
     */
    private final long deadline;
    // Media revision; replace() bumps it so requests for an older /media path get 404.
    private volatile int revision = 1;
    /**
     * Holds at most one live stream: a newer live request closes the socket stored here.
     */
    private volatile Socket liveStream;
    // Bounded pool: core 0 with a SynchronousQueue hands each connection to an
    // idle or fresh thread, or rejects it when all workers are busy.
    private final ThreadPoolExecutor workers =
        new ThreadPoolExecutor(0, MAX_WORKERS, 15, TimeUnit.SECONDS,
            new SynchronousQueue<>());
    // Tracked for teardown: close() closes these to unblock any reader stuck
    // in a socket read or a blocked write — shutdownNow() only interrupts.
    private final Set<Socket> clients =
        Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Sockets serving the current media revision; replace() closes them so the client refetches.
     */
    private final Set<Socket> streams =
        Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Per-IP counts of lane-1 connections. releaseSlot drops an entry when it reaches zero, so the
     * map holds only IPs with open connections.
     */
    private final ConcurrentHashMap<String, AtomicInteger>
        activeByIp = new ConcurrentHashMap<>();
    /**
     * Last write-progress time per streaming socket, read by sweep().
     */
    private final ConcurrentHashMap<Socket, Long>
        writeStamps = new ConcurrentHashMap<>();
    /**
     * Message for the UI; empty means there is nothing to show.
     */
    private volatile String securityAlert = "";
    private boolean lockoutEnded;  // mutex-guarded
    private int totalMisses;       // mutex-guarded
    /**
     * Earliest time authorize() accepts another PIN attempt from any IP, set by the wrong-code
     * backoff.
     */
    private long retryAtMs;        // mutex-guarded
    /**
     * Per-IP refusal deadline, set after a denial or a certificate mismatch.
     */
    private final ConcurrentHashMap<String, Long> ipBlockedUntilMs =
        new ConcurrentHashMap<>();
    /**
     * Lane-2 connections across all hosts, capped at MAX_NON_PEER_CONCURRENT.
     */
    private final AtomicInteger nonPeerActive =
        new AtomicInteger();
    // Bumped by every status poll so only the latest poller stays parked.
    private long statusGeneration;  // mutex-guarded

    /**
     * Plain-HTTP variant: no TLS and no approval step.
     */
    Relay(Inet4Address address, int port, Source source, byte[] page,
          Runnable changed, Runnable ended, LongSupplier clock,
          TransferPower power) throws IOException {
        this(address, port, source, page, changed, ended, clock, power, null, false);
    }

    /**
     * All secrets are created before binding. If bind fails, each branch closes its own unbound
     * server socket and rethrows, so no socket is left open. setReuseAddress is called before bind
     * because the option only applies when set on an unbound socket.
     */
    Relay(Inet4Address address, int port, Source source, byte[] page,
          Runnable changed, Runnable ended, LongSupplier clock,
          TransferPower power, TlsSession tls, boolean requireApproval) throws IOException {
        this.localAddress = address;
        this.tls = tls;
        this.requireApproval = requireApproval;
        nowMs = clock;
        this.power = power;
        // lastSeen starts at construction, so the five-minute unpaired idle window in remaining()
        // begins at once.
        lastSeen = clock.getAsLong();
        deadline = lastSeen + TimeUnit.HOURS.toMillis(6);
        pin = generatePin();
        cookie = "drift=" + randomToken();
        this.source = source;
        this.page = page;
        htmlCsp = buildHtmlCsp(page);
        this.changed = changed;
        this.ended = ended;
        scheme = tls != null ? "https" : "http";
        host = address.getHostAddress() + ":" + port;
        if (tls != null) {
            SSLServerSocket ss = tls.createServerSocket();
            ss.setReuseAddress(true);
            try {
                ss.bind(new InetSocketAddress(address, port), 16);
            } catch (IOException e) {
                ss.close();
                throw e;
            }
            listener = ss;
        } else {
            ServerSocket ss = new ServerSocket();
            ss.setReuseAddress(true);
            try {
                ss.bind(new InetSocketAddress(address, port), 16);
            } catch (IOException e) {
                ss.close();
                throw e;
            }
            listener = ss;
        }
    }

    /**
     * Uniform over 0–999999; %06d keeps leading zeros, e.g. 4217 becomes 004217, so the PIN always
     * has the six digits /pair requires.
     */
    private String generatePin() {
        return String.format(Locale.US, "%06d", random.nextInt(1_000_000));
    }

    /**
     * 24 random bytes are 192 bits, which encode to exactly 32 URL-safe Base64 characters with no
     * padding: the length and alphabet /pair/claim checks for.
     */
    private String randomToken() {
        byte[] raw = new byte[24];
        random.nextBytes(raw);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
    }

    String address() { return host; }
    String scheme() { return scheme; }
    boolean encrypted() { return tls != null; }
    String securityCode() { return tls != null ? tls.securityCode : null; }
    String fingerprintHex() { return tls != null ? tls.fingerprintHex : null; }
    String pin() { return pin; }
    String peer() { return peer; }
    /**
     * Shows the pending IP only while the state is PENDING, so a request drops out of the UI once
     * it is approved, denied or expired.
     */
    String pendingPeer() { return pendingState == APPROVAL_PENDING ? pendingIp : null; }
    String alert() { return securityAlert; }
    boolean lockedOut() { return lockoutEnded; }
    /**
     * Idle allowance is 300 s before pairing and 120 s after; the result is the earlier of that
     * and the hard deadline, minus now. E.g. paired, lastSeen 10 000 ms ago, far from six hours:
     * 120 000 − 10 000 = 110 000 ms left. Zero or less means expired.
     */
    long remaining() {
        long idleDeadline = lastSeen + (peer == null ? 300_000 : 120_000);
        return Math.min(deadline, idleDeadline) - nowMs.getAsLong();
    }

    /**
     * Wakes every thread parked on the monitor, so status pollers re-check their loop condition,
     * for example after source.shape() changes.
     */
    synchronized void layoutChanged() {
        notifyAll();
    }

    /** Swap the active file under the same token/PIN. The phone's next poll
     *  fetches the new revision; already-open transfers stop immediately. */
    synchronized void replace(Source next) {
        source = next;
        // A new revision makes parked status polls fall out of their wait and turns the old /media
        // path into a 404.
        revision++;
        notifyAll();
        // Each closed socket's own handle() cleanup removes it from streams and releases its slot.
        for (Socket socket : streams) quiet(socket);
        changed.run();
    }

    /**
     * Makes the pending IP the peer at once, but the cookie is only released when that IP presents
     * the matching token to claimApproval. A request past its deadline is expired instead of
     * approved.
     */
    synchronized void approvePending() {
        if (closed.get() || pendingState != APPROVAL_PENDING || pendingIp == null) return;
        if (nowMs.getAsLong() > pendingUntilMs) {
            expirePendingLocked();
            return;
        }
        peer = pendingIp;
        approvedIp = pendingIp;
        approvedToken = pendingToken;
        pendingIp = null;
        pendingToken = null;
        pendingState = APPROVAL_APPROVED;
        lastSeen = nowMs.getAsLong();
        securityAlert = "";
        // Wakes waiting claimApproval calls so the claim returns 204 without waiting out its 15
        // seconds.
        notifyAll();
        changed.run();
    }

    /**
     * Blocks the denied IP for APPROVAL_TIMEOUT_MS and rotates the PIN; the DENIED state makes any
     * waiting claim return 403.
     */
    synchronized void denyPending() {
        if (closed.get() || pendingState != APPROVAL_PENDING) return;
        String denied = pendingIp;
        pendingIp = null;
        pendingToken = null;
        pendingState = APPROVAL_DENIED;
        if (denied != null) {
            ipBlockedUntilMs.put(denied, nowMs.getAsLong() + APPROVAL_TIMEOUT_MS);
            pin = generatePin();
            securityAlert = "Denied " + denied + ". Pairing code refreshed.";
        }
        notifyAll();
        changed.run();
    }

    /**
     * Caller must hold the monitor. Same outcome as a denial, except that no per-IP block is
     * applied.
     */
    private void expirePendingLocked() {
        if (pendingState != APPROVAL_PENDING) return;
        String expired = pendingIp;
        pendingIp = null;
        pendingToken = null;
        pendingState = APPROVAL_DENIED;
        if (expired != null) {
            pin = generatePin();
            securityAlert = "Pairing request from " + expired + " timed out. Code refreshed.";
        }
        notifyAll();
        changed.run();
    }

    /**
     * IPv4 only. A loopback bind accepts only loopback clients. Any other bind accepts only
     * private-range addresses, as isSiteLocalAddress defines them, and refuses connections whose
     * source is the relay's own address.
     */
    static boolean allowRemote(Inet4Address local, InetAddress remote) {
        if (!(remote instanceof Inet4Address)) return false;
        if (local.isLoopbackAddress()) return remote.isLoopbackAddress();
        return !remote.isLoopbackAddress()
            && remote.isSiteLocalAddress()
            && !remote.equals(local);
    }

    private boolean isAllowedRemote(InetAddress remote) {
        return allowRemote(localAddress, remote);
    }

    /**
     * Call once after construction. It schedules the sweep and starts the accept loop on its own
     * thread.
     */
    void start() {
        watchdog.scheduleWithFixedDelay(this::sweep, 3, 3,
            TimeUnit.SECONDS);
        new Thread(() -> {
            while (!closed.get()) {
                try {
                    Socket client = listener.accept();
                    InetAddress remote = client.getInetAddress();
                    if (closed.get() || !isAllowedRemote(remote)) {
                        quiet(client);
                        continue;
                    }
                    String ip = remote.getHostAddress();
                    int lane = 0; // 0 peer, 1 unpaired slot, 2 non-peer probe slot
                    // Once paired, other IPs go to lane 2 under a global cap. Before pairing, each
                    // IP takes lane 1 under a per-IP cap, 6 on a loopback bind. The paired peer
                    // takes lane 0, limited only by the worker pool.
                    if (peer != null && !ip.equals(peer)) {
                        // Increment first and back out if over the cap, so the check stays
                        // consistent with concurrent releaseSlot calls from workers.
                        if (nonPeerActive.incrementAndGet() > MAX_NON_PEER_CONCURRENT) {
                            nonPeerActive.decrementAndGet();
                            quiet(client);
                            continue;
                        }
                        lane = 2;
                    } else if (peer == null) {
                        int cap = localAddress.isLoopbackAddress() ? 6 : MAX_UNPAIRED_PER_IP;
                        var counter = activeByIp.compute(ip, (key, count) -> {
                            if (count == null)
                                count = new AtomicInteger();
                            count.incrementAndGet();
                            return count;
                        });
                        if (counter.get() > cap) {
                            releaseSlot(ip, 1);
                            quiet(client);
                            continue;
                        }
                        lane = 1;
                    }
                    clients.add(client);
                    int admittedLane = lane;
                    // close() may have swept the clients between the accept
                    // and this registration.
                    if (closed.get()) {
                        releaseSlot(ip, lane);
                        quiet(client);
                        clients.remove(client);
                        continue;
                    }
                    try {
                        // From here the worker owns the socket and its slot; handle()'s finally
                        // block releases both.
                        workers.execute(() -> handle(client, ip, admittedLane));
                    } catch (RejectedExecutionException busy) {
                        // Pool full: undo the slot and drop the connection instead of queueing it.
                        releaseSlot(ip, lane);
                        quiet(client);
                        clients.remove(client);
                    }
                } catch (IOException closing) {
                    // accept() failing after close() is the normal shutdown path; any other
                    // failure ends the session through ended.
                    if (!closed.get()) ended.run();
                    break;
                }
            }
        }, "drift-listen").start();
    }

    /** Lane-aware slot release, used on every admitted socket's exit path. */
    private void releaseSlot(String ip, int lane) {
        // Lane 0 holds no counter, so there is nothing to release. The decrement and the removal
        // at zero run under the map's lock for ip, as the accept loop's increment does.
        if (lane == 2) nonPeerActive.decrementAndGet();
        else if (lane == 1) {
            activeByIp.computeIfPresent(ip,
                (key, counter) -> counter.decrementAndGet() <= 0 ? null : counter);
        }
    }

    /**
     * Runs on the watchdog thread. Closing a stalled socket makes its blocked write fail, so the
     * worker leaves through its normal cleanup. E.g. last write at 100 000 ms and sweep at 115 001
     * ms: 15 001 > 15 000, so the socket is closed.
     */
    private void sweep() {
        if (closed.get()) return;
        long now = nowMs.getAsLong();
        for (var e : writeStamps.entrySet())
            if (now - e.getValue() > WRITE_STALL_MS) quiet(e.getKey());
        synchronized (this) {
            if (pendingState == APPROVAL_PENDING && now > pendingUntilMs)
                expirePendingLocked();
        }
    }

    /**
     * Null-tolerant close that swallows IOException.
     */
    private static void quiet(Closeable socket) {
        if (socket == null) return;
        try {
            socket.close();
        } catch (IOException ignored) {
            // Idempotent worker and watchdog closes intentionally race.
        }
    }

    @Override
    public void close() {
        // compareAndSet makes close() idempotent. Parked pollers and claimers are notified so they
        // see closed, the sweep stops, and the listener closes so accept fails. Every client
        // socket is then closed, ending blocked reads and writes before workers are interrupted.
        if (!closed.compareAndSet(false, true)) return;
        power.stop();
        synchronized (this) { notifyAll(); }
        watchdog.shutdownNow();
        quiet(listener);
        for (Socket socket : clients) quiet(socket);
        workers.shutdownNow();
    }

    private static void raw(OutputStream out, String value) throws IOException {
        out.write(value.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Every response closes the connection and carries the same hardening headers; only HTML gets
     * the hashed page CSP. A negative length omits Content-Length, and the closing connection then
     * ends the body. A non-empty extra must already end with CRLF.
     */
    private void header(OutputStream out, String status, String type, long length,
                        String extra, boolean html) throws IOException {
        String policy = html ? htmlCsp : SANDBOX_CSP;
        raw(out, "HTTP/1.1 " + status + "\r\nConnection: close\r\n"
            + "Cache-Control: no-store\r\nX-Content-Type-Options: nosniff\r\n"
            + "X-Frame-Options: DENY\r\nReferrer-Policy: no-referrer\r\n"
            + "Cross-Origin-Resource-Policy: same-origin\r\n"
            + "Content-Security-Policy: " + policy + "\r\n"
            + "Content-Type: " + type + "\r\n"
            + (length >= 0 ? "Content-Length: " + length + "\r\n" : "")
            + extra + "\r\n");
    }
    private void reply(OutputStream out, String status, String value, boolean head)
            throws IOException {
        // Content-Length counts UTF-8 bytes, not characters; HEAD gets the same headers without a
        // body.
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        header(out, status, "text/plain; charset=utf-8", bytes.length, "", false);
        if (!head) out.write(bytes);
    }

    /**
     * Turns the remaining request budget into a read timeout, so no blocking read outlives the
     * deadline. E.g. 1.2 s left gives SO_TIMEOUT 1200 ms. Zero or less fails at once, since a
     * timeout of 0 would mean waiting forever.
     */
    private static void setDeadlineTimeout(Socket socket, long deadlineNanos)
            throws IOException {
        long millis = TimeUnit.NANOSECONDS.toMillis(deadlineNanos - System.nanoTime());
        if (millis <= 0) throw new SocketTimeoutException("Request deadline exceeded");
        socket.setSoTimeout((int) Math.min(millis, Integer.MAX_VALUE));
    }

    private static int nextByte(BufferedInputStream in, Socket socket, long deadlineNanos)
            throws IOException {
        // The timeout is set only when the buffer is empty, that is, when read() may block.
        if (in.available() == 0) setDeadlineTimeout(socket, deadlineNanos);
        int value = in.read();
        if (value < 0) throw new EOFException();
        // Checking after the read also catches a slow trickle of bytes that each arrive within the
        // socket timeout.
        if (System.nanoTime() > deadlineNanos)
            throw new SocketTimeoutException("Request deadline exceeded");
        return value;
    }

    /**
     * Reads one CRLF-terminated line of printable ASCII without its terminator. A bare LF, control
     * bytes, non-ASCII bytes, or limit characters with no CR all throw.
     */
    private static String line(BufferedInputStream in, Socket socket, long deadlineNanos,
                               int limit) throws IOException {
        StringBuilder out = new StringBuilder();
        while (out.length() < limit) {
            int value = nextByte(in, socket, deadlineNanos);
            if (value == '\r') {
                if (nextByte(in, socket, deadlineNanos) != '\n')
                    throw new IOException("Malformed CRLF");
                return out.toString();
            }
            if (value < 0x20 || value > 0x7e) throw new IOException("Invalid header byte");
            out.append((char) value);
        }
        throw new IOException("Header line too long");
    }

    /**
     * Reads byte by byte so the body honours the same deadline as the headers; only the 6- and
     * 32-byte pairing bodies use it.
     */
    private static byte[] readExact(BufferedInputStream in, Socket socket,
                                    long deadlineNanos, int length) throws IOException {
        byte[] value = new byte[length];
        for (int i = 0; i < length; i++) value[i] = (byte) nextByte(in, socket, deadlineNanos);
        return value;
    }

    /**
     * Null on either side never matches. MessageDigest.isEqual does not return early at the first
     * differing byte.
     */
    private static boolean ctEquals(String a, String b) {
        if (a == null || b == null) return false;
        return MessageDigest.isEqual(a.getBytes(StandardCharsets.UTF_8),
            b.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Splits the Cookie header on ';' and accepts if any trimmed part equals the full name=value
     * pair; the loop visits every part even after a match.
     */
    private boolean hasValidCookie(String value) {
        if (value == null || value.isEmpty()) return false;
        boolean found = false;
        for (String part : value.split(";")) if (ctEquals(cookie, part.trim())) found = true;
        return found;
    }

    /**
     * Secure is added only over TLS, since browsers do not send a Secure cookie back over plain
     * http.
     */
    private String cookieFlags() {
        return tls != null
            ? "; HttpOnly; SameSite=Strict; Secure; Path=/"
            : "; HttpOnly; SameSite=Strict; Path=/";
    }

    /**
     * Runs under the monitor so PIN checks, backoff and pairing state change together. Conflicts
     * (409) are checked first, then global or per-IP backoff (429), then the TLS binding (403 plus
     * block), and only then the PIN. A conflicting or blocked caller therefore uses up no PIN
     * attempt.
     */
    private synchronized PairResult authorize(String ip, String submitted,
                                String submittedBinding) {
        long now = nowMs.getAsLong();
        // An existing peer or a live pending request refuses any new pairing.
        if (peer != null) return new PairResult(409, null);
        if (pendingState == APPROVAL_PENDING) {
            if (now <= pendingUntilMs) return new PairResult(409, null);
            expirePendingLocked();
        }
        Long blockedUntil = ipBlockedUntilMs.get(ip);
        if (now < retryAtMs || (blockedUntil != null && now < blockedUntil))
            return new PairResult(429, null);
        // Checked only when the client sends X-Drift-Bind; the value is lower-cased before the
        // comparison.
        if (tls != null && submittedBinding != null
            && !ctEquals(tls.fingerprintHex, submittedBinding.toLowerCase(Locale.US))) {
            ipBlockedUntilMs.put(ip, now + APPROVAL_TIMEOUT_MS);
            securityAlert = "Blocked tampered connection from " + ip
                + " (certificate mismatch).";
            changed.run();
            return new PairResult(403, null);
        }
        if (!ctEquals(pin, submitted)) {
            // Survivable backoff schedule: immediate on 1–2, 15 s after 3,
            // 60 s after 6, then the hard cap. Nothing resets the count.
            securityAlert = "Wrong pairing code (" + (++totalMisses) + "/"
                + HARD_PIN_CAP + ") from " + ip;
            // lockoutEnded is never cleared in this class, and handle() calls ended after writing
            // this 429.
            if (totalMisses >= HARD_PIN_CAP) {
                lockoutEnded = true;
                securityAlert = "Session closed after " + HARD_PIN_CAP
                    + " wrong codes from " + ip + ".";
                changed.run();
                return new PairResult(429, null);
            }
            if (totalMisses >= 6) {
                retryAtMs = now + 60_000;
                changed.run();
                return new PairResult(429, null);
            }
            if (totalMisses >= 3) {
                retryAtMs = now + 15_000;
                changed.run();
                return new PairResult(429, null);
            }
            changed.run();
            return new PairResult(403, null);
        }
        // Correct PIN: refresh activity and clear any earlier wrong-code alert.
        lastSeen = now;
        securityAlert = "";
        // Without approval the caller becomes peer at once, and handle() sends the cookie with the
        // 204.
        if (!requireApproval) {
            peer = ip;
            changed.run();
            return new PairResult(204, null);
        }
        // With approval the caller gets a one-time token and must poll /pair/claim. Clearing the
        // approved fields drops any earlier approval that was never claimed.
        pendingIp = ip;
        pendingToken = randomToken();
        pendingUntilMs = lastSeen + APPROVAL_TIMEOUT_MS;
        pendingState = APPROVAL_PENDING;
        approvedIp = null;
        approvedToken = null;
        notifyAll();
        changed.run();
        return new PairResult(202, pendingToken);
    }

    /**
     * Waits up to 15 seconds. Returns 204 once, consuming the approved IP and token. Returns 202
     * if still pending when the wait ends, so the client polls again, and 403 on mismatch, denial,
     * expiry or close. timedWait releases the monitor so approvePending and denyPending can run
     * and notify.
     */
    private int claimApproval(String ip, String token) throws InterruptedException {
        synchronized (this) {
            // The wait budget uses nanoTime, independent of the injectable clock.
            long giveUpAt = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
            while (!closed.get()) {
                if (pendingState == APPROVAL_APPROVED && ip.equals(approvedIp)
                        && ctEquals(approvedToken, token)) {
                    approvedToken = null;
                    approvedIp = null;
                    pendingState = APPROVAL_NONE;
                    lastSeen = nowMs.getAsLong();
                    return 204;
                }
                if (pendingState != APPROVAL_PENDING || !ip.equals(pendingIp)
                        || !ctEquals(pendingToken, token)) {
                    return 403;
                }
                long now = nowMs.getAsLong();
                if (now > pendingUntilMs) {
                    expirePendingLocked();
                    return 403;
                }
                long waitNanos = giveUpAt - System.nanoTime();
                if (waitNanos <= 0) return 202;
                TimeUnit.NANOSECONDS.timedWait(this, waitNanos);
            }
            return 403;
        }
    }

    private synchronized String status(String path) throws InterruptedException {
        // Latest-only: a fresh poll supersedes any parked poller, no matter
        // how stale the caller's `after` revision is.
        long myGeneration = ++statusGeneration;
        notifyAll();
        long giveUpAt = System.nanoTime() + TimeUnit.SECONDS.toNanos(40);
        while (!closed.get() && myGeneration == statusGeneration
            && path.equals("/status?after=" + revision + "&shape=" + source.shape())) {
            long waitNanos = giveUpAt - System.nanoTime();
            if (waitNanos <= 0) return null;
            TimeUnit.NANOSECONDS.timedWait(this, waitNanos);
        }
        // A newer poll arrived during the wait, so this one answers 204 and only the newer poller
        // carries the state.
        if (myGeneration != statusGeneration) return null;
        // Five lines: revision, type, codec, shape, title.
        return revision + "\n" + source.type() + "\n" + source.codec()
            + "\n" + source.shape() + "\n" + source.title();
    }

    /**
     * Called after each written chunk; refreshes the stall stamp that sweep() checks.
     */
    private void sent(Socket socket) {
        long now = nowMs.getAsLong();
        writeStamps.put(socket, now);
        power.progress();
        lastSeen = now;   // progress = activity for the idle timeout
    }

    /**
     * Worker entry point; it owns the socket and its slot until the finally block runs. Steps in
     * order: handshake and headers within the deadline, session expiry, Host/Origin/method checks,
     * Sec-Fetch checks, lane-2 refusal, public routes, the X-Drift check for POSTs, pairing
     * routes, and finally the cookie-guarded routes.
     */
    private void handle(Socket socket, String ip, int lane) {
        boolean nonPeer = lane == 2;
        try (socket) {
            socket.setTcpNoDelay(true);
            long deadlineNanos = System.nanoTime()
                + TimeUnit.MILLISECONDS.toNanos(nonPeer ? NON_PEER_DEADLINE_MS : HEADER_DEADLINE_MS);
            // The handshake shares the header deadline, so a client that stalls during TLS is cut
            // off like one that stalls on headers.
            if (socket instanceof SSLSocket tlsSocket) {
                setDeadlineTimeout(socket, deadlineNanos);
                tlsSocket.startHandshake();
            }
            BufferedInputStream in = new BufferedInputStream(socket.getInputStream(), 8192);
            OutputStream out = socket.getOutputStream();
            // split with -1 keeps empty fields, so a doubled or trailing space gives a count other
            // than 3 and the request is dropped with no reply.
            String[] first = line(in, socket, deadlineNanos, MAX_REQUEST_LINE).split(" ", -1);
            // An expired session ends here, on whatever request arrives next.
            if (remaining() <= 0) { ended.run(); return; }
            if (first.length != 3
                || (!"HTTP/1.1".equals(first[2]) && !"HTTP/1.0".equals(first[2]))) return;
            String method = first[0];
            String target = first[1];
            var headers = new HashMap<String, String>();
            int count = 0;
            int totalHeaderBytes = 0;
            for (String value; !(value = line(in, socket, deadlineNanos, MAX_HEADER_LINE)).isEmpty();) {
                int separator = value.indexOf(':');
                // A line without a name or a 25th header drops the connection with no reply.
                if (separator <= 0 || ++count > MAX_HEADER_COUNT) return;
                totalHeaderBytes += value.length();
                if (totalHeaderBytes > MAX_TOTAL_HEADERS) return;
                // A repeated header name, e.g. two Host lines, also drops the connection.
                if (headers.put(value.substring(0, separator).toLowerCase(Locale.US),
                    value.substring(separator + 1).trim()) != null) return;
            }
            boolean post = "POST".equals(method);
            boolean head = "HEAD".equals(method);
            String expectedOrigin = scheme + "://" + host;
            // Host must equal host:port exactly, so another name for the same address is refused.
            // Origin is optional but must match when sent. Transfer-Encoding is refused because
            // bodies are read only by Content-Length.
            if (!host.equals(headers.get("host"))
                || (headers.containsKey("origin")
                    && !expectedOrigin.equals(headers.get("origin")))
                || headers.containsKey("transfer-encoding")
                || !(post || head || "GET".equals(method))) {
                reply(out, "403 Forbidden", "Local access only", head);
                return;
            }
            String secFetchSite = headers.get("sec-fetch-site");
            String secFetchDest = headers.get("sec-fetch-dest");
            boolean crossSite = "cross-site".equalsIgnoreCase(secFetchSite);
            // Cross-site requests pass only as a GET or HEAD document navigation to the page; a
            // missing Sec-Fetch-Site counts as not cross-site.
            boolean allowed = !crossSite
                || (!post && "/".equals(target)
                    && "document".equalsIgnoreCase(secFetchDest));
            if (!allowed) {
                reply(out, "403 Forbidden", "Cross-site request blocked", head);
                return;
            }
            // Another host is already paired: answer with a refusal only.
            if (nonPeer) {
                // Only a well-formed pairing attempt learns of the conflict; everything else gets
                // 403.
                if (post && "/pair".equals(target)
                        && "1".equals(headers.get("x-drift"))) {
                    reply(out, "409 Conflict", "Another display is paired", false);
                } else {
                    reply(out, "403 Forbidden", "Session already paired", head);
                }
                return;
            }
            if (!post && "/".equals(target)) {
                header(out, "200 OK", "text/html; charset=utf-8", page.length, "", true);
                if (!head) out.write(page);
                return;
            }
            if (!post && "/health".equals(target)) {
                reply(out, "200 OK", "QualaRel/1", head);
                return;
            }
            // Every POST must carry X-Drift: 1, a custom header a plain cross-origin HTML form
            // cannot set.
            if (post && !"1".equals(headers.get("x-drift"))) {
                reply(out, "403 Forbidden", "Denied", false);
                return;
            }
            if (post && "/pair".equals(target)) {
                // Content-Length must be exactly the string "6"; a value such as "06" is refused.
                if (!"6".equals(headers.get("content-length"))) {
                    reply(out, "400 Bad Request", "Use six digits", false);
                    return;
                }
                String submitted = new String(
                    readExact(in, socket, deadlineNanos, 6), StandardCharsets.US_ASCII);
                // Digits only, matching the zero-padded PIN format.
                if (!submitted.matches("[0-9]{6}")) {
                    reply(out, "400 Bad Request", "Use six digits", false);
                    return;
                }
                PairResult result = authorize(ip, submitted, headers.get("x-drift-bind"));
                // 204 carries the session cookie; 202 carries the claim token in the body.
                if (result.status == 204) {
                    header(out, "204 No Content", "text/plain", 0, "Set-Cookie: "
                        + cookie + cookieFlags() + "\r\n", false);
                } else if (result.status == 202) {
                    reply(out, "202 Accepted", result.token, false);
                } else {
                    String label = result.status == 409 ? "409 Conflict"
                        : result.status == 429 ? "429 Too Many Requests"
                        : "403 Forbidden";
                    reply(out, label, "Pairing failed", false);
                    // Flushed so the response is on the wire before ended runs.
                    out.flush();
                    if (lockoutEnded) ended.run();
                }
                return;
            }
            if (post && "/pair/claim".equals(target)) {
                // 32 is the length randomToken produces.
                if (!"32".equals(headers.get("content-length"))) {
                    reply(out, "400 Bad Request", "Invalid claim token", false);
                    return;
                }
                String token = new String(
                    readExact(in, socket, deadlineNanos, 32), StandardCharsets.US_ASCII);
                if (!token.matches("[A-Za-z0-9_-]{32}")) {
                    reply(out, "400 Bad Request", "Invalid claim token", false);
                    return;
                }
                // May block up to 15 seconds inside claimApproval.
                int claim = claimApproval(ip, token);
                if (claim == 204) {
                    header(out, "204 No Content", "text/plain", 0,
                        "Set-Cookie: " + cookie + cookieFlags() + "\r\n", false);
                } else if (claim == 202) {
                    reply(out, "202 Accepted", "pending", false);
                } else {
                    reply(out, "403 Forbidden", "Pairing denied", false);
                }
                return;
            }
            // ---- everything below requires the peer cookie ----
            if (!ip.equals(peer) || !hasValidCookie(headers.get("cookie"))) {
                reply(out, "401 Unauthorized", "Pair on the phone", head);
                return;
            }
            // Any authenticated request counts as activity.
            lastSeen = nowMs.getAsLong();
            if (post && "/end".equals(target)) {
                // Max-Age=0 with the same flags tells the browser to drop the cookie.
                header(out, "204 No Content", "text/plain", 0,
                    "Set-Cookie: drift=; Max-Age=0" + cookieFlags() + "\r\n", false);
                out.flush();
                ended.run();
                return;
            }
            // Bare /status never equals the path that status() parks on, so it returns the current
            // state at once.
            if (!post && ("/status".equals(target) || target.startsWith("/status?after="))) {
                String state = status(target);
                if (state == null) {
                    header(out, "204 No Content", "text/plain", 0, "", false);
                } else {
                    reply(out, "200 OK", state, head);
                }
                return;
            }
            Source current;
            int currentRevision;
            // Reading source and revision and registering the socket in one locked step means
            // replace() runs either before, and this path gets 404, or after, and closes this
            // socket.
            synchronized (this) {
                current = source;
                currentRevision = revision;
                if (!post && target.equals("/media/" + currentRevision)) streams.add(socket);
            }
            // POSTs and every other path end here as 404.
            if (post || !target.equals("/media/" + currentRevision)) {
                reply(out, "404 Not Found", "Source changed", head);
                return;
            }
            // HEAD is metadata: acquire no power lease and write nothing.
            if (!head) {
                // Pairs with power.end in the finally block below.
                power.begin();
                writeStamps.put(socket, nowMs.getAsLong());
            }
            try {
                if ("live".equals(current.type())) {
                    if (!head) {
                        // Only one live stream at a time: the previous live socket is closed.
                        Socket old;
                        synchronized (this) {
                            old = liveStream;
                            liveStream = socket;
                        }
                        if (old != null && old != socket) quiet(old);
                    }
                    // A live stream has no known length, so -1 omits Content-Length and the
                    // closing connection ends the body.
                    header(out, "200 OK", "video/mp4", -1, "", false);
                    if (!head)
                        current.send(new BufferedOutputStream(out, 8192) {
                            @Override
                            public void flush() throws IOException {
                                super.flush();
                                sent(socket);
                            }
                        });
                } else {
                    file(socket, out, current, headers.get("range"), head);
                }
            } finally {
                writeStamps.remove(socket);
                // Clear only if this socket is still the live one; a newer stream may already have
                // replaced it.
                synchronized (this) {
                    if (liveStream == socket) liveStream = null;
                }
                if (!head) power.end();
            }
        } catch (InterruptedException cancelled) {
            // Restores the interrupt flag, which workers.shutdownNow() sets, so the pool thread
            // sees it.
            Thread.currentThread().interrupt();
        } catch (IOException | RuntimeException closed) {
            // One malformed or terminating connection must not break the relay.
        } finally {
            // Runs for every admitted socket, early returns included, releasing the slot start()
            // took and the tracking entries.
            writeStamps.remove(socket);
            streams.remove(socket);
            clients.remove(socket);
            releaseSlot(ip, lane);
        }
    }

    /**
     * Serves one byte range at most. Accepts "bytes=a-b", "bytes=a-" and suffix "bytes=-n";
     * anything else gives 416. E.g. total 1000: "bytes=200-" gives 200-999, "bytes=-100" gives
     * 900-999, "bytes=900-5000" clamps to 900-999, and "bytes=1200-" fails start > end.
     */
    private void file(Socket socket, OutputStream out, Source current, String range,
                      boolean head) throws IOException {
        long total = current.size();
        long start = 0;
        long end = total - 1;
        String extra = "";
        if (range != null) {
            try {
                if (!range.matches("bytes=[0-9]*-[0-9]*"))
                    throw new NumberFormatException();
                String[] bytes = range.substring(6).split("-", -1);
                // Suffix form: the last n bytes, with n beyond the size clamped to the whole file.
                // "bytes=-" parses an empty number and becomes 416.
                if (bytes[0].isEmpty()) start = Math.max(0, total - Long.parseLong(bytes[1]));
                else {
                    start = Long.parseLong(bytes[0]);
                    if (!bytes[1].isEmpty())
                        end = Math.min(end, Long.parseLong(bytes[1]));
                }
                if (start > end) throw new NumberFormatException();
                extra = "Accept-Ranges: bytes\r\nContent-Range: bytes "
                    + start + "-" + end + "/" + total + "\r\n";
            } catch (NumberFormatException malformed) {
                header(out, "416 Range Not Satisfiable", "text/plain", 0,
                    "Content-Range: bytes */" + total + "\r\n", false);
                return;
            }
        } else {
            extra = "Accept-Ranges: bytes\r\n";
        }
        // The range is inclusive, hence +1: 900-999 is 100 bytes. An empty source with no Range
        // header gives end −1 and length 0.
        long length = end - start + 1;
        InputStream input = null;
        if (!head) {
            try {
                // Opened before any header is written, so a failure can still answer 503.
                input = current.open(start);
            } catch (Exception removed) {
                reply(out, "503 Service Unavailable", "Choose the file again", head);
                return;
            }
        }
        try {
            header(out, range == null ? "200 OK" : "206 Partial Content",
                current.type(), length, extra, false);
            if (head) return;
            byte[] buffer = new byte[65536];
            while (length > 0) {
                // Never asks for more than remains, so the body never exceeds Content-Length.
                int read = input.read(buffer, 0, (int) Math.min(buffer.length, length));
                // A source that runs short ends the loop early, and the closing connection then
                // ends the response.
                if (read <= 0) break;
                out.write(buffer, 0, read);
                sent(socket);
                length -= read;
            }
        } finally {
            if (input != null) input.close();
        }
    }

    /** Builds the page CSP, allowing only the hashed first inline style and
     *  script tags. */
    private static String buildHtmlCsp(byte[] page) {
        // Without a matching tag the directive stays 'none', so no inline style or script runs.
        String style = "'none'", script = "'none'";
        if (page != null && page.length > 0) {
            String html = new String(page, StandardCharsets.UTF_8);
            String styleHash = tagSha256(html, "<style>", "</style>");
            String scriptHash = tagSha256(html, "<script>", "</script>");
            style = styleHash != null ? "'sha256-" + styleHash + "'" : "'none'";
            script = scriptHash != null ? "'sha256-" + scriptHash + "'" : "'none'";
        }
        // Allows same-origin media, images and connections, plus blob: media and data: images;
        // every other source type falls back to 'none'.
        return "default-src 'none'; media-src 'self' blob:; img-src 'self' data:;"
            + " connect-src 'self'; style-src " + style + "; script-src " + script
            + "; frame-ancestors 'none'; base-uri 'none'; form-action 'none'";
    }

    /** First inline tag open..close body as base64 SHA-256, or null if
     *  absent. Only the hash enters the header, never the tag body. */
    private static String tagSha256(String html, String open, String close) {
        // Matches only the literal tag text, so a tag with attributes such as <script type=...> is
        // not found and yields null.
        int begin = html.indexOf(open);
        if (begin < 0) return null;
        int bodyStart = begin + open.length();
        int bodyEnd = html.indexOf(close, bodyStart);
        if (bodyEnd < 0) return null;
        // The hash covers the exact characters between the tags, whitespace included, as a CSP
        // hash source requires.
        String body = html.substring(bodyStart, bodyEnd);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(body.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this path is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Media handed to the relay. Sized sources implement open and size; a "live" source must
     * override send, whose default throws. codec and shape default to "" and "0x0", and they feed
     * both the status body and the poll match.
     */
    interface Source {
        default void send(OutputStream out) throws IOException { throw new IOException(); }
        InputStream open(long offset) throws IOException;
        long size();
        String type();
        String title();
        default String codec() { return ""; }
        default String shape() { return "0x0"; }
    }
}
