/*
 * Tests the rules play rests on. Box overlap and the view test use a Game built with no screen,
 * and the Mover checks need no game at all. The hero, map and boss checks take the one running
 * GameMIDlet from Emulator.newGame, a paused level 0 that each test drives itself with
 * Emulator.step. A map is written to disk before Game reads it, and the boss stages are forced by
 * setting the boss's state between single steps.
 */
import static org.junit.Assert.*;

import java.io.FileOutputStream;

import org.junit.Test;

/**
 * The rules play rests on: boxes and the view, the mover, the hero's health, map reading and the
 * boss's stages.
 */
public class GameRulesTest
{
    @Test
    public void boxesOverlapOnlyPastTheirEdgesAndTheViewIncludesItsEdges()
    {
        // Game gets no screen because overlaps and inView work on plain numbers. With sizes 5,
        // centres 9 apart are expected to overlap and 10 apart not. The view counts its 176 by 220
        // edges, so a 30 px wide box at x -30 is in and one at -31 is out.
        Game game = new Game( null );
        assertTrue( game.overlaps( 10, 10, 5, 5, 19, 19, 5, 5 ) );
        assertFalse( game.overlaps( 10, 10, 5, 5, 20, 10, 5, 5 ) );
        assertFalse( game.overlaps( 10, 10, 5, 5, 10, 0, 5, 5 ) );
        assertTrue( Game.inView( -30, 0, 30, 20 ) );
        assertTrue( Game.inView( 176, 220, 30, 20 ) );
        assertFalse( Game.inView( -31, 0, 30, 20 ) );
        assertFalse( Game.inView( 0, 221, 30, 20 ) );
    }

    @Test
    public void moverStepsTowardsItsTargetAndSnaps()
    {
        Mover mover = new Mover( 0, 0 );
        mover.target.coordX = 25 << 16;
        mover.maxSpeed = 100 << 16;
        // 6553 is just under 0.1 in 16.16, so at 100 px per second one update covers just under 10
        // px, which the shift reads as 9. The third update would pass 25, and the mover is
        // expected to stop on it exactly, mark itself arrived and go to sleep.
        mover.update( 6553 );
        assertEquals( 9, mover.position.coordX >> 16 );
        assertFalse( mover.arrived );
        mover.update( 6553 );
        mover.update( 6553 );
        assertEquals( 25 << 16, mover.position.coordX );
        assertTrue( mover.arrived );
        assertFalse( mover.awake );
    }

    @Test
    public void moverAnimationsLoopPingPongAndFinish()
    {
        Mover mover = new Mover( 0, 0 );
        // Frames 4 to 6 advance one per update of 1 << 16: from 4 the loop runs 5, 6 and back to
        // 4.
        mover.setAnimation( 4, 3, 1 << 16, Mover.FLAG_LOOP );
        int[] frames = new int[4];
        for ( int i = 0; i < 4; i++ )
        {
            mover.update( 1 << 16 );
            frames[i] = mover.frameIndex;
        }
        assertArrayEquals( new int[] { 5, 6, 4, 5 }, frames );

        mover.setAnimation( 0, 3, 1 << 16, Mover.FLAG_PINGPONG | Mover.FLAG_LOOP );
        for ( int i = 0; i < 4; i++ )
        {
            mover.update( 1 << 16 );
            frames[i] = mover.frameIndex;
        }
        assertArrayEquals( new int[] { 1, 2, 1, 0 }, frames );

        // The reverse flag starts the animation on its last frame, 2, so the ping-pong runs down
        // first.
        mover.setAnimation( 0, 3, 1 << 16, Mover.FLAG_REVERSE | Mover.FLAG_PINGPONG | Mover.FLAG_LOOP );
        assertEquals( 2, mover.frameIndex );
        for ( int i = 0; i < 4; i++ )
        {
            mover.update( 1 << 16 );
            frames[i] = mover.frameIndex;
        }
        assertArrayEquals( new int[] { 1, 0, 1, 2 }, frames );

        // With no flags, frames 2 and 3 play once: the mover is on 3 after one update, is finished
        // only after the next, and then stays on 3.
        mover.setAnimation( 2, 2, 1 << 16, Mover.FLAG_NONE );
        mover.update( 1 << 16 );
        assertFalse( mover.finished );
        mover.update( 1 << 16 );
        mover.update( 1 << 16 );
        assertTrue( mover.finished );
        assertEquals( 3, mover.frameIndex );
    }

