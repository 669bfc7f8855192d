package unnamed;

class DelayedCloseTask implements Runnable 
{

    private final CameraScreen owner;

    DelayedCloseTask(CameraScreen owner) 
    {
        this.owner = owner;
    }

    public void run() 
    {
        try 
        {
            //sleep for 500 milliseconds
            Thread.sleep(500);            
        } 
        catch (InterruptedException ie) {}

        if (Camera.player == null || Camera.player.getState() != 400) 
        {
        	Camera.closePlayer();   
        	CameraScreen.restartCamera(owner);
        }
    }
}
