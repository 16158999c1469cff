import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * The exit job, played through the running GameMIDlet.
 */
public class ExitTest
{
    GameScreen screen;

    @Before
    public void toMainMenu() throws Exception
    {
        screen = Emulator.toMainMenu();
    }

    String label()
    {
        return screen.mainMenu.current.label;
    }

    @Test
    public void exitNoGoesBackAndYesEndsTheMidlet() throws Exception
    {
        Emulator.press( -1 );
        Emulator.press( -5 );
        Emulator.press( -2 );
        assertEquals( screen.listStrings[11], label() );
        Emulator.press( -5 );
        assertEquals( screen.listStrings[6], label() );
        Emulator.press( -5 );
        Emulator.press( -5 );
        assertFalse( screen.midlet.running );
    }
}
