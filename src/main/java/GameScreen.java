/*
 * Drives the game's display and input on a 240x320 full-screen canvas. A thread started by start2
 * runs a 100 ms loop: it hands the latest key to a handler chosen by the screen number in the
 * static GameCanvas.state, advances that screen's animation, and repaints. Every draw method
 * renders into one off-screen buffer, which paint copies to the display. Screen changes go through
 * changeScreen, which frees the old screen's images and loads the new one's from packed archives,
 * keeping images that paired screens share. Game data lives in the GameCanvas object held in
 * state, and start2 must run before allocHeadImages because changeScreen ends with state.setState.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * FullCanvas gives the whole screen to the game, so the soft keys arrive as key codes -6 and -7
 * instead of as commands. Runnable lets start2 hand this object to its own game thread, whose loop
 * is run.
 */
public final class GameScreen extends FullCanvas implements Runnable {

    /**
     * Kept only so start2 can make this canvas the current displayable.
     */
    private Display display;
    /**
     * Off-screen frame that every draw method paints into and paint copies to the real display.
     * Its size fixes the 240x320 layout that all coordinates in this class assume.
     */
    private Image buffer = Image.createImage(240, 320);
    /**
     * The font is set once in the constructor. The methods here that narrow the clip reset it to
     * the full 240x320 when they finish, because the next draw call shares this object.
     */
    private Graphics bufferGraphics = buffer.getGraphics();
    /**
     * The shared game data and rules. This is not the static GameCanvas.state, which holds the
     * current screen number that the switches in this class dispatch on.
     */
    private GameCanvas state;
    /**
     * Opens the packed image archives. Each batch here closes its stream with resources.close once
     * its images are read.
     */
    public ResourceReader resources;
    /**
     * Image fields stay null while their screen is not loaded. Load methods come with unload
     * partners that null the same fields, so the images can be reclaimed.
     */
    private Image logoMain, logoSmall, logoCenter;
    /**
     * Cover art for screens 1 and 2. coverText holds the cover menu labels in 18 px rows, one row
     * per entry.
     */
    private Image coverBackground, coverCaption1, coverCaption2, coverText, coverBoard;
    private Image cgRoleHead, cgRoleBody, cgRoleDown, cgElse;
    /**
     * Level 1 select art. selectModeWord holds 13 px label rows, and selectModeBoard holds a front
     * board and a back board 46 px apart.
     */
    private Image selectModeBoard, selectModeWord, selectModeButton;
    private Image selectArrow;
    /**
     * Level 2 map art. selectMapCity holds 23 px city icons indexed by cityType, and selectMapWord
     * holds one 58 px label per country.
     */
    private Image selectMapAll, selectMapWei, selectMapShu, selectMapWu, selectMapWord, selectMapCity, selectMapBoard, selectMapNumber, selectMapOver;
    /**
     * Level 3 art. selectFreePreview holds one 182 px column per selectable map.
     */
    private Image selectFreePreview, selectFreeWord1, selectFreeWord2;
    /**
     * Card faces: cardBody in 28x39 cells, cardValue in 8x16 cells, and cardNpc with the picture
     * clipped for the opponents' stacks.
     */
    private Image cardBody, cardValue, cardNpc;
    private Image desk;
    /**
     * Battle overlay: cursor1 holds 10x13 cursor frames, wordOne holds 10x10 label cells, and
     * numberImage holds 8x10 digits.
     */
    private Image cursor1, ui_board1, ui_board2, wordOne, numberImage, lordImage, dialogArrow;
    private Image wordThree, menuImage;
    private Image cardDeal, cardBack;
    /**
     * cursor2 marks the bid slots and the picked city. wordTwo holds the bid word cells.
     * skillImage frames the skill bars. dialogTop and dialogBottom are the corner pieces that
     * drawFrame and the text boxes are built from.
     */
    private Image cursor2, wordTwo, skillImage, dialogTop, dialogBottom;
    /**
     * optionsText holds 18 px rows: three setting labels followed by the value words.
     */
    private Image menuText, optionsText;
    /**
     * Three head sheet slots filled by loadHeadImage. Which sheet sits in which slot depends on
     * the screen, so each draw must read the slot that its loader filled.
     */
    private Image headImages[];
    /**
     * nameImages, numberImage, updownImage, tableBg, dialogTop, dialogBottom and cursor2 are each
     * filled by several load methods and nulled by several unload methods. Unloading one user's
     * set clears them for the others too.
     */
    private Image tableBg, boardHead, frameImage, nameImages, arrowImage, returnImage, updownImage;
    private Image resultWord, effectCard, effectNumber;
    private Image scoreBoard, scoreText;
    /**
     * Map layers set by loadMapImages. The side and bottom strips are drawn twice, as a left half
     * and a flipped right half.
     */
    private Image mapMain, mapSide, mapBottom;
    /**
     * Role bodies, indexed by unit kind 1-17 in loadRoleImages and drawRoleSpritesLayer. Each is
     * null unless that role was loaded for the current battle.
     */
    private Image mengdeBody, wenyuanBody, yuanrangBody, zhongkangBody, zhongdaBody, xuandeBody, yunchangBody, yideBody, kongmingBody, zilongBody;
    private Image zhongmouBody, gongjinBody, gongfuBody, xiaoqiaoBody, zijingBody, fengxianBody, diaochanBody;
    public Image mengdeFace, wenyuanFace, yuanrangFace, zhongkangFace, zhongdaFace, xuandeFace, yunchangFace, yideFace, kongmingFace, zilongFace, zhongmouFace, gongjinFace, gongfuFace, xiaoqiaoFace, zijingFace, fengxianFace, diaochanFace;

    /**
     * textScroll is the pixel offset of the scrolling skill text and grows 2 per tick. scrollY is
     * a vertical offset shared by the intro, the cover menu bounce, the story text and the text
     * pages. dialogX slides the pause score board in from the right. effectOffset slides the
     * animTick 1 card left by 24 px per tick.
     */
    public int textScroll, scrollY, dialogX, effectOffset;
    /**
     * detailMode is toggled on the options screen; when set, it hides the battle's counters, skill
     * bars and lord marker. settingsSelectA and settingsSelectB mark a level 1 setting change in
     * progress and drive its board swap. effectPlaying keeps the rising number on screen until
     * effectFrame passes 10.
     */
    public boolean detailMode, settingsSelectA, settingsSelectB, effectPlaying;
    /**
     * pendingDraws counts the cards still to deal in battle mode 1; drawDealStack draws one pile
     * image per 10 or 20 of them. effectFrame counts up to 10 while a number effect plays and
     * lifts the number by effectFrame / 2 px.
     */
    public int pendingDraws, effectFrame;
    /**
     * cursorFrame cycles 0-3 to animate the hand cursor. repeatCounter counts the ticks a
     * direction key has been held before auto-repeat starts.
     */
    private int cursorFrame, repeatCounter;
    /**
     * posX picks which cover role walks across the loading screen. direction is the seat that
     * received the last dealt card, and drawDealStack places the loose card toward it.
     */
    public int posX, direction;
    /**
     * effectIndex is the seat whose number effect plays, and effectX is the value drawn there.
     */
    public byte effectIndex;
    public int effectX;
    /**
     * Written by keyPressed and keyReleased on the event thread, then consumed and reset to 0 on
     * the game thread by handleKeyInput. 0 means no key, and only the last press within a tick is
     * kept.
     */
    private int pressedKey, releasedKey;
    /**
     * Changed only through setInputLocked. It blocks the play keys in handleBattleKeys.
     */
    private boolean inputLocked;
    /**
     * In the level 2 story view, true stops the story scrolling in updateSettings and changes the
     * arrow drawn under it.
     */
    public boolean skipDialog;
    /**
     * Delay counter before the pause score board slides in; updateBattle counts it up to 15.
     * Setting it to 15, as the -7 key does, starts the slide at once.
     */
    public int panelTimer;
    /**
     * Start of the current tick and the time its work took. run uses them to sleep for the rest of
     * the 100 ms.
     */
    private long frameTime, frameStart;

    /**
     * buffer and bufferGraphics are created by the field initialisers, which run before this body,
     * so the font can be set here.
     */
    public GameScreen() {
        bufferGraphics.setFont(GraphicsUtil.font);
        resources = new ResourceReader();
    }

    /**
     * Must run after start2, because changeScreen ends with state.setState and needs state to be
     * set. Three slots are enough for the largest user, the result screen, which fills slots 0-2.
     * Moving to screen 0 then loads the two logos.
     */
    public final void allocHeadImages() {
        headImages = new Image[3];
        changeScreen((byte) 0);
    }

    /**
     * Stores the game data and the display, shows this canvas, then starts the game thread on run.
     * The fields are set before the thread starts because run reads state on its first tick.
     */
    public final void start2(GameCanvas gameCanvas, Display display) {
        state = gameCanvas;
        this.display = display;
        this.display.setCurrent(this);
        new Thread(this).start();
    }

    /**
     * Releases everything a battle loaded: card images, card backs, all head slots and each unit's
     * role images, then drops the units array. units must still be set, and heroTotal must not
     * exceed its length. Map images are not released here.
     */
    private void resetGame() {
        unloadCardImages();
        unloadCardBackImages();
        for (int i = 0; i < headImages.length; i++) {
            unloadHeadImage(i);
        }
        for (int i = 0; i < state.heroTotal; i++) {
            // kind is read before the slot is nulled; the role images are freed by that id.
            state.units[i].deactivate();
            unloadRoleImages(state.units[i].kind);
            state.units[i] = null;
        }
        state.units = null;
        // After the units are released, music, speech text, turn and menu mode are cleared.
        // stageInit is cleared too; after loading slot 2, handleMainMenuKeys tests it to choose
        // between entering the saved battle and reopening the map.
        state.stopMusic();
        state.textScroll = 0;
        state.hideText();
        state.endTurn();
        state.clearMode();
        state.stageInit = false;
    }

    /**
     * Moves to another screen in three steps. The first switch, keyed on the old screen, decides
     * whether the old image set is freed and drops text sets or single images. The second, keyed
     * on the new screen, decides whether the full set is loaded or only the missing pieces. Then
     * setState records the new screen. GameCanvas.state keeps the old number throughout, and both
     * switches rely on that.
     */
    public final void changeScreen(byte screen) {
        boolean unloadCurrent = true;
        boolean loadNew = true;
        // Paired moves keep the images both screens use. The intro (1) and cover menu (2) share
        // the cover art. The battle menu (4) shares its table, arrow and return images with
        // options (5) and the text pages (7). Battle (3) keeps its card images while menu 4 is
        // open and loses only the map.
        switch (GameCanvas.state) {
            case 1:
                // Intro to cover menu: the cover menu set is the intro set minus the centre logo,
                // role body and role head, so only those three are dropped.
                if (screen == 2) {
                    logoCenter = null;
                    cgRoleBody = cgRoleHead = null;
                    unloadCurrent = false;
                }
                break;
            case 2:
                if (screen == 1) {
                    unloadCurrent = false;
                }
                break;
            case 3:
                // Battle to battle menu frees only the map. unloadScreenImages has no case 3, so
                // the card, role and head images stay loaded for the return.
                if (screen == 4) {
                    unloadMapImages();
                }
                break;
            case 4:
                // The menu set stays under options and the text pages. Those screens add only
                // their own extra images in the second switch.
                if (screen == 7 || screen == 5) {
                    unloadCurrent = false;
                }
                break;
            case 5:
                if (screen == 4) {
                    // Back from options, only its extra optionsText is dropped.
                    optionsText = null;
                    unloadCurrent = false;
                }
                break;
            case 6:
                // Leaving select frees the images of the level that was open and text sets 4 and
                // 5. The shared frame and table then go through unloadScreenImages.
                unloadSelectScreen(state.level);
                state.freeText((byte) 4);
                state.freeText((byte) 5);
                break;
            case 7:
                // Help back to the pause menu drops only the page arrows and numbers.
                if (screen == 4) {
                    updownImage = numberImage = null;
                    unloadCurrent = false;
                }
                // Text set 2 belongs to the text pages and is freed on every exit, including the
                // return to the menu.
                state.freeText((byte) 2);
                break;
            // Sets 3 and 1 match the loadText calls made below on entering screens 8 and 10.
            case 8:
                state.freeText((byte) 3);
                break;
            case 10:
                state.freeText((byte) 1);
                break;
        }
        // Skipped for the paired moves above, whose partial drops have already been made.
        if (unloadCurrent) {
            unloadScreenImages(GameCanvas.state);
        }
        switch (screen) {
            case 1:
                // Cover menu to intro reloads just the three images the cover menu lacks; the rest
                // are still held.
                if (GameCanvas.state == 2) {
                    logoCenter = GraphicsUtil.loadImage("logo_c");
                    cgRoleBody = readPackedImage("res_cover.bmi", "cg_role_body");
                    cgRoleHead = readPackedImage("res_cover.bmi", "cg_role_head");
                    loadNew = false;
                }
                break;
            case 2:
                // Intro to cover menu needs nothing new, since the kept images are exactly the
                // cover menu set.
                if (GameCanvas.state == 1) {
                    loadNew = false;
                }
                break;
            case 3:
                // Returning from the battle menu reloads the map that the move from 3 to 4 freed.
                // Entering from loading needs no map here, because updateLoading read it at step
                // 8.
                if (GameCanvas.state == 4) loadMapImages(state.mapId);
                break;
            case 4:
                // From the text pages, the kept menu set is reused as it is.
                if (GameCanvas.state == 7) loadNew = false;
                break;
            case 5:
                // From the battle menu, options needs only its labels on top of the kept set.
                if (GameCanvas.state == 4) {
                    optionsText = readPackedImage("res_else.bmi", "else_options_text");
                    loadNew = false;
                }
                break;
            case 6:
                // Only entry from the cover menu starts select at level 1. Other routes call
                // openLevel themselves after this returns.
                if (GameCanvas.state == 2) state.openLevel(1);
                break;
            case 7:
                // From the battle menu, the text pages add scroll arrows and digits to the kept
                // set; from anywhere else, loadScreenImages loads the full set. Either way, text
                // set 2 is loaded.
                if (GameCanvas.state == 4) {
                    updownImage = readPackedImage("res_else.bmi", "else_updown");
                    numberImage = readPackedImage("res_ui.bmi", "ui_number");
                    loadNew = false;
                }
                state.loadText((byte) 2);
                break;
            case 8:
                state.loadText((byte) 3);
                break;
            case 10: {
                state.loadText((byte) 1);
                // The loading screen draws card backs and the board strip, both read here in one
                // pass. unloadScreenImages case 10 leaves them set, and loadCardImages and
                // loadCardBackImages skip them when present, so the battle reuses them.
                DataInputStream stream = resources.open("res_ui.bmi");
                cardBack = readImage(stream, "card_back");
                ui_board1 = readImage(stream, "ui_board1");
                resources.close(stream);
                break;
            }
        }
        if (loadNew) loadScreenImages(screen);
        // Last, so both switches above still saw the old screen number.
        state.setState(screen);
    }

    /**
     * Loads the full image set for one screen; screen 3 and any number without a case load nothing
     * here. Nothing is read while GameCanvas.checkKey0() returns true. The gc request comes first
     * so that images nulled by the preceding unload can be reclaimed before new ones are decoded.
     */
    private void loadScreenImages(byte screen) {
        DataInputStream stream;
        if (GameCanvas.checkKey0()) return;
        System.gc();
        switch (screen) {
            case 0:
                logoMain = GraphicsUtil.loadImage("logo_m");
                logoSmall = GraphicsUtil.loadImage("logo_s");
                break;
            case 1:
                logoCenter = GraphicsUtil.loadImage("logo_c");
                // One stream serves the whole batch. Entries are requested in ascending name
                // order, the same order every batch in this class uses, so a new entry belongs in
                // that order.
                stream = resources.open("res_cover.bmi");
                cgElse = readImage(stream, "cg_else");
                cgRoleBody = readImage(stream, "cg_role_body");
                cgRoleDown = readImage(stream, "cg_role_down");
                cgRoleHead = readImage(stream, "cg_role_head");
                coverBackground = readImage(stream, "cover_background");
                coverBoard = readImage(stream, "cover_board");
                coverCaption1 = readImage(stream, "cover_caption1");
                coverCaption2 = readImage(stream, "cover_caption2");
                coverText = readImage(stream, "cover_text");
                resources.close(stream);
                // The arrow comes from a different archive, so it is read through its own open and
                // close.
                arrowImage = readPackedImage("res_else.bmi", "else_arrow");
                break;
            // The cover menu set: the intro set without the centre logo, role body and role head,
            // which only the intro draws.
            case 2:
                stream = resources.open("res_cover.bmi");
                cgElse = readImage(stream, "cg_else");
                cgRoleDown = readImage(stream, "cg_role_down");
                coverBackground = readImage(stream, "cover_background");
                coverBoard = readImage(stream, "cover_board");
                coverCaption1 = readImage(stream, "cover_caption1");
                coverCaption2 = readImage(stream, "cover_caption2");
                coverText = readImage(stream, "cover_text");
                resources.close(stream);
                arrowImage = readPackedImage("res_else.bmi", "else_arrow");
                break;
            case 4:
                stream = resources.open("res_else.bmi");
                arrowImage = readImage(stream, "else_arrow");
                menuText = readImage(stream, "else_menu_text");
                returnImage = readImage(stream, "else_return");
                tableBg = readImage(stream, "else_table");
                resources.close(stream);
                break;
            case 5:
                stream = resources.open("res_else.bmi");
                arrowImage = readImage(stream, "else_arrow");
                optionsText = readImage(stream, "else_options_text");
                returnImage = readImage(stream, "else_return");
                tableBg = readImage(stream, "else_table");
                resources.close(stream);
                break;
            case 6:
                stream = resources.open("res_else.bmi");
                frameImage = readImage(stream, "else_frame");
                tableBg = readImage(stream, "else_table");
                resources.close(stream);
                break;
            // The text pages and the credits share one set: table, return icon, scroll arrows and
            // digits.
            case 7:
            case 8:
                stream = resources.open("res_else.bmi");
                returnImage = readImage(stream, "else_return");
                tableBg = readImage(stream, "else_table");
                updownImage = readImage(stream, "else_updown");
                resources.close(stream);
                numberImage = readPackedImage("res_ui.bmi", "ui_number");
                break;
            case 9:
                tableBg = readPackedImage("res_else.bmi", "else_table");
                resultWord = readPackedImage("res_else.bmi", "else_word_result");
                selectFreeWord2 = readPackedImage("res_select.bmi", "select_free_word2");
                selectModeWord = readPackedImage("res_select.bmi", "select_mode_word");
                // Head slots: slot 0 holds the player's sheet, then either the two lineup sheets
                // in slots 1 and 2, or the second role's sheet in slot 1. unloadScreenImages case
                // 9 frees the same slots using the same storyDone test.
                loadHeadImage(GameCanvas.tierOfCount((int) state.units[0].kind), 0);
                if (!state.storyDone) {
                    for (int i = 0; i < 2; i++) {
                        loadHeadImage(GameCanvas.tierOfCount((int) state.heroOrder[i]), i + 1);
                    }
                } else {
                    loadHeadImage(GameCanvas.tierOfCount((int) state.unlockedHero), 1);
                }
                break;
            case 10:
                stream = resources.open("res_cover.bmi");
                cgRoleBody = readImage(stream, "cg_role_body");
                cgRoleHead = readImage(stream, "cg_role_head");
                resources.close(stream);
                break;
        }
    }

    /**
     * Mirror of loadScreenImages: each case nulls the fields that the matching load case set.
     * Screens without a case, such as battle 3, release nothing here, but a collection is still
     * requested.
     */
    private void unloadScreenImages(byte screen) {
        switch (screen) {
            case 0:
                logoMain = logoSmall = null;
                break;
            case 1:
                logoCenter = null;
                cgElse = null;
                cgRoleBody = cgRoleDown = cgRoleHead = null;
                coverBackground = coverBoard = coverCaption1 = coverCaption2 = coverText = null;
                arrowImage = null;
                break;
            case 2:
                cgElse = null;
                cgRoleDown = null;
                coverBackground = coverBoard = coverCaption1 = coverCaption2 = coverText = null;
                arrowImage = null;
                break;
            case 4:
                arrowImage = null;
                menuText = null;
                returnImage = null;
                tableBg = null;
                break;
            case 5:
                arrowImage = null;
                optionsText = null;
                returnImage = null;
                tableBg = null;
                break;
            case 6:
                frameImage = null;
                tableBg = null;
                break;
            case 7:
            case 8:
                returnImage = null;
                tableBg = null;
                updownImage = null;
                numberImage = null;
                break;
            case 9:
                tableBg = null;
                resultWord = null;
                selectFreeWord2 = null;
                selectModeWord = null;
                unloadHeadImage(0);
                if (!state.storyDone) {
                    for (int i = 0; i < 2; i++) {
                        unloadHeadImage(i + 1);
                    }
                } else {
                    unloadHeadImage(1);
                }
                break;
            case 10:
                cgRoleBody = cgRoleHead = null;
                break;
        }
        System.gc();
    }

