import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays numbered sounds; a sound plays only if all its flag bits are in mask.
 */
final class SoundPlayer
{
    
    // flags of the sounds that may play
    byte mask;
    
    // a Player per sound, or its path when no player could be made
    Object[] players;
    
    // flags for platform sound channel
    byte flags[];
    
    public SoundPlayer( byte allowedFlags, byte sources )
    {
        mask = allowedFlags;
        
        // init list of sounds
        players = new Object[sources];
        
        // init flags for the sounds approriately
        flags = new byte[ sources ];
    }
    
    public final void load( byte ix, String filename, String mimeType,
            byte usedFlag )
    {
        try
        {
            // keep the path until the player has been created
            players[ix] = filename;
            
            InputStream is = null;
            
            if ( (is = getClass().getResourceAsStream( filename ))
            == null ) return;
            
            Player p = Manager.createPlayer( is, mimeType );
    
            // realize the sound player
            p.realize();
             
            players[ix] = p;
            
            flags[ix] = usedFlag;
            
        }
        catch ( Exception e )
        {
        }
    }

    // ==========================================================
    
    // stop all sounds and play the given one the given number of times
    public final void play( byte ix, int times )
    {
        try
        {
            // flags[-1] throws before the -1 check below, so index -1 ends up in the catch.
            if ( (mask & flags[ix]) != flags[ix] )
                return;
            
            // stop if the sound has no descripotr
            if ( ix == -1 ) return;
            
            // Stopping everything first means only one sound plays at a time.
            stopAll();
        
            Player p = (Player)players[ix];
            
            if ( p != null )
            {
                p.prefetch();
                
                // set the loop count
                p.setLoopCount( times );
                
                // run the sound player here
                p.start();
            }
        }
        catch ( Exception e )
        {
        }
    }
   
    // ==========================================================
    
    public final void stopAll()
    {
        for ( byte i = 0; i < players.length; i++ )
        {
            stop( i );
        }
    }
    
    // stop specified sound
    public final void stop( byte index )
    {
        if ( index == -1 ) return;
        
        try
        {
            Player p = (Player)players[index];
            
            if ( p != null )
            {
                p.stop();
                
                // release the player's resources
                p.deallocate();
            }
        }
        catch ( Exception e )
        {
        }
    }
    
    // ==========================================================
    
}
