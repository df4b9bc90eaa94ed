/*
 * Runs one play session of a ball-matching game on a J2ME canvas, with a per-frame update() state
 * machine and a paint() that draws whatever the current state needs around a 3D scene. loadLevel
 * copies one row of GameData.levelParams into the tuning fields and sets state 103. The next
 * update resets the level and passes through the intro states 100–102 into play state 104, where
 * timers, ball spawning, aiming, board scrolling and bomb refills run. winLevel leads through the
 * result states 80–89 to 90, which saves progress with RecordStorage and hands control back to
 * MainScreen; loseLevel leads through 106–108 to a retry or to 90. The camera, board, ball pool,
 * ballSystem and images used by paint are created by numbered loadAssets steps, so those steps
 * must have run before a level is painted.
 */
package demo;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.BitmapText;
import unnamed.Cursor;
import unnamed.GroundSprite;
import unnamed.ImageCallback;
import unnamed.Input;
import unnamed.MainScreen;
import unnamed.Matrix4;
import unnamed.ParticleFactory;
import unnamed.Particle;
import unnamed.RenderState;
import unnamed.Renderer3D;
import unnamed.ResourceHelper;
import unnamed.SceneNode;
import unnamed.TextLoader;
import unnamed.Vector3;
import unnamed.Viewport;

public final class GameScreen {
    /**
     * Four key sequences matched by Input.pressedSequence in update; they differ only in the third
     * entry. They unlock every level, win at once, queue reward 2 and toggle debug mode; the last
     * three are checked only during play.
     */
    private final int[] keysUnlockAll = { 16384, 32768, 32, 32768 };
    private final int[] keysWin = { 16384, 32768, 1, 32768 };
    private final int[] keysAddTitle = { 16384, 32768, 128, 32768 };
    private final int[] keysDebug = { 16384, 32768, 16, 32768 };
    /**
     * commonRes is built from resRoot during static initialisation, so assigning resRoot later
     * does not change commonRes.
     */
    public static String resRoot = "/res";
    public static String commonRes = resRoot + "/common";
    /**
     * setViewport sets both to 0; paint and drawHud use them as the clip origin.
     */
    private static int viewX, viewY;
    public static int screenWidth, screenHeight;
    private static int centerX;
    /**
     * Current screen state code that selects the branch in both update and paint; pause copies it
     * into savedState, and state 108 jumps to nextState.
     */
    private byte state;
    private byte savedState;
    private byte nextState;
    public static final ResourceHelper helper = new ResourceHelper();

    private Font debugFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private Renderer3D renderer = new Renderer3D();
    private Random random = new Random();
    private BallSystem ballSystem;
    private static boolean soundEnabled = false;
    /**
     * Radius handed to every BarMover when it is created or reset: 64 / 100 = 0.64.
     */
    public static float ballRadius = 64 / 100.0f;
    /**
     * Fixed pool of 50 movers. Slot i uses sprite ballModelIds[i] when drawn as a ball, an
     * inactive slot is free for spawnBall, and resetLevel also gives slot 49 to the board through
     * setBackdrop.
     */
    private BarMover[] balls = new BarMover[50];
    private Cursor ballBatch;
    private int[] ballModelIds;
    private Cursor pinBatch;
    private int[] pinIds;
    private ColumnBoard board;
    public static float coreRadius = 1.0f;
    private SceneNode camera;
    /**
     * Eye position, rewritten by updateAim every play frame; the look-at target is the origin, +Z
     * is up, and board.update also reads this eye position.
     */
    private float[] cameraPos = { 0.0f, -16.73f, 10.0f };
    private float[] cameraTarget = { 0.0f, 0.0f, 0.0f };
    private float[] cameraUp = { 0.0f, 0.0f, 1.0f };
    private Matrix4 rotation = new Matrix4();
    /**
     * The current camera angles chase their targets by a quarter of the remaining gap each
     * updateAim call, so turns are smoothed over several frames.
     */
    private float angleX = 20.0f;
    private float targetAngleX = 20.0f;
    private float angleY = 10.0f;
    private float targetAngleY = 10.0f;
    private Vector3 vector = new Vector3();
    public static float ballScale = 1.0f;
    /**
     * Holds one row of aimPositions scaled by ballScale; aimIndex records which row, and
     * ballSystem.update receives that index each frame.
     */
    private float[] aimVector = { 4.483f, -16.73f, 10.0f };
    float[][] aimPositions = {
        { -4.483f, -16.73f, 10.0f },
        { 4.483f, -16.73f, 10.0f },
        { -3.97f, -18.67f, 21.33f },
        { 3.97f, -18.67f, 21.33f }
    };
    private int aimIndex = 3;
    public RenderState textureA;
    public RenderState textureB;
    private ImageCallback[] groundSprites = new ImageCallback[3];
    private Image[] groundImages = new Image[3];
    private boolean paused = false;
    private boolean shaking;
    /**
     * shakeX/shakeY offset the 3D clip while a bomb shake runs; slideOffset is the pixel shift
     * used to slide the result panels in over two paints.
     */
    private int shakeX, shakeY, shakeStep, slideOffset;
    private Image imageTitleBar, imageUiFrame, imageWantedBall, imageWantedBallLight, imageLevelMode;
    private Image imageTimeFire, imageTimeBar, imageTime0, imageTime0Grey, imageTimeMicro, imageTimeMicroGrey;
    private Image imageScoreBig, imageScoreSmall, imageScore, imageScoreGrey;
    private Image imageBomb, imageBombLight, imageMission, imageNumMission, imageNumBomb;
    private Image imageScoreBar, imageScoreBarLimit, imageScoreLight;
    private Image[] groundUpImages;
    /**
     * Play mode 0, 1 or 2, taken from the level table. Mode 0 is won by collecting 2 × targetBalls
     * wanted particles before time runs out, mode 1 is won by surviving until time runs out and
     * counts score, and in mode 2 the clock counts up and the level ends as a win once a ball
     * cannot be placed.
     */
    private int mode;
    private int targetBalls = 30;
    public float ballSpeed = 3.0f;
    public int ballsToKnock = 3;
    private int ballTypes = 3;
    private float launchInterval = 2.0f;
    public int maxBallsPerAxis = 7;
    private float totalTime = 60.0f;
    private float bombInterval = 10.0f;
    /**
     * One byte per level: loadProgress sets 1 for every level after the first, winLevel sets 2 on
     * the won level and changes neighbouring 1s to 0. checkRewards treats only all-2 as every
     * level won.
     */
    private byte[] levelLock = new byte[GameData.levelParams.length];
    /**
     * Five title flags, 1 while unearned and 0 once awarded; checkRewards pushes newly awarded
     * indices into rewardList so the reward screen can list them.
     */
    private byte[] playerTitle = new byte[5];
    /**
     * Index 0 counts new records set in the challenge map; index 1 counts every challenge-level
     * reset, retries included.
     */
    private int[] challengeTimes = {0, 0};
    private Vector rewardList = new Vector();
    private boolean newRecord = false;
    /**
     * Per-level count of new records, capped at 3 by winLevel; reaching 3 earns the mode's title
     * in checkRewards.
     */
    private byte[] recordBreak = new byte[GameData.levelParams.length];
    /**
     * Best result per level as text. An empty string means no record, otherwise it holds a float
     * time for modes 0 and 2 or an int score for mode 1.
     */
    private String[] levelRecords;
    /**
     * Number of rows in the debug overlay; debugSelected wraps inside 0..slotCount-1.
     */
    private int slotCount = 9;
    private int debugSelected;
    private int ballsHit = 0;
    private int ballsInTarget = 0;
    /**
     * Compared with a landed ball's kind in onBallLanded to count ballsInTarget.
     */
    public int targetType = 2;
    /**
     * Raised by onTouch for particles named "y"; mode 0 wins at targetBalls << 1 and the wanted
     * gauge fills in proportion.
     */
    private int wantedCount = 0;
    private float timeLeft;
    private int score;
    /**
     * A value of -1 or below means no score flash. onTouch sets 3, and drawHud tests and then
     * decrements it each paint, using the value as the frame column of the flash image.
     */
    private int cooldown = -1;
    /**
     * bombsLeft refills up to 9, one each time bombTimer counts down from bombInterval; flashTimer
     * counts paint frames of the bomb icon's flash after a refill.
     */
    private int bombsLeft;
    private float bombTimer;
    private float flashTimer;
    public static MusicPlayer bgm;
    private static MusicPlayer sndSnap;
    private static MusicPlayer sndParticle;
    private static MusicPlayer sndExplosion;
    private static MusicPlayer sndBomb;
    private static MusicPlayer sndWin;
    private static MusicPlayer sndFail;
    private SpriteAnimator tutorial;
    private SpriteAnimator cup;
    private int tutorialStep = 0;
    public boolean tutorialDone = false;
    /**
     * Last tutorial step whose text was shown; paint advances it one step per frame until it
     * catches up with tutorialStep.
     */
    private int tutorialShown = -1;
    private Image[] keyImages;
    private MainScreen mainScreen = new MainScreen(this);
    private int frame;
    private Image resultImage, breakRecordImage, titleImage;
    private TextLoader textLoader = new TextLoader();
    public BitmapText fontSmall;
    public BitmapText fontMenu;
    private BitmapText fontCrono;
    private String[] text;
    private int panelX, panelY, panelW, panelH;
    public int levelIndex = 0;
    private float displayTime = 0.0f;
    private int displayedBalls = 0;
    private int displayedScore = 0;
    private int spriteFrame = 0;
    private int wheelOffset = 0;
    /**
     * comboTimer counts down from 1 second after a combo, and while it is above comboThreshold the
     * big digits are used; comboLevel is the combo count shown.
     */
    private float comboTimer = 0.0f;
    private float comboThreshold = 0.0f;
    private int comboLevel = 0;
    private float launchTimer = 0.0f;

    /**
     * Loads the language table and three bitmap fonts from commonRes, then fills every level
     * record with an empty string so the length checks in winLevel work before loadProgress has
     * run.
     */
    public GameScreen() {
        this.text = this.textLoader.load(commonRes + "/txt" + ".lang");
        this.fontSmall = new BitmapText(new DataInputStream(getClass().getResourceAsStream(commonRes + "/" + "fontSmall" + ".ssf")));
        this.fontMenu = new BitmapText(new DataInputStream(getClass().getResourceAsStream(commonRes + "/" + "fontMenu" + ".ssf")));
        this.fontCrono = new BitmapText(new DataInputStream(getClass().getResourceAsStream(commonRes + "/" + "fontCrono" + ".ssf")));
        this.state = 0;
        this.levelRecords = new String[GameData.levelParams.length];
        for (int levelIndex = 0; levelIndex < this.levelRecords.length; levelIndex = levelIndex + 1) {
            this.levelRecords[levelIndex] = "";
        }
    }

    /**
     * The x and y arguments are ignored and the origin is fixed at 0,0. The 3D viewport excludes a
     * 56-pixel top strip and a 36-pixel bottom strip, so a 240×320 screen gives a 3D area of
     * 240×228 starting at y 56.
     */
    public static void setViewport(final int x, final int y, final int width, final int height) {
        GameScreen.viewX = 0;
        GameScreen.viewY = 0;
        GameScreen.screenWidth = width;
        GameScreen.screenHeight = height;
        GameScreen.centerX = GameScreen.screenWidth / 2;
        Viewport.setViewport(0, 56, width, height - 56 - 36);
    }

    public final int getState() {
        return this.state;
    }

    public final SceneNode getCamera() {
        return this.camera;
    }

    public final ColumnBoard getBoard() {
        return this.board;
    }

