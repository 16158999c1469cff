/*
 * Plays the level 0 jobs: walking, jumping, doors, pickups, fights, hazards, lives, pause and the
 * exit. Before each test, Emulator.newGame starts a new game and pauses the frame loop's updates.
 * The tests then feed keys straight to handleKeyPress and handleKeyRelease and run frames with
 * Emulator.step, each about 0.1 s. Emulator.placeHero puts the hero where a job starts, and x()
 * and y() read his position in whole pixels.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * The play jobs on level 0, started from the main menu of the running GameMIDlet.
 */
public class PlayTest
{
    GameScreen screen;
    Game game;

    @Before
    public void newGame() throws Exception
    {
        screen = Emulator.newGame();
        game = screen.level;
    }

    /**
     * Keeps key held for the given number of updates, because with the loop paused nothing else
     * runs frames.
     */
    void hold( int key, int steps )
    {
        screen.handleKeyPress( key );
        Emulator.step( steps );
        screen.handleKeyRelease( key );
    }

    int x()
    {
        return game.player.worldX >> 16;
    }

    int y()
    {
        return game.player.worldY >> 16;
    }

    @Test
    public void newGameLoadsAndDrawsLevelZero()
    {
        assertEquals( 0, game.tileSetIndex );
        assertEquals( 3, game.pickups.length );
        assertEquals( 2, game.doors.length );
        assertEquals( 51, game.actors[0].kind );
        assertEquals( 55, game.actors[1].kind );
        assertEquals( 30, game.hazards[0].kind );
        assertEquals( 31, game.hazards[1].kind );
        assertEquals( 4, game.props.length );
        assertEquals( 1, game.effects.length );
        assertNotNull( game.friend );
        // the full health bar, the hero and the floor
        assertEquals( 0xD21E1E, Emulator.pixel( 95, 4 ) );
        assertEquals( 0x5A8CE6, Emulator.pixel( x() - game.cameraX, y() - game.cameraY ) );
        assertEquals( 0x785A3C, Emulator.pixel( 100, 212 ) );
    }

    @Test
    public void heroWalksJumpsLandsAndTheCameraFollows()
    {
        hold( -4, 10 );
        assertEquals( 117, x() );
        // 88 is half the 176 px screen, the same offset placeHero clamps the camera with, so the
        // camera keeps the walking hero centred.
        assertEquals( x() - 88, game.cameraX );
        // up the slope onto the raised floor
        int y = y();
        assertTrue( y < 180 );
        // Three updates of the jump key lift him more than 20 px, and 20 more frames land him at
        // the same height with health unchanged. Dropping from y 20 onto that floor costs health.
        hold( -1, 3 );
        assertTrue( y() < y - 20 );
        Emulator.step( 20 );
        assertEquals( y, y() );
        assertFalse( game.player.airborne );
        assertEquals( 100, game.player.mover.health );
        // a long fall hurts on landing
        game.player.worldY = 20 << 16;
        Emulator.step( 20 );
        assertEquals( y, y() );
        assertTrue( game.player.mover.health < 100 );
        Emulator.placeHero( 30 );
        // the walk stops once the hero is past the edge by less than one step
        hold( 52, 10 );
        assertEquals( 9, x() );
        assertEquals( 0, game.cameraX );
    }

