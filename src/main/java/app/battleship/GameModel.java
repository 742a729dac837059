/*
 * Runs one side of a two-player battleship game through the messaging of GameBase. start places
 * six ships at random on shipGrid and sends their layout as a bitmask; the peer's layout arrives
 * the same way and marks shotGrid. Once both layouts are known, state becomes 3 or 4 according to
 * isActive, and shots alternate. fireAt sends a target cell and receiveMessage takes the peer's;
 * both queue a ShotTask on the timer, which animates the shot and then calls fire and refresh.
 * cells points at whichever grid the canvas should show.
 */
package app.battleship;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import app.game.DataChannel;
import app.game.GameBase;

public class GameModel extends GameBase {
    /**
     * Own ships, plus the peer's shots at them.
     */
    private int shipGrid[];
    /**
     * The peer's ships (40), plus own shots at them.
     */
    private int shotGrid[];
    /**
     * Counts ship cells, not ships: 19 = 5+4+3+3+2+2, one less per hit cell.
     */
    private int playerShipsLeft;
    private int peerShipsLeft;
    // cell values: 0 empty, 1-5 and 11-15 ship pieces, 20 miss, 30 hit, 31 sunk, 40 unhit peer ship
    int cells[];
    // 0-2 waiting, 3 own turn, 4 peer's turn, 5 won, 6 lost
    int state;
    private BoardCanvas view;
    private Timer timer;
    private TimerTask currentTask;
    private TimerTask pendingTask;

    //constructor
    public GameModel() {
        
    }
    
    
    
    public void start() {
        shipGrid = new int[64];
        shotGrid = new int[64];

        cells = shipGrid;
        state = 0;
        // The view must exist before placeShips, since placeShips ends in refresh, which calls the
        // view.
        view = new BoardCanvas(this);
        placeShips();
        timer = new Timer();
    }

    public void stop() {
        timer.cancel();
    }

    public void showView() {
        display.setCurrent(view);
    }

    public void onTick(int ticks) {
        super.onTick(ticks);
        view.setAlertMode(ticks);
    }

    public void receiveMessage(DataChannel dataChannel) {
        int msgType = dataChannel.read();
        // 101 carries the peer's layout and values 0..63 are a shot at that cell; any other value
        // is ignored.
        if (msgType == 101) {
            receiveGrid(dataChannel);
            // This check pairs with the same one in placeShips, so whichever layout comes second
            // sees a nonzero state and starts play; state 2 means only the peer's layout has
            // arrived.
            synchronized (this) {
                if (state == 0) {
                    state = 2;
                } else {
                    if (isActive()) {
                        state = 3;
                    } else {
                        state = 4;
                    }
                }
            }
            refresh();
        } else if (msgType >= 0 && msgType < shipGrid.length) {
            schedule(new ShotTask(this, view, msgType, false));
        }
    }

    /**
     * Runs shot tasks one at a time at a 300 ms period. While one runs, a new task takes the
     * single pending slot, replacing any task already waiting there.
     */
    private void schedule(TimerTask task) {
        synchronized (this) {
            if (currentTask != null) {
                pendingTask = task;
            } else {
                currentTask = task;
                timer.schedule(currentTask, 0, 300);
            }
        }
    }

    /**
     * Called by a finished task. A task that is no longer current is ignored; otherwise the
     * pending task, if any, starts at once.
     */
    void onTaskFinished(TimerTask task) {
        synchronized (this) {
            if (task == currentTask) {
                currentTask = pendingTask;
                pendingTask = null;
                if (currentTask != null) {
                    timer.schedule(currentTask, 0, 300);
                }
            }
        }
    }

    /**
     * State 3 shows the peer's grid to aim at and state 4 shows the own grid; other states keep
     * the grid already shown.
     */
    void refresh() {
        switch (state) {
        case 3:
            cells = shotGrid;
            setTurn(true);
            break;
        case 4:
            cells = shipGrid;
            setTurn(false);
            break;
        }
        view.showMessage();
        view.repaint();
    }
    
