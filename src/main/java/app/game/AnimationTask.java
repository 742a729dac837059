/*
 * Plays one shot as a repeating timer task that counts a tick per run. The first tick hides the
 * status message, ticks 1 to 4 show explosion frames, and the fifth applies the shot. The eighth
 * switches the view, cancels the task and lets Battleship start the next one.
 */
package app.game;

import java.util.TimerTask;

/*
 * used as shoot animation
 */
class AnimationTask extends TimerTask {

    private Battleship game;
    private BoardCanvas canvas;
    private int index;
    private boolean own;

    private int tick = 0;

    AnimationTask(Battleship game, BoardCanvas canvas, int index, boolean own) {
        this.game = game;
        this.canvas = canvas;
        this.index = index;
        this.own = own;
    }

    public void run() {
        tick++;

        // tick == 1 -- drop message
        if (tick == 1) {
            canvas.hideMessage();
        }

        // tick == 5 -- explosion animation finished, fire
        if (tick == 5) {
            game.fireAt(index, own);
            canvas.setExplosion(index, -1);
        } else if (tick < 5) {
            canvas.setExplosion(index, tick);
        }

        // tick == 8 -- over
        if (tick == 8) {
            // Ticks 6 and 7 leave the result on the current board before updateView can switch
            // boards.
            game.updateView();
            cancel();
            game.onTaskFinished(this);
        }
    }

}
