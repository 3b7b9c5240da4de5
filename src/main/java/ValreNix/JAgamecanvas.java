package ValreNix;

import com.ElvaRex.custom.media.MMAPI.gamesounds;
import com.ElvaRex.gui.JAFont;
import com.ElvaRex.gui.mainmenu;
import com.ElvaRex.tools.BTconnection;
import com.ElvaRex.tools.Utils;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

/**
 * Main game canvas: runs the menus and the brick game, one frame every 50 ms
 *
 */
public class JAgamecanvas extends GameCanvas implements Runnable {

    /** Image fonts (static: the menu reads them before its canvas is set) */
    public static JAFont fonts, smallfonts;
    /** Sound pack loading progress (0-100) */
    public int loadbar = 0;
    /** Set by the menu when the sound question is answered */
    public boolean init_sound = false;
    /** Bluetooth connection, null when unsupported */
    public BTconnection BTC;
    /** Language strings */
    public Vector strings;
    /** Game sounds */
    public gamesounds GS;

    /** Menu background image */
    private static final String MENU_BG = "menubg.png";
    /** Game background image (high details) */
    private static final String GAME_BG = "gamebg.png";

    /** Localized texts of the game line */
    private static final int tScore = 0;
    private static final int tLives = 1;
    private static final int tLevel = 2;
    private static final int tRival = 3;

    /** Bluetooth codes */
    public static final byte BT_QUIT = 97;
    public static final byte BT_PAUSE = 98;
    /**
     * Every packet is five bytes: the code, then four data bytes. Only BT_SCORE fills them, with
     * the score's low byte first.
     */
    private static final byte BT_SCORE = 99;

    /** Wall, paddle and ball sizes */
    static final int COLS = 8, ROWS = 5, BRICK_H = 10, WALL_TOP = 40;
    /**
     * speed() is capped at BALL + PAD_H = 12.
     */
    static final int PAD_W = 40, PAD_H = 6, BALL = 6, LIVES = 3;

    private mainmenu menu;
    private String gfx, res;
    private Thread thread;
    /**
     * volatile because destroyJAC() may clear it from a thread other than the canvas thread.
     */
    private volatile boolean running;

    /** keys pressed since the last frame and the last key code */
    int keys = 0, keyCode = 0;

    /** game state */
    boolean playing = false, paused = false, ballOnPaddle;
    int game_mode, game_level, level, score, lives, rival;
    boolean[] bricks = new boolean[COLS * ROWS];
    int bricksLeft, padX, padY, ballX, ballY, dx, dy;
    private Image gameBG;

