import javax.microedition.lcdui.Image;

/**
 * One seat at the table: its hand, the evaluation GameCanvas keeps of it, its score, its skill bar
 * and, for the computer seats, the hero's face animation. Seat 0 is the player and never animates.
 */
public final class Unit extends Animation {

    /** Hand as card numbers; only the first count entries are cards, and cards.length == count. */
    public byte[] cards;
    public int count;
    /** Cards the deal animation has shown so far; it restarts at 0 on every deal. */
    public int dealtCount;
    /** Hero id 1-17. */
    public byte kind;
    public int hp;
    /** Net score this seat won or lost in the match. */
    public int hpCap;
    /** This seat's bid, 0-3. */
    public byte strength;
    /** Bombs and rockets this seat played. */
    public int timesPlayed;
    /** Skill bar: 10 points of extra make one charge in hitCount, at most 3; a skill spends maxHits. */
    public byte extra;
    public int hitCount;
    public int maxHits = 3;
    /** Cards held per rank, indexed by rank minus 3. */
    public byte[] rankCount = new byte[15];
    public byte[][] runs = new byte[3][12];
    public byte[][] groups = new byte[4][];
    public byte[][] extraRuns = new byte[2][];
    public byte[] groupBonus = new byte[3];
    public int rating;
    public byte power;
    public boolean rocket;
    public byte topRank;
    public byte lowRank;
    public byte topKind;
    public byte lowKind;
    public int singles;
    public int pairs;
    public boolean urgent;
    public byte[] friends;
    public byte[] foes;
    public boolean marked;
    public int markTimer;
    public byte lastKind;
    public byte lastWeight;
    /** Speech lines 1-6, see setLine. */
    public String[] lines = new String[6];
    /** Top-left of the hero's body image. */
    public int drawX;
    public int drawY;
    private byte action;
    private int actionStep;

    public final void loadAnim(Image face, String name) {
        loadAnimation(face, name);
    }

    public final void setKind(byte kind) {
        this.kind = kind;
    }

    /**
     * Action 1 is idle, 3 pleased, 4 dismayed, 5 win and 6 lose. Every hero's .ani holds two frames
     * per action, action a at frames 2a - 2 and 2a - 1; idle loops, the others play four times over
     * and then return to idle in tick.
     */
    public final void setAction(byte action) {
        this.action = action;
        actionStep = 0;
        byte[] frames = new byte[action == 1 ? 2 : 8];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = (byte) (2 * action - 2 + i % 2);
        }
        setFrames(frames);
    }

    public final void tick() {
        nextFrame();
        if (action != 1 && ++actionStep > getLastFrame()) {
            setAction((byte) 1);
        }
    }

    /** Per-match setup: an empty skill bar. */
    public final void refresh() {
        hitCount = 0;
        extra = 0;
    }

    /** The face animation's origin. */
    public final void setOffset(int x, int y) {
        setOrigin(x, y);
    }

    public final void setFrameRange(int x, int y) {
        drawX = x;
        drawY = y;
    }

    public final void setLine(String text, byte index) {
        lines[index - 1] = text;
    }

    public final void setCards(byte[] hand) {
        cards = hand;
        count = hand.length;
        dealtCount = 0;
    }

    /** Removes each listed card found in the hand, keeping the order of the rest. */
    public final void removeCards(byte[] removed) {
        for (int i = 0; i < removed.length; i++) {
            for (int j = 0; j < count; j++) {
                if (cards[j] == removed[i]) {
                    byte[] rest = new byte[count - 1];
                    System.arraycopy(cards, 0, rest, 0, j);
                    System.arraycopy(cards, j + 1, rest, j, count - 1 - j);
                    cards = rest;
                    count--;
                    break;
                }
            }
        }
    }

    /** Spends charges after a skill; the bar, held full while charges were capped, starts again. */
    public final void refill(int cost) {
        hitCount -= cost;
        extra = 0;
    }

    public final void addEffect(int points) {
        extra += points;
        while (extra >= 10 && hitCount < 3) {
            extra -= 10;
            hitCount++;
        }
        if (hitCount >= 3) {
            extra = 10;
        }
    }
}
