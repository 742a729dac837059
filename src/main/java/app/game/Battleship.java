/*
 * Runs one side of an 8 by 8 battleship match over a chat connection, indexing cells as row * 8 +
 * column. initGame places and sends this side's ships, receiveMessage takes the peer's layout and
 * shots, and playerShoot sends this side's shots. Each shot is applied by fireAt only when its
 * AnimationTask reaches it, and animations run one at a time on a single timer. The state field,
 * also read by BoardCanvas, selects the board shown and the status text.
 */
package app.game;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import app.net.ChatConnection;
import app.net.FriendSource;

public class Battleship extends ChatConnection {

    
    
    /**
     * Cell codes are 0 water, 20 miss, 30 hit, 31 sunk and 40 an enemy ship cell not yet hit; own
     * ship cells hold 1 for the first, 5 for the last and 2 to 4 between, plus 10 when vertical.
     */
    private int[] ownBoard;
    private int[] enemyBoard;
    // supposed to be visible
    int[] displayBoard;
    
    /**
     * Both start at 19, the total length of the six ships.
     */
    private int ownCellsLeft;
    private int enemyCellsLeft;
    /**
     * 0 nothing ready, 1 own board sent, 2 peer board came first, 3 own turn, 4 peer's turn, 5
     * won, 6 lost.
     */
    int state;
    private BoardCanvas boardCanvas;

    private Timer timer;

    /**
     * The running animation and at most one waiting behind it, guarded by this object's lock.
     */
    private TimerTask currentTask;
    private TimerTask nextTask;

    public void initGame() {
        ownBoard = new int[8 * 8];
        enemyBoard = new int[8 * 8];
        displayBoard = ownBoard;
        state = 0;
        boardCanvas = new BoardCanvas(this);
        placeShips();
        timer = new Timer();
    }

    public void destroyGame() {
        timer.cancel();
    }

    public void showBoard() {
        display.setCurrent(boardCanvas);
    }

    public void setScreen(int i) {
        super.setScreen(i);
        boardCanvas.updateCommands(i);
    }

    /**
     * Type 101 carries the peer's board, a value from 0 to 63 is the cell the peer shot at, and
     * anything else is ignored.
     */
    public void receiveMessage(FriendSource packet) {
        int type = packet.readInt();

        if (type == 101) {
            readBoard(packet);

            // Shares the lock with placeShips so only one of them sees state 0; whichever runs
            // second sets the first turn from isOwnTurn.
            synchronized (this) {
                if (state == 0) {
                    state = 2;
                } else if (isOwnTurn()) {
                    state = 3;
                } else {
                    state = 4;
                }
            }

            updateView();
        } else if (type >= 0 && type < ownBoard.length) {
            scheduleTask(new AnimationTask(this, boardCanvas, type, false));
        }
    }

    /**
     * Starts t at once, repeating every 300 ms, if nothing is animating; otherwise t waits as
     * nextTask, replacing any task already waiting.
     */
    private void scheduleTask(TimerTask t) {
        synchronized (this) {
            if (currentTask != null) {
                nextTask = t;
            } else {
                currentTask = t;
                timer.schedule(currentTask, 0, 300);
            }
        }
    }

    /**
     * Only the current task advances the queue, and the waiting one, if any, starts at once.
     */
    void onTaskFinished(TimerTask t) {
        synchronized (this) {
            if (t == currentTask) {
                currentTask = nextTask;
                nextTask = null;

                if (currentTask != null) {
                    timer.schedule(currentTask, 0, 300);
                }
            }
        }
    }

    /**
     * State 3 shows the enemy board to aim at and state 4 the own board; other states keep the
     * board last shown.
     */
    void updateView() {
        switch (state) {
        case 3:
            displayBoard = enemyBoard;
            setTurn(true);

            break;

        case 4:
            displayBoard = ownBoard;
            setTurn(false);

            break;
        }

        boardCanvas.showMessage();
        boardCanvas.repaint();
    }

