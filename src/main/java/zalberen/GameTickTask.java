package zalberen;

import java.util.TimerTask;

import javax.microedition.lcdui.Image;

/**
 * Timer task driving the canvas: while mode is nonzero it advances the intro/splash sequence and
 * slides screens in and out, otherwise it only repaints.
 */
final class GameTickTask
extends TimerTask {
    private GameCanvas canvas;

    GameTickTask(GameCanvas g) {
        this.canvas = g;
    }

    public final void run() {
        if (this.canvas.mode != 0) {
            // Intro sequence: switch splash screens every 30 ticks
            ++GameCanvas.introTicks;
            if (GameCanvas.introTicks > 30) {
                // Splash chain runs 13 -> 14 -> 15 -> 12, each step loading the next image; 12 and
                // 15 start the slide-out by setting scrollSpeed 1.
                if (this.canvas.screen == 15) {
                    this.canvas.screen = 12;
                    this.canvas.scrollSpeed = 1;
                    this.canvas.scrollX -= 120;
                } else if (this.canvas.screen == 14) {
                    try {
                        this.canvas.game.bgImage = Image.createImage("/legal.png");
                    }
                    catch (Exception e) {
                        // empty catch block
                    }
                    this.canvas.screen = 15;
                } else if (this.canvas.screen == 13) {
                    try {
                        this.canvas.game.bgImage = Image.createImage("/logo-176x208-2.png");
                    }
                    catch (Exception e) {
                        // empty catch block
                    }
                    this.canvas.screen = 14;
                } else if (this.canvas.screen == 12) {
                    this.canvas.creditsTimer = 2;
                    this.canvas.scrollSpeed = 1;
                    this.canvas.scrollX -= 120;
                }
                GameCanvas.introTicks = 0;
            }
            if (this.canvas.scrollSpeed != 1) {
                // scrollSpeed 0 slides the heading in 16px per tick and clamps at half the width minus 2,
                // so it never overshoots.
                if (this.canvas.scrollX < this.canvas.screenWidth / 2 - 2) {
                    this.canvas.scrollX += 16;
                }
                if (this.canvas.scrollX >= this.canvas.screenWidth / 2 - 2) {
                    this.canvas.scrollX = this.canvas.screenWidth / 2 - 2;
                }
            } else {
                // scrollSpeed 1 slides out 26px per tick until past minus half the width plus 3; only on
                // finalScreen does the intro end.
                if (this.canvas.scrollX < - this.canvas.screenWidth / 2 + 3) {
                    if (this.canvas.screen == ww_Main.finalScreen) {
                        this.canvas.mode = 0;
                    }
                    this.canvas.scrollSpeed = 0;
                } else {
                    this.canvas.scrollX -= 26;
                }
            }
            if (this.canvas.screen == 0 && this.canvas.scrollSpeed != 1) {
                // The second test reduces to scrollState < width - 208; the first reduces to scrollState <
                // 208, so scrollState stops at 208.
                if (this.canvas.scrollState < this.canvas.screenHeight - (this.canvas.screenHeight - 208) && this.canvas.scrollState < this.canvas.screenHeight - 208) {
                    this.canvas.scrollState += 6;
                } else {
                    this.canvas.scrollState = this.canvas.screenHeight - (this.canvas.screenHeight - 208);
                }
            }
            // While sliding out, scrollState drops 16px per tick until it is no longer above -40.
            if (this.canvas.scrollState > -40 && this.canvas.scrollSpeed == 1) {
                this.canvas.scrollState -= 16;
            }
            this.canvas.repaint();
            return;
        }
        // Hidden canvas (e.g. after an interrupt) restarts the intro from startScreen on screen 1.
        if (!this.canvas.isShown()) {
            this.canvas.mode = ww_Main.startScreen;
            this.canvas.screen = 1;
            return;
        }
        this.canvas.repaint();
    }
}