    /**
     * Loads select level mode 1, 2 or 3 from one res_select stream, which each case closes before
     * reading from other archives. The arrow is shared by all three levels. Level 2 puts nothing
     * in a head slot here; handleMainMenuKeys fills its slots as the player picks.
     */
    public final void loadSelectScreen(int mode) {
        System.gc();
        DataInputStream stream = resources.open("res_select.bmi");
        selectArrow = readImage(stream, "select_arrow");
        switch (mode) {
            case 1:
                selectModeBoard = readImage(stream, "select_mode_board");
                selectModeButton = readImage(stream, "select_mode_button");
                selectModeWord = readImage(stream, "select_mode_word");
                resources.close(stream);
                // Level 1 draws kinds 9 and 7 from slot 0, and loadHeadImage's grouping places
                // them in sheet 1.
                loadHeadImage((byte) 1, 0);
                break;
            case 2:
                selectMapAll = readImage(stream, "select_map_all");
                selectMapBoard = readImage(stream, "select_map_board");
                selectMapCity = readImage(stream, "select_map_city");
                selectMapNumber = readImage(stream, "select_map_number");
                selectMapOver = readImage(stream, "select_map_over");
                selectMapShu = readImage(stream, "select_map_shu");
                selectMapWei = readImage(stream, "select_map_wei");
                selectMapWord = readImage(stream, "select_map_word");
                selectMapWu = readImage(stream, "select_map_wu");
                resources.close(stream);
                dialogBottom = readPackedImage("res_ui.bmi", "ui_dialog_bottom");
                dialogTop = readPackedImage("res_ui.bmi", "ui_dialog_top");
                cursor2 = readPackedImage("res_ui.bmi", "ui_cursor2");
                boardHead = readPackedImage("res_else.bmi", "else_board_head");
                nameImages = readPackedImage("res_else.bmi", "else_name");
                updownImage = readPackedImage("res_else.bmi", "else_updown");
                break;
            case 3:
                selectFreePreview = readImage(stream, "select_free_preview");
                selectFreeWord1 = readImage(stream, "select_free_word1");
                selectFreeWord2 = readImage(stream, "select_free_word2");
                resources.close(stream);
                // Until a pick changes, slot 0 holds sheet 1 and slot 1 holds sheet 0. For the
                // heads to match, startHero must start in 6-10 and pickedFoe in 1-5.
                loadHeadImage((byte) 1, 0);
                loadHeadImage((byte) 0, 1);
                dialogBottom = readPackedImage("res_ui.bmi", "ui_dialog_bottom");
                dialogTop = readPackedImage("res_ui.bmi", "ui_dialog_top");
                boardHead = readPackedImage("res_else.bmi", "else_board_head");
                nameImages = readPackedImage("res_else.bmi", "else_name");
                numberImage = readPackedImage("res_ui.bmi", "ui_number");
                break;
        }
    }

    /**
     * Mirror of loadSelectScreen for the same mode; changeScreen calls it with state.level when
     * select is left.
     */
    public final void unloadSelectScreen(int mode) {
        selectArrow = null;
        switch (mode) {
            case 1:
                selectModeBoard = null;
                selectModeButton = null;
                selectModeWord = null;
                unloadHeadImage(0);
                break;
            // Level 2 frees no head slot here.
            case 2:
                selectMapAll = null;
                selectMapBoard = selectMapCity = selectMapNumber = selectMapOver = selectMapShu = selectMapWei = selectMapWord = selectMapWu = null;
                dialogBottom = dialogTop = cursor2 = boardHead = nameImages = null;
                updownImage = null;
                break;
            case 3:
                selectFreePreview = selectFreeWord1 = selectFreeWord2 = null;
                unloadHeadImage(0);
                unloadHeadImage(1);
                dialogBottom = dialogTop = boardHead = nameImages = null;
                numberImage = null;
                break;
        }
        System.gc();
    }

    /**
     * Entry names come from mapId; for example, mapId 2 reads map2, map2_bottom and map2_side.
     */
    private void loadMapImages(byte mapId) {
        System.gc();
        DataInputStream stream = resources.open("res_map.bmi");
        mapMain = readImage(stream, "map" + mapId);
        mapBottom = readImage(stream, "map" + mapId + "_bottom");
        mapSide = readImage(stream, "map" + mapId + "_side");
        resources.close(stream);
        // Map 3 gets the second desk image, and every other id gets the first.
        if (mapId != 3) desk = readPackedImage("res_ui.bmi", "ui_desk1");
        else desk = readPackedImage("res_ui.bmi", "ui_desk2");
    }

    private void unloadMapImages() {
        mapMain = mapBottom = mapSide = desk = null;
        System.gc();
    }

    /**
     * kind picks head sheet 0 to 3. The callers pair sheet k with kinds 5k+1 to 5k+5, and sheet
     * 3 with only 16 and 17, which is the grouping drawHeadFrame assumes. Any other kind leaves
     * the slot as it was. slot must be 0 to 2.
     */
    private void loadHeadImage(byte kind, int slot) {
        System.gc();
        switch (kind) {
            case 0:
                headImages[slot] = readPackedImage("res_else.bmi", "else_head_wei");
                break;
            case 1:
                headImages[slot] = readPackedImage("res_else.bmi", "else_head_shu");
                break;
            case 2:
                headImages[slot] = readPackedImage("res_else.bmi", "else_head_wu");
                break;
            case 3:
                headImages[slot] = readPackedImage("res_else.bmi", "else_head_luan");
                break;
        }
    }

    /**
     * Callers free a slot before loading another sheet into it, so the old sheet can be reclaimed
     * first. slot must be 0 to 2.
     */
    private void unloadHeadImage(int slot) {
        headImages[slot] = null;
        System.gc();
    }

    /**
     * kind 1 to 17 reads that role's body and face. Any other value opens and closes the archive
     * and loads nothing. unloadRoleImages clears the same pair.
     */
    public final void loadRoleImages(byte roleId) {
        System.gc();
        DataInputStream stream = resources.open("res_role.bmi");
        switch (roleId) {
            case 1:
                mengdeBody = readImage(stream, "role_mengde_body");
                mengdeFace = readImage(stream, "role_mengde_face");
                break;
            case 2:
                wenyuanBody = readImage(stream, "role_wenyuan_body");
                wenyuanFace = readImage(stream, "role_wenyuan_face");
                break;
            case 3:
                yuanrangBody = readImage(stream, "role_yuanrang_body");
                yuanrangFace = readImage(stream, "role_yuanrang_face");
                break;
            case 4:
                zhongkangBody = readImage(stream, "role_zhongkang_body");
                zhongkangFace = readImage(stream, "role_zhongkang_face");
                break;
            case 5:
                zhongdaBody = readImage(stream, "role_zhongda_body");
                zhongdaFace = readImage(stream, "role_zhongda_face");
                break;
            case 6:
                xuandeBody = readImage(stream, "role_xuande_body");
                xuandeFace = readImage(stream, "role_xuande_face");
                break;
            case 7:
                yunchangBody = readImage(stream, "role_yunchang_body");
                yunchangFace = readImage(stream, "role_yunchang_face");
                break;
            case 8:
                yideBody = readImage(stream, "role_yide_body");
                yideFace = readImage(stream, "role_yide_face");
                break;
            case 9:
                kongmingBody = readImage(stream, "role_kongming_body");
                kongmingFace = readImage(stream, "role_kongming_face");
                break;
            case 10:
                zilongBody = readImage(stream, "role_zilong_body");
                zilongFace = readImage(stream, "role_zilong_face");
                break;
            case 11:
                zhongmouBody = readImage(stream, "role_zhongmou_body");
                zhongmouFace = readImage(stream, "role_zhongmou_face");
                break;
            case 12:
                gongjinBody = readImage(stream, "role_gongjin_body");
                gongjinFace = readImage(stream, "role_gongjin_face");
                break;
            case 13:
                gongfuBody = readImage(stream, "role_gongfu_body");
                gongfuFace = readImage(stream, "role_gongfu_face");
                break;
            case 14:
                xiaoqiaoBody = readImage(stream, "role_xiaoqiao_body");
                xiaoqiaoFace = readImage(stream, "role_xiaoqiao_face");
                break;
            case 15:
                zijingBody = readImage(stream, "role_zijing_body");
                zijingFace = readImage(stream, "role_zijing_face");
                break;
            case 16:
                fengxianBody = readImage(stream, "role_fengxian_body");
                fengxianFace = readImage(stream, "role_fengxian_face");
                break;
            case 17:
                diaochanBody = readImage(stream, "role_diaochan_body");
                diaochanFace = readImage(stream, "role_diaochan_face");
                break;
        }
        resources.close(stream);
    }

    /**
     * Nulls one role's body and face, using the same 1-17 mapping as loadRoleImages. Any other
     * value frees nothing, but a collection is still requested.
     */
    private void unloadRoleImages(byte roleId) {
        switch (roleId) {
            case 1:
                mengdeBody = mengdeFace = null;
                break;
            case 2:
                wenyuanBody = wenyuanFace = null;
                break;
            case 3:
                yuanrangBody = yuanrangFace = null;
                break;
            case 4:
                zhongkangBody = zhongkangFace = null;
                break;
            case 5:
                zhongdaBody = zhongdaFace = null;
                break;
            case 6:
                xuandeBody = xuandeFace = null;
                break;
            case 7:
                yunchangBody = yunchangFace = null;
                break;
            case 8:
                yideBody = yideFace = null;
                break;
            case 9:
                kongmingBody = kongmingFace = null;
                break;
            case 10:
                zilongBody = zilongFace = null;
                break;
            case 11:
                zhongmouBody = zhongmouFace = null;
                break;
            case 12:
                gongjinBody = gongjinFace = null;
                break;
            case 13:
                gongfuBody = gongfuFace = null;
                break;
            case 14:
                xiaoqiaoBody = xiaoqiaoFace = null;
                break;
            case 15:
                zijingBody = zijingFace = null;
                break;
            case 16:
                fengxianBody = fengxianFace = null;
                break;
            case 17:
                diaochanBody = diaochanFace = null;
                break;
        }
        System.gc();
    }

    /**
     * Reads the pause score board half and its column titles from res_ui, plus the name strip that
     * drawScoreBoard clips unit names from. loadWordImages and loadSelectScreen also set
     * nameImages, so the unload partner clears it for them as well.
     */
    public final void loadScoreBoard() {
        System.gc();
        DataInputStream stream = resources.open("res_ui.bmi");
        scoreBoard = readImage(stream, "ui_score_board");
        scoreText = readImage(stream, "ui_score_text");
        resources.close(stream);
        nameImages = readPackedImage("res_else.bmi", "else_name");
    }

    public final void unloadScoreBoard() {
        scoreBoard = scoreText = nameImages = null;
        System.gc();
    }

    /**
     * Battle overlay and card art come from one res_ui pass, and the rising-number digits from
     * res_effect. updateLoading calls this at step 4, and ui_board1 is skipped when the loading
     * screen already read it.
     */
    private void loadCardImages() {
        System.gc();
        DataInputStream stream = resources.open("res_ui.bmi");
        cardBody = readImage(stream, "card_body");
        cardNpc = readImage(stream, "card_npc");
        cardValue = readImage(stream, "card_value");
        if (ui_board1 == null) ui_board1 = readImage(stream, "ui_board1");
        ui_board2 = readImage(stream, "ui_board2");
        cursor1 = readImage(stream, "ui_cursor1");
        dialogArrow = readImage(stream, "ui_dialog_arrow");
        dialogBottom = readImage(stream, "ui_dialog_bottom");
        dialogTop = readImage(stream, "ui_dialog_top");
        lordImage = readImage(stream, "ui_lord");
        menuImage = readImage(stream, "ui_menu");
        numberImage = readImage(stream, "ui_number");
        skillImage = readImage(stream, "ui_skill");
        wordOne = readImage(stream, "ui_word1");
        resources.close(stream);
        effectNumber = readPackedImage("res_effect.bmi", "effect_number");
    }

    /**
     * Also nulls numberImage, dialogTop and dialogBottom, which select levels 2 and 3 load as
     * well.
     */
    private void unloadCardImages() {
        cardBody = cardNpc = cardValue = null;
        ui_board1 = ui_board2 = cursor1 = null;
        dialogArrow = dialogBottom = dialogTop = lordImage = menuImage = numberImage = skillImage = wordOne = effectNumber = null;
        System.gc();
    }

    /**
     * cardBack is reused when the loading screen already read it. The other images are the deal
     * pile, the bid cursor and the bid words used by drawDealSlots and drawSkillBubble.
     */
    public final void loadCardBackImages() {
        System.gc();
        DataInputStream stream = resources.open("res_ui.bmi");
        if (cardBack == null) cardBack = readImage(stream, "card_back");
        cardDeal = readImage(stream, "card_deal");
        cursor2 = readImage(stream, "ui_cursor2");
        wordTwo = readImage(stream, "ui_word2");
        resources.close(stream);
    }

    public final void unloadCardBackImages() {
        cardBack = cardDeal = cursor2 = wordTwo = null;
        System.gc();
    }

    /**
     * Picks the overlay that drawSkillEffect shows. Values 1 and 2 read different res_effect
     * entries; any other value keeps the current effectCard.
     */
    public final void loadEffectImage(byte effect) {
        switch (effect) {
            case 1:
                effectCard = readPackedImage("res_effect.bmi", "effect_card_bomb");
                break;
            case 2:
                effectCard = readPackedImage("res_effect.bmi", "effect_card_king");
                break;
        }
    }

    public final void unloadEffectImage() {
        effectCard = null;
        System.gc();
    }

    /**
     * Sub-menu words and the name strip, both read by drawSubMenu.
     */
    public final void loadWordImages() {
        wordThree = readPackedImage("res_ui.bmi", "ui_word3");
        nameImages = readPackedImage("res_else.bmi", "else_name");
    }

    /**
     * Unlike the other unloaders, this one makes no gc request.
     */
    public final void unloadWordImages() {
        wordThree = nameImages = null;
    }

    /**
     * Reads name + ".png" from a stream already opened by resources.open and decodes it with
     * Image.createImage. While GameCanvas.checkKey0() is true, it reads nothing and returns null.
     */
    private Image readImage(DataInputStream stream, String name) {
        if (GameCanvas.checkKey0()) return null;
        byte data[] = resources.readEntry(stream, name + ".png");
        return Image.createImage(data, 0, data.length);
    }

    /**
     * Same decode, but resources.loadEntry locates the entry from the archive name itself, so each
     * call stands alone. It is used for single images and for archives other than the one a batch
     * has open. There is no checkKey0 test here.
     */
    private Image readPackedImage(String folder, String name) {
        byte data[] = resources.loadEntry(folder, name + ".png");
        return Image.createImage(data, 0, data.length);
    }