    @Test
    public void doorsOpenWithTheActionKeyAndTheKey()
    {
        Emulator.placeHero( 240 );
        // a jump does not clear the closed door
        screen.handleKeyPress( -4 );
        // With -4 held the whole time, 30 frames of jumping still leave him short of 280. Walking
        // on stops him at 267 against the closed door until -5 opens it.
        hold( -1, 30 );
        screen.handleKeyRelease( -4 );
        assertTrue( x() < 280 );
        hold( -4, 8 );
        assertEquals( 267, x() );
        screen.handleKeyPress( -5 );
        assertEquals( 1, game.doors[0].mode );
        hold( -4, 8 );
        assertTrue( x() > 300 );
        // from beyond a closed door: not while facing away from it, but while facing it
        game.doors[0].mode = 0;
        Emulator.placeHero( 310 );
        screen.handleKeyPress( -5 );
        Emulator.step( 10 );
        assertEquals( 0, game.doors[0].mode );
        hold( -3, 4 );
        assertEquals( 300, x() );
        screen.handleKeyPress( -5 );
        assertEquals( 1, game.doors[0].mode );

        // Without the key, 53 at the locked door only shows the message titled listStrings[30].
        // Once hasKey is set, the same key opens the door and uses the key up.
        Hero hero = Emulator.placeHero( 850 );
        hero.hasKey = false;
        hold( -4, 8 );
        assertEquals( 875, x() );
        screen.handleKeyPress( 53 );
        assertEquals( 0, game.doors[1].mode );
        assertTrue( screen.showingMessage );
        assertEquals( screen.listStrings[30], screen.title );
        hero.hasKey = true;
        Emulator.step( 20 );
        screen.handleKeyPress( 53 );
        assertEquals( 1, game.doors[1].mode );
        assertFalse( hero.hasKey );
    }

    @Test
    public void pickupsHealGiveTheKeyAndThePower()
    {
        Hero hero = Emulator.placeHero( 190 );
        hold( -4, 6 );
        // The first walk over pickups[0] leaves it at level 21 while health is full. Walking back
        // with 90 health heals to 100 and takes it (level -1).
        assertEquals( 21, game.pickups[0].level );
        hero.mover.health = 90;
        hold( -3, 6 );
        assertEquals( 100, hero.mover.health );
        assertEquals( -1, game.pickups[0].level );
        hold( -4, 10 );
        assertTrue( hero.hasKey );
        assertEquals( 0xE6B43C, Emulator.pixel( 154, 22 ) );

        Emulator.placeHero( 780 );
        hold( -4, 4 );
        assertTrue( hero.canUsePower );
        assertEquals( 0xFADC28, Emulator.pixel( 155, 8 ) );
        // Key 48 switches the power on. The ten jump updates are then expected to rise exactly 30
        // px and leave the timer at 9000, and 91 further updates run it out.
        screen.handleKeyPress( 48 );
        assertTrue( hero.powerActive );
        int y = y();
        hold( -1, 10 );
        assertEquals( y - 30, y() );
        assertEquals( 9000, hero.powerTimer );
        Emulator.step( 91 );
        assertFalse( hero.powerActive );
        // the pickup comes back and is taken again
        for ( int i = 0; i < 20 && !hero.canUsePower; i++ ) Emulator.step( 1 );
        assertTrue( hero.canUsePower );
    }

    @Test
    public void enemiesAndHazardsHurtAndTheHeroStrikesBack()
    {
        // kind 51 wakes and walks up; struck while it is still beyond its own reach, the first hit
        // leaves it at 0 health and the second kills it
        Hero hero = Emulator.placeHero( 373 );
        hold( -4, 1 );
        Mover actor = game.actors[0];
        // Strikes with -5 only when the hero is idle, the actor is at state 0 or below and less
        // than 14 px ahead of him. The loop stops once the actor reaches state 5, and one more
        // step deactivates it.
        for ( int i = 0; i < 200 && actor.state != 5; i++ )
        {
            if ( hero.state == 0 && actor.state <= 0 && ( actor.position.coordX >> 16 ) - x() < 14 )
            {
                screen.handleKeyPress( -5 );
            }
            Emulator.step( 1 );
        }
        assertTrue( actor.awake );
        assertEquals( 5, actor.state );
        Emulator.step( 1 );
        assertFalse( actor.active );

        // kind 55 wakes, walks up and attacks
        Emulator.placeHero( 960 );
        // Kind 55 is expected to hit once for 20, leaving itself at state 1 and the hero at state
        // 2.
        for ( int i = 0; i < 150 && hero.mover.health == 100; i++ ) Emulator.step( 1 );
        assertEquals( 1, game.actors[1].state );
        assertEquals( 80, hero.mover.health );
        assertEquals( 2, hero.state );

        hero = Emulator.placeHero( 620 );
        hero.mover.health = 100;
        for ( int i = 0; i < 30 && game.hazards[0].state != 2; i++ ) Emulator.step( 1 );
        assertEquals( 2, game.hazards[0].state );
        assertEquals( 80, hero.mover.health );
    }

