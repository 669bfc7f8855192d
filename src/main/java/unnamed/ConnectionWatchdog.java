/*
 * Runs a background thread that ticks once a second. Once more than timeoutMillis have passed
 * since the last reset while an attempt is pending, it passes the stored connection to
 * AppNetTask.onConnectTimeout and ends. reset restarts the count and marks an attempt pending, and
 * stop ends the loop after the current tick. The thread is created in the constructor and, as with
 * any Java thread, can be started only once.
 */
package unnamed;

import javax.microedition.io.HttpConnection;

public class ConnectionWatchdog
    implements Runnable
{
    private int timeoutMillis = 30000;

    private int elapsedMillis = 0;

    private HttpConnection connection;

    private AppNetTask handler;

    private Thread thread;

    private boolean running;

    private boolean pending;

    public void start()
    {
        this.running = true;
        this.thread.start();
    }

    public void stop() {
        this.running = false;
    }

    public ConnectionWatchdog(AppNetTask handler) {
        this.handler = handler;
        this.thread = new Thread(this);
        this.thread.setPriority(Thread.MAX_PRIORITY);
    }

    public synchronized void reset() {
        this.elapsedMillis = 0;
        this.pending = true;
    }

    public void setConnection(HttpConnection connection) {
        this.connection = connection;
    }

    public void onTimeout() {
        this.handler.onConnectTimeout(this.connection);
    }

    public void run()
    {
        while (this.running)
            try {
                Thread.sleep(1000L);
                synchronized (this) {
                    this.elapsedMillis += 1000;
                    // The count must exceed the limit, so with 1000 ms ticks and 30000 ms the
                    // timeout fires on the 31st tick after a reset. Without a pending attempt the
                    // loop just keeps ticking.
                    if (this.elapsedMillis > this.timeoutMillis)
                        if (isPending()) {
                            // Pending is cleared before the callback so each reset is reported at
                            // most once; the thread then returns for good.
                            this.pending = false;

                            onTimeout();
                            return;
                        }
                }
            } catch (InterruptedException e) {
            }
    }

    private boolean isPending() {
        return this.pending;
    }
}
