/*
 * Runs HTTP requests from a priority queue, one at a time, on its own worker thread, and sends
 * each result to Dispatcher as an InputEvent carrying a ResourceInfo. enqueue places each task by
 * its priority value; priority 1 goes to the front and pauses the task that was there. run waits
 * on this object's monitor until the queue has a head, marks that head active under taskLock and
 * performs it. It removes the task only when performTask returns true, so a paused task stays
 * queued and is tried again. A ConnectionWatchdog is given each open connection and may call
 * onConnectTimeout, which sets aborted and reports status 204 under connLock. The connection and
 * stream fields are shared by the worker, cancelTask and the timeout path, and all of them release
 * through closeConnection.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

public class AppNetTask
        implements Runnable {
    private static AppNetTask instance;
    /**
     * Created and started together with the first instance, and stopped by shutdown.
     */
    private static ConnectionWatchdog netMonitor;
    private boolean running;
    private boolean aborted;
    private HttpConnection connection = null;
    private OutputStream outputStream = null;
    private InputStream inputStream = null;
    private static String PLATFORM_HEADER = "app-platform-name";
    private static String LOCALE_HEADER = "app-supported-locale";
    /**
     * The task the worker is running now; read and written only under taskLock, so cancelTask can
     * tell whether to close the live connection.
     */
    private RequestOptions activeTask;
    /**
     * The task last passed to performTask; onConnectTimeout uses it to address its 204 result.
     */
    private RequestOptions currentTask;
    private RequestOptions[] taskQueue;
    private int taskCount;
    private Thread worker;
    private String platform;
    /**
     * taskLock guards activeTask; connLock makes the timeout path and the end of performTask close
     * and dispatch one at a time.
     */
    private Object taskLock;
    private Object connLock;

    private AppNetTask() {
        this.running = true;
        this.taskCount = 0;
        this.taskQueue = new RequestOptions[10];
        this.worker = new Thread(this);
        this.worker.start();
        this.taskLock = new Object();
        this.connLock = new Object();
        this.platform = System.getProperty("microedition.platform");
        // Falls back to "J2ME" when the platform property is missing or blank, so the platform
        // header always has a value.
        if ((this.platform == null) || (this.platform.trim().length() == 0)) {
            this.platform = "J2ME";
        }
    }

    public static AppNetTask getInstance() {
        if (instance == null) {
            instance = new AppNetTask();
            netMonitor = new ConnectionWatchdog(instance);
            netMonitor.start();
        }
        return instance;
    }

    /**
     * Clears running and wakes a worker blocked in wait so its loop can end. Nulling instance
     * makes the next getInstance build a new worker and watchdog.
     */
    public void shutdown() {
        closeConnection();
        netMonitor.stop();
        this.running = false;
        synchronized (this) {
            notifyAll();
        }
        instance = null;
    }

    public synchronized void enqueue(RequestOptions task) {
        if (task == null) {
            return;
        }
        int prio = task.getPriority();
        int i;
        if (prio == 1) {
            insertTask(task, 0);
            return;
        }

        /* Insert after every queued task whose priority value is not greater */
        for (i = 0; (i < this.taskCount) &&
                (this.taskQueue[i].getPriority() <= prio); i++) {
            ;
        }
        // With queued priorities [2, 3, 5], a new task of priority 3 stops at index 2 and the
        // queue becomes [2, 3, 3, 5], so equal priorities keep their arrival order.
        insertTask(task, i);
    }

    private synchronized RequestOptions peekTask() {
        return this.taskQueue[0];
    }

    /**
     * Grows the array by five slots when it is full, then notify wakes the worker if it is
     * waiting.
     */
    private synchronized void addLast(RequestOptions task) {
        int origLen = this.taskQueue.length;
        if (this.taskCount >= origLen) {
            RequestOptions[] tmp =
                    new RequestOptions[origLen + 5];
            System.arraycopy(this.taskQueue, 0, tmp, 0,
                    origLen);
            this.taskQueue = tmp;
        }
        this.taskQueue[this.taskCount] = task;
        this.taskCount += 1;
        notify();
    }

    /**
     * An index at or past the end goes to addLast. Inserting at index 0 first pauses the current
     * head through cancelTask, so its performTask returns false and it waits behind the new task.
     */
    private synchronized void insertTask(RequestOptions task, int index) {
        int origLen = this.taskQueue.length;
        if (this.taskCount >= origLen) {
            RequestOptions[] tmp =
                    new RequestOptions[origLen + 5];
            System.arraycopy(this.taskQueue, 0, tmp, 0,
                    origLen);
            this.taskQueue = tmp;
        }
        if (index >= this.taskCount) {
            addLast(task);
            return;
        }
        if ((index == 0) &&
                (this.taskCount > 0)) {
            cancelTask(this.taskQueue[0]);
        }
        int len = this.taskCount;
        for (int i = len; i > index; i--) {
            this.taskQueue[i] = this.taskQueue[(i - 1)];
        }
        this.taskQueue[index] = task;
        this.taskCount += 1;
        notify();
    }

    private synchronized void removeAt(int index) {
        if ((index >= this.taskCount) || (index < 0)) {
            return;
        }
        // A removed task is marked paused, so code still holding it sees it as stopped.
        this.taskQueue[index].setPaused(true);
        int len = this.taskCount;
        for (int i = index; i < len - 1; i++) {
            this.taskQueue[i] = this.taskQueue[(i + 1)];
        }
        this.taskQueue[len - 1] = null;
        this.taskCount -= 1;
    }

    /**
     * Tasks are matched by identity, not by equals.
     */
    private synchronized void removeTask(RequestOptions task) {
        for (int i = 0; i < this.taskCount; i++) {
            if (task == this.taskQueue[i]) {
                removeAt(i);
            }
        }
    }

    /**
     * Pauses the task, and closes the connection only if that task is the one running now, which
     * makes its blocking I/O fail.
     */
    private void cancelTask(RequestOptions task) {
        if (task == null) {
            return;
        }
        task.setPaused(true);
        synchronized (this.taskLock) {
            if (this.activeTask == task) {
                closeConnection();
            }
        }
    }

    public void submitAsync(RequestOptions task) {
        if (task == null) {
            return;
        }
        // The task is marked cancelled before the CancelRequestTask thread starts.
        task.setCancelled(true);
        new Thread(new CancelRequestTask(this, task)).start();
    }

    public void run() {
        while (this.running) {
            try {
                synchronized (this) {
                    // Waits only while the queue is empty; enqueue, addLast and shutdown wake it
                    // through notify.
                    if (peekTask() == null) {
                        wait();
                    }
                }
                RequestOptions task = peekTask();
                if (task != null) {
                    task.setPaused(false);
                    synchronized (this.taskLock) {
                        this.activeTask = task;
                    }
                    // A false result means the task was paused, so it stays at the head or behind
                    // a newly inserted one.
                    if (performTask(task)) {
                        removeTask(task);
                    }
                    synchronized (this.taskLock) {
                        this.activeTask = null;
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The loop makes a single attempt. Result statuses are 1 for cancelled, 200 when no connection
     * can be made, 201 for a security refusal, 202 for an empty parsed model, 203 for other
     * exceptions and 205 for a non-200 reply or no connection. Returns false only for a paused
     * task, which is not dispatched; otherwise returns true.
     */
    private boolean performTask(RequestOptions task) {
        this.currentTask = task;
        this.aborted = false;
        netMonitor.reset();
        if ((task != null) && (task.isReady())) {
            ResourceInfo result;
            boolean isGetMethod = task.isGetMethod();
            String url = task.getUrl();
            System.out.println(url);

            result = new ResourceInfo();

            for (int maxConnRequests = 1; (maxConnRequests > 0) && (!this.aborted); maxConnRequests--) {
                try {
                    if (task.isCancelled()) {
                        result.setStatus(1);
                        break;
                    }
                    if (isGetMethod) {
                        this.connection =
                                (HttpConnection) Connector.open(url);
                        this.connection.setRequestProperty(PLATFORM_HEADER, this.platform);
                        // While flag 8 is set the locale header is left out; this method sets that
                        // flag after each finished task.
                        if (!FlagSet.hasFlags(8)) {
                            this.connection.setRequestProperty(LOCALE_HEADER,
                                    AppConfig.getInstance().getLanguageCodes());
                        }
                    } else {
                        // For a non-GET request, the text after the first '?' is posted as a form
                        // body. For example "x/y?a=1&b=2" posts "a=1&b=2" to "x/y". A URL with no
                        // '?' or starting with '?' is opened as it is.
                        int i = url.indexOf('?');
                        if (i <= 0) {
                            this.connection =
                                    (HttpConnection) Connector.open(url);
                        } else {
                            String address = url.substring(0, i);
                            byte[] postData = url.substring(i + 1).getBytes();
                            this.connection =
                                    (HttpConnection) Connector.open(address, Connector.READ_WRITE);
                            this.connection.setRequestMethod("POST");
                            this.connection.setRequestProperty("Content-Type",
                                    "application/x-www-form-urlencoded");
                            this.connection.setRequestProperty("Content-Length",
                                    String.valueOf(postData.length));
                            this.connection.setRequestProperty(PLATFORM_HEADER,
                                    platform);
                            if (!FlagSet.hasFlags(8)) {
                                this.connection.setRequestProperty(LOCALE_HEADER,
                                        AppConfig.getInstance().getLanguageCodes());
                            }
                            this.outputStream = ((OutputConnection) this.connection).openOutputStream();
                            this.outputStream.write(postData);
                        }
                    }
                } catch (ConnectionNotFoundException cnfe) {
                    result.setStatus(200);
                    result.setMessage(url);
                    result.setError(cnfe.toString());
                    break;
                } catch (SecurityException se) {
                    result.setStatus(201);
                    result.setError(se.toString());
                    break;
                } catch (Exception e) {
                    // Unlike the two cases above, a general failure does not leave the loop; the
                    // checks below still run, and with no connection the 203 status stays.
                    result.setStatus(203);
                    result.setError(e.toString());
                }
                if (this.aborted) {
                    break;
                }
                if (task.isCancelled()) {
                    result.setStatus(1);
                    break;
                }
                // A paused task has its connection closed and returns false without dispatching,
                // so run keeps it queued.
                if (task.isPaused()) {
                    closeConnection();
                    return false;
                }
                if (this.connection != null) {
                    // Gives the open connection to the watchdog, which may call onConnectTimeout
                    // while getResponseCode or a read is blocked.
                    netMonitor.setConnection(this.connection);
                    try {
                        int code = this.connection.getResponseCode();
                        if (code == 200) {
                            this.inputStream = ((InputConnection) this.connection).openInputStream();
                            // Every format except 1 reads raw bytes; format 1 parses the stream
                            // into a ScreenPanel model.
                            if (task.getResponseFormat() != 1) {
                                int len = 512;
                                int grow = 512;
                                byte[] buf = new byte[len];
                                int offset = 0;
                                // The buffer grows by 512 bytes whenever fewer than 64 bytes of
                                // room remain. After 460 bytes of a 512-byte buffer, 52 remain, so
                                // it grows to 1024. Reading stops at end of stream, and the data
                                // is trimmed to the bytes read.
                                int savePoint = 64;
                                int nextChunk = len - offset;
                                int num = 0;
                                while ((num >= 0) && (offset < len)) {
                                    num = this.inputStream.read(buf, offset,
                                            nextChunk);
                                    if (num < 0) {
                                        break;
                                    }
                                    offset += num;
                                    nextChunk = len - offset;
                                    if (nextChunk < savePoint) {
                                        int tmpLen = len + grow;
                                        byte[] tmpBuf = new byte[tmpLen];
                                        System.arraycopy(buf, 0, tmpBuf, 0,
                                                offset);
                                        buf = tmpBuf;
                                        len = tmpLen;
                                    }
                                }
                                byte[] finalBuf = new byte[offset];
                                System.arraycopy(buf, 0, finalBuf, 0, offset);
                                result.setBytes(finalBuf);
                                break;
                            }
                            DataFormat format = AppContext.createDataFormat();
                            ScreenPanel items = format.readModel(this.inputStream);
                            if ((items != null) && (items.hasItems())) {
                                result.setPayload(items);
                                break;
                            }
                            result.setStatus(202);
                        } else {
                            result.setStatus(205);
                            result.setCode(code);
                            result.setMessage(this.connection.getResponseMessage());
                        }
                    } catch (Exception cnf) {
                        result.setStatus(203);
                        result.setError(cnf.toString());
                    }
                } else if (result.getStatus() == 0) {
                    result.setStatus(205);
                }
            }
            synchronized (this.connLock) {
                // A timeout has already closed the connection and sent status 204, so the task
                // ends here as finished with no second dispatch.
                if (this.aborted) {
                    return true;
                }
                closeConnection();
            }
            // The task may have been paused after the request, for example by an insert at the
            // front; it is then kept queued and nothing is dispatched.
            if (task.isPaused()) {
                return false;
            }
            FlagSet.addFlags(8);
            result.setCache(task.getPayload());
            if (task.isCancelled()) {
                result.setStatus(1);
            }
            Dispatcher.dispatch(InputEvent.withXY(task.getHandlerId(),
                    task.getResultType(), result), null);
        }
        return true;
    }

    /**
     * Package-level access to the task lock, the running task and connection closing for other
     * classes in this package.
     */
    static Object getTaskLock(AppNetTask task) {
        return task.taskLock;
    }

    static RequestOptions getActiveTask(AppNetTask task) {
        return task.activeTask;
    }

    static void closeStreams(AppNetTask task) {
        task.closeConnection();
    }

    /**
     * Closes the input stream, then the output stream, then the connection, nulling each one. An
     * exception is printed and skips the closes still left.
     */
    private void closeConnection() {
        try {
            if (this.inputStream != null) {
                this.inputStream.close();
                this.inputStream = null;
            }
            if (this.outputStream != null) {
                this.outputStream.close();
                this.outputStream = null;
            }
            if (this.connection != null) {
                this.connection.close();
                this.connection = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onConnectTimeout(HttpConnection c) {
        synchronized (this.connLock) {
            // Acts only when the reported connection is still the current one, so a timeout for a
            // connection already closed and cleared does nothing.
            if ((c == this.connection) && (c != null)) {
                System.out.println("connect timeout");
                this.aborted = true;
                closeConnection();
                ResourceInfo result = new ResourceInfo();
                result.setStatus(204);
                Dispatcher.dispatch(InputEvent.withXY(this.currentTask.getHandlerId(), this.currentTask.getResultType(), result), null);
            }
        }
    }
}
