/**
 * 16.16 fixed point arithmetic.
 */
final class FixedMath
{
    static final int toFixed( int value )
    {
        return value << 16;
    }
    
    static final int toInt( int value )
    {
        // The arithmetic shift rounds down, so -1.5 becomes -2 and not -1.
        return value >> 16;
    }
    
    static final int mul( int a, int b )
    {
        // The product is formed in a long so that it cannot overflow before the shift; 1.5 * 2
        // gives 0x30000.
        return (int)( ((long)a * b) >> 16 );
    }
    
    static final int div( int a, int b )
    {
        // A divisor of 0 throws ArithmeticException.
        return (int)( ((long)a << 16) / b );
    }
    
    // the ratio a / b rounded up, so that the HUD bars fill at health 100 or power 10000
    static final int scale( int a, int b )
    {
        // Adding b - 1 rounds up, so a 60 px bar over 100 times 100 gives back exactly 60.
        return (int)( (((long)a << 16) + b - 1) / b );
    }
    
    static final int sqrt( int value )
    {
        // Integer square root of value << 16, which is the root in 16.16.
        if ( value <= 0 ) return 0;
        
        long n = (long)value << 16;
        long root = 0;
        // The highest power of four a long can need here, since value < 2^31 keeps n below 2^47.
        long bit = 1L << 46;
        
        while ( bit > n ) bit >>= 2;
        
        while ( bit != 0 )
        {
            if ( n >= root + bit )
            {
                n -= root + bit;
                root = (root >> 1) + bit;
            }
            else
            {
                root >>= 1;
            }
            bit >>= 2;
        }
        return (int)root;
    }
}