    public JAgamecanvas(MIDlet midlet, BTconnection btc, String gfx, String res) {
        // false keeps key events flowing to keyPressed(); the game reads presses there as well as
        // through getKeyStates().
        super(false);
        this.BTC = btc;
        this.gfx = gfx;
        this.res = res;

        // The font path must be set before the two JAFont objects are built, and the fonts before
        // the menu, which draws with them.
        JAFont.FONT_PATH = gfx;
        fonts = new JAFont(0);
        smallfonts = new JAFont(1);

        menu = new mainmenu(this, gfx, res, MENU_BG);

        setFullScreenMode(true);
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    public void run() {
        Graphics g = getGraphics();
        while (running) {
            long start = System.currentTimeMillis();

            //load the sound pack once the sound question is answered
            if (init_sound) {
                // GS stays null until the menu sets init_sound. update() calls GS without a null
                // check.
                GS = new gamesounds(res, this);
                init_sound = false;
            }

            int k, c;
            // Snapshot and clear under the same lock as keyPressed(), so a press that lands in
            // between is neither lost nor taken twice.
            synchronized (this) {
                k = keys;
                c = keyCode;
                keys = keyCode = 0;
            }

            int w = getWidth(), h = getHeight();
            g.setClip(0, 0, w, h);
            // Packets are read before update(), so a rival's quit or pause stops play in this same
            // frame.
            if (playing && game_mode == 2)
                readMessages();
            if (playing && !paused) {
                if ((k & (GAME_A_PRESSED | GAME_B_PRESSED)) != 0)
                    pauseBoth();
                else
                    update(k, w, h);
            }

            // Tested again because readMessages() or update() may have paused or ended the game in
            // this frame.
            if (playing && !paused) {
                drawGame(g, w, h);
            } else {
                menu.userinput(k, c);
                // userinput() can reach quitGame() and destroyJAC() on this thread. Breaking here
                // avoids painting after the resources are released.
                if (!running)
                    break;
                menu.paint(g, w, h);

                //wave frame around the screen
                g.setClip(0, 0, w, h);
                g.setColor(0xffcc00);
                int r = mainmenu.waveRay;
                g.fillRect(0, 0, w, r);
                g.fillRect(0, h - r, w, r);
                g.fillRect(0, 0, r, h);
                g.fillRect(w - r, 0, r, h);
            }
            flushGraphics();

            long time = System.currentTimeMillis() - start;
            // Frames are paced to 50 ms. A 30 ms frame sleeps 20 ms; a frame of 50 ms or more does
            // not sleep.
            if (time < 50) {
                try {
                    Thread.sleep(50 - time);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Runs on the event thread and is synchronized with the snapshot in run().
     */
    protected synchronized void keyPressed(int code) {
        keyCode = code;
        if (code >= KEY_NUM0 && code <= KEY_NUM9)
            return; //digits reach the menu only as key codes
        // The soft keys only pause the game; see run().
        if (code == -6)
            keys |= GAME_A_PRESSED; //left soft key
        else if (code == -7)
            keys |= GAME_B_PRESSED; //right soft key
        else
            keys |= 1 << getGameAction(code);
    }

    protected void hideNotify() {
        // The game stops while the canvas is hidden and, in a two-player game, the rival is told.
        if (playing && !paused)
            pauseBoth();
        if (GS != null)
            GS.pushMediaTime();
    }

    protected void showNotify() {
        if (GS != null)
            GS.popMediaTime();
    }

    /**
     * Starts a game
     * @param load true to continue the game saved in Elvarex_ST
     * @param game_mode 0 single player, 2 two players over Bluetooth
     * @param game_level 0 normal, 1 hard
     */
    public void startNewGame(boolean load, int game_mode, int game_level) {
        this.game_mode = game_mode;
        this.game_level = game_level;
        level = 1;
        score = 0;
        lives = LIVES;
        rival = 0;
        if (load) {
            // The save must be "level,score,lives,game_level," with every value ending in a comma,
            // as exitGame() writes it. Without a comma, indexOf gives -1 and substring throws.
            Utils.OpenSG("Elvarex_ST");
            String t = Utils.loaddata();
            Utils.CloseSG();
            if (t != null) {
                int[] v = new int[4];
                int off = 0;
                for (int i = 0; i < 4; i++) {
                    int o = t.indexOf(',', off);
                    v[i] = Integer.parseInt(t.substring(off, o));
                    off = o + 1;
                }
                level = v[0];
                score = v[1];
                lives = v[2];
                this.game_level = v[3];
                mainmenu.setLevel(v[3]); //the menu ranks the game at its level
            }
        }
        // The paddle starts centred, 20 px above the bottom edge.
        padX = (getWidth() - PAD_W) / 2;
        padY = getHeight() - 20;
        newWall();
        paused = false;
        playing = true;
        if (game_mode == 2)
            sendScore();
    }

    /** builds a full wall and puts the ball back on the paddle */
    void newWall() {
        for (int i = 0; i < bricks.length; i++)
            bricks[i] = true;
        bricksLeft = bricks.length;
        ballOnPaddle = true;
    }

    /** ball speed in pixels a frame, at most the ball and paddle height (a faster ball steps over the paddle) */
    int speed() {
        // Normal level 1 gives 3+1+0 = 4 and hard level 1 gives 6. The cap of 12 is reached at
        // level 9 on normal and level 7 on hard.
        return Math.min(3 + level + game_level * 2, BALL + PAD_H);
    }

    /** one frame of play */
    void update(int k, int w, int h) {
        // Adds the presses since the last frame, so a tap shorter than a frame still moves the
        // paddle.
        int held = getKeyStates() | k;
        if ((held & LEFT_PRESSED) != 0)
            padX = Math.max(0, padX - 6);
        if ((held & RIGHT_PRESSED) != 0)
            padX = Math.min(w - PAD_W, padX + 6);

        if (ballOnPaddle) {
            ballX = padX + (PAD_W - BALL) / 2;
            ballY = padY - BALL;
            if ((k & FIRE_PRESSED) != 0) {
                ballOnPaddle = false;
                // Integer halving: speed 4 launches with dx 2 and dy -4.
                dx = speed() / 2;
                dy = -speed();
            }
            return;
        }

        ballX += dx;
        ballY += dy;

        //side walls and top
        if (ballX < 0 || ballX + BALL > w) {
            // The ball is clamped back inside before dx flips, so it cannot stay outside and flip
            // again next frame.
            ballX = ballX < 0 ? 0 : w - BALL;
            dx = -dx;
            GS.ballimpact();
        }
        // The top bound is WALL_TOP - BRICK_H = 30, one row above the wall.
        if (ballY < WALL_TOP - BRICK_H) {
            ballY = WALL_TOP - BRICK_H;
            dy = -dy;
            GS.ballimpact();
        }

        //paddle
        if (dy > 0 && Utils.intersecate(ballX, ballY, BALL, BALL, padX, padY, PAD_W, PAD_H)) {
            ballY = padY - BALL;
            dy = -dy;
            // The angle follows the hit offset from the paddle centre, scaled so a hit at the edge
            // gives about ±speed. With ballX = padX+34 at speed 4: (37-20)*4/20 = 3. A centre hit
            // gives dx 0.
            dx = (ballX + BALL / 2 - padX - PAD_W / 2) * speed() / (PAD_W / 2);
            GS.ballimpact();
        }

        //bricks
        int bw = w / COLS;
        for (int i = 0; i < bricks.length; i++) {
            if (bricks[i] && Utils.intersecate(ballX, ballY, BALL, BALL,
                    (i % COLS) * bw, WALL_TOP + (i / COLS) * BRICK_H, bw - 1, BRICK_H - 1)) {
                bricks[i] = false;
                bricksLeft--;
                dy = -dy;
                score += 10 * level;
                GS.brickexp();
                if (game_mode == 2)
                    sendScore();
                // At most one brick per frame, so dy flips only once.
                break;
            }
        }

        //wall cleared: next level, faster ball (up to the cap of speed())
        if (bricksLeft == 0) {
            level++;
            newWall();
        }

        //ball lost
        if (ballY > h) {
            lives--;
            GS.death();
            JAmain.me.vibrate(300);
            if (lives > 0)
                ballOnPaddle = true;
            else
                gameOver();
        }
    }

    /** no life left: back to the menu, which asks a name if the score ranks */
    void gameOver() {
        if (game_mode != 2)
            Utils.RemoveSG("Elvarex_ST");
        endGame(true);
    }

    private void endGame(boolean new_record) {
        if (game_mode == 2 && BTC != null) {
            //let a queued packet (the 97 of Quit) go out before the link closes
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
            }
            BTC.closeAllConnections();
        }
        playing = paused = false;
        // Frees the image while the menu runs; drawGame() loads it again when play resumes.
        gameBG = null;
        menu.restart(MENU_BG, res, new_record, score, game_mode);
    }

    private void drawGame(Graphics g, int w, int h) {
        //the graphics option may change in the pause menu
        if (mainmenu.game_details == 0 && gameBG == null)
            gameBG = Utils.createImage(gfx + GAME_BG);
        // If the image cannot be made, gameBG stays null: the flat colour is drawn and the load is
        // tried again next frame.
        if (mainmenu.game_details == 0 && gameBG != null) {
            g.setColor(0);
            g.fillRect(0, 0, w, h);
            g.drawImage(gameBG, w / 2, h / 2, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            g.setColor(0x000033);
            g.fillRect(0, 0, w, h);
        }

        int bw = w / COLS;
        for (int i = 0; i < bricks.length; i++) {
            if (bricks[i]) {
                // Each row adds to the green byte without carrying. Row 4 on normal is 0xcc3300 +
                // 0x8800 = 0xccbb00.
                g.setColor(game_level == 0 ? 0xcc3300 + (i / COLS) * 0x2200 : 0x6633cc + (i / COLS) * 0x1100);
                g.fillRect((i % COLS) * bw, WALL_TOP + (i / COLS) * BRICK_H, bw - 1, BRICK_H - 1);
            }
        }
        g.setColor(0xffcc00);
        g.fillRect(padX, padY, PAD_W, PAD_H);
        g.setColor(0xffffff);
        g.fillArc(ballX, ballY, BALL, BALL, 0, 360);

        smallfonts.drawString(g, Utils.getStringFromVect(tScore) + " " + score + "  " + Utils.getStringFromVect(tLives) + " " + lives
                + "  " + Utils.getStringFromVect(tLevel) + " " + level, 2, 2);
        if (game_mode == 2)
            smallfonts.drawString(g, Utils.getStringFromVect(tRival) + " " + rival, 2, 2 + smallfonts.getHeight());
    }

    /**
     * Pauses (the menu shows its pause menu) or resumes the game
     */
    public void pause(boolean p) {
        // Resuming only clears the flag; the next frame plays again.
        paused = p;
        if (p)
            menu.pausemenu();
    }

    /** this side pauses: in a two-player game the rival pauses too */
    private void pauseBoth() {
        pause(true);
        if (game_mode == 2)
            sendMessage(BT_PAUSE);
    }

    /**
     * Quit from the pause menu: stores a single player game for Continue
     */
    public void exitGame() {
        if (game_mode != 2) {
            Utils.OpenSG("Elvarex_ST");
            // Writes the format startNewGame() parses. Only single-player games are stored, and
            // the rival score never is.
            Utils.savedata(level + "," + score + "," + lives + "," + game_level + ",");
            Utils.CloseSG();
        }
        endGame(false);
    }

    /** reads the rival's packets: 97 quit, 98 pause/resume, 99 score */
    private void readMessages() {
        if (BTC.connectionIsLost()) {
            endGame(false);
            return;
        }
        byte[] m;
        // Tested with playing so packets after a 97 are left unread once the game has ended.
        while (playing && (m = BTC.getMessage()) != null) {
            if (m[0] == BT_QUIT)
                endGame(false);
            else if (m[0] == BT_PAUSE)
                pause(!paused);
            else if (m[0] == BT_SCORE)
                rival = Utils.asIntOtherEndian(m, 1);
        }
    }

    private void sendScore() {
        BTC.sendMessage(new byte[] { BT_SCORE, (byte) score, (byte) (score >> 8), (byte) (score >> 16), (byte) (score >> 24) });
    }

    public void sendMessage(byte code) {
        BTC.sendMessage(new byte[] { code, 0, 0, 0, 0 });
    }

    /**
     * Quit from the main menu: ends the MIDlet
     */
    public void quitGame() {
        JAmain.me.destroyApp(true);
    }

    /**
     * Stops the canvas thread and releases the resources
     */
    public void destroyJAC() {
        running = false;
        // The canvas thread would wait forever on its own join, so it skips it. Its loop stops at
        // the next test of running.
        if (thread != null && Thread.currentThread() != thread) {
            try {
                thread.join();
            } catch (InterruptedException e) {
            }
        }
        thread = null;
        Utils.destroyRAMPAK();
        Utils.forcedShake();
    }
}
