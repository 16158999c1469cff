import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The exit job, played through the running GameMIDlet; it ends the MIDlet, so it runs alone.
 */
public class ExitTest
{
    @Test
    public void exitNoGoesBackAndYesEndsTheMidlet() throws Exception
    {
        GameScreen screen = Emulator.toMainMenu();
        // From the first item, -1 wraps to the last item, the exit item.
        Emulator.press( -1 );
        Emulator.press( -5 );
        // Down moves to the second answer, listStrings[11], and choosing it goes back.
        Emulator.press( -2 );
        assertEquals( screen.listStrings[11], screen.mainMenu.current.label );
        Emulator.press( -5 );
        assertEquals( screen.listStrings[6], screen.mainMenu.current.label );
        Emulator.press( -5 );
        // The first answer ends the MIDlet, so no later test in this JVM could use it.
        Emulator.press( -5 );
        assertFalse( screen.midlet.running );
    }
}
