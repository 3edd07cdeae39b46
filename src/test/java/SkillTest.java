/*
 * Fills the skill bar through Unit.addEffect and play, then fires skills. For seat 0 the bar opens
 * a prompt, which applyAction and endTurn work through. For a computer seat, processTrigger runs
 * the skill on that seat's turn. Each test starts from RoundTest.round or Harness.table, with
 * battleActive set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Hero skills: the skill bar, the player's skill prompt and a computer seat's skill. */
public class SkillTest {

    @Test
    public void strongPlaysFillTheBarTenPointsMakeAChargeAndThreeChargesFillIt() throws Exception {
        GameCanvas game = RoundTest.round();
        assertTrue(RoundTest.play(game, Harness.card(12, 0), Harness.card(12, 1), Harness.card(12, 2), Harness.card(12, 3)));
        Unit player = game.units[0];
        // The bar starts empty and the bomb adds 3.
        assertEquals("a bomb gives 3", 3, player.extra);
        assertEquals(3, game.manager.effectX);
        assertEquals(1, game.animTick);
        // 3 + 9 = 12, which makes one charge with 2 left over.
        player.addEffect(9);
        assertEquals(1, player.hitCount);
        assertEquals(2, player.extra);
        // 2 + 30 = 32 makes two more charges (22, then 12). The cap of 3 stops the loop, and the
        // bar is pinned at 10.
        player.addEffect(30);
        assertEquals("charges stop at 3", 3, player.hitCount);
        assertEquals("and the bar stays full", 10, player.extra);
        player.refill(player.maxHits);
        assertEquals(0, player.hitCount);
        assertEquals(0, player.extra);
    }

    @Test
    public void aFullBarOpensThePlayersSkillWhichSpendsTheChargesAndCloses() throws Exception {
        GameCanvas game = RoundTest.round();
        game.battleActive = true;
        Unit player = game.units[0];
        player.kind = 3;
        // With no charges, checkTrigger leaves the prompt closed. Thirty points make the 3 charges
        // it needs.
        game.checkTrigger((byte) 0);
        assertFalse("an empty bar opens nothing", game.skillPromptOpen);
        player.addEffect(30);
        game.checkTrigger((byte) 0);
        assertTrue(game.skillPromptOpen);
        assertEquals(game.manager.resources.readLine("info_skill.bmt", 2), game.skillInfo);
        game.applyAction((byte) 0);
        assertEquals(0, player.hitCount);
        assertEquals(1, game.turnCount);
        game.endTurn();
        assertFalse(game.skillPromptOpen);
        assertNull(game.skillInfo);
    }

    @Test
    public void aComputerSeatsSkillFiresOnItsTurnAndTakesACardFromTheLord() throws Exception {
        GameCanvas game = RoundTest.round();
        game.battleActive = true;
        Unit seat = game.units[1];
        seat.kind = 15;
        seat.addEffect(30);
        game.activeHero = 1;
        game.skillCheckPending = true;
        game.processTrigger();
        // Hero 15's skill takes one of the lord's 20 cards, leaving 19, and spends all three
        // charges.
        assertEquals(19, game.units[0].count);
        assertEquals(0, seat.hitCount);
        assertEquals(1, game.selectedUnit);
        for (int i = 0; i < game.units[0].count; i++) {
            // The taken card, kept in removedCards, must be gone from the lord's hand.
            assertTrue(game.units[0].cards[i] != game.removedCards[0]);
        }
    }

    @Test
    public void aComputerHero11SkillInTheBiddingIsClearedAtTheRoundsEnd() throws Exception {
        GameCanvas game = Harness.table(1);
        game.pool = RoundTest.ASIDE.clone();
        game.activeHero = 1;
        game.changePhase((byte) 2);
        game.changePhase((byte) 3);
        game.battleActive = true;
        Unit seat = game.units[1];
        seat.kind = 11;
        seat.addEffect(30);
        game.skillCheckPending = true;
        game.processTrigger();
        // During bidding, hero 11's skill only marks skillPending and spends the charges.
        assertTrue(game.skillPending);
        assertEquals(0, seat.hitCount);
        Harness.call(game, "pickAction", (byte) 1);
        // pickAction for seat 1 sees the set-aside cards, which include the 2 of spades and the
        // top cards.
        assertEquals("a set-aside card above 14 makes it bid 3", 3, seat.strength);
        // flushPendingSelect clears the pending skill.
        Harness.call(game, "flushPendingSelect");
        assertFalse(game.skillPending);
    }
}