    /**
     * With remote true the shot lands on shotGrid: 0 becomes a miss (20) and 40 a hit (30), and
     * either way the turn passes (4) unless the last peer cell was hit (5). With remote false the
     * shot lands on shipGrid: any nonzero cell counts as a hit, and the turn comes back (3) unless
     * no own cells remain (6).
     */
    void fire(int target, boolean remote) {
        if (remote) {
            if (shotGrid[target] == 0) {
                shotGrid[target] = 20;
                state = 4;
            }
            else if (shotGrid[target] == 40) {
                shotGrid[target] = 30;
                markSunk(shotGrid, target);
                peerShipsLeft--;
                if (peerShipsLeft == 0) {
                    state = 5;
                }
                else {
                    state = 4;
                }
            }
        }
        else {
            if (shipGrid[target] == 0) {
                shipGrid[target] = 20;
            }
            else {
                shipGrid[target] = 30;
                markSunk(shipGrid, target);
                playerShipsLeft--;
            }
            if (playerShipsLeft == 0) {
                state = 6;
            }
            else {
                state = 3;
            }
        }
    }

    /**
     * Marks a ship sunk (31) once all its cells are hit. It scans the row both ways to an empty
     * cell, a miss or the edge, and returns on any other non-30 cell, since that is an unhit part.
     * A run longer than one cell is the ship; otherwise the column is scanned the same way. For
     * example, hits at 18 and 19 with 17 and 20 empty both turn into 31. Because canPlace keeps
     * ships apart, a run never spans two ships.
     */
    private void markSunk(int grid[], int target) {
        int ti = target & 7, tj = target >> 3;
        int xmin = ti, xmax = ti;
        while (xmin > 0) {
            int c = grid[tj * 8 + xmin - 1];
            if (c == 0 || c == 20) {
                break;
            }
            if (c != 30) {
                return;
            }
            xmin--;
        }
        while (xmax < 7) {
            int c = grid[tj * 8 + xmax + 1];
            if (c == 0 || c == 20) {
                break;
            }
            if (c != 30) {
                return;
            }
            xmax++;
        }
        if (xmax - xmin > 0) {
            for (int i = xmin; i <= xmax; ++i) {
                grid[tj * 8 + i] = 31;
            }
            return;
        }
        int ymin = tj, ymax = tj;
        while (ymin > 0) {
            int c = grid[(ymin - 1) * 8 + ti];
            if (c == 0 || c == 20) {
                break;
            }
            if (c != 30) {
                return;
            }
            ymin--;
        }
        while (ymax < 7) {
            int c = grid[(ymax + 1) * 8 + ti];
            if (c == 0 || c == 20) {
                break;
            }
            if (c != 30) {
                return;
            }
            ymax++;
        }
        if (ymax - ymin > 0) {
            for (int j = ymin; j <= ymax; ++j) {
                grid[j * 8 + ti] = 31;
            }
            return;
        }
    }

    /**
     * After placing, the grid is sent and state goes from 0 to 1, or to 3 or 4 when the peer's
     * layout came first.
     */
    private void placeShips() {
        Random rnd = new Random();
        placeShip(rnd, 5);
        placeShip(rnd, 4);
        placeShip(rnd, 3);
        placeShip(rnd, 3);
        placeShip(rnd, 2);
        placeShip(rnd, 2);
        peerShipsLeft = 19;
        playerShipsLeft = 19;
        sendGrid();
        synchronized (this) {
            if (state == 0) {
                state = 1;
            }
            else {
                if (isActive()) {
                    state = 3;
                }
                else {
                    state = 4;
                }
            }
        }
        refresh();
    }

