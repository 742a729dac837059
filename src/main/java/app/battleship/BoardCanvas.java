/*
 * Draws the battleship board held by the model and turns key presses into cursor moves and shots.
 * paint clears the screen, centers an 8x8 grid built from model.cells, adds a header line and a
 * centered status box. keyPressed moves a wrapping cursor and calls fireAt. The model drives the
 * canvas through showMessage, hideMessage, setFlash and setAlertMode, and the two commands hand
 * control back through showMain.
 */
package app.battleship;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class BoardCanvas extends Canvas implements CommandListener {
    private static final int BLUE = 0xFF;
    private static final int LIGHT_BLUE = 0x8080FF;
    private static final int RED = 0xFF0000;
    private static final int YELLOW = 0xFFFF00;

    private GameModel model;
    private int cellSize;
    /**
     * Cursor cell as row * 8 + column, 0..63; it only moves while the model is in state 3.
     */
    private int cursorIndex = 0;
    /**
     * Cell and explosion frame set by setFlash. flashIndex is cleared once the frame is painted,
     * while flashType stays set until setFlash passes -1, and the cursor is hidden in the
     * meantime.
     */
    private int flashIndex = -1;
    private int flashType = -1;
    private Font messageFont;
    private Font headerFont;
    /**
     * Whether the status box is drawn. Any key press clears it, and so does a null status text
     * from the model.
     */
    private boolean messageVisible = true;
    private Image overlayImage;
    private Image explosionImages[];
    private Image crossImage;
    private Image shipImages[];

    private Command mainCommand = new Command("Main", Command.BACK, 2);
    private Command mainAltCommand = new Command("Main(!)", Command.BACK, 2);
    private Command gameCommand = new Command("Game", Command.SCREEN, 1);

    BoardCanvas(GameModel game) {
        model = game;
        messageFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                Font.SIZE_MEDIUM);
        headerFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                Font.SIZE_SMALL);
        // Eight cells must fit in the shorter screen side, capped at 16 px. For example, a 176x208
        // screen gives 176 / 8 = 22, cut to 16, so the board is 128 px wide.
        cellSize = Math.min(getWidth(), getHeight()) / 8;
        if (cellSize > 16) {
            cellSize = 16;
        }
        addCommand(mainCommand);
        addCommand(gameCommand);
        setCommandListener(this);
        loadImages();
    }

    /**
     * Ship images are indexed by cell value: s01-s05 go to slots 1-5 and s11-s15 to slots 11-15,
     * matching the piece codes the model writes. The arrays are created before any load, so if a
     * load throws, the remaining entries stay null and drawBoard falls back to plain shapes.
     */
    private void loadImages() {
        try {
            String prefix = "/";
            explosionImages = new Image[5];
            shipImages = new Image[16];
            crossImage = Image.createImage(prefix + "cross.png");
            for (int i = 0; i < 5; ++i)
                explosionImages[i] = Image.createImage(prefix + "exp" + i
                        + ".png");
            for (int i = 1; i < 6; ++i) {
                shipImages[i] = Image.createImage(prefix + "s0" + i + ".png");
                shipImages[10 + i] = Image.createImage(prefix + "s1" + i
                        + ".png");
            }
        }
        catch (IOException x) {
            x.printStackTrace();
        }
    }

    /**
     * A nonzero tick count swaps the Main command for Main(!), and zero swaps it back; both
     * commands lead to showMain(true).
     */
    void setAlertMode(int ticks) {
        if (ticks != 0) {
            removeCommand(mainCommand);
            addCommand(mainAltCommand);
        }
        else {
            removeCommand(mainAltCommand);
            addCommand(mainCommand);
        }
    }

    public void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        // The board is centered horizontally. It moves down by one header line only when the space
        // left below it is taller than the header font.
        int x0 = (getWidth() - cellSize * 8) / 2, y0 = 0;
        if (getHeight() - cellSize * 8 > headerFont.getHeight()) {
            y0 = headerFont.getHeight();
            g.setColor(0);
            g.setFont(headerFont);
            String text = model.getHeaderLabel() + ": " + model.getHeaderValue();
            g.drawString(text, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        // drawBoard draws from (0,0), so the origin is shifted to the board corner and restored
        // before the frame and message are drawn in screen coordinates.
        g.translate(x0, y0);
        drawBoard(g);
        g.translate(-x0, -y0);
        if (cellSize * 8 < getWidth() + 4 && cellSize * 8 < getHeight() + 4) {
            g.setColor(0);
            g.drawRect(x0 - 1, y0 - 1, cellSize * 8 + 1, cellSize * 8 + 1);
        }
        if (messageVisible) {
            drawMessage(g);
        }
    }

    private void drawBoard(Graphics g) {
        int cellColor;
        int x, y;
        int tx = -1, ty = -1;
        for (int i = 0, k = 0; i < 8; ++i) {
            for (int j = 0; j < 8; ++j, ++k) {
                x = j * cellSize;
                y = i * cellSize;
                // Cell value 40 (a peer ship not yet hit) falls through every branch below and
                // stays plain blue, so the peer's ships remain hidden.
                int cell = model.cells[k];
                cellColor = BLUE;
                if (cell == 20) {
                    cellColor = LIGHT_BLUE;
                }
                else if (cell == 31) {
                    cellColor = RED;
                }
                g.setColor(cellColor);
                g.fillRect(x, y, cellSize, cellSize);
                // Pieces 1-5 and 11-15 use the matching image; without one, the cell gets a green
                // square inset by one pixel.
                if (cell > 0 && cell < 20) {
                    if (shipImages[cell] != null) {
                        g.drawImage(shipImages[cell], x, y,
                                Graphics.TOP | Graphics.LEFT);
                    }
                    else {
                        g.setColor(0x00FF00);
                        g.fillRect(x + 1, y + 1, cellSize - 2, cellSize - 2);
                    }
                }
                else if (cell == 30 && explosionImages[1] != null) {
                    // A hit cell keeps explosion frame 1 as a lasting marker.
                    g.drawImage(explosionImages[1], x, y, Graphics.TOP
                            | Graphics.LEFT);
                }
                if (flashIndex == k && flashType >= 0 && explosionImages[flashType] != null) {
                    g.drawImage(explosionImages[flashType], x, y, Graphics.TOP
                            | Graphics.LEFT);
                    // The frame shows on this repaint only; the next setFlash call sets the cell
                    // again.
                    flashIndex = -1;
                }
                // The cursor spot is only recorded here and drawn after the loop, so cells painted
                // later can't cover it.
                if (model.state == 3 && cursorIndex == k && model.isActive()
                        && flashType < 0) {
                    tx = x;
                    ty = y;
                }
            }
        }
        if (tx >= 0) {
            if (crossImage != null) {
                g.drawImage(crossImage, tx, ty, Graphics.TOP | Graphics.LEFT);
            }
            else {
                g.setColor(YELLOW);
                g.drawRect(tx, ty, cellSize - 1, cellSize - 1);
            }
        }
    }

    private void drawMessage(Graphics g) {
        String text = model.getStatusText();
        // With no text, for example in a state outside 0-6, the box stays off until showMessage is
        // called.
        if (text == null) {
            messageVisible = false;
            return;
        }
        // The box is the text width plus 6 by the font height plus 3, centered on the whole
        // screen, with the text 3 px in and 2 px down.
        int mw = 6 + messageFont.stringWidth(text);
        int mh = 3 + messageFont.getHeight();
        int mx = (getWidth() - mw) / 2;
        int my = (getHeight() - mh) / 2;
        g.setColor(RED);
        g.drawRect(mx, my, mw, mh);
        g.setColor(0xFFFFFF);
        g.fillRect(mx + 1, my + 1, mw - 1, mh - 1);
        g.setFont(messageFont);
        g.setColor(0x000000);
        g.drawString(text, mx + 3, my + 2, Graphics.TOP | Graphics.LEFT);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == mainCommand || c == mainAltCommand) {
            model.showMain(true);
        }
        else if (c == gameCommand) {
            model.showMain(false);
        }
    }

    public void keyPressed(int key) {
        // Any key first dismisses the status box, even when the cursor can't move.
        hideMessage();
        if (model.state != 3) {
            return;
        }
        int action = getGameAction(key);
        // i is the column and j the row; for example, cursor 13 gives i = 5, j = 1.
        int i = cursorIndex & 7, j = cursorIndex >> 3;
        // Moves wrap around the edges, so RIGHT from column 7 lands on column 0 of the same row.
        // Other keys leave i and j unchanged but still repaint.
        switch (action) {
        case UP:
            --j;
            if (j < 0)
                j += 8;
            break;
        case DOWN:
            ++j;
            if (j >= 8)
                j -= 8;
            break;
        case LEFT:
            --i;
            if (i < 0)
                i += 8;
            break;
        case RIGHT:
            ++i;
            if (i >= 8)
                i -= 8;
            break;
        case FIRE:
            // When fireAt refuses (not our turn, or the cell was already shot), return without
            // moving or repainting.
            if (!model.fireAt(j * 8 + i)) {
                return;
            }
            break;
        }
        cursorIndex = j * 8 + i;
        repaint();
    }

    void showMessage() {
        if (!messageVisible) {
            messageVisible = true;
        }
        repaint();
    }

    void hideMessage() {
        if (messageVisible) {
            messageVisible = false;
            repaint();
        }
    }

    /**
     * index is an explosion frame 0-4, or -1 to end the sequence and let the cursor show again.
     */
    void setFlash(int target, int index) {
        flashIndex = target;
        flashType = index;
        repaint();
    }
}
