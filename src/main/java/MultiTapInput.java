import javax.microedition.lcdui.Graphics;

/**
 * Phone-keypad text entry: repeated taps on one digit key cycle that key's letters.
 */
final public class MultiTapInput
{
    
    // ticks left before the pending character is accepted
        long timer;
    int maxLength,
            lastKey;
    
    boolean pending,
            shiftOn;
    
    GameScreen screen;
    
    /**
     * Row n holds the letters for key n, with the digit last.
     */
    final static char[][] characterOrder = { { ' ', '0' },
        { '.', ',', '1' },
        { 'a', 'b', 'c', '2' },
        { 'd', 'e', 'f', '3' },
        { 'g', 'h', 'i', '4' },
        { 'j', 'k', 'l', '5' },
        { 'm', 'n', 'o', '6' },
        { 'p', 'q', 'r', 's', '7' },
        { 't', 'u', 'v', '8' },
        { 'w', 'x', 'y', 'z', '9' }
    };
    
    int tapIndex;
    
    // the render tick.
    byte cursorBlink;
    
    public MultiTapInput( GameScreen screen, int maxLen )
    {
        this.screen = screen;
        
        maxLength = maxLen;
        text = "";
    }
    
    // remove the last character from the text
    final void backspace()
    {
        if ( text.length() > 0 )
        {
            text = text.substring( 0, text.length() - 1 );
        }
    }
    
    // PUBLIC FUNCTIONS
    // ==========================================================
    
    final void render( Graphics g, int x, int y )
    {
        // The text is centred on x, so the cursor is placed at x plus half its width.
        screen.drawFontText( g, text, x, y, Graphics.TOP | Graphics.HCENTER );
        
        // measure the width of the typed text
        int rx = screen.smallFont.measure( text, 1 );
        
        // draw the flashing cursor
        if ( text.length() < maxLength &&
                ( !pending || rx == 0 )
                && cursorBlink < 2 )
        {
            screen.drawFontText( g, "_", x + rx/2,
                    y, Graphics.TOP | Graphics.LEFT );        
        }
        
        cursorBlink++;
        
        final byte BLINKDELAY = 5;
        
        if ( cursorBlink == BLINKDELAY ) cursorBlink = 0;
        
        if ( pending )
        {
            // A pending character is accepted after 15 render frames with no further tap.
            timer--;
            
            if ( timer == 0 )
            {
                pending = false;
                tapIndex = 0;
            }
        }
    }
    
    // ==========================================================
    
    // handle a key press for the text input
    final void onKey( int whichKey )
    {
        // Key -1, '#' and '*' each toggle shift.
        if ( whichKey == -1 || whichKey == '#' || whichKey == '*' )
        {
            if ( shiftOn )
            {
                shiftOn = false;
            }
            else
            {
                shiftOn = true;
            }
        }
        
        if ( whichKey >= '0' && whichKey <= '9' )
        {   
            if ( pending )
            {
                // check if we're cycling the key right now
                if ( lastKey == whichKey )
                {
                    // Another tap on the same key replaces the last character with the next one,
                    // wrapping back to the first.
                    tapIndex++;
                    
                    if ( tapIndex == characterOrder[ whichKey - '0' ].length )
                    {
                        tapIndex = 0;
                    }
                    
                    // remove the old one
                    backspace();
                }
                else
                {
                    // A different key accepts the pending character and starts a new one at the
                    // key's first letter.
                    tapIndex = 0;
                }   
                
            }
            
            // begin a new output of a glyph on the pad
            timer = timeout;
            
            lastKey = whichKey;
            
            // Once the text is full a tap does nothing and leaves no character pending.
            pending = text.length() < maxLength;
            if ( pending )
            {
                if ( shiftOn &&
                        characterOrder[ whichKey - '0' ][tapIndex] >= 'a'
                        && characterOrder[whichKey-'0'][tapIndex] <= 'z' )
                {
                    // Subtracting 32 turns 'a' to 'z' into 'A' to 'Z'.
                    text += (char)(characterOrder[ whichKey - '0' ][tapIndex] - 32);
                }
                else
                {
                    text += characterOrder[ whichKey - '0' ][tapIndex];
                }
                
            }
        }
    }
    
    
    // MEMBER VARIABLES
    // ==========================================================
    
    // the timeout before the next character is allowed to be changed
    // to another glyph
    final static long timeout = 15L;
    
    String text;    
}
