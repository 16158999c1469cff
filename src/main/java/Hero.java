import javax.microedition.lcdui.Graphics;

/**
 * The player character: state -66 dead, -1 dying, 0 free to move, 1 action animation, 2 hurt.
 */
public final class Hero
{
    // Mover used for animations
    Mover mover;
    
    // remaining lives
    byte lives;
    
    Game game;
    
    // onSlope is set when the hero stands on a sloped ledge; airborne is set
    // while the hero is in the air and cleared on landing
    boolean onSlope,
            airborne;
    
    // counts the hurt pose down
    int hurtTimer;
    
    byte state;
    
    boolean flashing;
    int flashTimer;
    
    boolean powerActive;
    int powerTimer = 0;
    
    // set while the power on key 0 may be used
    boolean canUsePower;
    
    // cleared when the action key reached an object in range
    boolean striking;
    
    // horizontal reach of the action key
    int interactRange;
    
    // the hero sprite is drawn at this offset from its world position;
    // hitHalfW and hitHalfH are the half sizes of the hit box
    int offsetX, offsetY, hitHalfW, hitHalfH;
    
    // position data; world positions and velocities use 16.16 fixed point
    int screenX,
            screenY,
            worldX,
            prevX,
            worldY,
            prevY,
            velX,
            velY,
            facing;
    
    int hitHeight;
    
    Vec2 startPosition;
    
    // what hurt the hero: a hazard type or, above 50, an actor kind
    byte hurtCause;
    
    final static byte CHARACTER_FACING_LEFT = -1;
    final static byte CHARACTER_FACING_RIGHT = 1;

    boolean hasKey;
    

    // ==========================================================
    
    //CONSTRUCTOR 
    public Hero( Game g )
    {
        lives = 3;
        game = g;
        velY = 0;
        velX = 0;
        
        airborne = false;
        onSlope = false;
        flashing = false;
        canUsePower = false;
        hasKey = false;
        
        startPosition = new Vec2();
        
        mover = new Mover( 0, 0 );
        
        mover.health = 100;
        
        state = 0;
        
        powerActive = false;
    }

    
    
    // ==========================================================
    
    public final void adjustHealth( byte amount )
    {
        // Changes to health are ignored while dying or dead.
        if ( state < 0 ) return;
        
        mover.health += amount;
        
        if ( mover.health <= 0 )
        {
            // When health runs out a life is lost; on the last life the hero dies, otherwise he
            // blinks and health refills to 100.
            lives--;
            
            if ( lives == 0 )
            {
                die();
                
                mover.health = 0;
                
                game.game.playSound( (byte) 5 );
            }
            else
            {
                state = 0;
                flashing = true;
                // 2500 units drop by 100 each update, so the blinking lasts 25 updates.
                flashTimer = 2500;
                mover.health = 100;
            }
        }
        
        // Health is capped at 100.
        if ( mover.health > 100 ) mover.health = 100;
    }
    
        
    final void paint( Graphics g, int camX, int camY )
    {
        // get the screen drawing location from the position
        if ( !mover.visible ) return;
        
        // World positions are 16.16 fixed point, so shifting right by 16 gives whole pixels.
        screenX = (worldX >> 16) - camX - offsetX;
        screenY = (worldY >> 16) - camY - offsetY;
        
        // draw the hero animation based on his state
        switch ( state )
        {
            case -66:
            case -1:
                
                // draw the death animation
                if ( facing == CHARACTER_FACING_LEFT )
                {
                    game.game.heroHurtSprite.drawX = screenX + deathOffsets[mover.frameIndex];
                }
                else
                {
                    // The right-facing death frames start at 3, so 3 is taken off to index
                    // deathOffsets.
                    game.game.heroHurtSprite.drawX = screenX - deathOffsets[mover.frameIndex - 3];
                }
                
                game.game.heroHurtSprite.drawY = screenY + 1;
                game.game.heroHurtSprite.index = mover.frameIndex;
                game.game.heroHurtSprite.drawTiles( g );
                
                break;
            case 0:
                
                // draw idle animation
                game.game.heroSprite.drawX = screenX;
                game.game.heroSprite.drawY = screenY;
                game.game.heroSprite.index = mover.frameIndex;
                game.game.heroSprite.drawTiles( g );
                
                break;
                
            case 1:
                
                // draw the action key animation
                game.game.heroStrikeSprite.drawX = screenX + strikeOffsets[mover.frameIndex] ;
                game.game.heroStrikeSprite.drawY = screenY;
                game.game.heroStrikeSprite.index = mover.frameIndex;
                game.game.heroStrikeSprite.drawTiles( g );
                
                break;
            case 2:
                
                game.game.heroHurtSprite.drawX = screenX;
                game.game.heroHurtSprite.drawY = screenY;
                game.game.heroHurtSprite.index = facing == CHARACTER_FACING_LEFT ? 0 : 3;
                game.game.heroHurtSprite.drawTiles( g );
                
                // Only a hurt by an actor draws the hit sprite beside the hero.
                if ( hurtCause > 50 )
                {
                    game.game.hitSprite.index = facing == CHARACTER_FACING_LEFT ?
                        0 : 1;
                    
                    game.game.hitSprite.drawX = screenX + hitOffsets[game.game.hitSprite.index];
                    game.game.hitSprite.drawY = screenY;
                    game.game.hitSprite.drawTiles( g );
                }
                
                break;
        }
    }
    
