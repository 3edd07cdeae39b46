/*
 * Plays rounds through GameCanvas's public steps. Harness.table deals a fresh round, and round()
 * fixes the hands so that seat 0 is the lord holding PLAYER plus ASIDE. play() stands for the
 * player's turn: it selects cards and confirms, then reports whether they left the hand. The
 * private seatOnePlayedPairOfQueens sets the trick fields directly, so seat 0 has a set to answer.
 * Turns pass on after 12 calls to updateAttack or updateWait.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/** Dealing, bidding, tricks and the computer seats of one round. */
public class RoundTest {

    static byte c(int rank, int suit) {
        return Harness.card(rank, suit);
    }

    /** 3, pair 5, straight 6-10, triple J, bomb Q, pair K. */
    static final byte[] PLAYER = {c(3, 0), c(5, 0), c(5, 1), c(6, 0), c(7, 0), c(8, 0), c(9, 0), c(10, 0),
            c(11, 0), c(11, 1), c(11, 2), c(12, 0), c(12, 1), c(12, 2), c(12, 3), c(13, 0), c(13, 1)};
    /** Set aside: the 2 of spades and both top cards, which make a rocket. */
    static final byte[] ASIDE = {c(15, 0), 53, 54};

    /** Seat 0 is the lord holding PLAYER and ASIDE; the other cards go to seats 1 and 2. */
    static GameCanvas round() throws Exception {
        List<Byte> rest = new ArrayList<Byte>();
        for (int n = 1; n <= 54; n++) {
            rest.add((byte) n);
        }
        // Byte.valueOf makes remove drop the element that equals the card. A plain byte argument
        // would call remove(int) and drop by index instead.
        for (byte b : PLAYER) rest.remove(Byte.valueOf(b));
        for (byte b : ASIDE) rest.remove(Byte.valueOf(b));
        byte[] right = new byte[17];
        byte[] left = new byte[17];
        // After PLAYER and ASIDE are taken out, 54 - 20 = 34 cards remain, split 17 and 17 in deck
        // order.
        for (int i = 0; i < 17; i++) {
            right[i] = rest.get(i);
            left[i] = rest.get(17 + i);
        }
        // setCards keeps the array it is given rather than copying it, so clones keep the shared
        // constants apart from the game.
        return Harness.lordRound(PLAYER.clone(), right, left, ASIDE.clone());
    }

    /** Seat 0 selects the cards and confirms; true when they left its hand. */
    static boolean play(GameCanvas game, byte... cards) {
        int before = game.units[0].count;
        game.applySelection(cards);
        game.confirmAction();
        // Exactly the chosen cards must leave the hand. A refused set leaves the count unchanged.
        return game.units[0].count == before - cards.length;
    }

    /** The trick as GameCanvas keeps it after seat 1 played a pair of queens. */
    static void seatOnePlayedPairOfQueens(GameCanvas game) {
        game.currentOwner = 1;
        game.lastMove = new byte[] {c(12, 0), c(12, 1)};
        game.lastKind = 2;
        // lastKind 2 is the kind a pair has, and lastWeight is the pair's rank.
        game.lastWeight = 12;
    }

    private static void assertDeal(int deckCount, int hand, int aside) throws Exception {
        GameCanvas game = Harness.table(deckCount);
        Set<Byte> seen = new HashSet<Byte>();
        for (Unit u : game.units) {
            assertEquals(hand, u.count);
            assertEquals(hand, u.cards.length);
            for (int i = 0; i < u.count; i++) seen.add(u.cards[i]);
        }
        assertEquals(aside, game.pool.length);
        for (byte b : game.pool) seen.add(b);
        // Collecting every hand and the pool into a set catches a card dealt twice. One deck gives
        // 3 × 17 + 3 = 54 distinct numbers.
        assertEquals("every card once", game.units.length * hand + aside, seen.size());
    }

