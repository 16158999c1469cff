import javax.microedition.lcdui.Image;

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
            // The system class loader lets the cast below see the same GameMIDlet class that the
            // emulator loads.
            Headless.main( new String[] { "--usesystemclassloader", "--propertiesjad", "nightmare.jad", "GameMIDlet" } );
            midlet = (GameMIDlet)MIDletBridge.getCurrentMIDlet();
            screen = midlet.screen;
        }
        // Every call waits out the logo, even when the MIDlet is already running.
        waitFor( "the title", new Check() { boolean ok() { return screen.state != GameScreen.STATE_LOGO; } } );
        return screen;
    }

    // brings the running game to the first item of the main menu
    static GameScreen toMainMenu() throws Exception
    {
        start();
        screen.paused = false;
        while ( screen.state == GameScreen.STATE_GAME )
        {
            // In play, -6 pauses; from the pause or any other sub-state, -7 goes back.
            press( screen.subState == GameScreen.SUBSTATE_PLAYING ? -6 : -7 );
        }
        // This stops when the current node's parent is the root, that is, on a top-level item.
        while ( screen.state != GameScreen.STATE_MENU || screen.mainMenu.current.parent.parent != null )
        {
            // 53 leaves the title and -7 climbs one menu level.
            press( screen.state == GameScreen.STATE_TITLE ? 53 : -7 );
        }
        while ( screen.mainMenu.current != screen.mainMenu.root.children.elementAt( 0 ) )
        {
            // -1 moves up and wraps, so it reaches item 0 from any item.
            press( -1 );
        }
        return screen;
    }

    // starts a new game from the main menu and stops the frame loop's updates, so that the test
    // runs them with step
    static GameScreen newGame() throws Exception
    {
        toMainMenu();
        press( -5 );
        waitFor( "level 0", new Check() { boolean ok() { return screen.subState == GameScreen.SUBSTATE_PLAYING; } } );
        // From here on only step runs updates.
        screen.paused = true;
        return screen;
    }

    // runs n frame updates of the paused game
    static void step( int n )
    {
        for ( int i = 0; i < n; i++ )
        {
            synchronized ( screen )
            {
                // paused is lowered only around this one update, so the frame loop runs none of
                // its own.
                screen.paused = false;
                // 6553 is just under 0.1 in 16.16, the time of one update.
                screen.update( 6553 );
                screen.paused = true;
            }
        }
    }

    // puts the hero at x on the floor (row 26 in every level) and lets him settle
    static Hero placeHero( int x )
    {
        Hero hero = screen.level.player;
        hero.worldX = x << 16;
        // He is set just by the floor; the two steps let him settle onto it.
        hero.worldY = 185 << 16;
        hero.velY = 0;
        // the camera the tile scan starts from follows at once, as it does while walking
        screen.level.cameraX = Math.min( Math.max( 0, x - 88 ), screen.level.mapWidth - 176 );
        step( 2 );
        return hero;
    }

    // queues a key press and release between two frames, as the phone does, and lets it run
    static void press( int key ) throws Exception
    {
        // This waits until 20 to 60 ms after the last frame, so that both events fall between the
        // same two frames.
        while ( System.currentTimeMillis() - screen.frameTime < 20 || System.currentTimeMillis() - screen.frameTime > 60 )
        {
            Thread.sleep( 2 );
        }
        screen.keyPressed( key );
        screen.keyReleased( key );
        // This gives the queued events time to run and the screen time to change.
        Thread.sleep( 250 );
    }

    // the colour the screen shows at x, y
    static int pixel( int x, int y )
    {
        Image image = Image.createImage( 176, 220 );
        screen.paint( image.getGraphics() );
        int[] rgb = new int[1];
        image.getRGB( rgb, 0, 1, x, y, 1, 1 );
        // Drops the alpha byte.
        return rgb[0] & 0xFFFFFF;
    }

    static abstract class Check
    {
        abstract boolean ok();
    }

    static void waitFor( String what, Check check ) throws Exception
    {
        // Polls for up to 300 * 20 ms, about six seconds.
        for ( int i = 0; i < 300 && !check.ok(); i++ ) Thread.sleep( 20 );
        if ( !check.ok() ) throw new AssertionError( "timed out waiting for " + what );
    }
}