    /**
     * Fills the whole buffer black before each frame, so screens that leave pixels undrawn show
     * black there.
     */
    private void clearScreen() {
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, 240, 320);
    }

    /**
     * Screen 0 in three phases set by advanceCoverState: subStep 0 shows the large logo on white,
     * 1 the small logo, and 2 the sound question with two soft-key labels. handleCoverKeys answers
     * only in subStep 2. -7, under the right-aligned label, leaves sound off; -6, -5 or 53 turn it
     * on.
     */
    private void drawSoundPrompt() {
        if (state.subStep == 0) {
            GraphicsUtil.fillRect(bufferGraphics, 0, 0, 240, 320, 16777215);
            GraphicsUtil.drawImage2(bufferGraphics, logoMain, 21, 46);
        } else if (state.subStep == 1) {
            GraphicsUtil.fillRect(bufferGraphics, 0, 0, 240, 320, 16777215);
            GraphicsUtil.drawImage2(bufferGraphics, logoSmall, 60, 100);
        } else {
            GraphicsUtil.fillRect(bufferGraphics, 0, 0, 240, 320, 0);
            // The y is the screen centre minus half a line, so the single line is centred
            // vertically on y 160.
            GraphicsUtil.drawOutlinedText(bufferGraphics, "\u5f00\u542f\u58f0\u97f3\uff1f", 120, 160 - (GraphicsUtil.fontHeight >> 1), 16706216, 5648651, 17);
            // Both labels sit fontHeight + 5 above the bottom edge, one at x 5 and the other
            // right-aligned at x 235.
            GraphicsUtil.drawOutlinedText(bufferGraphics, "\u5f00\u542f", 5, 320 - GraphicsUtil.fontHeight - 5, 16706216, 5648651, 0);
            GraphicsUtil.drawOutlinedText(bufferGraphics, "\u5173\u95ed", 235, 320 - GraphicsUtil.fontHeight - 5, 16706216, 5648651, 24);
        }
    }

    /**
     * Screen 1, keyed to stepCount, which scrollDialogText raises by one per tick up to 129 before
     * moving to the cover menu. The background and centre logo move up together with scrollY.
     * Captions, the extra cover art and the two walking roles enter on fixed ticks and end where
     * drawCoverMenu draws them.
     */
    private void drawIntroScene() {
        GraphicsUtil.fillRect(bufferGraphics, 0, 0, 240, 320, 966399);
        GraphicsUtil.drawImage2(bufferGraphics, coverBackground, 0, scrollY);
        if (state.stepCount < 130) {
            if (state.stepCount > 0 && state.stepCount < 56) {
                // Shown on ticks 1-55 only, 235 px above the background's own offset.
                GraphicsUtil.drawImage2(bufferGraphics, logoCenter, 70, -235 + scrollY);
            }
            if (state.stepCount > 108) {
                // Caption drop: ticks 109-112 give y -65, 50, 128 and 80, tick 113 gives 110, tick
                // 114 gives 102, and every later tick 110. The caption overshoots and settles on
                // the cover menu's y 110, and coverCaption2, drawn 83 px higher, lands on y 27.
                int offsetY = 0;
                if (state.stepCount == 109) offsetY = -65;
                else if (state.stepCount == 110) offsetY = 50;
                else if (state.stepCount == 111) offsetY = 128;
                else if (state.stepCount == 112) offsetY = 80;
                else if (state.stepCount != 113 && state.stepCount <= 114) {
                    if (state.stepCount == 114) offsetY = 102;
                } else {
                    offsetY = 110;
                }
                GraphicsUtil.drawImage2(bufferGraphics, coverCaption2, 30, offsetY - 83);
            }
            if (state.stepCount > 120) {
                // Ticks 121-123 bring the image in through (134, 113), (142, 104) and (151, 84).
                // From tick 124 it alternates between (155, 73) on odd ticks and (154, 74) on even
                // ones, the second being where the cover menu draws it.
                int offsetX = 0;
                int offsetY = 0;
                if (state.stepCount == 121) {
                    offsetX = 14;
                    offsetY = 113;
                } else if (state.stepCount == 122) {
                    offsetX = 22;
                    offsetY = 104;
                } else if (state.stepCount == 123) {
                    offsetX = 31;
                    offsetY = 84;
                } else if (state.stepCount > 122 && state.stepCount < 130 && state.stepCount % 2 == 1) {
                    offsetX = 35;
                    offsetY = 73;
                } else if (state.stepCount > 123 && state.stepCount < 130 && state.stepCount % 2 == 0) {
                    offsetX = 34;
                    offsetY = 74;
                }
                GraphicsUtil.drawImage2(bufferGraphics, cgElse, 120 + offsetX, offsetY);
            }
            // Drawn after the other cover art so that this caption lies on top. Its y follows the
            // same drop as coverCaption2.
            if (state.stepCount > 108) {
                int offsetY = 0;
                if (state.stepCount == 109) offsetY = -65;
                else if (state.stepCount == 110) offsetY = 50;
                else if (state.stepCount == 111) offsetY = 128;
                else if (state.stepCount == 112) offsetY = 80;
                else if (state.stepCount != 113 && state.stepCount <= 114) {
                    if (state.stepCount == 114) offsetY = 102;
                } else {
                    offsetY = 110;
                }
                GraphicsUtil.drawImage2(bufferGraphics, coverCaption1, 3, offsetY);
            }
            // The roles move 30 px per tick using body frame stepCount % 3. They go left on ticks
            // 61-76 from x 230 and 302, right and flipped on ticks 82-97 from -50 and -112, and
            // left again on ticks 103-110. Role 1 trails role 0 by 72 px going left and 62 px
            // going right.
            if (state.stepCount > 60 && state.stepCount < 77) {
                drawCoverRole(0, 230 - (state.stepCount - 61) * 30, 241, state.stepCount % 3, false);
                drawCoverRole(1, 302 - (state.stepCount - 61) * 30, 241, state.stepCount % 3, false);
            } else if (state.stepCount > 81 && state.stepCount < 98) {
                drawCoverRole(0, -50 + (state.stepCount - 82) * 30, 241, state.stepCount % 3, true);
                drawCoverRole(1, -112 + (state.stepCount - 82) * 30, 241, state.stepCount % 3, true);
            } else if (state.stepCount > 102 && state.stepCount < 111) {
                drawCoverRole(0, 230 - (state.stepCount - 103) * 30, 241, state.stepCount % 3, false);
                drawCoverRole(1, 302 - (state.stepCount - 103) * 30, 241, state.stepCount % 3, false);
            } else if (state.stepCount > 110) {
                // From tick 111, role 0 walks off left for four ticks while the two-cell
                // cgRoleDown strip is drawn. Ticks 111 and 113 draw cell 0 at (105, 255), tick 112
                // draws cell 56 at (104, 246), and later ticks draw cell 56 at (103, 256), the
                // cover menu's position.
                if (state.stepCount < 115) {
                    drawCoverRole(0, 8 - (state.stepCount - 111) * 30, 241, state.stepCount % 3, false);
                }
                int offsetX = 0;
                int offsetY = 0;
                int frameX = 0;
                if (state.stepCount != 111 && state.stepCount != 113) {
                    if (state.stepCount == 112) {
                        offsetX = -16;
                        offsetY = 246;
                        frameX = 56;
                    } else if (state.stepCount == 113) {
                        offsetX = -17;
                        offsetY = 255;
                    } else if (state.stepCount > 113) {
                        offsetX = -17;
                        offsetY = 256;
                        frameX = 56;
                    }
                } else {
                    offsetX = -15;
                    offsetY = 255;
                }
                GraphicsUtil.drawImageClipped(bufferGraphics, cgRoleDown, 120 + offsetX, offsetY, frameX, 0, 56, 28);
            }
        }
        // The skip hint shows only once introSeen is set, and blinks off one tick in five.
        if (state.introSeen && state.stepCount % 5 != 0)
            GraphicsUtil.drawOutlinedText(bufferGraphics, "\u6309\u786e\u8ba4\u952e\u8df3\u8fc7", 120, 320 - GraphicsUtil.fontHeight - 5, 16777215, 0, 17);
    }

    /**
     * Screen 2 draws the intro's final frame as a still picture, plus the menu board, which
     * stepTitleAnimation bounces through scrollY. The label shown is row subStep of coverText, 18
     * px per row, for the five entries that handleMenuKeys cycles through.
     */
    private void drawCoverMenu() {
        GraphicsUtil.drawImage2(bufferGraphics, coverBackground, 0, 0);
        GraphicsUtil.drawImage2(bufferGraphics, coverCaption2, 30, 27);
        GraphicsUtil.drawImage2(bufferGraphics, cgElse, 154, 74);
        GraphicsUtil.drawImage2(bufferGraphics, coverCaption1, 3, 110);
        GraphicsUtil.drawImageClipped(bufferGraphics, cgRoleDown, 103, 256, 56, 0, 56, 28);
        GraphicsUtil.drawImage2(bufferGraphics, coverBoard, 56, 246 + scrollY);
        GraphicsUtil.drawImageClipped(bufferGraphics, coverText, 84, 266 + scrollY, 0, state.subStep * 18, 98, 18);
        int offsetX = 0;
        // stepTitleAnimation cycles stepCount through 6-12, so once every seven ticks the two
        // arrows step 2 px further apart.
        if (state.stepCount == 12) offsetX = 2;
        GraphicsUtil.drawImageClipped(bufferGraphics, arrowImage, 68 - offsetX, 266 + scrollY, 0, 0, 12, 18);
        GraphicsUtil.drawImageClipped(bufferGraphics, arrowImage, 160 + offsetX, 266 + scrollY, 12, 0, 12, 18);
    }

    /**
     * Screen 3 in layer order: map, opponents' bodies, desk, count boards, deal pile, opponents'
     * card stacks, the units' own drawing, the player's hand and cursor, the last played cards,
     * bubbles and bid slots, the sliding score board, soft-key labels, speech box, card effect,
     * and finally the sub-menu. Each layer is drawn over the ones before it.
     */
    private void drawBattleScene() {
        drawMapBackground();
        drawRoleSpritesLayer();
        // Desk halves: the left at x 0, and the right at x 120 with transform 8192, the transform
        // this class passes wherever a flipped or mirrored flag is set.
        GraphicsUtil.drawImage2(bufferGraphics, desk, 0, 185);
        GraphicsUtil.drawImageTransformed(bufferGraphics, desk, 120, 185, 8192);
        // Seat 0 is the player at the bottom. Despite the names, top counts seat 1, drawn on the
        // right, and right counts seat 2, drawn on the left. count is seat 3's hand and is read
        // only when deckCount is 2.
        int left = state.units[0].count;
        int top = state.units[1].count;
        int right = state.units[2].count;
        int count = 0;
        if (GameCanvas.deckCount == 2) count = state.units[3].count;
        // With detailMode set, this whole block is skipped: count boards, skill bars, number
        // effect and lord marker. Cards and speech are still drawn.
        if (!detailMode) {
            // With deckCount 1 the top board shows the pool row. Otherwise it shows seat 3's
            // counter and skill bar.
            if (GameCanvas.deckCount == 1) {
                GraphicsUtil.drawImage2(bufferGraphics, ui_board1, 50, 0);
                GraphicsUtil.drawImageTransformed(bufferGraphics, ui_board1, 120, 0, 8192);
                GraphicsUtil.drawImageClipped(bufferGraphics, wordOne, 169, 10, 0, 0, 10, 10);
                GraphicsUtil.drawImageClipped(bufferGraphics, wordOne, 169, 25, 10, 0, 10, 10);
                // The two counters on the top board are comboMult and powerLevel, each next to its
                // wordOne label cell.
                GraphicsUtil.drawNumber(bufferGraphics, numberImage, state.comboMult, 160, 10, 8, 10, 0, false, 1);
                GraphicsUtil.drawNumber(bufferGraphics, numberImage, state.powerLevel, 160, 25, 8, 10, 0, false, 1);
                switch (state.lastState) {
                    case 1:
                    case 2:
                    case 3:
                        for (int i = 0; i < state.pool.length; i++) {
                            // pool stay face down in modes 1-3 until poolRevealed is set. Modes
                            // 4-7 always show the faces.
                            if (!state.poolRevealed)
                                GraphicsUtil.drawImage2(bufferGraphics, cardBack, 62 + i * 30, 4);
                            else {
                                drawCard(state.pool[i], 62 + i * 30, 4);
                            }
                        }
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        for (int i = 0; i < state.pool.length; i++) {
                            drawCard(state.pool[i], 62 + i * 30, 4);
                        }
                        break;
                }
            } else {
                GraphicsUtil.drawImage2(bufferGraphics, ui_board1, 50, -32);
                GraphicsUtil.drawImageTransformed(bufferGraphics, ui_board1, 120, -32, 8192);
                GraphicsUtil.drawImageClipped(bufferGraphics, wordOne, 100, 1, 0, 0, 10, 10);
                GraphicsUtil.drawImageClipped(bufferGraphics, wordOne, 142, 1, 10, 0, 10, 10);
                GraphicsUtil.drawNumber(bufferGraphics, numberImage, state.comboMult, 91, 1, 8, 10, 0, false, 1);
                GraphicsUtil.drawNumber(bufferGraphics, numberImage, state.powerLevel, 133, 1, 8, 10, 0, false, 1);
                GraphicsUtil.drawImage2(bufferGraphics, ui_board2, 108, 85);
                GraphicsUtil.drawImageTransformed(bufferGraphics, ui_board2, 100, 85, 8192);
                GraphicsUtil.drawImageClipped(bufferGraphics, wordOne, 123, 91, 20, 0, 10, 10);
                // While dealing (mode 1), the counters show dealtCount, the cards dealt so far,
                // instead of the hand size.
                if (state.lastState == 1) {
                    GraphicsUtil.drawNumber(bufferGraphics, numberImage, state.units[3].dealtCount, 114, 91, 8, 10, 0, false, 1);
                } else {
                    GraphicsUtil.drawNumber(bufferGraphics, numberImage, count, 114, 91, 8, 10, 0, false, 1);
                }
                if (state.battleActive) {
                    GraphicsUtil.drawImage2(bufferGraphics, skillImage, 108, 107);
                    // Skill bar: extra is the fill width in pixels, and hitCount draws that
                    // many 2 px ticks, 3 px apart.
                    GraphicsUtil.fillRect(bufferGraphics, 110, 109, state.units[3].extra, 3, 16714507);
                    for (int i = 0; i < state.units[3].hitCount; i++) {
                        GraphicsUtil.fillRect(bufferGraphics, 122 + i * 3, 109, 2, 3, 16714507);
                    }
                }
            }
            GraphicsUtil.drawImageTransformed(bufferGraphics, ui_board2, 208, 115, 8192);
            GraphicsUtil.drawImageClipped(bufferGraphics, wordOne, 229, 121, 20, 0, 10, 10);
            if (state.lastState == 1) {
                GraphicsUtil.drawNumber(bufferGraphics, numberImage, state.units[1].dealtCount, 220, 121, 8, 10, 0, false, 1);
            } else {
                GraphicsUtil.drawNumber(bufferGraphics, numberImage, top, 220, 121, 8, 10, 0, false, 1);
            }
            if (state.battleActive) {
                GraphicsUtil.drawImageTransformed(bufferGraphics, skillImage, 216, 137, 8192);
                // Seat 1's bar is right-aligned on x 238 and grows leftward: extra 4 fills x
                // 234-237. Its ticks step left from x 224.
                GraphicsUtil.fillRect(bufferGraphics, 229 + (9 - state.units[1].extra), 139, state.units[1].extra, 3, 16714507);
                for (int i = 0; i < state.units[1].hitCount; i++) {
                    GraphicsUtil.fillRect(bufferGraphics, 224 - i * 3, 139, 2, 3, 16714507);
                }
            }
            GraphicsUtil.drawImage2(bufferGraphics, ui_board2, 0, 115);
            GraphicsUtil.drawImageClipped(bufferGraphics, wordOne, 17, 121, 20, 0, 10, 10);
            if (state.lastState == 1) {
                GraphicsUtil.drawNumber(bufferGraphics, numberImage, state.units[2].dealtCount, 8, 121, 8, 10, 0, false, 1);
            } else {
                GraphicsUtil.drawNumber(bufferGraphics, numberImage, right, 8, 121, 8, 10, 0, false, 1);
            }
            if (state.battleActive) {
                GraphicsUtil.drawImage2(bufferGraphics, skillImage, 0, 137);
                // Seat 2's bar on the left grows rightward from x 2, and the player's bar grows
                // rightward from x 97.
                GraphicsUtil.fillRect(bufferGraphics, 2, 139, state.units[2].extra, 3, 16714507);
                for (int i = 0; i < state.units[2].hitCount; i++) {
                    GraphicsUtil.fillRect(bufferGraphics, 14 + i * 3, 139, 2, 3, 16714507);
                }
            }
            if (state.battleActive) {
                GraphicsUtil.drawImage2(bufferGraphics, skillImage, 95, 310);
                GraphicsUtil.fillRect(bufferGraphics, 97, 312, state.units[0].extra, 3, 16714507);
                for (int i = 0; i < state.units[0].hitCount; i++) {
                    GraphicsUtil.fillRect(bufferGraphics, 109 + i * 3, 312, 2, 3, 16714507);
                }
            }
            if (state.battleActive && effectPlaying) drawNumberEffect(effectIndex);
            // The lord marker sits beside the seat named by leaderHero: at that seat's board, or
            // at the bottom bar for seat 0.
            switch (state.leaderHero) {
                case 0:
                    GraphicsUtil.drawImage2(bufferGraphics, lordImage, 122, 307);
                    break;
                case 1:
                    GraphicsUtil.drawImage2(bufferGraphics, lordImage, 221, 102);
                    break;
                case 2:
                    GraphicsUtil.drawImage2(bufferGraphics, lordImage, 7, 102);
                    break;
                case 3:
                    GraphicsUtil.drawImage2(bufferGraphics, lordImage, 114, 71);
                    break;
            }
        }
        // While dealing, the stacks and the hand show dealt cards instead of full hands, and the
        // deal pile is drawn.
        if (state.lastState == 1) {
            left = state.units[0].dealtCount;
            top = state.units[1].dealtCount;
            right = state.units[2].dealtCount;
            drawDealStack();
        }
        // Opponent stacks show at most 20 cards.
        if (top > 20) top = 20;
        if (right > 20) right = 20;
        // Counts 1-10 clip a corner of cardNpc that grows 2 px per card, and 11-20 draw the whole
        // image twice, offset by 2 px per card over 10. For top = 5 the clip is 28x15 at (175,
        // 210).
        if (top > 0) {
            if (top > 20) top = 20;
            int stackHeight = top * 2 + 5;
            int clipWidth = 20 + (top - 1) * 2;
            int clipHeight = 7 + (top - 1) * 2;
            if (top < 11) {
                GraphicsUtil.drawImageClippedTransformed(bufferGraphics, cardNpc, 180 - top, 217 - (stackHeight >> 1), (10 - top) * 2, 10 - top << 1, clipWidth, clipHeight, 8192);
            } else if (top < 21) {
                GraphicsUtil.drawImageTransformed(bufferGraphics, cardNpc, 180 - (top - 10 << 1) - (20 - top), 217 - (stackHeight >> 1), 8192);
                GraphicsUtil.drawImageTransformed(bufferGraphics, cardNpc, 180 - (20 - top), 217 - ((20 - top) * 2 + 5 >> 1), 8192);
            }
        }
        // Seat 2's stack mirrors seat 1's without the transform. It is anchored from x 22 and
        // clipped from the image's left edge.
        if (right > 0) {
            if (right > 20) right = 20;
            int stackHeight = right * 2 + 5;
            int clipWidth = 20 + (right - 1) * 2;
            int clipHeight = 7 + (right - 1) * 2;
            if (right < 11) {
                GraphicsUtil.drawImageClipped(bufferGraphics, cardNpc, 22 + (20 - right), 217 - (stackHeight >> 1), 0, 10 - right << 1, clipWidth, clipHeight);
            } else if (right < 21) {
                GraphicsUtil.drawImage2(bufferGraphics, cardNpc, 22 + (right - 10 << 1) + (20 - right), 217 - (stackHeight >> 1));
                GraphicsUtil.drawImage2(bufferGraphics, cardNpc, 22 + (20 - right), 217 - ((20 - right) * 2 + 5 >> 1));
            }
        }
        // The opponent units then draw their own overlays; seat 0 is left out, as in the body
        // layer.
        for (int i = 1; i < state.heroTotal; i++) {
            state.units[i].draw(bufferGraphics);
        }
        if (left > 20) {
            // hand too wide for one row: cards past the 20th go on a second row above
            int rowWidth = (left - 20) * 11 + 17;
            // The upper row is right-aligned so its last card ends at x 238, and it is drawn first
            // so the lower row overlaps it. With 24 cards the upper row is 61 px wide and starts
            // at x 177.
            for (int i = 20; i < left; i++) {
                int cardY;
                // A checked card is raised 5 px (y 256 instead of 261). selectFlags may be null,
                // and then nothing is raised. Upper-row cards sit 18 px higher.
                if (state.selectFlags != null && state.selectFlags[i]) cardY = 256;
                else cardY = 261;
                drawCard(state.units[0].cards[i], 238 - rowWidth + (i - 20) * 11, cardY - 18);
            }
            // The lower row holds cards 0-19 at fixed 11 px steps from x 1, and its last card
            // reaches the right edge.
            for (int i = 0; i < 20; i++) {
                int cardY;
                if (state.selectFlags != null && state.selectFlags[i]) cardY = 256;
                else cardY = 261;
                drawCard(state.units[0].cards[i], 1 + i * 11, cardY);
            }
            int raise = 0;
            // selectIndex must index the hand. The cursor sits 14 px above its card (32 px for
            // the upper row) and moves up a further 5 px when that card is checked.
            if (state.selectFlags != null && state.selectFlags[state.selectIndex]) raise = -5;
            if (!state.attackFlag && state.activeHero == 0 && state.lastState == 5 && !state.paused) {
                if (state.selectIndex > 19) {
                    GraphicsUtil.drawSpriteCell(bufferGraphics, cursor1, 238 - rowWidth + (state.selectIndex - 20) * 11, 261 + raise - 32, 10, 13, cursorFrame);
                } else {
                    GraphicsUtil.drawSpriteCell(bufferGraphics, cursor1, 1 + state.selectIndex * 11, 261 + raise - 14, 10, 13, cursorFrame);
                }
            }
        } else {
            // A row of n cards, 28 px wide and 11 px apart, spans 11n + 17 px and is centred. For
            // example, 17 cards span 204 px starting at x 18.
            int rowWidth = left * 11 + 17;
            for (int i = 0; i < left; i++) {
                int cardY;
                if (state.selectFlags != null && state.selectFlags[i]) cardY = 256;
                else cardY = 261;
                drawCard(state.units[0].cards[i], (240 - rowWidth >> 1) + i * 11, cardY);
            }
            int raise = 0;
            if (state.selectFlags != null && state.selectFlags[state.selectIndex]) raise = -5;
            if (!state.attackFlag && state.activeHero == 0 && state.lastState == 5 && !state.paused) {
                GraphicsUtil.drawSpriteCell(bufferGraphics, cursor1, (240 - rowWidth >> 1) + state.selectIndex * 11, 261 + raise - 14, 10, 13, cursorFrame);
            }
        }
        drawScoreBoardCards();
        // pendingOwner -1 means no bubble is shown.
        if (state.pendingOwner != -1) drawSkillBubble(state.pendingOwner, 0);
        // Bid slots show in mode 3 until finishFlag is set.
        if (state.lastState == 3 && !state.finishFlag) drawDealSlots();
        // x is 240 - dialogX, so the board enters from the right edge as updateBattle grows
        // dialogX to 208, and it ends at x 32.
        if (state.paused) drawScoreBoard(240 - dialogX, 80);
        // Mode 7 swaps the menu icon for two soft-key labels. There, handleBattleKeys uses -7 to
        // leave the round, and -6 still opens the menu.
        if (state.lastState == 7) {
            GraphicsUtil.drawOutlinedText(bufferGraphics, "\u83dc\u5355", 5, 320 - GraphicsUtil.fontHeight - 1, 16706216, 5648651, 0);
            GraphicsUtil.drawOutlinedText(bufferGraphics, "\u7ee7\u7eed", 235, 320 - GraphicsUtil.fontHeight - 1, 16706216, 5648651, 24);
        } else {
            GraphicsUtil.drawImage2(bufferGraphics, menuImage, 3, 307);
        }
        // The speech box also needs musicOn, the flag that row 1 of the options screen toggles.
        if (state.musicOn && state.textShowing) drawDialogBox(state.textOwner);
        if (state.animTick != 0) drawSkillEffect();
        // The sub-menu is laid out for the kind of the unit in selectedUnit.
        if (state.skillPromptOpen) drawSubMenu(state.units[state.selectedUnit].kind);
    }

    /**
     * Screen 4, the menu opened from battle: four 18 px label rows of menuText, 50 px apart, with
     * arrows around row subStep (0-3, as handleTitleKeys moves it) and the return icon at the
     * bottom right.
     */
    private void drawRoleSprites() {
        GraphicsUtil.drawImage2(bufferGraphics, tableBg, 0, 0);
        for (int i = 0; i < 4; i++) {
            GraphicsUtil.drawImageClipped(bufferGraphics, menuText, 84, 70 + i * 50, 0, i * 18, 98, 18);
        }
        GraphicsUtil.drawImageClipped(bufferGraphics, arrowImage, 68, 70 + state.subStep * 50, 0, 0, 12, 18);
        GraphicsUtil.drawImageClipped(bufferGraphics, arrowImage, 160, 70 + state.subStep * 50, 12, 0, 12, 18);
        GraphicsUtil.drawImage2(bufferGraphics, returnImage, 224, 305);
    }

    /**
     * Screen 5, the options: three labels down the left, with each row's current value to the
     * right. The values come from optionsText rows 3-4 for soundEnabled and musicOn, and rows 5-6
     * for detailMode. Rows are 48 px apart, and the arrows frame the value in row subStep.
     */
    private void drawMenuScreen() {
        GraphicsUtil.drawImage2(bufferGraphics, tableBg, 0, 0);
        for (int i = 0; i < 3; i++) {
            GraphicsUtil.drawImageClipped(bufferGraphics, optionsText, 67, 90 + i * 48, 0, 18 * i, 36, 18);
        }
        if (state.soundEnabled) GraphicsUtil.drawImageClipped(bufferGraphics, optionsText, 137, 90, 0, 54, 36, 18);
        else GraphicsUtil.drawImageClipped(bufferGraphics, optionsText, 137, 90, 0, 72, 36, 18);
        if (state.musicOn) GraphicsUtil.drawImageClipped(bufferGraphics, optionsText, 137, 138, 0, 54, 36, 18);
        else GraphicsUtil.drawImageClipped(bufferGraphics, optionsText, 137, 138, 0, 72, 36, 18);
        if (!detailMode) GraphicsUtil.drawImageClipped(bufferGraphics, optionsText, 137, 186, 0, 90, 36, 18);
        else GraphicsUtil.drawImageClipped(bufferGraphics, optionsText, 137, 186, 0, 108, 36, 18);
        GraphicsUtil.drawImageClipped(bufferGraphics, arrowImage, 123, 90 + state.subStep * 48, 0, 0, 12, 18);
        GraphicsUtil.drawImageClipped(bufferGraphics, arrowImage, 175, 90 + state.subStep * 48, 12, 0, 12, 18);
        GraphicsUtil.drawImage2(bufferGraphics, returnImage, 224, 305);
    }

    /**
     * Screen 6 draws one of three select levels by state.level. Level 1 shows the mode and save
     * settings, level 2 the story text and map with country, role, stage and foe picks by subStep,
     * and level 3 the free battle setup. Each layout follows the subStep that handleMainMenuKeys
     * keeps for that level.
     */
    private void drawSelectStage() {
        GraphicsUtil.drawImage2(bufferGraphics, tableBg, 0, 0);
        switch (state.level) {
            case 1: {
                // Each setting row has two boards: a back board from source y 46 and a front board
                // carrying the label. The stepCount 1 and 2 offsets below move them past each
                // other while updateSettings animates a change.
                int backX1 = 109;
                int frontX1 = 96;
                int backY1 = 78;
                int frontY1 = 87;
                int backX2 = 56;
                int frontX2 = 69;
                int backY2 = 171;
                int frontY2 = 180;
                if (settingsSelectA || settingsSelectB) {
                    switch (state.subStep) {
                        case 0:
                            // Row 0 example: at stepCount 1 the back board is at (120, 69) and the
                            // front at (90, 92). At stepCount 2 they are at (88, 94) and (122,
                            // 67), so they have crossed. From stepCount 3 both return to rest.
                            switch (state.stepCount) {
                                case 1:
                                    backX1 += 11;
                                    frontX1 -= 6;
                                    backY1 -= 9;
                                    frontY1 += 5;
                                    break;
                                case 2:
                                    backX1 -= 21;
                                    frontX1 += 26;
                                    backY1 += 16;
                                    frontY1 -= 20;
                                    break;
                            }
                            break;
                        case 1:
                            switch (state.stepCount) {
                                case 1:
                                    backX2 -= 11;
                                    frontX2 += 6;
                                    backY2 -= 9;
                                    frontY2 += 5;
                                    break;
                                case 2:
                                    backX2 += 21;
                                    frontX2 -= 26;
                                    backY2 += 16;
                                    frontY2 -= 20;
                                    break;
                            }
                            break;
                    }
                }
                // Board labels are 13 px rows of selectModeWord: deckCount 1-2 uses rows 0-1,
                // musicMode 1-3 rows 2-4, and the save dialog rows 5 and 6.
                if (!state.dialogOpen) {
                    // The heads are kinds 9 and 7 from slot 0, the second one flipped. In the save
                    // dialog, slot 0 holds sheet 3 and the heads become kinds 17 and 16.
                    drawHeadFrame(headImages[0], 45, 73, 9, false);
                    drawHeadFrame(headImages[0], 153, 171, 7, true);
                    GraphicsUtil.drawImageClipped(bufferGraphics, selectModeBoard, backX1, backY1, 0, 46, 82, 46);
                    GraphicsUtil.drawImageClipped(bufferGraphics, selectModeBoard, frontX1, frontY1, 0, 0, 82, 46);
                    GraphicsUtil.drawImageClipped(bufferGraphics, selectModeBoard, backX2, backY2, 0, 46, 82, 46);
                    GraphicsUtil.drawImageClipped(bufferGraphics, selectModeBoard, frontX2, frontY2, 0, 0, 82, 46);
                    GraphicsUtil.drawImageClipped(bufferGraphics, selectModeWord, frontX1 + 16, frontY1 + 17, 0, (GameCanvas.deckCount - 1) * 13, 49, 13);
                    GraphicsUtil.drawImageClipped(bufferGraphics, selectModeWord, frontX2 + 16, frontY2 + 17, 0, (GameCanvas.musicMode + 1) * 13, 49, 13);
                    GraphicsUtil.drawImage2(bufferGraphics, selectModeButton, 89, 265);
                } else {
                    drawHeadFrame(headImages[0], 45, 73, 17, false);
                    drawHeadFrame(headImages[0], 153, 171, 16, true);
                    GraphicsUtil.drawImageClipped(bufferGraphics, selectModeBoard, frontX1, frontY1, 0, 0, 82, 46);
                    GraphicsUtil.drawImageClipped(bufferGraphics, selectModeBoard, frontX2, frontY2, 0, 0, 82, 46);
                    GraphicsUtil.drawImageClipped(bufferGraphics, selectModeWord, frontX1 + 16, frontY1 + 17, 0, 65, 49, 13);
                    GraphicsUtil.drawImageClipped(bufferGraphics, selectModeWord, frontX2 + 16, frontY2 + 17, 0, 78, 49, 13);
                }
                // The cursor shows only when no change is animating. Rows 0 and 1 bounce their
                // arrows 2 px outward on stepCount 6; row 2, the start button, does not. In the
                // save dialog the two arrow cells swap and are drawn without the bounce.
                if (!settingsSelectA && !settingsSelectB) {
                    int cursorX = 0;
                    int cursorX2 = 0;
                    int cursorY = 0;
                    int bounce = 0;
                    switch (state.subStep) {
                        case 0:
                            cursorX = 100;
                            cursorX2 = 164;
                            cursorY = 106;
                            break;
                        case 1:
                            cursorX = 73;
                            cursorX2 = 137;
                            cursorY = 199;
                            break;
                        case 2:
                            cursorX = 148;
                            cursorX2 = 83;
                            cursorY = 269;
                            break;
                    }
                    if (state.subStep < 2) {
                        if (state.stepCount == 6) bounce = 2;
                        else bounce = 0;
                    }
                    if (!state.dialogOpen) {
                        GraphicsUtil.drawImageClipped(bufferGraphics, selectArrow, cursorX - bounce, cursorY, 0, 0, 10, 9);
                        GraphicsUtil.drawImageClipped(bufferGraphics, selectArrow, cursorX2 + bounce, cursorY, 10, 0, 10, 9);
                        return;
                    }
                    GraphicsUtil.drawImageClipped(bufferGraphics, selectArrow, cursorX, cursorY, 10, 0, 10, 9);
                    GraphicsUtil.drawImageClipped(bufferGraphics, selectArrow, cursorX2, cursorY, 0, 0, 10, 9);
                    return;
                }
                break;
            }
            case 2: {
                // subStep 0 shows only the story text over the map. Every later step adds the
                // title, the border and the current country's label, which is a 58 px column per
                // country.
                if (state.subStep != 0) {
                    GraphicsUtil.drawOutlinedText(bufferGraphics, "\u8bf7\u9009\u62e9\u56fd\u5bb6/\u4eba\u7269", 120, 0, 0, 16777215, 17);
                    GraphicsUtil.drawImageClipped(bufferGraphics, frameImage, 18, 37, 0, 0, 4, 4);
                    GraphicsUtil.drawImageClipped(bufferGraphics, frameImage, 18, 298, 4, 0, 4, 4);
                    GraphicsUtil.drawImageClipped(bufferGraphics, frameImage, 218, 298, 8, 0, 4, 4);
                    GraphicsUtil.drawLine(bufferGraphics, 22, 37, 154, 37, 14196824);
                    GraphicsUtil.fillRect(bufferGraphics, 22, 38, 132, 2, 9990216);
                    GraphicsUtil.drawLine(bufferGraphics, 22, 40, 154, 40, 15257720);
                    GraphicsUtil.drawLine(bufferGraphics, 18, 41, 18, 275, 14196824);
                    GraphicsUtil.fillRect(bufferGraphics, 19, 41, 2, 257, 9990216);
                    GraphicsUtil.drawLine(bufferGraphics, 21, 41, 21, 278, 15257720);
                    GraphicsUtil.drawLine(bufferGraphics, 22, 298, 218, 298, 15257720);
                    GraphicsUtil.fillRect(bufferGraphics, 22, 299, 196, 2, 9990216);
                    GraphicsUtil.drawLine(bufferGraphics, 22, 301, 218, 301, 14196824);
                    GraphicsUtil.drawLine(bufferGraphics, 218, 101, 218, 298, 15257720);
                    GraphicsUtil.fillRect(bufferGraphics, 219, 101, 2, 197, 9990216);
                    GraphicsUtil.drawLine(bufferGraphics, 221, 101, 221, 298, 14196824);
                    GraphicsUtil.drawImage2(bufferGraphics, boardHead, 154, 32);
                    GraphicsUtil.drawImageClipped(bufferGraphics, selectMapWord, 46, 65, state.country * 58, 0, 58, 44);
                }
                GraphicsUtil.drawImage2(bufferGraphics, selectMapAll, 23, 160);
                // From subStep 2: the picked role's head, its name row (startHero - 1) * 11, and
                // a label when clearFlags is false for that role.
                if (state.subStep > 1) {
                    drawHeadFrame(headImages[0], 165, 38, state.startHero, false);
                    GraphicsUtil.drawImageClipped(bufferGraphics, nameImages, 173, 107, 0, (state.startHero - 1) * 11, 35, 11);
                    if (!state.clearFlags[state.startHero - 1])
                        GraphicsUtil.drawOutlinedText(bufferGraphics, "\u672a\u6fc0\u6d3b", 190, 70 - (GraphicsUtil.fontHeight >> 1), 16777215, 0, 17);
                }
                // Steps 1 and 2 highlight the chosen country and place bouncing arrows by the
                // country label (step 1) or by the role head (step 2). The notice box covers them
                // while lockNoticeShown is set.
                if (state.subStep > 0) {
                    if (state.subStep < 3) {
                        switch (state.country) {
                            case 0:
                                GraphicsUtil.drawImage2(bufferGraphics, selectMapWei, 27, 165);
                                break;
                            case 1:
                                GraphicsUtil.drawImage2(bufferGraphics, selectMapShu, 23, 173);
                                break;
                            case 2:
                                GraphicsUtil.drawImage2(bufferGraphics, selectMapWu, 73, 188);
                                break;
                        }
                        int arrowLeft = 0;
                        int arrowRight = 0;
                        int arrowY = 0;
                        switch (state.subStep) {
                            case 1:
                                arrowLeft = 40;
                                arrowRight = 99;
                                arrowY = 85;
                                break;
                            case 2:
                                arrowLeft = 156;
                                arrowRight = 217;
                                arrowY = 62;
                                break;
                        }
                        int bounce;
                        if (state.stepCount == 6) bounce = 2;
                        else bounce = 0;
                        GraphicsUtil.drawImageClipped(bufferGraphics, selectArrow, arrowLeft - bounce, arrowY, 0, 0, 10, 9);
                        GraphicsUtil.drawImageClipped(bufferGraphics, selectArrow, arrowRight + bounce, arrowY, 10, 0, 10, 9);
                        if (state.lockNoticeShown) {
                            // The box is centred vertically: the shift applies to the whole
                            // difference, giving (320 - lines * fontHeight) / 2.
                            drawTextBox(state.freeModeLines, 41, 320 - state.freeModeLines.length * GraphicsUtil.fontHeight >> 1);
                            return;
                        }
                        break;
                    }
                    // Steps 3 and 4 draw the other two countries and every city whose tierOfLevel
                    // differs from country, marking finished stages with selectMapOver.
                    if (state.country == 0) {
                        GraphicsUtil.drawImage2(bufferGraphics, selectMapShu, 23, 173);
                        GraphicsUtil.drawImage2(bufferGraphics, selectMapWu, 73, 188);
                    } else if (state.country == 1) {
                        GraphicsUtil.drawImage2(bufferGraphics, selectMapWei, 27, 165);
                        GraphicsUtil.drawImage2(bufferGraphics, selectMapWu, 73, 188);
                    } else if (state.country == 2) {
                        GraphicsUtil.drawImage2(bufferGraphics, selectMapWei, 27, 165);
                        GraphicsUtil.drawImage2(bufferGraphics, selectMapShu, 23, 173);
                    }
                    for (int i = 0; i < state.stages.length; i++) {
                        if (GameCanvas.tierOfLevel(i + 1) != state.country) {
                            GraphicsUtil.drawImageClipped(bufferGraphics, selectMapCity, state.stages[i].x, state.stages[i].y, state.stages[i].cityType * 23, 0, 23, 24);
                            if (state.stages[i].done)
                                GraphicsUtil.drawImage2(bufferGraphics, selectMapOver, state.stages[i].x, state.stages[i].y);
                        }
                    }
                    // Step 3 puts the pointer 12 px right of and 6 px above the selected city.
                    if (state.subStep == 3) {
                        GraphicsUtil.drawImage2(bufferGraphics, cursor2, state.stages[state.selectedStage].x + 12, state.stages[state.selectedStage].y - 6);
                        return;
                    }
                    // Step 4 is the stage card: the city, hp over maxHp, the picked foe's head
                    // from slot 1 and its name, arrows when the stage has several foes, and
                    // skillInfo scrolling left by textScroll.
                    if (state.subStep == 4) {
                        drawFrame(54, 130, 131, 67);
                        drawFrame(54, 214, 131, GraphicsUtil.fontHeight + 8);
                        GraphicsUtil.drawImage2(bufferGraphics, selectMapBoard, 111, 136);
                        GraphicsUtil.drawImageClipped(bufferGraphics, selectMapCity, 136, 139, state.stages[state.selectedStage].cityType * 23, 0, 23, 24);
                        GraphicsUtil.drawNumber(bufferGraphics, selectMapNumber, state.stages[state.selectedStage].hp, 143, 175, 6, 8, 0, false, 2);
                        GraphicsUtil.drawNumber(bufferGraphics, selectMapNumber, state.stages[state.selectedStage].maxHp, 150, 175, 6, 8, 0, false, 0);
                        drawHeadFrame(headImages[1], 58, 119, state.stages[state.selectedStage].foes[state.pickedFoe], false);
                        GraphicsUtil.drawImageClipped(bufferGraphics, nameImages, 66, 178, 0, (state.stages[state.selectedStage].foes[state.pickedFoe] - 1) * 11, 36, 11);
                        if (state.stages[state.selectedStage].foes.length > 1) {
                            int bounce;
                            if (state.stepCount == 6) bounce = 2;
                            else bounce = 0;
                            GraphicsUtil.drawImageClipped(bufferGraphics, selectArrow, 52 - bounce, 150, 0, 0, 10, 9);
                            GraphicsUtil.drawImageClipped(bufferGraphics, selectArrow, 108 + bounce, 150, 10, 0, 10, 9);
                        }
                        // The clip keeps the scrolling text inside the lower frame; it is reset
                        // straight after.
                        bufferGraphics.setClip(59, 214, 121, 26);
                        GraphicsUtil.drawText(bufferGraphics, state.skillInfo, 119 - textScroll, 218, 0, 0);
                        bufferGraphics.setClip(0, 0, 240, 320);
                        return;
                    }
                    break;
                }
                // Story view: lines fontHeight + 2 apart start at y 188 and move up as
                // updateSettings raises scrollY, clipped to the frame area.
                bufferGraphics.setClip(19, 37, 201, 259);
                for (int i = 0; i < state.storyLines.length; i++) {
                    GraphicsUtil.drawOutlinedText(bufferGraphics, state.storyLines[i], 20, 188 + (GraphicsUtil.fontHeight + 2) * i - scrollY, 16777215, 3152897, 0);
                }
                bufferGraphics.setClip(0, 0, 240, 320);
                int bounce = 0;
                if (state.stepCount == 6) bounce = 1;
                // skipDialog picks the arrow: drawn plain when set and with transform 180
                // otherwise, each moving 1 px on stepCount 6.
                if (skipDialog) {
                    GraphicsUtil.drawImage2(bufferGraphics, updownImage, 115, 299 + bounce);
                    return;
                }
                GraphicsUtil.drawImageTransformed(bufferGraphics, updownImage, 115, 297 - bounce, 180);
                return;
            }
            // Free setup: the player's head is in slot 0 (startHero) and the opponent's in slot 1
            // (pickedFoe). The record counts are for the player's role, and the preview column
            // is (pickedMap - 1) * 182 for pickedMap 1-4.
            case 3: {
                GraphicsUtil.drawImageClipped(bufferGraphics, frameImage, 18, 298, 4, 0, 4, 4);
                GraphicsUtil.drawImageClipped(bufferGraphics, frameImage, 218, 298, 8, 0, 4, 4);
                GraphicsUtil.drawLine(bufferGraphics, 86, 37, 154, 37, 14196824);
                GraphicsUtil.fillRect(bufferGraphics, 86, 38, 68, 2, 9990216);
                GraphicsUtil.drawLine(bufferGraphics, 86, 40, 154, 40, 15257720);
                GraphicsUtil.drawLine(bufferGraphics, 18, 101, 18, 275, 14196824);
                GraphicsUtil.fillRect(bufferGraphics, 19, 101, 2, 197, 9990216);
                GraphicsUtil.drawLine(bufferGraphics, 21, 101, 21, 278, 15257720);
                GraphicsUtil.drawLine(bufferGraphics, 22, 298, 218, 298, 15257720);
                GraphicsUtil.fillRect(bufferGraphics, 22, 299, 196, 2, 9990216);
                GraphicsUtil.drawLine(bufferGraphics, 22, 301, 218, 301, 14196824);
                GraphicsUtil.drawLine(bufferGraphics, 218, 101, 218, 298, 15257720);
                GraphicsUtil.fillRect(bufferGraphics, 219, 101, 2, 197, 9990216);
                GraphicsUtil.drawLine(bufferGraphics, 221, 101, 221, 298, 14196824);
                GraphicsUtil.drawImageTransformed(bufferGraphics, boardHead, 16, 32, 8192);
                GraphicsUtil.drawImage2(bufferGraphics, boardHead, 154, 32);
                drawFrame(56, 128, 131, 26);
                // The player's head is always shown; the opponent's head and name appear from
                // subStep 1 on.
                drawHeadFrame(headImages[0], 23, 33, state.startHero, false);
                if (state.subStep > 0) {
                    drawHeadFrame(headImages[1], 168, 33, state.pickedFoe, true);
                    // The mark shows when both picks are the same role, and in that case
                    // handleMainMenuKeys will not move past subStep 1.
                    if (state.startHero == state.pickedFoe)
                        GraphicsUtil.drawOutlinedText(bufferGraphics, "\u91cd\u590d", 188, 63 - (GraphicsUtil.fontHeight >> 1), 16777215, 0, 17);
                    GraphicsUtil.drawImageClipped(bufferGraphics, nameImages, 176, 106, 0, (state.pickedFoe - 1) * 11, 36, 11);
                }
                GraphicsUtil.drawImageClipped(bufferGraphics, nameImages, 31, 106, 0, (state.startHero - 1) * 11, 36, 11);
                GraphicsUtil.drawImageClipped(bufferGraphics, selectFreePreview, 29, 163, (state.pickedMap - 1) * 182, 0, 182, 130);
                GraphicsUtil.drawImage2(bufferGraphics, selectFreeWord2, 102, 48);
                // The record score is drawn with drawNumber's sign flag when it is negative; wins
                // and losses never are.
                if (state.freeScores[state.startHero - 1] >= 0)
                    GraphicsUtil.drawNumber(bufferGraphics, numberImage, state.freeScores[state.startHero - 1], 85, 136, 8, 10, 0, false, 2);
                else
                    GraphicsUtil.drawNumber(bufferGraphics, numberImage, state.freeScores[state.startHero - 1], 85, 136, 8, 10, 0, true, 2);
                GraphicsUtil.drawNumber(bufferGraphics, numberImage, state.freeWins[state.startHero - 1], 125, 136, 8, 10, 0, false, 2);
                GraphicsUtil.drawNumber(bufferGraphics, numberImage, state.freeLosses[state.startHero - 1], 165, 136, 8, 10, 0, false, 2);
                GraphicsUtil.drawImageClipped(bufferGraphics, selectFreeWord1, 90, 135, 0, 0, 11, 11);
                GraphicsUtil.drawImageClipped(bufferGraphics, selectFreeWord1, 130, 135, 11, 0, 11, 11);
                GraphicsUtil.drawImageClipped(bufferGraphics, selectFreeWord1, 170, 135, 22, 0, 11, 11);
                int bounce;
                if (state.stepCount == 6) bounce = 2;
                else bounce = 0;
                // The arrows mark the active row, bouncing on stepCount 6: player head (0),
                // opponent head (1) or map preview (2).
                if (state.subStep == 0) {
                    GraphicsUtil.drawImageClipped(bufferGraphics, selectArrow, 17 - bounce, 58, 0, 0, 10, 9);
                    GraphicsUtil.drawImageClipped(bufferGraphics, selectArrow, 69 + bounce, 58, 10, 0, 10, 9);
                    return;
                }
                if (state.subStep == 1) {
                    GraphicsUtil.drawImageClipped(bufferGraphics, selectArrow, 158 - bounce, 58, 0, 0, 10, 9);
                    GraphicsUtil.drawImageClipped(bufferGraphics, selectArrow, 213 + bounce, 58, 10, 0, 10, 9);
                    return;
                }
                if (state.subStep == 2) {
                    GraphicsUtil.drawImageClipped(bufferGraphics, selectArrow, 16 - bounce, 220, 0, 0, 10, 9);
                    GraphicsUtil.drawImageClipped(bufferGraphics, selectArrow, 213 + bounce, 220, 10, 0, 10, 9);
                }
                break;
            }
        }
    }

    /**
     * Screen 7 shows four text pages chosen by subStep, each a heading and its lines, moved up by
     * scrollY inside a clip from y 37 to 294. Lines more than one line outside the clip are
     * skipped. Arrows point only toward pages that exist.
     */
    private void drawResultScreen() {
        GraphicsUtil.drawImage2(bufferGraphics, tableBg, 0, 0);
        GraphicsUtil.drawRect(bufferGraphics, 14, 32, 210, 268, 16777215);
        String heading = "";
        String lines[] = null;
        bufferGraphics.setClip(0, 37, 240, 258);
        switch (state.subStep) {
            case 0:
                heading = "[\u6e38\u620f\u8bf4\u660e]";
                lines = state.explainLines;
                break;
            case 1:
                heading = "[\u5b58\u6863\u8bf4\u660e]";
                lines = state.saveLines;
                break;
            case 2:
                heading = "[\u64cd\u4f5c\u8bf4\u660e]";
                lines = state.controlLines;
                break;
            case 3:
                heading = "[\u6280\u80fd\u8bf4\u660e]";
                lines = state.skillLines;
                break;
        }
        GraphicsUtil.drawText(bufferGraphics, heading, 19, 37 - scrollY, 255, 0);
        int headingHeight = 0 + GraphicsUtil.fontHeight;
        for (int i = 0; i < lines.length; i++) {
            int contentY = 37 + GraphicsUtil.fontHeight * i - scrollY + headingHeight;
            if (contentY > 37 - GraphicsUtil.fontHeight && contentY < 295 + GraphicsUtil.fontHeight) {
                GraphicsUtil.drawText(bufferGraphics, lines[i], 19, contentY, 0, 0);
            }
        }
        bufferGraphics.setClip(0, 0, 240, 320);
        if (state.subStep < 3) GraphicsUtil.drawImageTransformed(bufferGraphics, updownImage, 139, 308, 8462);
        if (state.subStep > 0) GraphicsUtil.drawImageTransformed(bufferGraphics, updownImage, 95, 308, 8282);
        // The footer reads subStep + 1, then the slash cell at source x 96, then 4, the page
        // count.
        GraphicsUtil.drawNumber(bufferGraphics, numberImage, state.subStep + 1, 108, 307, 8, 10, 0, false, 0);
        GraphicsUtil.drawImageClipped(bufferGraphics, numberImage, 116, 307, 96, 0, 8, 10);
        GraphicsUtil.drawNumber(bufferGraphics, numberImage, 4, 124, 307, 8, 10, 0, false, 0);
        GraphicsUtil.drawImage2(bufferGraphics, returnImage, 224, 305);
    }

    /**
     * Screen 8 shows aboutLines scrolled by scrollY in the same framed, clipped area as the text
     * pages, with no heading or footer. While GameCanvas.checkKey1() is true, the cleared black
     * frame is left as it is.
     */
    private void drawCredits() {
        if (GameCanvas.checkKey1()) return;
        GraphicsUtil.drawImage2(bufferGraphics, tableBg, 0, 0);
        GraphicsUtil.drawRect(bufferGraphics, 14, 32, 210, 268, 16777215);
        bufferGraphics.setClip(0, 37, 240, 258);
        for (int i = 0; i < state.aboutLines.length; i++) {
            int contentY = 37 + GraphicsUtil.fontHeight * i - scrollY;
            if (contentY > 37 - GraphicsUtil.fontHeight && contentY < 295 + GraphicsUtil.fontHeight) {
                GraphicsUtil.drawText(bufferGraphics, state.aboutLines[i], 19, contentY, 0, 0);
            }
        }
        bufferGraphics.setClip(0, 0, 240, 320);
        GraphicsUtil.drawImage2(bufferGraphics, returnImage, 224, 305);
    }

    /**
     * Result screen (screen 9). Before storyDone: endFlag picks the word cell (source x 0 or
     * 56), then the player's value, the player's head from slot 0 and both lineup heads from slots
     * 1 and 2. After storyDone: always the first word cell, plus the second role from slot 1
     * when unlockedHero is non-zero. These are the slots loadScreenImages case 9 filled.
     */
    private void drawHelpText() {
        GraphicsUtil.drawImage2(bufferGraphics, tableBg, 0, 0);
        drawFrame(74, 115, 89, 78);
        drawFrame(52, 219, 131, 63);
        if (!state.storyDone) {
            GraphicsUtil.drawImage2(bufferGraphics, selectFreeWord2, 101, 185);
            if (state.endFlag) {
                GraphicsUtil.drawImageClipped(bufferGraphics, resultWord, 97, 25, 0, 0, 56, 60);
                GraphicsUtil.drawNumber(bufferGraphics, numberImage, state.units[0].hp, 141, 176, 8, 10, 0, false, 1);
            } else {
                GraphicsUtil.drawImageClipped(bufferGraphics, resultWord, 97, 25, 56, 0, 56, 60);
                // When endFlag is false, the player's value is drawn with the sign flag set.
                GraphicsUtil.drawNumber(bufferGraphics, numberImage, state.units[0].hp, 141, 176, 8, 10, 0, true, 1);
            }
            GraphicsUtil.drawImageClipped(bufferGraphics, selectModeWord, 81, 175, 0, 104, 49, 13);
            drawHeadFrame(headImages[0], 90, 113, state.units[0].kind, false);
            for (int i = 0; i < 2; i++) {
                drawHeadFrame(headImages[i + 1], 60 + 67 * i, 220, state.heroOrder[i], false);
            }
            return;
        }
        GraphicsUtil.drawImageClipped(bufferGraphics, resultWord, 97, 25, 0, 0, 56, 60);
        GraphicsUtil.drawNumber(bufferGraphics, numberImage, state.units[0].hp, 141, 176, 8, 10, 0, false, 1);
        GraphicsUtil.drawImageClipped(bufferGraphics, selectModeWord, 81, 175, 0, 104, 49, 13);
        drawHeadFrame(headImages[0], 90, 113, state.units[0].kind, false);
        if (state.unlockedHero != 0) {
            GraphicsUtil.drawImageClipped(bufferGraphics, selectModeWord, 67, 260, 0, 91, 49, 13);
            drawHeadFrame(headImages[1], 125, 220, state.unlockedHero, true);
        }
    }

    /**
     * Screen 10 is timed by updateLoading's stepCount from 0 to 20. One card back appears per
     * tick, 10 px apart from x 10, while cover role posX walks right 10 px per tick above the
     * board strip. clewLines are centred on x 120 and stacked so the last line ends at y 160.
     */
    private void drawLoadingScreen() {
        GraphicsUtil.fillRect(bufferGraphics, 0, 0, 240, 320, 0);
        GraphicsUtil.drawImage2(bufferGraphics, ui_board1, 143, 230);
        GraphicsUtil.drawImage2(bufferGraphics, ui_board1, 112, 230);
        GraphicsUtil.drawImage2(bufferGraphics, ui_board1, 68, 230);
        GraphicsUtil.drawImage2(bufferGraphics, ui_board1, 37, 230);
        GraphicsUtil.drawImage2(bufferGraphics, ui_board1, 0, 230);
        GraphicsUtil.drawImageTransformed(bufferGraphics, ui_board1, 170, 230, 8192);
        for (int i = 0; i <= state.stepCount - 1; i++) {
            GraphicsUtil.drawImage2(bufferGraphics, cardBack, 10 + i * 10, 234);
        }
        drawCoverRole(posX, -10 + state.stepCount * 10, 180, state.stepCount % 3, true);
        for (int i = 0; i < state.clewLines.length; i++) {
            GraphicsUtil.drawText(bufferGraphics, state.clewLines[i], 120, 160 - GraphicsUtil.fontHeight * (state.clewLines.length - i), 16777215, 17);
        }
    }

    /**
     * Three map images: the main one at the top, and the side strip (y 169) and bottom strip (y
     * 274), each drawn as a left half plus a transform-8192 copy at x 120.
     */
    private void drawMapBackground() {
        GraphicsUtil.drawImage2(bufferGraphics, mapMain, 0, 0);
        GraphicsUtil.drawImage2(bufferGraphics, mapSide, 0, 169);
        GraphicsUtil.drawImage2(bufferGraphics, mapBottom, 0, 274);
        GraphicsUtil.drawImageTransformed(bufferGraphics, mapSide, 120, 169, 8192);
        GraphicsUtil.drawImageTransformed(bufferGraphics, mapBottom, 120, 274, 8192);
    }

    /**
     * Seat 0 has no body drawn. A kind outside 1-17 leaves body null. The position is the draw
     * position plus the unit's offset.
     */
    private void drawRoleSpritesLayer() {
        for (int i = 1; i < state.heroTotal; i++) {
            Image body = null;
            switch (state.units[i].kind) {
                case 1:
                    body = mengdeBody;
                    break;
                case 2:
                    body = wenyuanBody;
                    break;
                case 3:
                    body = yuanrangBody;
                    break;
                case 4:
                    body = zhongkangBody;
                    break;
                case 5:
                    body = zhongdaBody;
                    break;
                case 6:
                    body = xuandeBody;
                    break;
                case 7:
                    body = yunchangBody;
                    break;
                case 8:
                    body = yideBody;
                    break;
                case 9:
                    body = kongmingBody;
                    break;
                case 10:
                    body = zilongBody;
                    break;
                case 11:
                    body = zhongmouBody;
                    break;
                case 12:
                    body = gongjinBody;
                    break;
                case 13:
                    body = gongfuBody;
                    break;
                case 14:
                    body = xiaoqiaoBody;
                    break;
                case 15:
                    body = zijingBody;
                    break;
                case 16:
                    body = fengxianBody;
                    break;
                case 17:
                    body = diaochanBody;
                    break;
            }
            if (state.units[i].mirrored)
                GraphicsUtil.drawImageTransformed(bufferGraphics, body, state.units[i].drawX + state.units[i].offsetX, state.units[i].drawY + state.units[i].offsetY, 8192);
            else
                GraphicsUtil.drawImage2(bufferGraphics, body, state.units[i].drawX + state.units[i].offsetX, state.units[i].drawY + state.units[i].offsetY);
        }
    }

    /**
     * cardIndex starts at 1. Below headCount: body cell (cardIndex - 1) % tailCount, value
     * column (cardIndex - 1) / tailCount and value row (cardIndex - 1) % 2, so card 1 uses body
     * cell 0 and value cell 0,0. From headCount up, each card has its own body cell counted on
     * from tailCount, with no value overlay. Body cells are 28x39 and value cells 8x16.
     */
    private void drawCard(int cardIndex, int x, int y) {
        int bodyFrame;
        int valueCol = 0;
        int valueRow = 0;
        if (cardIndex < GameCanvas.headCount) {
            bodyFrame = (cardIndex - 1) % GameCanvas.tailCount;
            valueCol = (cardIndex - 1) / GameCanvas.tailCount;
            valueRow = (cardIndex - 1) % 2;
        } else {
            bodyFrame = cardIndex - (GameCanvas.headCount - GameCanvas.tailCount);
        }
        // deckCount 2 folds the body cells: ordinary cards into 4 cells, and special cards halved,
        // so cell 5 becomes 2.
        if (GameCanvas.deckCount == 2) {
            if (cardIndex < GameCanvas.headCount) bodyFrame %= 4;
            else bodyFrame >>= 1;
        }
        GraphicsUtil.drawImageClipped(bufferGraphics, cardBody, x, y, bodyFrame * 28, 0, 28, 39);
        if (cardIndex < GameCanvas.headCount)
            GraphicsUtil.drawImageClipped(bufferGraphics, cardValue, x + 2, y + 2, valueCol * 8, valueRow * 16, 8, 16);
    }

    /**
     * Last played cards, placed by the seat in currentOwner: 0 centred at the bottom, 1 ending at
     * x 190, 2 starting at x 50, 3 centred higher up. -1 or a null row draws nothing. Row width is
     * 11n + 17, as for the hand.
     */
    private void drawScoreBoardCards() {
        if (state.currentOwner != -1 && state.lastMove != null) {
            int width = state.lastMove.length * 11 + 17;
            int left = 0;
            int top = 0;
            switch (state.currentOwner) {
                case 0:
                    left = 240 - width >> 1;
                    top = 221;
                    break;
                case 1:
                    left = 190 - width;
                    top = 190;
                    break;
                case 2:
                    left = 50;
                    top = 190;
                    break;
                case 3:
                    left = 240 - width >> 1;
                    top = 170;
                    break;
            }
            for (int i = 0; i < state.lastMove.length; i++) {
                drawCard(state.lastMove[i], left + i * 11, top);
            }
        }
    }

    /**
     * Undealt pile during dealing: one image per 10 pending cards (deckCount 1) or per 20
     * otherwise, plus one, stacked 2 px apart. For example, 51 pending in deckCount 1 gives 6
     * images. The loose card sits 15-35 px off the pile toward the seat in direction.
     */
    private void drawDealStack() {
        if (GameCanvas.checkKey0()) return;
        int offsetX = 0;
        int offsetY = 0;
        int stackHeight;
        if (GameCanvas.deckCount == 1) stackHeight = pendingDraws / 10;
        else stackHeight = pendingDraws / 20;
        switch (direction) {
            case 0:
                offsetY = 20;
                break;
            case 1:
                offsetX = 35;
                break;
            case 2:
                offsetX = -35;
                break;
            case 3:
                offsetY = -15;
                break;
        }
        GraphicsUtil.drawImage2(bufferGraphics, cardDeal, 112 + offsetX, 205 + offsetY);
        for (int i = 0; i < stackHeight + 1; i++) {
            GraphicsUtil.drawImage2(bufferGraphics, cardDeal, 112, 205 - i * 2);
        }
    }

    /**
     * Bid slots for the player: slot 0 always, and slot i (1-3) only when i > powerLevel, the
     * same test handleBattleKeys uses to move the selection. Slots are 35 px wide with 5 px gaps,
     * so actionTimer must equal the number shown for the row to centre. 2 slots span 75 px from x
     * 82.
     */
    private void drawDealSlots() {
        if (state.activeHero == 0) {
            int width = state.actionTimer * 35 + (state.actionTimer - 1) * 5;
            int slot = 0;
            for (int i = 0; i < 4; i++) {
                if (i == 0 || i > state.powerLevel) {
                    int slotX = (240 - width >> 1) + slot * 40;
                    drawFrame(slotX, 166, 35, 16);
                    // Bid slots 1-3 show digit cell i - 1 followed by a suffix cell; slot 0 shows
                    // two other cells instead.
                    if (i > 0) {
                        GraphicsUtil.drawImageClipped(bufferGraphics, wordTwo, slotX + 8, 170, (i - 1) * 6, 0, 6, 8);
                        GraphicsUtil.drawImageClipped(bufferGraphics, wordTwo, slotX + 18, 170, 32, 0, 9, 8);
                    } else {
                        GraphicsUtil.drawImageClipped(bufferGraphics, wordTwo, slotX + 8, 170, 18, 0, 7, 8);
                        GraphicsUtil.drawImageClipped(bufferGraphics, wordTwo, slotX + 20, 170, 25, 0, 7, 8);
                    }
                    // The bid cursor sits 5 px above the slot selectIndex names.
                    if (state.selectIndex == i) {
                        GraphicsUtil.drawImage2(bufferGraphics, cursor2, slotX + 15, 161);
                    }
                    slot++;
                }
            }
            return;
        }
        // On other seats' turns, the bubble beside the active seat shows its strength in the same
        // word cells.
        drawSkillBubble(state.activeHero, 1);
    }

    /**
     * Box next to a seat, shown only while waitFlag or busy. kind 0 shows a fixed label. kind
     * 1 shows the active unit's strength the same way a bid slot does. The parameter direction
     * hides the field of the same name.
     */
    private void drawSkillBubble(byte direction, int kind) {
        if (state.waitFlag || state.attackFlag) {
            int left = 0;
            int top = 0;
            int arrowX = 0;
            int arrowY = 0;
            int arrowDir = 0;
            switch (direction) {
                case 0:
                    left = 103;
                    top = 235;
                    arrowX = 113;
                    arrowY = 248;
                    arrowDir = 8192;
                    break;
                case 1:
                    left = 170;
                    top = 160;
                    arrowX = 192;
                    arrowY = 173;
                    arrowDir = 8192;
                    break;
                case 2:
                    left = 35;
                    top = 154;
                    arrowX = 38;
                    arrowY = 167;
                    break;
                case 3:
                    left = 130;
                    top = 118;
                    arrowX = 133;
                    arrowY = 131;
                    break;
            }
            drawFrame(left, top, 35, 16);
            if (kind == 0) {
                GraphicsUtil.drawImageClipped(bufferGraphics, wordOne, left + 14, top + 3, 30, 0, 10, 10);
            } else if (state.units[state.activeHero].strength > 0) {
                GraphicsUtil.drawImageClipped(bufferGraphics, wordTwo, left + 8, top + 4, (state.units[state.activeHero].strength - 1) * 6, 0, 6, 8);
                GraphicsUtil.drawImageClipped(bufferGraphics, wordTwo, left + 18, top + 4, 32, 0, 9, 8);
            } else {
                GraphicsUtil.drawImageClipped(bufferGraphics, wordTwo, left + 8, top + 4, 18, 0, 7, 8);
                GraphicsUtil.drawImageClipped(bufferGraphics, wordTwo, left + 20, top + 4, 25, 0, 7, 8);
            }
            GraphicsUtil.drawImageTransformed(bufferGraphics, dialogArrow, arrowX, arrowY, arrowDir);
        }
    }

    /**
     * Draws a box exactly width by height at (x, y). The corners come from dialogTop and
     * dialogBottom and their transform-8192 copies, 7 px wide and 5 px tall; the sides are
     * two-line edges, and the middle is filled. width must be at least 14 and height at least 10;
     * a 35x16 box has an inner area of 21x6.
     */
    private void drawFrame(int x, int y, int width, int height) {
        int innerWidth = width - 14;
        int innerHeight = height - 10;
        GraphicsUtil.drawImage2(bufferGraphics, dialogTop, x, y);
        GraphicsUtil.drawImage2(bufferGraphics, dialogBottom, x, y + 5 + innerHeight);
        GraphicsUtil.drawImageTransformed(bufferGraphics, dialogTop, x + 7 + innerWidth, y, 8192);
        GraphicsUtil.drawImageTransformed(bufferGraphics, dialogBottom, x + 7 + innerWidth, y + 5 + innerHeight, 8192);
        GraphicsUtil.drawLine(bufferGraphics, x, y + 5, x, y + 5 + innerHeight - 1, 16768256);
        GraphicsUtil.drawLine(bufferGraphics, x + 1, y + 5, x + 1, y + 5 + innerHeight - 1, 8939008);
        GraphicsUtil.drawLine(bufferGraphics, x + 7 + innerWidth + 7 - 1, y + 5, x + 7 + innerWidth + 7 - 1, y + 5 + innerHeight - 1, 16768256);
        GraphicsUtil.drawLine(bufferGraphics, x + 7 + innerWidth + 7 - 2, y + 5, x + 7 + innerWidth + 7 - 2, y + 5 + innerHeight - 1, 8939008);
        GraphicsUtil.drawLine(bufferGraphics, x + 7, y, x + 7 + innerWidth - 1, y, 16768256);
        GraphicsUtil.drawLine(bufferGraphics, x + 7, y + 1, x + 7 + innerWidth - 1, y + 1, 8939008);
        GraphicsUtil.drawLine(bufferGraphics, x + 7, y + 5 + innerHeight + 5 - 1, x + 7 + innerWidth - 1, y + 5 + innerHeight + 5 - 1, 16768256);
        GraphicsUtil.drawLine(bufferGraphics, x + 7, y + 5 + innerHeight + 5 - 2, x + 7 + innerWidth - 1, y + 5 + innerHeight + 5 - 2, 8939008);
        GraphicsUtil.drawLine(bufferGraphics, x + 7, y + 5 + innerHeight + 5 - 3, x + 7 + innerWidth - 1, y + 5 + innerHeight + 5 - 3, 14535816);
        GraphicsUtil.drawLine(bufferGraphics, x + 7, y + 5 + innerHeight + 5 - 4, x + 7 + innerWidth - 1, y + 5 + innerHeight + 5 - 4, 16772795);
        GraphicsUtil.drawLine(bufferGraphics, x + 7, y + 5 + innerHeight + 5 - 5, x + 7 + innerWidth - 1, y + 5 + innerHeight + 5 - 5, 16777198);
        GraphicsUtil.fillRect(bufferGraphics, x + 7, y + 5, innerWidth, innerHeight, 16777198);
        GraphicsUtil.fillRect(bufferGraphics, x + 7, y + 2, innerWidth, 3, 16777198);
        GraphicsUtil.fillRect(bufferGraphics, x + 2, y + 5, 5, innerHeight, 16777198);
        GraphicsUtil.fillRect(bufferGraphics, x + 7 + innerWidth, y + 5, 5, innerHeight, 16777198);
    }

    /**
     * The same box as drawFrame, but sized from its content. The inner width is the pixel width of
     * lines[0] and the inner height is fontHeight per line, so lines[0] must be the widest line.
     * Text starts 7 px in and 5 px down.
     */
    private void drawTextBox(String lines[], int x, int y) {
        int width = GraphicsUtil.font.stringWidth(lines[0]);
        // The two 10s cancel, leaving fontHeight times the number of lines.
        int height = 10 + GraphicsUtil.fontHeight * lines.length - 10;
        GraphicsUtil.drawImage2(bufferGraphics, dialogTop, x, y);
        GraphicsUtil.drawImage2(bufferGraphics, dialogBottom, x, y + 5 + height);
        GraphicsUtil.drawImageTransformed(bufferGraphics, dialogTop, x + 7 + width, y, 8192);
        GraphicsUtil.drawImageTransformed(bufferGraphics, dialogBottom, x + 7 + width, y + 5 + height, 8192);
        GraphicsUtil.drawLine(bufferGraphics, x, y + 5, x, y + 5 + height - 1, 16768256);
        GraphicsUtil.drawLine(bufferGraphics, x + 1, y + 5, x + 1, y + 5 + height - 1, 8939008);
        GraphicsUtil.drawLine(bufferGraphics, x + 7 + width + 7 - 1, y + 5, x + 7 + width + 7 - 1, y + 5 + height - 1, 16768256);
        GraphicsUtil.drawLine(bufferGraphics, x + 7 + width + 7 - 2, y + 5, x + 7 + width + 7 - 2, y + 5 + height - 1, 8939008);
        GraphicsUtil.drawLine(bufferGraphics, x + 7, y, x + 7 + width - 1, y, 16768256);
        GraphicsUtil.drawLine(bufferGraphics, x + 7, y + 1, x + 7 + width - 1, y + 1, 8939008);
        GraphicsUtil.drawLine(bufferGraphics, x + 7, y + 5 + height + 5 - 1, x + 7 + width - 1, y + 5 + height + 5 - 1, 16768256);
        GraphicsUtil.drawLine(bufferGraphics, x + 7, y + 5 + height + 5 - 2, x + 7 + width - 1, y + 5 + height + 5 - 2, 8939008);
        GraphicsUtil.drawLine(bufferGraphics, x + 7, y + 5 + height + 5 - 3, x + 7 + width - 1, y + 5 + height + 5 - 3, 14535816);
        GraphicsUtil.drawLine(bufferGraphics, x + 7, y + 5 + height + 5 - 4, x + 7 + width - 1, y + 5 + height + 5 - 4, 16772795);
        GraphicsUtil.drawLine(bufferGraphics, x + 7, y + 5 + height + 5 - 5, x + 7 + width - 1, y + 5 + height + 5 - 5, 16777198);
        GraphicsUtil.fillRect(bufferGraphics, x + 7, y + 5, width, height, 16777198);
        GraphicsUtil.fillRect(bufferGraphics, x + 7, y + 2, width, 3, 16777198);
        GraphicsUtil.fillRect(bufferGraphics, x + 2, y + 5, 5, height, 16777198);
        GraphicsUtil.fillRect(bufferGraphics, x + 7 + width, y + 5, 5, height, 16777198);
        for (int i = 0; i < lines.length; i++) {
            GraphicsUtil.drawText(bufferGraphics, lines[i], x + 7, y + 5 + i * GraphicsUtil.fontHeight, 0, 0);
        }
    }

    /**
     * Speech box sized to textWidth by textHeight and placed by owner seat. Seat 1's box ends at x
     * 199 and seat 2's starts at x 48, both with their bottom edge at y 160; seat 3's starts at x
     * 120 with its bottom at y 120. The pointer sits on the bottom edge, flipped and 13 px in from
     * the right for seat 1.
     */
    private void drawDialogBox(byte index) {
        if (index == 0) return;
        int left = 0;
        int top = 0;
        int arrowX = 0;
        int arrowY = 0;
        int arrowDir = 0;
        switch (index) {
            case 1:
                left = 185 - state.textWidth;
                top = 150 - state.textHeight;
                arrowX = left + 7 + state.textWidth + 7 - 13;
                arrowY = top + 5 + state.textHeight + 5 - 3;
                arrowDir = 8192;
                break;
            case 2:
                left = 48;
                top = 150 - state.textHeight;
                arrowX = 51;
                arrowY = top + 5 + state.textHeight + 5 - 3;
                break;
            case 3:
                left = 120;
                top = 110 - state.textHeight;
                arrowX = 123;
                arrowY = top + 5 + state.textHeight + 5 - 3;
                break;
        }
        GraphicsUtil.drawImage2(bufferGraphics, dialogTop, left, top);
        GraphicsUtil.drawImage2(bufferGraphics, dialogBottom, left, top + 5 + state.textHeight);
        GraphicsUtil.drawImageTransformed(bufferGraphics, dialogTop, left + 7 + state.textWidth, top, 8192);
        GraphicsUtil.drawImageTransformed(bufferGraphics, dialogBottom, left + 7 + state.textWidth, top + 5 + state.textHeight, 8192);
        GraphicsUtil.drawLine(bufferGraphics, left, top + 5, left, top + 5 + state.textHeight - 1, 16768256);
        GraphicsUtil.drawLine(bufferGraphics, left + 1, top + 5, left + 1, top + 5 + state.textHeight - 1, 8939008);
        GraphicsUtil.drawLine(bufferGraphics, left + 7 + state.textWidth + 7 - 1, top + 5, left + 7 + state.textWidth + 7 - 1, top + 5 + state.textHeight - 1, 16768256);
        GraphicsUtil.drawLine(bufferGraphics, left + 7 + state.textWidth + 7 - 2, top + 5, left + 7 + state.textWidth + 7 - 2, top + 5 + state.textHeight - 1, 8939008);
        GraphicsUtil.drawLine(bufferGraphics, left + 7, top, left + 7 + state.textWidth - 1, top, 16768256);
        GraphicsUtil.drawLine(bufferGraphics, left + 7, top + 1, left + 7 + state.textWidth - 1, top + 1, 8939008);
        GraphicsUtil.drawLine(bufferGraphics, left + 7, top + 5 + state.textHeight + 5 - 1, left + 7 + state.textWidth - 1, top + 5 + state.textHeight + 5 - 1, 16768256);
        GraphicsUtil.drawLine(bufferGraphics, left + 7, top + 5 + state.textHeight + 5 - 2, left + 7 + state.textWidth - 1, top + 5 + state.textHeight + 5 - 2, 8939008);
        GraphicsUtil.drawLine(bufferGraphics, left + 7, top + 5 + state.textHeight + 5 - 3, left + 7 + state.textWidth - 1, top + 5 + state.textHeight + 5 - 3, 14535816);
        GraphicsUtil.drawLine(bufferGraphics, left + 7, top + 5 + state.textHeight + 5 - 4, left + 7 + state.textWidth - 1, top + 5 + state.textHeight + 5 - 4, 16772795);
        GraphicsUtil.drawLine(bufferGraphics, left + 7, top + 5 + state.textHeight + 5 - 5, left + 7 + state.textWidth - 1, top + 5 + state.textHeight + 5 - 5, 16777198);
        GraphicsUtil.fillRect(bufferGraphics, left + 7, top + 5, state.textWidth, state.textHeight, 16777198);
        GraphicsUtil.fillRect(bufferGraphics, left + 7, top + 2, state.textWidth, 3, 16777198);
        GraphicsUtil.fillRect(bufferGraphics, left + 2, top + 5, 5, state.textHeight, 16777198);
        GraphicsUtil.fillRect(bufferGraphics, left + 7 + state.textWidth, top + 5, 5, state.textHeight, 16777198);
        // textLines, when set, is drawn one line per fontHeight; otherwise the single string
        // textCurrent is drawn.
        if (state.textLines != null) {
            for (int i = 0; i < state.textLines.length; i++) {
                GraphicsUtil.drawText(bufferGraphics, state.textLines[i], left + 7, top + 5 + i * GraphicsUtil.fontHeight, 0, 0);
            }
        } else {
            GraphicsUtil.drawText(bufferGraphics, state.textCurrent, left + 7, top + 5, 0, 0);
        }
        GraphicsUtil.drawImageTransformed(bufferGraphics, dialogArrow, arrowX, arrowY, arrowDir);
    }

    /**
     * Skill menu overlay, laid out by turnCount as handleBattleKeys advances it. kind is the
     * acting unit's role and picks the layout.
     */
    private void drawSubMenu(byte roleId) {
        int top = 126;
        switch (state.turnCount) {
            case 0:
                // Player's menu: a title, two choices 16 px apart with turnIndex's box, and the
                // skill text marquee below. For kinds 12, 1, 5 and 11 everything sits 10 px
                // higher.
                if (state.selectedUnit == 0) {
                    if (roleId == 12 || roleId == 1 || roleId == 5 || roleId == 11) top -= 10;
                    drawFrame(79, top, 81, 67);
                    drawFrame(54, top + 70, 131, GraphicsUtil.fontHeight + 8);
                    GraphicsUtil.drawImageClipped(bufferGraphics, wordThree, 96, top + 10, 0, 0, 48, 11);
                    GraphicsUtil.drawImageClipped(bufferGraphics, wordThree, 114, top + 30, 48, 0, 12, 11);
                    GraphicsUtil.drawImageClipped(bufferGraphics, wordThree, 114, top + 46, 60, 0, 12, 11);
                    GraphicsUtil.drawRect(bufferGraphics, 94, top + 28 + state.turnIndex * 16, 51, 14, 0);
                    bufferGraphics.setClip(59, top + 70, 121, GraphicsUtil.fontHeight + 4);
                    GraphicsUtil.drawText(bufferGraphics, state.skillInfo, 120 - textScroll, top + 70 + 4, 0, 0);
                    bufferGraphics.setClip(0, 0, 240, 320);
                    return;
                }
                drawFrame(79, 126, 81, 67);
                GraphicsUtil.drawImageClipped(bufferGraphics, nameImages, 102, 143, 0, (state.units[state.selectedUnit].kind - 1) * 11, 36, 11);
                GraphicsUtil.drawImageClipped(bufferGraphics, wordThree, 96, 164, 0, 0, 48, 11);
                return;
            case 1:
                // Mode 1 is a second choice for roles 8, 13 and 15 (pick a seat) and role 10 (two
                // word options). The player gets the full box with turnIndex highlighted; other
                // seats get a small box showing only their pick.
                switch (roleId) {
                    case 8:
                    case 13:
                    case 15:
                        if (state.selectedUnit == 0) {
                            drawFrame(79, 126, 81, 67);
                            // Target list of the other seats: two rows for deckCount 1, three
                            // otherwise, 16 px apart.
                            if (GameCanvas.deckCount == 1) {
                                GraphicsUtil.drawImageClipped(bufferGraphics, nameImages, 102, 146, 0, (state.units[1].kind - 1) * 11, 36, 11);
                                GraphicsUtil.drawImageClipped(bufferGraphics, nameImages, 102, 162, 0, (state.units[2].kind - 1) * 11, 36, 11);
                                GraphicsUtil.drawRect(bufferGraphics, 94, 144 + state.turnIndex * 16, 51, 14, 0);
                            } else {
                                GraphicsUtil.drawImageClipped(bufferGraphics, nameImages, 102, 138, 0, (state.units[1].kind - 1) * 11, 36, 11);
                                GraphicsUtil.drawImageClipped(bufferGraphics, nameImages, 102, 154, 0, (state.units[2].kind - 1) * 11, 36, 11);
                                GraphicsUtil.drawImageClipped(bufferGraphics, nameImages, 102, 170, 0, (state.units[3].kind - 1) * 11, 36, 11);
                                GraphicsUtil.drawRect(bufferGraphics, 94, 136 + state.turnIndex * 16, 51, 14, 0);
                            }
                        } else {
                            drawFrame(79, 144, 81, 31);
                            GraphicsUtil.drawImageClipped(bufferGraphics, nameImages, 102, 154, 0, (state.units[state.nextTarget].kind - 1) * 11, 36, 11);
                        }
                        break;
                    case 10:
                        if (state.selectedUnit == 0) {
                            drawFrame(79, 126, 81, 67);
                            GraphicsUtil.drawImageClipped(bufferGraphics, wordThree, 96, 146, 72, 0, 48, 11);
                            GraphicsUtil.drawImageClipped(bufferGraphics, wordThree, 96, 162, 120, 0, 48, 11);
                            GraphicsUtil.drawRect(bufferGraphics, 94, 144 + state.turnIndex * 16, 51, 14, 0);
                        } else {
                            drawFrame(79, 144, 81, 31);
                            // Other seats show only the option chosen, at column 72 + turnIndex *
                            // 48.
                            GraphicsUtil.drawImageClipped(bufferGraphics, wordThree, 96, 154, 72 + state.turnIndex * 48, 0, 48, 11);
                        }
                        break;
                }
                return;
            case 2:
                // Mode 2 shows a result, by role: 2, 4 and 14 a row of removedCards; 3, for the
                // player only, every opponent's hand; 7 and 9 takenCards above removedCards; 11
                // the pool; 12 takenCards above the pool.
                switch (roleId) {
                    case 2:
                    case 4:
                    case 14: {
                        drawFrame(72, 123, 96, 74);
                        GraphicsUtil.drawImageClipped(bufferGraphics, nameImages, 85, 133, 0, (state.units[state.selectedUnit].kind - 1) * 11, 36, 11);
                        GraphicsUtil.drawImageClipped(bufferGraphics, wordThree, 125, 133, 192, 0, 24, 11);
                        // Cards here are 30 px apart and 28 px wide, so n cards span 30n - 2.
                        // Three cards span 88 px from x 76.
                        int rowWidth = state.removedCards.length * 30 - 2;
                        for (int i = 0; i < state.removedCards.length; i++) {
                            drawCard(state.removedCards[i], (240 - rowWidth >> 1) + i * 30, 151);
                        }
                        break;
                    }
                    case 3:
                        if (state.selectedUnit == 0) {
                            if (GameCanvas.deckCount == 1) {
                                drawFrame(3, 90, 234, 139);
                                GraphicsUtil.drawImageClipped(bufferGraphics, nameImages, 102, 99, 0, (state.units[1].kind - 1) * 11, 36, 11);
                                int rowWidth = state.units[1].count * 11 + 17;
                                for (int i = 0; i < state.units[1].count; i++) {
                                    drawCard(state.units[1].cards[i], (240 - rowWidth >> 1) + i * 11, 115);
                                }
                                GraphicsUtil.drawImageClipped(bufferGraphics, nameImages, 102, 165, 0, (state.units[2].kind - 1) * 11, 36, 11);
                                int rowWidth2 = state.units[2].count * 11 + 17;
                                for (int i = 0; i < state.units[2].count; i++) {
                                    drawCard(state.units[2].cards[i], (240 - rowWidth2 >> 1) + i * 11, 181);
                                }
                                break;
                            }
                            // With three opponents, each hand gets an 81 px band. Past 19 cards,
                            // the extra ones go on a centred row 18 px above, and the first 19 run
                            // from x 7 on the lower row.
                            drawFrame(3, 33, 234, 253);
                            GraphicsUtil.drawImageClipped(bufferGraphics, nameImages, 102, 42, 0, (state.units[1].kind - 1) * 11, 36, 11);
                            GraphicsUtil.drawImageClipped(bufferGraphics, nameImages, 102, 123, 0, (state.units[2].kind - 1) * 11, 36, 11);
                            GraphicsUtil.drawImageClipped(bufferGraphics, nameImages, 102, 204, 0, (state.units[3].kind - 1) * 11, 36, 11);
                            if (state.units[1].count > 19) {
                                int rowWidth = (state.units[1].count - 19) * 11 + 17;
                                for (int i = 19; i < state.units[1].count; i++) {
                                    drawCard(state.units[1].cards[i], (240 - rowWidth >> 1) + (i - 19) * 11, 58);
                                }
                                for (int i = 0; i < 19; i++) {
                                    drawCard(state.units[1].cards[i], 7 + i * 11, 76);
                                }
                            } else {
                                int rowWidth = state.units[1].count * 11 + 17;
                                for (int i = 0; i < state.units[1].count; i++) {
                                    drawCard(state.units[1].cards[i], (240 - rowWidth >> 1) + i * 11, 58);
                                }
                            }
                            if (state.units[2].count > 19) {
                                int rowWidth = (state.units[2].count - 19) * 11 + 17;
                                for (int i = 19; i < state.units[2].count; i++) {
                                    drawCard(state.units[2].cards[i], (240 - rowWidth >> 1) + (i - 19) * 11, 139);
                                }
                                for (int i = 0; i < 19; i++) {
                                    drawCard(state.units[2].cards[i], 7 + i * 11, 157);
                                }
                            } else {
                                int rowWidth = state.units[2].count * 11 + 17;
                                for (int i = 0; i < state.units[2].count; i++) {
                                    drawCard(state.units[2].cards[i], (240 - rowWidth >> 1) + i * 11, 139);
                                }
                            }
                            if (state.units[3].count > 19) {
                                int rowWidth = (state.units[3].count - 19) * 11 + 17;
                                for (int i = 19; i < state.units[3].count; i++) {
                                    drawCard(state.units[3].cards[i], (240 - rowWidth >> 1) + (i - 19) * 11, 220);
                                }
                                for (int i = 0; i < 19; i++) {
                                    drawCard(state.units[3].cards[i], 7 + i * 11, 238);
                                }
                            } else {
                                int rowWidth = state.units[3].count * 11 + 17;
                                for (int i = 0; i < state.units[3].count; i++) {
                                    drawCard(state.units[3].cards[i], (240 - rowWidth >> 1) + i * 11, 220);
                                }
                            }
                        }
                        break;
                    case 7:
                    case 9: {
                        drawFrame(72, 96, 96, 128);
                        GraphicsUtil.drawImageClipped(bufferGraphics, nameImages, 85, 101, 0, (state.units[state.selectedUnit].kind - 1) * 11, 36, 11);
                        GraphicsUtil.drawImageClipped(bufferGraphics, wordThree, 125, 101, 168, 0, 24, 11);
                        GraphicsUtil.drawImageClipped(bufferGraphics, nameImages, 85, 164, 0, (state.units[state.selectedUnit].kind - 1) * 11, 36, 11);
                        GraphicsUtil.drawImageClipped(bufferGraphics, wordThree, 125, 164, 192, 0, 24, 11);
                        // Taken and removed cards are paired by index, so removedCards must be at
                        // least as long as takenCards.
                        int rowWidth = state.takenCards.length * 30 - 2;
                        for (int i = 0; i < state.takenCards.length; i++) {
                            drawCard(state.takenCards[i], (240 - rowWidth >> 1) + i * 30, 116);
                            drawCard(state.removedCards[i], (240 - rowWidth >> 1) + i * 30, 179);
                        }
                        break;
                    }
                    case 11: {
                        drawFrame(60, 134, 120, 51);
                        // The pool row uses the 11 px hand spacing.
                        int rowWidth = state.pool.length * 11 + 17;
                        for (int i = 0; i < state.pool.length; i++) {
                            drawCard(state.pool[i], (240 - rowWidth >> 1) + i * 11, 140);
                        }
                        break;
                    }
                    case 12: {
                        if (GameCanvas.deckCount == 1) {
                            drawFrame(72, 96, 96, 128);
                            GraphicsUtil.drawImageClipped(bufferGraphics, nameImages, 85, 101, 0, (state.units[state.selectedUnit].kind - 1) * 11, 36, 11);
                            GraphicsUtil.drawImageClipped(bufferGraphics, wordThree, 125, 101, 168, 0, 24, 11);
                            GraphicsUtil.drawImageClipped(bufferGraphics, nameImages, 85, 164, 0, (state.units[state.selectedUnit].kind - 1) * 11, 36, 11);
                            GraphicsUtil.drawImageClipped(bufferGraphics, wordThree, 125, 164, 192, 0, 24, 11);
                            // The row count comes from pool but the upper row indexes
                            // takenCards, so takenCards must be at least as long.
                            int rowWidth = state.pool.length * 30 - 2;
                            for (int i = 0; i < state.pool.length; i++) {
                                drawCard(state.takenCards[i], (240 - rowWidth >> 1) + i * 30, 116);
                                drawCard(state.pool[i], (240 - rowWidth >> 1) + i * 30, 179);
                            }
                            break;
                        }
                        // With two decks, the rows use the 11 px hand spacing inside a wider
                        // frame.
                        drawFrame(60, 96, 120, 128);
                        GraphicsUtil.drawImageClipped(bufferGraphics, nameImages, 85, 101, 0, (state.units[state.selectedUnit].kind - 1) * 11, 36, 11);
                        GraphicsUtil.drawImageClipped(bufferGraphics, wordThree, 125, 101, 168, 0, 24, 11);
                        GraphicsUtil.drawImageClipped(bufferGraphics, nameImages, 85, 164, 0, (state.units[state.selectedUnit].kind - 1) * 11, 36, 11);
                        GraphicsUtil.drawImageClipped(bufferGraphics, wordThree, 125, 164, 192, 0, 24, 11);
                        int rowWidth = state.pool.length * 11 + 17;
                        for (int i = 0; i < state.pool.length; i++) {
                            drawCard(state.takenCards[i], (240 - rowWidth >> 1) + i * 11, 116);
                            drawCard(state.pool[i], (240 - rowWidth >> 1) + i * 11, 179);
                        }
                        break;
                    }
                }
                return;
            case 3:
                // Mode 3 for roles 13 and 15 shows nextTarget's name above the removedCards row.
                switch (roleId) {
                    case 13:
                    case 15: {
                        drawFrame(72, 123, 96, 74);
                        GraphicsUtil.drawImageClipped(bufferGraphics, nameImages, 85, 133, 0, (state.units[state.nextTarget].kind - 1) * 11, 36, 11);
                        GraphicsUtil.drawImageClipped(bufferGraphics, wordThree, 125, 133, 192, 0, 24, 11);
                        int rowWidth = state.removedCards.length * 30 - 2;
                        for (int i = 0; i < state.removedCards.length; i++) {
                            drawCard(state.removedCards[i], (240 - rowWidth >> 1) + i * 30, 149);
                        }
                        break;
                    }
                }
                break;
        }
    }

    /**
     * animTick 1 slides effectCard left from x 200 by effectOffset, which updateBattle raises 24
     * px per tick. animTick 2 holds it at (84, 124).
     */
    private void drawSkillEffect() {
        int left = 0;
        int top = 0;
        switch (state.animTick) {
            case 1:
                left = 200 - effectOffset;
                top = 108;
                break;
            case 2:
                left = 84;
                top = 124;
                break;
        }
        GraphicsUtil.drawImage2(bufferGraphics, effectCard, left, top);
    }

    /**
     * Draws the number effectX at seat index, near that seat's skill bar, rising 1 px every two
     * frames: at effectFrame 10 it is 5 px up. It is drawn with the sign flag set.
     */
    private void drawNumberEffect(byte index) {
        int left = 0;
        int top = 0;
        switch (index) {
            case 0:
                left = 107;
                top = 311;
                break;
            case 1:
                left = 228;
                top = 140;
                break;
            case 2:
                left = 12;
                top = 140;
                break;
            case 3:
                left = 120;
                top = 47;
                break;
        }
        GraphicsUtil.drawNumber(bufferGraphics, effectNumber, effectX, left, top - (effectFrame >> 1), 5, 7, 0, true, 1);
    }

    /**
     * Pause score board at (x, y): a left half and its transform-8192 copy 88 px to the right,
     * column titles, four ruled rows 19 px apart and three column lines, followed by the unit
     * rows.
     */
    private void drawScoreBoard(int x, int y) {
        GraphicsUtil.drawImage2(bufferGraphics, scoreBoard, x, y);
        GraphicsUtil.drawImageTransformed(bufferGraphics, scoreBoard, x + 88, y, 8192);
        GraphicsUtil.drawImage2(bufferGraphics, scoreText, x + 29, y + 27);
        for (int i = 0; i < 4; i++) {
            // Each rule is three lines, with the middle one in a second colour.
            GraphicsUtil.drawLine(bufferGraphics, x + 23, y + 40 + i * 19, x + 153, y + 40 + i * 19, 13140016);
            GraphicsUtil.drawLine(bufferGraphics, x + 23, y + 41 + i * 19, x + 153, y + 41 + i * 19, 14724415);
            GraphicsUtil.drawLine(bufferGraphics, x + 23, y + 42 + i * 19, x + 153, y + 42 + i * 19, 13140016);
        }
        GraphicsUtil.drawLine(bufferGraphics, x + 60, y + 25, x + 60, y + 115, 13140016);
        GraphicsUtil.drawLine(bufferGraphics, x + 86, y + 25, x + 86, y + 115, 13140016);
        GraphicsUtil.drawLine(bufferGraphics, x + 112, y + 25, x + 112, y + 115, 13140016);
        for (int i = 0; i < state.heroTotal; i++) {
            // Rows are 19 px apart: name, timesPlayed, hpCap and hp for each unit.
            GraphicsUtil.drawImageClipped(bufferGraphics, nameImages, x + 24, y + 46 + i * 19, 0, (state.units[i].kind - 1) * 11, 36, 11);
            GraphicsUtil.drawNumber(bufferGraphics, numberImage, state.units[i].timesPlayed, x + 73, y + 46 + i * 19, 8, 10, 0, false, 1);
            GraphicsUtil.drawNumber(bufferGraphics, numberImage, state.units[i].hpCap, x + 99, y + 46 + i * 19, 8, 10, 0, true, 1);
            // Negative health is drawn with drawNumber's ninth argument set; hpCap always
            // has it set.
            if (state.units[i].hp < 0) {
                GraphicsUtil.drawNumber(bufferGraphics, numberImage, state.units[i].hp, x + 133, y + 46 + i * 19, 8, 10, 0, true, 1);
            } else {
                GraphicsUtil.drawNumber(bufferGraphics, numberImage, state.units[i].hp, x + 133, y + 46 + i * 19, 8, 10, 0, false, 1);
            }
        }
    }

    /**
     * Draws cover role index 0 or 1 as a 60x43 body cell at frame + index * 3, giving three frames
     * per role, with a 31x36 head cell 16 px above. When flipped is set, the two indices swap,
     * both parts use transform 8192, and the head sits 1 px further left.
     */
    private void drawCoverRole(int index, int x, int y, int frame, boolean flipped) {
        if (flipped) {
            if (index == 0) index = 1;
            else if (index == 1) index = 0;
            GraphicsUtil.drawSpriteCellTransformed(bufferGraphics, cgRoleBody, x, y, 60, 43, frame + index * 3, 8192);
            GraphicsUtil.drawImageClippedTransformed(bufferGraphics, cgRoleHead, x + 14, y - 16, index * 31, 0, 31, 36, 8192);
            return;
        }
        GraphicsUtil.drawSpriteCell(bufferGraphics, cgRoleBody, x, y, 60, 43, frame + index * 3);
        GraphicsUtil.drawImageClipped(bufferGraphics, cgRoleHead, x + 15, y - 16, index * 31, 0, 31, 36);
    }

    /**
     * Draws a 48x60 head from a sheet of five (two for kinds 16-17). kind 0 draws nothing.
     * frame is the position within the group of five, so kind 13 is frame 2. With transform 8192
     * the column is counted from the far end: kind 12 (frame 1 of 5) reads column 3 at source x
     * 144, and kind 16 (frame 0 of 2) reads column 1.
     */
    private void drawHeadFrame(Image image, int x, int y, int roleId, boolean flipped) {
        if (roleId == 0) return;
        int frame;
        if (roleId < 6) frame = roleId - 1;
        else if (roleId < 11) frame = roleId - 6;
        else if (roleId < 16) frame = roleId - 11;
        else frame = roleId - 16;
        if (!flipped) {
            GraphicsUtil.drawImageClipped(bufferGraphics, image, x, y, frame * 48, 0, 48, 60);
            return;
        }
        int frameCount;
        if (roleId < 16) frameCount = 5;
        else frameCount = 2;
        GraphicsUtil.drawImageClippedTransformed(bufferGraphics, image, x, y, (frameCount - 1 - frame) * 48, 0, 48, 60, 8192);
    }

    /**
     * Screens by number: 0 sound prompt, 1 intro, 2 cover menu, 3 battle, 4 battle menu, 5
     * options, 6 select, 7 text pages, 8 credits text, 9 battle result, 10 loading. Each frame
     * starts from black, and an unknown number leaves it black.
     */
    private void drawCurrentScreen() {
        clearScreen();
        switch (GameCanvas.state) {
            case 0:
                drawSoundPrompt();
                break;
            case 1:
                drawIntroScene();
                break;
            case 2:
                drawCoverMenu();
                break;
            case 3:
                drawBattleScene();
                break;
            case 4:
                drawRoleSprites();
                break;
            case 5:
                drawMenuScreen();
                break;
            case 6:
                drawSelectStage();
                break;
            case 7:
                drawResultScreen();
                break;
            case 8:
                drawCredits();
                break;
            case 9:
                drawHelpText();
                break;
            case 10:
                drawLoadingScreen();
                break;
        }
    }

    /**
     * The buffer is copied to the screen before it is redrawn, so each paint shows the frame
     * composed during the previous paint. run queues this call and waits for it, so no tick
     * changes the screen's units or images while they are drawn.
     */
    public final void paint(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.drawImage(buffer, 0, 0, 0);
        drawCurrentScreen();
    }

    /**
     * A lock takes effect only in battle modes 3 and 5. A lock request in any other mode, or any
     * false, unlocks. While locked, only the sub-menu keys (when skillPromptOpen) and -6 are still
     * handled.
     */
    public final void setInputLocked(boolean shouldLock) {
        if (shouldLock && (state.lastState == 5 || state.lastState == 3)) {
            inputLocked = true;
            return;
        }
        inputLocked = false;
    }

    /**
     * Keys count only once the subStep 2 question is shown. -7 leaves sound off; -6, -5 and 53
     * turn it on and start music 1. Both answers then go to the intro.
     */
    private void handleCoverKeys() {
        if (state.subStep == 2) {
            switch (pressedKey) {
                case -7:
                    state.soundEnabled = false;
                    changeScreen((byte) 1);
                    break;
                case -6:
                case -5:
                case 53:
                    state.soundEnabled = true;
                    state.playMusic((byte) 1);
                    changeScreen((byte) 1);
                    break;
            }
        }
    }

    /**
     * The intro can be skipped only once introSeen is set; handleMenuKeys sets and saves it the
     * first time entry 0 is chosen.
     */
    private void handleSkipKey() {
        if (state.introSeen && (pressedKey == -5 || pressedKey == 53)) {
            changeScreen((byte) 2);
        }
    }

    /**
     * Cover menu with five entries in subStep. Confirm opens 0 the select screen (stopping music),
     * 1 options, 2 text pages, 3 credits, or 4 quits through _Project.instance.quit(). Right (-4,
     * 54) and left (-3, 52) move between entries.
     */
    private void handleMenuKeys() {
        switch (pressedKey) {
            case -6:
            case -5:
            case 53:
                switch (state.subStep) {
                    case 0:
                        // First start only: set introSeen and save it, so later intros can be
                        // skipped.
                        if (!state.introSeen) {
                            state.introSeen = true;
                            state.saveData((byte) 0);
                        }
                        changeScreen((byte) 6);
                        state.stopMusic();
                        break;
                    case 1:
                        changeScreen((byte) 5);
                        break;
                    case 2:
                        changeScreen((byte) 7);
                        break;
                    case 3:
                        changeScreen((byte) 8);
                        break;
                    case 4:
                        _Project.instance.quit();
                        break;
                }
                break;
            case -4:
            case 54:
                // The entries wrap: right from entry 4 goes to 0, and left from 0 goes to 4.
                if (state.subStep < 4) {
                    state.subStep++;
                } else {
                    state.subStep = 0;
                }
                break;
            case -3:
            case 52:
                if (state.subStep > 0) {
                    state.subStep--;
                } else {
                    state.subStep = 4;
                }
                break;
        }
    }

    /**
     * One key runs up to three blocks in order: the play keys unless input is locked or a sub-menu
     * is open, the sub-menu keys while skillPromptOpen, and -6, which opens the pause menu whatever
     * the lock or sub-menu state.
     */
    private void handleBattleKeys() {
        if (!inputLocked && !state.skillPromptOpen) {
            switch (pressedKey) {
                case -7:
                    // In mode 5, -7 toggles the score board, and panelTimer 15 skips the slide's
                    // delay. In mode 7 it leaves the round: to the result screen when checkEnd
                    // returns true, otherwise to phase 1, the dealing mode in updateBattle.
                    if (state.lastState == 5) {
                        if (!state.paused) {
                            state.showDialog();
                            panelTimer = 15;
                        } else {
                            state.hideDialog();
                        }
                    } else if (state.lastState == 7) {
                        if (state.checkEnd()) {
                            changeScreen((byte) 9);
                        } else {
                            state.changePhase((byte) 1);
                        }
                    }
                    break;
                case -5:
                case 53:
                    state.confirmAction();
                    break;
                case -4:
                case 54:
                    switch (state.lastState) {
                        case 3: {
                            // skip bids not higher than the current one
                            int tempItem = state.selectIndex + 1;
                            // Example powerLevel 1: from 0 the next stop is 2. From 3 nothing
                            // higher exists and the selection stays.
                            while (tempItem < 4) {
                                if (tempItem == 0 || tempItem > state.powerLevel) {
                                    state.selectIndex = tempItem;
                                    break;
                                }
                                tempItem++;
                            }
                            break;
                        }
                        case 5:
                            // Setting heldDirection lets a held key repeat in updateBattle; a key
                            // release clears it.
                            state.heldDirection = 4;
                            moveSelectionCursor();
                            break;
                    }
                    break;
                case -3:
                case 52:
                    switch (state.lastState) {
                        case 3: {
                            // The same rule leftward: from 2 with powerLevel 1 it skips 1 and
                            // lands on 0.
                            int tempItem = state.selectIndex - 1;
                            while (tempItem >= 0) {
                                if (tempItem == 0 || tempItem > state.powerLevel) {
                                    state.selectIndex = tempItem;
                                    break;
                                }
                                tempItem--;
                            }
                            break;
                        }
                        case 5:
                            state.heldDirection = 3;
                            moveSelectionCursor();
                            break;
                    }
                    break;
                case -2:
                case 56:
                    // -2 and KEY_NUM8 uncheck the selected card, -1 and KEY_NUM2 check it.
                    // selectFlags must be allocated in mode 5.
                    if (state.lastState == 5)
                        state.selectFlags[state.selectIndex] = false;
                    break;
                case -1:
                case 50:
                    if (state.lastState == 5)
                        state.selectFlags[state.selectIndex] = true;
                    break;
                // Digit shortcuts: 0 runs suggestCards, 1 runs checkTrigger(0), 7 clears the
                // selection and returns the cursor to card 0, and 9 runs toggleSortMode.
                case 48:
                    state.suggestCards();
                    break;
                case 49:
                    state.checkTrigger((byte) 0);
                    break;
                case 55:
                    state.applySelection(null);
                    state.selectIndex = 0;
                    break;
                case 57:
                    state.toggleSortMode();
                    break;
            }
        }
        // Sub-menu keys. -7 closes the menu, and confirm steps turnCount. For the player, in
        // mode 0 choice 0 goes on and choice 1 closes; later modes count up to moveKind.
        // Reaching moveRange applies the action in the same press, and reaching moveKind
        // closes the menu. For other seats the menu jumps straight to moveKind.
        if (state.skillPromptOpen) {
            switch (pressedKey) {
                case -7:
                    state.endTurn();
                    break;
                // Example with moveRange 2 and moveKind 3: confirm on choice 0 takes turnCount
                // from 0 to 1, the next press to 2, which applies the action, and the next to 3,
                // which ends the turn.
                case -5:
                case 53:
                    if (state.selectedUnit == 0) {
                        if (state.turnCount == 0) {
                            switch (state.turnIndex) {
                                case 0:
                                    state.turnCount++;
                                    break;
                                case 1:
                                    state.endTurn();
                                    break;
                            }
                        } else if (state.turnCount < state.moveKind) {
                            state.turnCount++;
                        }
                        if (state.turnCount == state.moveRange) {
                            state.applyAction((byte) 0);
                        } else if (state.turnCount == state.moveKind) {
                            state.endTurn();
                        }
                    } else if (state.turnCount < state.moveKind) {
                        state.turnCount = state.moveKind;
                        if (state.moveKind == state.moveRange) state.endTurn();
                    } else {
                        state.endTurn();
                    }
                    break;
                case -2:
                case 56:
                    if (state.selectedUnit == 0) {
                        if (state.turnCount == 0) {
                            // Mode 0 has two choices; later modes have moveRange2.
                            if (state.turnIndex < 1) state.turnIndex++;
                        } else if (state.turnIndex < state.moveRange2 - 1) {
                            state.turnIndex++;
                        }
                    }
                    break;
                case -1:
                case 50:
                    if (state.selectedUnit == 0 && state.turnIndex > 0) state.turnIndex--;
                    break;
            }
        }
        if (pressedKey == -6) changeScreen((byte) 4);
    }

    /**
     * Battle menu: -7 or entry 0 returns to battle, which reloads the map; entry 1 opens options,
     * 2 the text pages, and 3 abandons the battle. Up and down move over entries 0-3 without
     * wrapping.
     */
    private void handleTitleKeys() {
        switch (pressedKey) {
            case -7:
                changeScreen((byte) 3);
                break;
            case -6:
            case -5:
            case 53:
                switch (state.subStep) {
                    case 0:
                        changeScreen((byte) 3);
                        break;
                    case 1:
                        changeScreen((byte) 5);
                        break;
                    case 2:
                        changeScreen((byte) 7);
                        break;
                    case 3:
                        // Together with the map freed when this menu opened, resetGame releases
                        // the battle's card, head and role images. The cover music restarts only
                        // when sound is on.
                        resetGame();
                        changeScreen((byte) 2);
                        if (state.soundEnabled) state.playMusic((byte) 1);
                        break;
                }
                break;
            case -2:
            case 56:
                if (state.subStep < 3) {
                    state.subStep++;
                }
                break;
            case -1:
            case 50:
                if (state.subStep > 0) {
                    state.subStep--;
                }
                break;
        }
    }

    /**
     * Options: -7 returns to prevState, the screen options was opened from. Confirm toggles
     * soundEnabled, musicOn or detailMode for rows 0-2. Changing sound starts or stops music 1
     * only when prevState is the cover menu. Nothing is handled while GameCanvas.checkKey0() is
     * true.
     */
    private void handleOptionKeys() {
        if (GameCanvas.checkKey0()) return;
        switch (pressedKey) {
            case -7:
                changeScreen(GameCanvas.prevState);
                break;
            case -6:
            case -5:
            case 53:
                switch (state.subStep) {
                    case 0:
                        state.soundEnabled = !state.soundEnabled;
                        if (GameCanvas.prevState == 2) {
                            if (state.soundEnabled) state.playMusic((byte) 1);
                            else state.stopMusic();
                        }
                        break;
                    case 1:
                        state.musicOn = !state.musicOn;
                        break;
                    case 2:
                        detailMode = !detailMode;
                        break;
                }
                break;
            case -2:
            case 56:
                if (state.subStep < 2) {
                    state.subStep++;
                }
                break;
            case -1:
            case 50:
                if (state.subStep > 0) {
                    state.subStep--;
                }
                break;
        }
    }

    /**
     * Key handling for select screen 6, one block per state.level. Each block follows the subStep
     * layout that drawSelectStage draws for that level, and it swaps head sheets whenever a pick
     * moves to a role on another sheet.
     */
    private void handleMainMenuKeys() {
        switch (state.level) {
            case 1:
                // Level 1 rows: 0 deckCount, 1 musicMode, 2 start. Left and right cycle menuState
                // over 1-2 and menuSub over 1-3 and start the board animation. updateSettings
                // copies the value into GameCanvas at its step 2.
                if (!state.dialogOpen) {
                    switch (pressedKey) {
                        case -7:
                            // At row 0, -7 leaves for the cover menu; every back press also resets
                            // the bounce counter.
                            if (state.subStep > 0) state.subStep--;
                            else changeScreen((byte) 2);
                            state.stepCount = 0;
                            break;
                        case -6:
                        case -5:
                        case 53:
                            // On rows 0-1, confirm moves down a row. Row 2 starts: musicMode 1
                            // launches level 1 at once, while 2 and 3 open the save dialog, whose
                            // heads need sheet 3 in slot 0.
                            if (state.subStep < 2) {
                                state.subStep++;
                                break;
                            }
                            if (GameCanvas.musicMode == 1) {
                                state.startLevel((byte) 1);
                                break;
                            }
                            unloadHeadImage(0);
                            loadHeadImage((byte) 3, 0);
                            state.dialogOpen = true;
                            state.subStep = 0;
                            break;
                        case -4:
                        case 54:
                            if (state.subStep == 0) {
                                state.menuState++;
                                if (state.menuState == 3) state.menuState = 1;
                                settingsSelectA = true;
                            } else if (state.subStep == 1) {
                                state.menuSub++;
                                if (state.menuSub == 4) state.menuSub = 1;
                                settingsSelectB = true;
                            }
                            state.stepCount = 0;
                            break;
                        case -3:
                        case 52:
                            if (state.subStep == 0) {
                                state.menuState--;
                                if (state.menuState == 0) state.menuState = 2;
                                settingsSelectA = true;
                            } else if (state.subStep == 1) {
                                state.menuSub--;
                                if (state.menuSub == 0) state.menuSub = 3;
                                settingsSelectB = true;
                            }
                            state.stepCount = 0;
                            break;
                        // Up and down cancel any board animation and reset the bounce counter.
                        case -2:
                        case 56:
                            if (state.subStep < 2) state.subStep++;
                            settingsSelectA = false;
                            settingsSelectB = false;
                            state.stepCount = 0;
                            break;
                        case -1:
                        case 50:
                            if (state.subStep > 0) state.subStep--;
                            settingsSelectA = false;
                            settingsSelectB = false;
                            state.stepCount = 0;
                            break;
                    }
                    return;
                }
                // Save dialog: row 0 continues the saved slot for musicMode, and row 1 starts it
                // fresh with initLevelData. At row 0, -7 closes the dialog and puts sheet 1 back
                // in slot 0.
                switch (pressedKey) {
                    case -7:
                        if (state.subStep > 0) state.subStep--;
                        else {
                            unloadHeadImage(0);
                            loadHeadImage((byte) 1, 0);
                            state.dialogOpen = false;
                            state.subStep = 0;
                        }
                        state.stepCount = 0;
                        break;
                    case -6:
                    case -5:
                    case 53:
                        if (GameCanvas.musicMode == 2) {
                            if (state.subStep == 0) {
                                // Slot 2 data with a save: either enter directly (when
                                // stageInit), or reopen the map at subStep 3 on the saved pick.
                                // saveExists is cleared once used. Without a save, level data starts
                                // fresh.
                                state.loadData((byte) 2);
                                if (state.saveExists) {
                                    if (state.dataLoaded) {
                                        if (state.stageInit) {
                                            state.startLevel((byte) 2);
                                        } else {
                                            // keep the saved selection across the select-screen reset
                                            byte tmpCountry = state.country;
                                            byte tmpRole = state.startHero;
                                            byte tmpStage = state.selectedStage;
                                            state.openLevel((int) state.menuSub);
                                            state.country = tmpCountry;
                                            state.startHero = tmpRole;
                                            state.selectedStage = tmpStage;
                                            state.subStep = 3;
                                            // Slot 0 must hold the country's sheet, because the
                                            // map draws startHero from it.
                                            loadHeadImage(state.country, 0);
                                        }
                                        state.saveExists = false;
                                    } else {
                                        state.openLevel((int) state.menuSub);
                                    }
                                } else {
                                    state.initLevelData((byte) 2);
                                    state.openLevel((int) state.menuSub);
                                }
                            } else if (state.subStep == 1) {
                                state.initLevelData((byte) 2);
                                state.openLevel((int) state.menuSub);
                            }
                        } else if (GameCanvas.musicMode == 3) {
                            if (state.subStep == 0) {
                                state.loadData((byte) 3);
                                if (state.saveExists) {
                                    state.openLevel((int) state.menuSub);
                                    state.saveExists = false;
                                } else {
                                    state.initLevelData((byte) 3);
                                    state.openLevel((int) state.menuSub);
                                }
                            } else if (state.subStep == 1) {
                                state.initLevelData((byte) 3);
                                state.openLevel((int) state.menuSub);
                            }
                        }
                        break;
                    case -2:
                    case 56:
                        if (state.subStep < 1) state.subStep++;
                        break;
                    case -1:
                    case 50:
                        if (state.subStep > 0) state.subStep--;
                        break;
                }
                return;
            case 2:
                switch (pressedKey) {
                    // Back from steps 0-1, or from step 2 when dataLoaded, returns to level 1.
                    // Leaving step 2 otherwise frees the role sheet and resets country and role;
                    // leaving step 4 frees the foe sheet and resets the pick and the scrolling
                    // text. Any back press hides the lock notice.
                    case -7:
                        if (state.subStep > 1) {
                            if (state.dataLoaded && state.subStep <= 2) {
                                state.clearSkillInfo();
                                state.openLevel(1);
                            } else {
                                if (state.subStep == 2) {
                                    unloadHeadImage(0);
                                    state.country = 0;
                                    state.startHero = 1;
                                } else if (state.subStep == 4) {
                                    unloadHeadImage(1);
                                    state.pickedFoe = 0;
                                    textScroll = 0;
                                }
                                state.subStep--;
                            }
                            state.lockNoticeShown = false;
                            break;
                        }
                        state.clearSkillInfo();
                        state.openLevel(1);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        if (state.subStep < 4) {
                            // At step 0 with storyDone set, confirm returns to level 1 instead of
                            // moving on.
                            if (state.subStep == 0) {
                                if (!state.storyDone) state.subStep++;
                                else state.openLevel(1);
                            } else if (state.subStep == 1) {
                                // The role pick starts at the country's first role: 5k + 1 for
                                // country k below 3 (6 for country 1), or 16 for country 3. The
                                // head sheet loaded has the country's own index.
                                if (state.country != 3) state.startHero = (byte) (state.country * 5 + 1);
                                else state.startHero = 16;
                                unloadHeadImage(0);
                                loadHeadImage(state.country, 0);
                                state.subStep++;
                            } else if (state.subStep == 2) {
                                // A locked role shows the notice, and the next confirm only
                                // dismisses it. The stage cursor starts at stage 3 for country 0
                                // and at stage 0 otherwise.
                                if (state.lockNoticeShown) {
                                    state.lockNoticeShown = false;
                                } else {
                                    if (state.country != 0) state.selectedStage = 0;
                                    else state.selectedStage = 3;
                                    if (state.clearFlags[state.startHero - 1]) state.subStep++;
                                    else state.lockNoticeShown = true;
                                }
                            } else if (state.subStep == 3) {
                                // Entering step 4 loads the sheet tierOfLevel gives for the stage
                                // into slot 1, along with the picked foe's skill text.
                                textScroll = 0;
                                unloadHeadImage(1);
                                loadHeadImage(GameCanvas.tierOfLevel(state.selectedStage + 1), 1);
                                state.loadSkillInfo(state.stages[state.selectedStage].foes[state.pickedFoe] - 1);
                                state.subStep++;
                            }
                        } else if (!state.stages[state.selectedStage].done) {
                            state.clearSkillInfo();
                            unloadHeadImage(0);
                            unloadHeadImage(1);
                            state.startLevel((byte) 2);
                        }
                        break;
                    case -4:
                    case 54:
                        switch (state.subStep) {
                            case 1:
                                // Country wraps over 0-3. The role wraps within the country's
                                // group, 5k + 1 to 5k + 5, or 16-17 for country 3, so country 1
                                // cycles through 6-10.
                                if (state.country < 3) state.country++;
                                else state.country = 0;
                                break;
                            case 2:
                                if (state.country != 3) {
                                    if (state.startHero < state.country * 5 + 5) state.startHero++;
                                    else state.startHero = (byte) (state.country * 5 + 1);
                                } else {
                                    if (state.startHero < 17) state.startHero++;
                                    else state.startHero = 16;
                                }
                                break;
                            case 3:
                                state.nextStage();
                                break;
                            case 4:
                                // Variants wrap, and each change restarts the skill text with
                                // loadSkillInfo(variant - 1).
                                if (state.pickedFoe < state.stages[state.selectedStage].foes.length - 1) state.pickedFoe++;
                                else state.pickedFoe = 0;
                                textScroll = 0;
                                state.loadSkillInfo(state.stages[state.selectedStage].foes[state.pickedFoe] - 1);
                                break;
                        }
                        break;
                    case -3:
                    case 52:
                        switch (state.subStep) {
                            case 1:
                                if (state.country > 0) state.country--;
                                else state.country = 3;
                                break;
                            case 2:
                                if (state.country != 3) {
                                    if (state.startHero > state.country * 5 + 1) state.startHero--;
                                    else state.startHero = (byte) (state.country * 5 + 5);
                                } else {
                                    if (state.startHero > 16) state.startHero--;
                                    else state.startHero = 17;
                                }
                                break;
                            case 3:
                                state.prevStage();
                                break;
                            case 4:
                                if (state.pickedFoe > 0) state.pickedFoe--;
                                else state.pickedFoe = (byte) (state.stages[state.selectedStage].foes.length - 1);
                                textScroll = 0;
                                state.loadSkillInfo(state.stages[state.selectedStage].foes[state.pickedFoe] - 1);
                                break;
                        }
                        break;
                    case -2:
                    case 56:
                        // Up and down toggle skipDialog in the story step and move the stage
                        // cursor in step 3.
                        if (state.subStep == 0) skipDialog = false;
                        else if (state.subStep == 3) state.nextStage();
                        break;
                    case -1:
                    case 50:
                        if (state.subStep == 0) skipDialog = true;
                        else if (state.subStep == 3) state.prevStage();
                        break;
                }
                return;
            case 3:
                // Free setup: confirm moves from role to foe to map and starts level 3 from the
                // map row; -7 steps back, or returns to level 1 from the first row.
                switch (pressedKey) {
                    case -7:
                        if (state.subStep > 0) state.subStep--;
                        else state.openLevel(1);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        if (state.subStep == 0) state.subStep++;
                        else if (state.subStep == 1) {
                            if (state.startHero != state.pickedFoe) state.subStep++;
                        } else if (state.subStep == 2) {
                            state.startLevel((byte) 3);
                        }
                        break;
                    case -4:
                    case 54:
                        switch (state.subStep) {
                            case 0:
                                // Role picks wrap over 1-17. A sheet is reloaded only when the
                                // next role has a different tierOfCount, for example on a step
                                // that crosses a group boundary. Wrapping from 17 to 1 reloads
                                // sheet 0 unless the current tier is already 0.
                                if (state.startHero < 17) {
                                    if (GameCanvas.tierOfCount((int) state.startHero) != GameCanvas.tierOfCount(state.startHero + 1)) {
                                        unloadHeadImage(0);
                                        loadHeadImage(GameCanvas.tierOfCount(state.startHero + 1), 0);
                                    }
                                    state.startHero++;
                                } else {
                                    if (GameCanvas.tierOfCount((int) state.startHero) != 0) {
                                        unloadHeadImage(0);
                                        loadHeadImage((byte) 0, 0);
                                    }
                                    state.startHero = 1;
                                }
                                break;
                            case 1:
                                if (state.pickedFoe < 17) {
                                    if (GameCanvas.tierOfCount((int) state.pickedFoe) != GameCanvas.tierOfCount(state.pickedFoe + 1)) {
                                        unloadHeadImage(1);
                                        loadHeadImage(GameCanvas.tierOfCount(state.pickedFoe + 1), 1);
                                    }
                                    state.pickedFoe++;
                                } else {
                                    if (GameCanvas.tierOfCount((int) state.pickedFoe) != 0) {
                                        unloadHeadImage(1);
                                        loadHeadImage((byte) 0, 1);
                                    }
                                    state.pickedFoe = 1;
                                }
                                break;
                            case 2:
                                // pickedMap wraps over 1-4, matching the four preview columns.
                                if (state.pickedMap < 4) state.pickedMap++;
                                else state.pickedMap = 1;
                                break;
                        }
                        break;
                    case -3:
                    case 52:
                        switch (state.subStep) {
                            case 0:
                                if (state.startHero > 1) {
                                    if (GameCanvas.tierOfCount((int) state.startHero) != GameCanvas.tierOfCount(state.startHero - 1)) {
                                        unloadHeadImage(0);
                                        loadHeadImage(GameCanvas.tierOfCount(state.startHero - 1), 0);
                                    }
                                    state.startHero--;
                                } else {
                                    if (GameCanvas.tierOfCount((int) state.startHero) != 3) {
                                        unloadHeadImage(0);
                                        loadHeadImage((byte) 3, 0);
                                    }
                                    state.startHero = 17;
                                }
                                break;
                            case 1:
                                if (state.pickedFoe > 1) {
                                    if (GameCanvas.tierOfCount((int) state.pickedFoe) != GameCanvas.tierOfCount(state.pickedFoe - 1)) {
                                        unloadHeadImage(1);
                                        loadHeadImage(GameCanvas.tierOfCount(state.pickedFoe - 1), 1);
                                    }
                                    state.pickedFoe--;
                                } else {
                                    if (GameCanvas.tierOfCount((int) state.pickedFoe) != 3) {
                                        unloadHeadImage(1);
                                        loadHeadImage((byte) 3, 1);
                                    }
                                    state.pickedFoe = 17;
                                }
                                break;
                            case 2:
                                if (state.pickedMap > 1) state.pickedMap--;
                                else state.pickedMap = 4;
                                break;
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Text pages: left and right change page over 0-3 without wrapping and reset the scroll. Down
     * and up scroll by the window height minus one line, 258 - fontHeight, so one line stays in
     * view across the jump. With 20 lines and a 16 px font, the down limit is 94, so one press
     * moves to 242 and no further.
     */
    private void handleHelpKeys() {
        switch (pressedKey) {
            case -7:
                changeScreen(GameCanvas.prevState);
                break;
            case -4:
            case 54:
                if (state.subStep < 3) {
                    state.subStep++;
                    scrollY = 0;
                }
                break;
            case -3:
            case 52:
                if (state.subStep > 0) {
                    state.subStep--;
                    scrollY = 0;
                }
                break;
            case -2:
            case 56: {
                int lineCount = 0;
                switch (state.subStep) {
                    case 0:
                        lineCount = state.explainLines.length;
                        break;
                    case 1:
                        lineCount = state.saveLines.length;
                        break;
                    case 2:
                        lineCount = state.controlLines.length;
                        break;
                    case 3:
                        lineCount = state.skillLines.length;
                        break;
                }
                if (scrollY < (lineCount + 2) * GraphicsUtil.fontHeight - 258) {
                    scrollY += 258 - GraphicsUtil.fontHeight;
                }
                break;
            }
            case -1:
            case 50:
                // Up tests only scrollY > 0; since every step is the same size, it returns to 0 in
                // as many presses as went down.
                if (scrollY > 0) {
                    scrollY -= 258 - GraphicsUtil.fontHeight;
                }
                break;
        }
    }

    /**
     * Credits scroll by the same step as the text pages. The down limit counts no heading:
     * aboutLines.length * fontHeight - 258.
     */
    private void handleRecordKeys() {
        switch (pressedKey) {
            case -7:
                changeScreen(GameCanvas.prevState);
                break;
            case -2:
            case 56:
                if (scrollY < state.aboutLines.length * GraphicsUtil.fontHeight - 258) {
                    scrollY += 258 - GraphicsUtil.fontHeight;
                }
                break;
            case -1:
            case 50:
                if (scrollY > 0) {
                    scrollY -= 258 - GraphicsUtil.fontHeight;
                }
                break;
        }
    }

    /**
     * After a battle, confirm frees it with resetGame, enters screen 6 and then opens the level
     * matching musicMode. Nothing is handled while GameCanvas.checkKey0() is true.
     */
    private void handleResultKeys() {
        if (GameCanvas.checkKey0()) return;
        switch (pressedKey) {
            case -6:
            case -5:
            case 53:
                resetGame();
                changeScreen((byte) 6);
                switch (GameCanvas.musicMode) {
                    case 1:
                        state.openLevel(1);
                        break;
                    case 2:
                        // Before storyDone the map reopens on the stage just played (subStep 3),
                        // with the country's sheet in slot 0.
                        if (!state.storyDone) {
                            byte tmpCountry = state.country;
                            byte tmpRole = state.startHero;
                            byte tmpStage = state.selectedStage;
                            state.openLevel(2);
                            state.country = tmpCountry;
                            state.startHero = tmpRole;
                            state.selectedStage = tmpStage;
                            state.subStep = 3;
                            loadHeadImage(state.country, 0);
                        } else {
                            state.openLevel(2);
                        }
                        break;
                    case 3:
                        state.openLevel(3);
                        break;
                }
                break;
        }
    }

    /**
     * Runs at the start of each tick. The stored press goes to the current screen's handler and is
     * then cleared, so a held key acts once. A release in battle stops auto-repeat. Screen 10 has
     * no handler, so presses there are dropped. While GameCanvas.checkKey1() is true, nothing runs
     * and the stored keys wait.
     */
    private void handleKeyInput() {
        if (GameCanvas.checkKey1()) return;
        // A press and its release in the same tick are both seen: the press acts first, and then
        // the release stops any repeat it started.
        if (pressedKey != 0) {
            switch (GameCanvas.state) {
                case 0:
                    handleCoverKeys();
                    break;
                case 1:
                    handleSkipKey();
                    break;
                case 2:
                    handleMenuKeys();
                    break;
                case 3:
                    handleBattleKeys();
                    break;
                case 4:
                    handleTitleKeys();
                    break;
                case 5:
                    handleOptionKeys();
                    break;
                case 6:
                    handleMainMenuKeys();
                    break;
                case 7:
                    handleHelpKeys();
                    break;
                case 8:
                    handleRecordKeys();
                    break;
                case 9:
                    handleResultKeys();
                    break;
            }
            pressedKey = 0;
        }
        if (releasedKey != 0) {
            if (GameCanvas.state == 3 && state.heldDirection != 0) {
                state.heldDirection = 0;
                repeatCounter = 0;
            }
            releasedKey = 0;
        }
    }

    /**
     * Runs on the event thread; a second press before the next tick replaces the first.
     */
    public final void keyPressed(int keyCode) {
        pressedKey = keyCode;
    }

    public final void keyReleased(int keyCode) {
        releasedKey = keyCode;
    }

    /**
     * Moves the hand cursor in mode 5 by heldDirection, 3 for left and 4 for right, wrapping at
     * the ends: with 17 cards, right from 16 goes to 0 and left from 0 goes to 16. Called on the
     * first press and again by updateBattle's auto-repeat.
     */
    private void moveSelectionCursor() {
        if (state.lastState == 5) {
            switch (state.heldDirection) {
                case 3:
                    if (state.selectIndex > 0) state.selectIndex--;
                    else state.selectIndex = state.units[0].count - 1;
                    break;
                case 4:
                    if (state.selectIndex < state.units[0].count - 1) state.selectIndex++;
                    else state.selectIndex = 0;
                    break;
            }
        }
    }

    /**
     * Screen 0 timing: subStep 0 and 1 each last 26 ticks (stepCount 0-25), about 2.6 s at the 100
     * ms tick. subStep 2 then waits for a key.
     */
    private void advanceCoverState() {
        if (state.subStep < 2) {
            if (state.stepCount < 25) state.stepCount++;
            else {
                state.subStep++;
                state.stepCount = 0;
            }
        }
    }

    /**
     * Intro clock: stepCount rises by one per tick to 129, and the next tick moves to the cover
     * menu, about 13 s in all. scrollY drops 8 px per tick on ticks 16-55, 320 px in all. Nothing
     * runs while GameCanvas.checkKey0() is true.
     */
    private void scrollDialogText() {
        if (GameCanvas.checkKey0()) return;
        if (state.stepCount < 129) {
            if (state.stepCount > 15 && state.stepCount < 56) {
                scrollY -= 8;
            }
            state.stepCount++;
            return;
        }
        changeScreen((byte) 2);
    }

    /**
     * Menu board bounce: stepCount 0-4 set scrollY to 45, 0, -20, 0 and -10. When stepCount
     * reaches 12 it drops back to 6, so the count then cycles through 6-12 for the arrow pulse in
     * drawCoverMenu.
     */
    private void stepTitleAnimation() {
        if (state.stepCount < 12) {
            if (state.stepCount < 6) {
                if (state.stepCount == 0) scrollY = 45;
                else if (state.stepCount == 1) scrollY = 0;
                else if (state.stepCount == 2) scrollY = -20;
                else if (state.stepCount == 3) scrollY = 0;
                else if (state.stepCount == 4) scrollY = -10;
                else if (state.stepCount == 1) scrollY = 0;
            }
            state.stepCount++;
            return;
        }
        state.stepCount = 6;
    }

    /**
     * One battle tick: each opponent unit ticks and the current mode advances. Then come the
     * shared timers for speech text, number effect, score board slide and key repeat.
     */
    private void updateBattle() {
        for (int i = 1; i < state.heroTotal; i++) {
            state.units[i].tick();
        }
        switch (state.lastState) {
            case 1:
                // Deals one card per tick, rotating seats with ownerAfter. A seat stops counting
                // once dealtCount reaches its hand size. When nothing is pending, it moves to
                // phase 2.
                if (pendingDraws > 0) {
                    pendingDraws--;
                    // direction rotates before the count, so it names the seat that just received
                    // a card when drawDealStack draws.
                    direction = GameCanvas.ownerAfter(direction);
                    if (state.units[direction].dealtCount < state.units[direction].count) {
                        state.units[direction].dealtCount++;
                    }
                    break;
                }
                state.changePhase((byte) 2);
                break;
            case 2:
            // Modes 2, 4 and 6 give each unit one turn per tick while no sub-menu is open, then
            // advance to 3, 5 or 7 and reset actionCount.
            case 4:
            case 6:
                state.processTrigger();
                if (!state.skillPromptOpen) {
                    state.finishTurn();
                    if (state.actionCount < state.heroTotal - 1) {
                        state.skillCheckPending = true;
                        state.actionCount++;
                    } else {
                        if (state.lastState == 2) state.changePhase((byte) 3);
                        else if (state.lastState == 4) state.changePhase((byte) 5);
                        else if (state.lastState == 6) state.changePhase((byte) 7);
                        state.actionCount = 0;
                    }
                } else if (state.selectedUnit == 0 && textScroll < GraphicsUtil.font.stringWidth(state.skillInfo) - 65 + 5) {
                    textScroll += 2;
                }
                // In these modes effectOffset moves whether or not a sub-menu is open; in modes 3,
                // 5 and 7 it moves only when none is.
                if (state.animTick == 1) {
                    effectOffset += 24;
                }
                break;
            case 3:
            case 5:
            case 7:
                state.processTrigger();
                if (!state.skillPromptOpen) {
                    // In bidding, the player's first turn sets skillCheckPending once;
                    // firstBidChecked keeps it from repeating.
                    if (state.lastState == 3 && !state.firstBidChecked && state.activeHero == 0) {
                        state.skillCheckPending = true;
                        state.firstBidChecked = true;
                    }
                    // AI turns, wait and attack updates run only without a sub-menu. The hand
                    // cursor animates only on the player's turn while no attack is running.
                    state.runAiTurn();
                    state.updateWait();
                    state.updateAttack();
                    if (!state.attackFlag && state.activeHero == 0) {
                        if (cursorFrame < 3) cursorFrame++;
                        else cursorFrame = 0;
                    }
                    if (state.animTick == 1) effectOffset += 24;
                    break;
                }
                if (state.selectedUnit == 0 && textScroll < GraphicsUtil.font.stringWidth(state.skillInfo) - 65 + 5) {
                    textScroll += 2;
                }
                break;
        }
        // Speech text is hidden once textScroll has counted up to 10, and the counter then
        // restarts at 0.
        if (state.textShowing) {
            if (state.textScroll < 10) {
                state.textScroll++;
            } else {
                state.hideText();
                state.textScroll = 0;
            }
        }
        // The number effect advances effectFrame to 10 and then stops playing.
        if (effectPlaying) {
            if (effectFrame < 10) effectFrame++;
            else effectPlaying = false;
        }
        // While paused, panelTimer counts up to 15, then dialogX grows 16 px per tick and is
        // clamped at 208, which takes 13 ticks from 0.
        if (state.paused) {
            if (panelTimer < 15) panelTimer++;
            else if (dialogX < 208) dialogX += 16;
            else dialogX = 208;
        }
        if (state.heldDirection != 0) {
            // key held down: start repeating the cursor move after a short delay
            if (repeatCounter > 4) {
                moveSelectionCursor();
                return;
            }
            repeatCounter++;
        }
    }

    /**
     * Select screen tick. At level 1, a setting change runs stepCount from 0 to 3. The new value
     * reaches GameCanvas on the tick it becomes 2, while the boards are crossed, and the tick
     * after 3 clears both flags. Otherwise stepCount cycles 0-6 for the arrow bounce, and level 2
     * scrolls its story or skill text 2 px per tick.
     */
    private void updateSettings() {
        if (GameCanvas.checkKey0()) return;
        if (state.level == 1 && (settingsSelectA || settingsSelectB)) {
            if (state.stepCount < 3) {
                state.stepCount++;
                if (state.stepCount == 2) {
                    if (state.subStep == 0) {
                        GameCanvas.deckCount = state.menuState;
                        return;
                    }
                    if (state.subStep == 1) {
                        GameCanvas.musicMode = state.menuSub;
                        return;
                    }
                }
                return;
            }
            settingsSelectA = false;
            settingsSelectB = false;
        } else {
            if (state.level == 2) {
                if (state.subStep == 0) {
                    // The story stops once scrollY reaches the line count times (fontHeight + 2),
                    // the line spacing drawSelectStage uses, so the text has moved up by its full
                    // height.
                    if (!skipDialog && scrollY < state.storyLines.length * (GraphicsUtil.fontHeight + 2)) {
                        scrollY += 2;
                    }
                } else if (state.subStep == 4 && textScroll < GraphicsUtil.font.stringWidth(state.skillInfo) - 65 + 5) {
                    textScroll += 2;
                }
            }
            if (state.stepCount < 6) {
                state.stepCount++;
                return;
            }
        }
        state.stepCount = 0;
    }

    /**
     * Spreads loading over 20 ticks so the loading screen repaints between steps: card images at
     * 4, map at 8, lineup roles at 12, setupBattle at 16, and the battle screen at 20.
     */
    private void updateLoading() {
        if (state.stepCount < 20) {
            switch (state.stepCount) {
                case 4:
                    loadCardImages();
                    loadCardBackImages();
                    break;
                case 8:
                    loadMapImages(state.mapId);
                    break;
                case 12:
                    // Loads every lineup role. resetGame later frees them by each unit's kind.
                    for (int i = 0; i < state.heroOrder.length; i++) {
                        loadRoleImages(state.heroOrder[i]);
                    }
                    break;
                case 16:
                    state.setupBattle();
                    break;
            }
            state.stepCount++;
            return;
        }
        // The map and battle images are already loaded, so the move to screen 3 loads nothing
        // more.
        changeScreen((byte) 3);
    }

    /**
     * Per-tick update by screen. Screens 4, 5, 7, 8 and 9 have none and change only on key
     * presses.
     */
    private final void updateScreen() {
        switch (GameCanvas.state) {
            case 0:
                advanceCoverState();
                break;
            case 1:
                scrollDialogText();
                break;
            case 2:
                stepTitleAnimation();
                break;
            case 3:
                updateBattle();
                break;
            case 4:
                break;
            case 5:
                break;
            case 6:
                updateSettings();
                break;
            case 7:
                break;
            case 8:
                break;
            case 9:
                break;
            case 10:
                updateLoading();
                break;
        }
    }

    /**
     * Fixed 100 ms tick: input, update, then a repaint request, with the rest of the tick slept. A
     * tick longer than 100 ms starts the next one at once, so the game slows down rather than
     * skipping updates. The loop ends when _Project.running turns false.
     */
    public final void run() {
        while (_Project.running) {
            frameStart = GameCanvas.nowMillis();
            handleKeyInput();
            updateScreen();
            repaint(0, 0, 240, 320);
            serviceRepaints();
            // frameTime is taken after serviceRepaints returns, so drawing counts against the 100
            // ms budget.
            frameTime = GameCanvas.nowMillis() - frameStart;
            if (frameTime < 100L) {
                try {
                    Thread.sleep(100L - frameTime);
                } catch (Exception e) {
                }
            }
        }
    }
}
