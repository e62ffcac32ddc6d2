/*
 * Drives the strategy map by key presses and checks each order's effect on the game's city and
 * general tables: choosing a warlord, moving between cities, the orders of the command menu, the
 * end-of-month report, the computer factions' moves, the system menu and saving. Most tests begin
 * with newWar, which leaves the cursor on the warlord's city. Before ending a month they set
 * turnCount, the random draws or table values directly, so each month's result is known in
 * advance. Income follows turnCount: the month that leaves turnCount at 3 pays, while one set to 4
 * beforehand pays nothing. Orders are written into column 14 as a number minus 50, the form the
 * orders themselves leave there.
 */
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StrategyTest extends HeadlessPhone {

    @Test
    public void newWarOpensTheMapOnTheWarlordsCity() {
        mainMenu();
        press(FIRE);
        await("the story", () -> game.subState == 10);
        press(RIGHT_SOFT);
        await("the choice of warlord", () -> game.subState == 11);
        // RIGHT moves the choice from 刘备 to 曹操, faction 4, before anything is confirmed.
        press(RIGHT);
        assertEquals(4, game.playerFaction);
        press(FIRE);
        await("the confirm bar", () -> game.confirmOpen && game.dialogCursor == 0);
        // RIGHT_SOFT closes the confirm bar without starting the war, so FIRE has to open it
        // again.
        press(RIGHT_SOFT);
        assertFalse(game.confirmOpen);
        press(FIRE);
        await("the confirm bar", () -> game.confirmOpen && game.dialogCursor == 0);
        press(FIRE);
        await("the strategy map", () -> game.screenState == 2 && game.subState == 0);
        assertEquals(14, game.selectedCity);
        // The cursor is drawn at the city's column 11 plus 9 across, and column 12 plus 6 down.
        assertEquals(game.cityStats[14][11] + 9, game.cursorX);
        assertEquals(40, game.units.length);
        assertEquals("曹操", game.unitNames[game.findGeneral(14, 0)]);
    }

    @Test
    public void arrowsJumpToNeighbouringCities() {
        newWar(1);
        press(DOWN);
        assertEquals(7, game.selectedCity);
        assertEquals(game.cityStats[7][12] + 6, game.cursorY);
        press(FIRE);
        // FIRE on city 7 opens no command menu there, while FIRE on city 2 does.
        assertEquals(0, game.subState);
        press(UP, UP);
        assertEquals(2, game.selectedCity);
        press(FIRE);
        await("the command menu", () -> game.subState == 1);
    }

    @Test
    public void developmentOrderChecksTheGeneral() {
        newWar(1);
        command(0, 0);
        await("the general list", () -> game.subState == 6);
        press(LEFT_SOFT);
        // Confirming with no general chosen is refused before any order is stored.
        expectMessage("请选择武将");
        press(DOWN, DOWN, DOWN, FIRE);
        // The fourth general is refused for this order, and the second, 关羽, is taken instead.
        expectMessage("人物体力不足");
        press(UP, UP, FIRE);
        int guanYu = general("关羽");
        assertEquals(guanYu, game.selectedGenerals[0]);
        press(LEFT_SOFT);
        expectMessage("任务安排成功");
        // The development order leaves 0 - 50 in column 14 and lowers 关羽's column 1 to 68.
        assertEquals(-50, game.units[guanYu][14]);
        assertEquals(68, game.units[guanYu][1]);
        press(FIRE);
        // Pressing the message away clears the selection for the next order.
        assertEquals(-1, game.selectedGenerals[0]);
    }

    @Test
    public void appointAndRestOrders() {
        newWar(1);
        command(2, 0);
        await("the general list", () -> game.subState == 6);
        press(DOWN, DOWN, FIRE, LEFT_SOFT);
        // Appointment leaves -30 on the third general, rest leaves -28 on the fourth and sets his
        // column 1 to 20.
        expectMessage("张飞任命为城主");
        assertEquals(-30, game.units[general("张飞")][14]);
        backToMap();
        command(2, 2);
        await("the general list", () -> game.subState == 6);
        press(DOWN, DOWN, DOWN, FIRE, LEFT_SOFT);
        expectMessage("简雍将进行修养");
        int jianYong = general("简雍");
        assertEquals(-28, game.units[jianYong][14]);
        assertEquals(20, game.units[jianYong][1]);
    }

    @Test
    public void recruitAndDistributeTroops() {
        newWar(1);
        int liuBei = general("刘备");
        int guanYu = general("关羽");
        int zhangFei = general("张飞");
        command(1, 0);
        await("the recruiting panel", () -> game.subMode == 10);
        press(LEFT, LEFT, DOWN, LEFT);
        // Two LEFTs on the first line and one on the second give the amounts {2, 1, 0}.
        assertArrayEquals(new byte[] { 2, 1, 0 }, game.transferAmounts);
        press(LEFT_SOFT);
        // Recruiting takes 2 × 40 + 1 × 50 = 130 from the city's column 9, leaving 180 of 310.
        assertEquals(310 - 2 * 40 - 50, game.cityStats[2][9]);
        press(FIRE);
        await("the troop panel", () -> game.transferMode == 2);
        press(LEFT, LEFT, DOWN, LEFT);
        // The troop panel moves the recruits into 刘备's first two troop columns, 4 and 3.
        assertEquals(4, game.units[liuBei][8]);
        assertEquals(3, game.units[liuBei][9]);
        press(LEFT_SOFT, LEFT_SOFT);
        await("the orders", () -> game.subMode == 3);
        // Two DOWNs pick the third order, which opens the list of generals for moving troops from
        // one to another.
        press(DOWN, DOWN, FIRE);
        await("the general list", () -> game.subMode == 12 && game.transferMode == 1);
        // After the exchange, 关羽 has 2 infantry and 张飞 4.
        press(DOWN, FIRE, RIGHT, LEFT_SOFT, DOWN, FIRE, LEFT);
        assertEquals(2, game.units[guanYu][8]);
        assertEquals(4, game.units[zhangFei][8]);
    }

    @Test
    public void noGeneralTakesMoreThan1200Troops() {
        newWar(1);
        int guanYu = general("关羽");
        command(1, 0);
        await("the recruiting panel", () -> game.subMode == 10);
        press(LEFT, LEFT, LEFT, LEFT, LEFT, LEFT, LEFT, LEFT);
        // Eight LEFTs stop at 7, the most the panel allows on that line.
        assertEquals(7, game.transferAmounts[0]);
        press(LEFT_SOFT, DOWN, FIRE);
        await("the troop panel", () -> game.transferMode == 2);
        press(LEFT, LEFT, LEFT, LEFT, LEFT, LEFT, LEFT);
        // Seven LEFTs bring 关羽 to 1200, the cap, and one of the recruited units is left over.
        assertEquals(1200, game.troopStrength(guanYu));
        assertEquals(1, game.transferAmounts[0]);
    }

    @Test
    public void attackTakesAnEmptyCityAndFightsAnOwnedOne() {
        newWar(1);
        // Each attack takes 200 from column 10: an empty city costs 500 → 300, an owned one 300 →
        // 100.
        game.cityStats[2][10] = 500;
        int guanYu = general("关羽");
        command(1, 1);
        await("the choice of target", () -> game.subMode == 11);
        press(LEFT, FIRE);
        await("the general list", () -> game.subState == 6);
        press(DOWN, FIRE, DOWN, FIRE, LEFT_SOFT);
        expectMessage("成功占领西安阳");
        assertEquals(1, game.cityStats[1][4]);
        // An empty target is taken without a battle, 关羽 moves into it and his column 1 drops to 0.
        assertEquals(1, game.units[guanYu][13]);
        assertEquals(0, game.units[guanYu][1]);
        assertEquals(300, game.cityStats[2][10]);
        press(FIRE);
        await("the choice of target", () -> game.subMode == 11);
        press(DOWN, FIRE);
        await("the general list", () -> game.subState == 6);
        press(FIRE, LEFT_SOFT);
        await("the battle", () -> game.screenState == 3);
        assertEquals(100, game.cityStats[2][10]);
        // An owned target opens the battle screen on the target city, 7.
        assertEquals(7, game.selectedCity);
    }

    @Test
    public void attackRefusesFarOwnAndUnfedTargets() {
        newWar(1);
        game.cityStats[1][4] = 1;
        game.cityStats[2][10] = 199;
        command(1, 1);
        await("the choice of target", () -> game.subMode == 11);
        // The city below the one at the left is out of reach, and city 1 is refused as the
        // player's own.
        press(LEFT, DOWN, FIRE);
        expectMessage("目标不在可达范围内");
        press(UP, FIRE);
        expectMessage("不能攻打己方城池");
        press(RIGHT, DOWN, FIRE);
        await("the general list", () -> game.subState == 6);
        press(FIRE, LEFT_SOFT);
        // With 199 in column 10, one short of the 200 an attack takes, the war is refused and
        // nothing is taken.
        expectMessage("粮食不够发动战争");
        assertEquals(199, game.cityStats[2][10]);
        assertEquals(2, game.screenState);
    }

    @Test
    public void generalsMoveToAnOwnNeighbour() {
        newWar(1);
        game.cityStats[1][4] = 1;
        int zhangFei = general("张飞");
        command(2, 3);
        await("the choice of destination", () -> game.subMode == 23);
        press(DOWN, FIRE);
        // The city below is refused as not the player's, and city 1, made his own above, is taken.
        expectMessage("不是己方城池");
        press(UP, LEFT, FIRE);
        await("the general list", () -> game.subState == 6);
        press(DOWN, DOWN, FIRE, LEFT_SOFT);
        expectMessage("移动成功");
        assertEquals(1, game.units[zhangFei][13]);
        // A move leaves 张飞 in city 1 with -27 in column 14 and 68 in column 1.
        assertEquals(-27, game.units[zhangFei][14]);
        assertEquals(68, game.units[zhangFei][1]);
    }

    @Test
    public void buyAndSellFood() {
        newWar(1);
        command(3, 0);
        await("the food trade", () -> game.subMode == 30);
        press(UP, UP, UP);
        // A third raise is refused for lack of gold, and the quantity stays at 2.
        expectMessage("金币不足，不能增加");
        assertEquals(2, game.transferQty);
        press(DOWN, FIRE);
        expectMessage("交易成功");
        // One purchase takes 120 from column 9 and adds 100 to column 10, both 310 before.
        assertEquals(190, game.cityStats[2][9]);
        assertEquals(410, game.cityStats[2][10]);
        press(DOWN, FIRE);
        await("the food trade", () -> game.subMode == 31);
        press(UP, UP, UP, UP, UP);
        expectMessage("粮食不足，不能增加");
        // The sale stops at 4 units, since 410 allows no fifth; 4 × 100 leaves 10, and 4 × 80 =
        // 320 is paid.
        assertEquals(4, game.transferQty);
        press(FIRE);
        expectMessage("交易成功");
        assertEquals(190 + 320, game.cityStats[2][9]);
        assertEquals(10, game.cityStats[2][10]);
    }

    @Test
    public void monthEndPaysAiActsAndReports() {
        newWar(1);
        int guanYu = general("关羽");
        command(0, 0);
        await("the general list", () -> game.subState == 6);
        press(DOWN, FIRE, LEFT_SOFT);
        expectMessage("任务安排成功");
        backToMap();
        endMonth();
        await("the report", () -> game.messageShowing);
        assertTrue(game.messageBuffer.startsWith("上月任务结果报告：并州-关羽：农业值上升"));
        assertTrue(game.messageBuffer.endsWith("新的回合开始了"));
        expectMessage("新的回合开始了");
        // One month ends: turnCount goes from 2 to 3, and column 9 gains the month's 22.
        assertEquals(3, game.turnCount);
        assertEquals(310 + 22, game.cityStats[2][9]);
        assertTrue(game.cityStats[2][0] >= 930);
        // A finished order leaves -2 in column 14.
        assertEquals(-2, game.units[guanYu][14]);
        assertEquals(0, game.cityStats[7][9]);
        // The computer factions also fill their warlords up to the 1200 cap during the month's
        // end.
        assertEquals(1200, game.troopStrength(general("袁绍")));
        assertEquals(1200, game.troopStrength(general("董卓")));
    }

    @Test
    public void incomeComesOnlyEveryThirdMonth() {
        newWar(1);
        game.turnCount = 4;
        endMonth();
        expectMessage("新的回合开始了");
        assertEquals(310, game.cityStats[2][9]);
        assertEquals(310, game.cityStats[2][10]);
    }

    @Test
    public void ordersTakeEffectAtTheMonthsEnd() {
        newWar(1);
        game.turnCount = 4;
        // Every draw gives 99, so each order reaches its best result.
        game.random = fixedRandom(99);
        int liuBei = general("刘备");
        int jianYong = general("简雍");
        game.units[liuBei][14] = 21 - 50;
        game.units[general("关羽")][14] = 0 - 50;
        game.units[general("张飞")][14] = 2 - 50;
        game.units[jianYong][14] = 22 - 50;
        endMonth();
        expectMessage("新的回合开始了");
        // Integer division: 900 + 40 / 4 × 5 = 950, and 500 + 5 / 4 × 2 = 502, since 5 / 4 is 1.
        assertEquals(900 + (80 - 40) / 4 * 5, game.cityStats[2][0]);
        assertEquals(500 + (45 - 40) / 4 * 2, game.cityStats[2][3]);
        // The search order of 刘备 (21 - 50) finds 赵云, who is left at -2; the rest order of 简雍 (22 -
        // 50) restores his columns 1 and 2 to 100.
        assertEquals(-2, game.units[general("赵云")][14]);
        assertEquals(100, game.units[jianYong][1]);
        assertEquals(100, game.units[jianYong][2]);
    }

    @Test
    public void searchMayFindNobody() {
        newWar(1);
        game.turnCount = 4;
        // With every draw 0, the search finds no one and 赵云 keeps 0.
        game.random = fixedRandom(0);
        game.units[general("刘备")][14] = 21 - 50;
        endMonth();
        expectMessage("并州-刘备：没有找到将领");
        assertEquals(0, game.units[general("赵云")][14]);
    }

    @Test
    public void ordersStopAtTheirCaps() {
        newWar(1);
        game.turnCount = 4;
        game.random = fixedRandom(0);
        // Each value stops at its cap, and the report gives the points actually added: 9990 + 9
        // and 9995 + 4 reach 9999, 1999 + 1 reaches 2000.
        game.cityStats[2][0] = 9990;
        game.cityStats[2][1] = 9995;
        game.cityStats[2][3] = 1999;
        game.units[general("关羽")][14] = 0 - 50;
        game.units[general("刘备")][14] = 1 - 50;
        game.units[general("张飞")][14] = 2 - 50;
        endMonth();
        await("the report", () -> game.messageShowing);
        assertTrue(game.messageBuffer.contains("并州-关羽：农业值上升9点"));
        assertTrue(game.messageBuffer.contains("并州-刘备：商业值上升4点"));
        assertTrue(game.messageBuffer.contains("并州-张飞：民忠上升1点"));
        assertEquals(9999, game.cityStats[2][0]);
        assertEquals(9999, game.cityStats[2][1]);
        assertEquals(2000, game.cityStats[2][3]);
    }

    @Test
    public void reportNamesEachGeneralsOwnCity() {
        newWar(1);
        game.turnCount = 4;
        game.cityStats[1][4] = 1;
        int zhangFei = general("张飞");
        // The report takes each general's city from his own column 13, not from the city under the
        // cursor.
        game.units[zhangFei][13] = 1;
        game.units[zhangFei][14] = 0 - 50;
        game.units[general("关羽")][14] = 0 - 50;
        endMonth();
        await("the report", () -> game.messageShowing);
        assertTrue(game.messageBuffer.contains("并州-关羽"));
        assertTrue(game.messageBuffer.contains("西安阳-张飞"));
    }

    @Test
    public void computerAttackAsksForDefenders() {
        computerAttack();
        assertEquals(9, game.subState);
        assertEquals(7, game.attackerCity);
        assertEquals(2, game.defenderCity);
        assertEquals(2, game.focusCity);
        press(RIGHT_SOFT);
        // RIGHT_SOFT does not leave the choice of defenders: the attack must be answered.
        assertEquals(9, game.subState);
    }

    @Test
    public void lastFactionAttacksToo() {
        newWar(4);
        game.turnCount = 3;
        for (String name : new String[] { "曹操", "夏侯惇", "夏侯渊", "曹仁" }) {
            // 曹操's four generals get full squads, and the three from the other faction are put
            // into city 18, so that faction becomes the one to attack.
            game.units[general(name)][8] = 12;
            game.units[general(name)][9] = 0;
            game.units[general(name)][10] = 0;
        }
        for (String name : new String[] { "程普", "韩当", "太史慈" }) {
            game.units[general(name)][13] = 18;
        }
        endMonth();
        await("the attack", () -> game.messageShowing);
        assertEquals("江夏进攻我方城市", game.messageBuffer);
        assertEquals(9, game.subState);
        assertEquals(18, game.attackerCity);
    }

    @Test
    public void computerConquestMovesTwoReadyGeneralsIn() {
        newWar(4);
        game.turnCount = 3;
        // With every draw 5, the computer takes 并州 at the month's end: 刘备 is left at -1 and two
        // ready generals move into city 2 with -2.
        game.random = fixedRandom(5);
        endMonth();
        assertEquals(0, game.cityStats[2][4]);
        assertEquals(-1, game.units[general("刘备")][14]);
        for (String name : new String[] { "袁绍", "颜良" }) {
            assertEquals(2, game.units[general(name)][13]);
            assertEquals(-2, game.units[general(name)][14]);
        }
    }

    @Test
    public void systemMenu() {
        newWar(1);
        press(LEFT_SOFT);
        assertEquals(2, game.subState);
        // UP wraps the system menu to its last entry, 5; DOWN back to 0 and FIRE closes it.
        press(UP);
        assertEquals(5, game.menuIndex);
        press(DOWN, FIRE);
        assertEquals(0, game.subState);
        // Entry 3 opens a page that RIGHT_SOFT leaves for the menu, entry 4 switches the sound,
        // and entry 5 returns to the main menu.
        press(LEFT_SOFT, DOWN, DOWN, DOWN, FIRE);
        assertEquals(5, game.subState);
        press(RIGHT_SOFT);
        assertEquals(2, game.subState);
        press(DOWN, FIRE);
        assertFalse(game.soundOn);
        press(FIRE);
        assertTrue(game.soundOn);
        press(DOWN, FIRE);
        assertEquals(1, game.screenState);
        assertEquals(0, game.subState);
    }

    @Test
    public void saveAndLoadRestoreTheWar() {
        newWar(4);
        game.cityStats[14][9] = 1234;
        game.units[general("典韦")][14] = -2;
        // Entry 1 saves; the change to 5 made after it is undone by loading from entry 2.
        press(LEFT_SOFT, DOWN, FIRE);
        expectMessage("保存成功");
        game.cityStats[14][9] = 5;
        press(DOWN, FIRE);
        await("the map again", () -> game.subState == 0);
        assertEquals(1234, game.cityStats[14][9]);
        mainMenu();
        // The second main-menu entry loads the war with its faction, city and tables as saved.
        press(DOWN, FIRE);
        await("the saved war", () -> game.screenState == 2 && game.subState == 0);
        assertEquals(4, game.playerFaction);
        assertEquals(14, game.selectedCity);
        assertEquals(1234, game.cityStats[14][9]);
        assertEquals(-2, game.units[general("典韦")][14]);
    }

    @Test
    public void loadWithoutSaveSaysSo() {
        startToMainMenu();
        press(DOWN, FIRE);
        // With nothing saved, the second main-menu entry shows a message and leaves the main menu
        // open.
        expectMessage("没有进度");
        assertEquals(1, game.screenState);
        assertEquals(0, game.subState);
    }
}
