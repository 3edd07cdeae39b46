/*
 * Checks scoring, match end, story stages, unlocks and saves on live GameCanvas objects.
 * RoundTest.round gives a one-deck round in which seat 0 is the lord with a bid of 3, and the
 * private shiftStats scores it for a chosen winner. Each save check writes with saveData from one
 * game and reads into a fresh one, so nothing passes through shared objects. GameCanvas.musicMode
 * is static and shared by every game, so each test sets the value its checks need.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Round end and score, the story's stages and unlocks, free-mode records and the saves. */
public class ProgressTest {

    /**
     * A round that seat `out` has just won by emptying its hand, scored as phase 7 does it; seat 0
     * is the lord and bid 3.
     */
    static GameCanvas roundWonBy(int out) throws Exception {
        GameCanvas game = RoundTest.round();
        Harness.call(game, "shiftStats", (byte) out);
        return game;
    }

    /** A new game with fresh progress for the slot, then the slot read back, as init() does it. */
    static GameCanvas reloaded(int slot) throws Exception {
        GameCanvas game = Harness.game();
        // initLevelData lays down the default progress first, so loadData only overlays what the
        // store holds for the slot.
        game.initLevelData((byte) slot);
        game.loadData((byte) slot);
        return game;
    }

    @Test
    public void theStakeMovesBetweenTheLordAndTheOthersAndAMatchEndsAtZero() throws Exception {
        GameCanvas.musicMode = 1;
        GameCanvas game = roundWonBy(0);
        // The stake is 3 from each of the two other seats. The lord goes from 100 to 106 hp with a
        // net of +6, and each of the others drops to 97 with -3.
        assertEquals(106, game.units[0].hp);
        assertEquals(6, game.units[0].hpCap);
        assertEquals(97, game.units[1].hp);
        assertEquals(-3, game.units[2].hpCap);
        assertFalse(game.checkEnd());
        // checkEnd reports an end only once some seat's hp is 0 or below. A foe at 0 sets endFlag
        // for a win, and seat 0 at -1 clears it for a loss.
        game.units[2].hp = 0;
        assertTrue(game.checkEnd());
        assertTrue("won", game.endFlag);
        game.units[0].hp = -1;
        assertTrue(game.checkEnd());
        assertFalse("lost", game.endFlag);

        // When seat 2 empties its hand, the stake runs the other way: the lord pays 6 and seat 1
        // gains 3.
        game = roundWonBy(2);
        assertEquals(94, game.units[0].hp);
        assertEquals(103, game.units[1].hp);
    }

    @Test
    public void winningTheLastStoryStageUnlocksAHeroAndResetsTheStages() throws Exception {
        GameCanvas.musicMode = 2;
        GameCanvas game = RoundTest.round();
        game.country = 0;
        game.selectedStage = 3;
        for (int i = 4; i < 9; i++) game.stages[i].done = true;
        // Seat 1 loses 3 in the scoring, so from 3 hp it reaches 0, which checkEnd takes as the
        // stage won.
        game.units[1].hp = 3;
        Harness.call(game, "shiftStats", (byte) 0);
        assertTrue("the stage's lord is down", game.checkEnd());
        assertTrue(game.stages[3].done);
        // settleRound unlocks a hero and sets its flag, with hero ids counted from 1 and flags
        // from 0. It also clears the stage marks, and the unlock must reach slot 0's store.
        Harness.call(game, "settleRound");
        assertTrue(game.storyDone);
        assertTrue(game.unlockedHero > 0);
        assertTrue(game.clearFlags[game.unlockedHero - 1]);
        assertFalse("stages start again", game.stages[4].done);

        GameCanvas later = reloaded(0);
        assertTrue(later.clearFlags[game.unlockedHero - 1]);
    }

    @Test
    public void theStageCursorSkipsThePlayersOwnCountry() throws Exception {
        GameCanvas game = Harness.game();
        game.initLevelData((byte) 2);
        game.country = 1;
        game.selectedStage = 2;
        game.nextStage();
        // For country 1, moving on from stage 2 lands on 6, so 3 to 5 are passed over. Stepping
        // back passes over them the same way.
        assertEquals(6, game.selectedStage);
        game.prevStage();
        assertEquals(2, game.selectedStage);
        game.selectedStage = 8;
        game.nextStage();
        assertEquals("no stage after the last", 8, game.selectedStage);
    }

    @Test
    public void freeModeKeepsEachHerosWinsLossesAndScoreAcrossSaves() throws Exception {
        GameCanvas game = Harness.game();
        game.initLevelData((byte) 3);
        game.freeWins[6] = 4;
        game.freeLosses[6] = 2;
        game.freeScores[0] = -5;
        game.freeScores[6] = 130;
        game.saveData((byte) 3);
        GameCanvas later = reloaded(3);
        assertTrue(later.saveExists);
        assertEquals(4, later.freeWins[6]);
        assertEquals(2, later.freeLosses[6]);
        assertEquals(130, later.freeScores[6]);
        assertEquals("a negative first score is no empty slot", -5, later.freeScores[0]);
    }

    @Test
    public void aStoryRoundIsSavedAndResumedAndAnEmptyStoreLeavesTheDefaults() throws Exception {
        try {
            RecordStore.deleteRecordStore("dataStandard");
        } catch (Exception e) {
            // not made yet
        }
        GameCanvas empty = Harness.game();
        empty.initLevelData((byte) 2);
        // saveExists is forced on, so the assertion proves that loadData clears it when the store
        // has no record.
        empty.saveExists = true;
        empty.loadData((byte) 2);
        assertFalse(empty.saveExists);

        GameCanvas game = RoundTest.round();
        game.stageInit = true;
        game.selectedStage = 5;
        game.stages[5].done = true;
        game.units[2].hp = 42;
        game.heroOrder[1] = 9;
        // round() made seat 0 the lord, and Harness.table put hero 3 in seat 2, so those are what
        // a correct save must bring back.
        game.saveData((byte) 2);
        GameCanvas later = reloaded(2);
        assertTrue(later.saveExists);
        assertTrue(later.stageInit);
        assertEquals(5, later.selectedStage);
        assertTrue(later.stages[5].done);
        assertEquals(3, later.units.length);
        assertEquals(42, later.units[2].hp);
        assertEquals(3, later.units[2].kind);
        assertEquals(9, later.heroOrder[1]);
        assertEquals(0, later.leaderHero);
    }
}
