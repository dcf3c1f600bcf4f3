/*
 * Runs the start-up splash as a small state machine driven by update. init loads one logo, records
 * the start time and leaves the state at 1. In state 1, each update advances tick, paints a timed
 * sequence of colored blocks, flash frames and the logo, and sleeps 50 ms; after tick 43 it drops
 * its images and moves to state 2, which calls showScreen(0) on the MIDlet. States 0 and 3 run on
 * a 2000 ms timer from startTime. State 0 shows logoFrames and then moves to 3 if a logo is
 * loaded, or to 2 if not. State 3 shows the logo on white, then calls showScreen(0).
 */
package unnamed;

import app.ui.Callback;
import app.ui.GameCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen implements Callback {
    private GameCanvas display;
    private byte state;
    private Image[] logoFrames = new Image[1];
    private long startTime;
    private Image[] flashFrames = new Image[4];
    private int tick;
    private int width;
    private int height;
    private Image logo;

    private void fillBackground(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, this.width, this.height);
    }

    /**
     * The screen size is re-read on every call, so a size change is picked up on the next frame.
     * keyCode is not used.
     */
    public final void update(int keyCode) {
        this.display.screenWidth = this.display.getWidth();
        this.display.screenHeight = this.display.getHeight();
        switch(this.state) {
            case 0:
                // After 2000 ms the logo frames are released. startTime is reset so that state 3
                // gets its own 2000 ms.
                if (System.currentTimeMillis() - this.startTime >= 2000L) {
                    this.logoFrames = null;
                    System.gc();
                    if (this.logo != null) {
                        this.state = 1;
                        this.state = 3;
                        this.startTime = System.currentTimeMillis();
                    } else {
                        this.state = 2;
                    }
                } else {
                    this.width = this.display.screenWidth;
                    this.height = this.display.screenHeight;
                    this.paintState(this.display.getGraphics());
                }
                break;
            case 1:
                ++this.tick;
                this.width = this.display.screenWidth;
                this.height = this.display.screenHeight;
                this.paintState(this.display.getGraphics());
                // Tick 44 ends the sequence: with 50 ms sleeps this takes at least 2.2 s. The
                // images are dropped before the state changes so they are not painted again.
                if (this.tick > 43) {
                    this.tick = 0;
                    this.flashFrames = null;
                    this.logo = null;
                    System.gc();
                    this.state = 2;
                }

                try {
                    Thread.sleep(50L);
                    break;
                } catch (Exception e) {
                    return;
                }
            case 2:
                ((GameMIDlet)this.display.getMidlet()).showScreen((byte)0);
                break;
            case 3:
                // Each call repaints the white screen with the centred logo until 2000 ms have
                // passed since startTime, then hands off.
                if (System.currentTimeMillis() - this.startTime < 2000L) {
                    Graphics g = this.display.getGraphics();
                    int screenWidth = this.display.screenWidth;
                    int screenHeight = this.display.screenHeight;
                    g.setColor(16777215);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.drawImage(this.logo, screenWidth >> 1, screenHeight >> 1, 3);
                } else {
                    ((GameMIDlet)this.display.getMidlet()).showScreen((byte)0);
                }
        }

    }

    /**
     * Drawing uses the width and height cached by update, and anchor 3 (HCENTER|VCENTER) centres
     * each image.
     */
    private void paintState(Graphics g) {
        switch(this.state) {
            case 0:
                // Only frame 0 exists, so frame is 0 for the first 2000 ms and nothing is drawn
                // after that.
                long elapsed = System.currentTimeMillis() - this.startTime;
                int frame = (int)(elapsed / 2000L);
                if (frame < 1) {
                    if (this.logoFrames[frame] != null) {
                        this.fillBackground(g, 16777215);
                        g.drawImage(this.logoFrames[frame], this.width >> 1, this.height >> 1, 3);
                    } else {
                        // skip the missing frame
                        long frameEnd = (long)((frame + 1) * 2000);
                        // If the frame is null at elapsed 700, frameEnd is 2000 and startTime
                        // moves back 1300. elapsed then reads at least 2000, so update's 2000 ms
                        // check passes.
                        this.startTime -= frameEnd - elapsed;
                    }
                }
                break;
            case 1:
                try {
                    this.fillBackground(g, 6467659);
                    g.setClip(0, 0, this.width, this.height);
                    // The tick timeline runs as follows. Below 6 the screen is only the
                    // background. 6–7 draws two quadrants, 8–9 and 10–11 draw fixed squares, 12–13
                    // draws flashFrames[0] and 14 draws flashFrames[1]. A null frame leaves the
                    // background showing.
                    if (this.tick < 6) {
                        return;
                    }

                    if (this.tick < 8) {
                        g.setColor(7584341);
                        g.fillRect(0, 0, this.width >> 1, this.height >> 1);
                        g.setColor(8963946);
                        g.fillRect(this.width >> 1, this.height >> 1, this.width >> 1, this.height >> 1);
                        return;
                    }

                    if (this.tick < 10) {
                        g.setColor(9817705);
                        g.fillRect(80, 15, 80, 80);
                        g.setColor(6665805);
                        g.fillRect(0, 96, 80, 80);
                        g.setColor(7584341);
                        g.fillRect(81, 16, 80, 80);
                        return;
                    }

                    if (this.tick < 12) {
                        g.setColor(7584341);
                        g.fillRect(0, 0, 70, 70);
                        g.setColor(7584341);
                        g.fillRect(71, 71, 70, 70);
                        g.setColor(7584341);
                        g.fillRect(0, 142, 70, 70);
                        return;
                    }

                    if (this.tick < 14) {
                        if (this.flashFrames[0] != null) {
                            this.fillBackground(g, 16777215);
                            g.drawImage(this.flashFrames[0], this.width >> 1, this.height >> 1, 3);
                        }
                        return;
                    }

                    if (this.tick < 15) {
                        if (this.flashFrames[1] != null) {
                            this.fillBackground(g, 16777215);
                            g.drawImage(this.flashFrames[1], this.width >> 1, this.height >> 1, 3);
                        }
                        return;
                    }

                    // From tick 15 the logo stays on white. 19–20 overlays flashFrames[2], 21–22
                    // overlays flashFrames[3], and 23 onward shows the logo alone.
                    this.fillBackground(g, 16777215);
                    if (this.logo != null) {
                        g.drawImage(this.logo, this.width >> 1, this.height >> 1, 3);
                    }

                    if (this.tick < 19) {
                        return;
                    }

                    if (this.tick < 21) {
                        if (this.flashFrames[2] != null) {
                            g.drawImage(this.flashFrames[2], this.width >> 1, this.height >> 1, 3);
                        }
                        return;
                    }

                    if (this.tick >= 23) {
                        return;
                    }

                    if (this.flashFrames[3] != null) {
                        g.drawImage(this.flashFrames[3], this.width >> 1, this.height >> 1, 3);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }

    }

    public final void resumeDisplay() {
    }

    public final void suspendDisplay() {
    }

    /**
     * Fields are set before display.begin() so the first update finds the logo and startTime
     * ready. The last assignment leaves the state at 1, so the tick sequence runs.
     */
    public final void init(GameCanvas display) {
        this.width = display.getWidth();
        this.height = display.getHeight();
        this.display = display;
        this.logo = GameCanvas.loadImage("/gil.png");
        this.state = 3;
        this.startTime = System.currentTimeMillis();
        this.state = 1;
        display.begin();
    }

    /**
     * Only the frame arrays are dropped, and logo keeps its reference here.
     */
    public final void release() {
        this.logoFrames = null;
        this.flashFrames = null;
    }
}