    // ==========================================================
    
    // horizontal sprite offsets per frame
    final static byte deathOffsets[] = { 4, 6, 12 };
    final static byte strikeOffsets[] = { -10, -2, 20, 12 };
    
    final static byte hitOffsets[] = { 10, 30 };
    
    // ==========================================================
    
    // call this when the character needs to just stand still
    public final void standStill()
    {
        // based on the facing, play some animation
        if ( facing == CHARACTER_FACING_LEFT )
        {
            mover.setAnimation( 0, 0, 0, mover.FLAG_NONE );
        }
        else
        {
            mover.setAnimation( 5, 0, 0, mover.FLAG_NONE );
        }
        
        state = 0;
        hurtCause = -1;
    }

    // ==========================================================
    
    public final void die()
    {
        // play the death animation for the current facing
        state = -1;
        
        if ( facing == CHARACTER_FACING_LEFT )
        {
            mover.setAnimation( 0, 3,
                262144, mover.FLAG_NONE );
        }
        else
        {
            mover.setAnimation( 3, 3,
                262144, mover.FLAG_NONE );
        }
    }
    
    // ==========================================================
    
    // push the hero back out of a platform box he moved into
    final void slideOut( int deltaX, int deltaY,
                                                 int platformHalfW, int platformHalfH, int dt )
    {
        // find the left, up, right, and bottom coordinates of the two objects
        int hX = hitHalfW, hY = hitHalfH;
        // The hero's box at its previous position, in fixed point.
        int xShiftedPrevX = prevX - (hX << 16),
            xShiftedPrevY = prevY - (hY << 16),
            xShiftedPrevMX = prevX + (hX << 16),
            xShiftedPrevMY = prevY + (hY << 16);
        
        // The shift binds after the plus and minus, so the whole edge in pixels is moved into
        // fixed point.
        int xShiftedPlatCX = deltaX - platformHalfW << 16,
            xShiftedPlatCY = deltaY - platformHalfH << 16,
            xShiftedPlatMX = deltaX + platformHalfW << 16,
            xShiftedPlatMY = deltaY + platformHalfH << 16;
        
        // fraction of the step that can be taken before touching an edge
        int xSign = 0, ySign = 0;
        
        // left edge
        if ( xShiftedPlatMX < xShiftedPrevX )
        {
            if ( velX < 0 )
            {
                // The fraction of this step's velocity that brings the hero up to the edge; it
                // stays 0 when he is moving away from the edge.
                xSign = FixedMath.div( (xShiftedPlatMX - xShiftedPrevX ), velX );
            }
        }
        // right edge
        else if ( xShiftedPrevMX < xShiftedPlatCX )
        {
            if ( velX > 0 )
            {
                xSign = FixedMath.div( (xShiftedPlatCX - xShiftedPrevMX), velX );
            }
        }
        
        // top edge
        if ( xShiftedPlatMY < xShiftedPrevY )
        {
            if ( velY < 0 )
            {
                ySign = FixedMath.div( (xShiftedPlatMY - xShiftedPrevY), velY );
            }
        }
        // bottom edge
        else if ( xShiftedPrevMY < xShiftedPlatCY )
        {
            if ( velY > 0 )
            {
                ySign = FixedMath.div( (xShiftedPlatCY - xShiftedPrevMY), velY );
            }
        }
        
        // Moves back to the previous position plus that fraction of velocity, which puts the hero
        // right at the edge.
        worldX = prevX + FixedMath.mul( velX, xSign );
        worldY = prevY + FixedMath.mul( velY, ySign );
        prevX = worldX;
        prevY = worldY; 
        
        // distances between the facing edges, in pixels
        int lDelta = Math.abs( xShiftedPlatMX - xShiftedPrevX ) >> 16;
        
        int rDelta = Math.abs( xShiftedPlatCX - xShiftedPrevMX ) >> 16;
        
        int tDelta = Math.abs( xShiftedPlatMY - xShiftedPrevY ) >> 16;
        
        int bDelta = Math.abs( xShiftedPlatCY - xShiftedPrevMY ) >> 16;
            
        // nearest horizontal and nearest vertical edge
        int low1 = lDelta, low2 = tDelta;
        
        if ( rDelta < low1 )
        {
            low1 = rDelta;
        }
        
        if ( bDelta < low2 )
        {
            low2 = bDelta;
        }
        
        // stop the motion along the axis of the closer edge
        if ( low1 < low2 ) 
        {
            velX = 0;
        }
        else if ( low2 < low1 )
        {   
            // landing too fast hurts
            if ( velY >> 16 > 130 )
            {
                // Vertical speed above 130 pixels per unit does damage equal to the excess; the
                // cast to byte wraps if the excess is above 128.
                adjustHealth( ((byte)(130 - (velY>>16))) );
            }
            
            velY = 0;
            
            // Being nearer the platform's top than its bottom counts as landing, which allows
            // jumping again.
            if ( bDelta < tDelta )
            {
                // landed on top of the platform
                airborne = false;
            }
        }

        // advance the total amount right here
        worldX += FixedMath.mul( velX, dt );
        worldY += FixedMath.mul( velY, dt );

    }

