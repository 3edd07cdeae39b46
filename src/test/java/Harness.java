import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Boots MicroEmulator headless once (a current MIDlet, a 240x320 device, memory RMS) and hands out
 * games in the state the splash leaves: debugLevel 1, a fresh GameCanvas with its GameScreen.
 */
public final class Harness {

    /** The current MIDlet of the test runs; it does nothing itself. */
    public static final class Host extends MIDlet {
        public Host() {
            host = this;
        }

        protected void startApp() {
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
        }
    }

    private static boolean booted;
    private static MIDlet host;

    public static synchronized GameCanvas game() throws Exception {
        if (!booted) {
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320",
                    Host.class.getName()});
            Field level = GameCanvas.class.getDeclaredField("debugLevel");
            level.setAccessible(true);
            level.setInt(null, 1);
            booted = true;
        }
        GameCanvas game = new GameCanvas();
        game.manager = new GameScreen();
        game.manager.start2(game, Display.getDisplay(host));
        return game;
    }

    /**
     * A game with its seats made for one deck (deckCount 1) or two (deckCount 2), heroes 1, 2, ... in
     * the seats with their lines from info_dialog.bmt as setupBattle gives them, and a deal done as
     * changePhase(1) does it.
     */
    public static GameCanvas table(int deckCount) throws Exception {
        GameCanvas game = game();
        call(game, "allocUnits", (byte) deckCount);
        game.initLevelData((byte) 0);
        game.initLevelData((byte) 2);
        game.initLevelData((byte) 3);
        String text = game.manager.resources.readText("info_dialog.bmt");
        for (byte i = 0; i < game.heroTotal; i++) {
            game.units[i].kind = (byte) (i + 1);
            game.units[i].hp = 100;
            game.units[i].refresh();
            for (byte j = 1; j <= 6; j++) {
                game.units[i].setLine(GraphicsUtil.between(text, "[" + (i + 1) + "-" + j + "]", "\n", 1), j);
            }
        }
        game.leaderHero = -1;
        call(game, "resetRound");
        call(game, "shuffleDeck");
        return game;
    }

    /** One-deck card number of a rank (3-15) and suit (0-3); 53 and 54 are the two top cards. */
    public static byte card(int rank, int suit) {
        return (byte) ((rank - 3) * 4 + suit + 1);
    }

    /**
     * A one-deck round in play (phase 5) with the given hands for seats 0-2 and set-aside cards;
     * seat 0 bid 3 and leads as the lord.
     */
    public static GameCanvas lordRound(byte[] player, byte[] right, byte[] left, byte[] aside) throws Exception {
        GameCanvas game = table(1);
        game.units[0].setCards(player);
        game.units[1].setCards(right);
        game.units[2].setCards(left);
        game.pool = aside;
        game.activeHero = 0;
        game.changePhase((byte) 2);
        game.changePhase((byte) 3);
        game.selectIndex = 3;
        game.confirmAction();
        game.changePhase((byte) 5);
        return game;
    }

    /** Runs a private GameCanvas step that only a check-blocked screen would run. */
    public static Object call(GameCanvas game, String name, Object... args) throws Exception {
        for (Method m : GameCanvas.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(game, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
