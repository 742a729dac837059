/*
 * Draws the shown battleship board and a status box on a MIDP canvas, and turns key presses into
 * cursor moves and shots. Battleship pushes changes in through showMessage, hideMessage and
 * setExplosion, and the canvas reads state, displayBoard and getStatus back while painting. Images
 * are optional: those that fail to load leave null slots, and drawing falls back to plain shapes.
 */
package app.game;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class BoardCanvas extends Canvas implements CommandListener {
    private static final int RED = 0xff0000;
    private static final int BLUE = 0x0000ff;
    private static final int YELLOW = 0xffff00;
    private static final int LIGHT_BLUE = 0x8080ff;

    private Battleship game;

    /**
     * One eighth of the shorter screen side, capped at 16, so a 176 by 208 screen gets 16 and a
     * 120 by 160 one gets 15.
     */
    private int cellSize;
    private int cursor = 0;
    /**
     * Cell and frame of the explosion to overlay on the next paint; -1 means none.
     */
    private int explodeCell = -1;
    private int explodeFrame = -1;
    private Font messageFont;
    private Font titleFont;
    /**
     * Cleared by any key press and when there is no status text, set again by showMessage.
     */
    private boolean messageVisible = true;
    private Image[] expImages;
    private Image crossImage;
    private Image[] shipImages;
    private Command mainCommand = new Command("Main", Command.BACK, 2);
    private Command mainAltCommand = new Command("Main(!)", Command.BACK, 2);
    private Command gameCommand = new Command("Game", Command.SCREEN, 1);

    BoardCanvas(Battleship game) {
        this.game = game;
        messageFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                Font.SIZE_MEDIUM);
        titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                Font.SIZE_SMALL);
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
     * Slots match cell codes: shipImages 1 to 5 and 11 to 15 hold ship cell values and expImages 0
     * to 4 hold explosion frames. An IOException stops loading and leaves the remaining slots
     * null.
     */
    private void loadImages() {
        try {
            String prefix = "/";
            expImages = new Image[5];
            shipImages = new Image[2 * 8];
            crossImage = Image.createImage(prefix + "cross.png");

            for (int i = 0; i < expImages.length; i++) {
                expImages[i] = Image.createImage(prefix + "exp" + i + ".png");
            }

            for (int i = 1; i < 6; i++) {
                shipImages[i] = Image.createImage(prefix + "s0" + i + ".png");
                shipImages[i + 10] = Image.createImage(prefix + "s1" + i
                        + ".png");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A non-zero mode swaps Main for Main(!) and mode 0 swaps it back; commandAction treats both
     * alike.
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
        
        // The board is centred horizontally, and the title line goes above it only when the spare
        // height exceeds the title font height.
        int xm = (getWidth() - cellSize * 8) / 2;
        int ym;

        if ((getHeight() - cellSize * 8) > titleFont.getHeight()) {
            ym = titleFont.getHeight();
            g.setColor(0);
            g.setFont(titleFont);
            g.drawString(game.getName() + ": " + game.getOpponentName(), 0, 0,
                    Graphics.TOP | Graphics.LEFT);
        } else {
            ym = 0;
        }

        g.translate(xm, ym);
        drawBoard(g);
        g.translate(-xm, -ym);

        if (((cellSize * 8) < (getWidth() + 4)) && ((cellSize * 8) < (getHeight() + 4))) {
            g.setColor(0);
            g.drawRect(xm - 1, ym - 1, cellSize * 8 + 1, cellSize * 8 + 1);
        }

        if (messageVisible) {
            drawMessage(g);
        }
    }

    /**
     * Cells are walked in index order, so j equals y * 8 + x. Enemy cells coded 40 get only the
     * blue fill, which keeps unhit ships hidden; hits (30) show explosion frame 1 and sunk cells
     * are red.
     */
    private void drawBoard(Graphics g) {
        int j = 0;
        int cx = -1;
        int cy = -1;

        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                int px = x * cellSize;
                int py = y * cellSize;
                int t = game.displayBoard[j];
                int color = BLUE;

                if (t == 20) {
                    color = LIGHT_BLUE;
                } else if (t == 31) {
                    color = RED;
                }

                g.setColor(color);
                g.fillRect(px, py, cellSize, cellSize);

                if ((t > 0) && (t < 20)) {
                    if (shipImages[t] != null) {
                        g.drawImage(shipImages[t], px, py, Graphics.TOP
                                | Graphics.LEFT);
                    } else {
                        g.setColor(0x00ff00);
                        g.fillRect(px + 1, py + 1, cellSize - 2, cellSize - 2);
                    }
                } else if (t == 30 && expImages[1] != null) {
                    g.drawImage(expImages[1], px, py, Graphics.TOP
                            | Graphics.LEFT);
                }

                // The overlay is drawn once and explodeCell is reset, so a frame shows only until
                // the next paint unless setExplosion is called again.
                if ((explodeCell == j) && (explodeFrame >= 0) && (expImages[explodeFrame] != null)) {
                    g.drawImage(expImages[explodeFrame], px, py, Graphics.TOP
                            | Graphics.LEFT);
                    explodeCell = -1;
                }

                // The cursor shows only when this side may aim and no explosion frame is active,
                // and it is drawn after the loop so it sits on top.
                if (game.state == 3 && cursor == j && game.isOwnTurn() && explodeFrame < 0) {
                    cx = px;
                    cy = py;
                }

                j++;
            }
        }

        if (cx >= 0) {
            if (crossImage != null) {
                g.drawImage(crossImage, cx, cy, Graphics.TOP | Graphics.LEFT);
            } else {
                g.setColor(YELLOW);
                g.drawRect(cx, cy, cellSize - 1, cellSize - 1);
            }
        }
    }

    private void drawMessage(Graphics g) {
        String message = game.getStatus();

        if (message == null) {
            messageVisible = false;

            return;
        }

        // The box is the text width plus 6 and is centred on the screen.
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

    /**
     * Any key first hides the message, and only state 3 moves the cursor or shoots. Moves wrap
     * within the row or column, so RIGHT from column 7 returns to column 0 of the same row.
     */
    public void keyPressed(int key) {
        hideMessage();

        if (game.state != 3) {
            return;
        }

        int action = getGameAction(key);
        int x = cursor & 7;
        int y = cursor >> 3;

        switch (action) {
        case LEFT:
            x--;

            if (x < 0) {
                x += 8;
            }

            break;

        case RIGHT:
            x++;

            if (x >= 8) {
                x -= 8;
            }

            break;

        case UP:
            y--;

            if (y < 0) {
                y += 8;
            }

            break;

        case DOWN:
            y++;

            if (y >= 8) {
                y -= 8;
            }

            break;

        case FIRE:

            // A refused shot returns without moving the cursor or repainting.
            if (!game.playerShoot(y * 8 + x)) {
                return;
            }

            break;
        }

        cursor = y * 8 + x;
        repaint();
    }

    void showMessage() {
        messageVisible = true;

        repaint();
    }

    void hideMessage() {
        if (messageVisible) {
            messageVisible = false;
            repaint();
        }
    }

    /**
     * AnimationTask passes frames 1 to 4, then -1 to end the explosion so the cursor can show
     * again.
     */
    void setExplosion(int cell, int frame) {
        explodeCell = cell;
        explodeFrame = frame;
        repaint();
    }
}