    // ==========================================================
    
    // Process the motion on a sloped ledge instead of a flat platform.
    // DIRY tells which way the ledge slopes (2 or 3).
    final void keepOnPlatform( int deltaX, int deltaY,
                  int platformHalfW, int platformHalfH, int dt, final int DIRY )
    {
        int drawX = worldX >> 16;
       
       int xDelta = drawX - deltaX;
       
       // moving off the low end of the ledge is handled as a plain box
       if ( DIRY == 2 && xDelta > 0 )
       {
           if ( velX < 0 )
           {
                if ( drawX > deltaX + platformHalfW
                   )
                {
                    slideOut( deltaX, deltaY,
                        platformHalfW, platformHalfH, dt );

                    return;
                }
           }
       }
       else if ( DIRY == 3 && xDelta < 0 )
       {
            if ( velX > 0 )
            {
                 if ( drawX < deltaX - platformHalfW )
                 {
                    slideOut( deltaX, deltaY, platformHalfW, platformHalfH, dt );

                    return;
                 }
           }
       }
       
       // below the ledge, handle it as a plain box
       if ( worldY >> 16 > deltaY + platformHalfH )
       {
            slideOut( deltaX, deltaY, platformHalfW, platformHalfH,
                dt );
                  
            return;
       }
       
       int dcx = deltaX - platformHalfW << 16;
       
       // how far along the ledge the hero stands, 0 to 1 in fixed point
       int total = FixedMath.div( worldX - dcx, platformHalfW << 17 );

       if ( total > 65536 ) total = 65536;
       if ( total < 0 ) total = 0;
       
       // y position on the slope
       int finalY;
       
       if ( DIRY == 2 )
       {
            // For DIRY 2 the surface rises from the ledge's bottom to its top as total goes from 0
            // to 1; DIRY 3 is the mirror image.
            finalY = (deltaY + platformHalfH -
                hitHalfH << 16)
                - FixedMath.mul( platformHalfH << (16 + 1), total );
       }
       else
       {
            finalY = (deltaY + platformHalfH -
                hitHalfH << 16) - FixedMath.mul( platformHalfH << ( 16 + 1 ),
                65536 - total );
       }

       // Only a hero below the surface is moved up onto it; one above it keeps falling.
       if ( finalY >= worldY )
       {
            return;
       }
        
        airborne = false;
        
        // put the entity onto the ledge
        worldY = finalY;
        
        // landing too fast hurts
        if ( velY >> 16 > 130 )
        {
            adjustHealth( ((byte)(130 - (velY>>16))) );
        }
        
        velY = 0;

        onSlope = true;
    }
    
    // ==========================================================
    
