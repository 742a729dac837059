/*
 * Animates one shot and then applies it, with the model's timer calling run every 300 ms. Ticks
 * 1-4 flash explosion frames 1-4 on the cell, tick 5 calls fire and clears the flash, and tick 8
 * refreshes, stops and frees the model's queue.
 */
package app.battleship;

import java.util.TimerTask;

class ShotTask extends TimerTask {
    private GameModel game;
    private BoardCanvas canvas;
    private int cellIndex, ticks = 0;
    private boolean hit;

    ShotTask(GameModel game, BoardCanvas canvas, int cellIndex, boolean hit) {
        this.game = game;
        this.canvas = canvas;
        this.cellIndex = cellIndex;
        this.hit = hit;
    }

    public void run() {
        ticks++;
        if (ticks == 1) {
            canvas.hideMessage();
        }
        if (ticks == 8) {
            game.refresh();
            cancel();
            game.onTaskFinished(this);
        } else if (ticks == 5) {
            game.fire(cellIndex, hit);
            canvas.setFlash(cellIndex, -1);
        } else if (ticks < 5) {
            canvas.setFlash(cellIndex, ticks);
        }
    }

}
