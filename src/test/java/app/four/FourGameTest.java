/*
 * Plays two FourGame sessions against each other in memory on a running App: Pipe.open starts both
 * with a moving first, and connect hands each side's sent drops to the other. play alternates a
 * and b and checks that the mover is in state 3 and has the turn.
 */
package app.four;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import app.game.Pipe;

public class FourGameTest {
    private FourGame a = new FourGame();
    private FourGame b = new FourGame();

    @Before
    public void join() throws Exception {
        Pipe[] pipes = Pipe.open(a, b, "four");
        pipes[0].connect(b);
        pipes[1].connect(a);
    }

    /** a and b take turns dropping in the given columns, a first. */
    private void play(String columns) {
        for (int i = 0; i < columns.length(); i++) {
            FourGame mover = i % 2 == 0 ? a : b;
            assertEquals(3, mover.state);
            assertTrue(mover.isOwnTurn());
            // A digit gives its column: '3' is column 3.
            assertTrue(mover.playerDrop(columns.charAt(i) - '0'));
        }
    }

    @Test
    public void fourOnADiagonalWins() {
        // Discs stack in each column, so a ends with discs at heights 0, 1, 2 and 3 in columns 0
        // to 3, a diagonal, on the eleventh drop.
        play("01123223633");
        assertEquals("VICTORY!", a.getStatus());
        assertEquals("You lose", b.getStatus());
    }

    @Test
    public void fullBoardIsADraw() {
        // a's early disc in column 4 makes b start column 3, so row 0 reads a a a b a a a and row
        // 1 b b b a b b b, and no four forms before all 42 cells are full.
        play("000000111111222222433333344444555555666666");
        assertEquals("Draw", a.getStatus());
        assertEquals("Draw", b.getStatus());
    }

    @Test
    public void fullColumnTakesNoDisc() {
        play("000000");
        // After six discs it is a's turn again, and the full column is refused without passing the
        // turn.
        assertFalse(a.playerDrop(0));
        assertEquals(3, a.state);
    }
}
