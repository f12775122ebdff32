package com.fishsemi.sdk.aircontrol;

import android.content.Context;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the H16 air-unit SDK's air controller (the air unit is a device, not rebuilt). It
 * keeps the baud rate of each of the air unit's UARTs: a set rate is what a later get returns, and
 * a rate the unit does not offer fails. The UARTs are ready once start() has run, until the air
 * unit reports otherwise (uartReadyChanged).
 */
public class AirController {
    public enum Result {SUCCESS, FAILURE}

    public enum CaptureMode {PHOTO, VIDEO}

    /** Rates the air unit's UARTs accept. */
    private static final int[] RATES = {9600, 19200, 38400, 57600, 115200, 230400, 460800, 921600};

    /**
     * Current rate of each UART, shared by every controller as by the one air unit. The SDK counts
     * the unit's UARTs from 1 (its UART0 is 1, as the H16 baud-rate keys pass it); 0 is none.
     */
    private static final int[] uartBaudrates = {0, 115200, 115200};

    private static final List<AirController> running = new CopyOnWriteArrayList<>();
    private static volatile boolean uartsReady = true;

    private final AirControlListener listener;
    private volatile boolean started;

    public AirController(Context context, AirControlListener listener) {
        this.listener = listener;
    }

    public void start() {
        started = true;
        running.add(this);
        uartsReady = true;
        new Thread(() -> listener.onUartReady(true)).start();
    }

    public void stop() {
        started = false;
        running.remove(this);
    }

    /** The air unit reports whether its UARTs are ready, to every started controller. */
    public static void uartReadyChanged(boolean ready) {
        uartsReady = ready;
        for (AirController c : running) c.listener.onUartReady(ready);
    }

    /** The rate of the UART, or 0 for an unknown UART, before start() or while the UARTs are not ready. */
    public int getUartBaudrate(int uart) {
        if (!started || !uartsReady || uart < 1 || uart >= uartBaudrates.length) return 0;
        return uartBaudrates[uart];
    }

    public void setUartBaudrate(int uart, int baudrate) {
        boolean ok = started && uart >= 1 && uart < uartBaudrates.length
                && Arrays.stream(RATES).anyMatch(rate -> rate == baudrate);
        if (ok) uartBaudrates[uart] = baudrate;
        new Thread(() -> listener.onSetUartBaudrateDone(ok ? Result.SUCCESS : Result.FAILURE)).start();
    }
}
