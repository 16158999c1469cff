/**
 * Holds a vector as fixed-point coordinates, plus extra fields that other classes use for their
 * own per-object data. Its static helpers compute the vector's length and scale it to unit length
 * through FixedMath.
 */
final public class Vec2
{
    
    // stores the coordinates..
    int coordX,
            coordY;
    
    int spare;
    
    byte level;
    
    byte mode;
    
    int extra;
    
    boolean dirty;
    
    public Vec2( int x, int y )
    {
        coordX = x;
        coordY = y;
    }
    
    public Vec2()
    {
        
    }
    
    // length of the vector in fixed point
    final public static int magnitude( Vec2 v )
    {
        int absx = Math.abs( v.coordX );
        int absy = Math.abs( v.coordY );

        return FixedMath.sqrt( FixedMath.mul( absx, absx ) + FixedMath.mul( absy, absy ) );
    }
    
    // ==========================================================
    
    // writes raw scaled to unit length into normalized
    final public static void normalize( Vec2 normalized, Vec2 raw )
    {
        // MAG is taken before either write, and each component reads only its own raw value, so
        // normalized and raw may be one object, as Mover.update passes.
        final int MAG = magnitude( raw );
        
        normalized.coordX = FixedMath.div( raw.coordX, MAG );
        normalized.coordY = FixedMath.div( raw.coordY, MAG );
    }
    
    // ==========================================================

}
