/*
 * Plays whole battles through the headless phone by key presses and checks what they leave in the
 * game's tables. setTroops writes a general's three troop counts straight into his row. attack
 * walks the command menu to a target and a set of generals. fight confirms the general under the
 * cursor and waits for the battle menu. Each test starts a war, then pins game.random to one value
 * so every draw, and with it every battle result, repeats from run to run. attack must be called
 * from the strategy map with the cursor on the attacking city, and fight only once a general is
 * being chosen.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class BattleTest extends HeadlessPhone {

    /**
     * Each count is cast to a byte and stored in columns 8, 9 and 10 of the general's row, the
     * columns troopStrength is later checked against.
     */
    static void setTroops(int general, int infantry, int cavalry, int archers) {
        game.units[general][8] = (byte) infantry;
        game.units[general][9] = (byte) cavalry;
        game.units[general][10] = (byte) archers;
    }

    // 出征 from the city under the cursor: the arrow to the target, then the generals at these places in the list
    static void attack(int arrow, int... listPlaces) {
        // One DOWN in each menu picks the second order of the second row, which leads to the
        // choice of target.
        command(1, 1);
        await("the choice of target", () -> game.subMode == 11);
        press(arrow, FIRE);
        await("the general list", () -> game.subState == 6);
        // place carries over from one entry to the next, so listPlaces must rise: (1, 2) presses
        // DOWN, FIRE, DOWN, FIRE.
        int place = 0;
        for (int next : listPlaces) {
            for (; place < next; place++) {
                press(DOWN);
            }
            press(FIRE);
        }
        // LEFT_SOFT confirms the chosen generals, and the battle screen (screenState 3) must then
        // be asking for a general.
        press(LEFT_SOFT);
        await("the choice of general", () -> game.screenState == 3 && game.subState == 2);
    }

    static void fight() {
        press(FIRE);
        await("the battle menu", () -> game.subState == 3 && game.battlePhase == 0);
    }

    @Test
    public void battleTakesTheCityGeneralAfterGeneral() {
        newWar(4);
        game.random = fixedRandom(500);
        int xiahouDun = general("夏侯惇");
        int chengPu = general("程普");
        // 夏侯渊 gets no troops, while 程普 and 韩当 get small squads, so the defence falls in two
        // rounds.
        setTroops(general("夏侯渊"), 0, 0, 0);
        setTroops(chengPu, 3, 2, 0);
        setTroops(general("韩当"), 1, 0, 0);
        attack(RIGHT, 1, 2);
        assertEquals(19, game.selectedCity);
        press(DOWN, FIRE);
        assertEquals(2, game.subState);
        press(UP);
        fight();
        // The fifth battle-menu entry lowers column 2 of 夏侯惇 from 90 by 120 - 88 = 32, to 58.
        press(DOWN, DOWN, DOWN, DOWN, FIRE);
        assertEquals(90 - (120 - 88), game.units[xiahouDun][2]);
        // Once the skill has played, 程普 is down from 3 and 2 to 1 and 0, while 夏侯惇 keeps 700.
        await("the skill", () -> game.attackAnimTimer == -2);
        assertEquals(1, game.units[chengPu][8]);
        assertEquals(0, game.units[chengPu][9]);
        assertEquals(700, game.troopStrength(xiahouDun));
        press(FIRE);
        await("the battle menu", () -> game.battlePhase == 0);
        press(DOWN, FIRE);
        await("the next general", () -> game.subState == 2 && game.battleIndex == 1);
        assertEquals(0, game.troopStrength(chengPu));
        fight();
        press(DOWN, DOWN, DOWN, DOWN, FIRE);
        // The city's column 4 now holds 4, the same number newWar was given, and 夏侯惇's column 13
        // holds 19, the taken city.
        expectMessage("成功占领扬州");
        assertEquals(4, game.cityStats[19][4]);
        assertEquals(19, game.units[xiahouDun][13]);
        assertEquals(-1, game.units[chengPu][14]);
        assertEquals(2, game.screenState);
    }

    @Test
    public void attackerRetreatsWhenHisSquadsAreGone() {
        newWar(1);
        game.random = fixedRandom(500);
        int liuBei = general("刘备");
        setTroops(liuBei, 1, 0, 0);
        attack(RIGHT, 0);
        fight();
        press(DOWN, DOWN, DOWN, DOWN, FIRE);
        // The same fifth entry is refused here, and column 2 stays at 40.
        expectMessage("魔法值不足");
        assertEquals(40, game.units[liuBei][2]);
        assertEquals(0, game.battlePhase);
        // Three UPs from the fifth entry pick the second, whose round ends the attack as 刘备's
        // single squad is lost.
        press(UP, UP, UP, FIRE);
        expectMessage("兵力不足，我方从幽州撤退");
        assertEquals(0, game.troopStrength(liuBei));
        // 刘备 is back in city 2, and city 3 keeps its owner 3.
        assertEquals(2, game.units[liuBei][13]);
        assertEquals(3, game.cityStats[3][4]);
    }

    @Test
    public void defenceHoldsTheCity() {
        computerAttack();
        game.random = fixedRandom(500);
        // The attacker leaves his last general at home: 颜良 alone comes
        game.units[general("袁绍")][14] = -1;
        game.units[general("文丑")][14] = -1;
        int yanLiang = general("颜良");
        setTroops(yanLiang, 1, 0, 0);
        press(DOWN, FIRE, LEFT_SOFT);
        await("the choice of general", () -> game.screenState == 3 && game.subState == 2);
        fight();
        press(DOWN, FIRE);
        // turnCount is 3 before computerAttack ends the month, so 4 shows that exactly one new
        // month has begun.
        expectMessage("新的回合开始了");
        assertEquals(0, game.troopStrength(yanLiang));
        assertEquals(1, game.cityStats[2][4]);
        assertEquals(4, game.turnCount);
    }

    @Test
    public void lostDefenceEndsInDefeat() {
        computerAttack();
        game.random = fixedRandom(500);
        // The fourth general in the defenders' list is sent, and his loss ends the war.
        press(DOWN, DOWN, DOWN, FIRE, LEFT_SOFT);
        await("the choice of general", () -> game.screenState == 3 && game.subState == 2);
        fight();
        press(FIRE);
        await("the ending", () -> game.screenState == 2 && game.subState == 10);
        assertEquals(5, game.playerFaction);
        assertEquals(0, game.cityStats[2][4]);
        assertEquals(-1, game.units[general("简雍")][14]);
        press(RIGHT_SOFT);
        assertEquals(1, game.screenState);
    }

    @Test
    public void lastCityTakenEndsInVictory() {
        newWar(1);
        game.random = fixedRandom(500);
        // Only cities 2 and 3 keep an owner, so taking city 3 leaves no city to any other faction.
        for (int city = 1; city < game.cityStats.length; city++) {
            if (city != 2 && city != 3) {
                game.cityStats[city][4] = -1;
            }
        }
        setTroops(general("张任"), 1, 0, 0);
        attack(RIGHT, 1);
        fight();
        press(DOWN, DOWN, DOWN, DOWN, FIRE);
        expectMessage("成功占领幽州");
        assertEquals(10, game.subState);
        assertEquals(1, game.playerFaction);
        press(RIGHT_SOFT);
        assertEquals(1, game.screenState);
    }
}