    @Test
    public void aTimedHazardHurtsOnlyWhileActiveAndThenRests()
    {
        Hero hero = Emulator.placeHero( 725 );
        Mover hazard = game.hazards[1];
        // it may fire within the first updates on screen; from active, back to idle and active again
        for ( int i = 0; i < 10 && hazard.state != 1; i++ ) Emulator.step( 1 );
        int changes = 0;
        // In any frame where the hazard keeps its state, health must fall exactly when that state
        // is 1. The loop ends after two changes, idle and then back to 1.
        for ( int i = 0; i < 200 && changes < 2; i++ )
        {
            int was = hazard.state;
            int health = hero.mover.health;
            Emulator.step( 1 );
            if ( hazard.state != was )
            {
                changes++;
            }
            else
            {
                assertEquals( was == 1, hero.mover.health < health );
            }
        }
        assertEquals( 2, changes );
        assertEquals( 1, hazard.state );
    }

    @Test
    public void losingTheLastLifeEndsInGameOver() throws Exception
    {
        Hero hero = game.player;
        // From full health, -100 costs a life, refills health to 100 and starts the blinking.
        hero.adjustHealth( (byte)-100 );
        assertEquals( 2, hero.lives );
        assertEquals( 100, hero.mover.health );
        assertTrue( hero.flashing );
        hero.adjustHealth( (byte)-100 );
        // the last life is lost near the end of the blinking, which does not undo the death
        Emulator.step( 20 );
        hero.adjustHealth( (byte)-100 );
        assertEquals( -1, hero.state );
        Emulator.step( 20 );
        // After the dying frames the hero is expected at state -66 and the game at subState 5,
        // where -5 returns to the menu.
        assertEquals( -66, hero.state );
        assertEquals( 5, screen.subState );
        screen.handleKeyPress( -5 );
        assertEquals( GameScreen.STATE_MENU, screen.state );
    }

    @Test
    public void pauseResumesAndQuits()
    {
        // -6 pauses into subState 3, where a held -4 does not move the hero. -6 resumes play, and
        // -7 from a second pause quits to the menu.
        screen.handleKeyPress( -6 );
        assertEquals( 3, screen.subState );
        int x = x();
        screen.handleKeyPress( -4 );
        Emulator.step( 5 );
        assertEquals( x, x() );
        screen.handleKeyRelease( -4 );
        screen.handleKeyPress( -6 );
        assertEquals( GameScreen.SUBSTATE_PLAYING, screen.subState );
        screen.handleKeyPress( -6 );
        screen.handleKeyPress( -7 );
        assertEquals( GameScreen.STATE_MENU, screen.state );
    }

    @Test
    public void exitTileStartsTheNextLevelWithTheHeroCarried()
    {
        // From 1130, eight frames of walking right reach the exit tile. One more update loads
        // level 1, which keeps health, lives and the key but not the power.
        Hero hero = Emulator.placeHero( 1130 );
        hero.mover.health = 70;
        hero.hasKey = true;
        hero.lives = 2;
        hold( -4, 8 );
        assertEquals( 1, screen.levelIndex );
        Emulator.step( 1 );
        assertEquals( GameScreen.SUBSTATE_PLAYING, screen.subState );
        assertEquals( 1, screen.level.tileSetIndex );
        assertEquals( 70, screen.level.player.mover.health );
        assertEquals( 2, screen.level.player.lives );
        assertTrue( screen.level.player.hasKey );
        assertFalse( screen.level.player.canUsePower );
    }
}