    @Test
    public void dealsSeventeenEachAndThreeAsideWithOneDeckAndTwentyFiveEachAndEightWithTwo() throws Exception {
        assertDeal(1, 17, 3);
        assertDeal(2, 25, 8);
    }

    @Test
    public void theLordTakesTheSetAsideCardsAndLeads() throws Exception {
        GameCanvas game = round();
        assertEquals(0, game.leaderHero);
        assertEquals(0, game.activeHero);
        assertEquals(3, game.powerLevel);
        assertEquals(20, game.units[0].count);
        assertEquals(5, game.lastState);
        Set<Byte> hand = new HashSet<Byte>();
        for (byte b : game.units[0].cards) hand.add(b);
        for (byte b : ASIDE) assertTrue(hand.contains(b));
        assertArrayEquals(new byte[] {1, 2}, game.units[0].friends);
        assertArrayEquals(new byte[] {0}, game.units[1].friends);
        assertArrayEquals(new byte[] {1, 2}, game.units[2].foes);
        assertNull(game.units[0].foes);
    }

    @Test
    public void computerSeatsBidHigherOrPassAndThePlayersThreeEndsTheBidding() throws Exception {
        GameCanvas game = Harness.table(1);
        game.activeHero = 1;
        game.changePhase((byte) 2);
        game.changePhase((byte) 3);
        int last = 0;
        // Bidding lasts while lastState is 3. Each computer bid must be 0, a pass, or above the
        // highest so far, and powerLevel follows that highest bid.
        for (int seat = 1; seat <= 2 && game.lastState == 3; seat++) {
            assertEquals(seat, game.activeHero);
            game.runAiTurn();
            int bid = game.units[seat].strength;
            assertTrue("bid " + bid + " after " + last, bid == 0 || bid > last);
            if (bid > 0) last = bid;
            assertEquals(last, game.powerLevel);
            for (int t = 0; t < 12; t++) game.updateWait();
        }
        // If the computers have not ended the bidding, the turn is seat 0's, and a bid of 3 ends
        // it.
        if (game.lastState == 3) {
            assertEquals(0, game.activeHero);
            game.selectIndex = 3;
            game.confirmAction();
        }
        assertEquals(4, game.lastState);
        assertEquals(3, game.units[game.leaderHero].strength);
        // The lord ends with its 17 cards plus the 3 set aside.
        assertEquals(20, game.units[game.leaderHero].count);
    }

    @Test
    public void legalSetsArePlayedAndIllegalOrWeakOnesRefused() throws Exception {
        GameCanvas game = round();
        // A refused set leaves no trick behind.
        assertFalse("3 and 5 are no set", play(game, c(3, 0), c(5, 0)));
        assertNull(game.lastMove);
        assertTrue(play(game, c(6, 0), c(7, 0), c(8, 0), c(9, 0), c(10, 0)));
        assertEquals(6, game.lastKind);
        assertEquals(0, game.currentOwner);
        assertTrue(game.attackFlag);

        game = round();
        seatOnePlayedPairOfQueens(game);
        // Against the queens' pair, a lower pair and a set of another kind are both refused. The
        // pair of kings, weight 13, is accepted.
        assertFalse("pair of 5 is lower", play(game, c(5, 0), c(5, 1)));
        assertFalse("a single is another type", play(game, c(13, 0)));
        assertTrue(play(game, c(13, 0), c(13, 1)));
        assertEquals(13, game.lastWeight);
    }

    @Test
    public void bombsAndRocketsBeatOtherSetsAndRaiseTheStake() throws Exception {
        GameCanvas game = round();
        seatOnePlayedPairOfQueens(game);
        game.lastMove = new byte[] {c(14, 0), c(14, 1)};
        game.lastWeight = 14;
        // A bomb beats the aces' pair despite its lower rank. It doubles comboMult to 2 and counts
        // in seat 0's timesPlayed.
        assertTrue(play(game, c(12, 0), c(12, 1), c(12, 2), c(12, 3)));
        assertEquals(13, game.lastKind);
        assertEquals(2, game.comboMult);
        assertEquals(1, game.units[0].timesPlayed);
        // Handing the trick to seat 1 makes the rocket an answer rather than a new lead. The
        // rocket doubles comboMult again, to 4.
        game.currentOwner = 1;
        assertTrue(play(game, (byte) 53, (byte) 54));
        assertEquals(14, game.lastKind);
        assertEquals(4, game.comboMult);
    }