    /**
     * Advances one frame: it polls input once, runs the cheat checks, then steps the current
     * state. Most transition states count this.frame up to a threshold that matches the panel
     * animation length paint uses (15 frames to open, 8 to close).
     */
    public final void update(float dt) {
        Input.poll();
        // key combination that unlocks every level
        if (Input.pressedSequence(this.keysUnlockAll)) {
            // Clearing input keeps the same finished sequence from matching again on the next
            // frame.
            Input.clear();
            int levelIndex = 0;
            while (levelIndex < this.levelLock.length) {
                this.levelLock[levelIndex] = 0;
                levelIndex = levelIndex + 1;
            }
        }
        // The win and reward cheats work only while a level is being played.
        if (this.state == 104) {
            if (Input.pressedSequence(this.keysWin)) {
                Input.clear();
                this.winLevel();
            }
            if (Input.pressedSequence(this.keysAddTitle)) {
                Input.clear();
                // Queues title id 2 for the reward screen without changing playerTitle.
                this.rewardList.addElement(new Integer(2));
            }
        }
        switch (this.state) {
            case 0:
                // Asks MainScreen to load its assets once; state 1 is the menu, where update does
                // nothing and paint draws only mainScreen.
                MainScreen.loadAssets();
                this.state = 1;
                return;
            case 1:
                return;
            // Paused: update stays idle until resumeFromPause restores savedState or showMenu
            // moves on.
            case 24:
                return;
            // Entry state set by winLevel; selects sprite frame 3 and starts the win panel.
            case 80:
                this.frame = 0;
                MainScreen.mainSprite.setFrame(3);
                this.state = 81;
                return;
            case 81:
                this.frame++;
                // A key press is ignored until the 15-frame panel opening in paint has finished.
                if (this.frame > 15 && Input.anyKey()) {
                    this.frame = 0;
                    this.state = 82;
                    return;
                }
                break;
            case 82:
                this.frame++;
                if (this.frame > 8) {
                    this.frame = 0;
                    this.state = 83;
                    return;
                }
                break;
            case 83:
                this.frame++;
                if (this.frame > 15) {
                    // On the story map the result panel starts two pixels off and slides in over
                    // the next paints.
                    if (MainScreen.mapType == 14) {
                        this.slideOffset = 2;
                    }
                    this.frame = 0;
                    this.state = 84;
                    return;
                }
                break;
            // Results screen: a key leads to the record screen (85) only when winLevel set
            // newRecord, otherwise straight to closing (86).
            case 84:
                if (Input.anyKey()) {
                    this.frame = 0;
                    if (this.newRecord) {
                        this.slideOffset = 2;
                        this.state = 85;
                        // Counts a new record set in the challenge map.
                        if (MainScreen.mapType == 15) {
                            this.challengeTimes[0]++;
                        }
                        return;
                    }
                    this.state = 86;
                    return;
                }
                break;
            case 85:
                if (Input.anyKey()) {
                    this.state = 86;
                    return;
                }
                break;
            // Closing panel over 8 frames; with rewards queued the reward screen opens, otherwise
            // state 90 saves and leaves through MainScreen state 6.
            case 86:
                this.frame++;
                if (this.frame > 8) {
                    this.frame = 0;
                    if (this.rewardList.size() > 0) {
                        this.state = 87;
                        return;
                    }
                    this.state = 90;
                    MainScreen.changeState(6);
                    return;
                }
                break;
            case 87:
                this.frame++;
                if (this.frame > 15) {
                    this.frame = 0;
                    this.state = 88;
                    return;
                }
                break;
            case 88:
                if (Input.anyKey()) {
                    this.state = 89;
                    return;
                }
                break;
            case 89:
                this.frame++;
                if (this.frame > 8) {
                    this.frame = 0;
                    this.state = 90;
                    MainScreen.changeState(6);
                    return;
                }
                break;
            // Waits, one MainScreen.tick per frame, until loadNextAsset reports completion, then
            // writes progress. Only the current level's record string is written, under a key
            // ending in levelIndex, while the lock, title, challenge and record-break arrays are
            // written whole.
            case 90:
                if (MainScreen.loadNextAsset()) {
                    RecordStorage rms = RecordStorage.getInstance();
                    rms.saveBytes("3dumc_level_lock", this.levelLock);
                    rms.saveBytes("3dumc_player_title", this.playerTitle);
                    rms.saveIntArray("3dumc_chal_times", this.challengeTimes);
                    rms.saveString("3dumc_level_record" + this.levelIndex, this.levelRecords[this.levelIndex]);
                    rms.saveBytes("3dumc_record_break", this.recordBreak);
                    MainScreen.changeState(MainScreen.mapType);
                    MainScreen.showHint();
                    MainScreen.nextState = -1;
                    this.state = 1;
                }
                MainScreen.tick++;
                return;
            // Intro panel opening; paint animates it while frame is 15 or less.
            case 100:
                if (++this.frame > 15) {
                    this.state = 101;
                    return;
                }
                break;
            // Intro or tutorial wait. The 131072 key pauses; the 1048576 key closes the intro or,
            // on level 0 with the tutorial pending, advances tutorialStep up to 11. Steps 10 and
            // 11 change no animation, and a press at 11 ends the tutorial and replays the intro
            // opening.
            case 101:
                if (Input.pressed(131072)) {
                    this.pause();
                    MainScreen.changeState(112);
                    MainScreen.selection = 0;
                }
                if (Input.pressed(1048576)) {
                    if (this.levelIndex == 0 && !this.tutorialDone) {
                        if (this.tutorialStep < 11) {
                            this.tutorialStep++;
                            if (this.tutorialStep < 10) {
                                this.tutorial.setAnimation(this.tutorialStep);
                            }
                        } else {
                            this.frame = 0;
                            MainScreen.mainSprite.setFrame(0);
                            this.state = 100;
                            this.tutorialDone = true;
                        }
                    } else {
                        this.frame = 0;
                        this.state = 102;
                    }
                }
                // The 65536 key skips the rest of the tutorial and plays the level intro panel.
                if (this.levelIndex == 0 && !this.tutorialDone && Input.pressed(65536)) {
                    this.frame = 0;
                    MainScreen.mainSprite.setFrame(0);
                    this.state = 100;
                    this.tutorialDone = true;
                    return;
                }
                break;
            // Closing animation of 8 frames, then play starts unpaused.
            case 102:
                if (++this.frame > 8) {
                    this.state = 104;
                    this.paused = false;
                    return;
                }
                break;
            // Restart point for a level: resetLevel clears the session, then the intro panel is
            // sized from the wrapped intro text. Map 14 uses the story text and map 15 the
            // challenge text. Each line adds 6 pixels to 30, so 4 lines give a panel 54 high whose
            // bottom sits at mid-screen.
            case 103: {
                bgm.stop();
                this.resetLevel();
                MainScreen.mainSprite.setFrame(0);
                this.frame = 0;
                this.state = 100;
                short[][] lines = null;
                this.panelW = 6 * screenWidth / 8;
                if (MainScreen.mapType == 14) {
                    lines = this.fontSmall.wrapLines(this.text[ConstantIds.IDS_LEVEL_INTRO_STORY[this.levelIndex]], this.panelW - 10);
                } else if (MainScreen.mapType == 15) {
                    lines = this.fontSmall.wrapLines(this.text[ConstantIds.IDS_LEVEL_INTRO_CHALLENGE[this.levelIndex]], this.panelW - 10);
                }
                this.panelH = lines.length * 6 + 30;
                this.panelX = screenWidth / 8;
                this.panelY = screenHeight / 2 - this.panelH;
                return;
            }
            // Play state: pause key, debug toggle, then either debug tuning or a game step.
            case 104:
                if (Input.pressed(131072)) {
                    this.pause();
                    MainScreen.changeState(112);
                    MainScreen.selection = 0;
                }
                if (Input.pressedSequence(this.keysDebug)) {
                    Input.clear();
                    // The assignment flips the flag before the test. Switching debug mode off
                    // sends the level to 103, so it restarts with the edited parameters, because
                    // resetLevel reads totalTime and bombInterval.
                    if (!(MainMIDlet.isDebugMode = !MainMIDlet.isDebugMode)) {
                        this.state = 103;
                    }
                }
                if (!this.paused) {
                    if (MainMIDlet.isDebugMode) {
                        // debug mode: up/down selects a parameter, left/right changes it
                        if (Input.pressed(1) && --this.debugSelected < 0) {
                            // Moving up from row 0 wraps to the last row, and moving down past the
                            // last row wraps to 0.
                            this.debugSelected = this.slotCount - 1;
                        }
                        if (Input.pressed(2) && ++this.debugSelected >= this.slotCount) {
                            this.debugSelected = 0;
                        }
                        int delta = 0;
                        if (Input.pressed(4)) {
                            delta = -1;
                        }
                        if (Input.pressed(8)) {
                            delta = 1;
                        }
                        // With no left/right press this frame the switch ends and no parameter
                        // changes.
                        if (delta == 0) {
                            break;
                        }
                        // Float parameters move by 0.1 and integer ones by 1 per press; only the
                        // mode row wraps, through 0..2.
                        if (this.debugSelected == 0) {
                            this.launchInterval += 0.1f * delta;
                        } else if (this.debugSelected == 1) {
                            this.ballSpeed += 0.1f * delta;
                        } else if (this.debugSelected == 2) {
                            this.ballsToKnock += delta * 1;
                        } else if (this.debugSelected == 3) {
                            this.totalTime += 1.0f * delta;
                        } else if (this.debugSelected == 4) {
                            this.bombInterval += 0.1f * delta;
                        } else if (this.debugSelected == 5) {
                            this.targetBalls += delta * 1;
                        } else if (this.debugSelected == 6) {
                            this.ballTypes += delta * 1;
                        } else if (this.debugSelected == 7) {
                            this.maxBallsPerAxis += delta * 1;
                        } else if (this.debugSelected == 8) {
                            this.mode += delta * 1;
                            if (this.mode < 0) {
                                this.mode = 2;
                            } else if (this.mode > 2) {
                                this.mode = 0;
                            }
                        }
                    } else {
                        // The clock runs down in modes 0 and 1 and up in mode 2; a non-positive dt
                        // leaves it unchanged.
                        if (dt > 0.0f) {
                            if (this.mode != 2) {
                                this.timeLeft -= dt;
                            } else {
                                this.timeLeft += dt;
                            }
                        }
                        // The timer is zeroed rather than reduced, so leftover time is dropped.
                        // With launchInterval 2.0 and dt 0.05, one ball is spawned every 40
                        // frames.
                        if ((this.launchTimer += dt) >= this.launchInterval) {
                            this.launchTimer = 0.0f;
                            this.spawnBall();
                        }
                        switch (this.mode) {
                            case 0:
                                // Mode 0 needs twice targetBalls wanted particles: 30 targets need
                                // 60. winLevel only changes state, so the rest of this frame's
                                // play step still runs.
                                if (this.wantedCount >= this.targetBalls << 1) {
                                    this.winLevel();
                                    break;
                                }
                                if (this.timeLeft <= 0.0f) {
                                    this.timeLeft = 0.0f;
                                    this.loseLevel();
                                }
                                break;
                            case 1:
                                if (this.timeLeft <= 0.0f) {
                                    this.timeLeft = 0.0f;
                                    this.winLevel();
                                }
                                break;
                            default:
                                break;
                        }
                        // updateAim reads the same direction keys that scroll the board below, so
                        // one press both turns the camera and scrolls.
                        this.updateAim();
                        if (Input.pressed(1048576)) {
                            // A bomb needs one in stock; it plays sound 4, calls
                            // board.popFront(0), detonates ballSystem and starts the screen shake
                            // drawn by drawBackground.
                            if (this.bombsLeft > 0) {
                                playSound(4);
                                this.board.popFront(0);
                                this.ballSystem.detonate();
                                this.shaking = true;
                                this.bombsLeft--;
                            }
                        }
                        // Scroll requests are accepted only when the board reports it is ready; up
                        // and down turn 90 degrees on the Y scroll, left and right on the X
                        // scroll.
                        if (this.board.isReady()) {
                            if (Input.pressed(1)) {
                                this.board.scrollYTo(-90.0f);
                            }
                            if (Input.pressed(2)) {
                                this.board.scrollYTo(90.0f);
                            }
                            if (Input.pressed(4)) {
                                this.board.scrollXTo(-90.0f);
                            }
                            if (Input.pressed(8)) {
                                this.board.scrollXTo(90.0f);
                            }
                        }
                        // The board moves first, then updateBalls moves falling balls and may end
                        // the level, and then ballSystem is updated with the current aimIndex.
                        this.board.update(dt, this.cameraPos);
                        this.updateBalls(dt);
                        this.ballSystem.update(this.aimIndex);
                        if (this.comboTimer > 0.0f) {
                            this.comboTimer -= dt;
                        }
                        // Refill runs only below 9 bombs. When bombTimer has run out, one bomb is
                        // added, the timer restarts at bombInterval and the icon flashes for 6
                        // paints; with bombInterval 10 that is one bomb per 10 seconds of play.
                        if (this.bombsLeft < 9) {
                            if (this.bombTimer > 0.0f) {
                                this.bombTimer -= dt;
                            } else {
                                this.bombsLeft++;
                                this.bombTimer = this.bombInterval;
                                this.flashTimer = 6.0f;
                            }
                        }
                        // flashTimer drops by 1 per frame, not by dt; drawHud alternates the icon
                        // on even and odd values.
                        if (this.flashTimer > 0.0f) {
                            this.flashTimer -= 1.0f;
                        }
                    }
                    return;
                }
                break;
            // Entry state set by loseLevel; selects sprite frame 2 and opens the fail panel.
            case 106:
                this.frame = 0;
                MainScreen.mainSprite.setFrame(2);
                this.state = 107;
                return;
            // After 15 frames of panel animation, the 1048576 or 65536 key retries through 108 to
            // 103, while the 131072 key starts MainScreen state 6 and leaves through 108 to 90.
            case 107:
                this.frame++;
                if (this.frame > 15) {
                    if (!Input.pressed(1048576) && !Input.pressed(65536)) {
                        if (Input.pressed(131072)) {
                            this.frame = 0;
                            this.state = 108;
                            this.nextState = 90;
                            MainScreen.changeState(6);
                            return;
                        }
                        break;
                    }
                    this.frame = 0;
                    this.state = 108;
                    this.nextState = 103;
                    return;
                }
                break;
            // Closing animation: the jump to nextState happens once frame passes 8, and frame is
            // incremented after the test.
            case 108:
                if (this.frame > 8) {
                    this.state = this.nextState;
                }
                this.frame++;
                break;
            default:
                break;
        }
    }

