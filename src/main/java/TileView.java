/*
 * Draws one tile of an evenly divided sheet image at drawX, drawY, cropped to the rectangle set by
 * setBounds. The constructor derives the tile size. drawTiles picks the tile by index, narrows the
 * Graphics clip to the visible part and draws the sheet offset behind it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileView
{
    
    // the area the tiles are cropped to
    int clipLeft,
            clipTop,
            clipRight,
            clipBottom;
    
    
    int cols, rows;
    
    int drawX,
            drawY;
    
    int index;
    
    byte tileCount = 1;
    
    Image sheet;
    
    int clippedX, clippedY, 
                clippedW, clippedH;
    
    int tileW, tileH;

    public TileView( Image tileSheet, int tileCols, int tileRows )
    {
        cols = tileCols;
        rows = tileRows;
        
        sheet = tileSheet;
        
        // size of one tile
        tileW = sheet.getWidth() / tileCols;
        // Integer division drops any remainder, so a sheet 50 wide split into 4 columns gives
        // tiles 12 wide.
        tileH = sheet.getHeight() / tileRows;
    }
    
    // ==========================================================
    
    // draws the tile at index, cropped to the clip area, and returns how
    // many times it was drawn
    final public int drawTiles( Graphics g )
    {
        // Tiles are counted left to right, then down. With 4 columns, index 6 is column 2, row 1,
        // at sheet offset 2 tileW across and tileH down.
        int
                tilesDrawn = 0;
                
        // offset of the tile inside the sheet
        int tileColX = tileW * (index % cols),
                tileColY = tileH * (index / cols);
        
        for ( char i = 0; i < tileCount; i++ )
        {
            clippedX = drawX;
            clippedY = drawY;
            this.clippedW = tileW;
            clippedH = tileH;
            
            if ( clippedX < clipLeft )
            {
                this.clippedW -= clipLeft - clippedX;
                clippedX = clipLeft;
            }
            
            if ( drawY < clipTop )
            {
                clippedH -= clipTop - clippedY;
                clippedY = clipTop;
            }
            
            // The right and bottom edges are trimmed to end at clipRight and clipBottom. A box
            // left with no width or height is skipped.
            if ( clippedX > clipRight - this.clippedW )
            {
                this.clippedW = clipRight - clippedX;
            }
            
            if ( clippedY > clipBottom - clippedH)
            {
                clippedH = clipBottom - clippedY;
            }
            
            if ( this.clippedW <= 0 || clippedH <= 0 ) continue;
            
            // The Graphics clip stays at this box afterwards, so a caller that relies on its own
            // clip must set it again.
            g.setClip( clippedX, clippedY, this.clippedW, clippedH );
            
            g.drawImage( sheet, drawX - tileColX, drawY - tileColY, 0 );

            ++tilesDrawn;
        }
        
        return tilesDrawn;
    }
    
    // ==========================================================
    
    public final void setBounds( int left, int top, int right, int bottom )
    {
        clipLeft = left;
        clipTop = top;
        clipRight = right;
        clipBottom = bottom;
    }
        
    // ==========================================================
    
}
