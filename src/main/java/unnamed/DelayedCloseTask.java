package unnamed;

import javax.microedition.media.Player;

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

        if (Camera.player == null || Camera.player.getState() != Player.STARTED) 
        {
        	Camera.closePlayer();   
        	CameraScreen.restartCamera(owner);
        }
    }
}
