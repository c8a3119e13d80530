/*
 * Runs the whole racing game on one canvas. start() launches a game thread whose run() loads
 * config, tracks and car models and shows the splash screens. It then loops: it polls keys, steps
 * the race and repaints about every 77 ms until sceneReady is cleared. Key events arrive on the UI
 * thread and are written into keyCode, keyPressed/keyDown and keysDown, which the game thread
 * reads in handleInput and updateCarInput. paint() chooses the splash, loading, menu or in-race
 * drawing from static mode flags. startRace frees the previous race, loads track meshes, collision
 * data and racers, and arms an intro camera spin; updateFrame advances effects, cars, nitro and
 * laps until checkRaceEnd returns to the menu.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.PolygonMode;

public final class RacingCanvas extends BaseScreen implements Runnable {
    /**
     * Filled from getHeight() in the constructor and kept static so the static drawing helpers can
     * lay out against it.
     */
    static int screenHeight;
    /**
     * MIDP code for '#'. keyPressed folds code -7 onto it, and pressing it sets the one-shot
     * keyDown flag instead of the repeating keyPressed flag.
     */
    int fireKeyCode;
    public static boolean checkDisabled;
    static int screenWidth;
    public static boolean unlockAll = false;
    /**
     * Camera heading in whole degrees, normalised by drawSky into -180..180 to pick the horizontal
     * scroll of the sky image.
     */
    int headingDeg;
    boolean running;
    boolean loaded;
    static boolean autoAccelerate;
    int brakeLightsTextureId;
    boolean escPressed;
    float steerOffset;
    /**
     * Unit horizontal view direction, recomputed from camera and look-at point. It drives the sky
     * scroll, brake-light sprite size, the back-to-front sort key and the culling target ahead of
     * the camera.
     */
    float viewDirX;
    float viewDirZ;
    /**
     * Scratch vector: in updateCamera it holds this frame's step toward the chase point, and in
     * updateFollowCamera the offset from the car to the camera.
     */
    float camVelX;
    float camVelY;
    float camVelZ;
    float camX;
    float camY;
    float camZ;
    /**
     * One mesh per car found by loadCarModels, indexed by Car.model and by the menu's car index.
     */
    OverlayMesh[] carModels;
    CarTexture[] carTextures;
    MatrixStack matrixStack;
    /**
     * Number of ints stored per car in carParams; loadTracks sets it to 14 before loadCarModels
     * sizes the array.
     */
    static int carParamCount;
    static int maxGripStat;
    static int maxNitroStat;
    static int maxTopSpeed;
    /**
     * Together with toggleArmed, tracks a '#', '2', then '5' or '1' key sequence in menu state 7
     * (see handleInput).
     */
    boolean pendingToggle;
    boolean toggleArmed;
    public static int notifyTimer;
    /**
     * textLines holds at most textLineCapacity rows, one per default-font line that fits the
     * screen height; paint prints the first textLineCount of them in error mode.
     */
    static int textLineCount;
    static String[] textLines;
    static int textLineCapacity;
    int[] sparkTextureIds;
    /**
     * Current field of view in degrees; paintGame eases it toward cameraTargetFov by cameraLerp
     * each frame.
     */
    float cameraFov;
    /**
     * Fixed simulation step of 1/24 s. updateFrame advances sparks, smoke and cars by this step
     * rather than by the measured dt, so physics does not depend on frame rate.
     */
    float timeStep;
    /**
     * Wall time of the previous game-loop iteration in milliseconds; the ms countdowns in the
     * loop, updateHints and updateStartSeq subtract it.
     */
    static long frameTimeMs;
    static boolean inGameView;
    static boolean showMenu;
    static boolean waitScreen;
    /**
     * Seconds taken by the previous loop iteration (frameTimeMs / 1000), starting at 1/64.
     * updateFrame halves it during the finish slow motion.
     */
    static float dt;
    int startSeqIndex;
    Image gradientImage;
    int startLineX;
    int slotStep;
    int startDelay;
    /**
     * Waypoint index just before the player's nearest waypoint at the start, wrapped into
     * 0..pointCount-1.
     */
    static int startLineIndex;
    /**
     * Milliseconds spent in the last paint, also overwritten by renderFrameAndWait; shown by
     * drawDebugStats.
     */
    static long lastTimeMs;
    /**
     * Centre of the square used to cull meshes: a point lookAhead units ahead of the camera along
     * viewDir.
     */
    float targetX;
    float targetZ;
    float lookAhead;
    public static RacingCanvas instance;
    static boolean reservedFlag;
    static boolean showTurnHints;
    boolean raceActive;
    static boolean musicOn;
    static boolean trialMode;
    int speedDisplay;
    float cameraHeight;
    int spinDirection;
    float followDistance;
    int turnValue;
    float wheelAngle;
    float shakeScale;
    float menuAnim;
    int[] carParams;
    int selectedTrack;
    boolean isDemo;
    boolean startSeqActive;
    boolean renderMenuBg;
    boolean isRunning;
    boolean cameraSpin;
    float spinAngle;
    int raceState;
    int nitroCapacity;
    int nitroCount;
    boolean nitroActive;
    float nitroTimer;
    int carCount;
    static int trackCount;
    static int totalScore;
    int lapCount;
    static int trackFoundCount;
    int playerCount;
    int savedCameraMode;
    boolean spectating;
    int bestLapMs;
    int cameraMode;
    int playerIndex;
    int lapTimer;
    static boolean debugShow;
    boolean hintShown;
    boolean wrongWayShown;
    int hintShownMs;
    int sharpTurnMs;
    Car[] racersByRank;
    static int trackSeq;
    /**
     * Easing fraction for the FOV, set to dt while a race is active and 0 otherwise, so the FOV
     * freezes in menus.
     */
    static float cameraLerp;
    int finishCounter;
    /**
     * Width and height of each found track, stored as pairs: track k uses entries 2k and 2k+1.
     */
    int[] trackSizes;
    int animTick;
    Car[] racers;
    CarController[] aiControllers;
    /**
     * One 16-float matrix per racer, built each frame by buildCarMatrix, with translation in
     * elements 3, 7 and 11.
     */
    float[][] racerMatrices;
    static int menuTimer;
    int wrongWayShownMs;
    int wrongWayMs;
    static int[] trackIds;
    boolean keyDown;
    boolean keyPressed;
    int keyCode;
    int lastKey;
    /**
     * Held-key table indexed by key code minus 35. Its 40 entries cover codes 35..74, and writes
     * for other codes throw and are swallowed. For example, '2' (50) is index 15 and '8' (56) is
     * index 21.
     */
    boolean[] keysDown;
    boolean keyReleased;
    boolean keysReleasedAll;
    static int spareCounter;
    static long startMs;
    Image bgImage;
    Image logoImage;
    boolean selectPressed;
    static int loadStage;
    boolean loadBarDir;
    static int progressPercent;
    String[] loadingText;
    Image fadeImage;
    int fadeOffset;
    int fadeX;
    Image bannerImage;
    int bannerX;
    int blinkTick;
    boolean splashReady;
    Image splashImage;
    static BitmapFont textRenderer;
    static Menu menuScreen;
    static String[][] menuStrings;
    static boolean menuMode;
    boolean menuNavLocked;
    int holdTimer;
    static boolean reservedFlag2;
    Car playerCar;
    float[] cameraMatrix;
    static String versionTag;
    static long updateTimeMs;
    static boolean loadingScreen;
    int prevKey;
    /**
     * Per-row horizontal offsets of the results screen. Each starts at startLineX and slides down
     * to 0 in slotStep steps, driven by updateStartSeq.
     */
    int[] rowOffsets;
    static int maxRaceLaps;
    static int detailLevel;
    static int viewHeight;
    boolean flickerOn;
    OverlayMesh[] underlayMeshes;
    int drawnCars;
    int underlayCount;
    int solidCount;
    int blendedCount;
    int visibleCars;
    static int zoomLevel;
    OverlayMesh shadowModel;
    Image skyImage;
    OverlayMesh[] solidMeshes;
    /**
     * Scratch arrays sized to every track mesh, so renderSortedMeshes can hold any visible subset
     * without allocating.
     */
    int[] sortKeys;
    OverlayMesh[] sortedMeshes;
    OverlayMesh[] blendedMeshes;
    OverlayMesh[] trackMeshes;
    static int viewWidth;
    boolean keyUp;
    static int finishOrder;
    boolean sceneReady;
    public static boolean showShadows = true;
    MatrixStack scratchMatrix;
    static boolean errorMode;
    boolean fadeActive;
    static boolean lowDetail;
    /**
     * Drift velocity per smoke tint group, three floats per group, used only while smokeFade is
     * set.
     */
    float[] smokeTint;
    int[] smokeTextureIds;
    int smokeMax;
    int smokeCount;
    /**
     * Five floats per smoke puff: x, y, z, remaining life in seconds and sprite size. smokeType
     * holds two ints per puff: texture index and tint group.
     */
    float[] smokeData;
    int[] smokeType;
    boolean smokeFade;
    static int volume;
    Image[] hudImages;
    int[][] hudSizes;
    boolean sparkToggle;
    int sparkMax;
    int sparkCount;
    /**
     * Four floats per spark (x, y, z, remaining life); sparkType holds the texture index per
     * spark.
     */
    float[] sparkData;
    int[] sparkType;
    int steerDir;
    float cameraTargetFov;
    float lookAtX;
    float lookAtY;
    float lookAtZ;
    Thread gameThread;
    float[] steerVec;
    float tmpX;
    float tmpY;
    float tmpZ;
    static int maxTrackWidth;
    static int maxTrackHeight;
    float tireMarkWidth;
    public static boolean tireMarksOn = true;
    int[] skyColors;
    /**
     * One tire-mark quad: four vertices of x, y, z scaled by 256 into shorts, rebuilt for every
     * segment.
     */
    short[] tireVerts;
    boolean restartFlag;
    static TrackLoader trackData;

    static {
        checkDisabled = false;
        errorMode = false;
        // -1 until the constructor measures the font and screen; textLines stays null until then.
        textLineCapacity = -1;
        textLines = null;
        textLineCount = 0;
        reservedFlag2 = false;
        // Starting frame time of 1/64 s, used before the first measured frame.
        dt = 0.015625F;
        loadStage = 1;
        versionTag = "r";
        zoomLevel = 0;
        maxRaceLaps = 2;
        detailLevel = 2;
        menuTimer = -1;
        debugShow = false;
        spareCounter = 0;
        progressPercent = 0;
        volume = 50;
        waitScreen = false;
    }

    /**
     * Sets input, effects and camera defaults and publishes itself as the static instance. The
     * game thread is created here, but start() must run before anything loads.
     */
    public RacingCanvas() {
        getWidth();
        getHeight();
        sceneReady = true;
        raceActive = true;
        holdTimer = 0;
        fireKeyCode = 35;
        keyPressed = false;
        keyDown = false;
        keyCode = 0;
        // Covers key codes 35..74; see keyPressed and keyReleased for the minus-35 indexing.
        keysDown = new boolean[40];
        keyReleased = true;
        keysReleasedAll = false;
        pendingToggle = false;
        toggleArmed = false;
        escPressed = false;
        menuNavLocked = false;
        fadeActive = false;
        spectating = false;
        skyColors = new int[]{65280, 16711680, 255, 0};
        // 1/24 s, the fixed simulation step.
        timeStep = 0.041666668F;
        animTick = 0;
        steerDir = 0;
        sparkToggle = false;
        smokeFade = false;
        steerOffset = 0.0F;
        steerVec = new float[4];
        tireVerts = new short[12];
        tireMarkWidth = 0.05F;
        wheelAngle = 0.0F;
        menuAnim = 0.0F;
        shakeScale = 0.0F;
        speedDisplay = 0;
        headingDeg = 0;
        restartFlag = false;
        loadBarDir = true;
        instance = this;
        screenWidth = getWidth();
        screenHeight = getHeight();
        gameThread = new Thread(this);
        // For example, a 320-pixel-high screen with a 16-pixel font gives 20 error-text lines.
        textLineCapacity = screenHeight / Font.getDefaultFont().getHeight();
        textLines = new String[textLineCapacity];
    }

    /**
     * Paints one frame synchronously, since serviceRepaints blocks until paint returns, then pads
     * the frame to at least 77 ms. For example, a 30 ms paint sleeps 47 ms. Loading code calls
     * this between steps so the progress bar updates.
     */
    private final void renderFrameAndWait() {
        long start = System.currentTimeMillis();
        repaint();
        serviceRepaints();
        lastTimeMs = System.currentTimeMillis() - start;
        long elapsed = System.currentTimeMillis() - start;
        if (elapsed < 77L) {
            try {
                Thread.sleep(77L - elapsed);
            } catch (Exception exception) {
            }
        }
    }

    // Builds a car's world matrix from its up vector and heading; fs[7] is filled in when drawn.
    private static void buildCarMatrix(Car car, float[] fs) {
        // The up vector is stored in 12-bit fixed point; multiplying by 1/4096 gives floats for
        // column 1.
        float f1 = car.normalVecX * 0.00024414062F;
        float f2 = car.normalVecY * 0.00024414062F;
        float f3 = car.normalVecZ * 0.00024414062F;
        // Scales car.angle to an index into the float sine/cosine tables. For example, an angle of
        // 4096 (1.0 in 12-bit fixed point) gives 4096*234683>>24 = 57.
        int i1 = (int) (car.angle * 234683L >> 24);
        float f4 = MathUtil.sinFloat[i1];
        float f5 = MathUtil.cosFloat[i1];
        float f6 = f2 * f4;
        float f7 = f3 * f5 - f4 * f1;
        float f8 = -(f5 * f2);
        fs[0] = f6;
        fs[4] = f7;
        fs[8] = f8;
        fs[3] = car.worldX;
        fs[1] = f1;
        fs[5] = f2;
        fs[9] = f3;
        // Column 2 is the cross product of column 0 (f6, f7, f8) and the up column, completing the
        // basis. setCameraBehind reads it as the car's forward direction.
        fs[2] = f7 * f3 - f2 * f8;
        fs[6] = f8 * f1 - f3 * f6;
        fs[10] = f6 * f2 - f1 * f7;
        // Element 7 (height) is left for drawCar or drawCarShadow, which write body height or
        // ground height before loading the matrix.
        fs[11] = car.worldZ;
        fs[12] = 0.0F;
        fs[13] = 0.0F;
        fs[14] = 0.0F;
        fs[15] = 1.0F;
    }

    private void resetKeys() {
        escPressed = false;
        menuNavLocked = false;
        selectPressed = false;
        keyUp = false;
    }

    /**
     * Compares two strings character by character: two nulls are equal, one null is never equal to
     * a string, and different lengths fail before the loop.
     */
    private static boolean equalStrings(String string_1_, String string_2_) {
        if ((string_1_ != null && string_2_ == null)
                || (string_1_ == null && string_2_ != null)) {
            return false;
        }
        if (string_1_ == null && string_2_ == null) {
            return true;
        }
        if (string_1_ != null && string_2_ != null) {
            if (string_1_.length() != string_2_.length()) {
                return false;
            }
            for (int i_2_ = 0; i_2_ < string_1_.length(); i_2_++) {
                if (string_1_.charAt(i_2_) != string_2_.charAt(i_2_)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Strips only space characters (not tabs) from both ends by repeated substring; null is
     * returned as is and an all-space string becomes empty.
     */
    private static String trimSpaces(String string_1_) {
        if (string_1_ == null) {
            return string_1_;
        }
        for (; string_1_.length() > 0
                && string_1_.charAt(0) == ' '; string_1_ = string_1_
                .substring(1, string_1_.length())) {
        }
        for (; string_1_.length() > 0 && string_1_.charAt(string_1_
                .length() - 1) == ' '; string_1_ = string_1_.substring(0,
                        string_1_.length() - 1)) {
        }
        return string_1_;
    }

    private void drawSky(Graphics graphics_5_) {
        // The menu background mode paints a flat fill and skips the sky.
        if (renderMenuBg) {
            graphics_5_.setClip(0, 0, getWidth(), getHeight());
            graphics_5_.setColor(8947848);
            graphics_5_.fillRect(0, 0, getWidth(), getHeight());
        } else if (skyImage != null) {
            // angleOf of the Z component gives an angle in radians, converted to degrees. The sign
            // is taken from X so headings cover the full circle before wrapping to -180..180.
            this.headingDeg = (int) (MathUtil.angleOf(viewDirZ)
					* 57.295776F);
            if (viewDirX < 0.0F)
                this.headingDeg = -this.headingDeg;
            if (this.headingDeg > 180)
                this.headingDeg -= 360;
            if (this.headingDeg < -180)
                this.headingDeg += 360;
            // Top of the centred 3D view area, so the sky starts at the top of the viewport rather
            // than the screen.
            int i_8_ = screenHeight - viewHeight >> 1;
            // Draws two copies of the sky 360 degrees apart so a seam never shows. For example,
            // with a 720-pixel-wide image and heading 0, the copies are offset by -360 and +360
            // pixels.
            for (int i_9_ = 0; i_9_ < 2; i_9_++) {
                int i_10_ = (this.headingDeg - 180 + i_9_ * 360) * skyImage.getWidth() / 360;
                int i_11_ = (screenWidth >> 1) - (skyImage.getWidth() >> 1)
                        + i_10_;
                // 16|4 is Graphics.TOP|Graphics.LEFT.
                graphics_5_.drawImage(skyImage, i_11_, i_8_, 16 | 4);
            }
        } else {
            graphics_5_.setColor(5592405);
            graphics_5_.fillRect(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Renders a racer and, while it brakes, two brake-light sprites. It skips the player's car in
     * camera mode 0 and any car whose squared distance from the camera exceeds 2000 (about 44.7
     * units).
     */
    private void drawCar(Car car_5_, float[] fs) {
        if (car_5_ == playerCar && cameraMode == 0)
            return;
        float f = camX - car_5_.worldX;
        float f_6_ = camZ - car_5_.worldZ;
        if (f * f + f_6_ * f_6_ > 2000.0F)
            return;
        // Lifts the shared matrix to the body height; drawCarShadow wrote the ground height into
        // the same element earlier this frame.
        fs[7] = car_5_.worldY;
        matrixStack.setIdentity();
        matrixStack.load(fs);
        // Turns the model a quarter turn before rendering to align it with the matrix axes.
        matrixStack.rotateY(-90.0F);
        carModels[car_5_.model].render(matrixStack);
        drawnCars++;
        float f_7_ = 0.5F;
        // Sprite size is 0.5 times the dot product of the car's (cosHeading, sinHeading) with the
        // view direction, clamped at zero. When the two point opposite ways the lights are drawn
        // at size 0.
        float f_8_ = car_5_.cosHeading * viewDirX + car_5_.sinHeading
                * viewDirZ;
        if (f_8_ < 0.0F)
            f_8_ = 0.0F;
        f_7_ *= f_8_;
        // brake lights at both rear corners
        if (car_5_.brake > 0) {
            // Rear corner in car space: the half-length times a 12-bit fixed factor, shifted back
            // to fixed point, negated and turned into a float. matrixStack.transform then moves it
            // to world space.
            steerVec[0] = (-car_5_.halfLength * car_5_.lightLengthFactor >> 12)
                    * 0.00024414062F;
            steerVec[1] = car_5_.lightHeight;
            steerVec[2] = (-car_5_.halfWidth * car_5_.lightWidthFactor >> 12)
                    * 0.00024414062F;
            steerVec[3] = 1.0F;
            matrixStack.transform(steerVec);
            Renderer3D.drawSprite3D(steerVec[0], steerVec[1], steerVec[2],
					f_7_, brakeLightsTextureId);
            steerVec[0] = (-car_5_.halfLength * car_5_.lightLengthFactor >> 12)
                    * 0.00024414062F;
            steerVec[1] = car_5_.lightHeight;
            steerVec[2] = (car_5_.halfWidth * car_5_.lightWidthFactor >> 12)
                    * 0.00024414062F;
            steerVec[3] = 1.0F;
            matrixStack.transform(steerVec);
            Renderer3D.drawSprite3D(steerVec[0], steerVec[1], steerVec[2],
					f_7_, brakeLightsTextureId);
        }
    }

    private void drawRacers() {
        // Only in raceState 0 or 2. All shadows go first, then all bodies, so no shadow is drawn
        // over another car's body.
        if (raceState == 0 || raceState == 2) {
            for (int i = 0; i < playerCount; i++)
                drawCarShadow(racers[i], racerMatrices[i]);
            for (int i = 0; i < playerCount; i++)
                drawCar(racers[i], racerMatrices[i]);
        }
    }

    /**
     * Prints last paint time, last update time, and meshes plus cars drawn against the total,
     * across the screen a quarter of the way down, when debugShow is on.
     */
    private void drawDebugStats(Graphics g) {
        if (debugShow) {
            int i_3_ = screenHeight >> 2;
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(16777215);
            int i_5_ = g.getFont().stringWidth("0000");
            g.drawString(new StringBuffer().append("").append(lastTimeMs).toString(),
					0, i_3_, 16 | 4);
            int i_4_ = 0 + i_5_;
            g.drawString(new StringBuffer().append("").append(updateTimeMs).toString(),
					i_4_, i_3_, 16 | 4);
            String string_6_ = new StringBuffer().append("").append(drawnCars)
                    .append("/").append(trackMeshes.length + playerCount)
                    .toString();
			g.drawString(string_6_, i_4_ + i_5_, i_3_, 16 | 4);
        }
    }

    /**
     * Draws the results list: one gradient bar, rank sprite, points and spinning car model per
     * racer, with rows sliding in via rowOffsets. Each row's 3D car goes into its own clipped
     * viewport with a fixed camera.
     */
    final void drawResultRows(Graphics g, int yBase, int height) {
        // Row bar height is 1.25 times the rank-sprite height plus one pixel.
        int i_1_ = hudSizes[1][1] + (hudSizes[1][1] >> 2) + 1;
        int i_2_ = height / (playerCount + 1);
        int i_3_ = yBase + i_2_;
        g.setClip(0, 0, screenWidth, screenHeight);
        int i_5_ = hudSizes[1][0] >> 1;
        // The gradient bar is built once and cached. Its grey level falls from 114 at the left
        // edge toward 0 at the right.
        if (gradientImage == null) {
            gradientImage = Image.createImage(screenWidth, i_1_);
            Graphics graphics = gradientImage.getGraphics();
            graphics.setClip(0, 0, screenWidth, i_1_);
            int i_6_ = screenWidth;
            for (int i_7_ = 0; i_7_ < i_6_; i_7_++) {
                int i_8_ = (i_6_ - i_7_) * 114 / i_6_;
                graphics.setColor(i_8_, i_8_, i_8_);
                graphics.fillRect(i_7_, 0, 1, i_1_);
            }
        }
        for (int i_9_ = 0; i_9_ < playerCount; i_9_++) {
            g.setColor(8947848);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(gradientImage, 0, i_3_ - (i_1_ >> 1)
                    + i_2_ * i_9_, 16 | 4);
            // The rank cell appears once the row has started sliding in, meaning its offset has
            // dropped below the starting value.
            if (rowOffsets[i_9_] < startLineX)
                drawSpriteScaled(g, hudImages, hudSizes, i_5_, i_3_
                        - (hudSizes[1][1] >> 1) + i_2_ * i_9_, 1, i_9_, 0);
            // Points show only when the row has fully arrived. The value matches checkRaceEnd's
            // award, e.g. 30, 20, 10, 0 for four racers.
            if (rowOffsets[i_9_] <= 0) {
                drawNumber(g, (playerCount - i_9_ - 1) * 10,
						i_5_ + hudSizes[0][0] + hudSizes[1][0], i_3_ + i_2_ * i_9_);
            }
        }
        int i_10_ = (screenWidth >> 1) - (screenWidth >> 3);
        int i_11_ = i_10_;
        int i_12_ = screenWidth - i_10_ + (i_10_ >> 2);
        // Fixed camera for every row, looking at the model origin from the front-left and slightly
        // above.
        camX = -3.0F;
        camY = 2.25F;
        camZ = 3.0F;
        lookAtX = 0.0F;
        lookAtY = 0.25F;
        lookAtZ = 0.0F;
        viewDirX = lookAtX - camX;
        viewDirZ = lookAtZ - camZ;
        float f = MathUtil.invSqrt(viewDirX * viewDirX
				+ viewDirZ * viewDirZ);
        viewDirX *= f;
        viewDirZ *= f;
        Renderer3D.lookAt(camX, camY, camZ, lookAtX, lookAtY,
				lookAtZ, 0.0F, 1.0F, 0.0F);
        Renderer3D.setViewport(i_10_, i_11_);
        Renderer3D.setPerspective(40.0F, 0.25F, 300.0F);
        // Rows are filled from racersByRank in reverse, so the top row shows the car with
        // playerRank 0. Only the player's car also turns by wheelAngle.
        for (int i_13_ = 0; i_13_ < this.playerCount; i_13_++) {
            g.setClip(i_12_ - (i_10_ >> 1) + rowOffsets[i_13_], i_3_
                    - (i_11_ >> 1) + i_2_ * i_13_, i_10_, i_11_);
            try {
                Renderer3D.begin(g);
                matrixStack.setIdentity();
                matrixStack.rotateY(-180.0F);
                if (playerCar == racersByRank[playerCount - i_13_ - 1])
                    matrixStack.rotateY(wheelAngle);
                carModels[racersByRank[playerCount - i_13_ - 1].model].render(matrixStack);
            } finally {
                Renderer3D.end();
            }
        }
    }

    /**
     * Draws the race HUD: rank and racer count top-left, lap counter top-centre, speed and needle
     * bottom-left, nitro cells bottom-right, plus wrong-way and turn-hint sprites. Sprite sheets
     * load lazily on first call.
     */
    private void drawHud(Graphics g) {
        loadHudSprites();
        int x_4_ = 0;
        int i_5_ = 0;
        int i_6_ = 2;
        int i_7_ = i_6_;
        // Shows the rank cell of strip 1, then cell 10 of the digit strip (the cell after 0..9),
        // then the racer count.
        drawSpriteScaled(g, hudImages, hudSizes, i_6_, i_7_, 1,
                playerCar.playerRank, 0);
        i_6_ += hudSizes[1][0];
        drawSpriteScaled(g, hudImages, hudSizes, i_6_, i_7_, 0, 10, 0);
        i_6_ += hudSizes[0][0];
        drawSpriteScaled(g, hudImages, hudSizes, i_6_, i_7_, 0,
                playerCount, 0);
        i_6_ = screenWidth >> 1;
        drawSpriteScaled(g, hudImages, hudSizes, i_6_ - (hudSizes[0][0] * 3
                >> 1), i_7_, 0, playerCar.lap, 0);
        drawSpriteScaled(g, hudImages, hudSizes, i_6_ - (hudSizes[0][0]
                >> 1), i_7_, 0, 10, 0);
        drawSpriteScaled(g, hudImages, hudSizes, i_6_ + (hudSizes[0][0]
                >> 1), i_7_, 0, lapCount, 0);
        x_4_ = 2;
        i_5_ = screenHeight - 2 - hudSizes[3][1];
        g.setClip(x_4_, i_5_, hudSizes[3][0], hudSizes[3][1]);
        g.drawImage(hudImages[3], x_4_, i_5_, 16 | 4);
        int i_11_ = 1;
        int i_12_ = hudSizes[3][0];
        x_4_ = x_4_ + (i_12_ >> 1) - 1;
        int i_13_ = 0;
        // Small speedometer images (under 48 px high) move the digits down by three pixels.
        if (hudSizes[3][1] < 48) {
            i_13_ = 3;
            i_11_ = 0;
        }
        i_5_ = screenHeight - 2 - (hudSizes[3][1] + i_13_) / 3 + i_11_;
        // Speed readout is forwardSpeed in 12-bit fixed point times 13.5; for example, 40960
        // (10.0) reads 135.
        drawNumber(g,
                Math.abs((int) (playerCar.forwardSpeed
                        * 0.00024414062F * 6.0F * 2.25F)),
                x_4_, i_5_ + (hudSizes[0][1] >> 1));
        int i_16_ = 2 + i_12_ / 3 - 2;
        int i_17_ = screenHeight - 2 - (hudSizes[3][1] >> 1);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(16777215);
        g.fillRect(i_16_ - 1, i_17_ - 1, 1, 1);
        // speedometer needle sweeps 270 degrees
        speedDisplay = (int) ((Math.abs(playerCar.forwardSpeed) * 24576L >> 24) * 270L / (maxTopSpeed * 24576L >> 24));
        if (nitroActive)
            speedDisplay += 10;
        if (speedDisplay > 270)
            speedDisplay = 270;
        if (speedDisplay < 0)
            speedDisplay = 0;
        // Turns the 0..270 sweep into a table angle wrapped into 0..360. For example, 135 gives
        // -135, wrapped to 225.
        int i_19_ = -270 + speedDisplay;
        if (i_19_ < 0)
            i_19_ += 360;
        if (i_19_ > 360)
            i_19_ -= 360;
        g.drawLine(i_16_ - 1, i_17_ - 1, i_16_ - 1 + (MathUtil.sinFixed[i_19_] * 12 >> 12),
                i_17_ - 1 + (MathUtil.cosFixed[i_19_] * 12 >> 12));
        // Bar width is one cell plus a one-pixel grid line per unit of nitroCapacity,
        // right-aligned with a 2-pixel margin.
        int i_10_ = nitroCapacity * (hudSizes[2][0] + 1) + 2;
        x_4_ = screenWidth - i_10_ - 2;
        i_5_ = screenHeight - 2 - (hudSizes[2][1] + 2);
        int i_20_ = hudSizes[2][0] + 1;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(4473924);
        g.fillRect(x_4_, i_5_, i_20_ * nitroCapacity, 1);
        g.fillRect(x_4_, i_5_ + hudSizes[2][1] + 1, i_20_ * nitroCapacity + 1, 1);
        for (int i_21_ = 0; i_21_ < nitroCapacity + 1; i_21_++) {
            g.fillRect(x_4_ + i_20_ * i_21_, i_5_, 1, hudSizes[2][1] + 1);
        }
        int i_23_ = nitroCount;
        for (int i_24_ = 0; i_24_ < i_23_; i_24_++) {
            g.drawImage(hudImages[2], x_4_ + 1 + i_20_ * i_24_, i_5_ + 1,
                    16 | 4);
        }
        // The cell just past the remaining ones is the charge being burned (handleInput already
        // decremented nitroCount); it blinks with flickerOn.
        if (nitroActive && flickerOn) {
            g.drawImage(hudImages[2], x_4_ + 1 + i_20_ * i_23_, i_5_ + 1,
                    16 | 4);
        }
        if (wrongWayShown)
            drawSprite(g, hudImages, hudSizes,
					(screenWidth >> 1) - (hudSizes[4][0] >> 1), 2 + hudSizes[1][1], 4);
        if (hintShown && showTurnHints) {
            // A negative turnValue puts cell 0 of strip 5 on the left edge, a positive one puts
            // cell 1 on the right, and zero shows neither.
            if (turnValue < 0)
                drawSpriteScaled(g, hudImages, hudSizes, 1,
						(screenHeight >> 1) - (hudSizes[5][1] >> 1), 5, 0, 0);
            if (turnValue > 0)
                drawSpriteScaled(g, hudImages, hudSizes,
						screenWidth - 1 - hudSizes[5][0],
						(screenHeight >> 1) - (hudSizes[5][1] >> 1), 5, 1, 0);
        }
    }

    /**
     * Draws one race frame. The order matters: racer matrices are built before
     * updateStartSeqCamera, because camera mode 0 reads the player's matrix from the same frame.
     */
    public final void paintGame(Graphics g) {
        if (!isRunning)
            return;
        g.setColor(0);
        int y = screenHeight - viewHeight >> 1;
        int x = screenWidth - viewWidth >> 1;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setClip(x, y, viewWidth, viewHeight);
        drawnCars = 0;
        for (int i_2_ = 0; i_2_ < playerCount; i_2_++)
            buildCarMatrix(racers[i_2_], racerMatrices[i_2_]);
        updateStartSeqCamera();
        drawSky(g);
        g.setColor(5592405);
        // Ground fill covers the lower 3/8 of the view, or 1/4 in camera mode 0.
        int i_2_ = (viewHeight >> 1) - (viewHeight >> 3);
        if (cameraMode == 0)
            i_2_ -= viewHeight >> 3;
        g.fillRect(x, y + (viewHeight - i_2_), viewWidth, i_2_);
        try {
            try {
                Renderer3D.begin(g);
                // Target FOV is 90, 97.5 above half the car's speedLimit, and 105 during nitro,
                // eased by cameraLerp and clamped to 15..180.
                this.cameraTargetFov = 90.0F;
                if (playerCar.forwardSpeed > playerCar.speedLimit >> 1)
                    this.cameraTargetFov = 97.5F;
                if (nitroActive)
                    this.cameraTargetFov = 105.0F;
                this.cameraFov += (this.cameraTargetFov - this.cameraFov) *
						cameraLerp;
                if (this.cameraFov > 180.0F) cameraFov = 180.0F;
                if (cameraFov < 15.0F) cameraFov = 15.0F;
                Renderer3D.setViewport(screenWidth, screenHeight);
                Renderer3D
                        .setPerspective(this.cameraFov, 0.25F, 300.0F);
                // Meshes without depth writes go first, then depth-writing solids, then
                // alpha-blended meshes sorted far to near, then cars and particles. Any exception
                // abandons the rest of the 3D frame, but Renderer3D.end still runs.
                renderMeshes(underlayMeshes);
                renderMeshes(solidMeshes);
                renderSortedMeshes(blendedMeshes);
                drawRacers();
                drawSparks();
                drawSmoke();
            } finally {
                Renderer3D.end();
            }
        } catch (Exception exception) {
        }
        if (!menuMode) {
            drawHud(g);
        }
    }

    /**
     * Renders each mesh whose centre lies inside a square around (targetX, targetZ) with half-size
     * lookAhead plus the mesh radius. visibleCars is reused to hold the array length, and
     * drawnCars counts what was drawn.
     */
    private void renderMeshes(OverlayMesh[] overlayMeshs) {
        visibleCars = overlayMeshs.length;
        for (int i_16_ = visibleCars - 1; i_16_ >= 0; i_16_--) {
            OverlayMesh overlayMesh = overlayMeshs[i_16_];
            if (Math.abs(targetX - overlayMesh.centerX) < lookAhead + overlayMesh.radius
                    && Math.abs(targetZ - overlayMesh.centerZ) < lookAhead + overlayMesh.radius) {
                overlayMesh.render(null);
                drawnCars++;
            }
        }
    }

    // Draws blended meshes sorted back to front along the view direction.
    private void renderSortedMeshes(OverlayMesh[] overlayMeshs) {
        visibleCars = overlayMeshs.length;
        OverlayMesh[] overlayMeshs_17_ = sortedMeshes;
        int[] ints = sortKeys;
        int i = 0;
        // Camera position and view direction move to 12-bit fixed point so the sort key can be
        // computed in ints.
        int i_18_ = (int) (camX * 4096.0F);
        int i_19_ = (int) (camZ * 4096.0F);
        int i_20_ = (int) (viewDirX * 4096.0F);
        int i_21_ = (int) (viewDirZ * 4096.0F);
        for (int i_22_ = visibleCars - 1; i_22_ >= 0; i_22_--) {
            OverlayMesh overlaymesh = overlayMeshs[i_22_];
            if (Math.abs(targetX - overlaymesh.centerX) < lookAhead + overlaymesh.radius
                    && Math.abs(targetZ - overlaymesh.centerZ) < lookAhead + overlaymesh.radius) {
                overlayMeshs_17_[i] = overlaymesh;
                // Key is the mesh centre's distance along the view direction in 12-bit fixed
                // point. For example, 10 units ahead gives 40960 and 2 units ahead gives 8192.
                ints[i] = (((overlaymesh.centerXFixed - i_18_) * i_20_) >> 12)
                        + (((overlaymesh.centerZFixed - i_19_) * i_21_) >> 12);
                i++;
            }
        }
        if (i == 0)
            return;
        int i_23_ = 0;
        int i_24_ = 0;
        // Bubble sort into descending key order, so the farthest mesh renders first and nearer
        // blended surfaces draw over it.
        for (i_23_ = 0; i_23_ < i - 1; i_23_++) {
            for (i_24_ = 0; i_24_ < i - 1; i_24_++) {
                if (ints[i_24_ + 1] > ints[i_24_]) {
                    OverlayMesh overlaymesh = overlayMeshs_17_[i_24_];
                    int i_25_ = ints[i_24_];
                    overlayMeshs_17_[i_24_] = overlayMeshs_17_[i_24_ + 1];
                    ints[i_24_] = ints[i_24_ + 1];
                    overlayMeshs_17_[i_24_ + 1] = overlaymesh;
                    ints[i_24_ + 1] = i_25_;
                }
            }
        }
        for (i_23_ = 0; i_23_ < i; i_23_++) {
            overlayMeshs_17_[i_23_].render(null);
            drawnCars++;
        }
    }

    /**
     * Loading screen: background and logo (skipped silently if either is missing), a framed
     * progress bar and two lines of text. Sleeping 100 ms inside paint adds to each loading step's
     * time.
     */
    private void drawLoadingScreen(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(3355443);
        g.fillRect(0, 0, screenWidth, screenHeight);
        try {
            g.drawImage(bgImage, screenWidth - bgImage.getWidth() >> 1,
					screenHeight - bgImage.getHeight() >> 1, 16 | 4);
        } catch (Exception exception) {
        }
        try {
            g.drawImage(logoImage,
					screenWidth - logoImage.getWidth() >> 1,
					(screenHeight >> 1) - (logoImage.getHeight() >> 1) - (logoImage.getHeight() >> 3), 16 | 4);
        } catch (Exception exception) {
        }
        // Bar spans 7/8 of the width with a 1/16 left margin; its height is twice
        // screenHeight/128, at least 2 pixels.
        int i_3_ = screenWidth - (screenWidth >> 3);
        int i_4_ = screenWidth >> 3 >> 1;
        int i_5_ = screenHeight >> 5 >> 2;
        if (i_5_ < 1)
            i_5_ = 1;
        int i_6_ = screenHeight - (screenHeight >> 3) + (screenHeight >> 4)
                - i_5_;
        g.setColor(0);
        g.fillRect(i_4_ - 1, i_6_ - 1, i_3_ + 1, 1);
        g.fillRect(i_4_ - 1, i_6_ + (i_5_ << 1), i_3_ + 1 + 1, 1);
        g.fillRect(i_4_ - 1, i_6_ - 1, 1, (i_5_ << 1) + 1);
        g.fillRect(i_4_ + i_3_, i_6_ - 1, 1, (i_5_ << 1) + 1);
        if (loadBarDir) {
            g.setColor(16711680);
            g.fillRect(i_4_, i_6_, i_3_ * progressPercent / 100, i_5_ * 2);
        }
        // At 100% the fill turns off and on each paint, so the full bar blinks while the last
        // loading steps finish.
        if (progressPercent == 100)
            loadBarDir = !loadBarDir;
        int i_7_ = i_6_ - i_5_ - menuScreen.font.getHeight() * 2 - (menuScreen.font.getHeight() >> 1);
        fillTranslucentRect(g, 0, i_7_ - (menuScreen.font.getHeight() >> 2), screenWidth,
				(menuScreen.font.getHeight() * 5) >> 1, 0, 102);
        for (int i_8_ = 0; i_8_ < 2; i_8_++) {
            menuScreen.font.drawString(g, loadingText[i_8_], (screenWidth >> 3 >> 1) + (screenWidth >> 4),
                    i_7_ + i_8_ * menuScreen.font.getHeight(), 4 | 16);
        }
        try {
            Thread.sleep(100L);
        } catch (Exception exception) {
        }
    }

    /**
     * Draws each decimal digit as a cell of strip 0, left to right, vertically centred on y. The
     * number must be non-negative, since a '-' character would make Integer.parseInt throw.
     */
    private void drawNumber(Graphics g, int number, int x, int y) {
        String s = Integer.toString(number);
        for (int i_15_ = 0; i_15_ < s.length(); i_15_++) {
            int i_16_ = Integer.parseInt(s.substring(i_15_, i_15_ + 1));
            drawSpriteScaled(g, hudImages, hudSizes, x + hudSizes[0][0] * i_15_, y - (hudSizes[0][1] >> 1), 0, i_16_, 0);
        }
    }

    /**
     * Menu showroom: draws a vertical green gradient, a mirrored car pass dimmed by a translucent
     * overlay as a floor reflection, then the upright cars. While menuAnim is above zero the
     * previous car slides out as the current one slides in.
     */
    public final void drawBackdrop(Graphics g, int y, int height) {
        camX = 0.0F;
        camY = 2.2F;
        camZ = 4.0F;
        lookAtX = 0.0F;
        lookAtY = 0.0F;
        lookAtZ = 0.0F;
        Renderer3D.lookAt(camX, camY, camZ, lookAtX, lookAtY,
				lookAtZ, 0.0F, 1.0F, 0.0F);
        Renderer3D.setViewport(screenWidth, height);
        Renderer3D.setPerspective(45.0F, 0.25F, 300.0F);
        // Keeps wheelAngle in 0..360 for the turntable.
        if (wheelAngle < 0.0F)
            wheelAngle += 360.0F;
        if (wheelAngle > 360.0F)
            wheelAngle -= 360.0F;
        g.setClip(0, y, screenWidth, height);
        for (int i_1_ = 0; i_1_ < height; i_1_++) {
            int i_2_ = i_1_ * 255 / height;
            g.setColor(0, i_2_, 0);
            g.fillRect(0, y + i_1_, screenWidth, 1);
        }
        // mirrored pass drawn first as a floor reflection
        try {
            Renderer3D.begin(g);
            if (menuAnim > 0.001F) {
                matrixStack.setIdentity();
                matrixStack.rotateX(180.0F);
                // The previous car sits at -(5 - menuAnim) times shakeScale and the current car at
                // menuAnim times shakeScale. As menuAnim falls from 5 to 0, both move left by
                // 5*shakeScale.
                matrixStack.translate(-(5.0F - menuAnim) * shakeScale,
						0.0F, 0.0F);
                // In the mirrored pass the turntable angle is negated so the reflection turns the
                // opposite way.
                matrixStack.rotateY(-180.0F - wheelAngle);
                carModels[menuScreen.previousIndex].render(matrixStack);
            }
            matrixStack.setIdentity();
            matrixStack.rotateX(180.0F);
            matrixStack.translate(menuAnim * shakeScale, 0.0F, 0.0F);
            matrixStack.rotateY(-180.0F - wheelAngle);
            carModels[menuScreen.index].render(matrixStack);
        } finally {
            Renderer3D.end();
        }
        g.setClip(0, y, screenWidth, height);
        fillTranslucentRect(g, 0, y + 2, screenWidth, height - 2, 0, 64);
        try {
            Renderer3D.begin(g);
            if (menuAnim > 0.001F) {
                matrixStack.setIdentity();
                matrixStack.translate(-(5.0F - menuAnim) * shakeScale,
						0.0F, 0.0F);
                matrixStack.rotateY(-180.0F + wheelAngle);
                carModels[menuScreen.previousIndex].render(matrixStack);
            }
            matrixStack.setIdentity();
            matrixStack.translate(menuAnim * shakeScale, 0.0F, 0.0F);
            matrixStack.rotateY(-180.0F + wheelAngle);
            carModels[menuScreen.index].render(matrixStack);
        } finally {
            Renderer3D.end();
        }
        // menuAnim decays by 4 units per second and is clamped at zero.
        if (menuAnim > 0.0F)
            menuAnim -= 4.0F * dt;
        if (menuAnim < 0.0F)
            menuAnim = 0.0F;
    }

    /**
     * Draws one cell of a sprite strip: it clips to a cell-sized box and shifts the image so cell
     * (originX, originY) falls into the clip. For example, with an 8-pixel cell and originX 3 the
     * image is drawn at x-24. Failures such as a missing image are swallowed.
     */
    private static void drawSpriteScaled(Graphics g, Image[] images, int[][] sizes,
										 int x, int y, int frame, int originX, int originY) {
        try {
            g.setClip(x, y, sizes[frame][0], sizes[frame][1]);
            g.drawImage(images[frame],
						x - sizes[frame][0] * originX,
						y - sizes[frame][1] * originY, 0);
        } catch (Exception exception) {
        }
    }

    /**
     * Draws a whole sprite clipped to its size, offset by the anchor stored in sizes[frame][2] and
     * [3].
     */
    private static void drawSprite(Graphics g, Image[] images, int[][] sizes,
								   int x, int y, int frame) {
        try {
            g.setClip(x, y, sizes[frame][0], sizes[frame][1]);
            g.drawImage(images[frame], x - sizes[frame][2],
						y - sizes[frame][3], 0);
        } catch (Exception exception) {
        }
    }

    /**
     * Draws tire marks for every wheel along the car's trail. Each trail sample holds 12 ints
     * (four wheels times x, y, z in 12-bit fixed point), and each segment reads samples i and i+1,
     * so the trail must hold trailLength+1 samples.
     */
    private void drawTireMarks(Car car) {
        if (!tireMarksOn)
            return;
        for (int i = 0; i < car.trailLength; i++) {
            int i_1_ = i * 12;
            int i_2_ = (i + 1) * 12;
            for (int i_3_ = 0; i_3_ < 4; i_3_++) {
                int i_4_ = i_2_ + i_3_ * 3;
                int i_5_ = i_1_ + i_3_ * 3;
                float f
                        = (car.trailPoints[i_4_] - car.trailPoints[i_5_]) * 0.00024414062F;
                float f_6_
                        = (car.trailPoints[i_4_ + 1]
						- car.trailPoints[i_5_ + 1])
						* 0.00024414062F;
                float f_7_
                        = (car.trailPoints[i_4_ + 2]
						- car.trailPoints[i_5_ + 2])
						* 0.00024414062F;
                // Direction is normalised in the XZ plane only, so the quad width does not depend
                // on slope.
                float f_8_
                        = MathUtil.invSqrt(f * f + f_7_ * f_7_);
                float dirX = f * f_8_;
                float dirZ = f_7_ * f_8_;
                float width = this.tireMarkWidth;
                float f_10_ = -dirZ * this.tireMarkWidth;
                float f_11_ = dirX * this.tireMarkWidth;
                float f_12_ = -dirZ * width;
                float f_13_ = dirX * width;
                // Quad vertices relative to the segment start: start plus side, end plus side,
                // start minus side, end minus side, scaled by 256 into shorts. Each vertex
                // component must stay within short range after that scaling.
                tireVerts[0] = (short) (int) (f_10_ * 256.0F);
                tireVerts[1] = 0;
                tireVerts[2] = (short) (int) (f_11_ * 256.0F);
                tireVerts[3] = (short) (int) ((f_12_ + f) * 256.0F);
                tireVerts[4] = (short) (int) (f_6_ * 256.0F);
                tireVerts[5] = (short) (int) ((f_13_ + f_7_) * 256.0F);
                tireVerts[6] = (short) (int) (-f_10_ * 256.0F);
                tireVerts[7] = 0;
                tireVerts[8] = (short) (int) (-f_11_ * 256.0F);
                tireVerts[9] = (short) (int) ((f - f_12_) * 256.0F);
                tireVerts[10] = (short) (int) (f_6_ * 256.0F);
                tireVerts[11]
                        = (short) (int) ((f_7_ - f_13_) * 256.0F);
                scratchMatrix.setIdentity();
                scratchMatrix
                        .translate(car.trailPoints[i_5_]
								* 0.00024414062F,
								car.trailPoints[i_5_ + 1]
										* 0.00024414062F,
								car.trailPoints[i_5_ + 2]
										* 0.00024414062F);
                // Colour comes per sample and per wheel, four entries per sample.
                Renderer3D.vertexBuffer.setDefaultColor(car.trailColors[i * 4
                        + i_3_]);
                Renderer3D.drawVertices(tireVerts,
						Renderer3D.quadStrip,
						scratchMatrix);
            }
        }
    }

    /**
     * Mid-screen band with a slider and menu string [20][7]; painted only during showWaitScreen.
     */
    private static void drawWaitScreen(Graphics g) {
        int i = menuScreen.font.stringWidth(menuScreen.strings[20][7]);
        int i_3_ = screenHeight >> 1;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, i_3_ - 3, screenWidth, 3);
        g.setColor(16777215);
        g.fillRect(0, i_3_ - 2, screenWidth, 1);
        menuScreen.drawSlider(g, screenWidth >> 1, i_3_, i, 0);
        menuScreen.font.drawString(g, menuScreen.strings[20][7],
				screenWidth >> 1,
				i_3_ - (menuScreen.font.getHeight() >> 1), 1 | 16);
    }

    private void clearLoadedImages() {
        bgImage = null;
        logoImage = null;
        loadingText = null;
        loadingScreen = false;
    }

    /**
     * Ends the game loop in run(), which then saves config, stops sound and exits the midlet.
     */
    public final void quitGame() {
        sceneReady = false;
    }

    /**
     * Stops race updates and switches paint to the menu.
     */
    private void enterMenu() {
        raceActive = false;
        menuMode = true;
        showMenu = true;
        inGameView = false;
    }

    public final void resumeGame() {
        raceActive = true;
        menuMode = false;
        inGameView = true;
        showMenu = false;
    }

    /**
     * Loads the six HUD strips "g00".."g05" once. Entry 4 of strips 0, 1 and 5 is preset before
     * ResourceUtil.fillSizes fills in the rest.
     */
    private void loadHudSprites() {
        if (hudImages != null)
            return;
        hudImages = new Image[6];
        hudSizes = new int[6][6];
        for (int i = 0; i < 6; i++)
            ResourceUtil.loadSprite(hudImages, hudSizes, i,
					new StringBuffer().append("g0").append(i).toString());
        hudSizes[0][4] = 11;
        hudSizes[1][4] = 4;
        hudSizes[5][4] = 2;
        ResourceUtil.fillSizes(hudSizes, 0, 6);
        menuScreen.font.stringWidth("000");
    }

    /**
     * Fixed-size particle pools: 16 sparks and 128 smoke puffs. Spawning into a full pool is
     * ignored.
     */
    private void initEffects() {
        sparkMax = 16;
        sparkCount = 0;
        sparkData = new float[sparkMax * 4];
        sparkType = new int[sparkMax];
        smokeMax = 128;
        smokeCount = 0;
        smokeData = new float[smokeMax * 5];
        smokeType = new int[smokeMax * 2];
        smokeTint = new float[6];
    }

    private void resetRaceState() {
        cameraHeight = 3.0F;
        // Both the start count and the bar size come from car parameter 13.
        nitroCount = getCarParam(playerCar.model, 13);
        nitroCapacity = getCarParam(playerCar.model, 13);
        cameraSpin = false;
        wrongWayShown = false;
        hintShown = false;
        wrongWayMs = 0;
        // Two random draws can each add a lap, giving 2 to 4 laps.
        lapCount = 2;
        if (ResourceUtil.randomInt(1000) > 400)
            lapCount++;
        if (ResourceUtil.randomInt(1000) > 600)
            lapCount++;
        bestLapMs = 60000;
    }

    // Config record: version 259, four flag bytes, then four ints.
    private static void loadConfig(String filename) {
        // A missing record or a wrong version makes readInt throw or fail the comparison. Either
        // way defaults are applied and written back at once.
        byte[] data = ResourceUtil.readRecord(filename);
        try {
            if (ResourceUtil.readInt(data, 0) != (1 << 8) + 3) {
                throw new Exception();
            }
        } catch (Exception exception) {
            setDefaultConfig();
            saveConfig(filename);
            return;
        }
        if (data == null) {
            setDefaultConfig();
            saveConfig(filename);
            return;
        }
        // Bytes 4..7 are flags; ints follow at offsets 8, 12, 16 and 20, matching saveConfig's
        // layout.
        musicOn = data[4] != 0;
        trialMode = data[5] != 0;
        autoAccelerate = data[6] != 0;
        showTurnHints = data[7] != 0;
        detailLevel = ResourceUtil.readInt(data, 8);
        maxRaceLaps = ResourceUtil.readInt(data, 12);
        totalScore = ResourceUtil.readInt(data, 16);
        volume = ResourceUtil.readInt(data, 20);
        MusicPlayer.volume = volume;
    }

    /**
     * Scans resources and preloads metadata: it counts consecutive "/N.mid" files from 1, collects
     * track ids 1..10 whose image exists, records each track's size and the maxima, loads car
     * models and finds the highest values of car parameters 11, 12 and 13.
     */
    private void loadTracks() {
        new Renderer3D();
        trackFoundCount = 0;
        carParamCount = 14;
        trackCount = 0;
        trackIds = new int[10];
        // Counting stops at the first missing number, so music files must be numbered without
        // gaps.
        while (ResourceUtil.resources.exists(new StringBuffer().append("/")
                .append(trackCount + 1).append(".mid").toString())) {
            trackCount++;
        }
        // Unlike music, track ids need not be consecutive; each found id goes into trackIds in
        // ascending order.
        for (int checkTrack00 = 0; checkTrack00 < 10; checkTrack00++) {
            if (ResourceUtil.resources.exists(new StringBuffer().append("/track0").
                    append(checkTrack00 + 1).append(".png").toString()))
                trackIds[trackFoundCount++] = checkTrack00 + 1;
        }
        trackSizes = new int[trackFoundCount * 2];
        maxTrackWidth = 0;
        maxTrackHeight = 0;
        for (int trackIdx = 0; trackIdx < trackFoundCount; trackIdx++) {
            TrackLoader.load(new StringBuffer().append("track0")
                    .append(trackIds[trackIdx]).toString());
            trackSizes[trackIdx << 1] = TrackLoader.width;
            trackSizes[(trackIdx << 1) + 1] = TrackLoader.height;
            if (maxTrackHeight < TrackLoader.height)
                maxTrackHeight = TrackLoader.height;
            if (maxTrackWidth < TrackLoader.width)
                maxTrackWidth = TrackLoader.width;
        }
        loadCarModels();
        maxTopSpeed = 0;
        maxGripStat = 0;
        maxNitroStat = 0;
        for (int car01 = 0; car01 < carCount; car01++) {
            if (getCarParam(car01, 11) > maxTopSpeed)
                maxTopSpeed = getCarParam(car01, 11);
            if (getCarParam(car01, 12) > maxGripStat)
                maxGripStat = getCarParam(car01, 12);
            if (getCarParam(car01, 13) > maxNitroStat)
                maxNitroStat = getCarParam(car01, 13);
        }
    }

    /**
     * Writes a 32-byte record: version 259, four flag bytes and four ints. Bytes 24..31 stay zero.
     */
    private static void saveConfig(String key) {
        byte data[] = new byte[32];
        ResourceUtil.writeInt((1 << 8) + 3, data, 0);
        data[4] = (byte) (musicOn ? 1 : 0);
        data[5] = (byte) (trialMode ? 1 : 0);
        data[6] = (byte) (autoAccelerate ? 1 : 0);
        data[7] = (byte) (showTurnHints ? 1 : 0);
        ResourceUtil.writeInt(detailLevel, data, 8);
        ResourceUtil.writeInt(maxRaceLaps, data, 12);
        ResourceUtil.writeInt(totalScore, data, 16);
        ResourceUtil.writeInt(volume, data, 20);
        ResourceUtil.writeRecord(key, data);
    }

    private static void setDefaultConfig() {
        musicOn = true;
        trialMode = false;
        detailLevel = 1;
        maxRaceLaps = 2;
        totalScore = 0;
        volume = 60;
        MusicPlayer.volume = volume;
        autoAccelerate = true;
        showTurnHints = true;
    }

    // Tries the logo names "lz" and "lza".
    private final void loadSplash() {
        try {
            splashImage = null;
            boolean searching = true;
            String name = "lz";
            while (searching) {
                try {
                    splashImage = ImageLoader.loadImage(name);
                    searching = false;
                } catch (Exception exception) {
                    if (name.length() < 3) {
                        name = new StringBuffer().append(name).append("a").toString();
                        continue;
                    }
                    searching = false;
                }
            }
            renderFrameAndWait();
            Thread.sleep(3700L);
        } catch (Exception exception) {
        }
    }

    /**
     * Loads the second splash stage. fadeX starts at the right edge of the centred fade image and
     * is counted down by drawSplash. If either image is missing, fadeX is 0, so the next handled
     * key ends the splash.
     */
    private void loadSplashImages() {
        try {
            try {
                splashImage = ImageLoader.loadImage("/or.png");
            } catch (Exception exception) {
                splashImage = null;
            }
            try {
                fadeImage = ImageLoader.loadImage("/or_f.png");
            } catch (Exception exception) {
            }
            try {
                bannerImage = ImageLoader.loadImage("/or_f1.png");
            } catch (Exception exception) {
            }
            try {
                fadeX = (screenWidth - fadeImage.getWidth() >> 1)
						+ fadeImage.getWidth();
            } catch (Exception exception) {
                fadeX = 0;
            }
            bannerX = 0;
            blinkTick = 0;
            splashReady = false;
            fadeActive = true;
            if (fadeImage == null || bannerImage == null)
                fadeX = 0;
        } catch (Exception exception) {
        }
    }

    /**
     * Shows this canvas and starts the game thread; call it once, since starting the same Thread
     * twice throws IllegalThreadStateException.
     */
    final void start() {
        Display.getDisplay(NET_Lizard.midlet).setCurrent(this);
        gameThread.start();
    }

    /**
     * Shows the turn hint for 500 ms after the upcoming turn has stayed sharp for 500 ms. The
     * wrong-way sign works the same way but needs 1500 ms of driving backward. Leaving the
     * condition resets its accumulator.
     */
    private void updateHints() {
        if (hintShown) {
            hintShownMs = (int) (hintShownMs + frameTimeMs);
            if (hintShownMs > 500) {
                hintShown = false;
                hintShownMs = 0;
            }
        }
        turnValue = computeTurn(playerCar);
        // With unit directions, 4096 means the next two segments are straight in line. Below 4000
        // the bend is more than about 12 degrees.
        if (Math.abs(turnValue) < 4000) {
            if (!hintShown) {
                sharpTurnMs = (int) (sharpTurnMs + frameTimeMs);
                if (sharpTurnMs > 500) {
                    hintShown = true;
                    hintShownMs = 0;
                    sharpTurnMs = 0;
                }
            }
        } else {
            sharpTurnMs = 0;
        }
        if (wrongWayShown) {
            wrongWayShownMs = (int) (wrongWayShownMs + frameTimeMs);
            if (wrongWayShownMs > 500) {
                wrongWayShown = false;
                wrongWayShownMs = 0;
            }
        }
        if (playerCar.isWrongWay()) {
            if (!wrongWayShown) {
                wrongWayMs = (int) (wrongWayMs + frameTimeMs);
                if (wrongWayMs > 1500) {
                    wrongWayShown = true;
                    wrongWayShownMs = 0;
                    wrongWayMs = 0;
                }
            }
            return;
        }
        wrongWayMs = 0;
    }

    /**
     * carParams is row-major; for example, car 2 parameter 13 is entry 2*14+13 = 41.
     */
    final int getCarParam(int car, int param) {
        return carParams[car * carParamCount + param];
    }

    // Fixed-point turn measure between the next two waypoint segments, signed by turn side.
    private static int computeTurn(Car car) {
        int[] xs = trackData.points[0];
        int[] zs = trackData.points[1];
        int length = xs.length;
        // The first segment starts one waypoint past the car and the second two past, both wrapped
        // to the start of the list.
        int i1 = car.trackIndex + 1;
        if (i1 < 0)
            i1 = length - 1;
        if (i1 >= length)
            i1 = 0;
        int i2 = i1 + 1;
        if (i2 >= length)
            i2 = 0;
        int i3 = xs[i2] - xs[i1];
        int i4 = zs[i2] - zs[i1];
        // Each segment is scaled by MathUtil.invSqrtFixed of its squared length (divided by 4096
        // in long arithmetic to stay in range) to get a direction in 12-bit fixed point.
        int a1 = MathUtil.invSqrtFixed((int) (((long) i3 * i3 >> 12) + ((long) i4 * i4 >> 12)));
        int i6 = i3 * a1 >> 12;
        int i8 = i4 * a1 >> 12;
        int i9 = car.trackIndex + 2;
        if (i9 >= length)
            i9 -= length;
        int i10 = i9 + 1;
        if (i10 >= length)
            i10 = 0;
        int i11 = xs[i10] - xs[i9];
        int i12 = zs[i10] - zs[i9];
        int a2 = MathUtil.invSqrtFixed((int) (((long) i11 * i11 >> 12) + ((long) i12 * i12 >> 12)));
        int i14 = i11 * a2 >> 12;
        int i16 = i12 * a2 >> 12;
        // The dot product gives how straight the path continues; the sign of the 2D cross product
        // picks the turn side.
        int i17 = (i6 * i14 >> 12) + (i8 * i16 >> 12);
        if ((-i8 * i14 >> 12) + (i6 * i16 >> 12) < 0)
            return -i17;
        return i17;
    }

    /**
     * Returns base doubled count-1 times, and 0 for count 0. For example, base 25 gives 25, 50,
     * 100 and 200 for counts 1 to 4.
     */
    private static int accumulate(int count, int base) {
        int i_1_ = 0;
        int i_2_ = 0;
        for (int i_3_ = 0; i_3_ < count; i_3_++) {
            i_2_ += i_1_;
            if (i_3_ == 0)
                i_2_ += base;
            i_1_ = i_2_;
        }
        return i_2_;
    }

    static final int carUnlockScore(int i) {
        return accumulate(i, 25);
    }

    static final int trackUnlockScore(int i) {
        return accumulate(i, 25);
    }

    /**
     * Pauses when the app is hidden: clearing running makes the loop skip input, updates and
     * repaints. A running race also opens menu state 8.
     */
    public final void hideNotify() {
        try {
            running = false;
            if (!menuMode) {
                enterMenu();
                menuScreen.enterState(8);
            }
            super.hideNotify();
        } catch (Exception exception) {
        }
    }

    /**
     * Builds the menu through checkLicense, whose true result keeps the loop alive, and resets
     * frame timing.
     */
    private void initRace() {
        sceneReady = checkLicense();
        startMs = System.currentTimeMillis();
        frameTimeMs = 0L;
        dt = 0.0F;
    }

    private void setupRacers(int i) {
        playerIndex = 0;
        cameraMode = 1;
        // A demo always uses a single racer.
        if (isDemo)
            i = 1;
        playerCount = i;
        racers = new Car[playerCount];
        aiControllers = new CarController[playerCount];
        racersByRank = new Car[playerCount];
        racerMatrices = new float[playerCount][16];
        finishCounter = 0;
        for (int i_2_ = 0; i_2_ < playerCount; i_2_++) {
            racers[i_2_] = new Car();
            racers[i_2_].initialize();
            racersByRank[i_2_] = racers[i_2_];
            aiControllers[i_2_] = new CarController();
            aiControllers[i_2_].bind(racers[i_2_]);
            // AI cars get a random model near the menu selection (offset from randomInt(4) minus
            // one), clamped to the valid range. The player's car is overridden afterwards.
            int i_3_ = menuScreen.index + (ResourceUtil
                    .randomInt(4) - 1);
            if (i_3_ < 0)
                i_3_ = 0;
            if (i_3_ >= carCount)
                i_3_ = carCount - 1;
            racers[i_2_].model = i_3_;
            loadCarParams(racers[i_2_]);
        }
        playerCar = racers[playerIndex];
        cameraMatrix = racerMatrices[playerIndex];
        playerCar.model = menuScreen.index;
        loadCarParams(playerCar);
        int i_4_ = 10;
        // Sorting by model first makes the start slot order follow model index; slots are picked
        // from 10 upward.
        sortRacers(true);
        for (int i_5_ = 0; i_5_ < playerCount; i_5_++) {
            Car car = racersByRank[i_5_];
            int i_6_ = trackData.pickStart(i_4_++);
            car.posX = (int) (trackData.startData[0][i_6_] * 4096.0F);
            car.posY = (int) (trackData.startData[1][i_6_] * 4096.0F);
            // The height read from startData is overwritten with the car's groundLevel.
            car.posY = car.groundLevel;
            car.posZ = (int) (trackData.startData[2][i_6_] * 4096.0F);
            // Start heading is stored in degrees and converted to radians in 12-bit fixed point.
            car.angle = (int) (trackData.startData[4][i_6_]
					* 0.017453292F * 4096.0F);
            car.gear = 0;
            car.placeOnTrack();
        }
        // In a demo the player's car is spectated, so updateCars lets its AI controller drive it.
        spectating = isDemo;
    }

    /**
     * Sets up the results slide-in. For example, on a 240-pixel screen i = 90, rows start at 112
     * and move by 55 every 78 ms: 112, 57, 2, then clamped to 0.
     */
    final void initResultsLayout() {
        int i = (screenWidth >> 1) - (screenWidth >> 3);
        startLineX = i + (i >> 2);
        rowOffsets = new int[playerCount];
        for (int i_1_ = 0; i_1_ < playerCount; i_1_++)
            rowOffsets[i_1_] = i + (i >> 2);
        slotStep = (i >> 2) + ((i >> 2) * 3 >> 1);
        startSeqIndex = 0;
        startDelay = 78;
        wheelAngle = 0.0F;
    }

    /**
     * Resets input and key latches, creates and starts the Menu, and switches to menu mode. It
     * returns true, which initRace stores in sceneReady.
     */
    private boolean checkLicense() {
        resetInput();
        resetKeys();
        raceActive = false;
        menuScreen = new Menu();
        menuScreen.start(this);
        menuMode = true;
        inGameView = false;
        showMenu = true;
        return true;
    }

    /**
     * Resets the progress bar and loads the loading-screen images and captions, only when they are
     * not already loaded. The first caption is the demo string or the track label plus its 1-based
     * number.
     */
    private void loadRaceImages() {
        progressPercent = 0;
        loadBarDir = true;
        loadingScreen = true;
        try {
            if (bgImage == null) {
                try {
                    bgImage = ImageLoader
                            .loadImage("/ld_bg.png");
                } catch (Exception exception) {
                }
                try {
                    logoImage = ImageLoader
                            .loadImage("/ld_img.png");
                } catch (Exception exception) {
                }
                loadingText = new String[2];
                if (isDemo)
                    loadingText[0] = menuScreen.strings[20][1];
                else
                    loadingText[0] = new StringBuffer()
                            .append(menuScreen.strings[18][2]).append(" ").append(selectedTrack + 1).toString();
                loadingText[1] = menuScreen.strings[18][1];
            }
        } catch (Exception exception) {
        }
    }

    private void resetInput() {
        keyCode = 0;
        lastKey = 0;
        keyReleased = true;
        keysReleasedAll = false;
    }

    /**
     * Folds device codes onto digit codes (-1→50, -2→56, -3→52, -4→54, -5/-6→53, -7→fireKeyCode).
     * '*', fireKeyCode and '0' set keyDown, which the loop clears after one handling, so they act
     * once per press; other keys set keyPressed and repeat every frame while held.
     */
    protected final void keyPressed(int i) {
        try {
            i = mapKey(i);
        } catch (Exception exception) {
        }
        // lastKey keeps the code as mapped but before the folding below; handleInput compares it
        // against digit codes.
        lastKey = i;
        if (i == -1)
            i = 50;
        if (i == -2)
            i = 56;
        if (i == -3)
            i = 52;
        if (i == -4)
            i = 54;
        if (i == -6 || i == -5)
            i = 53;
        if (i == -7)
            i = fireKeyCode;
        if (i != 42 && i != fireKeyCode && i != 48) {
            keyPressed = true;
            keyDown = false;
        } else {
            keyDown = true;
            keyPressed = false;
        }
        keyReleased = false;
        prevKey = keyCode;
        keyCode = i;
        try {
            keysDown[i - 35] = true;
        } catch (Exception exception) {
        }
    }

    /**
     * If handleInput already ran since the press (keyReleased is true again), keyCode clears now.
     * Otherwise keysReleasedAll defers the clear until after the next handling, so a quick tap is
     * still processed once.
     */
    protected final void keyReleased(int i) {
        try {
            i = mapKey(i);
        } catch (Exception exception) {
        }
        if (i == -1)
            i = 50;
        if (i == -2)
            i = 56;
        if (i == -3)
            i = 52;
        if (i == -4)
            i = 54;
        if (i == -6 || i == -5)
            i = 53;
        if (i == -7)
            i = fireKeyCode;
        try {
            keysDown[i - 35] = false;
        } catch (Exception exception) {
        }
        if (keyReleased) {
            keyCode = 0;
            return;
        }
        keysReleasedAll = true;
    }

    /**
     * Processes the current key for the active mode. Error mode only accepts '#' to quit; the
     * splash ends once its animation reached fadeX 0; the menu gets navigation and a key sequence;
     * a race gets pause, camera, nitro and gear keys.
     */
    private final void handleInput() {
        // Marks the press as seen, which keyReleased uses to decide whether to clear keyCode at
        // once.
        keyReleased = true;
        if (loadingScreen && !isRunning)
            return;
        if (errorMode) {
            if (keyCode == 35)
                sceneReady = false;
            return;
        }
        if ((fadeImage != null && bannerImage != null || fadeActive)
                && this.fadeX == 0) {
            splashImage = null;
            fadeImage = null;
            bannerImage = null;
            resetInput();
            splashReady = true;
            fadeActive = false;
            return;
        }
        if (menuMode) {
            // In menu state 7, '#' pressed twice sets pendingToggle, then '2' arms the toggle,
            // then '5' flips unlockAll or '1' flips debugShow. Any other key disarms it.
            if (menuScreen.state == 7) {
                if (toggleArmed && lastKey == 53) {
                    unlockAll = !unlockAll;
                    menuScreen.handleKey(0);
                }
                if (toggleArmed && lastKey == 49) {
                    debugShow = !debugShow;
                    menuScreen.handleKey(0);
                }
                if (pendingToggle && lastKey == 50) {
                    toggleArmed = true;
                } else {
                    toggleArmed = false;
                }
            }
            // escPressed, selectPressed and keyUp latch so '#', '4' and '6' act once per press
            // even though the loop repeats held keys. resetKeys clears the latches.
            if (keyCode == 35 && !escPressed) {
                if (lastKey == 35 && menuScreen.state == 7) {
                    pendingToggle = true;
                } else {
                    menuScreen.handleKey(1);
                    escPressed = true;
                }
            }
            if (keyCode == 52 && !selectPressed) {
                menuScreen.previousPage();
                selectPressed = true;
            }
            if (keyCode == 54 && !keyUp) {
                menuScreen.nextPage();
                keyUp = true;
            }
            if (!menuNavLocked) {
                switch (keyCode) {
                    case 50:
                        menuScreen.selectPrevious();
                        break;
                    case 53:
                        menuScreen.handleKey(0);
                        break;
                    case 56:
                        menuScreen.selectNext();
                        break;
                    default:
                        break;
                }
            }
        } else if (isRunning) {
            // The first key after loading starts the race: it drops the loading images and starts
            // music unless this is a demo.
            if (!raceActive) {
                raceActive = true;
                clearLoadedImages();
                if (!isDemo)
                    playTrack(trackSeq);
            } else if (raceState == 0 && !cameraSpin) {
                switch (keyCode) {
                    case 35:
                        enterMenu();
                        menuScreen.enterState(8);
                        break;
                    // Starts a full camera spin with a random direction. updateFrame freezes the
                    // simulation until spinAngle passes 2π, then restores the saved camera mode.
                    case 42:
                        if (!cameraSpin && raceState == 0 && isRunning) {
                            cameraSpin = true;
                            savedCameraMode = cameraMode;
                            cameraMode = 2;
                            spinAngle = 0.0F;
                            if (cameraSpin)
                                spinDirection = ResourceUtil.randomInt(2);
                            try {
                                Thread.sleep(50L);
                            } catch (Exception exception) {
                            }
                        }
                        break;
                    case 48:
                        cameraMode++;
                        if (cameraMode > 2)
                            cameraMode = 0;
                        try {
                            Thread.sleep(50L);
                        } catch (Exception exception) {
                        }
                        break;
                    case 53:
                        // Burns one nitro charge for 2 s, only when no nitro is active and charges
                        // remain.
                        if (!nitroActive && nitroCount > 0) {
                            nitroCount--;
                            nitroActive = true;
                            nitroTimer = 0.0F;
                        }
                        break;
                    default:
                        break;
                }
                shiftGear(keyCode);
            }
        }
        prevKey = keyCode;
    }

    /**
     * After handling, clears keyCode if the key was released before the game thread saw it.
     */
    private final void handleInputFrame() {
        handleInput();
        if (keysReleasedAll) {
            keyCode = 0;
            keysReleasedAll = false;
        }
    }

    /**
     * Loads up to ten cars, ids 0..9, that have a texture. A car without a mesh reuses the
     * previous car's mesh; if the first car has none, the negative index throws and loading stops.
     * Each car gets flat-shaded one-sided lighting and 14 parameters.
     */
    private void loadCarModels() {
        try {
            carCount = 0;
            int found = 0;
            int[] is = new int[10];
            for (int i = 0; i < 10; i++) {
                if (ResourceUtil.resources.exists(new StringBuffer()
                        .append("/car").append(i).append("_tex.png").toString()))
                    is[found++] = i;
            }
            carCount = found;
            carModels = new OverlayMesh[found];
            carTextures = new CarTexture[found];
            carParams = new int[found * carParamCount];
            for (int i = 0; i < found; i++) {
                try {
                    carModels[i] = Renderer3D.loadMeshes(new StringBuffer()
                            .append("car").append(is[i]).toString())[0];
                } catch (Exception exception) {
                }
                try {
                    if (carModels[i] == null) {
                        carModels[i] = new OverlayMesh();
                        carModels[i].mesh = carModels[i - 1].mesh;
                    }
                } catch (Exception exception) {
                    break;
                }
                carTextures[i] = new CarTexture();
                carTextures[i].load(new StringBuffer().append("/car")
                        .append(is[i])
                        .append("_tex.png").toString());
                carTextures[i].appearance.getPolygonMode()
                        .setTwoSidedLightingEnable(false);
                carTextures[i].appearance.getPolygonMode()
                        .setShading(PolygonMode.SHADE_FLAT);
                carModels[i].setAppearance(carTextures[i]);
                try {
                    byte[] is_4_ = ResourceUtil.resources.readBytes(new StringBuffer().append("car")
                            .append(is[i])
                            .append("_p").toString());
                    // big-endian ints
                    for (int i_5_ = 0; i_5_ < carParamCount; i_5_++) {
                        int i_6_ = i_5_ * 4;
                        carParams[i * carParamCount + i_5_]
                                = (is_4_[i_6_ + 3] & 0xff) + ((is_4_[i_6_ + 2]
								& 0xff) << 8)
								+ ((is_4_[i_6_ + 1] & 0xff) << 16)
								+ ((is_4_[i_6_] & 0xff) << 24);
                    }
                } catch (Exception exception) {
                }
            }
            shadowModel = new OverlayMesh();
            shadowModel.createMesh();
        } catch (Exception exception) {
        }
    }

	/**
	 * Loads and starts a race on found track index seq, painting a loading-bar frame between
	 * steps. Any exception stops loading with isRunning still false, but the menu flags below are
	 * still cleared. A demo starts at once; otherwise the first key press starts the race.
	 */
	public final void startRace(int seq, boolean demo) {
		this.selectedTrack = seq;
		this.isDemo = demo;
		renderMenuBg = false;
		startSeqActive = false;
		isRunning = false;
		releaseResources();
		System.gc();
		loadRaceImages();
		loadingScreen = true;
		progressPercent = 2;
		renderFrameAndWait();
		String trackName = new StringBuffer()
				.append("track0").append(trackIds[seq])
				.toString();
		try {
			progressPercent = 10;
			renderFrameAndWait();
			try {
				// The sky is copied into a mutable image of the same size.
				Image skyTex = ImageLoader.loadImage("/sky.png");
				this.skyImage = Image.createImage(skyTex.getWidth(), skyTex.getHeight());
				this.skyImage.getGraphics().setClip(0, 0, skyTex.getWidth(), skyTex.getHeight());
				this.skyImage.getGraphics().drawImage(skyTex, 0, 0, 16 | 4);
			} catch (Exception exception) {
			}
			progressPercent = 15;
			renderFrameAndWait();
			this.trackMeshes = Renderer3D.loadMeshes(trackName);
			progressPercent = 33;
			renderFrameAndWait();
			// Must follow loadMeshes, since it splits trackMeshes into the three draw groups.
			classifyTrackObjects();
			brakeLightsTextureId = Renderer3D
					.loadTexture("/brakelights.png");
			sparkTextureIds = new int[2];
			for (int i = 0; i < 2; i++)
				sparkTextureIds[i] = Renderer3D
						.loadTexture(new StringBuffer()
								.append("/sparks_")
								.append(i).append(".png")
								.toString());
			smokeTextureIds = new int[3];
			for (int i = 0; i < 3; i++)
				smokeTextureIds[i] = Renderer3D
						.loadTexture(new StringBuffer()
								.append("/smoke_")
								.append(i).append(".png")
								.toString());
			progressPercent = 50;
			renderFrameAndWait();
			setupViewport();
			Renderer3D.setPerspective(0.3926991F, 0.25F,
					300.0F);
			nitroActive = false;
			camX = 0.0F;
			camY = 3.0F;
			camZ = -4.0F;
			lookAtX = 0.0F;
			lookAtY = 0.0F;
			lookAtZ = 0.0F;
			this.matrixStack = new MatrixStack();
			this.scratchMatrix = new MatrixStack();
			trackData = new TrackLoader();
			trackData.loadCollision(trackName);
			trackData.loadWaypoints(trackName);
			progressPercent = 80;
			renderFrameAndWait();
			setupRacers(4);
			progressPercent = 90;
			renderFrameAndWait();
			trackData.findNearest(playerCar.posX,
					playerCar.posZ, 0, -1);
			// Start line is the waypoint just before the player's nearest one, wrapped into the
			// waypoint range.
			int i = trackData.nearestIndex - 1;
			if (i >= trackData.pointCount)
				i -= trackData.pointCount;
			if (i < 0)
				i += trackData.pointCount;
			startLineIndex = i;
			playerCar.gear = 1;
			raceState = 0;
			cameraFov = 90.0F;
			initEffects();
			resetRaceState();
			// Picks a music number from 3 upward. trackCount must exceed 2; for example,
			// trackCount 5 and track 4 give 3 + 4 % 3 = 4.
			trackSeq = 3 + this.selectedTrack
					% (trackCount - 2);
			flickerOn = true;
			cameraHeight = 1.5F;
			followDistance = 3.0F;
			// Places the camera once before the intro spin so the first frame is not drawn from
			// the origin.
			updateCamera(playerCar, cameraMode, cameraMatrix);
			cameraSpin = true;
			savedCameraMode = cameraMode;
			cameraMode = 2;
			spinAngle = 0.0F;
			if (cameraSpin)
				spinDirection = ResourceUtil.randomInt(2);
			// grab and drop large blocks to force the heap to compact
			int[][] freeM = new int[8][];
			try {
				for (int i_512_ = 0; i_512_ < 8; i_512_++)
					freeM[i_512_] = new int[65536];
			} catch (OutOfMemoryError outofmemoryerror) {
			}
			for (int i_513_ = 0; i_513_ < 8; i_513_++)
				freeM[i_513_] = null;
			System.gc();
			try {
				Thread.sleep(100L);
			} catch (Exception exception) {
			}
			progressPercent = 100;
			renderFrameAndWait();
			isRunning = true;
		} catch (Exception exception) {
		}
		showMenu = false;
		menuMode = false;
		raceActive = false;
		if (this.isDemo) {
			raceActive = true;
			clearLoadedImages();
		}
		resetKeys();
		resetInput();
	}

    /**
     * Drawn instead of everything else while restartFlag is set by run()'s Specification check:
     * three centred lines in a filled band.
     */
    private static void drawCounterBox(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(15073280);
        int lineH = textRenderer.getHeight() + 1;
        int cx = screenWidth >> 1;
        int blockH = lineH * 3 + 4;
        int y0 = ((screenHeight - blockH) >> 1) + 2;
        g.fillRect(0, y0 - 2, screenWidth, blockH);
        textRenderer.drawString(g, "ATTENTION:", cx, y0, 17);
        y0 += lineH;
        textRenderer.drawString(g, "NON-LICENSED", cx, y0, 17);
        textRenderer.drawString(g, "VERSION!", cx, y0 + lineH, 17);
    }

    /**
     * Picks one screen by priority: the Specification message, the splash, error text, then the
     * wait, loading, menu or race view. Debug stats and paint time are recorded only on that last
     * path.
     */
    public final void paint(Graphics g) {
        if (restartFlag) {
            drawCounterBox(g);
            return;
        }
        if (splashImage != null || fadeImage != null || bannerImage != null || fadeActive) {
            drawSplash(g);
            return;
        }
        if (errorMode) {
            try {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(16777215);
                for (int line = 0; line < textLineCount; line++) {
                    try {
                        g.drawString(textLines[line], 0, line * g.getFont().getHeight(), 16 | 4);
                    } catch (Exception exception) {
                    }
                }
            } catch (Exception exception) {
            }
            return;
        }
        try {
            long startTime = System.currentTimeMillis();
            if (waitScreen) {
                drawWaitScreen(g);
            } else if (loadingScreen) {
                drawLoadingScreen(g);
            } else {
                g.setClip(0, 0, getWidth(), getHeight());
                if (showMenu) {
                    menuScreen.paint(g);
                } else if (inGameView) {
                    paintGame(g);
                }
            }
            drawDebugStats(g);
            lastTimeMs = System.currentTimeMillis() - startTime;
        } catch (Exception exception) {
        }
    }

    /**
     * Paints one frame of the wait screen; it does nothing before the menu exists, since
     * drawWaitScreen reads the menu's font and strings.
     */
    private static void showWaitScreen() {
        if (menuScreen == null)
            return;
        waitScreen = true;
        instance.renderFrameAndWait();
        waitScreen = false;
    }

    /**
     * Draws the shadow for cars within about 14.1 units of the player (squared distance under 200)
     * when shadows are on, at ground height. It also draws tire marks for the player's car only.
     */
    private void drawCarShadow(Car car_2_, float[] fs) {
        if (car_2_ == playerCar && cameraMode == 0)
            return;
        float f = car_2_.worldX - playerCar.worldX;
        float f_4_ = car_2_.worldZ - playerCar.worldZ;
        if (showShadows && f * f + f_4_ * f_4_ < 200.0F) {
            fs[7] = car_2_.groundLevel * 0.00024414062F;
            scratchMatrix.setIdentity();
            scratchMatrix.load(fs);
            shadowModel.render(scratchMatrix);
        }
        if (car_2_ == playerCar)
            drawTireMarks(car_2_);
    }

    /**
     * Returns to menu state 1 with the race view flagged underneath.
     */
    public static void resumeFromMenu() {
        menuScreen.enterState(1);
        menuMode = true;
        inGameView = true;
        showMenu = true;
        loadingScreen = false;
    }

    /**
     * Splash drawing. With only the first logo loaded it is centred alone. Otherwise blinking text
     * shows on 5 of every 9 frames, the banner is uncovered from the right as bannerX grows, then
     * the fade image slides left by fadeX.
     */
    private final void drawSplash(Graphics graphics) {
        try {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            if (splashImage != null && fadeImage == null
                    && bannerImage == null) {
                try {
                    int i_1_ = screenWidth - splashImage.getWidth() >> 1;
                    int i_2_ = screenHeight - splashImage.getHeight() >> 1;
                    graphics.drawImage(splashImage, i_1_, i_2_,
							16 | 4);
                    return;
                } catch (Exception exception) {
                    return;
                }
            }
            if (fadeImage == null || bannerImage == null || fadeActive) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                blinkTick++;
                if (blinkTick > 4)
                    textRenderer.drawString(graphics, menuStrings[20][8],
							screenWidth >> 1, screenHeight >> 1, 1 | 16);
                if (blinkTick > 8)
                    blinkTick = 0;
            }
            try {
                graphics.drawImage(splashImage, screenWidth >> 1,
						screenHeight >> 1, 2 | 1);
            } catch (Exception exception) {
            }
            try {
                graphics.setClip(screenWidth - bannerX, screenHeight
						- bannerImage.getHeight(),
						bannerImage.getWidth(),
						bannerImage.getHeight());
                graphics.drawImage(bannerImage, 0,
						screenHeight - bannerImage.getHeight(),
						16 | 4);
            } catch (Exception exception) {
            }
            try {
                graphics.setClip(0, screenHeight - (bannerImage.getHeight() >> 1) - (fadeImage.getHeight() >> 1),
						screenWidth, fadeImage.getHeight());
                graphics.drawImage(fadeImage,
						-fadeImage.getWidth() + ((screenWidth - fadeImage.getWidth() >> 1)
								+ fadeImage.getWidth() - fadeX),
						screenHeight - (bannerImage.getHeight() >> 1) - (fadeImage.getHeight() >> 1),
						16 | 4);
            } catch (Exception exception) {
            }
        } catch (Exception exception) {
        }
        try {
            // Step per frame: for example, a 240-pixel screen gives (15*3>>1)*3 = 66 pixels.
            int i = ((screenWidth >> 4) * 3 >> 1)
					* 3;
            if (bannerX == bannerImage.getWidth()) {
                this.fadeOffset = fadeX;
                fadeX -= i;
                // Once fadeX has moved a full step past zero while still decreasing, it snaps to
                // 0, which handleInput treats as the end of the splash.
                if (fadeX <= -i && this.fadeOffset > fadeX)
                    fadeX = 0;
            }
            bannerX += i;
            if (bannerX >= bannerImage.getWidth())
                bannerX = bannerImage.getWidth();
        } catch (Exception exception) {
        }
    }

    /**
     * Each zoomLevel removes one eighth of the screen from the 3D view in each dimension; for
     * example, level 1 on 240 pixels leaves 210.
     */
    private final void updateViewport() {
        viewWidth = getWidth() - (getWidth() >> 3) * zoomLevel;
        viewHeight = getHeight() - (getHeight() >> 3) * zoomLevel;
        Renderer3D.setViewport(viewWidth, viewHeight);
        Renderer3D.setPerspective(0.3926991F, 10.0F, 100.0F);
    }

    /**
     * Applies config to rendering: negative zoom is clamped, detail 0 sets lowDetail, and the
     * viewport and renderer quality are updated.
     */
    public final void setupViewport() {
        if (zoomLevel < 0)
            zoomLevel = 0;
        lowDetail = false;
        if (detailLevel == 0)
            lowDetail = true;
        updateViewport();
        Renderer3D.setQuality(detailLevel);
    }

    /**
     * Game thread body: one-time loading, then the Specification check, then the main loop until
     * sceneReady is false, then shutdown with a config save and midlet exit.
     */
    public final void run() {
        ResourceUtil.open();
        MathUtil.init();
        loadConfig("RACING3D_CFG");
        loadTracks();
        loaded = false;
        textRenderer = BitmapFont.getInstance();
        menuStrings = ResourceUtil.loadStrings("menu");
        if (!errorMode) {
            loadSplash();
            loadSplashImages();
        } else {
            splashReady = true;
        }
        String string = null;
        try {
            string = NET_Lizard.midlet.getAppProperty("Specification");
        } catch (Exception exception) {
        }
        String spec = trimSpaces(string);
        try {
            // Only a property equal to "MIDP-2.0" after trimming passes. Anything else, or an
            // exception, shows the message box, waits for a key press and exits.
            if (spec == null || spec.length() < 1
                    || spec.charAt(0) != 'M' && spec.charAt(0) != 'm'
                    || !equalStrings(spec, "MIDP-2.0")) {
                restartFlag = true;
                repaint();
                serviceRepaints();
                keyCode = 0;
                while (keyCode == 0) {
                    try {
                        Thread.sleep(33L);
                    } catch (Exception exception) {
                    }
                }
                NET_Lizard.exit();
                return;
            }
        } catch (Exception exception) {
            NET_Lizard.exit();
            return;
        }
        running = true;
        while (sceneReady) {
            try {
                Thread.sleep(7L);
            } catch (Exception exception) {
            }
            startMs = System.currentTimeMillis();
            // Race setup waits until the splash has finished.
            if (!loaded && splashReady) {
                initRace();
                loaded = true;
            }
            if (running) {
                // Handles input only when a key is held and flagged; clearing keyDown makes '*',
                // '#' and '0' act once per press.
                if (keyCode != 0 && (keyDown || keyPressed)) {
                    handleInputFrame();
                    keyDown = false;
                }
                // A released key, or a switch to a different key, clears the per-press latches so
                // the next press acts again.
                if (keyCode == 0 || prevKey != 0 && prevKey != keyCode) {
                    resetKeys();
                    holdTimer = 0;
                }
                if (loaded) {
                    if (menuMode) {
                        menuScreen.update();
                    }
                    if (raceActive) {
                        cameraLerp = dt;
                        updateFrame(dt);
                    } else {
                        cameraLerp = 0.0F;
                    }
                    if (renderMenuBg)
                        wheelAngle += 45.0F * dt;
                    if (startSeqActive)
                        updateStartSeq();
                    if (menuTimer > 0)
                        menuTimer = (int) (menuTimer - frameTimeMs);
                    if (notifyTimer > 0)
                        notifyTimer = (int) (notifyTimer - frameTimeMs);
                    if (holdTimer > 0)
                        holdTimer = (int) (holdTimer - frameTimeMs);
                }
                renderFrameAndWait();
            }
            frameTimeMs = System.currentTimeMillis() - startMs;
            // dt is measured after the sleep and paint, so it covers the whole iteration including
            // the 77 ms pacing.
            dt = frameTimeMs * 0.001F;
        }
        saveConfig("RACING3D_CFG");
        stopAll();
        stopSound();
        ResourceUtil.close();
        ImageLoader.clearCache();
        MathUtil.shutdown();
        NET_Lizard.exit();
    }

    /**
     * Places the camera for car and mode i. Mode 0 without a spin rides on the car via its matrix.
     * Other modes chase a point 5 units behind the car, easing distance and height and pulling in
     * when track geometry blocks the view. fs must already hold this frame's car matrix.
     */
    private void updateCamera(Car car_7_, int i, float[] fs) {
        // Heading in radians from 12-bit fixed point; during a spin, spinAngle rotates the chase
        // point around the car.
        float f = car_7_.angle * 0.00024414062F;
        if (cameraSpin) {
            if (spinDirection == 0)
                f += spinAngle + steerOffset;
            else
                f -= spinAngle + steerOffset;
        }
        float cosA = (float) Math.cos(f);
        float sinA = (float) Math.sin(f);
        float f_10_ = -5.0F;
        if (i <= 0 && !cameraSpin) {
            setCameraBehind(car_7_, fs);
        } else {
            float f_11_ = 3.0F;
            float f_12_ = 1.5F;
            if (i == 2) {
                f_11_ = 2.25F;
                f_12_ = 1.4F;
            }
            // Fraction of the gap to the chase point covered per frame: 0.33 normally, 0.5 in a
            // spin, 0.25 after a long skid while trailing. After the finish it becomes dt times 1
            // with a 2.5 times longer, 7-unit-high view.
            float f_13_ = 0.33F;
            if (cameraSpin)
                f_13_ = 0.5F;
            else if (car_7_ == playerCar) {
                if (raceState == 0) {
                    if (car_7_.trailing
                            && car_7_.skidTimer > 2048) {
                        f_13_ = 0.25F;
                        // While skidding, the follow distance grows with speed, up to 1.5 times at
                        // the speed limit.
                        f_11_ *= (float) car_7_.forwardSpeed
                                / car_7_.speedLimit * 0.5F + 1.0F;
                    } else if (car_7_.brake > 0.0F)
                        f_11_ *= 0.75F;
                } else if (raceState == 2) {
                    f_13_ = 0.0F;
                    f_11_ *= 2.5F;
                    f_12_ = 7.0F;
                }
            }
            if (raceState == 2)
                f_13_ = 1.0F * dt;
            tmpX = f_10_ * sinA + car_7_.worldX;
            tmpY = car_7_.worldY;
            tmpZ = f_10_ * cosA + car_7_.worldZ;
            camVelX = (tmpX - camX) * f_13_;
            camVelY = (tmpY - camY) * f_13_;
            camVelZ = (tmpZ - camZ) * f_13_;
            followDistance += (f_11_ - followDistance) * 1.0F
					* dt;
            cameraHeight += (f_12_ - cameraHeight) * 1.0F
					* dt;
            // Spin progress (about 1.75 rad/s) advances only once the camera has nearly caught up
            // with its target, when the squared step is below 8.
            if ((cameraSpin || raceState == 2)
                    && camVelX * camVelX + camVelZ * camVelZ < 8.0F) {
                spinAngle += 0.1745F * 10.0F * dt;
            }
            updateFollowCamera(car_7_, i);
        }
        if (i > 0 || cameraSpin) {
            viewDirX = lookAtX - camX;
            viewDirZ = lookAtZ - camZ;
            float f_17_ = MathUtil.invSqrt(viewDirX * viewDirX
					+ viewDirZ * viewDirZ);
            viewDirX *= f_17_;
            viewDirZ *= f_17_;
            int[] is = car_7_.wheelSegment;
            // Searches collision near the car's average wheel segment, from 4 segments back over 8
            // segments.
            int i_20_ = is[0] + is[1] + is[2] + is[3] >> 2;
            float f_21_;
            // pull the camera in front of track geometry between it and the car
            if (trackData.checkCollision(-(int) (viewDirX * 4096.0F),
					-(int) (viewDirZ * 4096.0F),
					car_7_.posX, car_7_.posZ, i_20_ - 4, 8)
                    && (f_21_ = trackData.hitDistance * 0.00024414062F) < followDistance + 1.0F) {
                // If a hit is closer than followDistance+1, the camera moves forward by the
                // difference. For example, distance 3 and a hit at 2.5 move it 1.5 units toward
                // the car.
                camX += viewDirX * (followDistance - f_21_ + 1.0F);
                camZ += viewDirZ * (followDistance - f_21_ + 1.0F);
            }
        }
    }

    /**
     * Camera mode 0: sits one forward unit (matrix column 2) ahead of the car origin and one unit
     * up, looking along the same column.
     */
    private void setCameraBehind(Car car_7_, float[] fs) {
        viewDirX = fs[2];
        viewDirZ = fs[10];
        camX = car_7_.worldX + viewDirX;
        camY = car_7_.worldY + 1.0F;
        camZ = car_7_.worldZ + viewDirZ;
        lookAtX = camX + fs[2];
        lookAtY = camY + fs[6];
        lookAtZ = camZ + fs[10];
    }

    /**
     * Applies this frame's step, then projects the camera back onto a circle of radius
     * followDistance around the car in XZ at cameraHeight above it. It looks at the car one unit
     * up, or half a unit in mode 2.
     */
    private void updateFollowCamera(Car car_7_, int i) {
        camX += camVelX;
        camY += camVelY;
        camZ += camVelZ;
        tmpX = car_7_.worldX;
        tmpY = car_7_.worldY;
        tmpZ = car_7_.worldZ;
        camVelX = camX - tmpX;
        camVelZ = camZ - tmpZ;
        float f = camVelX * camVelX + camVelZ * camVelZ;
        float f_12_ = MathUtil.invSqrt(f) * followDistance;
        camVelX *= f_12_;
        camVelZ *= f_12_;
        camX = tmpX + camVelX;
        camY = car_7_.worldY + cameraHeight;
        camZ = tmpZ + camVelZ;
        float f_13_ = 1.0F;
        if (i == 2)
            f_13_ = 0.5F;
        lookAtX = car_7_.worldX;
        lookAtY = car_7_.worldY + f_13_;
        lookAtZ = car_7_.worldZ;
    }

    /**
     * Copies a car's row of carParams into its physics fields. Parameters 2 and 3 are halved into
     * half-width and half-length, and parameter 10 is converted from 12-bit fixed point to a float
     * light height. applyParams runs last.
     */
    private void loadCarParams(Car car) {
        int base = car.model * carParamCount;
        car.throttleCap = carParams[base];
        car.mass = carParams[base + 1];
        car.halfWidth = carParams[base + 2] >> 1;
        car.halfLength = carParams[base + 3] >> 1;
        car.lateralLimit = carParams[base + 4];
        car.damping = carParams[base + 5];
        car.springRate = carParams[base + 6];
        car.springDamping = carParams[base + 7];
        car.lightWidthFactor = carParams[base + 8];
        car.lightLengthFactor = carParams[base + 9];
        car.lightHeight = carParams[base + 10] * 0.00024414062F;
        car.speedLimit = carParams[base + 11];
        car.handling = carParams[base + 12];
        car.applyParams();
    }

    /**
     * Moves the camera only while racing or after the finish, then sets the culling target 75
     * units ahead and the view transform.
     */
    private void updateStartSeqCamera() {
        if (raceState == 0 || raceState == 2)
            updateCamera(playerCar, cameraMode, cameraMatrix);
        lookAhead = 75.0F;
        targetX = camX + viewDirX * lookAhead;
        targetZ = camZ + viewDirZ * lookAhead;
        Renderer3D.lookAt(camX, camY, camZ, lookAtX, lookAtY,
				lookAtZ, 0.0F, 1.0F, 0.0F);
    }

    /**
     * Resumes the loop after hideNotify; a paused race stays in its menu until the player resumes.
     */
    public final void showNotify() {
        try {
            super.showNotify();
            running = true;
        } catch (Exception exception) {
        }
    }

    /**
     * Adds a puff with 0.19 s of life, size 0.3, texture 0 and tint group i; it is dropped when
     * all 128 slots are used.
     */
    final void spawnSmoke(float x, float y, float z, int i) {
        if (smokeCount >= smokeMax)
            return;
        int i_16_ = smokeCount * 5;
        float[] fs = smokeData;
        int[] ints = smokeType;
        fs[i_16_] = x;
        fs[i_16_ + 1] = y;
        fs[i_16_ + 2] = z;
        fs[i_16_ + 3] = 0.19F;
        fs[i_16_ + 4] = 0.3F;
        ints[smokeCount * 2] = 0;
        ints[smokeCount * 2 + 1] = i;
        smokeCount++;
    }

    private void drawSmoke() {
        float[] fs = smokeData;
        int[] ints = smokeType;
        for (int i = 0; i < smokeCount; i++) {
            int i_2_ = i * 5;
            Renderer3D.drawSprite3D(fs[i_2_], fs[i_2_ + 1],
					fs[i_2_ + 2], fs[i_2_ + 4],
					smokeTextureIds[ints[i * 2]]);
        }
    }

    /**
     * Ages puffs by dt. Expired puffs are removed by shifting later ones down, keeping order, and
     * i-- rechecks the slot. Live puffs either drift by their tint velocity or rise 2 units/s and
     * switch texture as they age; both grow 1.5 units/s.
     */
    private void updateSmoke(float dt) {
        float[] fs = smokeData;
        float[] fs_3_ = smokeTint;
        int[] ints = smokeType;
        for (int i = 0; i < smokeCount; i++) {
            int i_4_ = i * 5;
            if (fs[i_4_ + 3] < 0.0F) {
                for (int i_5_ = i; i_5_ < smokeCount - 1; i_5_++) {
                    int i_6_ = i_5_ * 5;
                    int i_7_ = (i_5_ + 1) * 5;
                    fs[i_6_] = fs[i_7_];
                    fs[i_6_ + 1] = fs[i_7_ + 1];
                    fs[i_6_ + 2] = fs[i_7_ + 2];
                    fs[i_6_ + 3] = fs[i_7_ + 3];
                    fs[i_6_ + 4] = fs[i_7_ + 4];
                    ints[i_5_ * 2] = ints[(i_5_ + 1) * 2];
                    ints[i_5_ * 2 + 1] = ints[(i_5_ + 1) * 2 + 1];
                }
                smokeCount--;
                i--;
            } else {
                if (smokeFade) {
                    int i_6_ = ints[i * 2 + 1] * 3;
                    fs[i_4_] += fs_3_[i_6_] * dt;
                    fs[i_4_ + 1] += fs_3_[i_6_ + 1] * dt;
                    fs[i_4_ + 2] += fs_3_[i_6_ + 2] * dt;
                    fs[i_4_ + 4] += 1.5F * dt;
                } else {
                    // A new puff (life 0.19) switches to texture 1 on its first update and back to
                    // 0 once life drops below 0.1.
                    if (fs[i_4_ + 3] < 0.3F)
                        ints[i * 2] = 1;
                    if (fs[i_4_ + 3] < 0.1F)
                        ints[i * 2] = 0;
                    fs[i_4_ + 1] += 2.0F * dt;
                    fs[i_4_ + 4] += 1.5F * dt;
                }
                fs[i_4_ + 3] -= dt;
            }
        }
    }

    // Bubble sort by lap, crossings of waypoint 0, track index and distance; by model index on init.
    private void sortRacers(boolean init) {
        Car[] cars = racersByRank;
        boolean bool_15_ = false;
        boolean bool_18_;
        do {
            bool_18_ = false;
            for (int i = 0; i < playerCount - 1; i++) {
                Car car = cars[i];
                Car car_21_ = cars[i + 1];
                if (!init) {
                    if (car_21_.lap < car.lap) {
                        bool_15_ = true;
                    } else if (car_21_.lap == car.lap) {
                        if (car_21_.zeroCrossings < car.zeroCrossings)
                            bool_15_ = true;
                        else if (car_21_.zeroCrossings == car.zeroCrossings) {
                            if (car_21_.trackIndex < car.trackIndex)
                                bool_15_ = true;
                            else if (car_21_.trackIndex == car.trackIndex
                                    && car_21_.distToTarget > car.distToTarget)
                                bool_15_ = true;
                        }
                    }
                } else if (car_21_.model < car.model)
                    bool_15_ = true;
                if (bool_15_) {
                    Car car_22_ = cars[i];
                    cars[i] = cars[i + 1];
                    cars[i + 1] = car_22_;
                    bool_18_ = true;
                    bool_15_ = false;
                }
            }
        } while (bool_18_);
        // The last array slot gets playerRank 0; for example, with four cars indices 3..0 get
        // ranks 0..3.
        for (int i = playerCount - 1; i >= 0; i--)
            cars[i].playerRank = playerCount - i - 1;
    }

    /**
     * Splits track meshes in two passes, counting then filling: alpha-blended meshes are sorted
     * later, depth-writing meshes are solid, the rest draw first as underlay.
     */
    private void classifyTrackObjects() {
        solidCount = 0;
        underlayCount = 0;
        blendedCount = 0;
        for (int i = 0; i < trackMeshes.length; i++) {
            Appearance appearance = trackMeshes[i].appearance;
            if (appearance.getCompositingMode().getBlending() == CompositingMode.ALPHA)
                blendedCount++;
            else if (appearance.getCompositingMode().isDepthWriteEnabled())
                solidCount++;
            else
                underlayCount++;
        }
        solidMeshes = new OverlayMesh[solidCount];
        underlayMeshes = new OverlayMesh[underlayCount];
        blendedMeshes = new OverlayMesh[blendedCount];
        sortedMeshes = new OverlayMesh[trackMeshes.length];
        sortKeys = new int[trackMeshes.length];
        int i_3_ = 0;
        int i_4_ = 0;
        int i_5_ = 0;
        for (int i = 0; i < trackMeshes.length; i++) {
            Appearance appearance = trackMeshes[i].appearance;
            if (appearance.getCompositingMode().getBlending() == CompositingMode.ALPHA)
                blendedMeshes[i_5_++] = trackMeshes[i];
            else if (appearance.getCompositingMode().isDepthWriteEnabled())
                solidMeshes[i_3_++] = trackMeshes[i];
            else
                underlayMeshes[i_4_++] = trackMeshes[i];
        }
    }

    /**
     * With music on, lazily creates the player behind a one-frame wait screen, then plays the
     * given number.
     */
    private static void playSound(int trackNo) {
        if (!musicOn)
            return;
        if (MusicPlayer.instance == null) {
            showWaitScreen();
            MusicPlayer.init(instance);
        }
        MusicPlayer.play(trackNo);
    }

    /**
     * Records the number as MusicPlayer's loop track before playing it.
     */
    public static final void playTrack(int trackNo) {
        MusicPlayer.loopTrack = trackNo;
        playSound(trackNo);
    }

    private static void stopSound() {
        MusicPlayer.release();
    }

    public static void stopAll() {
        MusicPlayer.stopAll();
    }

    // Every other call adds a spark.
    final void spawnSpark(float x, float y, float z) {
        if (sparkCount >= sparkMax)
            return;
        sparkToggle = !sparkToggle;
        if (sparkToggle)
            return;
        int i = sparkCount * 4;
        float[] fs = sparkData;
        int[] ints = sparkType;
        fs[i] = x;
        fs[i + 1] = y;
        fs[i + 2] = z;
        fs[i + 3] = 0.2F;
        ints[sparkCount] = 0;
        sparkCount++;
    }

    private void drawSparks() {
        float[] fs = sparkData;
        int[] ints = sparkType;
        for (int i = 0; i < sparkCount; i++) {
            int i_1_ = i * 4;
            Renderer3D.drawSprite3D(fs[i_1_], fs[i_1_ + 1],
					fs[i_1_ + 2], 1.0F,
					sparkTextureIds[ints[i]]);
        }
    }

    /**
     * Life is reduced before the check here, unlike smoke. Expired sparks are removed by shifting,
     * live ones fall 2 units/s and switch to texture 1 below 0.1 s of life.
     */
    private void updateSparks(float dt) {
        float[] fs = sparkData;
        int[] ints = sparkType;
        for (int i_6_ = 0; i_6_ < sparkCount; i_6_++) {
            int i_7_ = i_6_ * 4;
            fs[i_7_ + 3] -= dt;
            if (fs[i_7_ + 3] < 0.0F) {
                for (int i_8_ = i_6_; i_8_ < sparkCount - 1; i_8_++) {
                    int i_9_ = i_8_ * 4;
                    int i_10_ = (i_8_ + 1) * 4;
                    fs[i_9_] = fs[i_10_];
                    fs[i_9_ + 1] = fs[i_10_ + 1];
                    fs[i_9_ + 2] = fs[i_10_ + 2];
                    fs[i_9_ + 3] = fs[i_10_ + 3];
                    ints[i_8_] = ints[i_8_ + 1];
                }
                sparkCount--;
                i_6_--;
            } else {
                if (fs[i_7_ + 3] < 0.1F)
                    ints[i_6_] = 1;
                fs[i_7_ + 1] -= 2.0F * dt;
            }
        }
    }

    /**
     * Drops the current race: it stops music, releases track meshes and collision data, nulls
     * racers and particle pools, and frees renderer state. It then collects garbage and waits 500
     * ms. Race drawing and updates need isRunning, which stays false until startRace finishes.
     */
    final void releaseResources() {
        stopAll();
        isRunning = false;
        solidMeshes = null;
        underlayMeshes = null;
        blendedMeshes = null;
        sortedMeshes = null;
        sortKeys = null;
        if (trackData != null)
            trackData.release();
        trackData = null;
        playerCar = null;
        matrixStack = null;
        if (trackMeshes != null) {
            for (int i = 0; i < trackMeshes.length; i++) {
                trackMeshes[i].release();
                trackMeshes[i] = null;
            }
        }
        trackMeshes = null;
        racers = null;
        racersByRank = null;
        aiControllers = null;
        if (racerMatrices != null) {
            for (int i = 0; i < racerMatrices.length; i++)
                racerMatrices[i] = null;
        }
        racerMatrices = null;
        cameraMatrix = null;
        smokeData = null;
        smokeType = null;
        sparkData = null;
        sparkType = null;
        Renderer3D.releaseAll();
        System.gc();
        try {
            Thread.sleep(500L);
        } catch (Exception exception) {
        }
    }

    /**
     * Every car updates; in raceState 0 or 2 the AI drives the others (and the player's car when
     * spectating) before each tick. Ranks are then re-sorted and every ordered pair is tested for
     * collision, so each pair is tested twice. The step is doubled into 12-bit fixed point: 1/24 s
     * gives 341.
     */
    private void updateCars(float step) {
        float f2 = step * 2.0F;
        int i1 = (int) (f2 * 4096.0F);
        Car[] cars = this.racers;
        for (int i = 0; i < playerCount; i++)
            cars[i].update(i1);
        if (raceState == 0 || raceState == 2) {
            for (int i = 0; i < playerCount; i++) {
                if (i == playerIndex && spectating || i != playerIndex)
                    aiControllers[i].update(i1);
                cars[i].tick(i1);
            }
        }
        sortRacers(false);
        Car[] ranked = this.racersByRank;
        for (int i = 0; i < playerCount; i++) {
            Car car = ranked[i];
            for (int j = 0; j < playerCount; j++) {
                if (i != j)
                    car.collideWith(this.racersByRank[j]);
            }
        }
    }

    /**
     * Slides result rows in one at a time, one slotStep every 78 ms; when all have arrived,
     * startSeqIndex becomes -1 and only the turntable keeps turning.
     */
    private void updateStartSeq() {
        if (startSeqIndex < 0) {
            wheelAngle += 45.0F * dt;
            return;
        }
        if (startDelay > 0) {
            startDelay = (int) (startDelay - frameTimeMs);
            return;
        }
        if (startDelay <= 0) {
            rowOffsets[startSeqIndex] -= slotStep;
            startDelay = 78;
            if (rowOffsets[startSeqIndex] < 0) {
                rowOffsets[startSeqIndex] = 0;
                startSeqIndex++;
                if (startSeqIndex >= playerCount)
                    startSeqIndex = -1;
            }
        }
    }

    /**
     * Advances one race frame with the fixed timeStep, not the measured step. During the intro
     * spin the step is 0, so cars stay still. After the finish, step, dt and camera easing are
     * halved and the player's car drives itself. Nitro lasts 2 s of measured time.
     */
    private void updateFrame(float step) {
        if (!isRunning)
            return;
        updateTimeMs = System.currentTimeMillis();
        float f = timeStep;
        // Nitro HUD blink toggles at most once per 78 ms.
        if (animTick >= 78) {
            animTick = 0;
            if (nitroActive)
                flickerOn = !flickerOn;
        }
        animTick = (int) (animTick + frameTimeMs);
        // Runs before the simulation so a finished race whose car has nearly stopped returns to
        // the menu this frame.
        checkRaceEnd();
        if (cameraSpin && raceState == 0) {
            if (spinAngle > 6.2831855F) {
                cameraMode = savedCameraMode;
                cameraSpin = false;
                spinAngle = 0.0F;
            } else {
                f = 0.0F;
            }
        }
        if (raceState == 0 || raceState == 2) {
            if (raceState == 2) {
                float f_3_ = 0.5F;
                f *= f_3_;
                dt *= f_3_;
                cameraLerp *= f_3_;
                playerCar.autoDrive();
            }
            updateSparks(f);
            updateSmoke(f);
            updateCars(f);
            if (nitroActive) {
                nitroTimer += step;
                if (nitroTimer > 2.0F) {
                    nitroActive = false;
                    nitroTimer = 0.0F;
                    playerCar.forceSkid = false;
                } else {
                    // Nitro push along the car's direction, scaled by yawInertia in 12-bit fixed
                    // point, added every frame for the 2 s.
                    playerCar.pushX += (playerCar.dirX * (long) playerCar.yawInertia >> 12) * 20;
                    playerCar.pushZ += (playerCar.dirZ * (long) playerCar.yawInertia >> 12) * 20;
                    playerCar.forceSkid = true;
                }
            }
            if (raceState != 2 && !cameraSpin && !spectating)
                updateCarInput(playerCar);
            // Smoke appears while nitro is active at low speed, or after the finish; faster than
            // 4.0 units, two emitters are used.
            if (nitroActive && Math.abs(playerCar.forwardSpeed) < 32768L
                    || raceState == 2) {
                if (playerCar.forwardSpeed > 16384L) {
                    for (int i = 0; i < 2; i++)
                        playerCar.emitSmoke(2048 * i);
                } else
                    playerCar.emitSmoke(0);
            }
            if (!cameraSpin) {
                if (!isDemo)
                    checkStartFinish();
                updateHints();
            }
        }
        updateTimeMs = System.currentTimeMillis() - updateTimeMs;
    }

    /**
     * Gear is kept to 0 or 1: '2' selects 1 and '8' selects 0.
     */
    private void shiftGear(int key) {
        switch (key) {
            case 50:
                playerCar.gear++;
                if (playerCar.gear > 0)
                    playerCar.gear = 1;
                return;
            case 56:
                playerCar.gear--;
                if (playerCar.gear < 0)
                    playerCar.gear = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Turns held keys into the player car's throttle, brake and steer. Throttle applies in gear 1
     * with auto-accelerate, with '2' held, or during nitro. Holding '8' brakes. Otherwise the car
     * coasts with its velocity scaled by 4000/4096 (about 2.3% less) each frame.
     */
    private void updateCarInput(Car car_9_) {
        car_9_.brake = 0;
        car_9_.throttle = 0;
        if (playerCar.gear > 0 && autoAccelerate || keysDown[15] || nitroActive) {
            car_9_.throttle = car_9_.throttleCap;
        } else if (!keysDown[21]
                && (keyCode != 56 || playerCar.gear != 0 || !autoAccelerate)) {
            car_9_.velX *= 4000L;
            car_9_.velX >>= 12;
            car_9_.velZ *= 4000L;
            car_9_.velZ >>= 12;
        } else {
            if (car_9_.forwardSpeed > 0L && playerCar.wheelsOnGround > 2) {
                car_9_.velX *= 4014L;
                car_9_.velX >>= 12;
                car_9_.velZ *= 4014L;
                car_9_.velZ >>= 12;
            }
            car_9_.throttle = 0;
            // Brake force of 100.0 in 12-bit fixed point; if the car moves forward with more than
            // two wheels down, velocity also drops by 4014/4096.
            car_9_.brake = 409600;
        }
        // Throttle is capped at 75.0 in 12-bit fixed point.
        if (car_9_.throttle > 307200)
            car_9_.throttle = 307200;
        // steering keys swap when rolling backwards
        int i = 54;
        int i_10_ = 52;
        int i_11_ = (int) ((car_9_.dirX * car_9_.velX >> 12) + (car_9_.dirZ * car_9_.velZ >> 12));
        // Forward speed is the dot product of direction and velocity; below -16 the car is rolling
        // backward.
        if (i_11_ < -16) {
            i = 52;
            i_10_ = 54;
        }
        // Switching from one steer direction to the other passes through 0 for one frame first.
        if (keysDown[i_10_ - 35]) {
            if (this.steerDir == 0)
                this.steerDir = 1;
            else if (this.steerDir < 0)
                this.steerDir = 0;
        } else if (keysDown[i - 35]) {
            if (this.steerDir == 0)
                this.steerDir = -1;
            else if (this.steerDir > 0)
                this.steerDir = 0;
        } else
            this.steerDir = 0;
        // Full lock is 2457 in 12-bit fixed point (about 0.6) either way.
        car_9_.steer = this.steerDir * 2457;
    }

    /**
     * Accumulates lap time and hands out finishing places in order as cars complete lapCount laps.
     * When the player's car has a place, the race enters state 2.
     */
    private void checkStartFinish() {
        lapTimer = (int) (lapTimer + frameTimeMs);
        for (int i = 0; i < playerCount; i++) {
            if (racers[i].finishPlace < 0
                    && racers[i].lap >= lapCount)
                racers[i].finishPlace = finishCounter++;
        }
        if (raceState == 0 && playerCar.finishPlace >= 0) {
            raceState = 2;
            finishOrder = ResourceUtil.randomInt(3) - 1;
        }
    }

    /**
     * Once finished and the car has slowed below 128 (1/32 unit), adds (playerCount - place - 1) *
     * 10 to the score (30 for a win among four). It then saves config, waits 500 ms and shows menu
     * state 2.
     */
    private void checkRaceEnd() {
        if (raceState == 2 && playerCar.forwardSpeed < 128L) {
            if (playerCar.finishPlace < playerCount)
                totalScore += (playerCount - playerCar.finishPlace - 1) * 10;
            saveConfig("RACING3D_CFG");
            try {
                Thread.sleep(500L);
            } catch (Exception exception) {
            }
            menuScreen.enterState(2);
            menuMode = true;
            inGameView = false;
            showMenu = true;
            loadingScreen = false;
            raceActive = false;
        }
    }

    /**
     * In trial mode, unless checkDisabled is set, asks MusicPlayer to vibrate; any failure is
     * ignored.
     */
    static void checkLicenseStatic() {
        if (trialMode && !checkDisabled) {
            try {
                MusicPlayer.vibrateDefault();
            } catch (Exception exception) {
            }
        }
    }
}