    /**
     * With own true the shot lands on enemyBoard, with false on ownBoard. A hit does not keep the
     * turn: it passes either way unless the last ship cell fell, which gives state 5 or 6.
     */
    void fireAt(int i, boolean own) {
        if (own) {
            if (enemyBoard[i] == 0) {
                enemyBoard[i] = 20;
                state = 4;
            } else if (enemyBoard[i] == 40) {
                enemyBoard[i] = 30;
                markSunkShip(enemyBoard, i);
                enemyCellsLeft--;

                if (enemyCellsLeft == 0) {
                    state = 5;
                } else {
                    state = 4;
                }
            }
        } else {
            if (ownBoard[i] == 0) {
                ownBoard[i] = 20;
            } else {
                ownBoard[i] = 30;
                markSunkShip(ownBoard, i);
                ownCellsLeft--;
            }

            if (ownCellsLeft == 0) {
                state = 6;
            } else {
                state = 3;
            }
        }
    }

    /**
     * Once a hit completes a ship, marks all its cells 31. It scans along the row from i across
     * hit cells (30), stops at water (0 or 20) and returns on any other value, such as an unhit
     * ship cell; a run over one cell is marked, otherwise the column is tried the same way.
     * Example: with 17 and 18 at 30 and 16 and 20 water, a hit on 19 marks 17 to 19.
     */
    private void markSunkShip(int[] board, int i) {
        int a = i & 7;
        int b = i >> 3;
        int minA = a;
        int maxA = a;

        while (minA > 0) {
            int t = board[b * 8 + minA - 1];

            if (t == 0 || t == 20) {
                break;
            } else if (t == 30) {
                minA--;
            } else {
                return;
            }
        }

        while (maxA < 7) {
            int t = board[b * 8 + maxA + 1];

            if (t == 0 || t == 20) {
                break;
            } else if (t == 30) {
                maxA++;
            } else {
                return;
            }
        }

        if (maxA - minA > 0) {
            while (minA <= maxA) {
                board[b * 8 + minA] = 31;
                minA++;
            }

            return;
        }

        int minB = b;
        int maxB = b;

        while (minB > 0) {
            int t = board[(minB - 1) * 8 + a];

            if (t == 0 || t == 20) {
                break;
            } else if (t == 30) {
                minB--;
            } else {
                return;
            }
        }

        while (maxB < 7) {
            int t = board[(maxB + 1) * 8 + a];

            if (t == 0 || t == 20) {
                break;
            } else if (t == 30) {
                maxB++;
            } else {
                return;
            }
        }

        if (maxB - minB > 0) {
            while (minB <= maxB) {
                board[minB * 8 + a] = 31;
                minB++;
            }

            return;
        }
    }

    /**
     * Ships of lengths 5, 4, 3, 3, 2 and 2 are placed longest first, then the layout is sent.
     */
    private void placeShips() {
        Random rnd = new Random();

        placeShip(rnd, 5);
        placeShip(rnd, 4);
        placeShip(rnd, 3);
        placeShip(rnd, 3);
        placeShip(rnd, 2);
        placeShip(rnd, 2);
        enemyCellsLeft = 17 + 2;
        ownCellsLeft = enemyCellsLeft;
        sendBoard();

        synchronized (this) {
            if (state == 0) {
                state = 1;
            } else if (isOwnTurn()) {
                state = 3;
            } else {
                state = 4;
            }
        }

        updateView();
    }

