import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * Levels 1 to 3, the boss and the end, reached by playing from a new game.
 */
public class LevelsTest
{
    GameScreen screen;

    @Before
    public void newGame() throws Exception
    {
        screen = Emulator.newGame();
    }

    Hero hero()
    {
        return screen.level.player;
    }

    // walks the hero into the exit tile at exitX and lets the next level load
    void exit( int exitX )
    {
        // He starts 30 px short of the exit and walks right for up to 10 updates, until the level
        // changes.
        Emulator.placeHero( exitX - 30 );
        screen.handleKeyPress( -4 );
        for ( int i = 0; i < 10 && screen.subState == GameScreen.SUBSTATE_PLAYING; i++ ) Emulator.step( 1 );
        // Release the key, then one more update starts the loaded level.
        screen.handleKeyRelease( -4 );
        Emulator.step( 1 );
    }

    // puts the hero at x with full health and waits until he has been hurt there
    void hurtAt( int x )
    {
        Emulator.placeHero( x ).mover.health = 100;
        // Up to 150 updates, about 15 s of game time.
        for ( int i = 0; i < 150 && hero().mover.health == 100; i++ ) Emulator.step( 1 );
        assertTrue( hero().mover.health < 100 );
    }

    @Test
    public void exitsLeadThroughLevelsOneTwoAndThree()
    {
        // The exit x of levels 0, 1 and 2, in order.
        int[] exits = { 1152, 736, 736 };
        for ( int level = 1; level <= 3; level++ )
        {
            // Health, the key and the power set here must all be carried through the exit.
            hero().mover.health = 60;
            hero().hasKey = level == 2;
            hero().canUsePower = true;
            exit( exits[level - 1] );
            assertEquals( level, screen.levelIndex );
            assertEquals( GameScreen.SUBSTATE_PLAYING, screen.subState );
            // Level 3 uses tile set 2 again.
            assertEquals( level < 3 ? level : 2, screen.level.tileSetIndex );
            assertEquals( 60, hero().mover.health );
            assertEquals( 3, hero().lives );
            assertEquals( level == 2, hero().hasKey );
            assertTrue( hero().canUsePower );
            // The floor colour at 100, 212 tells the tile sets apart.
            assertEquals( level == 1 ? 0x64646E : 0x463C5A, Emulator.pixel( 100, 212 ) );
        }
    }

    @Test
    public void actorsAndHazardsOfLevelsOneAndTwoAct()
    {
        exit( 1152 );
        // kind 52, the timed hazard 32 and kind 53
        hurtAt( 250 );
        hurtAt( 416 );
        hurtAt( 540 );

        exit( 736 );
        // props 80 are drawn over the hero
        Emulator.placeHero( 92 );
        // Subtracting the camera turns world positions into screen positions.
        assertEquals( 0x46466E, Emulator.pixel( 92 - screen.level.cameraX, 180 - screen.level.cameraY ) );
        // hazard 34 and kind 54
        hurtAt( 160 );
        hurtAt( 250 );
        // hazard 84, brought by prop 83, falls on the hero
        Emulator.placeHero( 410 ).mover.health = 100;
        Mover block = screen.level.hazards[1];
        assertEquals( 84, block.kind );
        // State 2 is reached once it has struck, at a cost of 20 health.
        for ( int i = 0; i < 40 && block.state != 2; i++ ) Emulator.step( 1 );
        assertEquals( 2, block.state );
        assertEquals( 80, hero().mover.health );
    }

    @Test
    public void bossComesBackFiveTimesAndFallsIntoTheFire()
    {
        exit( 1152 );
        exit( 736 );
        exit( 736 );
        Game game = screen.level;
        Mover boss = game.actors[0];
        // The boss level has five hazards, the fire among them.
        assertEquals( 5, game.hazards.length );
        Emulator.placeHero( 143 );
        int stage = 0;
        // Up to 2000 updates, about 200 s of game time.
        for ( int i = 0; i < 2000 && screen.subState == GameScreen.SUBSTATE_PLAYING; i++ )
        {
            if ( game.bossStage != stage )
            {
                stage = game.bossStage;
                assertEquals( 51 + stage, boss.kind );
                assertEquals( Game.ACTOR_HEALTH[stage], boss.health );
                // odd stages enter from the right, even ones from the left
                assertEquals( stage % 2 == 1, ( boss.position.coordX >> 16 ) > game.cameraX + 176 );
            }
            int bossX = boss.position.coordX >> 16;
            if ( stage == 4 && hero().state == 0 && boss.state <= 0 )
            {
                // the last form only takes knocks: strike it from its left towards the fire
                hero().worldX = bossX - 10 << 16;
                hero().facing = 1;
            }
            int toward = bossX + 15 > ( hero().worldX >> 16 ) ? 1 : -1;
            // Both walk keys are released on every update, so a turn lasts only one step.
            screen.handleKeyRelease( -3 );
            screen.handleKeyRelease( -4 );
            if ( hero().state == 0 )
            {
                // Turn first when facing away; otherwise strike with -5.
                screen.handleKeyPress( hero().facing != toward ? ( toward == 1 ? -4 : -3 ) : -5 );
            }
            Emulator.step( 1 );
        }
        assertEquals( 4, stage );
        assertEquals( 6, screen.subState );
        // -5 on the ending screen goes back to the menu.
        screen.handleKeyPress( -5 );
        assertEquals( GameScreen.STATE_MENU, screen.state );
    }
}
