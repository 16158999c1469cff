import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: shows the GameScreen and runs its frame loop on a thread of its own.
 */
public final class GameMIDlet extends MIDlet
{
    // the frame loop runs while this is set
    boolean running;
    
    GameScreen screen;
    
    protected final void startApp()
    {
        // startApp runs again after a pause, and a second screen and frame thread must not be
        // made.
        if ( screen != null ) return;
        
        screen = new GameScreen( this );
        Display.getDisplay( this ).setCurrent( screen );
        running = true;
        new Thread( screen ).start();
    }
    
    protected final void pauseApp()
    {
    }
    
    protected final void destroyApp( boolean unconditional )
    {
        // This only clears the flag; the frame thread sees it on its next pass.
        running = false;
    }
    
    // ends the MIDlet
    final void shutdown()
    {
        destroyApp( true );
        notifyDestroyed();
    }
}
