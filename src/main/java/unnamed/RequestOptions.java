/*
 * Holds the settings for one request: URL, priority, level, response format, handler id, result
 * type, payload, and cancel and pause flags. Only setPriority has logic; the other members just
 * store and return values.
 */
package unnamed;

public class RequestOptions
{
    private boolean getMethod = false;

    private String url;

    private int priority = 3;

    private int level = 1;

    private int responseFormat = 0;

    private boolean cancelled;

    private boolean paused;

    private int handlerId = 0;

    private int resultType = 30;

    private Object payload;

    public boolean isGetMethod()
    {
        return this.getMethod;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getPriority() {
        return this.priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
        // Example: the default level 1 with priority 2 becomes level 2. A level above 2 stays as
        // it is, and priorities of 3 or more never touch the level.
        if (priority < 3) {
            if (this.level <= 2) {
                this.level = 2;
            }
        }
    }

    public boolean isCancelled() {
        return this.cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public boolean isPaused() {
        return this.paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * Either flag on its own makes the request not ready.
     */
    public boolean isReady() {
        return (!this.cancelled) && (!this.paused);
    }

    public int getResponseFormat() {
        return this.responseFormat;
    }

    public void setResponseFormat(int format) {
        this.responseFormat = format;
    }

    public int getHandlerId() {
        return this.handlerId;
    }

    public void setHandlerId(int handlerId) {
        this.handlerId = handlerId;
    }

    public void setResultType(int resultType) {
        this.resultType = resultType;
    }

    public int getResultType() {
        return this.resultType;
    }

    public Object getPayload() {
        return this.payload;
    }
}