    /**
     * Retries random start cells until a ship of this size fits. Bit 8 of the random value picks
     * vertical (step 8) or horizontal (step 1). The span grows down or right, then up or left,
     * over cells passing canPlace, until max - min equals step * (size - 1). For example, size 3
     * horizontal from 10 grows to min 10, max 12.
     */
    private void placeShip(Random rnd, int size) {
        int first, last, step, axisVert, min, max;
        for (;;) {
            int pos = rnd.nextInt();
            // Masking with 63 keeps the cell in 0..63 even when the random value is negative.
            first = last = pos & 63;
            axisVert = ((pos & 256) != 0) ? 1 : 0;
            if (!canPlace(first))
                continue;
            step = (axisVert != 0) ? 8 : 1;
            min = first;
            max = last;
            final int delta = step * (size - 1);
            if (axisVert != 0) {
                while (max - min < delta && max + 8 <= 63 && canPlace(max + 8))
                    max += 8;
                while (max - min < delta && min - 8 >= 0 && canPlace(min - 8))
                    min -= 8;
            } else {
                // The column tests stop a horizontal ship from wrapping onto another row.
                while (max - min < delta && (max & 7) != 7 && canPlace(max + 1))
                    max++;
                while (max - min < delta && (min & 7) != 0 && canPlace(min - 1))
                    min--;
            }
            if (max - min == delta) {
                break;
            }
        }
        // Vertical pieces are offset by 10 so the canvas picks the s1 images.
        int typeAdj = 0;
        if (axisVert != 0) {
            typeAdj = 10;
        }
        shipGrid[max] = 5 + typeAdj; // the last cell always gets piece 5
        max -= step;
        int id = 1;
        // The remaining cells get 1, 2, ... from min upward, so a size 3 ship on 10-12 becomes 1,
        // 2, 5.
        for (int cell = min; cell <= max; cell += step) {
            shipGrid[cell] = id + typeAdj;
            id++;
        }
    }

    /**
     * A cell is free only if it and all eight neighbours are empty, so ships never touch, not even
     * at corners. The row tests (8, 56) and column tests (& 7) skip neighbours beyond the edge.
     */
    private boolean canPlace(int cell) {
        if (shipGrid[cell] != 0)
            return false;
        if (cell >= 8 && shipGrid[cell - 8] != 0)
            return false;
        if (cell < 56 && shipGrid[cell + 8] != 0)
            return false;
        if ((cell & 7) != 0 && shipGrid[cell - 1] != 0)
            return false;
        if ((cell & 7) != 7 && shipGrid[cell + 1] != 0)
            return false;
        if ((cell & 7) != 0 && cell >= 8 && shipGrid[cell - 8 - 1] != 0)
            return false;
        if ((cell & 7) != 7 && cell >= 8 && shipGrid[cell - 8 + 1] != 0)
            return false;
        if ((cell & 7) != 0 && cell < 56 && shipGrid[cell + 8 - 1] != 0)
            return false;
        if ((cell & 7) != 7 && cell < 56 && shipGrid[cell + 8 + 1] != 0)
            return false;
        return true;
    }

    /**
     * Sends 101, then eight bytes in which bit b of byte n is set when cell n * 8 + b holds a
     * ship; a ship on cells 0 and 1 gives a first byte of 3.
     */
    private void sendGrid() {
        DataChannel msg = createMessage();
        msg.write(101);
        for (int cellIndex = 0; cellIndex < 64;) {
            byte bits = 0;
            for (int bit = 0; bit < 8 && cellIndex < 64; ++bit, ++cellIndex) {
                if (shipGrid[cellIndex] != 0) {
                    bits |= 1 << bit;
                }
            }
            msg.write(bits);
        }
        send(msg);
    }

    /**
     * Reverses sendGrid, marking each set bit as an unhit peer ship (40) on shotGrid.
     */
    private void receiveGrid(DataChannel msg) {
        int cellIndex = 0;
        while (cellIndex < 64) {
            int bits = msg.read();
            for (int bit = 0; bit < 8 && cellIndex < 64; ++bit, ++cellIndex) {
                if ((bits & (1 << bit)) != 0) {
                    shotGrid[cellIndex] = 40;
                }
            }
        }
    }

    String getStatusText() {
        String res = null;
        switch (state) {
        case 0:
        case 1:
        case 2:
            res = "Wait...";
            break;
        case 3:
            res = "Your turn!";
            break;
        case 4:
            res = "Peer's turn";
            break;
        case 5:
            res = "VICTORY!";
            break;
        case 6:
            res = "You lose";
            break;
        }
        return res;
    }

    /**
     * Accepted only on our own turn and on a cell not yet shot (0 or 40). The one-byte target is
     * 0..63, which the peer reads as a shot rather than a layout.
     */
    boolean fireAt(int target) {
        if (state == 3) {
            if (shotGrid[target] == 0 || shotGrid[target] == 40) {
                //send message first; the state is updated later by the shot task
                DataChannel msg = createMessage();
                msg.write((byte) target);
                send(msg);
                schedule(new ShotTask(this, view, target, true));
                return true;
            }
        }
        return false;
    }

}
