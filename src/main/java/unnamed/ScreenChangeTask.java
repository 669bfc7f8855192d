package unnamed;

class ScreenChangeTask implements Runnable 
{
    private final RequestOptions screen;
    private final AppNetTask owner;

    ScreenChangeTask(AppNetTask owner, RequestOptions screen) 
    {
    	this.owner = owner;
        this.screen = screen;
    }

    public void run() 
    {
        synchronized(AppNetTask.getTaskLock(owner)) 
        {
            //only act if the screen is still the active one
        	if( AppNetTask.getActiveTask(this.owner) == this.screen )
        		AppNetTask.closeStreams(this.owner);
        }
    }
}
