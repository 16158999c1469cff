/*
 * Plays the start screens and the menu jobs through the running GameMIDlet. Before each test,
 * Emulator.toMainMenu brings the game back to the main menu's first item. Keys then go through
 * Emulator.press, which times them between frames of the live loop, and the tests compare
 * mainMenu.current's label with listStrings. The sound test also reads the record store back, both
 * directly and through a new GameScreen.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/**
 * The start and the menu jobs, played through the running GameMIDlet.
 */
public class MenuTest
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
    public void startShowsTitleThenMenuAfterNineSeconds() throws Exception
    {
        // flashStart is moved back 9000 ms rather than waiting out nine seconds of the frame
        // loop's clock.
        screen.setState( GameScreen.STATE_TITLE );
        screen.flashStart = System.currentTimeMillis();
        Thread.sleep( 300 );
        assertEquals( GameScreen.STATE_TITLE, screen.state );
        screen.flashStart -= 9000;
        Emulator.waitFor( "the menu", new Emulator.Check() { boolean ok() { return screen.state == GameScreen.STATE_MENU; } } );
    }

    @Test
    public void upAndDownWrapAndBackClimbs() throws Exception
    {
        // From the first item, -1 wraps to the last one (listStrings[6]) and -2 wraps back to the
        // first. A second -2 reaches the next item, -5 opens its submenu, and -7 climbs back to
        // that item.
        Emulator.press( -1 );
        assertEquals( screen.listStrings[6], label() );
        Emulator.press( -2 );
        assertEquals( screen.listStrings[1], label() );
        Emulator.press( -2 );
        Emulator.press( -5 );
        assertEquals( screen.listStrings[2], screen.mainMenu.current.parent.label );
        Emulator.press( -7 );
        assertEquals( screen.listStrings[2], label() );
    }

    @Test
    public void soundCyclesAndIsStored() throws Exception
    {
        Emulator.press( -2 );
        Emulator.press( -5 );
        byte before = screen.audioTile.mask;
        // Each select is expected to move the mode on by one modulo 3, relabel the item with
        // listStrings[7 + mode], and store record 1 as the marker 13 followed by the mode. A fresh
        // GameScreen must then read that mode back in initMenus.
        for ( int i = 1; i <= 3; i++ )
        {
            Emulator.press( -5 );
            int mode = ( before + i ) % 3;
            assertEquals( mode, screen.audioTile.mask );
            assertEquals( screen.listStrings[7 + mode], label() );
            RecordStore store = RecordStore.openRecordStore( "Nightmare", false );
            assertArrayEquals( new byte[] { 13, (byte)mode }, new byte[] { store.getRecord( 1 )[0], store.getRecord( 1 )[1] } );
            store.closeRecordStore();
        }
        Emulator.press( -5 );
        GameScreen next = new GameScreen( screen.midlet );
        next.initMenus();
        assertEquals( screen.audioTile.mask, next.audioTile.mask );
        MenuNode sound = (MenuNode)next.mainMenu.root.children.elementAt( 1 );
        assertEquals( screen.listStrings[7 + screen.audioTile.mask], ( (MenuNode)sound.children.elementAt( 0 ) ).label );
    }

    @Test
    public void helpScrollsAndGoesBack() throws Exception
    {
        Emulator.press( -1 );
        Emulator.press( -1 );
        Emulator.press( -1 );
        Emulator.press( -5 );
        assertEquals( 5, screen.state );
        // keyPressed and keyReleased are called directly so the key stays held. 3.5 s of -2
        // scrolls to the bottom, where scrollY is the clip height less 16 px for each of the
        // lineBuffer[0] lines.
        screen.keyPressed( -2 );
        Thread.sleep( 3500 );
        screen.keyReleased( -2 );
        assertEquals( screen.clipHeight - screen.lineBuffer[0] * 16, screen.scrollY );
        screen.keyPressed( -1 );
        Thread.sleep( 300 );
        screen.keyReleased( -1 );
        assertTrue( screen.scrollY > screen.clipHeight - screen.lineBuffer[0] * 16 );
        Emulator.press( -7 );
        assertEquals( GameScreen.STATE_MENU, screen.state );
    }

    @Test
    public void aboutShowsVersion() throws Exception
    {
        Emulator.press( -1 );
        Emulator.press( -1 );
        Emulator.press( -5 );
        assertEquals( 6, screen.state );
        // listStrings[21] holds the version that replaced $VER$ when the strings were loaded.
        assertTrue( screen.listStrings[21].indexOf( "Version 1.0.0" ) >= 0 );
        Emulator.press( -7 );
        assertEquals( GameScreen.STATE_MENU, screen.state );
    }
}