    public final void startHurt( int cause )
    {
        // A dying or dead hero takes no hurt pose.
        if ( state < 0 ) return;
        
        hurtCause = (byte)cause;
        
        if ( facing == CHARACTER_FACING_LEFT )
            mover.setAnimation( 0, 0, 0, mover.FLAG_NONE );
        else
            mover.setAnimation( 3, 0, 0, mover.FLAG_NONE );          

        state = 2;
        // The hurt pose lasts 250 units, which drop by 100 each update.
        hurtTimer = 250;
        
        game.game.playSound( (byte) 2 );
    }
    
    // ==========================================================
    
    public final void onKeyPressed( int key )
    {
        switch ( key )
        {
            // action key
            case 53:
            // 53 is the '5' key; -5 is taken as the centre soft key.
            case -5:
                
                if ( state == 0 )
                {
                    striking = true;
                    
                    // interact with the first door in range in front of the hero
                    if ( game.doors != null )
                    {
                        for ( int i = 0; i < game.doors.length; i++ )
                        {
                            Vec2 a = game.doors[i];
                            
                            // Hidden doors and ones already open are skipped.
                            if ( !a.dirty || a.mode != 0 ) continue;
                            
                            // the door must be ahead of the hero within interactRange, and
                            // within a door's height of him; one who has not turned faces right
                            int ahead = facing == CHARACTER_FACING_LEFT ? worldX - a.coordX >> 16 : a.coordX - worldX >> 16;
                            if ( ahead < 0 || ahead > interactRange
                                || Math.abs( a.coordY - worldY >> 16 )
                                    > game.game.doorImages[game.tileSetIndex][2].getHeight() )                                    
                            {
                            }
                            else
                            {
                                // Kind 5 is taken without a key; any other kind uses up the hero's
                                // key or shows a message.
                                if ( a.level == 5 )
                                {
                                    a.mode = 1;
                                    game.game.playSound( (byte) 7 );
                                }
                                else
                                {
                                    if ( hasKey )
                                    {
                                        // the key is used up
                                        a.mode = 1;

                                        hasKey = false;
                                        
                                        game.game.playSound( (byte) 7 );
                                        
                                    }
                                    else
                                    {   
                                        game.game.showMessage(
                                            game.game.listStrings[ 30 ],
                                            1500 );
                                    }
                                }
                                
                                striking = false;
                                
                                break;
                            }
                        }
                    }
                    
                    // The action animation plays only when no actor was reached.
                    if ( striking )
                    {
                        if ( facing < 0 )
                        {
                            mover.setAnimation( 0, 2, 262144, mover.FLAG_NONE );
                        }
                        else
                        {
                            mover.setAnimation( 2, 2,
                                262144, mover.FLAG_NONE );
                        }

                        state = 1;
                    }
                }
                
                break;
                
            // power input
            case '0':
                // The power can be used once; canUsePower has to be set again before another use.
                if ( canUsePower && !powerActive )
                {
                    canUsePower = false;
                    powerActive = true;
                    
                    powerTimer = 10000;
                    
                    game.game.playSound( (byte) 3 );
                }
                
                break;
        }
    }
    
