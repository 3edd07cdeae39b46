/*
 * Runs a three- or four-seat climbing card game on a MIDP canvas: dealing, bidding for the lead
 * seat, play, hero skills, scoring, save slots and info text, plus a timed splash screen built
 * from an encrypted resource. Seat 0 is the player, and seats from 1 up are driven by the computer
 * logic in pickAction and chooseCard. changePhase takes a round through phases 1 to 7 and records
 * the phase in lastState, which the input handlers, the skill checks and the frame timers
 * updateWait and updateAttack all branch on. Card ranks come from the static deckCount, headCount
 * and tailCount that allocUnits sets, so allocUnits must run before any card is ranked. State is
 * shared with GameScreen through public fields.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas
        implements Runnable {

    /**
     * Owner of screens and resources; the canvas asks it for images, text files, input locking and
     * effect state.
     */
    public GameScreen manager;
    public int stepCount;
    public byte subStep;
    /**
     * Current screen id; setState keeps the old one in prevState.
     */
    public static byte state;
    public static byte prevState;
    public String[] clewLines;
    public String[] explainLines;
    public String[] saveLines;
    public String[] controlLines;
    public String[] skillLines;
    public String[] aboutLines;
    public String[] storyLines;
    public String[] freeModeLines;
    public String skillInfo;
    public int level;
    public byte menuState;
    public byte menuSub;
    public boolean dialogOpen;
    public boolean dataLoaded;
    /**
     * Game mode: checkEnd and phase 7 of changePhase treat 1, 2 and 3 differently, and 2 is the
     * mode that reads stages and writes slot 2.
     */
    public static byte musicMode;
    /**
     * Number of decks, 1 or 2; allocUnits sizes every card array from it, and rankOf, classify and
     * sortByRank read it directly.
     */
    public static byte deckCount;
    /**
     * Tier 0 to 3 whose three stages are marked done up front in story mode and skipped by
     * nextStage, prevStage and settleRound; 3 matches no stage tier.
     */
    public byte country;

    public byte selectedStage;
    public byte startHero;
    public byte pickedFoe;
    public byte pickedMap;
    public byte unlockedHero;
    /**
     * One Unit per seat, heroTotal of them; index 0 is the player.
     */
    public Unit[] units;
    /**
     * Nine story stages; stage index i belongs to tier tierOfLevel(i + 1).
     */
    public ObjectType[] stages;
    /**
     * Hero kinds for the computer seats: heroOrder[i] goes to seat i + 1 in setupBattle; -1 until
     * chosen.
     */
    public byte[] heroOrder;
    /**
     * Hero kinds already placed in this match, index kind - 1, so pickUnusedIndex avoids repeats.
     */
    public boolean[] usedIds;
    public boolean lockNoticeShown;
    public boolean introSeen;
    public boolean storyDone;
    public boolean allDone;
    /**
     * Unlock flag per hero kind, index kind - 1; allDone is set once every entry is true.
     */
    public boolean[] clearFlags;
    /**
     * Hp carried between story matches per hero tier, indexed by tierOfCount(kind).
     */
    public int[] scoreTotals;
    /**
     * Free-mode hp, wins and losses per hero kind, index kind - 1 in all three arrays.
     */
    public int[] freeScores;
    public int[] freeWins;
    public int[] freeLosses;
    public byte mapId;
    /**
     * Skills fire only while this is set; startLevel sets it for story mode, and for free mode
     * once every hero is unlocked.
     */
    public boolean battleActive;
    public boolean firstBidChecked;
    public boolean skillCheckPending;
    public boolean skillPromptOpen;
    /**
     * Set by a kind 9 skill; checkTrigger then ignores every seat until resetTurnFlags clears it.
     */
    public boolean skillsBlocked;
    public boolean kindSixArmed;
    /**
     * Raised by a kind 17 skill; while set, seats whose hero kind is not 17 can only pass.
     */
    public boolean passForced;
    public boolean poolRevealed;
    public boolean skillPending;
    public boolean computerSkillReady;
    /**
     * Seat whose deferred skill waits for flushPendingSelect; -1 when none.
     */
    public byte pendingTarget;
    public byte selectedUnit;
    /**
     * Seat a targeted skill acts on inside applyAction; -1 when the skill has no target.
     */
    public byte nextTarget;
    /**
     * Set per skill by checkTrigger; for seat 0, applyAction closes the skill prompt once moveKind
     * equals moveRange and otherwise advances turnCount.
     */
    public byte moveKind;
    public byte moveRange;
    public byte moveRange2;
    /**
     * Cards a skill removed from or moved out of a hand, and the cards it took in; they stay in
     * these fields after applyAction returns.
     */
    public byte[] removedCards;
    public byte[] takenCards;
    public int turnCount;
    /**
     * Seat 0's choice inside a skill: targeted skills use seat turnIndex + 1, and kind 10 reads 0
     * as double and 1 as reset.
     */
    public int turnIndex;
    public int forcedPasses;
    /**
     * Effect mode loaded by setMode, 1 after a bomb and 2 after a rocket; 0 when none is loaded.
     */
    public byte animTick;
    public boolean musicOn;
    public boolean textShowing;
    public byte textOwner;
    public String textCurrent;
    public String[] textLines;
    public int textWidth;
    public int textHeight;
    public int textScroll;
    /**
     * Highest bid so far, 0 to 3; multiplied by comboMult it gives the per-seat hp change in
     * shiftStats.
     */
    public byte powerLevel;
    /**
     * Score multiplier for the round; starts at 1 in resetRound and is doubled or tripled by
     * bombs, rockets and some skills.
     */
    public byte comboMult;
    public boolean paused;
    public byte lastState;
    public boolean endFlag;
    /**
     * Lowest joker code: codes below it are ranked tailCount per rank, codes from it upward are
     * jokers (see rankOf).
     */
    public static byte headCount;
    /**
     * Cards per rank: 4 with one deck, 8 with two.
     */
    public static byte tailCount;
    /**
     * Card codes 1 to deck.length; shuffleDeck deals from it by removing each drawn card and
     * filling its slot from the last live entry.
     */
    private byte[] deck;
    private int deckLeft;
    /**
     * Cards dealt to each seat: 17 of 54 with three seats, 25 of 108 with four, leaving 3 or 8 for
     * pool.
     */
    private byte handSize;
    public byte heroTotal;
    /**
     * Cards left after dealing, sorted highest first; setLeader adds them to the winning bidder's
     * hand.
     */
    public byte[] pool;
    public int actionTimer;
    /**
     * Seat holding the highest bid, -1 before any; phase 4 makes it leaderHero.
     */
    public byte actionHero;
    /**
     * Set when bidding is over, either by a bid of 3 or after every seat has bid once.
     */
    public boolean finishFlag;
    /**
     * Seat that won the bid and took pool; -1 before the first bid and between rounds; allies and
     * enemies are computed from it.
     */
    public byte leaderHero;
    /**
     * Seat that emptied its hand, set by beginSelect.
     */
    public byte targetHero;
    public int actionCount;
    /**
     * Seat 0's hand order: 1 by rank, 2 with sets of equal rank grouped; toggleSortMode flips it.
     */
    private byte sortMode;
    public byte heldDirection;
    /**
     * Selection flags for seat 0, one per position in units[0].cards; shuffleDeck and setLeader
     * size them.
     */
    public boolean[] selectFlags;
    /**
     * Cursor in seat 0's hand, also the bid seat 0 confirms in phase 3.
     */
    public int selectIndex;
    /**
     * Cards on the table, grouped by sortByRank mode 2; null when the trick is free.
     */
    public byte[] lastMove;
    /**
     * classify type of lastMove, 0 on a free lead.
     */
    public byte lastKind;
    /**
     * computeRank of lastMove; a play of the same type must rank above it.
     */
    public byte lastWeight;
    /**
     * Seat that played lastMove, -1 on a free lead.
     */
    public byte currentOwner;
    /**
     * Cards played this round per rank, index rank - 3, read by updateRunBits.
     */
    private byte[] groupCounts;
    /**
     * Highest rank updateRunBits still takes as outstanding; resetRound sets it to 17.
     */
    public byte threshold;
    public byte pendingOwner;
    /**
     * Pause before and after a computer turn; updateWait counts frames while waitFlag is set.
     */
    public boolean waitFlag;
    public int waitTimer;
    /**
     * Pause after seat 0 plays or passes; updateAttack ends the turn when it runs out.
     */
    public boolean attackFlag;
    public int attackTimer;
    public byte activeHero;
    /**
     * Seat that had the turn before activeHero; canTarget reads it.
     */
    public byte previousHero;
    /**
     * Card count below which a seat counts as short, close to going out: 3 with one deck, 8 with
     * two.
     */
    private byte handLimit;
    /**
     * Set by armSelect so that runAiTurn lets the active computer seat act once.
     */
    public boolean redrawFlag;
    /**
     * Which hint candidate findRun returns for seat 0; suggestCards advances it and findRun wraps
     * it back to 0.
     */
    public int scrollIndex;
    public byte musicId;
    public boolean soundEnabled;
    public Player player;
    public boolean saveExists;
    /**
     * True while a match's seats are set up; startLevel and setupBattle skip seat setup when it is
     * set, as after loading slot 2.
     */
    public boolean stageInit;
    private RecordStore recordStore;
    /**
     * Twenty values from the decrypted resource, kept as decimal text; paint passes one through
     * decodeString per frame, and checkKey0 to checkKey2 hash entries 4 and 18.
     */
    private static String[] strings = new String[20];
    private int stringCursor = 0;
    /**
     * Splash timing: run adds frameMillis to elapsed for each shown frame until elapsed reaches
     * runUntil.
     */
    private int frameMillis;
    private long runUntil;
    private static long elapsed = 0L;
    private static MIDlet midlet;
    private Image splash;
    /**
     * Encrypted resource bytes; loadImages replaces them with the decrypted payload and then drops
     * them.
     */
    private static byte[] dataBlob = new byte[652];
    /**
     * Value the blob's first byte must have for decryptData to accept it.
     */
    private byte keyFactor = 2;
    /**
     * RC4 permutation, set by initRc4 and advanced together with rc4I and rc4J by rc4Crypt.
     */
    private final byte[] rc4State = new byte[256];
    private int rc4I;
    private int rc4J;
    /**
     * SHA-1 chaining values; the fields below hold the processed bit count, the buffered byte
     * count, the block buffer and the message schedule.
     */
    private int shaH0;
    private int shaH1;
    private int shaH2;
    private int shaH3;
    private int shaH4;
    private long shaCount;
    private int shaPending;
    private byte[] shaBuf;
    private int[] shaW;
    /**
     * Stays 0 during the splash; incSession raises it, after which nowMillis, openResource and
     * currentDisplayable return real values and paint stops drawing the splash.
     */
    private static int debugLevel = 0;
    private static int keyA = 1511576509;
    private static long keyB = 3172580L;
    private static int keyC = -188478153;
    private static long keyD = 460089801L;
    /**
     * Compared by checkKey0 and checkKey1.
     */
    private static int keyE = -581017634;
    private static long keyF = 3172580L;
    private static int keyG = -894699679;
    private static long keyH = 1049358249L;
    private static int keyI = 19526;
    private static long keyJ = 3172580L;
    private static int keyK = 19526;
    private static long keyL = 1081441431L;
    private static int keyM = -108680981;
    private static long keyN = 19526L;
    private static int keyO = -847109576;
    private static long keyP = 19548L;
    private static int keyQ = 19526;
    private static long keyR = 3172254L;
    /**
     * Compared by checkKey2.
     */
    private static int keyS = -910664584;
    private static long keyT = -1867857405L;

    static {
        // Runs once when the class loads, before either constructor; state -1 means no screen has
        // been set yet.
        state = -1;
        musicMode = 1;
        deckCount = 1;
        // the encrypted splash data ships as a resource
        try {
            // Read errors are ignored here; a blob that then fails decryptData makes loadImages
            // end the MIDlet.
            InputStream in = "".getClass().getResourceAsStream("/_bb");
            in.read(dataBlob);
            in.close();
        } catch (Exception e) {
        }
    }

    public GameCanvas() {}

    /**
     * Sets up the game side: GameScreen, head images, default values for save slots 0, 2 and 3,
     * and then loads slot 0 only.
     */
    public final void init() {
        manager = new GameScreen();
        manager.start2(this, Display.getDisplay(_Project.instance));
        manager.allocHeadImages();
        musicOn = true;
        manager.detailMode = false;
        saveExists = false;
        initLevelData((byte) 0);
        initLevelData((byte) 2);
        initLevelData((byte) 3);

        // initLevelData must run first, because loadData fills clearFlags in place and leaves the
        // defaults when the slot holds only its placeholder.
        loadData((byte) 0);
    }

    /**
     * Switches screen and restarts the step counters; some screens also reset the scroll position,
     * start the main theme when sound is on, or pick a random posX.
     */
    public final void setState(byte newState) {
        prevState = state;
        subStep = 0;
        stepCount = 0;
        state = newState;
        switch (newState) {
            case (byte) 1:
                manager.scrollY = 320;
                break;
            case (byte) 2:
                manager.scrollY = 0;
                if (soundEnabled) {
                    playMusic((byte) 1);
                }
                break;
            case (byte) 7:
            case (byte) 8:
                manager.scrollY = 0;
                break;
            case (byte) 10:
                manager.posX = GraphicsUtil.randomInt(2);
                break;
        }
    }

    /**
     * Reads and wraps the text for one info screen; freeText drops the same arrays. Help and story
     * files hold sections that run from a marker such as [Explain] to the next !!, and the story
     * section chosen follows storyDone and allDone.
     */
    public final void loadText(byte state) {
        switch (state) {
            case (byte) 1:
                // One random line of info_clew.bmt, wrapped to 220 pixels.
                clewLines = GraphicsUtil.wrapText(manager.resources.readLine("info_clew.bmt", GraphicsUtil.randomInt(11)), GraphicsUtil.font, 220);
                break;
            case (byte) 2:
                String help = manager.resources.readText("info_help.bmt");
                explainLines = GraphicsUtil.wrapText(GraphicsUtil.between(help, "[Explain]", "!!", 0), GraphicsUtil.font, 200);
                saveLines = GraphicsUtil.wrapText(GraphicsUtil.between(help, "[Save]", "!!", 0), GraphicsUtil.font, 200);
                controlLines = GraphicsUtil.wrapText(GraphicsUtil.between(help, "[Control]", "!!", 0), GraphicsUtil.font, 200);
                skillLines = GraphicsUtil.wrapText(GraphicsUtil.between(help, "[Skill]", "!!", 0), GraphicsUtil.font, 200);
                break;
            case (byte) 3:
                aboutLines = GraphicsUtil.wrapText(manager.resources.readText("info_about.bmt"), GraphicsUtil.font, 200);
                break;
            case (byte) 4:
                String story = manager.resources.readText("info_story.bmt");
                if (!storyDone) {
                    storyLines = GraphicsUtil.wrapText(GraphicsUtil.between(story, "[Start]", "!!", 0), GraphicsUtil.font, 200);
                } else if (!allDone) {
                    storyLines = GraphicsUtil.wrapText(GraphicsUtil.between(story, "[EndOne]", "!!", 0), GraphicsUtil.font, 200);
                } else {
                    storyLines = GraphicsUtil.wrapText(GraphicsUtil.between(story, "[EndAll]", "!!", 0), GraphicsUtil.font, 200);
                }
                break;
            case (byte) 5:
                freeModeLines = GraphicsUtil.wrapText("每次通关后将随机激活一个人物，全部人物激活后开启自由模式下技能使用。", GraphicsUtil.font, 150);
                break;
        }
    }

    /**
     * Releases the arrays loadText filled for the same id, so a later loadText reads them fresh.
     */
    public final void freeText(byte state) {
        switch (state) {
            case (byte) 1:
                clewLines = null;
                break;
            case (byte) 2:
                explainLines = null;
                saveLines = null;
                controlLines = null;
                skillLines = null;
                break;
            case (byte) 3:
                aboutLines = null;
                break;
            case (byte) 4:
                storyLines = null;
                break;
            case (byte) 5:
                freeModeLines = null;
                break;
        }
    }

    /**
     * index is hero kind - 1, as checkTrigger passes it.
     */
    public final void loadSkillInfo(int index) {
        skillInfo = manager.resources.readLine("info_skill.bmt", index);
    }

    public final void clearSkillInfo() {
        skillInfo = null;
    }

    /**
     * Returns an unused hero kind 1 to 17 and marks it used. It retries random indexes until it
     * hits a free one, so at least one of the 17 must be free; startLevel takes four at most.
     */
    private byte pickUnusedIndex() {
        int used;
        do {
            used = GraphicsUtil.randomInt(17);
        } while (usedIds[used]);
        byte result = (byte) (used + 1);
        usedIds[used] = true;
        return result;
    }

    /**
     * Moves the menu to another select screen, swapping its images, and resets menu state; each
     * level id then gets its own defaults. Level 2 reloads the story and free-mode text, level 1
     * resets the mode to 1 with one deck, and level 3 sets default free-mode picks.
     */
    public final void openLevel(int levelId) {
        // The unload uses the old level before it is overwritten below.
        manager.unloadSelectScreen(level);
        manager.loadSelectScreen(levelId);
        manager.settingsSelectA = false;
        manager.settingsSelectB = false;
        menuState = 1;
        menuSub = 1;
        subStep = 0;
        stepCount = 0;
        level = levelId;
        if (level == 2) {
            manager.textScroll = 0;
            manager.scrollY = 0;
            pickedFoe = 0;
            selectedStage = 0;
            startHero = 1;
            country = 0;
            manager.skipDialog = false;
            freeText((byte) 4);
            freeText((byte) 5);
            loadText((byte) 4);
            loadText((byte) 5);
        } else if (level == 1) {
            storyDone = false;
            dialogOpen = false;
            deckCount = 1;
            musicMode = 1;
        } else if (level == 3) {
            startHero = 6;
            pickedFoe = 1;
            pickedMap = 1;
        }
    }

    /**
     * Maps a 1-based stage number to a tier: 1 to 3 give 0, 4 to 6 give 1, and 7 or more give 2.
     */
    public static byte tierOfLevel(int level) {
        return level < 4 ? 0 : (level < 7 ? (byte) 1 : 2);
    }

    /**
     * Maps a hero kind to a tier: 1 to 5 give 0, 6 to 10 give 1, 11 to 15 give 2, and 16 and 17
     * give 3, matching the four scoreTotals entries.
     */
    public static byte tierOfCount(int count) {
        return count < 6 ? 0 : (count < 11 ? (byte) 1 : (count < 16 ? (byte) 2 : 3));
    }

    /**
     * Moves selectedStage to the next stage whose tier differs from country, skipping the stages
     * in that tier. tierOfLevel(i + 2) is the tier of 0-based stage i + 1. Example: country 1
     * and selectedStage 2 skip stages 3, 4 and 5 and land on 6. With no such stage left, the
     * selection stays.
     */
    public final void nextStage() {
        for (byte i = selectedStage; i < stages.length - 1; i = (byte) (i + 1)) {
            if (tierOfLevel(i + 2) != country) {
                selectedStage = (byte) (i + 1);
                break;
            }
        }
    }

    /**
     * Mirror of nextStage, where tierOfLevel(i) is the tier of stage i - 1. Example: country 1 and
     * selectedStage 6 skip stages 5, 4 and 3 and land on 2. With no such stage below, the
     * selection stays.
     */
    public final void prevStage() {
        for (byte i = selectedStage; i > 0; i = (byte) (i - 1)) {
            if (tierOfLevel(i) != country) {
                selectedStage = (byte) (i - 1);
                break;
            }
        }
    }

    /**
     * Resets one save model to its defaults: 0 the unlock flags with hero kinds 1, 6 and 11 open,
     * 2 the story tier hp and nine fresh stages, 3 the free-mode tables. The ids match the
     * saveData and loadData slots.
     */
    public final void initLevelData(byte levelId) {
        switch (levelId) {
            case (byte) 0:
                allDone = false;
                clearFlags = new boolean[17];
                for (int i = 0; i < clearFlags.length; i++) {
                    clearFlags[i] = false;
                }
                clearFlags[0] = true;
                clearFlags[5] = true;
                clearFlags[10] = true;
                introSeen = false;
                break;
            case (byte) 2:
                scoreTotals = new int[4];
                for (int i = 0; i < scoreTotals.length; i++) {
                    scoreTotals[i] = 0;
                }
                stages = new ObjectType[9];
                for (int i = 0; i < stages.length; i++) {
                    stages[i] = new ObjectType();
                }
                for (int i = 0; i < stages.length; i++) {
                    // setType(i + 1) gives stage i its stage number; settleRound repeats this to
                    // restart the story.
                    stages[i].setType((byte) (i + 1));
                }
                dataLoaded = false;
                break;
            case (byte) 3:
                freeScores = new int[17];
                freeWins = new int[17];
                freeLosses = new int[17];
                for (int i = 0; i < freeScores.length; i++) {
                    freeScores[i] = 0;
                    freeWins[i] = 0;
                    freeLosses[i] = 0;
                }
                break;
        }
    }

    /**
     * Opens the skill prompt with its word images; endTurn closes it and clears selectedUnit and
     * the skill text.
     */
    private void beginTurn() {
        turnCount = 0;
        manager.loadWordImages();
        skillPromptOpen = true;
    }

    public final void endTurn() {
        selectedUnit = -1;
        manager.unloadWordImages();
        skillPromptOpen = false;
        clearSkillInfo();
    }

    /**
     * Clears all skill state for a new round, each seat's mark included; resetRound calls it last.
     */
    private void resetTurnFlags() {
        firstBidChecked = false;
        skillPromptOpen = false;
        skillsBlocked = false;
        kindSixArmed = false;
        passForced = false;
        poolRevealed = false;
        skillPending = false;
        pendingTarget = -1;
        nextTarget = -1;
        moveKind = 0;
        moveRange2 = 0;
        turnCount = 0;
        turnIndex = 0;
        forcedPasses = 0;
        for (int i = 0; i < heroTotal; i++) {
            units[i].marked = false;
            units[i].markTimer = 0;
        }
    }

    /**
     * Decides whether a seat's skill fires now. It needs battleActive, a full hit count and
     * skillsBlocked clear. Which hero kinds qualify depends on the phase held in lastState. For
     * seat 0 the skill prompt opens; for computer seats computerSkillReady is set, so processTrigger
     * applies the skill at once.
     */
    public final void checkTrigger(byte unitIdx) {
        if (battleActive) {
            if (units[unitIdx].hitCount >= units[unitIdx].maxHits) {
                if (!skillsBlocked) {
                    boolean matched = false;
                    // Defaults before the phase switch; each matching case below overrides them.
                    moveRange = 1;
                    moveKind = 1;
                    moveRange2 = 1;
                    computerSkillReady = false;
                    // lastState is the phase changePhase entered last: 2 after the deal, 3
                    // bidding, 4 once the lead seat is set, 5 play, 6 after a seat has emptied its
                    // hand.
                    switch (lastState) {
                        case (byte) 2:
                            switch (units[unitIdx].kind) {
                                case (byte) 1:
                                    moveKind = 1;
                                    moveRange = 1;
                                    matched = true;
                                    break;
                            }
                            break;
                        case (byte) 3:
                            switch (units[unitIdx].kind) {
                                case (byte) 5:
                                    moveKind = 1;
                                    moveRange = 1;
                                    matched = true;
                                    break;
                                case (byte) 11:
                                    // Kind 11 while bidding: with one deck it takes the one-step
                                    // form; with two decks only seat 0 gets moveKind 2.
                                    if (deckCount == 1) {
                                        moveKind = 1;
                                        moveRange = 1;
                                    } else if (unitIdx == 0) {
                                        moveKind = 2;
                                        moveRange = 1;
                                    }
                                    matched = true;
                                    break;
                            }
                            break;
                        case (byte) 4:
                            switch (units[unitIdx].kind) {
                                case (byte) 12:
                                    // Kind 12 fires only for seats other than the lead seat.
                                    if (leaderHero != unitIdx) {
                                        moveKind = 2;
                                        moveRange = 1;
                                        matched = true;
                                    }
                                    break;
                            }
                            break;
                        case (byte) 5:
                            switch (units[unitIdx].kind) {
                                case (byte) 2:
                                case (byte) 4:
                                case (byte) 7:
                                case (byte) 9:
                                case (byte) 14:
                                    // These kinds fire only for the seat whose turn it is.
                                    if (activeHero == unitIdx) {
                                        moveKind = 2;
                                        moveRange = 1;
                                        matched = true;
                                    }
                                    break;
                                case (byte) 3:
                                    moveKind = 2;
                                    moveRange = 1;
                                    matched = true;
                                    break;
                                case (byte) 8:
                                    moveKind = 2;
                                    moveRange = 2;
                                    moveRange2 = (byte) (heroTotal - 1);
                                    matched = true;
                                    break;
                                case (byte) 10:
                                    moveKind = 2;
                                    moveRange = 2;
                                    moveRange2 = (byte) (heroTotal - 1);
                                    matched = true;
                                    break;
                                case (byte) 13:
                                case (byte) 15:
                                    moveKind = 3;
                                    moveRange = 2;
                                    moveRange2 = (byte) (heroTotal - 1);
                                    matched = true;
                                    break;
                                case (byte) 16:
                                case (byte) 17:
                                    moveKind = 1;
                                    moveRange = 1;
                                    matched = true;
                                    break;
                            }
                            break;
                        case (byte) 6:
                            switch (units[unitIdx].kind) {
                                case (byte) 6:
                                    // Kind 6 fires only for a seat other than targetHero and on
                                    // the other side from it; hasFoe is true only for two seats on
                                    // the same side.
                                    if (targetHero != unitIdx && !hasFoe(unitIdx, targetHero)) {
                                        moveKind = 1;
                                        moveRange = 1;
                                        matched = true;
                                    }
                                    break;
                            }
                            break;
                    }
                    if (matched) {
                        if (unitIdx == 0) {
                            selectedUnit = unitIdx;
                            manager.textScroll = 0;
                            turnIndex = 0;
                            loadSkillInfo(units[0].kind - 1);
                            beginTurn();
                        } else {
                            // Computer seats with kinds 3, 8 and 10 fall back to moveKind 1.
                            switch (units[unitIdx].kind) {
                                case (byte) 3:
                                case (byte) 8:
                                case (byte) 10:
                                    moveKind = 1;
                                    break;
                            }
                            computerSkillReady = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Carries out the skill of a seat's hero kind. Seat 0's choice always runs; a computer seat's
     * skill runs only when canTrigger approves. When the skill took effect, the seat's refill is
     * given maxHits, the prompt flow advances, and every seat is re-sorted and re-analysed because
     * cards may have moved; otherwise turnCount steps back.
     */
    public final void applyAction(byte unitIdx) {
        boolean ready = false;
        poolRevealed = false;
        skillPending = false;
        nextTarget = -1;
        if (unitIdx == 0 || canTrigger(unitIdx)) {
            switch (units[unitIdx].kind) {
                case (byte) 1:
                    ready = true;
                    // Deferred: flushPendingSelect later hands this seat the turn.
                    skillPending = true;
                    pendingTarget = unitIdx;
                    break;
                case (byte) 2:
                    if (units[unitIdx].count > 1) {
                        ready = true;
                        removedCards = null;
                        removedCards = new byte[1];
                        // Hands are sorted highest first, so the last card is the lowest; it is
                        // discarded.
                        removedCards[0] = units[unitIdx].cards[units[unitIdx].count - 1];
                        units[unitIdx].removeCards(removedCards);
                    }
                    break;
                case (byte) 3:
                    ready = true;
                    break;
                case (byte) 4:
                    if (units[unitIdx].count > 3) {
                        ready = true;
                        removedCards = null;
                        removedCards = new byte[3];
                        int[] rnd = new int[3];
                        // Three distinct positions are drawn, redrawing any that repeats an
                        // earlier draw, and those cards are discarded.
                        for (int i = 0; i < removedCards.length; i++) {
                            rnd[i] = GraphicsUtil.randomInt(units[unitIdx].count);
                            for (int j = 0; j < i; j++) {
                                while (rnd[i] == rnd[j]) {
                                    rnd[i] = GraphicsUtil.randomInt(units[unitIdx].count);
                                    j = 0;
                                }
                            }
                            removedCards[i] = units[unitIdx].cards[rnd[i]];
                        }
                        units[unitIdx].removeCards(removedCards);
                    }
                    break;
                case (byte) 5:
                    ready = true;
                    // Redeals every hand and the pool from a fresh deck.
                    shuffleDeck();
                    break;
                case (byte) 6:
                    ready = true;
                    skillPending = true;
                    pendingTarget = unitIdx;
                    break;
                case (byte) 7:
                    // Needs one card to give per other seat. Each other seat loses a random card
                    // and receives one of this seat's lowest cards; with three seats the cards at
                    // positions count - 1 and count - 2 go out. comboMult then doubles.
                    if (units[unitIdx].count > heroTotal - 1) {
                        ready = true;
                        removedCards = null;
                        takenCards = null;
                        removedCards = new byte[heroTotal - 1];
                        takenCards = new byte[heroTotal - 1];
                        int randIdx = 0;
                        int count = 0;
                        for (int i = 0; i < heroTotal; i++) {
                            if (i != unitIdx) {
                                randIdx = GraphicsUtil.randomInt(units[i].count);
                                takenCards[count] = units[i].cards[randIdx];
                                units[i].cards[randIdx] = units[unitIdx].cards[units[unitIdx].count - 1 - count];
                                removedCards[count] = units[i].cards[randIdx];
                                units[unitIdx].cards[units[unitIdx].count - 1 - count] = takenCards[count];
                                count++;
                            }
                        }
                        comboMult = (byte) (comboMult << 1);
                    }
                    break;
                case (byte) 8:
                    // Seat 0 names its target through turnIndex; a computer targets the lead seat,
                    // or, being the lead seat, a random seat from its friends. The mark fails on
                    // the trick's owner, and a marked seat must pass twice in markSkipped.
                    if (unitIdx == 0) {
                        nextTarget = (byte) (turnIndex + 1);
                    } else {
                        if (unitIdx != leaderHero) {
                            nextTarget = leaderHero;
                        } else {
                            nextTarget = units[unitIdx].friends[GraphicsUtil.randomInt(units[unitIdx].friends.length)];
                        }
                    }
                    if (nextTarget != currentOwner) {
                        ready = true;
                        units[nextTarget].marked = true;
                        units[nextTarget].markTimer = 0;
                    }
                    break;
                case (byte) 9:
                    // Each other seat's first card, which is its highest since hands are sorted
                    // highest first, is swapped with a card from a random position in this hand.
                    // skillsBlocked then blocks further triggers.
                    if (units[unitIdx].count > heroTotal - 1) {
                        ready = true;
                        removedCards = null;
                        takenCards = null;
                        removedCards = new byte[heroTotal - 1];
                        takenCards = new byte[heroTotal - 1];
                        int[] rnd = new int[removedCards.length];
                        int counter = 0;
                        int count = 0;
                        for (int i = 0; i < removedCards.length; i++) {
                            rnd[i] = GraphicsUtil.randomInt(units[unitIdx].count);
                            for (int j = 0; j < i; j++) {
                                while (rnd[i] == rnd[j]) {
                                    rnd[i] = GraphicsUtil.randomInt(units[unitIdx].count);
                                    j = 0;
                                }
                            }
                            removedCards[i] = units[unitIdx].cards[rnd[i]];
                        }
                        for (int i = 0; i < heroTotal; i++) {
                            if (i != unitIdx) {
                                counter = units[i].cards[0];
                                units[i].cards[0] = removedCards[count];
                                units[unitIdx].cards[rnd[count]] = (byte) counter;
                                takenCards[count] = (byte) counter;
                                count++;
                            }
                        }
                        skillsBlocked = true;
                    }
                    break;
                case (byte) 10:
                    // Seat 0 chooses with turnIndex: 0 doubles comboMult, 1 resets it to 1. A
                    // computer doubles on a free lead when its rating is 1, and resets a raised
                    // multiplier when its rating is above 2 and a friend holds fewer than 3 cards.
                    if (unitIdx == 0) {
                        ready = true;
                        if (turnIndex == 0) {
                            comboMult = (byte) (comboMult << 1);
                        } else if (turnIndex == 1) {
                            comboMult = 1;
                        }
                    } else {
                        if (currentOwner == -1) {
                            if (units[unitIdx].rating == 1) {
                                ready = true;
                                comboMult = (byte) (comboMult << 1);
                                turnIndex = 0;
                            }
                        } else if (comboMult > 1) {
                            if (units[unitIdx].rating > 2) {
                                if (hasWeakFriend(unitIdx, 3)) {
                                    ready = true;
                                    comboMult = 1;
                                    turnIndex = 1;
                                }
                            }
                        }
                    }
                    break;
                case (byte) 11:
                    ready = true;
                    // Seat 0 gets the pool shown; a computer's use is deferred, and pickAction
                    // then bids 3 if the pool holds a card above rank 14.
                    if (unitIdx == 0) {
                        poolRevealed = true;
                    } else {
                        skillPending = true;
                        pendingTarget = unitIdx;
                    }
                    break;
                case (byte) 12:
                    // A non-lead seat swaps each pool card still in the lead seat's hand for one
                    // of its own lowest cards, and rewrites that pool entry to the card it gave,
                    // so pool keeps naming what the lead seat received. The i-th pool card takes
                    // the card at position count - 1 - i.
                    if (leaderHero != unitIdx) {
                        ready = true;
                        nextTarget = leaderHero;
                        takenCards = null;
                        takenCards = new byte[pool.length];
                        int num = 0;
                        for (int i = 0; i < pool.length; i++) {
                            for (int j = 0; j < units[nextTarget].cards.length; j++) {
                                if (units[nextTarget].cards[j] == pool[i]) {
                                    num = units[nextTarget].cards[j];
                                    units[nextTarget].cards[j] = units[unitIdx].cards[units[unitIdx].count - 1 - i];
                                    units[unitIdx].cards[units[unitIdx].count - 1 - i] = (byte) num;
                                    pool[i] = units[nextTarget].cards[j];
                                    takenCards[i] = (byte) num;
                                    break;
                                }
                            }
                        }
                    }
                    break;
                case (byte) 13:
                    // Removes the target's highest card (position 0) and lowest (the last); seat 0
                    // needs a target with more than 2 cards, a computer one with more than 5.
                    if (unitIdx == 0) {
                        nextTarget = (byte) (turnIndex + 1);
                        if (units[nextTarget].count > 2) {
                            ready = true;
                        }
                    } else {
                        if (unitIdx != leaderHero) {
                            nextTarget = leaderHero;
                        } else {
                            nextTarget = units[unitIdx].friends[GraphicsUtil.randomInt(units[unitIdx].friends.length)];
                        }
                        if (units[nextTarget].count > 5) {
                            ready = true;
                        }
                    }
                    if (ready) {
                        removedCards = null;
                        removedCards = new byte[2];
                        removedCards[0] = units[nextTarget].cards[units[nextTarget].count - 1];
                        removedCards[1] = units[nextTarget].cards[0];
                        units[nextTarget].removeCards(removedCards);
                    }
                    break;
                case (byte) 14:
                    // Discards this seat's lowest card and clears extra and hitCount on every
                    // other seat.
                    if (units[unitIdx].count > 1) {
                        ready = true;
                        removedCards = null;
                        removedCards = new byte[1];
                        removedCards[0] = units[unitIdx].cards[units[unitIdx].count - 1];
                        units[unitIdx].removeCards(removedCards);
                        for (int i = 0; i < heroTotal; i++) {
                            if (unitIdx != i) {
                                units[i].extra = 0;
                                units[i].hitCount = 0;
                            }
                        }
                    }
                    break;
                case (byte) 15:
                    // Removes one random card from a target holding more than one card.
                    if (unitIdx == 0) {
                        nextTarget = (byte) (turnIndex + 1);
                        if (units[nextTarget].count > 1) {
                            ready = true;
                        }
                    } else {
                        if (unitIdx != leaderHero) {
                            nextTarget = leaderHero;
                        } else {
                            nextTarget = units[unitIdx].friends[GraphicsUtil.randomInt(units[unitIdx].friends.length)];
                        }
                        if (units[nextTarget].count > 1) {
                            if (currentOwner != nextTarget) {
                                if (units[nextTarget].count == 2) {
                                    ready = true;
                                }
                            }
                        }
                    }
                    if (units[nextTarget].count > 1) {
                        ready = true;
                        removedCards = null;
                        removedCards = new byte[1];
                        removedCards[0] = units[nextTarget].cards[GraphicsUtil.randomInt(units[nextTarget].count)];
                        units[nextTarget].removeCards(removedCards);
                    }
                    break;
                case (byte) 16:
                    // Only during a trick: this seat takes over the trick and the turn. Seat 0
                    // then runs the showMessage timer, whose expiry passes the turn on; for a
                    // computer seat redrawFlag, which runAiTurn needs, is cleared.
                    if (currentOwner != -1) {
                        ready = true;
                        currentOwner = unitIdx;
                        activeHero = unitIdx;
                        if (unitIdx == 0) {
                            showMessage();
                        } else {
                            redrawFlag = false;
                        }
                    }
                    break;
                case (byte) 17:
                    // On a fresh lead, passForced forces every hero kind other than 17 to pass; see
                    // markSkipped and chooseCard.
                    if (currentOwner == -1) {
                        ready = true;
                        passForced = true;
                        forcedPasses = 0;
                    }
                    break;
            }
        }
        if (ready) {
            units[unitIdx].refill(units[unitIdx].maxHits);
            if (unitIdx == 0) {
                if (moveKind == moveRange) {
                    endTurn();
                } else {
                    turnCount++;
                }
            } else {
                selectedUnit = unitIdx;
                beginTurn();
                units[unitIdx].setAction((byte) 3);
            }
            // Skills can move cards between any seats, so every hand is re-sorted, recounted and
            // re-analysed.
            for (byte i = 0; i < heroTotal; i++) {
                sortUnit(i, (byte) 1);
                refreshCounts(i);
                refreshUnit(i);
            }
        } else {
            // A skill that did not take effect undoes one turnCount step.
            turnCount--;
        }
    }

    /**
     * Resolves a skill that waited for the next phase: kind 1 takes the turn and kind 6 arms
     * kindSixArmed for the result screen. The kind is read through pendingTarget, so this must
     * happen before pendingTarget is cleared.
     */
    private void flushPendingSelect() {
        if (skillPending) {
            switch (units[pendingTarget].kind) {
                case (byte) 1:
                    activeHero = pendingTarget;
                    break;
                case (byte) 6:
                    kindSixArmed = true;
                    break;
            }
            pendingTarget = -1;
            skillPending = false;
        }
    }

    /**
     * Computer policy for whether a seat's skill is worth using now; applyAction skips the skill
     * when this is false. Kinds 6, 8, 10, 11 and 15 always qualify, kind 3 qualifies one time in
     * three at random, and the others depend on the hand or the table.
     */
    private boolean canTrigger(byte unitIdx) {
        boolean result = false;
        switch (units[unitIdx].kind) {
            case (byte) 1:
                // Kind 1 wants a strong hand (power above 6); kind 5, the redeal, wants a weak one
                // (power below 6).
                if (units[unitIdx].power > 6) {
                    result = true;
                }
                break;
            case (byte) 2:
            case (byte) 14:
                // Kinds 2 and 14 discard the lowest card, so they wait until the lowest card of
                // the hand is its lowest single.
                if (units[unitIdx].groups[0] != null) {
                    if (units[unitIdx].lowRank == rankOf(units[unitIdx].groups[0][units[unitIdx].groups[0].length - 1])) {
                        result = true;
                    }
                }
                break;
            case (byte) 3:
                if (GraphicsUtil.randomInt(3) == 0) {
                    result = true;
                }
                break;
            case (byte) 4:
                // Kind 4 discards three random cards: on a free lead with exactly 4 cards, or with
                // more than 3 singles while holding 4 or 5 cards.
                if (currentOwner == -1 && units[unitIdx].count == 4) {
                    result = true;
                } else if (units[unitIdx].groups[0] != null) {
                    if (units[unitIdx].groups[0].length > 3) {
                        if (units[unitIdx].count > 3 && units[unitIdx].count < 6) {
                            result = true;
                        }
                    }
                }
                break;
            case (byte) 5:
                if (units[unitIdx].power < 6) {
                    result = true;
                }
                break;
            case (byte) 6:
                result = true;
                break;
            case (byte) 7:
                // Kind 7 trades away low cards: its lowest rank is below 7 and no friend holds
                // fewer than 10 cards.
                if (units[unitIdx].lowRank < 7) {
                    if (!hasWeakFriend(unitIdx, 10)) {
                        result = true;
                    }
                }
                break;
            case (byte) 8:
                result = true;
                break;
            case (byte) 9:
                // Kind 9 needs no friend under 5 cards, threshold above 14, no rocket, and fewer
                // than four cards of rank 15 (rankCount[12]).
                if (!hasWeakFriend(unitIdx, 5)) {
                    if (threshold > 14) {
                        if (units[unitIdx].rocket == false) {
                            if (units[unitIdx].rankCount[12] < 4) {
                                result = true;
                            }
                        }
                    }
                }
                break;
            case (byte) 10:
                result = true;
                break;
            case (byte) 11:
                result = true;
                break;
            case (byte) 12:
                for (int i = 0; i < pool.length; i++) {
                    // Kind 12 needs a pool card of rank 13 or more.
                    if (rankOf(pool[i]) >= 13) {
                        result = true;
                        break;
                    }
                }
                break;
            case (byte) 13:
                if (threshold > 13) {
                    result = true;
                }
                break;
            case (byte) 15:
                result = true;
                break;
            case (byte) 16:
                // Kind 16 takes over a trick held by the other side when that play ranks above 14
                // or is of type 7 or higher.
                if (hasFriend(unitIdx, currentOwner)) {
                    if (computeRank(lastMove, lastKind) > 14 || lastKind > 6) {
                        result = true;
                    }
                }
                break;
            case (byte) 17:
                // Kind 17 is used on a free lead when this seat's rating is below 5.
                if (currentOwner == -1 && units[unitIdx].rating < 5) {
                    result = true;
                }
                break;
        }
        return result;
    }

    /**
     * Starts the on-screen effect for a seat. effectX is the given type while the seat's hitCount
     * is under 3, otherwise 10 minus the extra value read before addEffect ran.
     */
    private void showEffect(byte unitIdx, int type) {
        byte previous = units[unitIdx].extra;
        units[unitIdx].addEffect(type);
        manager.effectPlaying = true;
        manager.effectFrame = 0;
        manager.effectIndex = unitIdx;
        if (units[unitIdx].hitCount < 3) {
            manager.effectX = type;
        } else {
            manager.effectX = 10 - previous;
        }
    }

    /**
     * Picks an effect strength from the play's type: a triple with kicker or a straight ranked
     * above 9, and any pair run, give 1; types 8 to 12 give 2; bombs and rockets give 3.
     */
    private void triggerEffect(byte unitIdx, byte actionKind, byte rank) {
        switch (actionKind) {
            case (byte) 4:
            case (byte) 5:
            case (byte) 6:
                if (rank > 9) {
                    showEffect(unitIdx, 1);
                }
                break;
            case (byte) 7:
                showEffect(unitIdx, 1);
                break;
            case (byte) 8:
            case (byte) 9:
            case (byte) 10:
            case (byte) 11:
            case (byte) 12:
                showEffect(unitIdx, 2);
                break;
            case (byte) 13:
            case (byte) 14:
                showEffect(unitIdx, 3);
                break;
        }
    }

    /**
     * Runs once per skillCheckPending. It checks the active seat's skill and, for a computer seat
     * that matched, applies it straight away.
     */
    public final void processTrigger() {
        if (skillCheckPending) {
            checkTrigger(activeHero);
            skillCheckPending = false;
            if (computerSkillReady) {
                applyAction(activeHero);
                computerSkillReady = false;
            }
        }
    }

    /**
     * Loads the effect image for a mode and records it in animTick; clearMode unloads it and
     * resets animTick to 0.
     */
    private void setMode(byte mode) {
        manager.effectOffset = 0;
        manager.loadEffectImage(mode);
        animTick = mode;
    }

    public final void clearMode() {
        manager.effectOffset = 0;
        manager.unloadEffectImage();
        animTick = 0;
    }

    /**
     * Runs after a bomb (13) or rocket (14): loads effect mode 1 or 2, sets the seats' reactions
     * and plays the bomb sound. If the lead seat played, every other computer seat gets action 4;
     * otherwise the lead seat gets 4, unless it is seat 0, and the remaining computer seats get 3.
     */
    private void handleSkill(byte unitIdx) {
        if (lastKind == 14 || lastKind == 13) {
            setMode((byte) (lastKind - 12));
            if (unitIdx == leaderHero) {
                for (int i = 1; i < heroTotal; i++) {
                    if (unitIdx != i) {
                        units[i].setAction((byte) 4);
                    }
                }
            } else {
                if (leaderHero != 0) {
                    units[leaderHero].setAction((byte) 4);
                }
                for (int i = 1; i < heroTotal; i++) {
                    if (unitIdx != i && i != leaderHero) {
                        units[i].setAction((byte) 3);
                    }
                }
            }
            playMusic((byte) 5);
        }
    }

    private void tryFirstAction(byte unitIdx, byte actionKind, byte rank) {
        boolean flag = false;
        if (unitIdx != 0) {
            switch (actionKind) {
                case (byte) 1:
                case (byte) 2:
                    if (rank > 13) {
                        flag = true;
                    }
                    break;
                case (byte) 3:
                    if (rank > 9) {
                        flag = true;
                    }
                    break;
                case (byte) 4:
                case (byte) 5:
                    flag = true;
                    break;
                case (byte) 6:
                case (byte) 7:
                case (byte) 8:
                    flag = true;
                    break;
                case (byte) 9:
                case (byte) 10:
                case (byte) 11:
                case (byte) 12:
                case (byte) 13:
                case (byte) 14:
                    flag = true;
                    break;
            }
            if (flag) {
                int n = GraphicsUtil.randomInt(5);
                if (n < 4) {
                    units[unitIdx].setAction((byte) 4);
                    showText(unitIdx, 3 + (n % 2));
                }
            }
        }
    }

    private void trySecondAction(byte unitIdx, byte actionKind, byte rank) {
        boolean flag = false;
        if (unitIdx != 0) {
            switch (actionKind) {
                case (byte) 1:
                case (byte) 2:
                    if (rank > 13) {
                        flag = true;
                    }
                    break;
                case (byte) 3:
                    if (rank > 9) {
                        flag = true;
                    }
                    break;
                case (byte) 4:
                case (byte) 5:
                    flag = true;
                    break;
                case (byte) 6:
                case (byte) 7:
                case (byte) 8:
                    flag = true;
                    break;
                case (byte) 9:
                case (byte) 10:
                case (byte) 11:
                case (byte) 12:
                case (byte) 13:
                case (byte) 14:
                    flag = true;
                    break;
            }
            if (flag) {
                int n;
                if ((n = GraphicsUtil.randomInt(5)) < 4) {
                    units[unitIdx].setAction((byte) 3);
                    showText(unitIdx, 1 + (n % 2));
                }
                if (unitIdx == leaderHero) {
                    for (int i = 1; i < heroTotal; i++) {
                        if (unitIdx != i) {
                            units[i].setAction((byte) 4);
                        }
                    }
                } else {
                    units[leaderHero].setAction((byte) 4);
                }
            }
        }
    }

    /**
     * Shows one of a seat's six dialog lines (type 1 to 6) unless a line is already up. Text wider
     * than 70 pixels is wrapped to 70 and the height grows one font line per wrapped line, so
     * three lines give 3 * fontHeight.
     */
    private void showText(byte unitIdx, int type) {
        if (!textShowing) {
            textShowing = true;
            textCurrent = units[unitIdx].lines[type - 1];
            textOwner = unitIdx;
            textScroll = 0;
            if (GraphicsUtil.font.stringWidth(textCurrent) > 70) {
                textLines = GraphicsUtil.wrapText(textCurrent, GraphicsUtil.font, 70);
                textWidth = 70;
                textHeight = GraphicsUtil.fontHeight * textLines.length;
            } else {
                textWidth = GraphicsUtil.font.stringWidth(textCurrent);
                textHeight = GraphicsUtil.fontHeight;
            }
        }
    }

    public final void hideText() {
        textShowing = false;
        textCurrent = null;
        textOwner = -1;
        textWidth = 0;
        textHeight = 0;
        textLines = null;
    }

    /**
     * Score panel: showDialog loads it and pauses; hideDialog, which runs at the start of every
     * changePhase, unloads it and resumes.
     */
    public final void showDialog() {
        manager.loadScoreBoard();
        paused = true;
        manager.panelTimer = 0;
        manager.dialogX = 0;
    }

    public final void hideDialog() {
        manager.unloadScoreBoard();
        paused = false;
        manager.panelTimer = 0;
        manager.dialogX = 0;
    }

    /**
     * Moves hp between the lead seat and the rest after a round. delta = powerLevel * comboMult
     * for each non-lead seat, and the lead seat moves delta times their count. Example: bid 2,
     * multiplier 4, three seats: delta 8, total 16; if the lead seat went out, each other seat
     * loses 8 and the lead seat gains 16, otherwise the reverse. hpCap moves by the same amounts.
     */
    private void shiftStats(byte changed) {
        int delta = powerLevel * comboMult;
        int total = delta * (heroTotal - 1);
        if (changed == leaderHero) {
            for (int i = 0; i < heroTotal; i++) {
                if (i != leaderHero) {
                    units[i].hp -= delta;
                    units[i].hpCap -= delta;
                }
            }
            units[leaderHero].hp += total;
            units[leaderHero].hpCap += total;
        } else {
            units[leaderHero].hp -= total;
            units[leaderHero].hpCap -= total;
            for (int i = 0; i < heroTotal; i++) {
                if (i != leaderHero) {
                    units[i].hp += delta;
                    units[i].hpCap += delta;
                }
            }
        }
    }

    /**
     * Sets up the seats for a match in mode levelId (1 random heroes and map, 2 a story stage, 3
     * free play) unless stageInit says a set-up match is being resumed, then switches to screen
     * 10. Only story mode, and free mode once every hero is unlocked, enables skills.
     */
    public final void startLevel(byte levelId) {
        if (!stageInit) {
            allocUnits(deckCount);
            // Fresh for each match: pickUnusedIndex marks each kind it hands out, so no kind
            // repeats among the seats.
            usedIds = new boolean[17];
            for (int i = 0; i < usedIds.length; i++) {
                usedIds[i] = false;
            }
            switch (levelId) {
                case (byte) 1:
                    mapId = (byte) (GraphicsUtil.randomInt(4) + 1);
                    startHero = pickUnusedIndex();
                    usedIds[startHero - 1] = true;
                    heroOrder[0] = pickUnusedIndex();
                    heroOrder[1] = pickUnusedIndex();
                    if (deckCount == 2) {
                        heroOrder[2] = pickUnusedIndex();
                    }
                    mapId = mapId;
                    for (int i = 0; i < heroTotal; i++) {
                        units[i].hp = 100;
                    }
                    break;
                case (byte) 2:
                    // The three stages in tier country are marked done up front, so the story
                    // treats them as cleared. country 3 leaves all nine to play.
                    if (country != 3) {
                        int n = 0;
                        int m = 0;
                        switch (country) {
                            case 0:
                                n = 1;
                                m = 3;
                                break;
                            case 1:
                                n = 4;
                                m = 6;
                                break;
                            case 2:
                                n = 7;
                                m = 9;
                                break;
                        }
                        for (int i = n - 1; i <= m - 1; i++) {
                            stages[i].done = true;
                        }
                    }
                    mapId = stages[selectedStage].mapId;
                    usedIds[startHero - 1] = true;
                    // The stage's foes fill the first seats in order; any seat past the stage's
                    // foe list gets a random unused kind.
                    for (int i = 0; i < heroOrder.length; i++) {
                        if (i < stages[selectedStage].foes.length) {
                            heroOrder[i] = stages[selectedStage].foes[i];
                            usedIds[heroOrder[i] - 1] = true;
                        } else {
                            heroOrder[i] = pickUnusedIndex();
                        }
                    }
                    // Seat 0 carries the hp kept for its hero's tier.
                    units[0].hp = scoreTotals[tierOfCount(startHero)];
                    // cityType 0: one boss seat gets the stage's hp. cityType 1: that value is
                    // split over two seats, so 300 gives 150 each. checkEnd sums the same seats.
                    if (stages[selectedStage].cityType == 0) {
                        units[1].hp = stages[selectedStage].hp;
                        units[2].hp = 100;
                    } else if (stages[selectedStage].cityType == 1) {
                        units[1].hp = stages[selectedStage].hp >> 1;
                        units[2].hp = stages[selectedStage].hp >> 1;
                    }
                    if (deckCount == 2) {
                        units[3].hp = 100;
                    }
                    break;
                case (byte) 3:
                    usedIds[startHero - 1] = true;
                    usedIds[pickedFoe - 1] = true;
                    heroOrder[0] = pickedFoe;
                    heroOrder[1] = pickUnusedIndex();
                    if (deckCount == 2) {
                        heroOrder[2] = pickUnusedIndex();
                    }
                    mapId = pickedMap;
                    // Seat 0 resumes the hp stored for its hero kind.
                    units[0].hp = freeScores[startHero - 1];
                    for (int i = 1; i < heroTotal; i++) {
                        units[i].hp = 100;
                    }
                    break;
            }
        }
        if (levelId == 2 || (levelId == 3 && allDone)) {
            battleActive = true;
        } else {
            battleActive = false;
        }
        manager.changeScreen((byte) 10);
    }

    public final void setupBattle() {
        String text = manager.resources.readText("info_dialog.bmt");
        if (!stageInit) {
            leaderHero = -1;
            activeHero = -1;
            units[0].kind = startHero;
        }
        units[0].refresh();
        for (byte i = 1; i < heroTotal; i++) {
            setUnitAnim(i, heroOrder[i - 1]);
            for (byte j = 1; j <= 6; j = (byte) (j + 1)) {
                units[i].setLine(GraphicsUtil.between(text, new StringBuffer().append("[").append(units[i].kind).append("-").append(j).append("]").toString(), "\n", 1), j);
            }
        }
        // Phase 1 resets the round and deals; stageInit is then set so a later startLevel keeps
        // these seats.
        changePhase((byte) 1);
        stageInit = true;
    }

    /**
     * Reports whether the match is over after a round. Modes 1 and 3 end when any computer seat's
     * hp is at or below 0; mode 2 ends when the boss hp (seat 1, or seats 1 and 2 for cityType 1)
     * is spent, which also marks the stage done. endFlag records a win; the seat 0 test runs last,
     * so negative hp on seat 0 turns it into a loss. Hp of exactly 0 on seat 0 does not end the
     * match.
     */
    public final boolean checkEnd() {
        boolean over = false;
        switch (musicMode) {
            case (byte) 1:
                for (int i = 1; i < heroTotal; i++) {
                    if (units[i].hp <= 0) {
                        endFlag = true;
                        over = true;
                    }
                }
                break;
            case (byte) 2:
                int hp = 0;
                if (stages[selectedStage].cityType == 0) {
                    hp = units[1].hp;
                } else if (stages[selectedStage].cityType == 1) {
                    hp = units[1].hp + units[2].hp;
                }
                if (hp <= 0) {
                    stages[selectedStage].done = true;
                    endFlag = true;
                    over = true;
                }
                break;
            case (byte) 3:
                for (int i = 1; i < heroTotal; i++) {
                    if (units[i].hp <= 0) {
                        endFlag = true;
                        over = true;
                        break;
                    }
                }
                break;
        }
        if (units[0].hp < 0) {
            endFlag = false;
            over = true;
        }
        return over;
    }

    /**
     * Called after a story match ends. If every stage outside tier country is done, one random
     * locked hero is unlocked (unlockedHero is 0 when none was locked) and the stages reset. The
     * loop that picks a locked hero is reached only when at least one remains.
     */
    private void settleRound() {
        stageInit = false;
        storyDone = true;
        for (int i = 0; i < stages.length; i++) {
            if (tierOfLevel(i + 1) != country) {
                if (stages[i].done == false) {
                    storyDone = false;
                    break;
                }
            }
        }
        if (storyDone) {
            allDone = true;
            for (int i = 0; i < clearFlags.length; i++) {
                if (!clearFlags[i]) {
                    allDone = false;
                    break;
                }
            }
            if (!allDone) {
                int i = GraphicsUtil.randomInt(17);
                while (clearFlags[i]) {
                    i = GraphicsUtil.randomInt(17);
                }
                clearFlags[i] = true;
                unlockedHero = (byte) (i + 1);
                allDone = true;
                for (i = 0; i < clearFlags.length; i++) {
                    if (!clearFlags[i]) {
                        allDone = false;
                        break;
                    }
                }
                saveData((byte) 0);
            } else {
                unlockedHero = 0;
            }
            for (int i = 0; i < stages.length; i++) {
                stages[i].setType((byte) (i + 1));
            }
            dataLoaded = false;
        }
        // Slot 2 is saved whether or not the story was finished; slot 0 only when a hero was
        // unlocked.
        saveData((byte) 2);
    }

    /**
     * Sizes everything for one deck (54 cards, 3 seats of 17, pool of 3) or two (108 cards, 4
     * seats of 25, pool of 8) and sets the static rank constants. Only 1 and 2 are handled.
     */
    private void allocUnits(byte deckCount) {
        deck = null;
        pool = null;
        units = null;
        GameCanvas.deckCount = deckCount;
        if (deckCount == 1) {
            deck = new byte[54];
            pool = new byte[3];
            heroTotal = 3;
            handSize = 17;
            // With one deck 53 and 54 are the jokers; with two, 105 to 108 are (see rankOf).
            headCount = 53;
            tailCount = 4;
            handLimit = 3;
        } else if (deckCount == 2) {
            deck = new byte[108];
            pool = new byte[8];
            heroTotal = 4;
            handSize = 25;
            headCount = 105;
            tailCount = 8;
            handLimit = 8;
        }
        units = new Unit[heroTotal];
        for (int i = 0; i < heroTotal; i++) {
            units[i] = new Unit();
        }
        heroOrder = new byte[heroTotal - 1];
        for (int i = 0; i < heroOrder.length; i++) {
            heroOrder[i] = -1;
        }
        // One count per rank 3 to 17.
        groupCounts = new byte[15];
    }

    /**
     * Loads a hero kind's images into a seat and places its figure. Each kind has fixed frame and
     * offset values for seats 1 to 3, and seat 1 is mirrored. offset2 is frameB plus a small
     * per-kind adjustment; for kind 1 in seat 2, frameB 197 gives offset2 199.
     */
    private void setUnitAnim(byte unitIdx, byte kind) {
        manager.loadRoleImages(kind);

        int offset1 = 0;
        int offset2 = 0;
        int frameA = 0;
        int frameB = 0;

        units[unitIdx].kind = kind;
        switch (kind) {
            case (byte) 1:
                units[unitIdx].loadAnim(manager.mengdeFace, "/ani_mengde");
                switch (unitIdx) {
                    case 1:
                        frameA = 193; frameB = 197; offset1 = 215;
                        units[unitIdx].setMirrored(true);
                        break;
                    case 2:
                        frameA = 3; frameB = 197; offset1 = 26;
                        break;
                    case 3:
                        frameA = 98; frameB = 162; offset1 = 121;
                        break;
                }
                offset2 = frameB + 2;
                break;
            case (byte) 2:
                units[unitIdx].loadAnim(manager.wenyuanFace, "/ani_wenyuan");
                switch (unitIdx) {
                    case 1:
                        frameA = 199; frameB = 202; offset1 = 216;
                        units[unitIdx].setMirrored(true);
                        break;
                    case 2:
                        frameA = 4; frameB = 202; offset1 = 24;
                        break;
                    case 3:
                        frameA = 99; frameB = 165; offset1 = 119;
                        break;
                }
                offset2 = frameB + 3;
                break;
            case (byte) 3:
                units[unitIdx].loadAnim(manager.yuanrangFace, "/ani_yuanrang");
                switch (unitIdx) {
                    case 1:
                        frameA = 201; frameB = 198; offset1 = 212;
                        units[unitIdx].setMirrored(true);
                        break;
                    case 2:
                        frameA = 11; frameB = 198; offset1 = 29;
                        break;
                    case 3:
                        frameA = 105; frameB = 161; offset1 = 123;
                        break;
                }
                offset2 = frameB + 1;
                break;
            case (byte) 4:
                units[unitIdx].loadAnim(manager.zhongkangFace, "/ani_zhongkang");
                switch (unitIdx) {
                    case 1:
                        frameA = 201; frameB = 199; offset1 = 215;
                        units[unitIdx].setMirrored(true);
                        break;
                    case 2:
                        frameA = 8; frameB = 199; offset1 = 25;
                        break;
                    case 3:
                        frameA = 104; frameB = 165; offset1 = 121;
                        break;
                }
                offset2 = frameB;
                break;
            case (byte) 5:
                units[unitIdx].loadAnim(manager.zhongdaFace, "/ani_zhongda");
                switch (unitIdx) {
                    case 1:
                        frameA = 203; frameB = 198; offset1 = 216;
                        units[unitIdx].setMirrored(true);
                        break;
                    case 2:
                        frameA = 12; frameB = 198; offset1 = 29;
                        break;
                    case 3:
                        frameA = 105; frameB = 158; offset1 = 122;
                        break;
                }
                offset2 = frameB + 5;
                break;
            case (byte) 6:
                units[unitIdx].loadAnim(manager.xuandeFace, "/ani_xuande");
                switch (unitIdx) {
                    case 1:
                        frameA = 201; frameB = 201; offset1 = 214;
                        units[unitIdx].setMirrored(true);
                        break;
                    case 2:
                        frameA = 8; frameB = 201; offset1 = 24;
                        break;
                    case 3:
                        frameA = 104; frameB = 165; offset1 = 120;
                        break;
                }
                offset2 = frameB - 1;
                break;
            case (byte) 7:
                units[unitIdx].loadAnim(manager.yunchangFace, "/ani_yunchang");
                switch (unitIdx) {
                    case 1:
                        frameA = 203; frameB = 200; offset1 = 214;
                        units[unitIdx].setMirrored(true);
                        break;
                    case 2:
                        frameA = 14; frameB = 200; offset1 = 29;
                        break;
                    case 3:
                        frameA = 109; frameB = 162; offset1 = 124;
                        break;
                }
                offset2 = frameB - 1;
                break;
            case (byte) 8:
                units[unitIdx].loadAnim(manager.yideFace, "/ani_yide");
                switch (unitIdx) {
                    case 1:
                        frameA = 200; frameB = 200; offset1 = 217;
                        units[unitIdx].setMirrored(true);
                        break;
                    case 2:
                        frameA = 8; frameB = 200; offset1 = 28;
                        break;
                    case 3:
                        frameA = 103; frameB = 162; offset1 = 123;
                        break;
                }
                offset2 = frameB - 3;
                break;
            case (byte) 9:
                units[unitIdx].loadAnim(manager.kongmingFace, "/ani_kongming");
                switch (unitIdx) {
                    case 1:
                        frameA = 201; frameB = 197; offset1 = 216;
                        units[unitIdx].setMirrored(true);
                        break;
                    case 2:
                        frameA = 1; frameB = 197; offset1 = 24;
                        break;
                    case 3:
                        frameA = 100; frameB = 160; offset1 = 123;
                        break;
                }
                offset2 = frameB + 2;
                break;
            case (byte) 10:
                units[unitIdx].loadAnim(manager.zilongFace, "/ani_zilong");
                switch (unitIdx) {
                    case 1:
                        frameA = 202; frameB = 201; offset1 = 216;
                        units[unitIdx].setMirrored(true);
                        break;
                    case 2:
                        frameA = 7; frameB = 201; offset1 = 24;
                        break;
                    case 3:
                        frameA = 101; frameB = 170; offset1 = 118;
                        break;
                }
                offset2 = frameB + 1;
                break;
            case (byte) 11:
                units[unitIdx].loadAnim(manager.zhongmouFace, "/ani_zhongmou");
                switch (unitIdx) {
                    case 1:
                        frameA = 190; frameB = 200; offset1 = 213;
                        units[unitIdx].setMirrored(true);
                        break;
                    case 2:
                        frameA = 5; frameB = 200; offset1 = 27;
                        break;
                    case 3:
                        frameA = 95; frameB = 163; offset1 = 117;
                        break;
                }
                offset2 = frameB + 1;
                break;
            case (byte) 12:
                units[unitIdx].loadAnim(manager.gongjinFace, "/ani_gongjin");
                switch (unitIdx) {
                    case 1:
                        frameA = 194; frameB = 204; offset1 = 212;
                        units[unitIdx].setMirrored(true);
                        break;
                    case 2:
                        frameA = 13; frameB = 204; offset1 = 28;
                        break;
                    case 3:
                        frameA = 102; frameB = 173; offset1 = 117;
                        break;
                }
                offset2 = frameB + 1;
                break;
            case (byte) 13:
                units[unitIdx].loadAnim(manager.gongfuFace, "/ani_gongfu");
                switch (unitIdx) {
                    case 1:
                        frameA = 201; frameB = 198; offset1 = 214;
                        units[unitIdx].setMirrored(true);
                        break;
                    case 2:
                        frameA = 12; frameB = 198; offset1 = 32;
                        break;
                    case 3:
                        frameA = 102; frameB = 163; offset1 = 122;
                        break;
                }
                offset2 = frameB - 1;
                break;
            case (byte) 14:
                units[unitIdx].loadAnim(manager.xiaoqiaoFace, "/ani_xiaoqiao");
                switch (unitIdx) {
                    case 1:
                        frameA = 198; frameB = 199; offset1 = 213;
                        units[unitIdx].setMirrored(true);
                        break;
                    case 2:
                        frameA = 8; frameB = 199; offset1 = 26;
                        break;
                    case 3:
                        frameA = 102; frameB = 160; offset1 = 120;
                        break;
                }
                offset2 = frameB - 2;
                break;
            case (byte) 15:
                units[unitIdx].loadAnim(manager.zijingFace, "/ani_zijing");
                switch (unitIdx) {
                    case 1:
                        frameA = 199; frameB = 203; offset1 = 215;
                        units[unitIdx].setMirrored(true);
                        break;
                    case 2:
                        frameA = 12; frameB = 203; offset1 = 25;
                        break;
                    case 3:
                        frameA = 105; frameB = 163; offset1 = 118;
                        break;
                }
                offset2 = frameB;
                break;
            case (byte) 16:
                units[unitIdx].loadAnim(manager.fengxianFace, "/ani_fengxian");
                switch (unitIdx) {
                    case 1:
                        frameA = 195; frameB = 198; offset1 = 210;
                        units[unitIdx].setMirrored(true);
                        break;
                    case 2:
                        frameA = 12; frameB = 198; offset1 = 30;
                        break;
                    case 3:
                        frameA = 102; frameB = 165; offset1 = 120;
                        break;
                }
                offset2 = frameB + 2;
                break;
            case (byte) 17:
                units[unitIdx].loadAnim(manager.diaochanFace, "/ani_diaochan");
                switch (unitIdx) {
                    case 1:
                        frameA = 193; frameB = 193; offset1 = 212;
                        units[unitIdx].setMirrored(true);
                        break;
                    case 2:
                        frameA = 0; frameB = 193; offset1 = 27;
                        break;
                    case 3:
                        frameA = 95; frameB = 160; offset1 = 122;
                        break;
                }
                offset2 = frameB + 3;
                break;
        }
        units[unitIdx].setKind(kind);
        units[unitIdx].active = true;
        units[unitIdx].setAction((byte) 1);
        units[unitIdx].refresh();
        units[unitIdx].setOffset(offset1, offset2);
        units[unitIdx].setFrameRange(frameA, frameB);
    }

    /**
     * Clears the trick for a new deal: empty table, threshold 17, multiplier 1, bid 0. The first
     * round starts at a random seat; later rounds start at the seat after activeHero, and
     * leaderHero is cleared for the new bid.
     */
    private void resetRound() {
        attackFlag = false;
        waitFlag = false;
        for (int i = 0; i < pool.length; i++) {
            pool[i] = 0;
        }
        for (int i = 0; i < groupCounts.length; i++) {
            groupCounts[i] = 0;
        }
        threshold = 17;
        lastMove = null;
        lastKind = 0;
        currentOwner = -1;
        pendingOwner = -1;
        targetHero = -1;
        powerLevel = 0;
        comboMult = 1;
        selectIndex = 0;
        sortMode = 1;
        scrollIndex = 0;
        if (leaderHero == -1) {
            activeHero = (byte) GraphicsUtil.randomInt(heroTotal);
        } else {
            activeHero = ownerAfter(activeHero);
            leaderHero = -1;
        }
        resetTurnFlags();
    }

    /**
     * A seat has emptied its hand: it becomes targetHero and the round moves to phase 6.
     */
    private void beginSelect(byte unitIdx) {
        manager.textScroll = 0;
        animTick = 0;
        targetHero = unitIdx;
        changePhase((byte) 6);
    }

    /**
     * Enters phase 1 to 7 of a round and records it in lastState. Every phase first closes the
     * score panel and unlocks input.
     */
    public final void changePhase(byte phase) {
        hideDialog();
        manager.setInputLocked(false);
        switch (phase) {
            case (byte) 1:
                manager.loadCardBackImages();
                // pendingDraws is the number of dealt cards, e.g. 54 - 3 = 51 with one deck.
                manager.pendingDraws = deck.length - pool.length;
                manager.direction = 0;
                resetRound();
                shuffleDeck();
                break;
            case (byte) 2:
            case (byte) 4:
            case (byte) 6:
                for (byte i = 0; i < heroTotal; i++) {
                    refreshCounts(i);
                    refreshUnit(i);
                }
                // skillCheckPending makes processTrigger check the active seat's skill once.
                skillCheckPending = true;
                actionCount = 0;
                if (phase == 4) {
                    // Phase 4 hands the pool and the turn to the highest bidder.
                    setLeader(actionHero);
                }
                break;
            case (byte) 3:
                // Phase 3 is bidding: a deferred kind 1 skill can take the turn before the first
                // bid, and actionTimer restarts at 4.
                flushPendingSelect();
                finishFlag = false;
                actionTimer = 4;
                if (activeHero != 0) {
                    armSelect();
                }
                break;
            case (byte) 5:
                // Phase 5 is play; the card-back images are no longer needed.
                if (activeHero != 0) {
                    skillCheckPending = true;
                }
                manager.unloadCardBackImages();
                break;
            case (byte) 7:
                flushPendingSelect();
                showDialog();
                // kindSixArmed comes from a kind 6 skill that flushPendingSelect resolved just
                // above.
                if (kindSixArmed) {
                    // A resolved kind 6 skill turns the usual reactions round: seats on the other
                    // side from targetHero get action 5 and the rest action 6.
                    for (byte i = 1; i < heroTotal; i++) {
                        if (i != targetHero && !hasFoe(i, targetHero)) {
                            units[i].setAction((byte) 5);
                        } else {
                            units[i].setAction((byte) 6);
                        }
                    }
                    if (targetHero != 0) {
                        showText(targetHero, 6);
                    }
                    kindSixArmed = false;
                } else {
                    // Music 2 plays when seat 0's side went out and music 3 when the other side
                    // did; the winning side's computer seats get action 5 and the losing side's
                    // get 6.
                    if (targetHero == leaderHero) {
                        if (targetHero == 0) {
                            playMusic((byte) 2);
                            showText((byte) (GraphicsUtil.randomInt(heroTotal - 1) + 1), 6);
                        } else {
                            playMusic((byte) 3);
                            showText(targetHero, 5);
                        }
                        for (int i = 1; i < heroTotal; i++) {
                            if (targetHero == i) {
                                units[i].setAction((byte) 5);
                            } else {
                                units[i].setAction((byte) 6);
                            }
                        }
                    } else {
                        if (leaderHero == 0) {
                            playMusic((byte) 3);
                            showText(targetHero, 5);
                        } else {
                            playMusic((byte) 2);
                            showText(leaderHero, 6);
                        }
                        for (int i = 1; i < heroTotal; i++) {
                            if (i != leaderHero) {
                                units[i].setAction((byte) 5);
                            } else {
                                units[i].setAction((byte) 6);
                            }
                        }
                    }
                    // diff is the cards left on the losing side: the other seats' total when the
                    // lead seat went out, else the lead seat's count. Example: 5 and 4 left give
                    // diff 9 and effect type 1 + 4 = 5.
                    int diff = 0;
                    if (targetHero == leaderHero) {
                        for (int i = 0; i < heroTotal; i++) {
                            if (i != leaderHero) {
                                diff += units[i].count;
                            }
                        }
                    } else {
                        diff += units[leaderHero].count;
                    }
                    showEffect(targetHero, 1 + (diff / 2));
                    shiftStats(targetHero);
                }
                // Mode 2 keeps seat 0's hp for its hero tier; mode 3 counts a win or loss for its
                // hero kind. win is 1 exactly when seat 0 is on the side of the seat that went
                // out.
                if (musicMode == 2) {
                    scoreTotals[tierOfCount(units[0].kind)] = units[0].hp;
                    dataLoaded = true;
                } else if (musicMode == 3) {
                    int win = 0;
                    if (targetHero == leaderHero) {
                        if (targetHero != 0) {
                            win = 0;
                        } else {
                            win = 1;
                        }
                    } else {
                        if (leaderHero == 0) {
                            win = 0;
                        } else {
                            win = 1;
                        }
                    }
                    if (win != 0) {
                        freeWins[units[0].kind - 1]++;
                    } else {
                        freeLosses[units[0].kind - 1]++;
                    }
                    freeScores[units[0].kind - 1] = units[0].hp;
                }
                // A finished story match goes to settleRound, which saves slot 2 itself; a
                // finished mode 1 match saves nothing; in the other cases the slot named by
                // musicMode is written, and saveData has no slot 1.
                if (checkEnd()) {
                    if (musicMode == 2) {
                        settleRound();
                        break;
                    }
                    if (musicMode != 3) {
                        break;
                    }
                }
                saveData(musicMode);
                break;
        }
        lastState = phase;
    }

    /**
     * Deals a fresh round: deck gets codes 1 to N, then handSize rounds of one card per seat, each
     * drawn from a random live position that is refilled from the last live entry, so no card
     * repeats. The leftover cards sit in deck[0] to deck[pool.length - 1] and become the pool;
     * with one deck 3 * 17 = 51 are dealt and 3 remain.
     */
    private void shuffleDeck() {
        // A byte counter is enough, as codes stop at 108.
        for (byte i = 1; i < deck.length + 1; i = (byte) (i + 1)) {
            deck[i - 1] = i;
        }
        deckLeft = deck.length;
        byte[][] cards = new byte[heroTotal][handSize];
        int index = 0;
        for (int i = 0; i < handSize; i++) {
            for (int j = 0; j < heroTotal; j++) {
                index = GraphicsUtil.randomInt(deckLeft);
                cards[j][i] = deck[index];
                deck[index] = deck[deckLeft - 1];
                deckLeft--;
            }
        }
        for (byte i = 0; i < heroTotal; i++) {
            units[i].setCards(cards[i]);
        }
        for (int i = 0; i < pool.length; i++) {
            pool[i] = deck[i];
            deckLeft--;
        }
        // Sized for seat 0's dealt hand; setLeader resizes it if seat 0 takes the pool.
        selectFlags = new boolean[units[0].cards.length];
        sortByRank((byte) 1, pool, 0, pool.length);
    }

    /**
     * Records a bid of 0 (pass) to 3. A positive bid becomes the bid to beat, names actionHero and
     * sets actionTimer to 4 minus the bid. Bidding ends on a 3, or when the last of heroTotal
     * seats has bid: with three seats, the call made with actionCount 2 ends it.
     */
    private void recordResult(byte unitIdx, int result) {
        units[unitIdx].strength = (byte) result;
        if (result > 0) {
            powerLevel = (byte) result;
            actionHero = unitIdx;
            actionTimer = 4 - powerLevel;
        }
        if (result == 3) {
            finishFlag = true;
        }
        if (!finishFlag) {
            if (actionCount == heroTotal - 1) {
                finishFlag = true;
            }
        }
        actionCount++;
    }

    /**
     * Makes heroIdx the lead seat: its hand gets the pool cards appended, its rank counts are
     * rebuilt, and every seat's friends and foes are recomputed from the new leaderHero. Then the
     * lead seat acts: seat 0 gets a fresh selection sized for its larger hand, a computer seat is
     * armed.
     */
    private void setLeader(byte heroIdx) {
        actionHero = -1;
        actionTimer = 0;
        leaderHero = heroIdx;
        activeHero = heroIdx;
        byte[] merged = new byte[units[heroIdx].cards.length + pool.length];
        System.arraycopy(units[heroIdx].cards, 0, merged, 0, units[heroIdx].cards.length);
        for (int i = units[heroIdx].cards.length; i < merged.length; i++) {
            merged[i] = pool[i - units[heroIdx].cards.length];
        }
        units[heroIdx].setCards(merged);
        refreshCounts(heroIdx);
        for (byte i = 0; i < heroTotal; i++) {
            refreshUnit(i);
            units[i].friends = null;
            units[i].foes = null;
            units[i].friends = allies(i);
            units[i].foes = enemies(i);
        }
        if (heroIdx == 0) {
            selectFlags = null;
            selectFlags = new boolean[units[0].cards.length];
            selectIndex = 0;
        } else {
            armSelect();
        }
    }

    /**
     * Rank 3 to 15 for ordinary cards, tailCount codes per rank starting at code 1, and 16 or 17
     * for the jokers. With one deck, codes 1 to 4 give 3 (code 4 gives 4 / 4 + 2), 49 to 52 give
     * 15, 53 gives 16 and 54 gives 17. With two decks 105 and 106 give 16, and 107 and 108 give
     * 17.
     */
    private static byte rankOf(int card) {
        int rank = 0;
        if (card < headCount) {
            if (card % tailCount == 0) {
                rank = card / tailCount + 2;
            } else {
                rank = card / tailCount + 3;
            }
        } else {
            if (deckCount == 1) {
                if (card == headCount) {
                    rank = 16;
                } else {
                    rank = 17;
                }
            } else {
                if (card < headCount + 2) {
                    rank = 16;
                } else {
                    rank = 17;
                }
            }
        }
        return (byte) rank;
    }

    /**
     * Returns the code of the seat's (duplicate + 1)th card of that rank in hand order, or 0 when
     * it holds fewer.
     */
    private byte cardOfRank(byte unitIdx, int rank, int duplicate) {
        byte result = 0;
        int matches = 0;
        for (int i = 0; i < units[unitIdx].count; i++) {
            if (rankOf((int) units[unitIdx].cards[i]) == rank) {
                if (matches == duplicate) {
                    result = units[unitIdx].cards[i];
                    break;
                }
                matches++;
            }
        }
        return result;
    }

    /**
     * Lengths of the runs of equal rank in a sorted hand, in hand order; ranks 7,7,7,5 give [3,1].
     * The first pass counts rank changes to size the array. Needs at least one card.
     */
    private int[] countGroups(byte[] cards) {
        int[] groups = null;
        int damage = 1;

        int order = 1;
        int suit = 0;
        for (int i = 0; i < cards.length - 1; i++) {
            if (rankOf(cards[i]) != rankOf(cards[i + 1])) {
                damage++;
            }
        }
        groups = new int[damage];
        for (int i = 0; i < cards.length - 1; i++) {
            if (rankOf(cards[i]) == rankOf(cards[i + 1])) {
                order++;
            } else {
                groups[suit] = order;
                order = 1;
                suit++;
            }
        }
        groups[suit] = order;
        return groups;
    }

    /**
     * Tests a run of consecutive ranks going down, length choosing its width: 6 singles, 7 pairs,
     * 8 triples (step length - 5). The first and last card of each step are compared with the step
     * below; pairs 5,5,4,4,3,3 at step 2 check 5 against 4 + 1, then 4 against 3 + 1. Tops above
     * rank 14 and hands under 5 cards fail.
     */
    private boolean isChain(byte[] cards, byte length) {
        if (rankOf(cards[0]) > 14) {
            return false;
        }
        if (cards.length < 5) {
            return false;
        }
        length = (byte) (length - 5);
        for (int i = 0; i < cards.length - length; i = i + length) {
            if (rankOf(cards[i]) != rankOf(cards[i + length]) + 1
                    || rankOf(cards[i + (length - 1)]) != rankOf(cards[i + length + (length - 1)]) + 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Finds the first triple (the first i where cards[i] and cards[i + 2] share a rank) and checks
     * that size triples follow with ranks falling by one. The triples' ranks are consecutive, so
     * after a descending sort no kicker falls between them: 9,8,8,8,7,7,7,3 starts at index 1 and
     * compares 8 with 7 + 1. A top above rank 14 fails.
     */
    private boolean isPlane(byte[] cards, int size) {
        boolean result = true;
        int index = -1;
        for (int i = 0; i < cards.length - 2; i++) {
            if (rankOf(cards[i]) == rankOf(cards[i + 2])) {
                index = i;
                break;
            }
        }
        if (index == -1) {
            return false;
        }
        if (rankOf(cards[index]) > 14) {
            return false;
        }
        for (int i = 0; i < size - 1; i++) {
            if (rankOf(cards[index + i * 3]) != rankOf(cards[index + 3 + i * 3]) + 1) {
                result = false;
                break;
            }
        }
        return result;
    }

    // Hand type: 0 invalid, 1 single, 2 pair, 3 triple, 4 triple with single,
    // 5 triple with pair, 6 straight, 7 pair straight, 8 triple straight,
    // 9 triples with singles, 10 triples with pairs, 11 four with two,
    // 12 four with two pairs, 13 bomb, 14 rocket.
    private byte classify(byte[] cards) {
        if (cards == null) {
            return 0;
        }

        // Sorts the caller's array in place, highest first.
        sortByRank((byte) 1, cards, 0, cards.length);
        int kind = 0;
        int[] groups;
        // groups is sorted largest first, so groups[0] is the size of the biggest set.
        GraphicsUtil.sortDescending(groups = countGroups(cards));
        switch (cards.length) {
            case 1:
                kind = 1;
                break;
            case 2:
                if (groups.length == 1) {
                    kind = 2;
                } else if (cards[0] == headCount + 1 && cards[1] == headCount) {
                    kind = 14;
                }
                break;
            case 3:
                if (groups.length == 1) {
                    kind = 3;
                }
                break;
            case 4:
                if (groups.length == 1) {
                    kind = 13;
                } else if (groups.length == 2) {
                    if (groups[0] == 3) {
                        kind = 4;
                    } else if (cards[0] == headCount + 3 && cards[1] == headCount + 2 && cards[2] == headCount + 1 && cards[3] == headCount) {
                        kind = 14;
                    }
                }
                break;
            case 5:
                if (groups.length == 1) {
                    kind = 13;
                } else if (groups.length == 2) {
                    if (groups[0] == 3) {
                        kind = 5;
                    }
                } else if (groups.length == 5 && isChain(cards, (byte) 6)) {
                    kind = 6;
                }
                break;
            case 6:
                if (groups.length == 1) {
                    kind = 13;
                } else if (groups.length == 2) {
                    if (isChain(cards, (byte) 8)) {
                        kind = 8;
                    } else if (groups[0] == 4) {
                        kind = 11;
                    }
                } else if (groups.length == 3) {
                    if (isChain(cards, (byte) 7)) {
                        kind = 7;
                    } else if (groups[0] == 4) {
                        kind = 11;
                    }
                } else if (groups.length == 6 && isChain(cards, (byte) 6)) {
                    kind = 6;
                }
                break;
            case 7:
                if (groups.length == 1) {
                    kind = 13;
                } else if (groups.length == cards.length && isChain(cards, (byte) 6)) {
                    kind = 6;
                }
                break;
            case 8:
                if (groups.length == 1) {
                    kind = 13;
                } else if (groups.length == 3) {
                    if (groups[0] == 4 && groups[1] == 2) {
                        kind = 12;
                    } else if (groups[0] == 3 && isPlane(cards, 2)) {
                        kind = 9;
                    }
                } else if (groups.length == 4) {
                    if (isChain(cards, (byte) 7)) {
                        kind = 7;
                    } else if (groups[0] == 3 && groups[1] == 3 && isPlane(cards, 2)) {
                        kind = 9;
                    }
                } else if (groups.length == 8 && isChain(cards, (byte) 6)) {
                    kind = 6;
                }
                break;
            case 9:
                if (groups.length == 3) {
                    if (isChain(cards, (byte) 8)) {
                        kind = 8;
                    }
                } else if (groups.length == 9 && isChain(cards, (byte) 6)) {
                    kind = 6;
                }
                break;
            case 10:
                if (groups.length == 4) {
                    if (groups[0] == 3 && groups[1] == 3 && groups[2] == 2 && isPlane(cards, 2)) {
                        kind = 10;
                    }
                } else if (groups.length == 5) {
                    if (isChain(cards, (byte) 7)) {
                        kind = 7;
                    }
                } else if (groups.length == 10 && isChain(cards, (byte) 6)) {
                    kind = 6;
                }
                break;
            case 11:
                if (groups.length == cards.length && isChain(cards, (byte) 6)) {
                    kind = 6;
                }
                break;
            case 12:
                if (groups.length == 4) {
                    if (groups[0] == 3 && groups[1] == 3 && groups[2] == 3) {
                        if (isChain(cards, (byte) 8)) {
                            kind = 8;
                        } else if (isPlane(cards, 3)) {
                            kind = 9;
                        }
                    }
                } else if (groups.length == 5) {
                    if (groups[0] == 3 && groups[1] == 3 && groups[2] == 3 && isPlane(cards, 3)) {
                        kind = 9;
                    }
                } else if (groups.length == 6) {
                    if (isChain(cards, (byte) 7)) {
                        kind = 7;
                    } else if (groups[0] == 3 && groups[1] == 3 && groups[2] == 3 && isPlane(cards, 3)) {
                        kind = 9;
                    }
                } else if (groups.length == 12 && isChain(cards, (byte) 6)) {
                    kind = 6;
                }
                break;
            case 14:
                if (groups.length == 7 && isChain(cards, (byte) 7)) {
                    kind = 7;
                }
                break;
            case 15:
                if (groups.length == 5) {
                    if (groups[0] == 3 && groups[1] == 3 && groups[2] == 3 && groups[3] == 3 && isChain(cards, (byte) 8)) {
                        kind = 8;
                    }
                } else if (groups.length == 6 && groups[0] == 3 && groups[1] == 3 && groups[2] == 3
                        && groups[3] == 2 && isPlane(cards, 3)) {
                    kind = 10;
                }
                break;
            case 16:
                if (groups.length == 6) {
                    if (groups[0] == 3 && groups[1] == 3 && groups[2] == 3 && groups[3] == 3 && isPlane(cards, 4)) {
                        kind = 9;
                    }
                } else if (groups.length == 8) {
                    if (isChain(cards, (byte) 7)) {
                        kind = 7;
                    } else if (groups[0] == 3 && groups[1] == 3 && groups[2] == 3 && groups[3] == 3
                            && groups[4] == 1 && isPlane(cards, 4)) {
                        kind = 9;
                    }
                }
                break;
            case 18:
                if (groups.length == 6) {
                    if (groups[0] == 3 && groups[1] == 3 && groups[2] == 3 && groups[3] == 3
                            && groups[4] == 3 && isChain(cards, (byte) 8)) {
                        kind = 8;
                    }
                } else if (groups.length == 9 && isChain(cards, (byte) 7)) {
                    kind = 7;
                }
                break;
            case 20:
                if (groups.length == 7 || groups.length == 9) {
                    if (groups[0] == 3 && groups[1] == 3 && groups[2] == 3 && groups[3] == 3
                            && groups[4] == 3 && isPlane(cards, 5)) {
                        kind = 9;
                    }
                } else if (groups.length == 8) {
                    if (groups[0] == 3 && groups[1] == 3 && groups[2] == 3 && groups[3] == 3 && groups[4] == 2) {
                        if (isPlane(cards, 4)) {
                            kind = 10;
                        }
                    } else if (groups[0] == 3 && groups[1] == 3 && groups[2] == 3 && groups[3] == 3
                            && groups[4] == 3 && isPlane(cards, 5)) {
                        kind = 9;
                    }
                } else if (groups.length == 10) {
                    if (isChain(cards, (byte) 7)) {
                        kind = 7;
                    } else if (groups[0] == 3 && groups[1] == 3 && groups[2] == 3 && groups[3] == 3
                            && groups[4] == 3 && isPlane(cards, 5)) {
                        kind = 9;
                    }
                }
                break;
        }
        // With two decks the triple with single, the plane with singles and both four-with-kicker
        // types are not allowed.
        if (deckCount == 2) {
            switch (kind) {
                case 4:
                case 9:
                case 11:
                case 12:
                    kind = 0;
                    break;
            }
        }
        return (byte) kind;
    }

    // Sorts by rank, highest first; mode 2 then moves sets of equal rank to the front, largest sets first.
    private void sortByRank(byte mode, byte[] cards, int from, int to) {
        GraphicsUtil.sortBytesDescending(cards, from, to);
        if (mode == 2) {
            byte[] sorted = new byte[to - from];
            boolean[] used = new boolean[sorted.length];
            int count = 0;
            int maxSet;
            if (deckCount == 1) {
                maxSet = 4;
            } else {
                maxSet = 8;
            }
            // Longer sets are taken first, span maxSet - 1 down to 1, so a triple is taken before
            // a pair: 9,7,7,7,5,5 becomes 7,7,7,5,5,9. Callers pass from as 0, which the used and
            // sorted indexes rely on.
            for (int span = maxSet - 1; span > 0; span--) {
                for (int i = from; i < to - span; i++) {
                    if (!used[i] && rankOf(cards[i]) == rankOf(cards[i + span])) {
                        for (int k = 0; k < span + 1; k++) {
                            sorted[count] = cards[k + i];
                            used[k + i] = true;
                            count++;
                        }
                    }
                }
            }
            for (int i = from; i < to; i++) {
                if (!used[i]) {
                    sorted[count] = cards[i];
                    count++;
                }
            }
            for (int i = from; i < to; i++) {
                cards[i] = sorted[i];
            }
        }
    }

    private void sortUnit(int unitIdx, byte sortMode) {
        sortByRank(sortMode, units[unitIdx].cards, 0, units[unitIdx].count);
    }

    /**
     * Flips seat 0's hand order while keeping the same cards selected: it collects the selected
     * codes, re-sorts, then marks them again by code at their new positions.
     */
    public final void toggleSortMode() {
        if (sortMode == 1) {
            sortMode = 2;
        } else {
            sortMode = 1;
        }
        int chosen = 0;
        for (int i = 0; i < units[0].count; i++) {
            if (selectFlags[i]) {
                chosen++;
            }
        }
        byte[] selected = new byte[chosen];
        int index = 0;
        for (int i = 0; i < units[0].count; i++) {
            if (selectFlags[i]) {
                selected[index] = units[0].cards[i];
                index++;
            }
        }
        sortUnit(0, sortMode);
        applySelection(selected);
    }

    /**
     * Locks input and starts the attack timer; when it runs out, cancelSelect passes the turn on.
     */
    private void showMessage() {
        manager.setInputLocked(true);
        attackFlag = true;
        attackTimer = 0;
    }

    private void cancelSelect() {
        if (animTick != 0) {
            clearMode();
        }
        attackFlag = false;
        pendingOwner = -1;
        finishTurn();
    }

    /**
     * Per-frame tick: the test runs before the increment, so the turn passes on the twelfth call
     * after showMessage.
     */
    public final void updateAttack() {
        if (attackFlag) {
            if (attackTimer > 10) {
                cancelSelect();
            }
            attackTimer++;
        }
    }

    /**
     * Passes the turn on with ownerAfter; during phases 2, 4 and 6 only the seat changes. If the
     * turn has come back round to the trick's owner, every other seat passed, so the table is
     * cleared for a free lead. A computer seat is then armed; seat 0 gets input back with its
     * hints restarted.
     */
    public final void finishTurn() {
        previousHero = activeHero;
        activeHero = ownerAfter(activeHero);
        if (lastState == 2 || lastState == 4 || lastState == 6) {
            return;
        }
        if (activeHero == currentOwner) {
            setPending(null);
        }
        if (activeHero != 0) {
            manager.setInputLocked(true);
            armSelect();
        } else {
            manager.setInputLocked(false);
            scrollIndex = 0;
        }
    }

    /**
     * Starts a computer turn: the wait timer, a skill check through processTrigger, and one action
     * through runAiTurn.
     */
    private void armSelect() {
        waitFlag = true;
        skillCheckPending = true;
        redrawFlag = true;
        waitTimer = 0;
    }

    private void endSelect() {
        if (animTick != 0) {
            clearMode();
        }
        waitFlag = false;
        pendingOwner = -1;
        if (activeHero != 0) {
            finishTurn();
        }
    }

    /**
     * Per-frame tick for a computer turn; it acts on the twelfth call. While bidding with
     * finishFlag set, no bid at all means a redeal (phase 1) and any bid moves on to phase 4;
     * otherwise the turn passes on.
     */
    public final void updateWait() {
        if (waitFlag) {
            if (waitTimer > 10) {
                if (lastState == 3) {
                    if (finishFlag) {
                        if (powerLevel == 0) {
                            changePhase((byte) 1);
                        } else {
                            changePhase((byte) 4);
                        }
                    } else {
                        endSelect();
                    }
                } else {
                    endSelect();
                }
            }
            waitTimer++;
        }
    }

    /**
     * Seat order: 0, 1, 2 with three seats; 0, 1, 3, 2 with four. Seat 3 exists only with two
     * decks.
     */
    public static byte ownerAfter(int idx) {
        byte next = 0;
        switch (idx) {
            case 0:
                next = 1;
                break;
            case 1:
                if (deckCount == 1) {
                    next = 2;
                } else {
                    next = 3;
                }
                break;
            case 2:
                next = 0;
                break;
            case 3:
                next = 2;
                break;
        }
        return next;
    }

    /**
     * For the lead seat: every other seat. For any other seat: just the lead seat. hasFriend(a, b)
     * is therefore true exactly when one of the two seats is leaderHero and the other is not.
     */
    private byte[] allies(byte unitIdx) {
        byte[] result;
        if (unitIdx == leaderHero) {
            int count = 0;
            result = new byte[heroTotal - 1];
            for (byte i = 0; i < heroTotal; i = (byte) (i + 1)) {
                if (i != leaderHero) {
                    result[count] = i;
                    count++;
                }
            }
            return result;
        } else {
            result = new byte[1];
            result[0] = leaderHero;

            return result;
        }
    }

    /**
     * For a seat other than the lead: every non-lead seat, itself included. For the lead seat:
     * null. hasFoe(a, b) is therefore true exactly when neither seat is leaderHero, that is when
     * both sit on the same side.
     */
    private byte[] enemies(byte unitIdx) {
        byte[] result;
        if (unitIdx != leaderHero) {
            int count = 0;
            result = new byte[heroTotal - 1];
            for (byte i = 0; i < heroTotal; i = (byte) (i + 1)) {
                if (i != leaderHero) {
                    result[count] = i;
                    count++;
                }
            }
            return result;
        } else {
            result = null;
            return result;
        }
    }

    private boolean hasFoe(byte unitIdx, byte targetIdx) {
        boolean result = false;
        if (units[unitIdx].foes != null) {
            for (int i = 0; i < units[unitIdx].foes.length; i++) {
                if (targetIdx == units[unitIdx].foes[i]) {
                    result = true;
                    return result;
                }
            }
        }
        return result;
    }

    /**
     * True when some non-lead seat, this one included, holds fewer than limit cards; always false
     * for the lead seat.
     */
    private boolean hasWeakFoe(byte unitIdx, int limit) {
        boolean result = false;
        if (units[unitIdx].foes != null) {
            for (int i = 0; i < units[unitIdx].foes.length; i++) {
                if (units[units[unitIdx].foes[i]].count < limit) {
                    result = true;
                    return result;
                }
            }
        }
        return result;
    }

    private boolean hasFriend(byte unitIdx, byte targetIdx) {
        boolean result = false;
        if (units[unitIdx].friends != null) {
            for (int i = 0; i < units[unitIdx].friends.length; i++) {
                if (targetIdx == units[unitIdx].friends[i]) {
                    result = true;
                    return result;
                }
            }
        }
        return result;
    }

    /**
     * For the lead seat: some other seat holds fewer than limit cards. For any other seat: the
     * lead seat does.
     */
    private boolean hasWeakFriend(byte unitIdx, int limit) {
        boolean result = false;
        if (units[unitIdx].friends != null) {
            for (int i = 0; i < units[unitIdx].friends.length; i++) {
                if (units[units[unitIdx].friends[i]].count < limit) {
                    result = true;
                    return result;
                }
            }
        }
        return result;
    }

    private void clearSelection() {
        for (int i = 0; i < units[0].count; i++) {
            selectFlags[i] = false;
        }
    }

    /**
     * Selects seat 0's cards by code; each code marks its first match in the hand, and null just
     * clears the selection.
     */
    public final void applySelection(byte[] cards) {
        clearSelection();
        if (cards != null) {
            for (int i = 0; i < cards.length; i++) {
                for (int j = 0; j < units[0].count; j++) {
                    if (cards[i] == units[0].cards[j]) {
                        selectFlags[j] = true;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Records a pass. A marked seat passes twice: the first pass raises markTimer from 0 to 2, and
     * the second clears the mark. While passForced is up, each unmarked pass is counted, and the
     * flag drops on the (heroTotal - 1)th pass, which is the second with three seats.
     */
    private void markSkipped(byte unitIdx) {
        pendingOwner = unitIdx;
        // Remembers the trick type and weight this seat passed on; canTarget and chooseFallback
        // read them, and commitSelection resets them to 0 and 17 when the seat plays.
        units[unitIdx].lastKind = lastKind;
        units[unitIdx].lastWeight = lastWeight;
        if (units[unitIdx].marked) {
            if (units[unitIdx].markTimer < 1) {
                units[unitIdx].markTimer++;
            } else {
                units[unitIdx].marked = false;
                return;
            }
            units[unitIdx].markTimer++;
        } else {
            if (passForced) {
                if (forcedPasses < heroTotal - 2) {
                    forcedPasses++;
                } else {
                    passForced = false;
                    forcedPasses = 0;
                }
            }
        }
    }

    /**
     * Plays cards for a seat after canPlay approved them. When this beats a play by the other
     * side, the previous owner may react first. The trick then passes to this seat, the cards
     * leave its hand and rank counts, and bombs and rockets raise comboMult. A seat left with no
     * cards ends the round through beginSelect; otherwise its hand is re-sorted and re-analysed.
     * The played cards then feed threshold and the effects.
     */
    private void commitSelection(byte unitIdx, byte[] cards, byte kind) {
        if (currentOwner != -1 && !hasFoe(unitIdx, currentOwner)) {
            int r = computeRank(lastMove, lastKind);
            tryFirstAction(currentOwner, lastKind, (byte) r);
        }
        currentOwner = unitIdx;
        // lastKind must be set before setPending, which ranks lastMove by it.
        lastKind = kind;
        setPending(cards);
        units[unitIdx].removeCards(cards);
        units[unitIdx].lastKind = 0;
        units[unitIdx].lastWeight = 17;
        for (byte i = 0; i < cards.length; i++) {
            if (units[unitIdx].rankCount[rankOf(cards[i]) - 3] > 0) {
                units[unitIdx].rankCount[rankOf(cards[i]) - 3]--;
            }
        }
        // One deck: any bomb or the rocket doubles comboMult. Two decks: 6- and 7-card bombs
        // double it, 8-card bombs and the rocket triple it, and 4- and 5-card bombs leave it.
        if (lastKind == 13 || lastKind == 14) {
            units[unitIdx].timesPlayed++;
            if (deckCount == 1) {
                comboMult = (byte) (comboMult << 1);
            } else {
                if (lastMove.length > 5 && lastMove.length < 8) {
                    comboMult = (byte) (comboMult << 1);
                } else if (lastMove.length == 8 || lastKind == 14) {
                    comboMult = (byte) (comboMult * 3);
                }
            }
        }
        if (units[unitIdx].count > 0) {
            if (unitIdx == 0) {
                sortUnit(unitIdx, sortMode);
            } else {
                sortUnit(unitIdx, (byte) 1);
            }
            refreshUnit(unitIdx);
        } else {
            beginSelect(unitIdx);
        }
        updateRunBits(cards);
        handleSkill(unitIdx);
        int s = computeRank(cards, lastKind);
        triggerEffect(unitIdx, lastKind, (byte) s);
        s = computeRank(cards, lastKind);
        trySecondAction(unitIdx, lastKind, (byte) s);
    }

    /**
     * Builds seat 0's selection from selectFlags and plays it only when classify accepts the shape
     * and canPlay lets it beat the table; otherwise nothing changes.
     */
    private void tryCommit() {
        int chosen = 0;
        for (int i = 0; i < units[0].count; i++) {
            if (selectFlags[i]) {
                chosen++;
            }
        }
        byte[] selected = new byte[chosen];
        int index = 0;
        for (int i = 0; i < units[0].count; i++) {
            if (selectFlags[i]) {
                selected[index] = units[0].cards[i];

                index++;
            }
        }
        byte kind = 0;
        if ((kind = classify(selected)) != 0) {
            if (canPlay(selected, kind)) {
                playMusic((byte) 4);
                commitSelection((byte) 0, selected, kind);
                scrollIndex = 0;
                selectIndex = 0;
                applySelection(null);
                showMessage();
            }
        }
    }

    /**
     * Puts a copy of cards on the table with its weight, grouped by sortByRank mode 2; null clears
     * the trick so the next play is a free lead.
     */
    private void setPending(byte[] cards) {
        lastMove = null;
        if (cards != null) {
            lastMove = new byte[cards.length];
            System.arraycopy(cards, 0, lastMove, 0, cards.length);
            lastWeight = computeRank(lastMove, lastKind);
            sortByRank((byte) 2, lastMove, 0, lastMove.length);
        } else {
            currentOwner = -1;
            lastKind = 0;
            lastWeight = 0;
        }
    }

    /**
     * Adds the played cards to groupCounts and recomputes threshold, the highest rank taken as
     * still outstanding. With one deck: 17 until rank 17 is played, then 16 until rank 16 is, then
     * the highest rank from 15 down with fewer than four played. Example: both jokers and all four
     * 15s out, two 14s out: threshold 14.
     */
    private void updateRunBits(byte[] cards) {
        for (int i = 0; i < cards.length; i++) {
            groupCounts[rankOf(cards[i]) - 3]++;
        }
        if (groupCounts[groupCounts.length - 1] == 1) {
            if (groupCounts[groupCounts.length - 2] == 1) {
                for (int i = groupCounts.length - 3; i >= 0; i--) {
                    if (groupCounts[i] == 4) {
                        continue;
                    } else {
                        threshold = (byte) (i + 3);
                        break;
                    }
                }
            } else {
                threshold = 16;
            }
        } else {
            threshold = 17;
        }
    }

    /**
     * Rank that decides a play within its type: the top card for most types, the triple's rank for
     * types with kickers (4, 5, 9, 10), the four's rank for 11 and 12. Example: 9,4,4,4 as type 4
     * gives 4. Sorts cards in place.
     */
    private byte computeRank(byte[] cards, byte kind) {
        sortByRank((byte) 1, cards, 0, cards.length);
        int idx = 0;
        byte result;
        switch (kind) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 6:
            case 7:
            case 8:
            case 13:
                idx = 0;
                break;
            case 4:
            case 5:
            case 9:
            case 10:
                for (int ix = 0; ix < cards.length - 2; ix++) {
                    if (rankOf(cards[ix]) == rankOf(cards[ix + 2])) {
                        idx = ix;
                        break;
                    }
                }
                break;
            case 11:
            case 12:
                for (int ix = 0; ix < cards.length - 3; ix++) {
                    if (rankOf(cards[ix]) == rankOf(cards[ix + 3])) {
                        idx = ix;
                        break;
                    }
                }
                break;
        }
        result = rankOf(cards[idx]);
        return result;
    }

    /**
     * Whether cards of type kind may go on the table. Nothing beats the rocket; a free table, a
     * bomb over a non-bomb, or a rocket always plays. A bomb over a bomb needs more cards, or as
     * many with a higher rank, so five 3s beat four 9s with two decks. Any other play needs the
     * same type, the same card count and a higher rank.
     */
    private boolean canPlay(byte[] cards, byte kind) {
        if (lastKind == 14) {
            return false;
        }
        if (lastKind == 0 || kind == 13 && lastKind != 13 || kind == 14) {
            return true;
        } else if (kind == lastKind && lastKind == 13) {
            if (cards.length > lastMove.length) {
                return true;
            } else if (cards.length == lastMove.length) {
                if (computeRank(cards, kind) > lastWeight) {
                    return true;
                }
            }
        } else if (kind == lastKind && lastKind != 13) {
            if (cards.length == lastMove.length) {
                if (computeRank(cards, kind) > lastWeight) {
                    return true;
                }
            }
        } else {
            return false;
        }
        return false;
    }

    /**
     * Seat 0's confirm key: moves on from the deal in phase 1, records the bid selectIndex in
     * phase 3, and in phase 5 plays the selection or, with nothing selected, passes. A pass is
     * taken only while another seat owns the trick.
     */
    public final void confirmAction() {
        switch (lastState) {
            case (byte) 1:
                changePhase((byte) 2);
                break;
            case (byte) 3:
                recordResult((byte) 0, selectIndex);
                if (finishFlag) {
                    if (powerLevel == 0) {
                        changePhase((byte) 1);
                    } else {
                        changePhase((byte) 4);
                    }
                } else {
                    finishTurn();
                }
                break;
            case (byte) 5:
                if (activeHero == 0) {
                    boolean did = false;
                    for (int i = 0; i < units[0].count; i++) {
                        if (selectFlags[i]) {
                            did = true;
                        }
                    }
                    if (did) {
                        // A marked player, or one held back by passForced, cannot play; hero kind
                        // 17 is exempt from passForced.
                        if (!units[0].marked && !(passForced && units[0].kind != 17)) {
                            tryCommit();
                        }
                    } else {
                        if (currentOwner != 0 && currentOwner != -1) {
                            markSkipped((byte) 0);
                            showMessage();
                        }
                    }
                }
                break;
        }
    }

    /**
     * Hint key during play: runs the computer search for seat 0, which only selects cards, then
     * advances scrollIndex so the next press offers another candidate, and moves the cursor to the
     * first selected card.
     */
    public final void suggestCards() {
        if (lastState == 5) {
            chooseCard((byte) 0);
            scrollIndex++;
            for (int i = 0; i < units[0].count; i++) {
                if (selectFlags[i]) {
                    selectIndex = i;
                    return;
                }
            }
        }
    }

    /**
     * Lets the active computer seat bid or play once per armSelect; redrawFlag is cleared
     * afterwards.
     */
    public final void runAiTurn() {
        if (redrawFlag) {
            switch (lastState) {
                case (byte) 3:
                    pickAction(activeHero);
                    break;
                case (byte) 5:
                    chooseCard(activeHero);
                    break;
            }
            redrawFlag = false;
        }
    }

    /**
     * Computer policy for whether to contest the trick at all, and whether to play urgent, that is
     * take the strongest fitting cards. hasFoe means same side and hasFriend the other side (see
     * allies and enemies); a seat is short below handLimit cards. A free lead is always played.
     */
    private boolean canTarget(byte unitIdx) {
        boolean result = false;
        if (currentOwner == -1) {
            if (units[unitIdx].rating < 3) {
                units[unitIdx].urgent = true;
            }
            result = true;
        } else {
            // Rating 1 marks a hand close to going out, so it always plays, urgently.
            if (units[unitIdx].rating == 1) {
                units[unitIdx].urgent = true;
                return true;
            }
            // Its own side owns the trick, the lead seat is not short, and the play is strong
            // (type above 5, a triple with kicker above 9) or the owner is short: pass.
            if (hasFoe(unitIdx, currentOwner) && !hasWeakFriend(unitIdx, handLimit)
                    && (lastKind > 5 || (lastKind == 5 || lastKind == 4) && lastWeight > 9
                    || units[currentOwner].count < handLimit)) {
                return false;
            }
            // The lead seat owns a play below 13, the next seat is on this side, some seat on this
            // side is short, and the next seat's recorded pass was on this type at a lower weight:
            // pass.
            if (currentOwner == leaderHero && hasFoe(unitIdx, ownerAfter(unitIdx))
                    && hasWeakFoe(unitIdx, handLimit) && units[currentOwner].count >= handLimit
                    && lastWeight < 13 && units[ownerAfter(unitIdx)].lastKind == lastKind
                    && units[ownerAfter(unitIdx)].lastWeight < lastWeight) {
                return false;
            }
            // The other side owns it and a seat there is short: press.
            if (hasFriend(unitIdx, currentOwner) && hasWeakFriend(unitIdx, handLimit)) {
                units[unitIdx].urgent = true;
                return true;
            }
            if (units[unitIdx].rating < 3 && (hasFriend(unitIdx, currentOwner) || !hasWeakFoe(unitIdx, handLimit))) {
                units[unitIdx].urgent = true;
                return true;
            }
            // Its own side owns it but the next seat is on the other side and short: play urgently
            // to stop it, unless the play ranks 13 or more or this seat's top rank is 17 against a
            // single.
            if (hasFoe(unitIdx, currentOwner) && hasFriend(unitIdx, ownerAfter(unitIdx))
                    && units[ownerAfter(unitIdx)].count < handLimit && hasFoe(unitIdx, currentOwner)
                    && lastWeight < 13
                    && (lastKind != 1 || lastKind == 1 && units[unitIdx].topRank != 17)) {
                units[unitIdx].urgent = true;
                return true;
            }
            // Its own side owns it and the lead seat acted just before: pass if the owner is short
            // or the play ranks above 9.
            if (hasFoe(unitIdx, currentOwner) && previousHero == leaderHero
                    && (units[currentOwner].count < handLimit || lastWeight > 9)) {
                return false;
            }
            // Otherwise it plays against the other side always, and against its own side only when
            // its rating is below 3 or the play ranks below 13.
            if (hasFriend(unitIdx, currentOwner)) {
                result = true;
            } else {
                if (units[unitIdx].rating < 3) {
                    units[unitIdx].urgent = true;
                    result = true;
                } else if (lastWeight < 13) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Recounts cards per rank into rankCount, index rank - 3.
     */
    private void refreshCounts(byte unitIdx) {
        for (int i = 0; i < units[unitIdx].rankCount.length; i++) {
            units[unitIdx].rankCount[i] = 0;
        }
        for (int i = 0; i < units[unitIdx].count; i++) {
            units[unitIdx].rankCount[rankOf(units[unitIdx].cards[i]) - 3]++;
        }
    }

    /**
     * Computes rating, which the search code treats as how close a seat is to going out, 1 being
     * closest. It counts one per set in groups, one per straight and pair run, minus one per
     * triple run; each triple can carry kickers, so the smaller of triples and kickers is
     * subtracted, and a rocket takes one more off. Example, one deck: 3 singles, 2 pairs, 1
     * triple, no runs: 6 minus 1 = 5.
     */
    private void computeStats(byte unitIdx) {
        int singles = 0;
        int pairs = 0;
        int triples = 0;
        int fours = 0;
        if (units[unitIdx].groups[0] != null) {
            singles = units[unitIdx].groups[0].length;
        }
        if (units[unitIdx].groups[1] != null) {
            pairs = units[unitIdx].groups[1].length / 2;
        }
        if (units[unitIdx].groups[2] != null) {
            triples = units[unitIdx].groups[2].length / 3;
        }
        if (units[unitIdx].groups[3] != null) {
            fours = units[unitIdx].groups[3].length / 4;
        }
        // With two decks ranks holding 5 to 8 cards count one each, and only pairs count as
        // kickers.
        if (deckCount != 1) {
            int fives = 0;
            int sixes = 0;
            int sevens = 0;
            int eights = 0;
            for (int i = 0; i < units[unitIdx].rankCount.length; i++) {
                if (units[unitIdx].rankCount[i] > 4) {
                    if (units[unitIdx].rankCount[i] == 5) {
                        fives++;
                    }
                    if (units[unitIdx].rankCount[i] == 6) {
                        sixes++;
                    }
                    if (units[unitIdx].rankCount[i] == 7) {
                        sevens++;
                    }
                    if (units[unitIdx].rankCount[i] == 8) {
                        eights++;
                    }
                }
            }
            units[unitIdx].rating = eights + sevens + sixes + fives + fours + triples
                    + pairs + singles + units[unitIdx].groupBonus[0] + units[unitIdx].groupBonus[1] - units[unitIdx].groupBonus[2];
            if (!units[unitIdx].rocket && pairs > 0) {
                if (pairs >= triples) {
                    units[unitIdx].rating -= triples;
                } else {
                    units[unitIdx].rating -= pairs;
                }
            }
        } else {
            units[unitIdx].rating = fours + triples + pairs + singles + units[unitIdx].groupBonus[0]
                    + units[unitIdx].groupBonus[1] - units[unitIdx].groupBonus[2];
            if (!units[unitIdx].rocket && singles + pairs > 0) {
                if (singles + pairs >= triples) {
                    units[unitIdx].rating -= triples;
                } else {
                    units[unitIdx].rating -= singles + pairs;
                }
            }
        }
        if (units[unitIdx].rocket) {
            units[unitIdx].rating--;
        }
    }

    /**
     * Sets power, the hand strength used for bidding and skill checks, and the rocket flag. One
     * deck: +4 per four of a kind, +2 per triple, +4 for rank 17, +3 for rank 16, +2 per 15 when
     * holding one to three of them, +2 per straight and +3 per pair run from groupBonus. Example:
     * both jokers, two 15s and one triple give 4 + 3 + 4 + 2 = 13 and a rocket.
     */
    private void computeGroups(byte unitIdx) {
        if (deckCount == 1) {
            units[unitIdx].rocket = false;
            int power = 0;
            for (int i = 0; i < units[unitIdx].rankCount.length; i++) {
                if (units[unitIdx].rankCount[i] == 4) {
                    power += 4;
                } else if (units[unitIdx].rankCount[i] == 3) {
                    power += 2;
                }
            }
            if (units[unitIdx].rankCount[14] > 0) {
                power += 4;
            }
            if (units[unitIdx].rankCount[13] > 0) {
                power += 3;
            }
            if (units[unitIdx].rankCount[12] > 0 && units[unitIdx].rankCount[12] < 4) {
                power += units[unitIdx].rankCount[12] << 1;
            }
            power += 2 * units[unitIdx].groupBonus[0];
            power += 3 * units[unitIdx].groupBonus[1];
            units[unitIdx].power = (byte) power;
            if (units[unitIdx].rankCount[14] == 1 && units[unitIdx].rankCount[13] == 1) {
                units[unitIdx].rocket = true;
            }
        } else {
            // Two decks use smaller weights and need both copies of each joker for a rocket.
            units[unitIdx].rocket = false;
            int power = 0;
            for (int i = 0; i < units[unitIdx].rankCount.length; i++) {
                if (units[unitIdx].rankCount[i] > 4) {
                    power += 4;
                } else if (units[unitIdx].rankCount[i] == 4) {
                    power += 3;
                }
            }
            if (units[unitIdx].rankCount[14] > 0) {
                power += 3 * units[unitIdx].rankCount[14];
            }
            if (units[unitIdx].rankCount[13] > 0) {
                power += 2 * units[unitIdx].rankCount[13];
            }
            if (units[unitIdx].rankCount[12] > 0 && units[unitIdx].rankCount[12] < 4) {
                power += units[unitIdx].rankCount[12];
            }
            power += units[unitIdx].groupBonus[0];
            power += 2 * units[unitIdx].groupBonus[1];
            units[unitIdx].power = (byte) power;
            if (units[unitIdx].rankCount[14] == 2 && units[unitIdx].rankCount[13] == 2) {
                units[unitIdx].rocket = true;
            }
        }
    }

    /**
     * Finds the hand's runs over ranks 3 to 14 (index 0 to 11): runs[2] triple runs, runs[1] pair
     * runs, runs[0] straights, each entry holding that rank's card count. Triple runs are found
     * first, and later kinds skip ranks already used.
     */
    private void buildRuns(byte unitIdx) {
        for (int i = 0; i < units[unitIdx].runs.length; i++) {
            for (int j = 0; j < units[unitIdx].runs[i].length; j++) {
                units[unitIdx].runs[i][j] = 0;
            }
        }
        // runs of consecutive triples
        for (int i = 0; i < 12; i++) {
            if (units[unitIdx].rankCount[i] == 3) {
                int start = i;
                int end = i;
                for (int j = i + 1; j < 12; j++) {
                    if (units[unitIdx].rankCount[j] != 3) {
                        end = j - 1;
                        break;
                    }
                    if (j == 11) {
                        end = 11;
                        break;
                    }
                }
                // A triple run needs at least two neighbouring ranks with exactly three cards.
                if (end - start > 0) {
                    for (int j = start; j <= end; j++) {
                        units[unitIdx].runs[2][j] = units[unitIdx].rankCount[j];
                    }
                    i = end + 1;
                }
            }
        }
        // runs of consecutive pairs
        for (int i = 0; i < 12; i++) {
            if ((units[unitIdx].rankCount[i] == 2 || units[unitIdx].rankCount[i] == 3)
                    && units[unitIdx].runs[2][i] == 0) {
                int start = i;
                int end = i;
                int trimStart = 0;
                int trimEnd = 0;
                for (int j = i + 1; j < 12; j++) {
                    if (units[unitIdx].rankCount[j] < 2 || units[unitIdx].rankCount[j] == 4
                            || units[unitIdx].runs[2][j] > 0
                            || units[unitIdx].rankCount[j] > 2 && (j - start > 2 || j + 3 > 10)) {
                        end = j - 1;
                        break;
                    }
                    if (j == 11) {
                        end = 11;
                        break;
                    }
                }
                // end - start > 1 means at least three ranks, e.g. start 2 and end 4 give 5-5,
                // 6-6, 7-7.
                if (end - start > 1) {
                    if (i == start && units[unitIdx].rankCount[start] > 2 && end - start - 2 > 0) {
                        trimStart++;
                    }
                    if (i == end && units[unitIdx].rankCount[end] > 2 && end - (start + trimStart) - 2 > 0) {
                        trimEnd++;
                    }
                    for (int j = start + trimStart; j <= end - trimEnd; j++) {
                        units[unitIdx].runs[1][j] = units[unitIdx].rankCount[j];
                    }
                    i = end - trimEnd + 1;
                }
            }
        }
        // straights
        for (int i = 0; i < 12; i++) {
            // Straights use ranks outside the other runs: at least five ranks, with more than half
            // the span made of single cards; start 0 and end 4 need ones above 2.
            if (units[unitIdx].rankCount[i] > 0 && units[unitIdx].runs[1][i] == 0
                    && units[unitIdx].runs[2][i] == 0) {
                int start = i;
                int end = i;
                int ones = 0;
                int trimStart = 0;
                int trimEnd = 0;
                if (units[unitIdx].rankCount[i] == 1) {
                    ones++;
                }
                for (int j = i + 1; j < 12; j++) {
                    if (units[unitIdx].rankCount[j] == 1) {
                        ones++;
                    }
                    if (units[unitIdx].rankCount[j] == 0 || units[unitIdx].runs[2][j] > 0
                            || units[unitIdx].runs[1][j] > 0
                            || units[unitIdx].rankCount[j] > 2 && j - start > 4) {
                        end = j - 1;
                        break;
                    }
                    if (j == 11) {
                        end = 11;
                        break;
                    }
                }
                if (end - start > 3 && ones > ((end - start) >> 1)) {
                    // An end rank with spare copies is trimmed off when the straight stays at
                    // least five ranks long without it.
                    if (units[unitIdx].rankCount[start] > 1 && end - start - 4 > 0) {
                        trimStart++;
                    }
                    if (units[unitIdx].rankCount[end] > 1 && end - (start + trimStart) - 4 > 0) {
                        trimEnd++;
                    }
                    for (int j = start + trimStart; j <= end - trimEnd; j++) {
                        units[unitIdx].runs[0][j] = units[unitIdx].rankCount[j];
                    }
                    i = end - trimEnd + 1;
                }
            }
        }
        // groupBonus[i] counts runs of kind i, one for each index j from 1 to 11 where a run stops
        // just before j.
        for (int i = 0; i < 3; i++) {
            units[unitIdx].groupBonus[i] = 0;
            for (int j = 1; j < 12; j++) {
                if (units[unitIdx].runs[i][j] == 0 && units[unitIdx].runs[i][j - 1] > 0) {
                    units[unitIdx].groupBonus[i]++;
                }
            }
        }
        // Spare cards left by runs: a straight rank holding 2 or 4 cards, or a pair-run rank
        // holding 3, gives one single; a straight rank holding 3 gives a pair. buildHands merges
        // these into groups[0] and groups[1].
        int singleCount = 0;
        int pairCount = 0;
        for (int i = 0; i < 12; i++) {
            if (units[unitIdx].runs[0][i] == 2 || units[unitIdx].runs[0][i] == 4 || units[unitIdx].runs[1][i] == 3) {
                singleCount++;
            }
            if (units[unitIdx].runs[0][i] == 3) {
                pairCount += 2;
            }
        }
        units[unitIdx].extraRuns[0] = null;
        units[unitIdx].extraRuns[1] = null;
        if (singleCount != 0 || pairCount != 0) {
            if (singleCount > 0) {
                units[unitIdx].extraRuns[0] = new byte[singleCount];
            }
            if (pairCount > 0) {
                units[unitIdx].extraRuns[1] = new byte[pairCount];
            }
            int phase = 0;
            int k = 0;
            for (int i = 0; i < 12; i++) {
                if (units[unitIdx].runs[0][i] == 2 || units[unitIdx].runs[0][i] == 4 || units[unitIdx].runs[1][i] == 3) {
                    units[unitIdx].extraRuns[0][phase] = cardOfRank(unitIdx, i + 3, 0);
                    phase++;
                }
                if (units[unitIdx].runs[0][i] == 3) {
                    units[unitIdx].extraRuns[1][k] = cardOfRank(unitIdx, i + 3, 0);
                    units[unitIdx].extraRuns[1][k + 1] = cardOfRank(unitIdx, i + 3, 1);
                    k += 2;
                }
            }
        }
    }

    /**
     * Splits the cards outside runs into groups[3] fours, groups[2] triples, groups[1] pairs and
     * groups[0] singles, each highest first; ranks with more than four cards are left out. The
     * spare cards from buildRuns are then merged into the singles and pairs.
     */
    private void buildHands(byte unitIdx) {
        int index = 0;
        byte[] buffer = new byte[units[unitIdx].count];
        boolean[] flags = new boolean[units[unitIdx].count];
        int prevStart = 0;
        for (int i = 0; i < units[unitIdx].groups.length; i++) {
            units[unitIdx].groups[i] = null;
        }
        int s = 0;
        // i is set size minus one; a set is i + 1 consecutive cards of equal rank in the sorted
        // hand, and sizes are taken largest first so a triple is never split into a pair.
        for (int i = 3; i > 0; i--) {
            for (int j = 0; j < flags.length - i; j++) {
                if (!flags[j]) {
                    boolean isOk = true;
                    // Ranks above 14 (s of 12 or more) have no run entries, so only ranks 3 to 14
                    // are tested against runs.
                    if ((s = rankOf(units[unitIdx].cards[j]) - 3) < 12) {
                        if (units[unitIdx].runs[0][s] > 0 || units[unitIdx].runs[1][s] > 0 || units[unitIdx].runs[2][s] > 0) {
                            isOk = false;
                        }
                    }
                    if (isOk) {
                        if (rankOf(units[unitIdx].cards[j]) != rankOf(units[unitIdx].cards[j + i])) {
                            isOk = false;
                        }
                    }
                    if (isOk) {
                        if (units[unitIdx].rankCount[s] > 4) {
                            isOk = false;
                        }
                    }
                    if (isOk) {
                        for (int k = 0; k < i + 1; k++) {
                            buffer[index] = units[unitIdx].cards[k + j];
                            flags[k + j] = true;
                            index++;
                        }
                    }
                }
            }
            // Cards found at this size sit in buffer from prevStart up to index.
            if (index - prevStart != 0) {
                units[unitIdx].groups[i] = new byte[index - prevStart];
                System.arraycopy(buffer, prevStart, units[unitIdx].groups[i],
                        0, index - prevStart);
            }
            prevStart = index;
        }
        for (int i = 0; i < flags.length; i++) {
            if (!flags[i]) {
                boolean isOk = true;
                if ((s = rankOf(units[unitIdx].cards[i]) - 3) < 12) {
                    if (units[unitIdx].runs[0][s] > 0 || units[unitIdx].runs[1][s] > 0 || units[unitIdx].runs[2][s] > 0) {
                        isOk = false;
                    }
                }
                if (isOk) {
                    if (units[unitIdx].rankCount[s] > 4) {
                        isOk = false;
                    }
                }
                if (isOk) {
                    buffer[index] = units[unitIdx].cards[i];
                    index++;
                }
            }
        }
        if (index - prevStart != 0) {
            units[unitIdx].groups[0] = new byte[index - prevStart];
            System.arraycopy(buffer, prevStart, units[unitIdx].groups[0],
                    0, index - prevStart);
        }
        for (int i = 0; i < units[unitIdx].extraRuns.length; i++) {
            if (units[unitIdx].extraRuns[i] != null) {
                if (units[unitIdx].groups[i] != null) {
                    byte[] combined =
                            new byte[units[unitIdx].groups[i].length + units[unitIdx].extraRuns[i].length];
                    System.arraycopy(units[unitIdx].groups[i], 0,
                            combined, 0, units[unitIdx].groups[i].length);
                    for (int j = units[unitIdx].groups[i].length; j < combined.length; j++) {
                        combined[j] =
                                units[unitIdx].extraRuns[i][j - units[unitIdx].groups[i].length];
                    }
                    units[unitIdx].groups[i] = null;
                    units[unitIdx].groups[i] = new byte[combined.length];
                    System.arraycopy(combined, 0, units[unitIdx].groups[i],
                            0, combined.length);
                    sortByRank((byte) 1, units[unitIdx].groups[i], 0,
                            units[unitIdx].groups[i].length);
                } else {
                    units[unitIdx].groups[i] = null;
                    units[unitIdx].groups[i] = new byte[units[unitIdx].extraRuns[i].length];
                    System.arraycopy(units[unitIdx].extraRuns[i], 0,
                            units[unitIdx].groups[i], 0, units[unitIdx].extraRuns[i].length);
                    sortByRank((byte) 1, units[unitIdx].groups[i], 0,
                            units[unitIdx].groups[i].length);
                }
            }
        }
    }

    /**
     * Re-analyses a seat after its hand changed: sort, power and rocket, runs, sets and rating,
     * then the ends of its singles and pairs. topRank and topKind take the higher of the top
     * single and top pair, the single on a tie; lowRank and lowKind the lower of the lowest single
     * and pair, again the single on a tie.
     */
    private void refreshUnit(byte unitIdx) {
        sortUnit(unitIdx, (byte) 1);
        computeGroups(unitIdx);

        buildRuns(unitIdx);
        buildHands(unitIdx);
        computeStats(unitIdx);
        units[unitIdx].topRank = 0;
        units[unitIdx].lowRank = 0;
        units[unitIdx].lowKind = 0;
        units[unitIdx].topKind = 0;
        units[unitIdx].singles = 0;
        units[unitIdx].pairs = 0;
        byte lowSingle = 0;
        byte highSingle = 0;
        byte lowPair = 0;
        byte highPair = 0;
        if (units[unitIdx].groups[0] != null) {
            lowSingle = rankOf(units[unitIdx].groups[0][units[unitIdx].groups[0].length - 1]);
            highSingle = rankOf(units[unitIdx].groups[0][0]);
        }
        if (units[unitIdx].groups[1] != null) {
            lowPair = rankOf(units[unitIdx].groups[1][units[unitIdx].groups[1].length - 1]);
            highPair = rankOf(units[unitIdx].groups[1][0]);
        }
        if (highSingle >= highPair) {
            units[unitIdx].topRank = highSingle;
            units[unitIdx].topKind = 1;
        } else {
            units[unitIdx].topRank = highPair;
            units[unitIdx].topKind = 2;
        }
        if (lowSingle <= lowPair) {
            units[unitIdx].lowRank = lowSingle;
            units[unitIdx].lowKind = 1;
        } else {
            units[unitIdx].lowRank = lowPair;
            units[unitIdx].lowKind = 2;
        }
        // Only seat 0 gets singles and pairs counts: ranks 3 to 13 held exactly once or twice.
        if (unitIdx == 0) {
            for (int i = 0; i <= 10; i++) {
                if (units[unitIdx].rankCount[i] == 1) {
                    units[unitIdx].singles++;
                } else if (units[unitIdx].rankCount[i] == 2) {
                    units[unitIdx].pairs++;
                }
            }
        }
    }

    /**
     * Computer bid from power: 5 or 6 gives 1, 7 or 8 gives 2, and 9 or more gives 3. A bid equal
     * to the current one is raised by one, up to 3, and a lower bid becomes a pass. Kind 11 bids 3
     * when skillPending is set and a set-aside card ranks above 14.
     */
    private void pickAction(byte unitIdx) {
        byte strength = units[unitIdx].power;
        int score = 0;
        if (strength > 4 && strength < 7) {
            score = 1;
        } else if (strength > 6 && strength < 9) {
            score = 2;
        } else if (strength > 8) {
            score = 3;
        }
        if (skillPending && units[unitIdx].kind == 11) {
            for (int i = 0; i < pool.length; i++) {
                if (rankOf(pool[i]) > 14) {
                    score = 3;
                    break;
                }
            }
        }
        if (score != 0) {
            // Example: with the bid at 1, a computed 1 becomes 2; with the bid at 2, a computed 1
            // becomes a pass.
            if (score == powerLevel && score < 3) {
                score = powerLevel + 1;
            } else if (score < powerLevel) {
                score = 0;
            }
        }
        recordResult(unitIdx, score);
        units[unitIdx].setAction((byte) 3);
    }

    /**
     * Picks a play for a seat. For seat 0 it only sets the selection, as a hint. Computer seats
     * play, or they pass when marked, blocked by passForced or unable to beat the trick. If nothing
     * fits the trick's type and one of this seat and the owner is the leader, bombs and the rocket
     * are tried when the seat is urgent or near going out.
     */
    private void chooseCard(byte unitIdx) {
        units[unitIdx].urgent = false;
        byte[] selection = null;
        byte kind = 0;
        if ((kind = lastKind) != 0) {
            // The search follows the trick's type: findPair serves 1 to 3, findStraight 4 and 5,
            // findTriple the runs 6 to 8, findBomb 9 and 10, findRocket 11 and 12. Types 13 and 14
            // have no same-type search.
            switch (lastKind) {
                case 1:
                case 2:
                case 3:
                    selection = findPair(unitIdx, lastKind);
                    break;
                case 4:
                case 5:
                    selection = findStraight(unitIdx, lastKind);
                    break;
                case 6:
                case 7:
                case 8:
                    selection = findTriple(unitIdx, lastKind);
                    break;
                case 9:
                case 10:
                    selection = findBomb(unitIdx, lastKind);
                    break;
                case 11:
                case 12:
                    selection = findRocket(unitIdx, lastKind);
                    break;
            }
            // findSingle looks for a bomb, findLead for the rocket, and findFollow breaks a larger
            // set.
            if (selection == null && !hasFoe(unitIdx, currentOwner) && lastKind != 14) {
                if (units[unitIdx].urgent || units[unitIdx].rating < 3
                        || units[unitIdx].groupBonus[0] + units[unitIdx].groupBonus[1] >= units[unitIdx].rating - 1) {
                    if (selection == null) {
                        selection = findSingle(unitIdx);
                        kind = classify(selection);
                    }
                    if (selection == null) {
                        selection = findLead(unitIdx);
                        kind = classify(selection);
                    }
                }
                if (selection == null && units[unitIdx].urgent) {
                    selection = findFollow(unitIdx, lastKind);
                }
            }
        } else {
            // Free lead.
            selection = chooseFallback(unitIdx);
            kind = classify(selection);
        }
        if (selection != null) {
            if (unitIdx == 0) {
                applySelection(selection);
            } else {
                // A computer seat can still pass after finding a play: when marked, under
                // passForced, or when canPlay rejects it.
                if (units[unitIdx].marked || (passForced && units[unitIdx].kind != 17)) {
                    markSkipped(unitIdx);
                } else if (canPlay(selection, kind)) {
                    commitSelection(unitIdx, selection, kind);
                } else {
                    markSkipped(unitIdx);
                }
            }
        } else {
            if (unitIdx != 0) {
                markSkipped(unitIdx);
            }
        }
    }

    /**
     * Picks a set of kind cards from groups[kind - 1] with rank above minRank; size only sets the
     * lowest index allowed, size - 1. Stepping back from the end by kind visits sets from the
     * lowest up. Non-urgent play takes the lowest set that beats minRank, urgent play the highest
     * set if it does. Example: pairs 9,9,6,6,4,4 and minRank 5 give 6,6, or 9,9 when urgent.
     */
    private byte[] findRun(byte unitIdx, int kind, int size, int minRank,
            boolean urgent) {
        byte[] result = null;
        int base = size - 1;
        if (units[unitIdx].groups[kind - 1] != null) {
            if (!urgent) {
                int skip = 0;
                int start = units[unitIdx].groups[kind - 1].length - 1;
                for (int i = start; i >= base; i -= kind) {
                    if (rankOf(units[unitIdx].groups[kind - 1][i]) > minRank) {
                        start = i;
                        break;
                    }
                }
                if (unitIdx == 0) {
                    // repeated hints step through the candidates
                    if (scrollIndex * kind + base > start) {
                        scrollIndex = 0;
                    }
                    skip = scrollIndex;
                }
                for (int i = start - skip * kind; i >= base; i -= kind) {
                    if (rankOf(units[unitIdx].groups[kind - 1][i]) > minRank) {
                        result = new byte[kind];
                        for (int j = 0; j < result.length; j++) {
                            result[j] = units[unitIdx].groups[kind - 1][i - j];
                        }
                        return result;
                    }
                }
                return result;
            }
            if (rankOf(units[unitIdx].groups[kind - 1][0]) > minRank) {
                result = new byte[kind];
                for (int i = 0; i < result.length; i++) {
                    result[i] = units[unitIdx].groups[kind - 1][i];
                }
                return result;
            }
        }
        return result;
    }

    /**
     * Searches runs[kind - 1] (1 straights, 2 pair runs, 3 triple runs). With size 0 it leads the
     * first run from the lowest rank that is longer than 4, 2 or 1 ranks by kind, lowest rank
     * first. Otherwise it looks for size / kind consecutive ranks whose top ranks above minRank,
     * returned highest first; tops above 14 never qualify.
     */
    private byte[] findSet(byte unitIdx, int kind, int size, int minRank) {
        byte[] result = null;
        if (size == 0) {
            int rank = 0;
            int ok = 0;
            int times = 0;
            if (kind == 1) {
                times = 4;
            } else if (kind == 2) {
                times = 2;
            } else if (kind == 3) {
                times = 1;
            }
            for (int i = 0; i < 12; i++) {
                if (units[unitIdx].runs[kind - 1][i] > 0) {
                    if (ok == 0) {
                        rank = i;
                    }
                    ok++;
                } else {
                    if (ok > times) {
                        break;
                    }
                    rank = 0;
                    ok = 0;
                }
            }
            if (ok > 1) {
                result = new byte[ok * kind];
                for (int i = rank; i < rank + ok; i++) {
                    for (int j = 0; j < kind; j++) {
                        result[(i - rank) * kind + j] = cardOfRank(unitIdx, i + 3, j);
                    }
                }
            }
            return result;
        }
        int start = 0;
        boolean found = false;
        if (minRank < 14) {
            // Example: a straight 9-8-7-6-5 on the table (minRank 9, size 5) starts at index 7,
            // rank 10, and accepts 10-9-8-7-6 if each of those ranks is in a straight.
            for (int i = minRank - 3 + 1; i < 12; i++) {
                int hit = 0;
                if (units[unitIdx].runs[kind - 1][i] > 0) {
                    start = i;
                    hit++;
                    for (int j = size / kind - 1; j > 0; j--) {
                        if (units[unitIdx].runs[kind - 1][i - j] > 0) {
                            hit++;
                        }
                    }
                    if (hit * kind == size) {
                        found = true;
                        break;
                    }
                }
            }
            if (found) {
                result = new byte[size];
                for (int i = 0; i < size / kind; i++) {
                    for (int j = 0; j < kind; j++) {
                        result[i * kind + j] = cardOfRank(unitIdx, start + 3 - i, j);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Finds a single, pair or triple (kind 1, 2 or 3) in the set groups through findRun, if
     * canTarget agrees. Against a trick, unless urgent with rating 3 or more, it keeps a rocket
     * whole rather than play a lone joker, and holds back a pair of 15s against a play below 13
     * when singles exceed half its rating.
     */
    private byte[] findPair(byte unitIdx, byte kind) {
        byte[] result = null;
        if (canTarget(unitIdx)) {
            if (units[unitIdx].groups[kind - 1] != null) {
                if (currentOwner == -1) {
                    result = findRun(unitIdx, kind, kind, 0, units[unitIdx].urgent);
                } else {
                    result = findRun(unitIdx, kind, kind, lastWeight, units[unitIdx].urgent);

                    if (!units[unitIdx].urgent || units[unitIdx].rating < 3) {
                        if (units[unitIdx].rocket && kind == 1 && result != null
                                && (rankOf(result[0]) == 16 || rankOf(result[0]) == 17)) {
                            result = null;
                        }
                        if (result != null && kind == 2) {
                            if (rankOf(result[0]) == 15) {
                                if (lastWeight < 13) {
                                    if (units[unitIdx].singles > units[unitIdx].rating >> 1) {
                                        result = null;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Finds a run for trick type 6, 7 or 8: kind - 5 picks straights, pair runs or triple runs,
     * and a running trick fixes the length.
     */
    private byte[] findTriple(byte unitIdx, byte kind) {
        int count;
        byte[] result = null;
        if (canTarget(unitIdx)) {
            count = kind - 5;
            if (currentOwner == -1) {
                result = findSet(unitIdx, count, 0, 0);
            } else {
                result = findSet(unitIdx, count, lastMove.length, lastWeight);
            }
        }
        return result;
    }

    /**
     * Finds a triple with kicker (types 4 and 5). Leading, it adds the lower of the lowest single
     * and lowest pair; following, it takes a triple above lastWeight plus the lowest set of kind -
     * 3 cards. Unless urgent against a table below 13 (a free lead included), it holds back
     * triples of 15 or more, and of 14 against a table below 9.
     */
    private byte[] findStraight(byte unitIdx, byte kind) {
        int offset = 0;
        byte[] result = null;
        if (canTarget(unitIdx)) {
            scrollIndex = 0;
            byte[] temp = null;
            byte[] part1 = null;
            if (currentOwner == -1) {
                part1 = findRun(unitIdx, 3, 3, 0, false);
                if (part1 != null) {
                    byte[] single = findRun(unitIdx, 1, 1, 0, false);
                    byte[] pair = findRun(unitIdx, 2, 2, 0, false);
                    if (single != null && pair != null) {
                        int singleRank = computeRank(single, (byte) 1);
                        int pairRank = computeRank(pair, (byte) 2);
                        if (singleRank <= pairRank) {
                            temp = single;
                        } else {
                            temp = pair;
                        }
                    } else if (single != null) {
                        temp = single;
                    } else if (pair != null) {
                        temp = pair;
                    }
                }
            } else {
                part1 = findRun(unitIdx, 3, 3, lastWeight, units[unitIdx].urgent);
                if (part1 != null) {
                    offset = kind - 3;
                    temp = findRun(unitIdx, offset, offset, 0, false);
                }
            }
            if (temp != null) {
                result = new byte[part1.length + temp.length];

                for (int i = 0; i < result.length; i++) {
                    if (i < part1.length) {
                        result[i] = part1[i];
                    } else {
                        result[i] = temp[i - part1.length];
                    }
                }
                if (!units[unitIdx].urgent && lastWeight < 13) {
                    if (rankOf(result[0]) >= 15) {
                        result = null;
                    } else if (rankOf(result[0]) >= 14) {
                        if (lastWeight < 9) {
                            result = null;
                        }
                    }
                }
            }
        }
        byte check;
        // With two decks a result that classifies as type 4 or as invalid is dropped.
        if (deckCount == 2) {
            check = classify(result);
            if (check == 0 || check == 4) {
                result = null;
            }
        }
        return result;
    }

    /**
     * Finds a plane, consecutive triples with kickers (types 9 and 10). Following, it counts the
     * triples on the table as the indexes whose rank repeats two places on, asks findSet for as
     * many triples above lastWeight, and adds the lowest kickers from groups. Example: ranks
     * 8,8,8,7,7,7,12,3 hold two triples, so six triple cards plus two singles. Leading, it takes
     * the first triple run and the kicker set with the lower top.
     */
    private byte[] findBomb(byte unitIdx, byte kind) {
        int planeLen;
        byte[] result = null;
        if (canTarget(unitIdx)) {
            scrollIndex = 0;
            byte[] piece = null;
            byte[] body = null;
            if (currentOwner != -1) {
                int count = kind - 8;
                int damage = 0;
                for (int i = 0; i < lastMove.length - 2; i++) {
                    if (rankOf(lastMove[i]) == rankOf(lastMove[i + 2])) {
                        damage++;
                    }
                }
                body = findSet(unitIdx, 3, lastMove.length - damage * count, lastWeight);
                if (body != null) {
                    damage = body.length / 3;
                    if (units[unitIdx].groups[count - 1] != null) {
                        if (units[unitIdx].groups[count - 1].length >= damage * count) {

                            piece = new byte[damage * count];
                            for (int i = 0; i < piece.length; i++) {
                                int pos = units[unitIdx].groups[count - 1].length - damage * count + i;
                                piece[i] = units[unitIdx].groups[count - 1][pos];
                            }
                        }
                    }
                }
            } else {
                body = findSet(unitIdx, 3, 0, 0);
                if (body != null) {
                    planeLen = body.length / 3;

                    byte[][] temp = new byte[2][];
                    for (int i = 0; i < 2; i++) {
                        if (units[unitIdx].groups[i] != null) {
                            if (units[unitIdx].groups[i].length >= planeLen * (i + 1)) {
                                temp[i] = new byte[planeLen * (i + 1)];
                                for (int j = 0; j < temp[i].length; j++) {
                                    int pos =
                                            units[unitIdx].groups[i].length - planeLen * (i + 1) + j;
                                    temp[i][j] = units[unitIdx].groups[i][pos];
                                }
                            }
                        }
                    }
                    if (temp[0] != null && temp[1] != null) {
                        int singleRank = computeRank(temp[0], (byte) 0);
                        int pairRank = computeRank(temp[1], (byte) 0);
                        if (singleRank <= pairRank) {
                            piece = temp[0];
                        } else {
                            piece = temp[1];
                        }
                    } else {
                        if (temp[0] != null) {
                            piece = temp[0];
                        } else if (temp[1] != null) {
                            piece = temp[1];
                        }
                    }
                }
            }
            if (piece != null) {
                result = new byte[body.length + piece.length];
                for (int i = 0; i < result.length; i++) {
                    if (i < body.length) {
                        result[i] = body[i];
                    } else {
                        result[i] = piece[i - body.length];
                    }
                }
            }
        }
        byte check;
        // With two decks a result that classifies as type 9 or as invalid is dropped.
        if (deckCount == 2) {
            check = classify(result);
            if (check == 0 || check == 9) {
                result = null;
            }
        }
        return result;
    }

    /**
     * Finds four of a kind with kickers (types 11 and 12), one deck only. Leading, it takes the
     * lowest four plus either the two lowest singles or the two lowest pairs, whichever gives the
     * smaller sum of card codes, one code per pair. Following, type 11 adds two singles and type
     * 12 two pairs, as kind - 10 sets the size. The holding-back rule of findStraight applies too.
     */
    private byte[] findRocket(byte unitIdx, byte kind) {
        if (deckCount == 2) {
            return null;
        }
        int count;
        byte[] result = null;
        if (canTarget(unitIdx)) {
            scrollIndex = 0;
            byte[] extra = null;
            byte[] base = null;
            if (currentOwner == -1) {
                base = findRun(unitIdx, 4, 4, 0, false);
                if (base != null) {
                    count = 2;
                    byte[][] parts = new byte[count][];
                    for (int i = 0; i < count; i++) {
                        if (units[unitIdx].groups[i] != null) {
                            if (units[unitIdx].groups[i].length >= (i + 1) * 2) {

                                parts[i] = new byte[(i + 1) * 2];

                                for (int j = 0; j < parts[i].length; j++) {
                                    int pos = units[unitIdx].groups[i].length - 1 - j;
                                    parts[i][j] = units[unitIdx].groups[i][pos];
                                }
                            }
                        }
                    }
                    if (parts[0] != null && parts[1] != null) {
                        int better = parts[0][0] + parts[0][1];
                        int alt = parts[1][0] + parts[1][2];
                        if (better <= alt) {
                            extra = parts[0];
                        } else {
                            extra = parts[1];
                        }
                    } else if (parts[0] != null) {
                        extra = parts[0];
                    } else if (parts[1] != null) {
                        extra = parts[1];
                    }
                }
            } else {
                base = findRun(unitIdx, 4, 4, lastWeight, units[unitIdx].urgent);
                if (base != null) {
                    count = kind - 10;
                    if (units[unitIdx].groups[count - 1] != null) {
                        if (units[unitIdx].groups[count - 1].length >= count * 2) {

                            extra = new byte[count * 2];
                            for (int i = 0; i < extra.length; i++) {

                                int pos = units[unitIdx].groups[count - 1].length - 1 - i;
                                extra[i] = units[unitIdx].groups[count - 1][pos];
                            }
                        }
                    }
                }
            }
            if (extra != null) {
                result = new byte[base.length + extra.length];
                for (int i = 0; i < result.length; i++) {
                    if (i < base.length) {
                        result[i] = base[i];
                    } else {
                        result[i] = extra[i - base.length];
                    }
                }
                if (!units[unitIdx].urgent && lastWeight < 13) {
                    if (rankOf(result[0]) >= 15) {
                        return null;
                    }
                    if (rankOf(result[0]) >= 14 && lastWeight < 9) {
                        return null;
                    }
                }
                return result;
            }
        }
        return result;
    }

    /**
     * Finds a bomb: the lowest four from groups[3] on a free lead, or against a bomb one above
     * lastWeight, the highest when urgent. With two decks a four shorter than the table's bomb is
     * dropped, and bombs of 5 to 8 cards are then sought in rankCount; the largest size that beats
     * the table is kept, the lowest rank within that size.
     */
    private byte[] findSingle(byte unitIdx) {
        byte[] result = null;
        if (currentOwner != -1 && lastKind == 13) {
            result = findRun(unitIdx, 4, 4, lastWeight, units[unitIdx].urgent);
        } else {
            result = findRun(unitIdx, 4, 4, 0, false);
        }
        if (deckCount == 2) {
            if (result != null && lastMove != null && lastKind == 13 && result.length < lastMove.length) {
                result = null;
            }
            if (result == null) {
                int rank = -1;
                for (int i = 5; i <= 8; i++) {
                    if (currentOwner == -1 || lastMove != null && lastKind != 14) {
                        for (int j = 0; j < units[unitIdx].rankCount.length; j++) {
                            if (units[unitIdx].rankCount[j] == i
                                    && (lastKind != 13 || i > lastMove.length || i == lastMove.length && j + 3 > lastWeight)) {
                                rank = j;
                                result = new byte[i];
                                break;
                            }
                        }
                    }
                }
                if (result != null && rank != -1) {
                    for (int i = 0; i < result.length; i++) {
                        result[i] = cardOfRank(unitIdx, rank + 3, i);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns the rocket when the seat holds one: the hand is sorted highest first, so the jokers
     * are its first 2 cards with one deck or 4 with two.
     */
    private byte[] findLead(byte unitIdx) {
        byte[] result = null;
        if (units[unitIdx].rocket) {
            if (deckCount == 1) {
                result = new byte[2];
            } else {
                result = new byte[4];
            }
            for (int i = 0; i < result.length; i++) {
                result[i] = units[unitIdx].cards[i];
            }
        }
        return result;
    }

    /**
     * Against a single or pair, breaks a larger set: the lowest rank above lastWeight holding more
     * than kind cards, when singles plus pairs reach half the rating or the runs nearly cover it.
     */
    private byte[] findFollow(byte unitIdx, byte kind) {
        byte[] result = null;
        switch (kind) {
            case 1:
            case 2:
                for (int i = 0; i < units[unitIdx].rankCount.length; i++) {
                    if (units[unitIdx].rankCount[i] > kind) {
                        if (i + 3 > lastWeight) {
                            if (units[unitIdx].singles + units[unitIdx].pairs >= units[unitIdx].rating >> 1 || units[unitIdx].groupBonus[0] + units[unitIdx].groupBonus[1] >= units[unitIdx].rating - 1) {
                                result = new byte[kind];
                                for (int j = 0; j < result.length; j++) {
                                    result[j] = cardOfRank(unitIdx, i + 3, j);
                                }
                                break;
                            }
                        }
                    }
                }
                break;
        }
        return result;
    }

    /**
     * Chooses a free lead. Special cases come first: the rocket at rating 2, a low card for a
     * short teammate who plays next, a pair or single that a short opponent cannot match, runs
     * that nearly finish the hand, and a low single or pair while big cards are held. Otherwise it
     * tries straights, planes, triples with kicker, pair runs, triple runs, pairs, triples,
     * singles, four with kickers, the rocket, then bombs.
     */
    private byte[] chooseFallback(byte unitIdx) {
        byte[] result = null;
        scrollIndex = 0;

        if (units[unitIdx].rating > 1) {
            if (units[unitIdx].rating == 2) {
                if (units[unitIdx].rocket) {
                    byte[] lead;
                    lead = findLead(unitIdx);
                    return lead;
                } else if (units[unitIdx].topRank == threshold) {
                    units[unitIdx].urgent = true;
                }
            }
            byte next;
            if (unitIdx != leaderHero && hasWeakFoe(unitIdx, handLimit)) {
                next = ownerAfter(unitIdx);
                if (hasFoe(unitIdx, next)) {
                    if (units[unitIdx].lowRank < 13) {
                        // A teammate next with one card: lead this seat's lowest card when the
                        // teammate's recorded pass weight is above it.
                        if (units[next].count == 1) {
                            if (units[next].lastKind != 1 || units[next].lastWeight > units[unitIdx].lowRank) {
                                if (units[next].lastWeight > rankOf(units[unitIdx].cards[units[unitIdx].count - 1])) {
                                    result = new byte[1];
                                    result[0] = units[unitIdx].cards[units[unitIdx].count - 1];
                                    return result;
                                }
                            }
                        } else if (units[next].count == 2) {
                            if (units[next].lastKind != 2 || units[next].lastWeight > units[unitIdx].lowRank) {
                                result = findStraight(unitIdx, (byte) 0);
                                if (result != null) {
                                    return result;
                                }
                            }
                        }
                    }
                }
            }
            // Lead seat: against an opponent holding one card it leads a pair, against two cards a
            // single; failing that it turns urgent. The loop stops at the first short seat.
            if (unitIdx == leaderHero) {
                for (int i = 0; i < heroTotal; i++) {
                    if (i != unitIdx) {
                        if (units[i].count < handLimit) {
                            if (units[i].count == 1) {
                                result = findPair(unitIdx, (byte) 2);
                                if (result != null) {
                                    return result;
                                } else {
                                    units[unitIdx].urgent = true;
                                    break;
                                }
                            } else if (units[i].count == 2) {
                                result = findPair(unitIdx, (byte) 1);
                                if (result != null) {
                                    return result;
                                } else {
                                    units[unitIdx].urgent = true;
                                    break;
                                }
                            } else {
                                break;
                            }
                        }
                    }
                }
            } else {
                // A non-lead seat applies the same rule against the lead seat.
                if (units[leaderHero].count < handLimit) {
                    if (units[leaderHero].count == 1) {
                        result = findPair(unitIdx, (byte) 2);
                        if (result != null) {
                            return result;
                        } else {
                            units[unitIdx].urgent = true;
                        }
                    } else if (units[leaderHero].count == 2) {
                        result = findPair(unitIdx, (byte) 1);
                        if (result != null) {
                            return result;
                        } else {
                            units[unitIdx].urgent = true;
                        }
                    }
                }
            }
            // Runs that cover nearly all remaining plays are led first: pair runs, then straights.
            if (units[unitIdx].groupBonus[0]
                    + units[unitIdx].groupBonus[1] > 0) {
                if (units[unitIdx].groupBonus[0]
                        + units[unitIdx].groupBonus[1]
                        >= units[unitIdx].rating - 1) {
                    result = findTriple(unitIdx, (byte) 7);
                    if (result == null) {
                        result = findTriple(unitIdx, (byte) 6);
                    }
                    if (result != null) {
                        return result;
                    }
                }
            }
            // With a low card (rank 9 or below) and either a lowest triple of 13 or more or a big
            // top card of the same kind as the low one, the low single or pair goes first.
            if (!units[unitIdx].urgent && units[unitIdx].rating > 3) {
                if (units[unitIdx].lowRank <= 9) {
                    switch (units[unitIdx].lowKind) {
                        case 1:
                        case 2:
                            byte[] triple = findPair(unitIdx, (byte) 3);
                            if (triple != null) {
                                if (computeRank(triple, (byte) 3) >= 13) {
                                    result = findPair(unitIdx, units[unitIdx].lowKind);
                                }
                            } else if (units[unitIdx].topKind == units[unitIdx].lowKind
                                    && units[unitIdx].topRank > 13) {
                                result = findPair(unitIdx, units[unitIdx].lowKind);
                            }
                            if (result != null) {
                                return result;
                            }
                            break;
                    }
                }
            }
        }
        if (result == null) {
            result = findTriple(unitIdx, (byte) 6);
        }
        // Generic order from here; each step runs only while nothing has been found.
        if (deckCount == 1) {
            if (result == null) {
                result = findBomb(unitIdx, (byte) 0);
            }
            if (result == null) {
                result = findStraight(unitIdx, (byte) 0);
            }
        } else {
            if (result == null) {
                result = findBomb(unitIdx, (byte) 10);
            }
            if (result == null) {
                result = findStraight(unitIdx, (byte) 5);
            }
        }
        if (result == null) {
            result = findTriple(unitIdx, (byte) 7);
        }
        if (result == null) {
            result = findTriple(unitIdx, (byte) 8);
        }
        if (result == null) {
            result = findPair(unitIdx, (byte) 2);
        }
        if (result == null) {
            result = findPair(unitIdx, (byte) 3);
        }
        if (result == null) {
            result = findPair(unitIdx, (byte) 1);
        }
        if (deckCount == 1) {
            if (result == null) {
                result = findRocket(unitIdx, (byte) 0);
            }
        }
        if (result == null) {
            result = findLead(unitIdx);
        }
        if (result == null) {
            result = findSingle(unitIdx);
        }
        return result;
    }

    /**
     * Plays sound id 1 to 5 when sound is on. A new id stops the current player and prefetches a
     * new one, the main theme looping forever and the rest playing once; the same id restarts the
     * existing player. Errors are printed and otherwise ignored.
     */
    public final void playMusic(byte id) {
        if (soundEnabled) {
            try {
                if (musicId != id) {
                    stopMusic();
                    String file = null;
                    String type = null;
                    int loops = 0;
                    switch (id) {
                        case 1:
                            file = "/music_main.mid"; type = "audio/midi"; loops = -1; break;
                        case 2:
                            file = "/music_win.mid"; type = "audio/midi"; loops = 1; break;
                        case 3:
                            file = "/music_lose.mid"; type = "audio/midi"; loops = 1; break;
                        case 4:
                            file = "/sound_attack.wav"; type = "audio/x-wav"; loops = 1; break;
                        case 5:
                            file = "/sound_bomb.wav"; type = "audio/x-wav"; loops = 1; break;
                    }
                    // openResource returns null until debugLevel reaches 1.
                    player = Manager.createPlayer(openResource(getClass(), file), type);
                    player.prefetch();
                    player.setLoopCount(loops);
                    musicId = id;
                }
                if (player != null) {
                    player.start();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Resetting musicId makes the next playMusic build a new player even for the same id.
     */
    public final void stopMusic() {
        if (player != null) {
            musicId = 0;
            player.close();
            player = null;
        }
    }

    /**
     * Opens or creates a record store. A new store gets a one-byte 0xFF record, so record 1 always
     * exists for setRecord and getRecord, and loadData reads that byte as no save. MIDP limits
     * store names to 32 characters, so longer names return null, as do open errors.
     */
    private static RecordStore openStore(String name) {
        RecordStore store = null;
        if (name.length() > 32) {
            return store;
        }
        try {
            store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                byte[] empty = {(byte) 0xFF};
                store.addRecord(empty, 0, empty.length);
            }
            return store;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Writes one slot to record 1 of its store: 0 unlock progress, 2 the story with the current
     * match, 3 free-mode stats. Write errors are ignored. The field order must match loadData
     * exactly.
     */
    public final void saveData(byte type) {
        switch (type) {
            case (byte) 0:
                recordStore = openStore("dataAlways");
                if (recordStore != null) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(baos);
                    try {
                        // Slot 0: allDone, the 17 flags, introSeen.
                        dos.writeBoolean(allDone);
                        for (int i = 0; i < clearFlags.length; i++) {
                            dos.writeBoolean(clearFlags[i]);
                        }
                        dos.writeBoolean(introSeen);

                        dos.close();
                        byte[] data = baos.toByteArray();
                        recordStore.setRecord(1, data, 0, data.length);
                        recordStore.closeRecordStore();
                    } catch (Exception e) {
                    }
                }
                break;
            case (byte) 2:
                recordStore = openStore("dataStandard");
                if (recordStore != null) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(baos);
                    try {
                        // Layout: two flags, 4 tier hp values, 9 stages as (done, hp),
                        // deckCount, country, startHero, selectedStage, mapId, heroTotal, then
                        // kind and hp per seat, heroOrder and leaderHero.
                        dos.writeBoolean(dataLoaded);
                        dos.writeBoolean(stageInit);
                        for (int i = 0; i < scoreTotals.length; i++) {
                            dos.writeInt(scoreTotals[i]);
                        }
                        for (int i = 0; i < stages.length; i++) {
                            dos.writeBoolean(stages[i].done);
                            dos.writeInt(stages[i].hp);
                        }
                        dos.writeByte(deckCount);
                        dos.writeByte(country);
                        dos.writeByte(startHero);
                        dos.writeByte(selectedStage);
                        dos.writeByte(mapId);
                        dos.writeByte(heroTotal);
                        for (int i = 0; i < heroTotal; i++) {
                            dos.writeByte(units[i].kind);
                            dos.writeInt(units[i].hp);
                        }
                        for (int i = 0; i < heroOrder.length; i++) {
                            dos.writeByte(heroOrder[i]);
                        }
                        dos.writeByte(leaderHero);
                        dos.close();
                        byte[] data = baos.toByteArray();
                        recordStore.setRecord(1, data, 0, data.length);
                        recordStore.closeRecordStore();
                    } catch (Exception e) {
                    }
                }
                break;
            case (byte) 3:
                recordStore = openStore("dataFree");
                if (recordStore != null) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(baos);
                    try {
                        // Slot 3: three ints per hero kind for all 17 kinds.
                        for (int i = 0; i < freeScores.length; i++) {
                            dos.writeInt(freeScores[i]);
                            dos.writeInt(freeWins[i]);
                            dos.writeInt(freeLosses[i]);
                        }
                        dos.close();
                        byte[] data = baos.toByteArray();
                        recordStore.setRecord(1, data, 0, data.length);
                        recordStore.closeRecordStore();
                    } catch (Exception e) {
                    }
                }
                break;
        }
    }

    /**
     * Reads a slot written by saveData. A first byte of -1, the 0xFF placeholder, means nothing
     * was saved and leaves the current values alone. Slot 3 starts with an int that may be
     * negative, so there the one-byte placeholder is told by its length.
     */
    public final void loadData(byte type) {
        switch (type) {
            case (byte) 0:
                recordStore = openStore("dataAlways");
                if (recordStore != null) {
                    try {
                        byte[] data;
                        if ((data = recordStore.getRecord(1))[0] == -1) {
                            recordStore.closeRecordStore();
                            return;
                        }
                        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));

                        allDone = dis.readBoolean();
                        for (int i = 0; i < clearFlags.length; i++) {
                            clearFlags[i] = dis.readBoolean();
                        }
                        introSeen = dis.readBoolean();
                        dis.close();
                        recordStore.closeRecordStore();

                    } catch (Exception e) {
                    }
                }
                break;
            case (byte) 2:
                recordStore = openStore("dataStandard");
                if (recordStore != null) {
                    try {
                        byte[] data;
                        if ((data = recordStore.getRecord(1))[0] == -1) {
                            saveExists = false;
                            recordStore.closeRecordStore();
                            return;
                        }
                        saveExists = true;
                        DataInputStream dis = new DataInputStream(
                                new ByteArrayInputStream(data));
                        dataLoaded = dis.readBoolean();
                        stageInit = dis.readBoolean();

                        for (int i = 0; i < scoreTotals.length; i++) {
                            scoreTotals[i] = dis.readInt();
                        }
                        for (int i = 0; i < stages.length; i++) {
                            stages[i].done = dis.readBoolean();
                            stages[i].hp = dis.readInt();
                        }
                        // deckCount is static, so loading also switches rankOf and classify to the
                        // saved deck size.
                        deckCount = dis.readByte();
                        country = dis.readByte();
                        startHero = dis.readByte();
                        selectedStage = dis.readByte();
                        mapId = dis.readByte();

                        // allocUnits must run before the seats are filled. It also sets heroTotal
                        // from deckCount, which the stored value then overwrites.
                        allocUnits(deckCount);
                        heroTotal = dis.readByte();
                        for (int i = 0; i < heroTotal; i++) {
                            units[i].kind = dis.readByte();
                            units[i].hp = dis.readInt();
                        }
                        for (int i = 0; i < heroOrder.length; i++) {
                            heroOrder[i] = dis.readByte();
                        }
                        leaderHero = dis.readByte();
                        dis.close();
                        recordStore.closeRecordStore();
                    } catch (Exception e) {
                    }
                }
                break;
            case (byte) 3:
                recordStore = openStore("dataFree");
                if (recordStore != null) {
                    try {
                        byte[] data;
                        if ((data = recordStore.getRecord(1)).length == 1) {
                            saveExists = false;
                            recordStore.closeRecordStore();
                            return;
                        }
                        saveExists = true;
                        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                        for (int i = 0; i < freeScores.length; i++) {
                            freeScores[i] = dis.readInt();
                            freeWins[i] = dis.readInt();
                            freeLosses[i] = dis.readInt();
                        }
                        dis.close();
                        recordStore.closeRecordStore();
                    } catch (Exception e) {
                    }
                }
                break;
        }
    }

    /**
     * RC4 key schedule over the 256-byte state. The bytes are signed, but masking each sum with
     * 0xFF gives the same index as unsigned arithmetic. Both stream indexes restart at 0.
     */
    private void initRc4(byte[] key) {
        for (int i = 0; i < 256; i++) {
            rc4State[i] = (byte) i;
        }
        int j = 0;
        for (int i = 0; i < 256; i++) {
            j = (j + rc4State[i] + key[i % key.length]) & 0xFF;
            byte tmp = rc4State[i];
            rc4State[i] = rc4State[j];
            rc4State[j] = tmp;
        }
        rc4I = 0;
        rc4J = 0;
    }

    /**
     * Folds the string's bytes from last to first as h = h * 147 XOR byte, starting at 147 and
     * wrapping in int. Example: bytes 65, 66 give 147 * 147 ^ 66 = 21547, then 21547 * 147 ^ 65 =
     * 3167472.
     */
    private static final int hashString(String text) {
        byte[] keyBytes = text.getBytes();
        int h = 147;

        try {
            for (int i = keyBytes.length; --i >= 0;) {
                h = (h * 147) ^ keyBytes[i];
            }
        } catch (Exception e) {
        }
        return h;
    }

    /**
     * Real time only after the splash; 0 before.
     */
    public static long nowMillis() {
        return (debugLevel >= 1) ? System.currentTimeMillis() : 0L;
    }

    /**
     * Resources are served only after the splash; before that it returns null. A null class falls
     * back to String's class with a leading slash added, making the path absolute.
     */
    public static InputStream openResource(Class clazz, String path) {
        if (debugLevel >= 1) {
            if (clazz != null) {
                return clazz.getResourceAsStream(path);
            }
            if (!path.startsWith("/")) {
                path = "/" + path;
            }
            return "".getClass().getResourceAsStream(path);
        }
        return null;
    }

    /**
     * Each char loses 1 and is then XORed with its index. Example: 0x45 at index 2 gives 0x44 ^ 2
     * = 0x46.
     */
    private String decodeString(String text) {
        char[] c = new char[text.length()];
        text.getChars(0, text.length(), c, 0);

        char key = 0;
        for (int m = 0; m < c.length;) {
            c[m] = (char) ((char) (c[m] - 1) ^ key);
            key++;
            m++;
        }
        return new String(c);
    }

    /**
     * RC4 keystream: each output byte is the input byte XORed with the next keystream byte; i and
     * j carry across calls, so a stream can be processed in pieces.
     */
    private void rc4Crypt(byte[] input, int offset, byte[] output, int outOffset, int length) {
        int i = rc4I;
        int j = rc4J;
        for (int k = 0; k < length; k++) {
            i = (i + 1) & 0xFF;
            j = (j + rc4State[i]) & 0xFF;
            byte tmp = rc4State[i];
            rc4State[i] = rc4State[j];
            rc4State[j] = tmp;
            output[outOffset + k] = (byte)
                    (input[offset + k] ^ rc4State[(rc4State[i] + rc4State[j]) & 0xFF]);
        }
        rc4I = i;
        rc4J = j;
    }

    /**
     * Starts a new SHA-1 digest with its standard initial values and fresh 64-byte block and
     * 80-word schedule buffers.
     */
    private final void resetSha() {
        shaH0 = 0x67452301;
        shaH1 = 0xEFCDAB89;
        shaH2 = 0x98BADCFE;
        shaH3 = 0x10325476;
        shaH4 = 0;
        shaCount = 0;
        shaPending = 0;
        shaH4 = 0xC3D2E1F0;
        shaBuf = new byte[64];
        shaW = new int[80];
    }

    /**
     * Stores value big-endian in four bytes.
     */
    private static void writeInt(byte[] buf, int offset, int value) {
        buf[offset] = (byte) (value >>> 24);
        buf[offset + 1] = (byte) (value >>> 16);
        buf[offset + 2] = (byte) (value >>> 8);
        buf[offset + 3] = (byte) value;
    }

    /**
     * Compresses one 64-byte block: 16 big-endian words are expanded to 80, then four rounds of 20
     * steps use SHA-1's functions and constants. shaCount counts processed bits, 512 per block.
     */
    private void shaBlock(byte[] data, int offset) {
        int[] w = shaW;
        for (int i = 0; i < 16; i++, offset += 4) {
            w[i] = (data[offset] << 24) | ((data[offset + 1] & 0xFF) << 16) |
                    ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
        }
        for (int i = 16; i < 80; i++) {
            int tmp = w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16];
            w[i] = (tmp << 1) | (tmp >>> 31);
        }
        int a = shaH0;
        int b = shaH1;
        int c = shaH2;
        int d = shaH3;
        int e = shaH4;
        int i;
        for (i = 0; i < 20; i++) {
            int tmp = (a << 5) | (a >>> 27);
            tmp += (b & c) | (~b & d);
            tmp += e + w[i] + 0x5A827999;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = tmp;
        }
        for (; i < 40; i++) {
            int tmp = (a << 5) | (a >>> 27);
            tmp += (b ^ c ^ d) + e + w[i] + 0x6ED9EBA1;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = tmp;
        }
        for (; i < 60; i++) {
            int tmp = (a << 5) | (a >>> 27);
            tmp += ((b & c) | (b & d) | (c & d)) + e + w[i] + 0x8F1BBCDC;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = tmp;
        }
        for (; i < 80; i++) {
            int tmp = (a << 5) | (a >>> 27);
            tmp += (b ^ c ^ d) + e + w[i] + 0xCA62C1D6;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = tmp;
        }
        shaH0 += a;
        shaH1 += b;
        shaH2 += c;
        shaH3 += d;
        shaH4 += e;
        shaCount += 512;
    }

    /**
     * Pads the buffered tail with 0x80, zeros and the 64-bit message bit length, processes the
     * last block or two, and writes the five chaining words big-endian into buf. Example: 60
     * buffered bytes plus 0x80 exceed 56, so a block of padding is processed first. The buffers
     * are then dropped, and a second call only writes the same digest again.
     */
    private final void shaFinish(byte[] buf, int offset) {
        byte[] data = shaBuf;
        if (data != null) {
            int bytes = shaPending;
            long bits = shaCount + (bytes << 3);
            data[bytes++] = (byte) 0x80;
            if (bytes > 56) {
                while (bytes < 64) {
                    data[bytes++] = 0;
                }
                shaBlock(data, 0);
                bytes = 0;
            }
            while (bytes < 56) {
                data[bytes++] = 0;
            }
            writeInt(data, 56, (int) (bits >> 32));
            writeInt(data, 60, (int) bits);
            shaBlock(data, 0);
            shaBuf = null;
            shaW = null;
        }
        writeInt(buf, offset, shaH0);
        writeInt(buf, offset + 4, shaH1);
        writeInt(buf, offset + 8, shaH2);
        writeInt(buf, offset + 12, shaH3);
        writeInt(buf, offset + 16, shaH4);
    }

    /**
     * Finishes the digest into a new 20-byte array.
     */
    private final byte[] shaDigest() {
        byte[] output = new byte[20];
        shaFinish(output, 0);
        return output;
    }

    /**
     * Feeds bytes in: first tops a partly filled buffer up to 64 and processes it, then whole
     * blocks straight from data, then buffers the rest. Example: 10 buffered and 100 new bytes: 54
     * complete the block, and the other 46 are buffered.
     */
    private final void shaUpdate(byte[] data, int offset, int length) {
        if (shaPending > 0) {
            int block = 64 - shaPending;
            if (length >= block) {

                System.arraycopy(data, offset, shaBuf, shaPending, block);
                shaBlock(shaBuf, 0);
                shaPending = 0;
                offset += block;
                length -= block;
            }
        }
        while (length >= 64) {
            shaBlock(data, offset);
            offset += 64;

            length -= 64;
        }
        System.arraycopy(data, offset, shaBuf, shaPending, length);
        shaPending += length;
    }

    /**
     * Returns the current screen once the splash is over; null before that or when nothing is
     * shown.
     */
    public static Displayable currentDisplayable() {
        Displayable d = Display.getDisplay(midlet).getCurrent();
        return (d == null) ? null : (debugLevel < 1) ? null : Display.getDisplay(midlet).getCurrent();
    }

    /**
     * Ends the splash stage for paint and the gated methods above.
     */
    private void incSession() {
        debugLevel++;
    }

    /**
     * Reads a big-endian int.
     */
    private static int readInt(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16) |
                ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
    }

    // Blob layout: 8-byte header, then an RC4-encrypted body ending in a SHA-1 digest of header and plain body.
    private byte[] decryptData(byte[] key, byte[] input) {
        int totalLen = input.length;

        // 36 bytes is the minimum: 8-byte header, 8-byte length and marker, 20-byte digest.
        if (totalLen < 36 || input[0] != keyFactor) {
            throw new IllegalArgumentException();
        }
        resetSha();
        final int SHA_HEADER = 8;
        // The RC4 key is the SHA-1 of header bytes 1 to 7 followed by key; byte 0, the keyFactor
        // tag, is left out.
        shaUpdate(input, 1, SHA_HEADER - 1);
        shaUpdate(key, 0, key.length);
        byte[] sessionKey = shaDigest();
        initRc4(sessionKey);
        byte[] buffer = new byte[totalLen - SHA_HEADER];
        rc4Crypt(input, SHA_HEADER, buffer, 0, totalLen - SHA_HEADER);
        // The check digest covers all 8 header bytes and the decrypted body up to its trailing 20
        // bytes.
        resetSha();
        shaUpdate(input, 0, SHA_HEADER);
        final int SHA_DIGEST = 20;
        shaUpdate(buffer, 0, totalLen - SHA_HEADER - SHA_DIGEST);
        byte[] computed = shaDigest();
        for (int i = 0; i < SHA_DIGEST; i++) {
            if (computed[i] != buffer[totalLen - SHA_HEADER - SHA_DIGEST + i]) {

                throw new IllegalArgumentException();
            }
        }
        // The plain body starts with the payload length and a marker that must be 0xFFFFFFFF; the
        // payload follows at offset 8.
        int payloadLen = readInt(buffer, 0);
        int signature = readInt(buffer, 4);
        byte[] plain = new byte[payloadLen];
        final int SIG_VALID = 0xFFFFFFFF;
        if (signature == SIG_VALID) {

            // totalLen - 36 bytes are copied, so a 100-byte blob yields 64.
            System.arraycopy(buffer, SHA_HEADER, plain, 0, totalLen - 36);
            return plain;
        }
        throw new IllegalArgumentException();
    }

    /**
     * Builds the 16-byte key from the first 8 bytes of each of two strings passed through
     * decodeString, and decrypts dataBlob with it; any failure gives null.
     */
    private byte[] loadKeyData() {
        try {
            byte[] key = new byte[16];
            System.arraycopy(decodeString("2f7<g83b").getBytes(), 0, key, 0, 8);
            System.arraycopy(decodeString("8h28b17e").getBytes(), 0, key, 8, 8);
            return decryptData(key, dataBlob);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Decrypts the splash resource: the first 80 bytes of the payload are 20 big-endian ints kept
     * as decimal strings in strings, and the rest is an image. A missing image or any error ends
     * the MIDlet.
     */
    private void loadImages() {
        try {
            dataBlob = loadKeyData();

            int read = 0;
            for (int i = 0; i < strings.length; i++) {
                strings[i] = String.valueOf((dataBlob[read] & 0xFF) << 24 |
                        (dataBlob[read + 1] & 0xFF) << 16 |
                        (dataBlob[read + 2] & 0xFF) << 8 | (dataBlob[read + 3] & 0xFF));
                read += 4;
            }
            final int DATA_HEADER = 80;
            splash = Image.createImage(dataBlob, DATA_HEADER,
                    dataBlob.length - DATA_HEADER);
            // The payload is dropped once the image is built.
            dataBlob = null;
            if (splash == null) {
                midlet.notifyDestroyed();
            }
        } catch (Exception e) {
            dataBlob = null;
            midlet.notifyDestroyed();
        }
    }

    /**
     * Draws white text with a one-pixel black outline: four black copies offset up, left, right
     * and down, then white on top. Anchor 20 is TOP | LEFT.
     */
    private static final void DrawEffect(Graphics g, String text, int x, int y) {
        g.setColor(0);
        g.drawString(text, x, y - 1, 20);
        g.drawString(text, x - 1, y, 20);
        g.drawString(text, x + 1, y, 20);
        g.drawString(text, x, y + 1, 20);
        g.setColor(0xFFFFFF);
        g.drawString(text, x, y, 20);
    }

    /**
     * Hands control to the MIDlet once the splash is over: init, then resume; midlet must be a
     * _Project.
     */
    public void callMidletHooks() throws Exception {
        ((_Project) midlet).init();
        ((_Project) midlet).resume();
    }

    private void noop() {
    }

    /**
     * Splash constructor: 64 ms frames until 2048 ms of splash time, so 32 shown frames. The
     * resource is decrypted before the canvas is shown full screen.
     */
    public GameCanvas(MIDlet midlet) {
        frameMillis = 64;
        runUntil = 2048L;
        elapsed = 0L;
        GameCanvas.midlet = midlet;
        loadImages();
        setFullScreenMode(true);
        Display.getDisplay(GameCanvas.midlet).setCurrent(this);
    }

    /**
     * Splash loop: each shown frame repaints, sleeps off the rest of frameMillis and adds
     * frameMillis to elapsed, so the splash lasts a fixed 32 shown frames however long each took;
     * hidden time is not counted. Afterwards the session level rises and the MIDlet hooks run,
     * their errors ignored.
     */
    public void run() {
        while (elapsed < runUntil) {
            if (isShown()) {
                long t1, t2;
                t1 = System.currentTimeMillis();

                noop();
                repaint();

                serviceRepaints();
                t2 = System.currentTimeMillis();
                if ((int) (t2 - t1) < frameMillis) {

                    try {
                        Thread.sleep(frameMillis - (int) (t2 - t1));
                    } catch (Exception e) { }
                    elapsed += frameMillis;
                } else {
                    elapsed += frameMillis;
                }
            }
        }
        incSession();
        try {
            callMidletHooks();
        } catch (Exception e) { }
    }

    /**
     * Runs the splash loop on its own thread.
     */
    public void startThread() {
        new Thread(this).start();
    }

    /**
     * Draws the splash only before the splash ends. Each call also decodes one more of the 20
     * strings in place, so all are decoded after 20 paints, then clears to black and centres the
     * image; anchor 3 is HCENTER | VCENTER.
     */
    public void paint(Graphics g) {
        if (debugLevel < 1) {
            if (stringCursor < 20) {
                strings[stringCursor] = decodeString(strings[stringCursor]);
                stringCursor++;
            }
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0xFFFFFF);
            if (splash != null) {
                g.drawImage(splash, getWidth() / 2, getHeight() / 2, 3);
            }
        }
    }

    /**
     * True when keyE differs from the hash of strings[4] minus elapsed; the comparison is done in
     * long because elapsed is a long.
     */
    public static boolean checkKey0() {
        return keyE != (hashString(strings[4]) - elapsed);
    }

    public static boolean checkKey1() {
        return keyE != (hashString(strings[4]) - elapsed);
    }

    /**
     * Same test with keyS and strings[18].
     */
    public static boolean checkKey2() {
        return keyS != (hashString(strings[18]) - elapsed);
    }
}
