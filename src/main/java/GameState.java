import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * The game itself: the full-screen 240x320 canvas, its loop thread, the key input, the screen
 * state machine (screenMode) and the loading of images, sprite sheets, maps, music and the saved
 * record "feng". The buffer of the canvas is the static graphics that every class draws on.
 */
public class GameState extends GameCanvas implements Runnable, GameConstants {
    static final int SCREEN_TITLE = 0;
    static final int SCREEN_HELP = 1;
    static final int SCREEN_ABOUT = 2;
    static final int SCREEN_ONLINE = 3;
    static final int SCREEN_STORY = 10;
    static final int SCREEN_TOWN = 20;
    static final int SCREEN_SAVE = 25;
    static final int SCREEN_CHAPTER_END = 30;
    static final int SCREEN_CHAPTER = 35;
    static final int SCREEN_ARENA = 40;
    static final int SCREEN_LOAD = 90;
    static final int SCREEN_NEXT_CHAPTER = 95;
    static final int SCREEN_ENDING = 96;
    /**
     * keyStates indexes: how many frames each key has been down, so 1 is the press frame.
     */
    static final int KEY_UP = 0;
    static final int KEY_DOWN = 1;
    static final int KEY_LEFT = 2;
    static final int KEY_RIGHT = 3;
    static final int KEY_FIRE = 4;
    static final int KEY_HEAL = 5;
    static final int KEY_QI = 6;
    static final int KEY_SKILL_A = 8;
    static final int KEY_SKILL_B = 9;
    static final int KEY_SOFT_LEFT = 10;
    static final int KEY_SOFT_RIGHT = 11;
    static final int FRAME_MILLIS = 75;
    static final String RECORD = "feng";
    static final String SITE_URL = "http://www.portal.example";
    /**
     * The fourteen animation values of an entity: the rows of its sheet for idle, walk, hurt,
     * death, attack, special and the five special moves; BattleScreen sets most of them per kind.
     */
    static final int[] ANIMATION_ROWS = {0, 1, 3, 2, 2, 1, 0, 0, 0, 3, 2, 4, 3, 4};

    static GameState instance;
    static Graphics graphics;
    static Font font;
    static int fontHeight;
    static Random random = new Random();
    static PlayerActor player;
    static int stage;
    static int section;
    static int cameraX;
    static int cameraY;
    static int frameCounter;
    static int[] keyStates = new int[12];
    private static boolean[] keysDown = new boolean[12];
    private static boolean[] keysTapped = new boolean[12];
    static boolean scrolling;
    static boolean indoors;
    static boolean fullScreen = true;
    static boolean largeLayout = true;
    static boolean compactMode;
    static boolean mapHidden;
    static boolean townMapHidden;
    static boolean screenBlank;
    static boolean inDialog;
    static boolean menuOpen;
    static boolean curtainActive;
    static boolean showHint;
    static boolean showCombo;
    static boolean comboChanged;
    static int comboMode;
    static int comboCount = 1;
    static int comboTimer;
    static int comboStep;
    static int comboIcon;
    static boolean flashActive;
    static int flashFrame;
    static boolean refreshHud;
    static boolean effectFlash;
    static boolean skillFlash;
    static int hurtSound;
    static int weatherFrame;
    static Image weatherImage;
    static SpriteSheet weatherSprite;
    static int weaponEffect;
    static int playerLevel = 1;
    static int savedArea;
    static int skillCharges;
    static int gameMode;
    static int retryTimer;
    static int resultState;
    static boolean battleLost;
    static boolean autoSkill;
    static boolean autoWalk;
    static boolean invincible;
    static boolean spawnVisible;
    static boolean[] targetHit = new boolean[0];
    static int[][] targetPositions = new int[0][];
    static boolean timerWander;
    static int textHeight;
    static Image iconSheet;
    static Image iconSheet2;
    static Image tilesetImage;
    static boolean musicEnabled = true;
    static boolean musicForced;
    static boolean keepMusicLoaded;
    static boolean musicPaused;
    static boolean musicSuspended;

    Settings settings = new Settings();
    IntroScreen intro;
    TownView hero;
    GameRenderer renderer;
    int screenMode;
    int menuCursor;
    int textScroll;
    Image backgroundImage;
    Image titleImage;
    Image menuImage;
    Image arrowImage;
    Image uiImage;
    Image uiSheet;
    Image buttonImage;
    Image buttonSheet;
    Image topPanel;
    Image bottomPanel;
    Image curtainImage;
    Image worldImage;
    Image[] barImages = new Image[2];
    Image[] flashImages = new Image[3];
    Image[] worldMarks = new Image[5];
    int[][] markPositions = {{40, 110}, {176, 96}, {150, 30}, {30, 40}, {104, 64}};
    int topPanelY;
    int bottomPanelY = 320;
    int curtainStep = -1;
    BattleScreen[] entities = new BattleScreen[0];
    int entityCount;
    int[] drawOrder = {0};
    int activeRange = 4;
    boolean bossTalked;
    boolean bossBeaten;
    boolean dialogPending;
    boolean hintShown;
    boolean hintVisible;
    boolean introShown;
    boolean showingStory;
    boolean storyDone;
    String[] storyLines = new String[0];
    String[] dialogScript = new String[0];
    int dialogLine;
    int scrollLoops;
    int scrollSpeed = 2;
    int scrollY;
    AnimationPlayer bubble = new AnimationPlayer();
    MidiPlayer[] music = new MidiPlayer[3];
    int musicIndex = -1;
    private boolean fightAssetsLoaded;
    private Thread thread;
    private volatile boolean running;

    public GameState() {
        super(false);
        setFullScreenMode(true);
        instance = this;
    }

