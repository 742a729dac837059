package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class BattleshipTest {
    private Battleship a = new Battleship();
    private Battleship b = new Battleship();
    private Pipe[] pipes;
    private int[] aShips;
    private int[] bShips;

    @Before
    public void join() throws Exception {
        pipes = Pipe.open(a, b, "bships");
        // before the boards are exchanged each side shows its own ships
        aShips = a.displayBoard;
        bShips = b.displayBoard;
        pipes[0].connect(b);
        pipes[1].connect(a);
    }

    /** The n-th cell of the board that is (ship) or is not (!ship) a ship's. */
    private static int cell(int[] board, boolean ship, int n) {
        for (int i = 0; i < 64; i++) {
            if ((board[i] != 0) == ship && n-- == 0) return i;
        }
        throw new AssertionError();
    }

    /** a fires at b's cell s, then b at a's cell m, as the shot tasks of both sides do. */
    private void round(int s, int m) {
        a.fireAt(s, true);
        b.fireAt(s, false);
        b.fireAt(m, true);
        a.fireAt(m, false);
    }

    private void waitFor(int stateA, int stateB) throws InterruptedException {
        for (int i = 0; i < 200 && (a.state != stateA || b.state != stateB); i++) Thread.sleep(50);
        assertEquals(stateA, a.state);
        assertEquals(stateB, b.state);
    }

    @Test
    public void turnFlagFollowsState() throws Exception {
        assertTrue(a.playerShoot(0));
        // the flag changes when the shot's animation ends
        for (int i = 0; i < 200 && (a.isOwnTurn() || !b.isOwnTurn()); i++) Thread.sleep(50);
        assertFalse(a.isOwnTurn());
        assertTrue(b.isOwnTurn());
        assertEquals(4, a.state);
        assertEquals(3, b.state);
    }

    @Test
    public void playedToTheEnd() throws Exception {
        for (int k = 0; k < 18; k++) round(cell(bShips, true, k), cell(aShips, false, k));
        assertTrue(a.playerShoot(cell(bShips, true, 18)));
        waitFor(5, 6);
        assertEquals("VICTORY!", a.getStatus());
        assertEquals("You lose", b.getStatus());
    }

    @Test
    public void repeatedShotSendsNothing() {
        int s = cell(bShips, false, 0);
        round(s, cell(aShips, false, 0));
        int sent = pipes[0].sent;
        assertFalse(a.playerShoot(s));
        assertEquals(sent, pipes[0].sent);
        // a second shot before the first one lands
        assertTrue(a.playerShoot(cell(bShips, false, 1)));
        assertFalse(a.playerShoot(cell(bShips, false, 2)));
        assertEquals(sent + 1, pipes[0].sent);
    }

    @Test
    public void sunkShipTurnsRed() {
        int[] seen = a.displayBoard;
        Arrays.fill(seen, 0);
        for (int c : new int[] {0, 1, 2, 20, 28, 36}) seen[c] = 40;
        for (int c : new int[] {0, 1, 20, 28}) a.fireAt(c, true);
        for (int c : new int[] {0, 1, 20, 28}) assertEquals(30, seen[c]);
        a.fireAt(2, true);
        a.fireAt(36, true);
        for (int c : new int[] {0, 1, 2, 20, 28, 36}) assertEquals(31, seen[c]);
    }
}