    @Test
    public void heroHealthIsCappedAndLeftAloneWhileDying() throws Exception
    {
        Hero hero = Emulator.newGame().level.player;
        // From 90, a gain of 25 is capped at 100. Then -99 leaves 1 health and all three lives,
        // and the next -1 costs a life. At state -1 even -100 changes neither health nor lives.
        hero.mover.health = 90;
        hero.adjustHealth( (byte)25 );
        assertEquals( 100, hero.mover.health );
        hero.adjustHealth( (byte)-99 );
        assertEquals( 3, hero.lives );
        hero.adjustHealth( (byte)-1 );
        assertEquals( 2, hero.lives );
        hero.state = -1;
        hero.adjustHealth( (byte)-100 );
        assertEquals( 100, hero.mover.health );
        assertEquals( 2, hero.lives );
    }

    @Test
    public void mapIsReadIntoTilesSpritesActorsAndStart() throws Exception
    {
        GameScreen screen = Emulator.newGame();
        // x (16-bit, little-endian), y, frame, type
        int[][] tiles = { { 2, 26, 0, 50 }, { 6, 26, 0, 51 }, { 10, 26, 5, 21 }, { 12, 10, 5, 30 },
            { 14, 26, 5, 5 }, { 16, 26, 5, 61 }, { 18, 24, 1, 11 }, { 300, 26, 4, 56 } };
        // The map goes into the test class output, which is on the test JVM's class path: a
        // nine-byte header, then five bytes per record. The x of 300 needs its high byte.
        FileOutputStream out = new FileOutputStream( "target/test-classes/tiny.map" );
        out.write( new byte[] { 0, 8, 0, 0, 0, 0, 0, 0, 0 } );
        for ( int i = 0; i < tiles.length; i++ )
        {
            out.write( new byte[] { (byte)tiles[i][0], (byte)( tiles[i][0] >> 8 ), (byte)tiles[i][1], (byte)tiles[i][2], (byte)tiles[i][3] } );
        }
        out.close();
        Game game = new Game( screen );
        game.loadMap( "/tiny" );
        assertEquals( 8, game.tileCount );
        assertEquals( 0, game.tileSetIndex );
        assertEquals( 300, game.tileXs[7] );
        assertEquals( 1, game.tileTypes[1] );
        assertEquals( 1, game.actors.length );
        assertEquals( 1, game.pickups.length );
        assertEquals( 1, game.hazards.length );
        assertEquals( 1, game.doors.length );
        assertEquals( 1, game.props.length );
        assertEquals( 1, game.effects.length );
        // The expected sizes assume 8 px per tile. The farthest x, 300, gives 2400 and a width of
        // 2432 with 32 added; row 26 gives 208 and a height of 224.
        assertEquals( 2400, game.friend.coordX );
        assertEquals( 300 * 8 + 32, game.mapWidth );
        assertEquals( 26 * 8 + 16, game.mapHeight );
        assertEquals( 16 + 16, game.player.worldX >> 16 );
        assertEquals( 26 * 8 - 24, game.player.worldY >> 16 );
    }

    @Test
    public void eachBossDeathBringsTheNextKindUntilTheLastEndsTheGame() throws Exception
    {
        GameScreen screen = Emulator.newGame();
        screen.levelIndex = 3;
        screen.setSubState( GameScreen.SUBSTATE_LOAD );
        Emulator.step( 1 );
        Mover boss = screen.level.actors[0];
        for ( int stage = 1; stage <= 4; stage++ )
        {
            boss.state = 4;
            boss.finished = true;
            Emulator.step( 1 );
            assertEquals( stage, screen.level.bossStage );
            assertEquals( 51 + stage, boss.kind );
            assertEquals( Game.ACTOR_HEALTH[stage], boss.health );
            assertEquals( -1, boss.state );
        }
        boss.state = 4;
        boss.finished = true;
        Emulator.step( 1 );
        assertEquals( 4, screen.levelIndex );
        assertEquals( 6, screen.subState );
    }
}