    /**
     * Keeps the interrupted state so resumeFromPause can return to it; state 24 idles update while
     * paint draws the frozen scene under mainScreen's overlay.
     */
    public final void pause() {
        this.paused = true;
        MainScreen.changeState(112);
        this.savedState = this.state;
        this.state = 24;
    }

    /**
     * MainScreen's panel helpers take no Graphics argument and are called after g is stored in
     * MainScreen.graphics, so this assignment comes first.
     */
    public final void paint(final Graphics g) {
        MainScreen.graphics = g;
        switch (this.state) {
            case 1:
                g.setClip(viewX, viewY, screenWidth, screenHeight);
                this.mainScreen.render(g);
                return;
            // Pause draws the frozen 3D scene and HUD first, then mainScreen's menu on top.
            case 24:
                this.drawBackground(g);
                g.setClip(viewX, viewY, screenWidth, screenHeight);
                this.mainScreen.render(g);
                return;
            // Win panel sized to its title. Height is (lines + 3) × (leading + ascent), so 2 lines
            // with leading 2 and ascent 10 give 60, centred vertically; text appears only once the
            // 15-frame opening is done.
            case 81: {
                this.drawBackground(g);
                final int panelWidth = 6 * screenWidth / 8;
                final short[][] lines = this.fontMenu.wrapLines(this.text[ConstantIds.WIN_TITLE], panelWidth - 20);
                final int panelHeight = (lines.length + 3) * (this.fontMenu.getLeading() + this.fontMenu.getAscent());
                final int left = screenWidth / 8;
                final int top = (screenHeight - panelHeight) / 2;
                if (this.frame <= 15) {
                    MainScreen.drawShrinkingPanel(left, top, panelWidth, panelHeight, this.frame);
                } else {
                    MainScreen.drawPanel(left, top, panelWidth, panelHeight);
                    this.fontMenu.drawWrapped(g, this.text[ConstantIds.WIN_TITLE], left + 12, top + 10, panelWidth - 44, panelHeight, Graphics.TOP | Graphics.HCENTER);
                    this.fontSmall.drawWrapped(g, this.text[ConstantIds.WIN_HINT], left + 12, top + panelHeight - this.fontSmall.getAscent() - 12 - 2, panelWidth - 24, panelHeight / 3, Graphics.TOP | Graphics.HCENTER);
                }
                MainScreen.mainSprite.draw(g, 30, screenHeight);
                return;
            }
            // States 82 and 108 share a 40-pixel-high panel whose growth is driven by the frame
            // count update keeps.
            case 82:
            case 108:
                this.drawBackground(g);
                MainScreen.drawGrowingPanel(screenWidth / 8, screenHeight / 2 - 20, 6 * screenWidth / 8, 40, this.frame);
                MainScreen.mainSprite.draw(g, 30, screenHeight);
                break;
            // States 83 and 87 draw only the shrinking panel during the first 15 frames, then just
            // the scene and sprite.
            case 83:
            case 87:
                this.drawBackground(g);
                if (this.frame <= 15) {
                    MainScreen.drawShrinkingPanel(3, screenHeight / 2 - 80, screenWidth - 6, 160, this.frame);
                }
                MainScreen.mainSprite.draw(g, 30, screenHeight);
                return;
            // Results panel. Each paint advances displayTime, displayedBalls and displayedScore
            // toward their final values, so the numbers count up on screen.
            case 84: {
                // A positive slideOffset shifts drawing left and down by that many pixels and then
                // decreases, so the shift lasts for slideOffset paints.
                if (MainScreen.mapType == 14 && this.slideOffset > 0) {
                    g.translate(-this.slideOffset, this.slideOffset);
                    this.slideOffset--;
                }
                this.drawBackground(g);
                MainScreen.drawPanel(0, screenHeight / 2 - 80, screenWidth, 160);
                g.setClip(viewX, viewY, screenWidth, screenHeight);
                g.drawImage(this.resultImage, screenWidth / 2, 53 + 57, Graphics.VCENTER | Graphics.HCENTER);
                g.drawImage(this.resultImage, screenWidth / 2, 129 + 57, Graphics.VCENTER | Graphics.HCENTER);

                this.fontMenu.drawString(g, this.text[ConstantIds.RESULT_TITLE], GameScreen.centerX, 33 + 57, Graphics.TOP | Graphics.HCENTER);
                this.fontSmall.drawString(g, this.text[ConstantIds.RESULT_TIME], GameScreen.centerX - 2, 63 + 57, Graphics.TOP | Graphics.RIGHT);
                this.fontSmall.drawString(g, this.text[ConstantIds.RESULT_BALLS], GameScreen.centerX - 2, 85 + 57, Graphics.TOP | Graphics.RIGHT);

                // Consecutive text ids after RESULT_MODE hold one label per mode.
                this.fontSmall.drawString(g, this.text[ConstantIds.RESULT_MODE + this.mode], GameScreen.centerX - 2, 57 + 107, Graphics.TOP | Graphics.RIGHT);
                if (MainScreen.mapType == 14) {
                    g.setClip(viewX, viewY, screenWidth, screenHeight);
                    g.drawImage(this.breakRecordImage, GameScreen.screenWidth / 2 + 20, GameScreen.screenHeight / 2 + 34, Graphics.TOP | Graphics.LEFT);
                    this.fontSmall.drawString(g, this.text[ConstantIds.RESULT_STORY], GameScreen.centerX + 10, 55 + 147, Graphics.TOP | Graphics.RIGHT);
                }
                MainScreen.mainSprite.draw(g, 30, screenHeight);
                // The time counts up in steps of one twentieth of the final value, reaching it in
                // 20 paints: with totalTime 60 and timeLeft 15, elapsed is 45 and the step is
                // 2.25. Mode 2 shows the time survived instead of time used.
                if (this.mode == 2) {
                    this.displayTime += this.timeLeft / 20.0f;
                    if (this.displayTime > this.timeLeft) {
                        this.displayTime = this.timeLeft;
                    }
                } else {
                    this.displayTime += (this.totalTime - this.timeLeft) / 20.0f;
                    if (this.displayTime > this.totalTime - this.timeLeft) {
                        this.displayTime = this.totalTime - this.timeLeft;
                    }
                }
                this.drawTimeText(g, this.displayTime, this.fontCrono, GameScreen.screenWidth / 2 + 2, GameScreen.screenHeight / 2 - 43, Graphics.TOP | Graphics.LEFT);
                // The ball count uses one twentieth of ballsHit per paint but at least 1: 7 hits
                // rise 1 per paint, 100 hits rise 5 per paint.
                int ballStep = this.ballsHit / 20;
                if (ballStep < 1) {
                    ballStep = 1;
                }
                this.displayedBalls += ballStep;
                if (this.displayedBalls > this.ballsHit) {
                    this.displayedBalls = this.ballsHit;
                }
                this.fontCrono.drawString(g, "" + this.displayedBalls, GameScreen.screenWidth / 2 + 2, GameScreen.screenHeight / 2 - 20, Graphics.TOP | Graphics.LEFT);
                // The third row shows the time again in modes 0 and 2 and the counted-up score in
                // mode 1.
                if (this.mode == 0) {
                    this.drawTimeText(g, this.displayTime, this.fontCrono, GameScreen.screenWidth / 2 + 2, GameScreen.screenHeight / 2 + 2, Graphics.TOP | Graphics.LEFT);
                    return;
                }
                if (this.mode == 1) {
                    int scoreStep = this.score / 20;
                    if (scoreStep < 1) {
                        scoreStep = 1;
                    }
                    this.displayedScore += scoreStep;
                    if (this.displayedScore > this.score) {
                        this.displayedScore = this.score;
                    }
                    this.fontCrono.drawString(g, "" + this.displayedScore, GameScreen.screenWidth / 2 + 2, GameScreen.screenHeight / 2 + 2, Graphics.TOP | Graphics.LEFT);
                    return;
                }
                if (this.mode == 2) {
                    this.drawTimeText(g, this.displayTime, this.fontCrono, GameScreen.screenWidth / 2 + 2, GameScreen.screenHeight / 2 + 2, Graphics.TOP | Graphics.LEFT);
                    return;
                }
                break;
            }
            // Record screen: same layout as the results, but the counters advance by fixed steps
            // (1 second, 1 ball, 10 points) from where the results screen left them.
            case 85: {
                if (this.slideOffset > 0) {
                    g.translate(-this.slideOffset, this.slideOffset);
                    this.slideOffset--;
                }
                this.drawBackground(g);
                MainScreen.drawPanel(0, screenHeight / 2 - 80, screenWidth, 160);
                g.setClip(viewX, viewY, screenWidth, screenHeight);
                g.drawImage(this.resultImage, screenWidth / 2, 53 + 57, Graphics.VCENTER | Graphics.HCENTER);
                g.drawImage(this.resultImage, screenWidth / 2, 129 + 57, Graphics.VCENTER | Graphics.HCENTER);

                this.fontMenu.drawString(g, this.text[ConstantIds.RESULT_TITLE], GameScreen.centerX, 33 + 57, Graphics.TOP | Graphics.HCENTER);
                this.fontSmall.drawString(g, this.text[ConstantIds.RESULT_TIME], GameScreen.centerX - 2, 63 + 57, Graphics.TOP | Graphics.RIGHT);
                this.fontSmall.drawString(g, this.text[ConstantIds.RESULT_BALLS], GameScreen.centerX - 2, 85 + 57, Graphics.TOP | Graphics.RIGHT);

                this.fontSmall.drawString(g, this.text[ConstantIds.RESULT_MODE + this.mode], GameScreen.centerX - 2, 57 + 107, Graphics.TOP | Graphics.RIGHT);
                String s = null;
                // The story map shows its own caption; other maps show the record caption.
                if (MainScreen.mapType == 14) {
                    s = this.text[ConstantIds.RESULT_STORY];
                } else {
                    s = this.text[ConstantIds.RESULT_RECORD];
                }
                g.setClip(viewX, viewY, screenWidth, screenHeight);
                g.drawImage(this.breakRecordImage, GameScreen.screenWidth / 2 + 20, GameScreen.screenHeight / 2 + 34, Graphics.TOP | Graphics.LEFT);
                this.fontSmall.drawString(g, s, GameScreen.centerX + 10, 55 + 147, Graphics.TOP | Graphics.RIGHT);
                if (this.mode == 2) {
                    this.displayTime += 1;
                    if (this.displayTime > this.timeLeft) {
                        this.displayTime = this.timeLeft;
                    }
                } else {
                    this.displayTime += 1;
                    if (this.displayTime > this.totalTime - this.timeLeft) {
                        this.displayTime = this.totalTime - this.timeLeft;
                    }
                }
                this.drawTimeText(g, this.displayTime, this.fontCrono, GameScreen.screenWidth / 2 + 2, GameScreen.screenHeight / 2 - 43, Graphics.TOP | Graphics.LEFT);
                this.displayedBalls++;
                if (this.displayedBalls > this.ballsHit) {
                    this.displayedBalls = this.ballsHit;
                }
                this.fontCrono.drawString(g, "" + this.displayedBalls, GameScreen.screenWidth / 2 + 2, GameScreen.screenHeight / 2 - 20, Graphics.TOP | Graphics.LEFT);
                if (this.mode == 0) {
                    this.drawTimeText(g, this.displayTime, this.fontCrono, GameScreen.screenWidth / 2 + 2, GameScreen.screenHeight / 2 + 2, Graphics.TOP | Graphics.LEFT);
                } else if (this.mode == 1) {
                    this.displayedScore += 10;
                    if (this.displayedScore > this.score) {
                        this.displayedScore = this.score;
                    }
                    this.fontCrono.drawString(g, "" + this.displayedScore, GameScreen.screenWidth / 2 + 2, GameScreen.screenHeight / 2 + 2, Graphics.TOP | Graphics.LEFT);
                } else if (this.mode == 2) {
                    this.drawTimeText(g, this.displayTime, this.fontCrono, GameScreen.screenWidth / 2 + 2, GameScreen.screenHeight / 2 + 2, Graphics.TOP | Graphics.LEFT);
                }
                MainScreen.mainSprite.draw(g, 30, screenHeight);
                g.setClip(viewX, viewY, screenWidth, screenHeight);
                g.drawImage(this.breakRecordImage, GameScreen.screenWidth / 2 + 20, GameScreen.screenHeight / 2 + 34, Graphics.TOP | Graphics.LEFT);
                g.translate(0, 0);
                return;
            }
            // These closing panels reuse the panel rectangle computed from the intro text in state
            // 103.
            case 86:
            case 89:
            case 102:
                this.drawBackground(g);
                MainScreen.drawGrowingPanel(this.panelX, this.panelY, this.panelW, this.panelH, this.frame);
                MainScreen.mainSprite.draw(g, 30, screenHeight);
                return;
            // Reward screen: each queued title id picks text IDS_PLAYER_TITLE_1 + id, one row per
            // reward 13 pixels apart, next to the animated cup.
            case 88: {
                this.drawBackground(g);
                MainScreen.drawPanel(3, screenHeight / 2 - 80, screenWidth - 6, 160);
                g.setClip(viewX, viewY, screenWidth, screenHeight);
                g.drawImage(this.titleImage, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                this.fontMenu.drawWrapped(g, this.text[ConstantIds.TITLE_GAINED], 42, screenHeight / 2 - 34 - 3, 120, 40, Graphics.TOP | Graphics.LEFT);
                int reward = 0;
                while (reward < this.rewardList.size()) {
                    final Integer rewardId = (Integer) this.rewardList.elementAt(reward);
                    this.fontSmall.drawString(g, this.text[ConstantIds.IDS_PLAYER_TITLE_1 + rewardId.intValue()], GameScreen.centerX + 6 + 20, screenHeight / 2 - 15 + reward * 13, Graphics.TOP | Graphics.RIGHT);
                    reward = reward + 1;
                }
                this.cup.drawFrame(g, screenWidth / 2 + 40 + 15, screenHeight / 2 + 36);
                MainScreen.mainSprite.draw(g, 30, screenHeight);
                return;
            }
            // During the level-0 tutorial this state draws nothing; otherwise it shows the intro
            // panel opening.
            case 100:
                if (this.levelIndex == 0 && !this.tutorialDone) {
                    break;
                }
                this.drawBackground(g);
                if (this.frame <= 15) {
                    MainScreen.drawShrinkingPanel(this.panelX, this.panelY, this.panelW, this.panelH, this.frame);
                }
                MainScreen.mainSprite.draw(g, 30, screenHeight);
                return;
            // The tutorial overlay shows the text for the next unseen step, at most one per paint
            // and only for steps under 12, over the HUD. Its sprite is drawn for steps under 10,
            // near the top-left corner on step 4 and at screen centre otherwise.
            case 101:
                if (this.levelIndex == 0 && !this.tutorialDone) {
                    if (this.tutorialShown < this.tutorialStep) {
                        this.tutorialShown++;
                        if (this.tutorialShown < 12) {
                            MainScreen.showText(ConstantIds.TUTORIAL_TEXT[this.tutorialShown]);
                        }
                    }
                    this.drawBackground(g);
                    g.setClip(viewX, viewY, screenWidth, screenHeight);
                    MainScreen.showInfoBarWith(screenHeight - 100, 58, screenWidth - 20, screenHeight - 56);
                    this.drawHud(g);
                    if (this.levelIndex == 0 && this.tutorialStep < 10 && !this.paused) {
                        if (this.tutorialStep == 4) {
                            this.tutorial.drawFrame(g, 32, 12);
                        } else {
                            this.tutorial.drawFrame(g, centerX - 3, screenHeight / 2);
                        }
                    }
                    MainScreen.drawFooter(ConstantIds.TUTORIAL_FOOTER, -1);
                    return;
                }
                // Outside the tutorial the intro text is drawn inside a slightly enlarged panel,
                // centred vertically on panelY.
                this.drawBackground(g);
                MainScreen.drawPanel(this.panelX - 5, this.panelY - 3, this.panelW + 10 + 10, this.panelH + 6 + 10);
                MainScreen.mainSprite.draw(g, 30, screenHeight);
                g.setClip(viewX, viewY, screenWidth, screenHeight);
                if (MainScreen.mapType == 14) {
                    this.fontSmall.drawWrapped(g, this.text[ConstantIds.IDS_LEVEL_INTRO_STORY[this.levelIndex]], screenWidth / 5, this.panelY, 3 * screenWidth / 5, this.panelH, Graphics.VCENTER | Graphics.LEFT);
                    return;
                }
                if (MainScreen.mapType == 15) {
                    this.fontSmall.drawWrapped(g, this.text[ConstantIds.IDS_LEVEL_INTRO_CHALLENGE[this.levelIndex]], screenWidth / 5, this.panelY, 3 * screenWidth / 5, this.panelH, Graphics.VCENTER | Graphics.LEFT);
                    return;
                }
                break;
            case 104:
                this.drawBackground(g);
                return;
            // Fail panel: shrinking for 15 frames, then title, hint and footer; the sprite sits 20
            // pixels higher than in the other states.
            case 107:
                this.drawBackground(g);
                if (this.frame <= 15) {
                    MainScreen.drawShrinkingPanel(3, screenHeight / 2 - 20, screenWidth - 6, 40, this.frame);
                } else {
                    MainScreen.drawPanel(0, screenHeight / 2 - 20, screenWidth, 40);
                    this.fontMenu.drawWrapped(g, this.text[ConstantIds.FAIL_TITLE], 0, screenHeight / 2 - 14, screenWidth, 40, Graphics.TOP | Graphics.HCENTER);
                    this.fontSmall.drawWrapped(g, this.text[ConstantIds.FAIL_HINT], 0, screenHeight / 2, screenWidth, 40, Graphics.TOP | Graphics.HCENTER);
                    MainScreen.drawFooter(ConstantIds.FAIL_FOOTER_LEFT, ConstantIds.FAIL_FOOTER_RIGHT);
                }
                MainScreen.mainSprite.draw(g, 30, screenHeight - 20);
                return;
            default:
                break;
        }
    }

    // draws the 3D scene, the HUD and the debug overlay
    private void drawBackground(final Graphics g) {
        // The 3D clip follows the shake offsets. They are computed after the clip is set, so each
        // offset takes effect on the next paint.
        g.setClip(Viewport.originX + this.shakeX, Viewport.originY + this.shakeY, Viewport.width, Viewport.height);
        // Shake pattern by step: step 1 gives (3,0), steps 2–3 (-3,0), 4–5 (0,3), 6–7 (0,-3), and
        // step 8 resets everything and ends the shake.
        if (this.shaking) {
            this.shakeStep++;
            if (this.shakeStep >= 2) {
                if (this.shakeStep < 4) {
                    this.shakeX = -3;
                    this.shakeY = 0;
                } else if (this.shakeStep < 6) {
                    this.shakeX = 0;
                    this.shakeY = 3;
                } else if (this.shakeStep < 8) {
                    this.shakeX = 0;
                    this.shakeY = -3;
                } else {
                    this.shakeStep = 0;
                    this.shakeX = 0;
                    this.shakeY = 0;
                    this.shaking = false;
                }
            } else {
                this.shakeX = 3;
                this.shakeY = 0;
            }
        }
        try {
            // The ground image for the current mode starts just below the top strip, whose height
            // is taken from groundUpImages[0].
            g.drawImage(this.groundImages[this.mode], 0, this.groundUpImages[0].getHeight(), Graphics.TOP | Graphics.LEFT);
            // The renderer stays bound to g only inside this try; the finally releases it even if
            // 3D drawing throws, before any 2D HUD drawing.
            this.renderer.bindTarget(g);
            this.camera.setPerspective(0.025f, 1000.0f, 60.0f);
            this.renderer.setScene(this.camera);
            // Compares getLastDistance of active balls and swaps pool slots, so a ball may move to
            // another slot; the draw loop below looks up each sprite by slot on every paint.
            for (int a = 1; a < balls.length; a++) {
                if (balls[a].isActive()) {
                    float i = balls[a].getLastDistance();
                    for (int b = a - 1; b >= 0; b--) {
                        if (balls[b].isActive()) {
                            float j = balls[b].getLastDistance();
                            if (j >= i) {
                                continue;
                            }
                            BarMover ball = balls[b];
                            balls[b] = balls[b + 1];
                            balls[b + 1] = ball;
                        }
                    }
                }
            }
            // Balls with direction 5 are drawn as pins, using the next free sprite of the 7 in
            // pinBatch. Other active balls use their slot's sprite in ballBatch, and sprites of
            // inactive slots are hidden.
            int pinCount = 0;
            for (int i = 0; i < 50; i++) {
                if (balls[i].isActive() && balls[i].getDirection() != 5){
                    ballBatch.draw(ballModelIds[i], camera, balls[i].getScaleX(), balls[i].getScaleY(), balls[i].getPosition(), balls[i].getPattern(), null);
                } else {
                    ballBatch.hide(ballModelIds[i]);
                }
                if (balls[i].isActive() && balls[i].getDirection() == 5){
                    pinBatch.draw(pinIds[pinCount++], camera, balls[i].getScaleX(), balls[i].getScaleY(), balls[i].getPosition(), balls[i].getPattern(), null);
                }
            }
            // Pin sprites not used this paint are hidden so none from an earlier paint remain.
            for (int i = pinCount; i < pinIds.length; i++) {
                pinBatch.hide(pinIds[i]);
            }
            if (pinCount > 0) {
                pinBatch.draw(renderer);
            }
            // Draw order is board, balls, board bar, then ballSystem with textureB switched to
            // composite mode 2 and restored afterwards.
            board.draw(renderer);
            ballBatch.draw(renderer);
            board.drawBar(renderer);
            int blend = textureB.getCompositeMode();
            textureB.setCompositeMode(2);
            ballSystem.draw(renderer);
            textureB.setCompositeMode(blend);
        }
        finally {
            renderer.releaseTarget();
        }
        // The HUD and debug overlay are drawn with plain 2D calls after the renderer is released.
        this.drawHud(g);
        // Debug rows start at y 70, one font height apart. Values are truncated to one decimal
        // through (int)(x × 10) / 10, so 2.37 shows as 2.3, and a rectangle marks the selected
        // row.
        if (MainMIDlet.isDebugMode) {
            g.setFont(this.debugFont);
            g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            int charHeight = this.debugFont.getHeight();
            int marginY = 70;
            String modeName = "";
            g.setColor(0xfff000);
            g.drawString("出球间隔时间：" + (int)(this.launchInterval * 10.0f) / 10.0f, 0, marginY + charHeight * 0, Graphics.TOP | Graphics.LEFT);
            g.drawString("球速：" + (int)(this.ballSpeed * 10.0f) / 10.0f, 0, marginY + charHeight * 1, Graphics.TOP | Graphics.LEFT);
            g.drawString("消球数：" + this.ballsToKnock, 0, marginY + charHeight * 2, Graphics.TOP | Graphics.LEFT);
            g.drawString("总时间：" + (int)(this.totalTime * 10.0f) / 10.0f, 0, marginY + charHeight * 3, Graphics.TOP | Graphics.LEFT);
            g.drawString("加一个炸弹的时间：" + (int)(this.bombInterval * 10.0f) / 10.0f, 0, marginY + charHeight * 4, Graphics.TOP | Graphics.LEFT);
            g.drawString("目标收集球数：" + this.targetBalls, 0, marginY + charHeight * 5, Graphics.TOP | Graphics.LEFT);
            g.drawString("球种数：" + this.ballTypes, 0, marginY + charHeight * 6, Graphics.TOP | Graphics.LEFT);
            g.drawString("每轴最大球数：" + this.maxBallsPerAxis, 0, marginY + charHeight * 7, Graphics.TOP | Graphics.LEFT);
            if (this.mode == 0){
                modeName = "速度";
            }
            else if (this.mode == 1){
                modeName = "防御";
            } else if (this.mode == 2){
                modeName = "极限";
            }
            g.drawString("模式：" + modeName, 0, marginY + charHeight * 8, Graphics.TOP | Graphics.LEFT);
            g.setColor(0xff00ff);
            g.drawRect(0, marginY + charHeight * this.debugSelected, 150, charHeight);
        }
    }

    // draws the title bar, timers, mission numbers, score and bomb gauge
    private void drawHud(final Graphics g) {
        // Draws the 2D overlay: mode banners, time bar and clock, mission numbers, challenge
        // record, combo digits, progress gauge, score flash and bomb gauge.
        g.setClip(GameScreen.viewX, GameScreen.viewY, GameScreen.screenWidth, GameScreen.screenHeight);
        g.drawImage(this.groundUpImages[this.mode], 0, 0, Graphics.TOP | Graphics.LEFT);
        // imageLevelMode holds three equal rows, one per mode; for a 90-pixel-high image, mode 2
        // reads the 30 rows starting at y 60.
        DigitRenderer.drawTile(g, this.imageLevelMode, (GameScreen.screenWidth - this.imageLevelMode.getWidth()) / 2, 4 + 2, 0, this.mode * this.imageLevelMode.getHeight() / 3, this.imageLevelMode.getWidth(), this.imageLevelMode.getHeight() / 3);

        //屏幕中间大时钟背景图
        final int barX = (GameScreen.screenWidth - this.imageTitleBar.getWidth()) / 2;
        DigitRenderer.drawTile(g, this.imageTitleBar, barX, 4, 0, 0, 217, 46);
        // Pixels of the 179-wide time bar already used: with totalTime 60 and timeLeft 45, (1 -
        // 0.75) × 179 = 44.75, truncated to 44.
        final int used = (int)((1.0f - this.timeLeft / this.totalTime) * 179);

        //游戏界面上方时间滚动条
        if (this.mode != 2) {
            // In modes 0 and 1 the bar shortens from the right; mode 2 draws the full width from
            // the lower half of the image instead.
            DigitRenderer.drawTile(g, this.imageTimeBar, barX + 35, 4 + 20, 0, 0, 179 - used, 12);
        } else {
            DigitRenderer.drawTile(g, this.imageTimeBar, barX + 35, 4 + 20, 0, this.imageTimeBar.getHeight() / 2, 179, 12);
        }

        //绘制时间，
        drawTimer(g, this.timeLeft, this.imageTime0, this.imageTimeMicro, GameScreen.centerX - 26, 41, this.imageTime0.getWidth() / 12, 12, 8, 10);
        //绘制时间滚动条上的火焰
        if (this.mode != 2) {
            // spriteFrame cycles 0..7 one step per paint and is halved, so each of the 4 fire
            // frames stays for two paints; the fire's x follows the end of the shrinking bar.
            if (this.spriteFrame++ >= 7) {
                this.spriteFrame = 0;
            }
            final int fireWidth = this.imageTimeFire.getWidth() / 4;
            DigitRenderer.drawTile(g, this.imageTimeFire, barX + 179 + 28 - used - 28, 2, this.spriteFrame / 2 * fireWidth, 0, fireWidth, 60);
        }
        g.setClip(GameScreen.viewX, GameScreen.viewY, GameScreen.screenWidth, GameScreen.screenHeight);
        //目标小球
        g.drawImage(this.imageMission, 2, Viewport.originX + 5, Graphics.LEFT | Graphics.TOP);
        // The two numbers come from GameData.levelKeys for the current level.
        DigitRenderer.drawNumber(g, this.imageNumMission, GameData.levelKeys[this.levelIndex][0], 39, Viewport.originX + 5, 12, 14, 12, 0, true);
        DigitRenderer.drawNumber(g, this.imageNumMission, GameData.levelKeys[this.levelIndex][1], 60, Viewport.originX + 5, 12, 14, 12, 0, true);
        // The challenge map shows the stored record in grey: parsed as an int score in mode 1 and
        // as a float time otherwise.
        if (MainScreen.mapType == 15) {
            if (this.mode == 1) {
                final int digitWidth = this.imageScoreGrey.getWidth() / 10;
                DigitRenderer.drawNumber(g, this.imageScoreGrey, Integer.parseInt(this.levelRecords[this.levelIndex]), GameScreen.centerX + 42, GameScreen.screenHeight - 52, digitWidth, 15, digitWidth, 0, false);
            } else {
                final int digitWidth = this.imageTime0Grey.getWidth() / 12;
                float record = Float.parseFloat(this.levelRecords[this.levelIndex]);
                // Outside mode 2 a record with a fraction beyond the tenths is raised to the next
                // tenth before drawing: 12.34 becomes 12.44 and shows as 12.4.
                if (this.mode != 2 && (record * 10.0f - (int)(record * 10.0f) > 0.0f)) {
                    record += 0.1f;
                }
                drawTimer(g, record, this.imageTime0Grey, this.imageTimeMicroGrey, GameScreen.screenWidth - 70, Viewport.originX + 5, digitWidth, 12, 8, 10);
            }
        }
        // A new combo shows large digits while comboTimer is above 5/6 of a second, about the
        // first sixth of a second, then small digits until the timer runs out.
        if (this.comboTimer > 0.0f) {
            final int comboY = (int)(GameScreen.screenHeight * 0.7f);
            if (this.comboTimer <= this.comboThreshold) {
                final int digitWidth = this.imageScoreSmall.getWidth() / 10;
                DigitRenderer.drawNumber(g, this.imageScoreSmall, this.comboLevel, GameScreen.centerX - 13, comboY + 5, digitWidth, 30, digitWidth, 0, false);
            } else {
                final int digitWidth = this.imageScoreBig.getWidth() / 10;
                DigitRenderer.drawNumber(g, this.imageScoreBig, this.comboLevel, GameScreen.centerX - 15, comboY, digitWidth, 35, digitWidth, 0, false);
            }
        }
        g.setClip(GameScreen.viewX, GameScreen.viewY, GameScreen.screenWidth, GameScreen.screenHeight);
        g.drawImage(this.imageUiFrame, 0, GameScreen.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        // The wanted-ball icon appears only in mode 0, the mode where wanted particles count
        // toward the win.
        if (this.mode == 0) {
            g.drawImage(this.imageWantedBall, GameScreen.viewX, GameScreen.screenHeight - 14, Graphics.BOTTOM | Graphics.LEFT);
        }
        final int barY = GameScreen.screenHeight - 31;
        final int width = this.imageScoreBarLimit.getWidth();
        if (this.mode == 0) {
            // Filled width is proportional to progress toward twice targetBalls: width 120, 15
            // collected and target 30 give 30 pixels. The texture is drawn in two pieces split at
            // wheelOffset so it scrolls, and a solid rectangle covers the unfilled part.
            final int filled = width * this.wantedCount / (this.targetBalls << 1);
            DigitRenderer.drawTile(g, this.imageScoreBar, 45, barY, this.wheelOffset, 0, width - this.wheelOffset, 14);
            DigitRenderer.drawTile(g, this.imageScoreBar, width + 45 - this.wheelOffset, barY, 0, 0, this.wheelOffset, 14);
            g.setClip(45, barY, width, 14);
            g.setColor(0x5c5982);
            g.fillRect(filled + 45, barY, width - filled, 19);
            // wheelOffset falls by one per paint and wraps back to the image width, moving the
            // pattern one pixel per frame.
            if (--this.wheelOffset < 0) {
                this.wheelOffset = this.imageScoreBar.getWidth();
            }
        } else if (this.mode == 2) {
            DigitRenderer.drawTile(g, this.imageScoreBarLimit, 45, barY, this.wheelOffset, 0, width - this.wheelOffset, 14);
            DigitRenderer.drawTile(g, this.imageScoreBarLimit, width + 45 - this.wheelOffset, barY, 0, 0, this.wheelOffset, 14);
            if (--this.wheelOffset < 0) {
                this.wheelOffset = this.imageScoreBarLimit.getWidth();
            }
        } else if (this.mode == 1) {
            final int digitWidth = this.imageScore.getWidth() / 10;
            DigitRenderer.drawNumber(g, this.imageScore, this.score, GameScreen.centerX + 42, GameScreen.screenHeight - 31, digitWidth, 15, digitWidth, 0, false);
        }

        //绘制获得得分的动画
        if (this.cooldown-- >= 0) {
            if (this.mode != 0) {
                DigitRenderer.drawTile(g, this.imageScoreLight, 1, GameScreen.screenHeight - 33, this.cooldown * 43, 0, 43, 19);
            } else {
                DigitRenderer.drawTile(g, this.imageWantedBallLight, 0, GameScreen.screenHeight - 55, this.cooldown * 42, 0, 42, 42);
            }
        }

        //绘制炸弹
        if (this.flashTimer > 0.0f) {
            if (this.flashTimer % 2.0f == 0.0f) {
                DigitRenderer.drawTile(g, this.imageBomb, GameScreen.screenWidth - 39, GameScreen.screenHeight - 51, 0, 0, 38, 38);
            } else {
                DigitRenderer.drawTile(g, this.imageBombLight, 180, 243, 0, 0, 60, 40);
                DigitRenderer.drawTile(g, this.imageBomb, GameScreen.screenWidth - 39, GameScreen.screenHeight - 51, 38, 0, 38, 38);
            }
        } else {
            // Without a flash the icon shows refill progress: the top bombTimer / bombInterval ×
            // 38 rows come from column 0 and the rest from column 38, so 7.5 of 10 seconds gives
            // 28 rows.
            final int filled = (int)(this.bombTimer / this.bombInterval * 38);
            DigitRenderer.drawTile(g, this.imageBomb, GameScreen.screenWidth - 39, GameScreen.screenHeight - 51, 0, 0, 38, filled);
            DigitRenderer.drawTile(g, this.imageBomb, GameScreen.screenWidth - 39, GameScreen.screenHeight - 51 + filled, 38, filled, 38, 38 - filled);
        }
        DigitRenderer.drawNumber(g, this.imageNumBomb, this.bombsLeft, GameScreen.screenWidth - 11, GameScreen.screenHeight - 46, 5, 6, 5, 0, false);
        // The key hint is hidden in the fail state, which draws its own footer.
        if (this.state != 107) {
            g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            g.drawImage(this.keyImages[1], GameScreen.screenWidth - 17, GameScreen.screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * Draws mm:ss.t from digit strips. digits holds 12 cells, 0–9 followed by two separator cells
     * drawn after the minutes and after the seconds, and a zero cell is added before single-digit
     * minutes and seconds. For 90.5 seconds: minutes 1, seconds 30, tenths 5.
     */
    private static void drawTimer(final Graphics g, final float seconds, final Image digits, final Image tenthDigits, final int x, final int y, final int digitWidth, final int digitHeight, final int tenthWidth, final int tenthHeight) {
        final int minutes = (int)(seconds / 60.0f);
        final int secs = (int)seconds % 60;
        final int tenths = (int)((seconds - (int)seconds) * 10.0f);
        DigitRenderer.drawNumber(g, digits, minutes, x, y, digitWidth, 12, digitWidth, 0, false);
        if (minutes < 10) {
            DigitRenderer.drawTile(g, digits, x - digitWidth, y, 0, 0, digitWidth, 12);
        }
        DigitRenderer.drawTile(g, digits, x + digitWidth, y, digitWidth * 10, 0, digitWidth, 12);
        DigitRenderer.drawNumber(g, digits, secs, x + digitWidth * 3, y, digitWidth, 12, digitWidth, 0, false);
        if (secs < 10) {
            DigitRenderer.drawTile(g, digits, x + (digitWidth << 1), y, 0, 0, digitWidth, 12);
        }
        DigitRenderer.drawTile(g, digits, x + (digitWidth << 2), y, digitWidth * 11, 0, digitWidth, 12);
        if (tenths < 10) {
            DigitRenderer.drawNumber(g, tenthDigits, tenths, x + digitWidth * 5 - (digitWidth - 8), y + 2, 8, 10, 8, 0, false);
        } else {
            DigitRenderer.drawNumber(g, tenthDigits, 0, x + digitWidth * 5 - (digitWidth - 8), y + 2, 8, 10, 8, 0, false);
        }
    }

    /**
     * Formats seconds as mm:ss.t for the result screens, for example 90.5 as "01:30.5"; minutes
     * are not limited to two digits, so 600 gives "10:00.0".
     */
    private void drawTimeText(final Graphics g, float seconds, final BitmapText font, final int x, final int y, final int anchor) {
        // Outside mode 2 a value with a fraction beyond the tenths is raised to the next tenth,
        // matching the rounding of the HUD record display.
        if (this.mode != 2 && seconds * 10.0f - (int)(seconds * 10.0f) > 0.0f) {
            seconds += 0.1f;
        }
        String string = "";
        final int minutes = (int)(seconds / 60.0f);
        final int secs = (int)seconds % 60;
        final int tenths = (int)((seconds - (int)seconds) * 10.0f);
        if (minutes < 10) {
            string = string + "0";
        }
        string = string + minutes;
        string = string + ":";
        if (secs < 10) {
            string = string + "0";
        }
        string = string + secs;
        string = string + ".";
        font.drawString(g, string + tenths, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Plays sound 2, counts particles whose data is named "y" toward the mode-0 goal, and starts
     * the HUD score flash.
     */
    public final void onTouch(final Particle particle) {
        playSound(2);
        if (particle.getData().getName().equals("y")) {
            this.wantedCount++;
        }
        this.cooldown = 3;
    }

    /**
     * Non-positive combos are ignored. Score grows by 10 × 2^(n-1), so n = 1 gives 10 and n = 3
     * gives 40; the combo display then runs for one second.
     */
    public final void addCombo(final int n) {
        if (n <= 0) {
            return;
        }
        this.comboTimer = 1.0f;
        this.comboThreshold = 5.0f * this.comboTimer / 6.0f;
        this.comboLevel = n;
        this.score += 10 * (1 << n - 1);
    }

    /**
     * Sends the screen back to the menu state; savedState is left as it was and not used.
     */
    public final void showMenu() {
        this.paused = false;
        this.state = 1;
    }

    /**
     * Returns to the state saved by pause and clears the pause flag checked in play.
     */
    public final void resumeFromPause() {
        this.paused = false;
        this.state = this.savedState;
    }

    /**
     * Copies one level-table row in fixed column order (mode, target, speed, knock count, ball
     * types, launch interval, balls per axis, total time, bomb interval), replacing any debug
     * edits. State 103 makes the next update reset the session.
     */
    public final void loadLevel(final int n) {
        int levelIndex = (this.levelIndex = n);
        this.mode = (int)GameData.levelParams[levelIndex][0];
        this.targetBalls = (int)GameData.levelParams[levelIndex][1];
        this.ballSpeed = GameData.levelParams[levelIndex][2];
        this.ballsToKnock = (int)GameData.levelParams[levelIndex][3];
        this.ballTypes = (int)GameData.levelParams[levelIndex][4];
        this.launchInterval = GameData.levelParams[levelIndex][5];
        this.maxBallsPerAxis = (int)GameData.levelParams[levelIndex][6];
        this.totalTime = GameData.levelParams[levelIndex][7];
        this.bombInterval = GameData.levelParams[levelIndex][8];
        this.state = 103;
    }

    /**
     * Creates one group of objects per step number; step numbers without a case do nothing. Most
     * image steps check for null first, so repeating them does not reload, but steps 10, 12, 15,
     * 30, 80 and 85 create new objects every time. An exception is printed and ends the step,
     * leaving any field not yet assigned unchanged.
     */
    public final void loadAssets(final int step) {
        try {
            switch (step) {
                case 10: {
                    this.camera = new SceneNode();
                    this.camera.setPerspective(0.025f, 1000.0f, 60.0f);
                    break;
                }
                case 12: {
                    // textureA is shared by the ball and pin batches; drawBackground changes
                    // textureB's composite mode while ballSystem draws.
                    this.textureA = ParticleFactory.newTexturedState(1, GameScreen.resRoot + "/" + "tex1" + ".png", 0, 1, 0);
                    this.textureB = ParticleFactory.newTexturedState(1, GameScreen.resRoot + "/" + "tex2" + ".png", 0, 1, 0);
                    break;
                }
                case 15: {
                    this.board = new ColumnBoard(this);
                    // Batch capacities are 4 per sprite: 200 = 4 × 50 balls and 4 × 7 for the
                    // pins. Every sprite is added with the same zero-filled corner array.
                    this.ballBatch = ParticleFactory.newCursor((byte) 0, this.textureA, 200);
                    this.ballModelIds = new int[50];
                    short[] corners = new short[12];
                    for (int i = 0; i < 50; ++i) {
                        this.balls[i] = new BarMover(this, ballRadius, -1, -1);
                        this.ballModelIds[i] = this.ballBatch.addSprite(corners, null);
                    }
                    this.pinBatch = ParticleFactory.newCursor((byte) 0, this.textureA, 4 * 7);
                    this.pinIds = new int[7];
                    for (int i = 0; i < 7; ++i) {
                        this.pinIds[i] = this.pinBatch.addSprite(corners, null);
                    }
                    break;
                }
                case 20: {
                    // The ball system is created and initialised only once and kept across levels;
                    // resetLevel later clears it.
                    if (this.ballSystem == null) {
                        this.ballSystem = new BallSystem(this);
                        this.ballSystem.init();
                        break;
                    }
                    break;
                }
                case 30: {
                    this.groundImages[0] = Image.createImage(GameScreen.commonRes + "/" + "ground" + ".png");
                    this.groundImages[1] = Image.createImage(GameScreen.commonRes + "/" + "ground1" + ".png");
                    this.groundImages[2] = Image.createImage(GameScreen.commonRes + "/" + "ground2" + ".png");
                    // Each ground image is also handed to its own GroundSprite callback.
                    this.groundSprites[0] = new GroundSprite();
                    this.groundSprites[0].onImage(this.groundImages[0]);
                    this.groundSprites[1] = new GroundSprite();
                    this.groundSprites[1].onImage(this.groundImages[1]);
                    this.groundSprites[2] = new GroundSprite();
                    this.groundSprites[2].onImage(this.groundImages[2]);
                    break;
                }
                case 33: {
                    if (this.imageTitleBar == null) {
                        this.imageTitleBar = Image.createImage(GameScreen.commonRes + "/" + "UI_1" + ".png");
                    }
                    if (this.imageUiFrame == null) {
                        this.imageUiFrame = Image.createImage(GameScreen.commonRes + "/" + "UI_2" + ".png");
                        break;
                    }
                    break;
                }
                case 35: {
                    if (this.imageLevelMode == null) {
                        this.imageLevelMode = Image.createImage(GameScreen.commonRes + "/" + "ui_level_mode" + ".png");
                    }
                    if (this.imageWantedBall == null) {
                        this.imageWantedBall = Image.createImage(GameScreen.commonRes + "/" + "ui_wantedball" + ".png");
                        break;
                    }
                    break;
                }
                case 36: {
                    if (this.imageWantedBallLight == null) {
                        this.imageWantedBallLight = Image.createImage(GameScreen.commonRes + "/" + "ui_wantedball_light" + ".png");
                    }
                    if (this.imageTimeFire == null) {
                        this.imageTimeFire = Image.createImage(GameScreen.commonRes + "/" + "ui_timebar_fire" + ".png");
                        break;
                    }
                    break;
                }
                case 38: {
                    if (this.imageTimeBar == null) {
                        this.imageTimeBar = Image.createImage(GameScreen.commonRes + "/" + "ui_timebar" + ".png");
                    }
                    if (this.imageTime0 == null) {
                        this.imageTime0 = Image.createImage(GameScreen.commonRes + "/" + "time0" + ".png");
                        break;
                    }
                    break;
                }
                case 40: {
                    if (this.imageTime0Grey == null) {
                        this.imageTime0Grey = Image.createImage(GameScreen.commonRes + "/" + "time0_grey" + ".png");
                    }
                    if (this.imageTimeMicro == null) {
                        this.imageTimeMicro = Image.createImage(GameScreen.commonRes + "/" + "ui_time_micro" + ".png");
                        break;
                    }
                    break;
                }
                case 41: {
                    if (this.imageTimeMicroGrey == null) {
                        this.imageTimeMicroGrey = Image.createImage(GameScreen.commonRes + "/" + "ui_time_micro_grey" + ".png");
                    }
                    if (this.imageScoreBig == null) {
                        this.imageScoreBig = Image.createImage(GameScreen.commonRes + "/" + "ui_score_big" + ".png");
                        break;
                    }
                    break;
                }
                case 44: {
                    if (this.imageScoreSmall == null) {
                        this.imageScoreSmall = Image.createImage(GameScreen.commonRes + "/" + "ui_score_small" + ".png");
                    }
                    if (this.imageScore == null) {
                        this.imageScore = Image.createImage(GameScreen.commonRes + "/" + "UI_score" + ".png");
                    }
                    if (this.imageScoreGrey == null) {
                        this.imageScoreGrey = Image.createImage(GameScreen.commonRes + "/" + "UI_score_grey" + ".png");
                        break;
                    }
                    break;
                }
                case 48: {
                    if (this.imageBomb == null) {
                        this.imageBomb = Image.createImage(GameScreen.commonRes + "/" + "ui_bomb" + ".png");
                    }
                    if (this.imageBombLight == null) {
                        this.imageBombLight = Image.createImage(GameScreen.commonRes + "/" + "ui_bomb_light" + ".png");
                    }
                    if (this.imageScoreBar == null) {
                        this.imageScoreBar = Image.createImage(GameScreen.commonRes + "/" + "ui_score_bar" + ".png");
                        break;
                    }
                    break;
                }
                case 50: {
                    if (this.imageScoreBarLimit == null) {
                        this.imageScoreBarLimit = Image.createImage(GameScreen.commonRes + "/" + "ui_score_bar_limit" + ".png");
                    }
                    if (this.imageScoreLight == null) {
                        this.imageScoreLight = Image.createImage(GameScreen.commonRes + "/" + "ui_score_light" + ".png");
                        break;
                    }
                    break;
                }
                case 52: {
                    if (this.imageMission == null) {
                        this.imageMission = Image.createImage(GameScreen.commonRes + "/" + "ui_mission" + ".png");
                    }
                    if (this.imageNumMission == null) {
                        this.imageNumMission = Image.createImage(GameScreen.commonRes + "/" + "num_mission" + ".png");
                        break;
                    }
                    break;
                }
                case 56: {
                    if (this.imageNumBomb == null) {
                        this.imageNumBomb = Image.createImage(GameScreen.commonRes + "/" + "num_bomb" + ".png");
                    }
                    if (this.groundUpImages == null) {
                        this.groundUpImages = new Image[3];
                        this.groundUpImages[0] = Image.createImage(GameScreen.commonRes + "/" + "ground_up" + ".png");
                        this.groundUpImages[1] = Image.createImage(GameScreen.commonRes + "/" + "ground_up1" + ".png");
                        this.groundUpImages[2] = Image.createImage(GameScreen.commonRes + "/" + "ground_up2" + ".png");
                    }
                    if (this.cup == null) {
                        this.cup = new SpriteAnimator(GameScreen.commonRes + "/" + "cup" + ".dat", GameScreen.commonRes + "/" + "cup" + ".png");
                        this.cup.setAnimation(0);
                        break;
                    }
                    break;
                }
                case 60: {
                    if (this.resultImage == null) {
                        this.resultImage = Image.createImage(GameScreen.commonRes + "/" + "reslut" + ".png");
                    }
                    if (this.titleImage == null) {
                        this.titleImage = Image.createImage(GameScreen.commonRes + "/" + "gettitle" + ".png");
                        break;
                    }
                    break;
                }
                case 62: {
                    if (this.breakRecordImage == null) {
                        this.breakRecordImage = Image.createImage(GameScreen.commonRes + "/" + "break_record" + ".png");
                        break;
                    }
                    break;
                }
                case 70: {
                    if (this.tutorial == null) {
                        this.tutorial = new SpriteAnimator(GameScreen.commonRes + "/" + "tutorial" + ".dat", GameScreen.commonRes + "/" + "02" + ".png");
                    }
                    break;
                }
                case 80: {
                    // Sound setup is split over two steps. Step 80 creates and loads the snap and
                    // explosion players and creates the bomb player, which step 85 then loads, so
                    // step 85 needs step 80 first.
                    GameScreen.sndSnap = new MusicPlayer();
                    GameScreen.sndSnap.play(GameScreen.commonRes + "/" + "ballsnap" + ".mid", "audio/midi", 1);
                    GameScreen.sndExplosion = new MusicPlayer();
                    GameScreen.sndExplosion.play(GameScreen.commonRes + "/" + "ballexplosion" + ".mid", "audio/midi", 1);
                    GameScreen.sndBomb = new MusicPlayer();
                    break;
                }
                case 85: {
                    GameScreen.sndBomb.play(GameScreen.commonRes + "/" + "bomb" + ".mid", "audio/midi", 1);
                    GameScreen.sndParticle = new MusicPlayer();
                    GameScreen.sndParticle.play(GameScreen.commonRes + "/" + "particle" + ".mid", "audio/midi", 1);
                    GameScreen.sndWin = new MusicPlayer();
                    GameScreen.sndWin.play(GameScreen.commonRes + "/" + "win" + ".mid", "audio/midi", 1);
                    GameScreen.sndFail = new MusicPlayer();
                    GameScreen.sndFail.play(GameScreen.commonRes + "/" + "fail" + ".mid", "audio/midi", 1);
                    break;
                }
                default:
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stores the global sound flag. In the menu or saving state it tries to play bgm, and
     * switching off stops bgm, so bgm must already exist.
     */
    public final void setSound(final boolean on) {
        GameScreen.soundEnabled = on;
        if (this.state == 1 || this.state == 90) {
            GameScreen.playSound(0);
        }
        if (!on) {
            bgm.stop();
        }
    }

    /**
     * Sets defaults first (level 0 open, the rest at 1, all titles unearned, records from
     * GameData.defaultRecords), then overwrites each part found in RecordStorage. Each saved array
     * is read up to this object's array length, and the saved challenge array needs two entries.
     */
    public final void loadProgress() {
        for (int n = 1; n < this.levelLock.length; n = n + 1) {
            this.levelLock[n] = 1;
        }
        //初始化称号
        for (int n2 = 0; n2 < this.playerTitle.length; n2 = n2 + 1) {
            this.playerTitle[n2] = 1;
        }
        for (int n3 = 0; n3 < this.levelRecords.length; n3 = n3 + 1) {
            this.levelRecords[n3] = GameData.defaultRecords[n3];
        }
        final RecordStorage instance = RecordStorage.getInstance();
        byte[] levelLock;
        if (this.levelLock != null && (levelLock = instance.loadBytes("3dumc_level_lock")) != null) {
            for (int n4 = 0; n4 < this.levelLock.length; n4 = n4 + 1) {
                this.levelLock[n4] = levelLock[n4];
            }
        }
        byte[] playerTitle;
        if (this.playerTitle != null && (playerTitle = instance.loadBytes("3dumc_player_title")) != null) {
            for (int n5 = 0; n5 < this.playerTitle.length; n5 = n5 + 1) {
                this.playerTitle[n5] = playerTitle[n5];
            }
        }
        for (int n6 = 0; n6 < this.levelRecords.length; n6 = n6 + 1) {
            String string;
            if ((string = instance.loadString("3dumc_level_record" + n6)) != null) {
                this.levelRecords[n6] = string;
            }
        }
        byte[] recordBreak;
        if (this.recordBreak != null && (recordBreak = instance.loadBytes("3dumc_record_break")) != null) {
            for (int n7 = 0; n7 < this.recordBreak.length; n7 = n7 + 1) {
                this.recordBreak[n7] = recordBreak[n7];
            }
        }
        int[] challengeTimes;
        if ((challengeTimes = instance.loadIntArray("3dumc_chal_times")) != null) {
            this.challengeTimes[0] = challengeTimes[0];
            this.challengeTimes[1] = challengeTimes[1];
        }
    }

    /**
     * Clears per-session counters before a level starts. The clock starts full in modes 0 and 1
     * and at zero in mode 2, and bombs start at none with a full timer, so the first bomb comes
     * after bombInterval.
     */
    private void resetLevel() {
        this.tutorialStep = 0;
        this.tutorialShown = -1;
        if (this.levelIndex == 0) {
            this.tutorial.setAnimation(this.tutorialStep);
        }
        // Key hint images are loaded once; an IOException leaves that entry null.
        if (this.keyImages == null) {
            this.keyImages = new Image[2];
            int n = 0;
            while (n < this.keyImages.length) {
                try {
                    this.keyImages[n] = Image.createImage(GameScreen.commonRes + "/" + "KEY" + n + ".png");
                } catch (IOException ex) {}
                ++n;
            }
        }
        this.ballsInTarget = 0;
        this.ballsHit = 0;
        if (this.mode != 2) {
            this.timeLeft = this.totalTime;
        }
        else {
            this.timeLeft = 0.0f;
        }
        this.score = 0;
        this.bombsLeft = 0;
        this.bombTimer = this.bombInterval;
        this.cooldown = -1;
        this.wantedCount = 0;
        this.rewardList.removeAllElements();
        this.newRecord = false;
        this.comboTimer = 0.0f;
        this.displayTime = 0.0f;
        this.displayedBalls = 0;
        this.displayedScore = 0;
        // The tutorial is offered only on the story map; elsewhere it counts as done.
        if (MainScreen.mapType == 14) {
            this.tutorialDone = false;
        }
        else {
            this.tutorialDone = true;
        }
        // Every pool slot returns to the inactive type and side -1 before the board and ball
        // system are reset.
        for (int i = 0; i < 50; i++) {
            balls[i].reset(-1, -1, ballRadius);
        }
        board.reset();
        board.setBackdrop(balls[49]);
        ballSystem.reset();
        // Resetting both current and target angles lets updateAim place the camera at its start
        // pose at once; aimIndex is then set to 3 explicitly.
        angleX = 20.0f;
        targetAngleX = 20.0f;
        angleY = 10.0f;
        targetAngleY = 10.0f;
        updateAim();
        aimIndex = 3;
        // Every challenge-level reset counts as an attempt, retries through state 103 included.
        if (MainScreen.mapType == 15) {
            challengeTimes[1]++;
        }
    }

    /**
     * Maps direction keys to an aim row and camera angles, then rebuilds the eye position. Right
     * picks row 0 or 2 and left row 1 or 3 by comparing eye y with the midpoint of rows 0 and 2,
     * (-16.73 - 18.67) / 2 = -17.7 scaled by ballScale. Down picks 2 or 3 and up 0 or 1 by the
     * sign of eye x. These choices read the eye position from before this call's update.
     */
    private void updateAim() {

        if (Input.pressed(8)) {//向右旋转90

            if (cameraPos[1] > (aimPositions[0][1] + aimPositions[2][1]) / 2 * ballScale) {
                aimIndex = 0;
            }
            else {
                aimIndex = 2;
            }

            aimVector[0] = aimPositions[aimIndex][0] * ballScale;
            aimVector[1] = aimPositions[aimIndex][1] * ballScale;
            aimVector[2] = aimPositions[aimIndex][2] * ballScale;
        }
        if (Input.pressed(4)) {//向左旋转90
            if (cameraPos[1] > (aimPositions[0][1] + aimPositions[2][1]) / 2 * ballScale) {
                aimIndex = 1;
            }
            else {
                aimIndex = 3;
            }
            aimVector[0] = aimPositions[aimIndex][0] * ballScale;
            aimVector[1] = aimPositions[aimIndex][1] * ballScale;
            aimVector[2] = aimPositions[aimIndex][2] * ballScale;
        }

        if (Input.pressed(2)) {
            if(cameraPos[0] < 0){
                aimIndex = 2;
            }
            else{
                aimIndex = 3;
            }
            aimVector[0] = aimPositions[aimIndex][0] * ballScale;
            aimVector[1] = aimPositions[aimIndex][1] * ballScale;
            aimVector[2] = aimPositions[aimIndex][2] * ballScale;
        }
        if (Input.pressed(1)) {

            if(cameraPos[0] < 0){
                aimIndex = 0;
            }
            else{
                aimIndex = 1;
            }
            aimVector[0] = aimPositions[aimIndex][0] * ballScale;
            aimVector[1] = aimPositions[aimIndex][1] * ballScale;
            aimVector[2] = aimPositions[aimIndex][2]* ballScale;
        }

        // Base eye point that is rotated to give cameraPos each frame.
        float[] cameraPos2 = { 0.0f, -14.936f, 17.064001f };

        // Left and right set the Z-rotation target to +20 or -20 degrees; up and down set the
        // X-rotation target to +10 or -10.
        if (Input.pressed(4)) {
            this.targetAngleX = 20.0f;
        }
        if (Input.pressed(8)) {
            this.targetAngleX = -20.0f;
        }
        if (Input.pressed(1)) {
            this.targetAngleY = 10.0f;
        }
        if (Input.pressed(2)) {
            this.targetAngleY = -10.0f;
        }
        // While either angle is more than 0.5 from its target, the rotation is built from the
        // current angles and each angle then moves a quarter of its gap: from 20 toward -20 the
        // next values are 10, then 2.5. Once both are close, the targets are used directly, so the
        // camera settles exactly on them.
        if (Math.abs(this.targetAngleX - this.angleX) > 0.5f || Math.abs(this.targetAngleY - this.angleY) > 0.5f) {
            this.vector.set(cameraPos2[0], cameraPos2[1], cameraPos2[2]);
            this.rotation.reset();
            this.rotation.rotateZLocal(this.angleX);
            this.angleX += (this.targetAngleX - this.angleX) / 4.0f;
            this.rotation.rotateXLocal(this.angleY);
            this.angleY += (this.targetAngleY - this.angleY) / 4.0f;
            this.vector.transform(this.rotation);
            this.cameraPos[0] = this.vector.getX();
            this.cameraPos[1] = this.vector.getY();
            this.cameraPos[2] = this.vector.getZ();
        } else {
            this.vector.set(cameraPos2[0], cameraPos2[1], cameraPos2[2]);
            this.rotation.reset();
            this.rotation.rotateZLocal(this.targetAngleX);
            this.rotation.rotateXLocal(this.targetAngleY);
            this.vector.transform(this.rotation);
            this.cameraPos[0] = this.vector.getX();
            this.cameraPos[1] = this.vector.getY();
            this.cameraPos[2] = this.vector.getZ();
        }
        this.camera.setLookAt(this.cameraPos, this.cameraTarget, this.cameraUp);
    }

    /**
     * Moves every active ball not yet attached. Once it has arrived, its coordinate is compared
     * with its side's column length: side 0 needs x < limit, side 1 x > -limit, side 2 y < limit
     * and side 3 y > -limit.
     */
    private void updateBalls(final float n) {
        for (int i = 0; i < this.balls.length; ++i) {
            final BarMover ball;
            if ((ball = this.balls[i]).isActive() && !ball.isAttached()) {
                ball.update(n, this.cameraPos, null);
                if (ball.hasArrived()) {
                    final float limit = this.board.findColumn(ball.getSide()).getLength();
                    final boolean reachedX = (ball.getSide() == 0 && ball.getX() < limit) || (ball.getSide() == 1 && ball.getX() > -limit);
                    final boolean reachedY = (ball.getSide() == 2 && ball.getY() < limit) || (ball.getSide() == 3 && ball.getY() > -limit);
                    // A ball that reached its column but cannot be placed ends the level: a win in
                    // mode 2, a loss otherwise. The method returns at once, so later balls are not
                    // moved this frame.
                    if ((reachedX || reachedY) && !this.board.tryPlace(ball)) {
                        if (this.mode == 2) {
                            this.winLevel();
                            return;
                        }
                        this.loseLevel();
                        return;
                    }
                }
            }
        }
    }

    /**
     * Grants each title at most once, since awarding clears its flag. Title 0 comes from winning
     * the level with index 14, titles 1–3 from three records on this level in modes 0, 2 and 1,
     * and title 4 when every level's lock byte is 2.
     */
    private void checkRewards() {
        if (this.levelIndex == 14 && this.playerTitle[0] == 1) {
            this.playerTitle[0] = 0;
            this.rewardList.addElement(new Integer(0));
        }
        if (this.recordBreak[this.levelIndex] >= 3) {
            if (this.mode == 0 && this.playerTitle[1] == 1) {
                this.playerTitle[1] = 0;
                this.rewardList.addElement(new Integer(1));
            } else if (this.mode == 2 && this.playerTitle[2] == 1) {
                this.playerTitle[2] = 0;
                this.rewardList.addElement(new Integer(2));
            } else if (this.mode == 1 && this.playerTitle[3] == 1) {
                this.playerTitle[3] = 0;
                this.rewardList.addElement(new Integer(3));
            }
        }
        boolean allWon = true;
        for (int i = 0; i < this.levelLock.length; i = i + 1) {
            if (this.levelLock[i] == 1 || this.levelLock[i] == 0) {
                allWon = false;
                break;
            }
        }
        if (allWon && this.playerTitle[4] == 1) {
            this.playerTitle[4] = 0;
            this.rewardList.addElement(new Integer(4));
        }
    }

    /**
     * Starts the win sequence and updates progress. On the story map the level is marked won and
     * neighbouring levels are opened; elsewhere the record is compared and stored. Rewards are
     * then checked.
     */
    private void winLevel() {
        this.state = 80;
        GameScreen.playSound(5);
        if (MainScreen.mapType == 14) {
            this.levelLock[this.levelIndex] = 2;
            // Reads five entries of MainScreen.levelFlags at the current cursorPos. Each is split
            // into its high and low byte and turned into a level index by
            // MainScreen.countEntriesBelow, and any of those levels still at 1 is set to 0.
            for (int i = 0; i < 5; i = i + 1) {
                final int y;
                if (this.levelLock[y = MainScreen.countEntriesBelow(MainScreen.levelFlags[MainScreen.cursorPos >> 8][MainScreen.cursorPos & 0xF][i] >> 8, MainScreen.levelFlags[MainScreen.cursorPos >> 8][MainScreen.cursorPos & 0xF][i] & 0xFF)] == 1) {
                    this.levelLock[y] = 0;
                }
            }
        }
        // Record rules per mode: mode 0 keeps the smallest elapsed time, mode 1 the highest score,
        // mode 2 the longest survival, and an empty record is always beaten. With totalTime 60 and
        // timeLeft 22.5 the stored text is "37.5".
        if (MainScreen.mapType != 14) {
            this.newRecord = false;
            switch (this.mode) {
                case 0: {
                    if (this.levelRecords[this.levelIndex].length() == 0 || this.totalTime - this.timeLeft < Float.parseFloat(this.levelRecords[this.levelIndex])) {
                        this.levelRecords[this.levelIndex] = "" + (this.totalTime - this.timeLeft);
                        this.newRecord = true;
                        break;
                    }
                    break;
                }
                case 1: {
                    if (this.levelRecords[this.levelIndex].length() == 0 || this.score > Integer.parseInt(this.levelRecords[this.levelIndex])) {
                        this.levelRecords[this.levelIndex] = "" + this.score;
                        this.newRecord = true;
                        break;
                    }
                    break;
                }
                case 2: {
                    if (this.levelRecords[this.levelIndex].length() == 0 || this.timeLeft > Float.parseFloat(this.levelRecords[this.levelIndex])) {
                        this.levelRecords[this.levelIndex] = "" + this.timeLeft;
                        this.newRecord = true;
                        break;
                    }
                    break;
                }
                default:
                    break;
            }
            // Record breaks per level stop counting at 3, the count checkRewards looks for.
            if (this.newRecord && this.recordBreak[this.levelIndex] < 3) {
                ++this.recordBreak[this.levelIndex];
            }
        }
        this.checkRewards();
    }

    /**
     * Starts the fail sequence with the fail sound; update opens the fail panel from state 106.
     */
    private void loseLevel() {
        this.state = 106;
        GameScreen.playSound(6);
    }

    /**
     * Takes the first inactive pool slot and does nothing if all 50 are in use. Kind is random in
     * 0..ballTypes-1 and side random in 0..3 before the ball is reset and activated.
     */
    private void spawnBall() {
        BarMover ball = null;
        for (int i = 0; i < 50; ++i) {
            if (!this.balls[i].isActive()) {
                ball = this.balls[i];
                break;
            }
        }
        if (ball == null) {
            return;
        }
        final int type = Math.abs(this.random.nextInt()) % this.ballTypes;
        int side;
        if ((side = Math.abs(this.random.nextInt()) % 4) == 0) {
            side = 0;
        } else if (side == 1) {
            side = 1;
        } else if (side == 2) {
            side = 2;
        } else if (side == 3) {
            side = 3;
        }
        ball.reset(type, side, ballRadius);
        ball.setActive(true);
    }

    /**
     * Counts the landing, plus a target hit if the kind matches targetType, starts a ballSystem
     * spawn of that kind at the ball's position, and frees the pool slot for spawnBall.
     */
    public final void onBallLanded(final BarMover ball) {
        ++this.ballsHit;
        if (ball.getKind() == this.targetType) {
            ++this.ballsInTarget;
        }

        float[] pos = new float[3];

        pos[0] = ball.getX();
        pos[1] = ball.getY();
        pos[2] = ball.getZ();

        ballSystem.spawn(ball.getKind(), pos);

        ball.setActive(false);
    }

    /**
     * These getters return the live arrays, so changes made by a caller change this screen's
     * progress and are saved in state 90.
     */
    public final byte[] getLevelLock() {
        return this.levelLock;
    }

    public final byte[] getPlayerTitle() {
        return this.playerTitle;
    }

    public final String getRecord(final int n) {
        return this.levelRecords[n];
    }

    public final int[] getChallengeTimes() {
        return this.challengeTimes;
    }

    /**
     * readFully throws EOFException when the stream ends before n bytes are read.
     */
    public static final byte[] readBytes(final DataInputStream dataInputStream, final int n) throws IOException {
        final byte[] array = new byte[n];
        dataInputStream.readFully(array, 0, n);
        return array;
    }

    /**
     * Indexes: 0 bgm, 1 snap, 2 particle, 3 explosion, 4 bomb, 5 win, 6 fail. Nothing plays while
     * sound is off or the player has no underlying player; otherwise it is stopped and started
     * again, and failures are printed.
     */
    public static void playSound(final int n) {
        if (GameScreen.soundEnabled) {
            MusicPlayer sound = null;
            switch (n) {
                case 0:
                    sound = GameScreen.bgm;
                    break;
                case 1:
                    sound = GameScreen.sndSnap;
                    break;
                case 2:
                    sound = GameScreen.sndParticle;
                    break;
                case 3:
                    sound = GameScreen.sndExplosion;
                    break;
                case 4:
                    sound = GameScreen.sndBomb;
                    break;
                case 5:
                    sound = GameScreen.sndWin;
                    break;
                case 6:
                    sound = GameScreen.sndFail;
                    break;
                default:
                    break;
            }
            if (sound != null && sound.player != null) {
                try {
                    sound.stop();
                    sound.player.start();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * The index is not read; only bgm is stopped.
     */
    public static void stopSound(final int n) {
        GameScreen.bgm.stop();
    }
}