    public void init() {
        graphics = getGraphics();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        fontHeight = font.getHeight();
        graphics.setFont(font);
        fullScreen = getWidth() >= 240 && getHeight() >= 320;
        largeLayout = fullScreen;
        intro = new IntroScreen(this);
        hero = new TownView(this);
        renderer = new GameRenderer(this);
        player = newPlayer();
        backgroundImage = loadImage("menuback");
        titleImage = loadImage("title");
        menuImage = loadImage("menu");
        uiImage = loadImage("jiemian0");
        arrowImage = uiImage;
        buttonImage = uiImage;
        music[0] = new MidiPlayer("/snd/title.mid", true);
        music[1] = new MidiPlayer("/snd/town.mid", true);
        music[2] = new MidiPlayer("/snd/stage.mid", true);
        setScreen(SCREEN_TITLE);
    }

    public void start() {
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    public void release() {
        running = false;
        for (int i = 0; i < music.length; i++) {
            if (music[i] != null) {
                music[i].release();
            }
        }
    }

    public void run() {
        while (running) {
            long begin = System.currentTimeMillis();
            try {
                step();
            } catch (Exception e) {
                e.printStackTrace();
            }
            long spent = System.currentTimeMillis() - begin;
            if (spent < FRAME_MILLIS) {
                try {
                    Thread.sleep(FRAME_MILLIS - spent);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /**
     * One frame: the keys are counted, the current screen runs and draws, and the buffer is shown.
     */
    synchronized void step() {
        updateKeys();
        frameCounter++;
        resetClip();
        switch (screenMode) {
            case SCREEN_TITLE:
                updateTitle();
                break;
            case SCREEN_HELP:
            case SCREEN_ABOUT:
            case SCREEN_ONLINE:
            case SCREEN_ENDING:
                updateTextPage();
                break;
            case SCREEN_STORY:
                updateStory();
                break;
            case SCREEN_TOWN:
                updateTown();
                break;
            case SCREEN_SAVE:
                saveProgress();
                setScreen(SCREEN_TOWN);
                break;
            case SCREEN_CHAPTER:
            case SCREEN_CHAPTER_END:
                updateChapter();
                break;
            case SCREEN_ARENA:
                updateArena();
                break;
            case SCREEN_LOAD:
                updateLoad();
                break;
            case SCREEN_NEXT_CHAPTER:
                nextChapter();
                break;
        }
        flushGraphics();
    }

    /**
     * Enters a screen and starts the music that goes with it.
     */
    void setScreen(int mode) {
        screenMode = mode;
        textScroll = 0;
        if (mode == SCREEN_TITLE) {
            playMusic(0);
        } else if (mode == SCREEN_TOWN) {
            loadFightAssets();
            hero.loadImages();
            playMusic(1);
        } else if (mode == SCREEN_CHAPTER || mode == SCREEN_ARENA) {
            playMusic(2);
        }
    }

    void playMusic(int index) {
        if (musicIndex != index && musicIndex >= 0 && music[musicIndex] != null) {
            music[musicIndex].stop();
        }
        musicIndex = index;
        if (index >= 0 && music[index] != null) {
            music[index].play();
        }
    }

    // ----------------------------------------------------------------- title menu

    int menuItemCount() {
        return settings.shortMenu ? 5 : 7;
    }

    /**
     * The spriteRects row of the selected item: row 1 on in the long layout, row 3 on in the short.
     */
    int selectedMenuRow() {
        return (settings.shortMenu ? 3 : 1) + intro.phase;
    }

    void updateTitle() {
        int count = menuItemCount();
        if (settings.shortMenu && keyStates[KEY_SOFT_RIGHT] == 1) {
            setScreen(SCREEN_TOWN);
            return;
        } else if (keyStates[KEY_UP] == 1 || keyStates[KEY_DOWN] == 1) {
            intro.phase = cycle(intro.phase, keyStates[KEY_DOWN] == 1 ? 1 : -1, count);
        } else if (isConfirm()) {
            chooseMenuRow(selectedMenuRow());
            if (screenMode != SCREEN_TITLE || GameMIDlet.instance == null) {
                return;
            }
        }
        intro.paint();
    }

    void chooseMenuRow(int row) {
        switch (row) {
            case 1:
                startNewGame();
                break;
            case 2:
                continueGame();
                break;
            case 3:
                setScreen(SCREEN_HELP);
                break;
            case 4:
                setScreen(SCREEN_ABOUT);
                break;
            case 5:
                musicEnabled = !musicEnabled;
                playMusic(0);
                break;
            case 6:
                setScreen(SCREEN_ONLINE);
                break;
            case 7:
                running = false;
                GameMIDlet.shutdown();
                break;
        }
    }

    /**
     * Help, about and online information: the text cut into lines, up and down scroll, back returns
     * to the menu; on the online information the left soft key opens the game site.
     */
    void updateTextPage() {
        if (keyStates[KEY_SOFT_RIGHT] == 1 || (screenMode != SCREEN_ONLINE && isConfirm())) {
            setScreen(SCREEN_TITLE);
            return;
        } else if (screenMode == SCREEN_ONLINE && keyStates[KEY_SOFT_LEFT] == 1) {
            openSite();
        }
        String text = screenMode == SCREEN_HELP ? helpText : screenMode == SCREEN_ABOUT ? creditsText
                : screenMode == SCREEN_ENDING ? endingText + "\n\n" + creditsText : onlineInfoText;
        String[] lines = wrapText(text, 200);
        int visible = (280 - 30) / (fontHeight + 2);
        if (keyStates[KEY_DOWN] >= 1 && textScroll < lines.length - visible) {
            textScroll++;
        } else if (keyStates[KEY_UP] >= 1 && textScroll > 0) {
            textScroll--;
        }
        hero.drawMapFrame();
        graphics.setClip(10, 20, 220, 260);
        graphics.setColor(16777215);
        for (int i = textScroll; i < lines.length && i < textScroll + visible; i++) {
            drawText(lines[i], 20, 25 + (i - textScroll) * (fontHeight + 2));
        }
        resetClip();
        hero.drawButtons(0, 0, 2, 26, 27);
    }

    /**
     * Asks the phone to open the game site that the online information names. When the phone must
     * close the game before it can, the game shuts down; otherwise the game goes on while the phone
     * handles the request.
     */
    void openSite() {
        try {
            if (GameMIDlet.instance.platformRequest(SITE_URL)) {
                running = false;
                GameMIDlet.shutdown();
            }
        } catch (ConnectionNotFoundException e) {
            e.printStackTrace();
        }
    }

    // ----------------------------------------------------------------- game progress

    /**
     * Gold, herbs, weapon, skills, level and tasks as a new game starts them, then chapter 0's
     * story, which leads into the opening fight.
     */
    void startNewGame() {
        stage = 0;
        hero = new TownView(this);
        TownView.herbCounts = new int[]{0, 0, 9, 9, 0};
        PlayerActor.frameIndex = 0;
        player = newPlayer();
        playerLevel = 1;
        skillCharges = 3;
        savedArea = 0;
        showStory();
    }

    // ----------------------------------------------------------------- story and dialogs

    /**
     * The chapter's introLines entry scrolls over the world map.
     */
    void showStory() {
        storyLines = wrapText(introLines[stage], 200);
        scrollY = 320 - 40;
        scrolling = true;
        scrollLoops = 0;
        storyDone = false;
        showingStory = true;
        screenMode = SCREEN_STORY;
    }

    /**
     * A key skips the story. After it the new game's opening fight begins with its conversation,
     * where the tutorial's help lines show; a later chapter's opening words play in the town.
     */
    void updateStory() {
        if (isConfirm() || keyStates[KEY_SOFT_RIGHT] == 1) {
            showingStory = false;
            storyDone = true;
        } else {
            renderer.paintScene();
        }
        if (!showingStory) {
            if (stage == 0 && savedArea == 0) {
                startChapter(0);
                storyDone = false;
                String[] opening = new String[dialogueScript[0].length + 1];
                System.arraycopy(dialogueScript[0], 0, opening, 0, dialogueScript[0].length);
                opening[opening.length - 1] = storyTextA;
                playDialog(opening);
            } else {
                setScreen(SCREEN_TOWN);
                playDialog(dialogueScript[stage]);
            }
        }
    }

    void playDialog(String[] script) {
        dialogScript = script;
        dialogLine = 0;
        inDialog = true;
    }

    /**
     * OK or the left soft key shows the next line; after chapter 4's last boss words the ending
     * follows.
     */
    void dialogKeys() {
        if (isConfirm()) {
            dialogLine++;
            if (dialogLine >= dialogScript.length) {
                inDialog = false;
                if (dialogScript == dialogueScriptC[4]) {
                    setScreen(SCREEN_ENDING);
                }
            }
        }
    }

    /**
     * Continue: the saved chapter and progress in the town; with no record the title menu stays.
     */
    void continueGame() {
        if (loadProgress()) {
            setScreen(SCREEN_TOWN);
        }
    }

    static PlayerActor newPlayer() {
        PlayerActor actor = new PlayerActor();
        actor.hp = PlayerActor.maxHp;
        return actor;
    }

    byte[] progressRecord() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(stage);
            out.writeInt(hero.gold);
            out.writeByte(PlayerActor.frameIndex);
            for (int i = 0; i < 3; i++) {
                out.writeByte(player.cooldowns[i]);
            }
            for (int i = 0; i < 5; i++) {
                out.writeInt(TownView.herbCounts[i]);
            }
            for (int i = 0; i < 4; i++) {
                out.writeByte(hero.taskFlags[i][0]);
            }
            out.writeByte(playerLevel);
            out.writeInt(player.exp);
            out.writeInt(skillCharges);
            return bytes.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    void saveProgress() {
        saveRecord(RECORD, progressRecord());
    }

    boolean loadProgress() {
        byte[] data = loadRecord(RECORD);
        if (data == null) {
            return false;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            stage = in.readByte();
            hero = new TownView(this);
            hero.gold = in.readInt();
            PlayerActor.frameIndex = in.readByte();
            player = newPlayer();
            for (int i = 0; i < 3; i++) {
                player.cooldowns[i] = in.readByte();
            }
            for (int i = 0; i < 5; i++) {
                TownView.herbCounts[i] = in.readInt();
            }
            for (int i = 0; i < 4; i++) {
                hero.taskFlags[i][0] = in.readByte();
            }
            playerLevel = in.readByte();
            player.exp = in.readInt();
            skillCharges = in.readInt();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The first record of the store, or null when there is none.
     */
    static byte[] loadRecord(String name) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            return store.getNumRecords() > 0 ? store.getRecord(1) : null;
        } catch (Exception e) {
            return null;
        } finally {
            closeStore(store);
        }
    }

    static void saveRecord(String name, byte[] data) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeStore(store);
        }
    }

    private static void closeStore(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The load path after a lost fight: TownView has taken the stage from the record, the rest of
     * the progress stays as it is in memory, and the town shows.
     */
    void updateLoad() {
        hero.drawFrame();
        if (!hero.loadDone) {
            hero.loadDone = true;
            hero.restoring = false;
            setScreen(SCREEN_TOWN);
        }
    }

    void nextChapter() {
        if (stage < 4) {
            stage++;
            for (int i = 0; i < 4; i++) {
                hero.taskFlags[i][0] = -1;
            }
            saveProgress();
            showStory();
        } else {
            setScreen(SCREEN_TOWN);
        }
    }

    // ----------------------------------------------------------------- town

    /**
     * The town's keys, the way its screens and buttons show them: on the map the arrows choose an
     * area, OK enters it and the left soft key opens the menu; in a panel the left soft key or OK
     * confirms and the right soft key goes back.
     */
    void updateTown() {
        if (inDialog) {
            hero.drawPanel();
            drawDialog();
            dialogKeys();
            return;
        }
        boolean back = keyStates[KEY_SOFT_RIGHT] == 1;
        int vertical = keyStates[KEY_DOWN] == 1 ? 1 : keyStates[KEY_UP] == 1 ? -1 : 0;
        int horizontal = keyStates[KEY_RIGHT] == 1 ? 1 : keyStates[KEY_LEFT] == 1 ? -1 : 0;
        switch (hero.panelMode) {
            case 10:
                if (keyStates[KEY_SOFT_LEFT] == 1) {
                    settings.shortMenu = true;
                    intro.phase = 0;
                    setScreen(SCREEN_TITLE);
                    return;
                } else if (keyStates[KEY_FIRE] == 1) {
                    enterPanel(hero.areaIndex);
                } else if (vertical + horizontal != 0) {
                    hero.areaIndex = (hero.areaIndex + vertical + horizontal + 5) % 5;
                }
                break;
            case 0:
                if (hero.dialogState == 0) {
                    hero.selectedWeapon = (byte) (cycle(hero.selectedWeapon - 1, vertical, 10) + 1);
                    hero.shaking = vertical != 0 || hero.shaking;
                }
                shopKeys(back);
                break;
            case 1:
                if (hero.dialogState == 0) {
                    hero.selectedSkill = (byte) cycle(hero.selectedSkill, vertical, 3);
                }
                shopKeys(back);
                break;
            case 2:
                statusKeys(back, vertical, horizontal);
                break;
            case 3:
                // up and down choose the herb, left and right the quantity, at least 1
                if (hero.dialogState == 0) {
                    hero.selectedRow = cycle(hero.selectedRow, vertical, 5);
                    hero.quantity = Math.max(1, hero.quantity + horizontal);
                }
                shopKeys(back);
                break;
            case 4:
                taskKeys(back, vertical);
                break;
        }
        hero.drawPanel();
    }

    static int cycle(int value, int step, int count) {
        return (value + step + count) % count;
    }

    void enterPanel(int mode) {
        hero.panelMode = mode;
        hero.dialogState = 0;
        hero.subMenu = 0;
        hero.taskState = 0;
        hero.quantity = 1;
    }

    /**
     * Weapons, skills and herbs: OK shows the description or the question, OK again buys, any key
     * closes the result.
     */
    void shopKeys(boolean back) {
        if (hero.dialogState == 2) {
            if (anyKey()) {
                hero.dialogState = 0;
            }
        } else if (isConfirm()) {
            if (hero.dialogState == 1) {
                hero.pendingCheck = true;
            }
            hero.dialogState++;
        } else if (back) {
            if (hero.dialogState == 1) {
                hero.dialogState = 0;
            } else {
                hero.panelMode = 10;
            }
        }
    }

    /**
     * The status panel: its three labels, then the status tabs, rest or the trial modes.
     */
    void statusKeys(boolean back, int vertical, int horizontal) {
        if (hero.subMenu == 0) {
            if (isConfirm()) {
                hero.subMenu = hero.skillRow + 1;
                hero.tab = 0;
                hero.dialogState = 0;
            } else if (back) {
                hero.panelMode = 10;
            } else {
                hero.skillRow = cycle(hero.skillRow, vertical, 3);
            }
        } else if (hero.subMenu == 1) {
            hero.tab = cycle(hero.tab, horizontal, 2);
            if (back || isConfirm()) {
                hero.subMenu = 0;
            }
        } else if (hero.subMenu == 2) {
            if (back) {
                hero.subMenu = 0;
            }
        } else if (hero.dialogState == 2) {
            if (isConfirm() && hero.gold >= itemPrices[hero.modeRow]) {
                startArena(hero.modeRow);
            } else if (back || isConfirm()) {
                hero.dialogState = 0;
            }
        } else if (isConfirm()) {
            hero.dialogState = 2;
        } else if (back) {
            hero.subMenu = 0;
        } else {
            hero.modeRow = cycle(hero.modeRow, vertical, 5);
        }
    }

    /**
     * The task board: accept or complete; the chapter's four tasks with their details, where OK
     * on an open task starts its fight; the reward of a finished task.
     */
    void taskKeys(boolean back, int vertical) {
        if (hero.taskState == 0) {
            if (isConfirm()) {
                hero.taskState = hero.taskStep + 1;
                hero.dialogState = hero.taskState == 2 ? 1 : 0;
            } else if (back) {
                hero.panelMode = 10;
            } else {
                hero.taskStep = cycle(hero.taskStep, vertical, 2);
            }
        } else if (hero.taskState == 1) {
            if (hero.dialogState == 2) {
                if (isConfirm() && hero.taskFlags[hero.taskIndex][0] == -1) {
                    startTask(hero.taskIndex);
                } else if (back || isConfirm()) {
                    hero.dialogState = 0;
                }
            } else if (isConfirm()) {
                hero.dialogState = 2;
            } else if (back) {
                hero.taskState = 0;
            } else {
                hero.taskRow = cycle(hero.taskRow - 1, vertical, 4) + 1;
                hero.taskIndex = hero.taskRow - 1;
            }
        } else if (back || isConfirm()) {
            if (isConfirm() && hero.isTaskDone(hero.taskIndex)) {
                hero.gold += damageTable[stage][hero.taskIndex];
                hero.taskFlags[hero.taskIndex][0] = 1;
                saveProgress();
            }
            hero.taskState = 0;
            hero.dialogState = 0;
        }
    }

    boolean anyKey() {
        for (int i = 0; i < keyStates.length; i++) {
            if (keyStates[i] == 1) {
                return true;
            }
        }
        return false;
    }

    // ----------------------------------------------------------------- chapters

    void loadFightAssets() {
        if (fightAssetsLoaded) {
            return;
        }
        fightAssetsLoaded = true;
        PlayerActor.bodySprite = new SpriteSheet("/data/hero.dat");
        PlayerActor.headSprite = new SpriteSheet("/data/head.dat");
        PlayerActor.weaponSprite = new SpriteSheet("/data/weapon.dat");
        PlayerActor.effectSprite = new SpriteSheet("/data/effect.dat");
        PlayerActor.shieldSprite = new SpriteSheet("/data/shield.dat");
        PlayerActor.auraSprite = new SpriteSheet("/data/aura.dat");
        PlayerActor.bodyImage = loadImage("hero");
        PlayerActor.effectImage = loadImage("effect");
        PlayerActor.shieldImage = loadImage("shield");
        PlayerActor.auraImage = loadImage("aura");
        for (int i = 0; i < 11; i++) {
            PlayerActor.slashFrames[i] = loadImage("slash" + i);
        }
        BattleScreen.frames = new Image[13];
        BattleScreen.sprites = new SpriteSheet[13];
        for (int i = 0; i < 13; i++) {
            BattleScreen.frames[i] = loadImage("enemy" + i);
            BattleScreen.sprites[i] = new SpriteSheet("/data/enemy" + i + ".dat");
        }
        BattleScreen.flagImage = loadImage("flag");
        BattleScreen.flagSprite = new SpriteSheet("/data/flag.dat");
        for (int i = 0; i < 2; i++) {
            BattleScreen.extraImages[i] = loadImage("extra" + i);
            BattleScreen.extraSprites[i] = new SpriteSheet("/data/extra" + i + ".dat");
        }
        BattleScreen.starSprite = new SpriteSheet("/data/star.dat");
        BattleScreen.hitSprite = new SpriteSheet("/data/hit.dat");
        BattleScreen.starImage = loadImage("star");
        BattleScreen.hitImage = loadImage("hit");
        BattleScreen.itemImage = loadImage("item");
        BattleScreen.itemSprite = new SpriteSheet("/data/item.dat");
        BattleScreen.numberImage = loadImage("number");
        ScoreDisplay.digitImage = BattleScreen.numberImage;
        AnimationPlayer.mainSheet = BattleScreen.sprites[0];
        AnimationPlayer.mainImage = BattleScreen.frames[0];
        AnimationPlayer.effectSheet = new SpriteSheet("/data/dust.dat");
        AnimationPlayer.effectImage = loadImage("dust");
        AnimationPlayer.bubbleSheet = new SpriteSheet("/data/bubble.dat");
        AnimationPlayer.bubbleImage = loadImage("bubble");
        AnimationPlayer.tileSheet = new SpriteSheet("/data/tile.dat");
        AnimationPlayer.tileImage = loadImage("tileanim");
        TileMap.walkerSprite = new SpriteSheet("/data/walker.dat");
        TileMap.walkerImage = loadImage("walker");
        weatherSprite = new SpriteSheet("/data/weather.dat");
        weatherImage = loadImage("weather");
        iconSheet = loadImage("soul0");
        iconSheet2 = loadImage("soul1");
        tilesetImage = loadImage("tiles");
        uiSheet = uiImage;
        buttonSheet = loadImage("buttons");
        topPanel = loadImage("toppanel");
        bottomPanel = loadImage("bottompanel");
        curtainImage = loadImage("curtain");
        renderer.digitSheet = loadImage("combo");
        for (int i = 0; i < 2; i++) {
            barImages[i] = loadImage("bar" + i);
        }
        for (int i = 0; i < 3; i++) {
            flashImages[i] = loadImage("flash" + i);
        }
        TileMap.createBuffers(240, 320);
    }

    /**
     * Loads chapter n's map, places the player at its start and spawns section 0, or the arena's
     * wave when the trial arena starts.
     */
    void startChapter(int n) {
        // the first frame after the loading is a black one
        screenBlank = true;
        loadFightAssets();
        stage = n;
        section = screenMode == SCREEN_ARENA ? chapterSections() : 0;
        TileMap.dirty = true;
        TileMap.loadMap("/map/stage" + n + ".dat", true);
        // a chapter's fight walks its map; the trial arena hides the map and keeps to fixed bounds
        boolean arena = screenMode == SCREEN_ARENA;
        mapHidden = arena;
        townMapHidden = arena;
        PlayerActor.weaponFrames[PlayerActor.frameIndex] = loadImage("by" + PlayerActor.frameIndex);
        player.resetStanding();
        cameraX = GameConstants.animationFrames[stage][section][0];
        cameraY = 0;
        scrolling = arena;
        indoors = arena;
        BattleScreen.aiEnabled = true;
        battleLost = false;
        retryTimer = 0;
        resultState = 0;
        storyDone = true;
        bossTalked = false;
        bossBeaten = false;
        dialogPending = true;
        curtainActive = false;
        curtainStep = -1;
        BattleScreen.bossHp[n] = 1;
        topPanelY = -topPanel.getHeight();
        bottomPanelY = 320;
        hero.pendingFlag = false;
        spawnSection();
        setScreen(screenMode == SCREEN_ARENA ? SCREEN_ARENA : SCREEN_CHAPTER);
    }

    /**
     * An accepted task: its counts start over and chapter stage's fight begins.
     */
    void startTask(int task) {
        hero.taskIndex = task;
        hero.rowCount = stage == 1 && task == 1 ? 2 : stage == 1 && task == 2 ? 3 : 1;
        for (int i = 0; i < hero.counts.length; i++) {
            hero.counts[i] = 0;
        }
        if (task == 0 && (stage == 2 || stage == 4)) {
            hero.counts[0] = stage == 2 ? 60 : 120;
        }
        savedArea = task + 1;
        startChapter(stage);
    }

    /**
     * The sections of a chapter; the last layout of each stage is the trial arena's.
     */
    static int chapterSections() {
        return GameConstants.stageLayouts[stage].length - 1;
    }

    static int bossSection() {
        int[] sections = {5, 9, 8, 12, 10};
        return sections[stage];
    }

    /**
     * A task is done when its counts reach the goal that monsterTable's suffix gives, a timed task
     * when its time has run down, and any task when the chapter's last section is cleared.
     */
    boolean taskGoalMet() {
        String goal = monsterTable[stage + 5][hero.taskIndex][0];
        if (section == chapterSections() - 1 && sectionCleared()) {
            return true;
        } else if (goal.length() == 0) {
            return renderer.bossReady == false && hero.counts[0] == 0;
        } else if (goal.equals("/ALL")) {
            return false;
        }
        int target = Integer.parseInt(goal.substring(1));
        for (int i = 0; i < hero.rowCount; i++) {
            if (hero.counts[i] < target) {
                return false;
            }
        }
        return true;
    }

    /**
     * The wave of the current section: GameConstants.stageLayouts rows become BattleScreen
     * entities. The characters of the story scenes (distance class 90 and over) come only in the
     * boss section and the arena.
     */
    void spawnSection() {
        int[][] layout = GameConstants.stageLayouts[stage][section];
        Vector wave = new Vector();
        for (int i = 0; i < layout.length; i++) {
            if (layout[i][5] < 90 || section == bossSection() || screenMode == SCREEN_ARENA) {
                wave.addElement(new BattleScreen(layout[i], ANIMATION_ROWS));
            }
        }
        entityCount = wave.size();
        entities = new BattleScreen[entityCount];
        wave.copyInto(entities);
        // the wave's runners (distance class from the section on) charge in from where they stand
        BattleScreen.chaseFlag = true;
        BattleScreen.chasing = true;
        drawOrder = new int[entityCount + 1];
        hintShown = false;
        if (stage == 4 && section == bossSection() && screenMode != SCREEN_ARENA) {
            curtainActive = true;
            curtainStep = 0;
        }
        sortDrawOrder();
    }


    boolean sectionCleared() {
        for (int i = 0; i < entityCount; i++) {
            if (entities[i] != null && !entities[i].isItem) {
                return false;
            }
        }
        return true;
    }

    void updateChapter() {
        if (inDialog) {
            dialogKeys();
        } else if (keyStates[KEY_SOFT_LEFT] == 1) {
            menuOpen = !menuOpen;
            BattleScreen.paused = menuOpen;
        } else if (menuOpen && keyStates[KEY_SOFT_RIGHT] == 1) {
            menuOpen = false;
            BattleScreen.paused = false;
            endBattle();
        }
        if (curtainActive && frameCounter % 2 == 0 && ++curtainStep > 12) {
            curtainStep = -1;
            curtainActive = false;
        }
        renderer.paintScene();
        screenBlank = false;
        if (section == bossSection() && bossTalked && !bossBeaten && BattleScreen.bossHp[stage] <= 0) {
            bossBeaten = true;
            playDialog(dialogueScriptC[stage]);
        }
        if (battleLost) {
            hero.updateReturnCountdown(1);
        } else if (savedArea == 0) {
            if (sectionCleared()) {
                screenMode = SCREEN_CHAPTER_END;
                hero.updateReturnCountdown(2);
            }
        } else if (!hero.pendingFlag && taskGoalMet()) {
            hero.taskFlags[hero.taskIndex][0] = 0;
            hero.pendingFlag = true;
            screenMode = SCREEN_CHAPTER_END;
        } else if (!menuOpen && !inDialog && sectionCleared() && section + 1 < chapterSections()) {
            section++;
            // chapter 5's camera stands still in each part of the street: the hero enters the next
            // part at its left side
            if (stage == 4 && section == 4) {
                player.resetGuard();
            } else if (stage == 4 && section == 10) {
                player.resetDodge();
            }
            spawnSection();
        }
    }

    /**
     * A trial mode: its cost is paid and the chapter's tasks start over, the progress is saved for
     * the return, and mode n fights chapter n's arena wave against the clock.
     */
    void startArena(int mode) {
        hero.gold -= itemPrices[mode];
        for (int i = 0; i < 4; i++) {
            hero.taskFlags[i][0] = -1;
        }
        saveProgress();
        screenMode = SCREEN_ARENA;
        startChapter(mode);
        hero.remainingTime = 60;
        hero.spareCounter = 0;
        setGameState(1);
    }

    void updateArena() {
        renderer.paint();
        screenBlank = false;
        if (battleLost) {
            hero.updateReturnCountdown(1);
        } else if (BattleScreen.aiEnabled && sectionCleared()) {
            spawnSection();
        }
    }

    /**
     * The logic of one fight frame, before it is drawn: keys into the player, the entities' choices,
     * the camera and the drawing order.
     */
    void prepareFrame() {
        comboMode = showCombo ? 1 : 0;
        if (!menuOpen) {
            useHerbKeys();
            if (!inDialog) {
                player.chooseState();
                for (int i = 0; i < entityCount; i++) {
                    if (entities[i] == null) {
                        continue;
                    } else if (bossTalked && entities[i].distanceClass >= 90 && entities[i].kind != 8 + stage) {
                        // a story character who is not the chapter's boss leaves after the talk
                        if (entities[i].walkAcross()) {
                            entities[i] = null;
                        }
                    } else {
                        entities[i].chooseState();
                    }
                }
            }
        }
        int[] bounds = GameConstants.animationFrames[stage][section];
        cameraX = player.posX - 120;
        if (cameraX < bounds[0]) {
            cameraX = bounds[0];
        } else if (cameraX > bounds[1]) {
            cameraX = bounds[1];
        }
        sortDrawOrder();
    }

    /**
     * Key 7 heals with the best herb in stock, key 9 turns herbCounts[3] into a qi bar; neither
     * works on a knocked-down player.
     */
    void useHerbKeys() {
        if (PlayerActor.state == PlayerActor.STATE_KNOCKED) {
            return;
        }
        if (keyStates[KEY_HEAL] == 1) {
            int[] heals = {50, 150, PlayerActor.maxHp};
            for (int i = 2; i >= 0; i--) {
                if (TownView.herbCounts[i] > 0) {
                    TownView.herbCounts[i]--;
                    player.hp = Math.min(PlayerActor.maxHp, player.hp + heals[i]);
                    break;
                }
            }
        }
        if (keyStates[KEY_QI] == 1 && TownView.herbCounts[3] > 0) {
            TownView.herbCounts[3]--;
            skillCharges++;
        }
    }

    /**
     * Entities further down the screen draw later; entityCount stands for the player.
     */
    void sortDrawOrder() {
        int n = 0;
        for (int i = 0; i <= entityCount; i++) {
            if (i == entityCount || entities[i] != null) {
                drawOrder[n++] = i;
            }
        }
        for (int i = n; i < drawOrder.length; i++) {
            drawOrder[i] = -1;
        }
        for (int i = 1; i < n; i++) {
            int key = drawOrder[i];
            int j = i - 1;
            while (j >= 0 && depthOf(drawOrder[j]) > depthOf(key)) {
                drawOrder[j + 1] = drawOrder[j];
                j--;
            }
            drawOrder[j + 1] = key;
        }
    }

    private int depthOf(int index) {
        return index == entityCount ? player.posY : entities[index].posY;
    }

    void prepareScreen() {
        resetClip();
    }

    /**
     * The hint bubble over the fight, once per wave.
     */
    void drawOverlay() {
        if (hintVisible && !compactMode) {
            if (!hintShown) {
                bubble.setMode(AnimationPlayer.NONE_SEQ);
                bubble.setMode(AnimationPlayer.BUBBLE_SEQ);
                hintShown = true;
            }
            if (!bubble.finished) {
                bubble.advanceFrame(true);
            }
        }
    }

    /**
     * The boss section's talk, once a chapter.
     */
    void startDialog() {
        if (!inDialog && !bossTalked) {
            bossTalked = true;
            playDialog(dialogueScriptB[stage]);
        }
    }

    /**
     * The current line of the dialog script in a box at the bottom: the speaker before ':' on its
     * own line above the words.
     */
    void drawDialog() {
        if (dialogLine >= dialogScript.length) {
            return;
        }
        String line = dialogScript[dialogLine];
        int colon = line.indexOf(':');
        String[] words = wrapText(colon >= 0 ? line.substring(colon + 1) : line, 200);
        graphics.setColor(0);
        graphics.fillRect(0, 200, 240, 120);
        graphics.setColor(16771280);
        graphics.drawRect(4, 204, 231, 111);
        if (colon >= 0) {
            drawColoredText(line.substring(0, colon), 12, 210, 0, 16643077);
        }
        graphics.setColor(16777215);
        for (int i = 0; i < words.length && i < 4; i++) {
            drawText(words[i], 12, 232 + i * (fontHeight + 2));
        }
    }

    /**
     * The paused fight's menu: the task's goal; the left soft key resumes, the right one gives the
     * fight up.
     */
    void drawMenu() {
        hero.drawMessageBox(0, 120, 0, 2, null, null, wrapText("任務目標:" + questObjectives[stage][hero.taskIndex], 240 - 60));
        hero.drawButtons(0, 0, 10, 26, 27);
    }

    void drawLevel(int x, int y, int level) {
        drawColoredText("" + level, x, y, 0, 16777215);
    }

    /**
     * Runs while the player's hp is 0: it stops the enemies' AI, so that no new attack restarts the
     * fall, counts the knock-down frames for PlayerActor and, once PlayerActor has found a revive
     * herb (resultState -1), uses it to stand the player up and lets the AI run again.
     */
    void gameOver() {
        setGameState(0);
        retryTimer++;
        if (resultState == -1) {
            resultState = 0;
            TownView.herbCounts[4]--;
            player.hp = PlayerActor.maxHp;
            player.inputLocked = false;
            player.setState(0);
            setGameState(1);
        }
    }

    /**
     * 0 stops the enemies' AI, any other state lets it run.
     */
    void setGameState(int state) {
        BattleScreen.aiEnabled = state != 0;
    }

    static void endBattle() {
        BattleScreen.aiEnabled = false;
        battleLost = true;
    }

    static void onSkillUsed() {
        flashActive = true;
        flashFrame = 0;
    }

    /**
     * The larger combo icon shows on the frame after a new hit.
     */
    static void updateCombo() {
        comboIcon = comboChanged ? 1 : 0;
        comboChanged = false;
    }

    // ----------------------------------------------------------------- input

    boolean isConfirm() {
        return keyStates[KEY_FIRE] == 1 || keyStates[KEY_SOFT_LEFT] == 1;
    }

    boolean isKeyHeld(int key, int frames) {
        return keyStates[key] >= frames;
    }

    private static void updateKeys() {
        synchronized (keysDown) {
            for (int i = 0; i < keyStates.length; i++) {
                if (keysDown[i] || keysTapped[i]) {
                    keyStates[i]++;
                } else {
                    keyStates[i] = 0;
                }
                keysTapped[i] = false;
            }
        }
    }

    /**
     * The keyStates index of a key code: arrows and 2/4/6/8 move, 5 and OK attack, 1 and 3 are the
     * skills, 7 and 9 the herbs, -6 and -7 the soft keys.
     */
    int keyIndex(int keyCode) {
        switch (keyCode) {
            case KEY_NUM2:
                return KEY_UP;
            case KEY_NUM8:
                return KEY_DOWN;
            case KEY_NUM4:
                return KEY_LEFT;
            case KEY_NUM6:
                return KEY_RIGHT;
            case KEY_NUM5:
                return KEY_FIRE;
            case KEY_NUM1:
                return KEY_SKILL_A;
            case KEY_NUM3:
                return KEY_SKILL_B;
            case KEY_NUM7:
                return KEY_HEAL;
            case KEY_NUM9:
                return KEY_QI;
            case -6:
                return KEY_SOFT_LEFT;
            case -7:
                return KEY_SOFT_RIGHT;
        }
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (Exception e) {
            return -1;
        }
        switch (action) {
            case UP:
                return KEY_UP;
            case DOWN:
                return KEY_DOWN;
            case LEFT:
                return KEY_LEFT;
            case RIGHT:
                return KEY_RIGHT;
            case FIRE:
                return KEY_FIRE;
        }
        return -1;
    }

    protected void keyPressed(int keyCode) {
        int index = keyIndex(keyCode);
        if (index >= 0) {
            synchronized (keysDown) {
                keysDown[index] = true;
                keysTapped[index] = true;
            }
        }
    }

    protected void keyReleased(int keyCode) {
        int index = keyIndex(keyCode);
        if (index >= 0) {
            synchronized (keysDown) {
                keysDown[index] = false;
            }
        }
    }

    protected void hideNotify() {
        musicSuspended = true;
        suspendMusic();
    }

    protected void showNotify() {
        musicSuspended = false;
        resumeMusic();
    }

    /**
     * The MIDlet's pause and the canvas's hiding stop the music and keep it loaded.
     */
    void suspendMusic() {
        if (musicIndex >= 0 && music[musicIndex] != null) {
            music[musicIndex].stop();
        }
    }

    void resumeMusic() {
        if (!musicPaused && !musicSuspended && musicIndex >= 0 && music[musicIndex] != null) {
            music[musicIndex].play();
        }
    }

    // ----------------------------------------------------------------- drawing

    static void resetClip() {
        graphics.setClip(0, 0, 240, 320);
    }

    static void flush() {
        instance.flushGraphics();
    }

    static Image loadImage(String name) {
        try {
            return Image.createImage("/img/" + name + ".png");
        } catch (Exception e) {
            GameMIDlet.log("image::" + name);
            return null;
        }
    }

    static void drawRegion(Image image, int x, int y, int width, int height, int transform, int destX, int destY, int anchor) {
        graphics.drawRegion(image, x, y, width, height, transform, destX, destY, anchor);
    }

    static int getTransform(boolean flipX, boolean flipY) {
        if (flipX && flipY) {
            return Sprite.TRANS_ROT180;
        } else if (flipX) {
            return Sprite.TRANS_MIRROR;
        } else if (flipY) {
            return Sprite.TRANS_MIRROR_ROT180;
        }
        return Sprite.TRANS_NONE;
    }

    void drawSprite(Image image, int x, int y, int anchor, int transform, int[] rect) {
        drawRegion(image, rect[0], rect[1], rect[2], rect[3], transform, x, y, anchor);
    }

    /**
     * Text in the current colour over a black shadow, top left at x, y.
     */
    void drawText(String text, int x, int y) {
        int colour = graphics.getColor();
        graphics.setColor(0);
        drawString(text, x + 1, y + 1);
        graphics.setColor(colour);
        drawString(text, x, y);
    }

    static void drawString(String text, int x, int y) {
        graphics.setFont(font);
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Text in colour inside a one-pixel outline of colour outline.
     */
    void drawColoredText(String text, int x, int y, int outline, int colour) {
        graphics.setColor(outline);
        drawString(text, x - 1, y);
        drawString(text, x + 1, y);
        drawString(text, x, y - 1);
        drawString(text, x, y + 1);
        graphics.setColor(colour);
        drawString(text, x, y);
    }

    /**
     * Cuts text into lines no wider than width pixels, breaking at '\n' too.
     */
    static String[] wrapText(String text, int width) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                lines.addElement(line.toString());
                line.setLength(0);
            } else {
                if (line.length() > 0 && font.stringWidth(line.toString() + c) > width) {
                    lines.addElement(line.toString());
                    line.setLength(0);
                }
                line.append(c);
            }
        }
        if (line.length() > 0) {
            lines.addElement(line.toString());
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * A whole number from min to max, both included.
     */
    static int randomInt(int min, int max) {
        return min + Math.abs(random.nextInt() % (max - min + 1));
    }

    static int randomRange(int min, int max) {
        return randomInt(min, max);
    }
}