    @Test
    public void aPassIsRecordedOnlyWhileAnotherSeatOwnsTheTrick() throws Exception {
        GameCanvas game = round();
        // Confirming with nothing selected while seat 0 leads does nothing.
        game.confirmAction();
        assertFalse("the lead cannot pass", game.attackFlag);
        seatOnePlayedPairOfQueens(game);
        // Against seat 1's trick, an empty confirm is a pass: pendingOwner marks seat 0, and seat
        // 0's lastKind takes the trick's kind.
        game.confirmAction();
        assertEquals(0, game.pendingOwner);
        assertEquals(2, game.units[0].lastKind);
        assertTrue(game.attackFlag);
        for (int t = 0; t < 12; t++) game.updateAttack();
        assertEquals("the turn passed on", 1, game.activeHero);
    }

    @Test
    public void theTrickReturnsToItsOwnerWhenEveryoneElsePassed() throws Exception {
        GameCanvas game = round();
        assertTrue(play(game, c(3, 0)));
        // Seat 0 leads the single 3 and seat 2 is made the seat finishing a turn. The next seat is
        // therefore the trick's owner again, and the trick is cleared for a new lead.
        game.activeHero = 2;
        game.finishTurn();
        assertEquals(0, game.activeHero);
        assertNull(game.lastMove);
        assertEquals(-1, game.currentOwner);
        assertEquals(0, game.lastKind);
    }

    @Test
    public void aComputerSeatLeadsAndThenAnswersWithAHigherSetOrAPass() throws Exception {
        GameCanvas game = round();
        game.activeHero = 1;
        // skillCheckPending is cleared, so the turn is spent on cards and not on a skill check.
        game.skillCheckPending = false;
        game.redrawFlag = true;
        game.runAiTurn();
        assertEquals("leading is forced", 1, game.currentOwner);
        assertTrue(game.units[1].count < 17);

        game = round();
        assertTrue(play(game, c(3, 0)));
        for (int t = 0; t < 12; t++) game.updateAttack();
        assertEquals(1, game.activeHero);
        game.runAiTurn();
        if (game.currentOwner == 1) {
            // Seat 1 may answer the single 3 either with a higher single or with a bomb or rocket
            // (kind 13 or more), and its hand shrinks by the cards played. Otherwise it passes and
            // keeps all 17 cards.
            assertTrue(game.lastKind == 1 && game.lastWeight > 3 || game.lastKind >= 13);
            assertEquals(17 - game.lastMove.length, game.units[1].count);
        } else {
            assertEquals(1, game.pendingOwner);
            assertEquals(17, game.units[1].count);
        }
    }

    @Test
    public void theHintOffersAPlayThatBeatsTheTrickAndSortingKeepsTheSelection() throws Exception {
        GameCanvas game = round();
        seatOnePlayedPairOfQueens(game);
        game.suggestCards();
        // The hint fills the selection, so confirming it must win the trick against the queens'
        // pair.
        game.confirmAction();
        assertEquals("the hint was playable", 0, game.currentOwner);

        game = round();
        game.applySelection(new byte[] {c(3, 0)});
        // Sorting twice reorders the hand. Each selection flag must stay with its card, wherever
        // the card moves.
        game.toggleSortMode();
        game.toggleSortMode();
        for (int i = 0; i < game.units[0].count; i++) {
            assertEquals(game.units[0].cards[i] == c(3, 0), game.selectFlags[i]);
        }
    }
}
