package zalberen;

import java.util.TimerTask;

import javax.microedition.lcdui.Image;

/**
 * Timer task driving the canvas: while x is nonzero it advances the intro/splash sequence and
 * slides screens in and out, otherwise it only repaints.
 */
final class GameTickTask
extends TimerTask {
    private GameCanvas canvas;

    GameTickTask(GameCanvas g) {
        this.canvas = g;
    }

    public final void run() {
        if (this.canvas.x != 0) {
            // Intro sequence: switch splash screens every 30 ticks
            ++GameCanvas.bestLevel;
            if (GameCanvas.bestLevel > 30) {
                // Splash chain runs 13 -> 14 -> 15 -> 12, each step loading the next image; 12 and
                // 15 start the slide-out by setting phase 1.
                if (this.canvas.state == 15) {
                    this.canvas.state = 12;
                    this.canvas.phase = 1;
                    this.canvas.offsetY -= 120;
                } else if (this.canvas.state == 14) {
                    try {
                        this.canvas.game.image = Image.createImage("/legal.png");
                    }
                    catch (Exception e) {
                        // empty catch block
                    }
                    this.canvas.state = 15;
                } else if (this.canvas.state == 13) {
                    try {
                        this.canvas.game.image = Image.createImage("/logo-176x208-2.png");
                    }
                    catch (Exception e) {
                        // empty catch block
                    }
                    this.canvas.state = 14;
                } else if (this.canvas.state == 12) {
                    this.canvas.creditsTimer = 2;
                    this.canvas.phase = 1;
                    this.canvas.offsetY -= 120;
                }
                GameCanvas.bestLevel = 0;
            }
            if (this.canvas.phase != 1) {
                // Phase 0 slides content down 16px per tick and clamps at half the height minus 2,
                // so it never overshoots.
                if (this.canvas.offsetY < this.canvas.height / 2 - 2) {
                    this.canvas.offsetY += 16;
                }
                if (this.canvas.offsetY >= this.canvas.height / 2 - 2) {
                    this.canvas.offsetY = this.canvas.height / 2 - 2;
                }
            } else {
                // Phase 1 slides up 26px per tick until past minus half the height plus 3; only on
                // finalScreen does the intro end.
                if (this.canvas.offsetY < - this.canvas.height / 2 + 3) {
                    if (this.canvas.state == ww_Main.finalScreen) {
                        this.canvas.x = 0;
                    }
                    this.canvas.phase = 0;
                } else {
                    this.canvas.offsetY -= 26;
                }
            }
            if (this.canvas.state == 0 && this.canvas.phase != 1) {
                // The second test reduces to offsetX < width - 208; the first reduces to offsetX <
                // 208, so offsetX stops at 208.
                if (this.canvas.offsetX < this.canvas.width - (this.canvas.width - 208) && this.canvas.offsetX < this.canvas.width - 208) {
                    this.canvas.offsetX += 6;
                } else {
                    this.canvas.offsetX = this.canvas.width - (this.canvas.width - 208);
                }
            }
            // While sliding out, offsetX drops 16px per tick until it is no longer above -40.
            if (this.canvas.offsetX > -40 && this.canvas.phase == 1) {
                this.canvas.offsetX -= 16;
            }
            this.canvas.repaint();
            return;
        }
        // Hidden canvas (e.g. after an interrupt) restarts the intro from startScreen in state 1.
        if (!this.canvas.isShown()) {
            this.canvas.x = ww_Main.startScreen;
            this.canvas.state = 1;
            return;
        }
        this.canvas.repaint();
    }
}