    /**
     * Retries random values until a ship of len cells fits: bits 0 to 5 pick a free start cell and
     * bit 8 the direction. The run grows forward, then backward, through free cells without
     * leaving the row or board, and is kept only at exactly len cells. Example: len 3 horizontal
     * from 14 reaches 15, stops at the row end, extends back to 13 and writes 1, 2, 5 there.
     */
    private void placeShip(Random rnd, int len) {
        for (;;) {
            int r = rnd.nextInt();
            int pos = r & 63;
            int i1 = pos;
            int i2 = pos;
            boolean vertical = (r & (1 << 8)) != 0;

            if (!isFreeCell(pos)) {
                continue;
            }

            int step;

            if (vertical) {
                step = 8;
            } else {
                step = 1;
            }

            int total = (len - 1) * step;

            if (vertical) {
                for (;;) {
                    if (i2 - i1 >= total) {
                        break;
                    }

                    if ((i2 + step <= 63) && isFreeCell(i2 + step)) {
                        i2 += step;
                    } else {
                        break;
                    }
                }

                for (;;) {
                    if (i2 - i1 >= total) {
                        break;
                    }

                    if ((i1 - step >= 0) && isFreeCell(i1 - step)) {
                        i1 -= step;
                    } else {
                        break;
                    }
                }
            } else {
                for (;;) {
                    if (i2 - i1 >= total) {
                        break;
                    }

                    if (((i2 & 7) != 7) && isFreeCell(i2 + step)) {
                        i2 += step;
                    } else {
                        break;
                    }
                }

                for (;;) {
                    if (i2 - i1 >= total) {
                        break;
                    }

                    if (((i1 & 7) != 0) && isFreeCell(i1 - step)) {
                        i1 -= step;
                    } else {
                        break;
                    }
                }
            }

            if (i2 - i1 == total) {
                int base = vertical ? 10 : 0;

                // the last cell always gets the ship-end image
                ownBoard[i2] = base + 5;
                base = 1;
                i2 -= step;

                while (i1 <= i2) {
                    ownBoard[i1] = base + (vertical ? 10 : 0);
                    base++;
                    i1 += step;
                }

                break;
            }
        }
    }

    /**
     * A cell is free only if it and each of its up to eight neighbours are water, so ships never
     * touch, even at corners; the edge tests keep indexes within 0 to 63.
     */
    private boolean isFreeCell(int i) {
        if (ownBoard[i] != 0) {
            return false;
        }

        if ((i >= 8) && (ownBoard[i - 8] != 0)) {
            return false;
        }

        if ((i < 56) && (ownBoard[i + 8] != 0)) {
            return false;
        }

        if (((i & 7) != 0) && (ownBoard[i - 1] != 0)) {
            return false;
        }

        if (((i & 7) != 7) && (ownBoard[i + 1] != 0)) {
            return false;
        }

        if (((i & 7) != 0) && (i >= 8) && (ownBoard[i - 8 - 1] != 0)) {
            return false;
        }

        if (((i & 7) != 7) && (i >= 8) && (ownBoard[i - 8 + 1] != 0)) {
            return false;
        }

        if (((i & 7) != 0) && (i < 56) && (ownBoard[i + 8 - 1] != 0)) {
            return false;
        }

        if (((i & 7) != 7) && (i < 56) && (ownBoard[i + 8 + 1] != 0)) {
            return false;
        }

        return true;
    }

    /**
     * Sends type 101, then one int per row with bit k set where column k holds a ship. readBoard
     * tests only bits 0 to 7, so the sign extension of a byte with bit 7 set does not change the
     * result.
     */
    private void sendBoard() {
        FriendSource packet = createMessage();
        int k;
        int p;
        
        packet.writeInt(101);
        p = 0;

        while (p < 64) {
            byte b;
            k = 0;
            b = 0;

            while ((k < 8) && (p < 64)) {
                if (ownBoard[p] != 0) {
                    b |= 1 << k;
                }

                k++;
                p++;
            }

            packet.writeInt(b);
        }

        send(packet);
    }

    private void readBoard(FriendSource packet) {
        int p = 0;

        while (p < 64) {
            int b = packet.readInt();
            int k = 0;

            while ((k < 8) && (p < 64)) {
                if ((b & (1 << k)) != 0) {
                    enemyBoard[p] = 40;
                }

                k++;
                p++;
            }
        }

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

        default:
            status = null;
        }

        return status;
    }

    /**
     * Shoots only on this side's turn and only at a cell not shot yet (0 or 40); returns true once
     * the index is sent, and the animation applies the result later.
     */
    boolean playerShoot(int i) {
        if (state == 3) {
            if ((enemyBoard[i] == 0) || (enemyBoard[i] == 40)) {
            FriendSource packet = createMessage();
            packet.writeInt(i);
            send(packet);
            // the turn passes with the shot, so no second one goes out before it lands
            state = 4;
            scheduleTask(new AnimationTask(this, boardCanvas, i,
                    true));

            return true;
            }
        }

        return false;
    }    
}
