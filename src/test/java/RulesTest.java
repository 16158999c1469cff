import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The rules the menu jobs rest on: fixed point, the strings file, the wrapped text, text entry and
 * the stored sound mode.
 */
public class RulesTest
{
    @Test
    public void fixedPointArithmetic()
    {
        assertEquals( 3 << 16, FixedMath.toFixed( 3 ) );
        assertEquals( -2, FixedMath.toInt( -0x18000 ) );
        assertEquals( 0x30000, FixedMath.mul( 0x18000, 0x20000 ) );
        // Division keeps the sign: -1 / 2 gives -0.5.
        assertEquals( -0x8000, FixedMath.div( -0x10000, 0x20000 ) );
        assertEquals( 0x8000, FixedMath.div( 200 << 16, 400 << 16 ) );
        assertEquals( 5 << 16, FixedMath.sqrt( 25 << 16 ) );
        // The root of 2 is 1.41420, with the last bit cut off.
        assertEquals( 0x16a09, FixedMath.sqrt( 2 << 16 ) );
        assertEquals( 0, FixedMath.sqrt( -1 ) );
        // a 60 px health bar is full at health 100 and holds 30 px at 50
        assertEquals( 60, FixedMath.scale( 60 << 16, 100 << 16 ) * 100 >> 16 );
        assertEquals( 30, FixedMath.scale( 60 << 16, 100 << 16 ) * 50 >> 16 );
    }

    @Test
    public void stringsFileGrowsTheTableAndSetsTheVersion() throws Exception
    {
        GameScreen screen = Emulator.start();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream( bytes );
        // Two entries, each an index and then a string; index 40 makes the table 41 long.
        out.writeInt( 2 );
        out.writeInt( 40 );
        out.writeInt( 21 );
        out.writeUTF( "v$VER$." );
        out.writeInt( 40 );
        out.writeUTF( "forty" );
        screen.loadStrings( new DataInputStream( new ByteArrayInputStream( bytes.toByteArray() ) ) );
        assertEquals( 41, screen.listStrings.length );
        assertEquals( "forty", screen.listStrings[40] );
        // $VER$ becomes 1.0.0.
        assertEquals( "v1.0.0.", screen.listStrings[21] );
        // Entries that the file does not name keep their strings.
        assertNotNull( screen.listStrings[30] );
    }

    @Test
    public void wrappedTextBreaksWrapsAndReadsFlags() throws Exception
    {
        GameScreen screen = Emulator.start();
        Graphics g = Image.createImage( 176, 220 ).getGraphics();
        g.setClip( 0, 0, 80, 100 );
        // 6 px glyphs with 1 px spacing: 72 px of text area holds ten characters
        String text = "33&aaaa bbbb cccc^dd^^ee";
        // the frame loop paints with the same line buffer, so the layout is read under its lock
        synchronized ( screen )
        {
            screen.drawWrappedText( g, text, 0, 17, false, true );
            int[] lines = screen.lineBuffer;
            // the empty line between the two breaks is not stored
            assertEquals( 4, lines[0] );
            // From index 1 each line takes three ints: start, end and flag.
            assertEquals( "aaaa bbbb", text.substring( lines[1], lines[2] ) );
            // A leading number followed by & gives the line its flag, here 33.
            assertEquals( 33, lines[3] );
            assertEquals( "cccc", text.substring( lines[4], lines[5] ) );
            assertEquals( "dd", text.substring( lines[7], lines[8] ) );
            assertEquals( -1, lines[9] );
            assertEquals( "ee", text.substring( lines[10], lines[11] ) );
        }
    }

    @Test
    public void multiTapTextCyclesAKeyAndStopsWhenFull()
    {
        // Text is limited to 3 characters.
        MultiTapInput input = new MultiTapInput( null, 3 );
        input.onKey( '2' );
        // A second tap on 2 turns a into b; another key accepts the letter.
        input.onKey( '2' );
        input.onKey( '3' );
        input.onKey( '4' );
        input.onKey( '4' );
        assertEquals( "bdh", input.text );
        // a full text takes no new letter, nor does a second tap change an accepted one
        input.onKey( '5' );
        input.onKey( '5' );
        assertEquals( "bdh", input.text );
    }

    @Test
    public void storedSoundModeIsReadBackUnlessTheMarkerIsWrong() throws Exception
    {
        GameScreen screen = Emulator.start();
        screen.audioTile.mask = 2;
        screen.saveSettings();
        screen.audioTile.mask = 0;
        screen.loadSettings();
        assertEquals( 2, screen.audioTile.mask );

        // A marker of 12 instead of 13 makes the stored mode be ignored.
        screen.recordStore.openForWrite();
        screen.recordStore.writeByte( (byte)12 );
        screen.recordStore.writeByte( (byte)1 );
        screen.recordStore.commit();
        screen.loadSettings();
        assertEquals( 2, screen.audioTile.mask );
    }
}
