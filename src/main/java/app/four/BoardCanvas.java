/*
 * Draws the seven-column, six-row board of a FourGame from its board array and state, and handles
 * keys and commands for it. While the game is in state 3 (own turn), a red cursor disc sits in the
 * drop row above the board, LEFT and RIGHT move it with wrap-around, and FIRE passes its column to
 * game.playerDrop. A centred status box from game.getStatus() is drawn over the board until any
 * key hides it, and FourGame brings it back through showMessage after each state change. The Main
 * and Game commands go to game.setMainScreen, and updateCommands swaps Main for Main(!).
 */
package app.four;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class BoardCanvas extends Canvas implements CommandListener {
    private static final int RED = 0xff0000;
    private static final int BLUE = 0x0000ff;
    private static final int YELLOW = 0xffff00;

    private FourGame game;

    /**
     * Side of one square cell in pixels, set once in the constructor from the smaller screen side
     * over 8; e.g. a 176x208 screen gives 22, so the drop row plus six rows take 154 pixels.
     */
    private int cellSize;
    /**
     * Cursor column, 0 to 6, starting at the middle column; keyPressed keeps it in that range by
     * wrapping.
     */
    private int column = 3;
    private Font messageFont;
    private Font titleFont;
    /**
     * Starts true so the first paint shows the status; cleared by a key, or by drawMessage when
     * the status is null.
     */
    private boolean messageVisible = true;
    private Command mainCommand = new Command("Main", Command.BACK, 2);
    /**
     * Shown instead of mainCommand while setScreen reports other games waiting; both call
     * setMainScreen(true).
     */
    private Command mainAltCommand = new Command("Main(!)", Command.BACK, 2);
    private Command gameCommand = new Command("Game", Command.SCREEN, 1);

    BoardCanvas(FourGame game) {
        this.game = game;
        messageFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                Font.SIZE_MEDIUM);
        titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                Font.SIZE_SMALL);
        // one row above the board for the disc about to drop
        cellSize = Math.min(getWidth(), getHeight()) / 8;
        addCommand(mainCommand);
        addCommand(gameCommand);
        setCommandListener(this);
    }

    /**
     * mode is the count passed to FourGame.setScreen; removing before adding keeps only one of the
     * two Main commands on the screen.
     */
    void updateCommands(int mode) {
        if (mode != 0) {
            removeCommand(mainCommand);
            addCommand(mainAltCommand);
        } else {
            removeCommand(mainAltCommand);
            addCommand(mainCommand);
        }
    }

    public void paint(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());

        // Left margin that centres the seven columns; e.g. width 176 with cells of 22 gives (176 -
        // 154) / 2 = 11.
        int xm = (getWidth() - cellSize * 7) / 2;
        int ym;

        // The title line is drawn only when the height left over after seven cell rows is larger
        // than the title font; otherwise the drop row starts at the top.
        if ((getHeight() - cellSize * 7) > titleFont.getHeight()) {
            ym = titleFont.getHeight();
            g.setColor(0);
            g.setFont(titleFont);
            g.drawString(game.getName() + ": " + game.getOpponentName(), 0, 0,
                    Graphics.TOP | Graphics.LEFT);
        } else {
            ym = 0;
        }

        // The cursor disc is red like the player's own discs (value 1) and is drawn only in the
        // player's turn.
        if (game.state == 3) {
            g.setColor(RED);
            g.fillArc(xm + column * cellSize + 1, ym + 1, cellSize - 2,
                    cellSize - 2, 0, 360);
        }

        // The board starts one cell lower, under the drop row.
        ym += cellSize;
        g.setColor(BLUE);
        g.fillRect(xm, ym, cellSize * 7, cellSize * 6);

        // Cell i is drawn at column i % 7 and row i / 7 from the top; e.g. i = 38 is column 3 of
        // the bottom row. Each disc is inset by 1 pixel, so blue shows between them.
        for (int i = 0; i < 7 * 6; i++) {
            int t = game.board[i];

            if (t == 1) {
                g.setColor(RED);
            } else if (t == 2) {
                g.setColor(YELLOW);
            } else {
                g.setColor(0xffffff);
            }

            g.fillArc(xm + (i % 7) * cellSize + 1, ym + (i / 7) * cellSize + 1,
                    cellSize - 2, cellSize - 2, 0, 360);
        }

        if (messageVisible) {
            drawMessage(g);
        }
    }

    private void drawMessage(Graphics g) {
        String message = game.getStatus();

        // A status outside states 0 to 7 is null; the box then stays hidden until showMessage.
        if (message == null) {
            messageVisible = false;

            return;
        }

        // Box with 3 pixels of padding on each side of the text, centred on the whole screen.
        int w = 6 + messageFont.stringWidth(message);
        int h = 3 + messageFont.getHeight();
        int x = (getWidth() - w) / 2;
        int y = (getHeight() - h) / 2;

        g.setColor(RED);
        g.drawRect(x, y, w, h);
        g.setColor(0x00ffffff);
        g.fillRect(x + 1, y + 1, w - 1, h - 1);
        g.setFont(messageFont);
        g.setColor(0);
        g.drawString(message, x + 3, y + 2, Graphics.TOP | Graphics.LEFT);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == mainCommand || c == mainAltCommand) {
            game.setMainScreen(true);
        } else if (c == gameCommand) {
            game.setMainScreen(false);
        }
    }

    public void keyPressed(int key) {
        // Every key dismisses the message first, also outside the player's turn.
        hideMessage();

        if (game.state != 3) {
            return;
        }

        switch (getGameAction(key)) {
        case LEFT:
            // Adding 6 modulo 7 steps one column left with wrap-around: 0 becomes 6.
            column = (column + 6) % 7;

            break;

        case RIGHT:
            column = (column + 1) % 7;

            break;

        case FIRE:
            // playerDrop refuses a full column or a move outside the player's turn; its result is
            // not used here and the cursor stays put.
            game.playerDrop(column);

            break;
        }

        repaint();
    }

    void showMessage() {
        messageVisible = true;
        repaint();
    }

    private void hideMessage() {
        if (messageVisible) {
            messageVisible = false;
            repaint();
        }
    }
}
