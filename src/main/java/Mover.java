/**
 * Moves a position toward a target at up to maxSpeed, and plays a frame animation.
 */
final public class Mover
{
    
    // measure the offset to the target from the anchor instead of the position
    boolean usePrevAnchor;
    
    byte startFrame,
            state,
            health;
    
    boolean visible;
    
    byte bounceFrame;
    byte frameCount;
    byte flags;
    
    int frameIndex;
    
    // set once the position has reached the target
    boolean arrived;
    
    boolean awake;
    boolean active,
            finished;    
    
    Vec2 position = new Vec2();
    
    Vec2 anchor = new Vec2();
    
    // animation speed, fixed point
    int speed;
    
    int distance,
            maxStep,
            accum,
            minDistance;

    // outputs from the general motion computation
    int stepX, stepY;
    
    int maxSpeed,
        direction;
    
    int kind, kindIndex, timer;
    
    // target point of movement
    Vec2 target = new Vec2();
    
    // offset to the target
    Vec2 delta = new Vec2();
    
    public Mover( int x, int y )
    {
        speed = 65536;
        
        visible = true;
        
        position = new Vec2( x, y );
        anchor = new Vec2( x, y );
        target = new Vec2( x, y );
    }
    
    // ==========================================================
    
    public final void setAnimation( int startFrame, int frames, int speed, int flags )
    { 
        this.startFrame = (byte)startFrame;
        this.frameCount = (byte)frames;
        this.speed = speed;
        this.flags = (byte)flags;
        
        // zero the elapsed
        accum = 0;
        
        // a ping pong animation plays the frames forward and back again
        if ( (this.flags & FLAG_PINGPONG) == FLAG_PINGPONG )
        {
            // Ping-pong with n frames runs 2n-2 steps; for example 3 frames play 0,1,2,1.
            this.frameCount = (byte)(frames * 2 - 2);
            
            // the frame where playback turns around
            this.bounceFrame = (byte)frames;
        }
        
        if ( (this.flags & FLAG_REVERSE) == FLAG_REVERSE )
        {
            frameIndex = (this.startFrame + frames - 1);
        }
        else
        {
            frameIndex = this.startFrame;
        }
        
        finished = false;
    }
    
    static byte FLAG_NONE = 0;
    static byte FLAG_LOOP = 1;
    static byte FLAG_REVERSE = 2;
    static byte FLAG_PINGPONG = 4; // plays forward and then backward
    
    public final void update( final int delta )
    {  
        // offset between the target and the anchor or the current position
        if ( usePrevAnchor )
        {
            this.delta.coordX = target.coordX - anchor.coordX;
            this.delta.coordY = target.coordY - anchor.coordY;
        }
        else
        {
            this.delta.coordX = target.coordX - position.coordX;
            this.delta.coordY = target.coordY - position.coordY;
        }

        if ( this.delta.coordX == 0 && this.delta.coordY == 0 )
        {
            position.coordX = target.coordX;
            position.coordY = target.coordY;
            arrived = true;
        }
        else
        {
            // A zero maxSpeed gives no step, so the position jumps straight to the target.
            distance = Vec2.magnitude( this.delta );

            // the furthest the position may move this step
            maxStep = FixedMath.mul( maxSpeed, delta );
            
            // Closer than minDistance counts as arrived, but the position does not snap to the
            // target.
            if ( minDistance != 0 && distance < minDistance )
            {
                arrived = true;
                this.delta.coordX = 0;
                this.delta.coordY = 0;
            }
            else if ( distance > maxStep )
            {
                // step towards the target
                Vec2.normalize( this.delta,
                    this.delta  );
                
                stepX = FixedMath.mul( this.delta.coordX, maxStep );
                stepY = FixedMath.mul( this.delta.coordY, maxStep );
                
                position.coordX += stepX;
                position.coordY += stepY;
                
                arrived = false;
            }
            else
            {
                // close enough, snap to the target
                position.coordX = target.coordX;
                position.coordY = target.coordY;
                
                arrived = true;
            }
        }
        
        // a still frame does not advance
        if ( frameCount == 0 )
        {
            // An animation with no frame count shows only startFrame and counts as finished at
            // once.
            frameIndex = startFrame;
            finished = true;
            
            return;
        }
        
        if ( !finished ) // not finished
        {
            // accum counts frames in fixed point; speed 393216 is 6 frames per unit of delta.
            accum += FixedMath.mul( speed, delta );
            
            if ( accum >= FixedMath.toFixed( frameCount ) )
            {
                if ( (flags & FLAG_LOOP) == FLAG_LOOP )
                {
                    // reset time
                    accum %= FixedMath.toFixed( frameCount );
                }
                else
                {
                    // hold the last frame
                    accum = FixedMath.toFixed( frameCount - 1 );
                    finished = true;
                }
            }
        }
        
        int frame = FixedMath.toInt( accum );
        
        // ping pong animations play back down after the bounce frame
        if ( (this.flags & FLAG_PINGPONG) == FLAG_PINGPONG )
        {
            if ( frame >= bounceFrame )
            {
                // mirror it around the last spot
                frame = frameCount - frame;
            }
        }
        
        if ( (flags & FLAG_REVERSE) == FLAG_REVERSE )
        {
            // a ping-pong animation has bounceFrame frames, not frameCount
            frameIndex = (startFrame + ( (flags & FLAG_PINGPONG) == FLAG_PINGPONG ? bounceFrame : frameCount ) - 1 - frame);
        }
        else
        {
            frameIndex = startFrame + frame;
        }

    }

}
