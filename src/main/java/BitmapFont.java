/*
 * Draws text from one glyph sheet image, using a spec resource that gives each glyph's position
 * and size on the sheet. The constructor reads the spec through load, which fills glyphData with
 * four values per glyph and then calls buildIndex to map each charset character to its glyph
 * number. drawString and measure walk a string through indexMap and glyphData in the same way, so
 * measured widths match drawn advances. drawString narrows the Graphics clip to each glyph so only
 * that part of the sheet shows, and afterwards restores the caller's clip if any glyph was drawn.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
    
    public BitmapFont( Image i, String ofResourceFile, String ofChars, byte charSpacing )
    {        
        spaceWidth = 1;
        // The map covers codes 0 to 0x17f, the same range that drawString and measure clamp
        // characters to, so every clamped code indexes within bounds.
        indexMap = new char[ 256 + 128 ];
        
        // load the spec file into memory
        DataInputStream in = new DataInputStream( getClass().getResourceAsStream(ofResourceFile) );
        try
        {
            load( i, in, ofChars, charSpacing );
        }
        catch( Exception e ) {}
        try { in.close(); } catch( Exception e ) {}
        
        System.gc();
    }
    
    public final void load( Image img, DataInputStream fin, String ofChars,
            byte charSpacing )
    {
        sheet = img;
        
        // the spec file is layed out as so:
        // (byte) glyph count
        // (n bytes) (byte) glyphX0, (byte) glyphY0, (byte) glyphW0, (byte) glyphH0,
        //  (repeat n times)
        
        glyphData = null;
        
        System.gc();
        
        // load the spec block 
        try {
            glyphCount = (char)fin.read();
            
            int pos = 0;
            glyphData = new char[ glyphCount * 4 ];
            
            // read the glyph specs
            for ( int i = 0; i < glyphCount * 4; i++ )
            {
                glyphData[i] = (char)fin.read();
            }
            
            // The line height is the height of glyph 0, the fourth value of the first record.
            lineHeight = glyphData[3];
        }
        catch( IOException e ) { return; }
        
        sheet = img;
        charset = ofChars;
        spaceWidth = charSpacing;
                
        buildIndex();
        
        System.gc();
    }
        
    public final void buildIndex()
    {
        
        // create the character index
        
        for ( char i = 0; i < charset.length(); i++ )
        {
            char c = charset.charAt( i );
            // Characters not in the charset keep the default 0 and so draw as glyph 0. A character
            // listed twice maps to its last position.
            indexMap[ c ] = i;
        }
    }
    
    // ==========================================================
    
    final public void drawString( Graphics g, String str, int x, int y, int align, int spacing )
    {
        final int OLDCX = g.getClipX();
        final int OLDCY = g.getClipY();
        final int OLDCW = g.getClipWidth();
        final int OLDCH = g.getClipHeight();
        
        int MAXCX = OLDCX + OLDCW;
        int MAXCY = OLDCY + OLDCH;
        
        boolean clipped = false;
        
        // RIGHT moves the start left by the full measured width and HCENTER by half of it. VCENTER
        // and BOTTOM do the same vertically, using the line height.
        if ( (align & Graphics.RIGHT) == Graphics.RIGHT )
        {
            x -= measure( str, spacing );
        }
        
        if ( (align & Graphics.HCENTER) == Graphics.HCENTER )
        {
            x -= measure( str, spacing ) >> 1;
        }
        
        if ( (align & Graphics.VCENTER) == Graphics.VCENTER )
        {
            y -= getLineHeight() >> 1;
        }
        
        if ( (align & Graphics.BOTTOM) == Graphics.BOTTOM )
        {
            y -= getLineHeight();
        }
        
        for ( int i = 0; i < str.length(); i++ )
        {
            char glyph = str.charAt( i );
            
            // replace any characters that are not from the acceptable range
            // with the question mark
            if ( glyph < 0 || glyph > 0x17f ) glyph = '?';
            
            if (glyph == ' ')
            {
                x += spaceWidth;
            }
            else
            {
                glyph = indexMap[ glyph ];
                
                final int GW = glyphData[(glyph << 2) + 2],
                        GH = glyphData[(glyph << 2) + 3];
                
                final int MAXGX = x + GW;
                final int MAXGY = y + GH;
                
                // A glyph wholly outside the caller's clip is not drawn, but x still advances past
                // it below.
                if ( MAXGX <= OLDCX || x >= MAXCX
                        || MAXGY <= OLDCY || y >= MAXCY )  // glyph lies outside the current clip
                {
                    
                }
                else
                {
                    clipped = true;
                    int drawCW = GW, drawCH = GH, drawCX = x,
                            drawCY = y;
                    
                    // The glyph box is cut to the caller's clip. For x 5, width 8 and clip left
                    // 10, drawCW becomes 3 and drawCX 10, so only the glyph's last three columns
                    // show.
                    if ( x < OLDCX )
                    {
                        drawCW -= OLDCX - x;
                        drawCX = OLDCX;
                    }
                    
                    if ( y < OLDCY )
                    {
                        drawCH -= OLDCY - y;
                        drawCY = OLDCY;
                    }
                    
                    if ( MAXCX < MAXGX )
                    {
                        drawCW = MAXCX - drawCX;
                    }
                    
                    if ( MAXCY < MAXGY )
                    {
                        drawCH = MAXCY - drawCY;
                    }
                    
                    if ( drawCW < 0 ) drawCW = 0;
                    if ( drawCH < 0 ) drawCH = 0;
                    
                    g.setClip( drawCX, drawCY, drawCW, drawCH );
                    
                    // draw the glyph
                    g.drawImage( sheet, x - glyphData[(glyph << 2) + 0],
                        y - glyphData[ (glyph << 2) + 1], Graphics.LEFT | Graphics.TOP );
                }
                
                x += GW + spacing;
            }
        }
        
        // The caller's clip is set back only if a glyph changed it.
        if ( clipped )
        {
            g.setClip( OLDCX, OLDCY, OLDCW, OLDCH );
        }
    }
    
    // ==========================================================
    
    // retreive the number of the pixels from the top to the bottom line of text
    final public int getLineHeight()
    {
        return lineHeight;
    }
    
    // ==========================================================
    
    public final byte getGlyphHeight( byte of )
    {
        // of is a glyph number, not a character. of << 2 is the start of its four-value record,
        // and +3 is its height.
        return (byte)glyphData[(of << 2 ) + 3];
    }
    
    // ==========================================================
    
    final public int measure( String s, int charSpacing )
    {
        
        // Sums the same advances drawString uses: each non-space glyph's width plus charSpacing.
        // So "ab" with widths 5 and 6 and spacing 1 gives 13, which includes the spacing after the
        // last glyph.
        int strW = 0;
        
        for ( int i = 0; i < s.length(); i++ )
        {
            char c = s.charAt(i);
            if ( c < 0 || c > 0x17f ) c = '?';
            
            if ( c == ' ' ) {
                strW += spaceWidth;
                continue;
            }
            
            char idx = indexMap[ c ];
            strW += (glyphData[(idx<<2) + 2] + charSpacing);
        }

        return strW;
    }
    
    // ==========================================================
    
    char indexMap[];
    /**
     * Four values per glyph in spec order: sheet x, sheet y, width, height.
     */
    char glyphData[];
    
    byte spaceWidth;
    char glyphCount;
    
    int lineHeight;
    
    Image sheet = null;
    
    String charset; 
}
