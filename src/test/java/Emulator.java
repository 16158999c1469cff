import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMIDlet once per test JVM in headless MicroEmulator and presses its keys.
 */
final class Emulator
{
    static GameMIDlet midlet;
    static GameScreen screen;

    static GameScreen start() throws Exception
    {
        if ( midlet == null )
        {
            Headless.main( new String[] { "--usesystemclassloader", "--propertiesjad", "nightmare.jad", "GameMIDlet" } );
            midlet = (GameMIDlet)MIDletBridge.getCurrentMIDlet();
            screen = midlet.screen;
        }
        waitFor( "the title", new Check() { boolean ok() { return screen.state != GameScreen.STATE_LOGO; } } );
        return screen;
    }

    // brings the running game to the first item of the main menu
    static GameScreen toMainMenu() throws Exception
    {
        start();
        while ( screen.state != GameScreen.STATE_MENU || screen.mainMenu.current.parent.parent != null )
        {
            press( screen.state == GameScreen.STATE_TITLE ? 53 : -7 );
        }
        while ( screen.mainMenu.current != screen.mainMenu.root.children.elementAt( 0 ) )
        {
            press( -1 );
        }
        return screen;
    }

    // queues a key press and release between two frames, as the phone does, and lets it run
    static void press( int key ) throws Exception
    {
        while ( System.currentTimeMillis() - screen.frameTime < 20 || System.currentTimeMillis() - screen.frameTime > 60 )
        {
            Thread.sleep( 2 );
        }
        screen.keyPressed( key );
        screen.keyReleased( key );
        Thread.sleep( 250 );
    }

    static abstract class Check
    {
        abstract boolean ok();
    }

    static void waitFor( String what, Check check ) throws Exception
    {
        for ( int i = 0; i < 300 && !check.ok(); i++ ) Thread.sleep( 20 );
        if ( !check.ok() ) throw new AssertionError( "timed out waiting for " + what );
    }
}
