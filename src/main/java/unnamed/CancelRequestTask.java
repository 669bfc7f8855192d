package unnamed;

class CancelRequestTask implements Runnable 
{
    private final RequestOptions task;
    private final AppNetTask owner;

    CancelRequestTask(AppNetTask owner, RequestOptions task) 
    {
    	this.owner = owner;
        this.task = task;
    }

    public void run() 
    {
        synchronized(AppNetTask.getTaskLock(owner)) 
        {
            //only act if the task is still the active one
        	if( AppNetTask.getActiveTask(this.owner) == this.task )
        		AppNetTask.closeStreams(this.owner);
        }
    }
}
