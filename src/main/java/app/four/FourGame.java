/*
 * Plays a disc-dropping game on a 7 x 6 board over a ChatConnection. On initGame each side sends
 * 101; ready() is called once from initGame and once when the peer's 101 arrives, and the second
 * call starts the turns from isOwnTurn. A move is a column number 0 to 6 in a packet of the slot's
 * type: playerDrop sends the own move, receiveMessage takes the peer's, and both go through
 * dropDisc. dropDisc places the disc, looks for a line of four, a full board or a change of turn,
 * and updateView reports turns to the listener and shows the status on the BoardCanvas.
 */
package app.four;

import app.net.ChatConnection;
import app.net.FriendSource;

public class FourGame extends ChatConnection {

    // 7 x 6 cells, index row * 7 + column, row 0 at the top: 0 empty, 1 own disc, 2 peer's disc
    int[] board;
    private int discs;
    // 0-2 waiting, 3 own turn, 4 peer's turn, 5 won, 6 lost, 7 draw
    int state;
    private BoardCanvas boardCanvas;

    /**
     * Builds the board and canvas before announcing readiness, since later messages and repaints
     * use both.
     */
    public void initGame() {
        board = new int[7 * 6];
        state = 0;
        boardCanvas = new BoardCanvas(this);

        FriendSource packet = createMessage();
        packet.writeInt(101);
        send(packet);

        ready(1);
    }

    public void destroyGame() {
    }

    public void showBoard() {
        display.setCurrent(boardCanvas);
    }

    public void setScreen(int i) {
        super.setScreen(i);
        boardCanvas.updateCommands(i);
    }

    public void receiveMessage(FriendSource packet) {
        int type = packet.readInt();

        // 101 is the peer's readiness; 0 to 6 are peer moves; any other value is ignored.
        if (type == 101) {
            ready(2);
        } else if (type >= 0 && type < 7) {
            dropDisc(type, 2);
        }
    }

    // The first of the two first messages sets state, the second starts the turns.
    private void ready(int waiting) {
        // Synchronized so the two ready calls cannot both find state 0 and both leave a waiting
        // value.
        synchronized (this) {
            if (state == 0) {
                state = waiting;
            } else if (isOwnTurn()) {
                // The side whose ownTurn was set true in open moves first.
                state = 3;
            } else {
                state = 4;
            }
        }

        updateView();
    }

    private void updateView() {
        switch (state) {
        case 3:
            setTurn(true);

            break;

        case 4:
            setTurn(false);

            break;
        }

        boardCanvas.showMessage();
    }

    /**
     * i starts at the bottom cell of the column (column 3 gives 38) and climbs a row at a time by
     * subtracting 7 until the cell is empty. The column must have an empty cell; playerDrop checks
     * this through board[column], the top cell.
     */
    private void dropDisc(int column, int disc) {
        int i = 5 * 7 + column;

        while (board[i] != 0) {
            i -= 7;
        }

        board[i] = disc;
        discs++;

        // Checks the horizontal, vertical and both diagonal lines through the new disc.
        if (isLine(i, 1, 0) || isLine(i, 0, 1) || isLine(i, 1, 1)
                || isLine(i, 1, -1)) {
            state = disc == 1 ? 5 : 6;
        } else if (discs == board.length) {
            state = 7;
        } else {
            state = disc == 1 ? 4 : 3;
        }

        updateView();
    }

    private boolean isLine(int i, int dx, int dy) {
        // The count in both directions leaves out cell i, so 3 more matching discs make four; e.g.
        // own discs in columns 1, 2 and 4 of a row and a drop in column 3 give 2 + 1 = 3.
        return count(i, dx, dy) + count(i, -dx, -dy) >= 3;
    }

    // discs like the one at i that follow it in direction dx, dy
    private int count(int i, int dx, int dy) {
        int x = i % 7 + dx;
        int y = i / 7 + dy;
        int n = 0;

        // Stops at the board edge or at the first cell that differs from the disc at i.
        while (x >= 0 && x < 7 && y >= 0 && y < 6 && board[y * 7 + x] == board[i]) {
            n++;
            x += dx;
            y += dy;
        }

        return n;
    }

    String getStatus() {
        String status = null;

        switch (state) {
        case 0:
        case 1:
        case 2:
            status = "Wait...";

            break;

        case 3:
            status = "Your turn!";

            break;

        case 4:
            status = "Peer's turn";

            break;

        case 5:
            status = "VICTORY!";

            break;

        case 6:
            status = "You lose";

            break;

        case 7:
            status = "Draw";

            break;
        }

        return status;
    }

    boolean playerDrop(int column) {
        // A nonzero top cell means the column is full. The move is sent before it is placed
        // locally.
        if (state == 3 && board[column] == 0) {
            FriendSource packet = createMessage();
            packet.writeInt(column);
            send(packet);
            dropDisc(column, 1);

            return true;
        }

        return false;
    }
}