    final void update( final int dt )
    {
        // The start-of-step position is kept for slideOut, which moves back along this step.
        prevX = worldX;
        prevY = worldY;
        
        velX = 0;
        
        if ( flashing )
        {
            if ( flashTimer > 0 )
            {
                // Each update flips visibility, so the hero blinks until flashTimer reaches 0.
                flashTimer -= 100;
                
                // blink while flashing
                mover.visible = !mover.visible;
            }
            else
            {
                mover.visible = true;
                flashing = false;
                flashTimer = 0;
                
                // a hero who died while blinking stays dying
                if ( state >= 0 ) standStill();
            }
        }
        
        switch ( state )
        {
            case -66:
                return;
            case -1:
                
                // wait for the death animation to finish
                if ( mover.finished )
                {
                    state = -66;
                    // Sent once, as state changes to -66 and later updates return early.
                    game.game.setSubState( (byte) 5 );
                }
                
                break;
            case 0:
                
                // While the power is active the hero only turns and stands; movement is handled
                // below.
                if ( powerActive )
                {
                    if ( powerTimer > 0 )
                    {
                        powerTimer -= 100;
                    }
                    else
                    {
                        powerActive = false;
                        powerTimer = 0;
                        game.game.scrollUp = false;
                        
                        // When the power ends the hero counts as airborne, so he falls and cannot
                        // jump until he lands.
                        airborne = true;
                    }
                    
                    if ( game.game.rightHeld )
                    {
                        facing = 1;
                    }
                    
                    if ( game.game.leftHeld )
                    {
                        facing = -1;
                    }
                    
                    // based on the facing, play some 
                    if ( facing == CHARACTER_FACING_LEFT )
                    {
                        mover.setAnimation( 0, 0, 0, mover.FLAG_NONE );
                    }
                    else
                    {
                        mover.setAnimation( 5, 0, 0, mover.FLAG_NONE );
                    }
                    
                    break;
                }

                // idle animation when there is no input
                if ( game.game.leftHeld || game.game.rightHeld
                        || game.game.scrollDown || game.game.scrollUp
                        || airborne )
                {

                }
                else if ( facing == CHARACTER_FACING_LEFT )
                {
                    mover.setAnimation( 0, 0, 0, mover.FLAG_NONE );
                }
                else
                {
                    mover.setAnimation( 5, 0, 0, mover.FLAG_NONE );
                }
                
                if ( game.game.leftHeld )
                {                                            
                    // Walking is blocked past the level edges, allowing for the sprite offset.
                    if ( worldX >> 16 >= offsetX )
                    {
                        // restart the walk unless it is already running
                        if ( facing != -1 
                                || (facing == -1 && mover.startFrame != 1 )
                                || (facing == -1 && mover.startFrame == 1 && mover.finished ) )
                        {
                            if ( airborne )
                            {
                                mover.setAnimation( 4, 0, 0, mover.FLAG_NONE );
                            }
                            else
                            {
                                mover.setAnimation( 
                                        1,
                                        3,
                                        393216,
                                        mover.FLAG_PINGPONG );
                            }
                            
                        }
                        
                        // -4587520 is -70 pixels per unit in 16.16.
                        velX = -4587520;
                        facing = CHARACTER_FACING_LEFT;
                    }
                }
                if ( game.game.rightHeld )
                {
                    if ( worldX >> 16 <= game.mapWidth - offsetX )
                    {
                        if ( facing != 1 
                                || (facing == 1 && mover.startFrame != 6 )
                                || (facing == 1 && mover.startFrame == 6 && mover.finished ) )
                        {
                            if ( airborne )
                            {
                                mover.setAnimation( 9, 0, 0, mover.FLAG_NONE );
                            }
                            else
                            {
                                mover.setAnimation( 
                                        6,
                                        3,
                                        393216,
                                        mover.FLAG_PINGPONG );
                            }
                        }
                        
                        velX = 4587520;
                        facing = CHARACTER_FACING_RIGHT;
                    }
                }
                
                // jump
                if ( !airborne && game.game.scrollUp )
                {
                    // 8192000 is 125 pixels per unit in 16.16, the same value as the fall-speed
                    // cap.
                    velY -= 8192000;
                
                    airborne = true;
                    
                    if ( facing < 0 )
                    {
                        mover.setAnimation( 4, 1,
                            393216,
                            mover.FLAG_NONE );
                    }
                    else
                    {
                        mover.setAnimation( 9, 1,
                            393216,
                            mover.FLAG_NONE );
                    }
                }
                        
                break;
                
            case 1:
                
                if ( mover.finished )
                {
                    standStill();
                }
                                            
                break;
            case 2:
                
                if ( hurtTimer > 0 )
                {
                    hurtTimer -= 100;
                    break;
                }
                
                standStill();
                break;
        }
        
        // The power moves the hero 3 pixels per update, with no gravity and no time scaling.
        if ( powerActive )
        {
            // free movement without gravity while the power lasts
            velY = 0;
            velX = 0;
                    
            if ( game.game.scrollUp )
            {
                worldY -= (3 << 16);
            }
            else if ( game.game.scrollDown )
            {
                worldY += (3 << 16);
            }
            
            if ( game.game.leftHeld )
            {
                worldX -= (3 << 16);
            }
            else if ( game.game.rightHeld )
            {
                worldX += (3 << 16);
            }
        }
        else if ( !powerActive )
        {
            // apply gravity
            velY += 786432;
        }
    
        mover.update( dt );
        
        worldX += FixedMath.mul( velX, dt );
        worldY += FixedMath.mul( velY, dt );
        
        onSlope = false;
        // The world update can call slideOut or keepOnPlatform, which set onSlope back to true.
        game.collideHero( dt );
        
        // The cap is applied after the move and the landing, so one step can use a faster speed
        // and a landing at it hurts.
        if ( velY > 8192000 )
        {
            velY = 8192000;
        }
        
    }
}
