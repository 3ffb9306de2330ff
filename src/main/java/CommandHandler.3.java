import javax.microedition.lcdui.CommandListener;

public class CommandHandler implements CommandListener {

    protected final String[] labels = {null, null, null};

    private boolean active = false;

    int initialized;

    private boolean ready;

    byte mode = 0;

    private byte state = 0;

    int loadPhase;

    protected String[] items = null;

    String name;

    int seed;

    int loaded = 0;

    protected boolean busy2 = false;

    int height;

    int index;

    int kind2;

    private int mode2;

    String text;

    protected boolean paused = false;

    int cursorX;

    int focus;

    int counter3;

    int savedPos;

    int xPos;

    int yPos;

    int position;

    int cellX;

    int cellY;

    int cellW;

    int cellH;

    int curCode;

    int curMode;

    int anchor;

    int frame;

    int counter;

    int extent;

    int base;

    boolean visible;

    boolean alternate;

    int page;

    byte flags2;

    byte[] data;

    private int defaultName;

    private int defaultRate;

    private int defaultLevel;

    private int defaultAmount;

    private int baseOffset;

    byte codeLength;

    byte maxValue;

    int offset;

    int opArg;

    boolean busy3;

    String owner;

    int tableCount;

    byte jumpState;

    int entryIndex;

    /**
     * Показать сведения о стороне page.
     *
     * @param extended true - без заголовка, чисел и времени, с итоговой строкой в конце
     */
    private void showInfo(boolean extended) {
        String info = "";

        if (!extended) {
            info = new StringBuffer().append(info).append(Text.strings[0][278]).toString();
            info = new StringBuffer().append(info).append('&').toString();
            info = new StringBuffer().append(info)
                    .append(Text.read(GameData.sideNames, GameData.sideNameIndex[this.page],
                    GameData.sideNameIndex[(this.page + 1)] - GameData.sideNameIndex[this.page]))
                    .toString();
            info = new StringBuffer().append(info).append('&').toString();
            info = new StringBuffer().append(info).append('&').toString();
        }

        for (int i = 22; i <= 27; i++) {
            String value = "";

            if (i == 23) {
                info = new StringBuffer().append(info).append(Text.strings[0][276]).toString();
                info = new StringBuffer().append(info).append('&').toString();
                info = new StringBuffer()
                        .append(info)
                        .append(Text.read(GameData.sideUnitNames[0], GameData.sideUnitIndex[0][this.page],
                        GameData.sideUnitIndex[0][(this.page + 1)] - GameData.sideUnitIndex[0][this.page]))
                        .toString();
                info = new StringBuffer().append(info).append('&').toString();
                info = new StringBuffer()
                        .append(info)
                        .append(Text.strings[0][(0 + (GameData.engine.table[(GameData.engine.tableIndex[94] + GameData.engine.table[(GameData.engine.tableIndex[95] + 23)] + (GameData.sideStats[0][this.page] & 0x1))] & 0xFF))])
                        .toString();
                if (!extended) {
                    info = new StringBuffer().append(info).append('&').toString();
                    info = new StringBuffer().append(info).append(GameData.sideCounts[0][this.page])
                            .toString();
                }
                info = new StringBuffer().append(info).append('&').toString();
                info = new StringBuffer().append(info).append('&').toString();

                info = new StringBuffer().append(info).append(Text.strings[0][277]).toString();
                if (GameData.sideUnitIndex[1][(this.page + 1)] > GameData.sideUnitIndex[1][this.page]) {
                    info = new StringBuffer().append(info).append('&').toString();
                    info = new StringBuffer()
                            .append(info)
                            .append(Text.read(GameData.sideUnitNames[1], GameData.sideUnitIndex[1][this.page],
                            GameData.sideUnitIndex[1][(this.page + 1)] - GameData.sideUnitIndex[1][this.page]))
                            .toString();
                }
                info = new StringBuffer().append(info).append('&').toString();
                info = new StringBuffer()
                        .append(info)
                        .append(Text.strings[0][(0 + (GameData.engine.table[(GameData.engine.tableIndex[94] + GameData.engine.table[(GameData.engine.tableIndex[95] + 23)] + (GameData.sideStats[0][this.page] >> 1 & 0x1))] & 0xFF))])
                        .toString();
                if (!extended) {
                    info = new StringBuffer().append(info).append('&').toString();
                    info = new StringBuffer().append(info).append(GameData.sideCounts[1][this.page])
                            .toString();
                    info = new StringBuffer().append(info).append('&').toString();
                    info = new StringBuffer().append(info).append('&').toString();

                    info = new StringBuffer().append(info)
                            .append(Text.strings[0][279]).toString();
                    info = new StringBuffer().append(info).append('&').toString();
                    // минуты переводятся в вид ЧЧ:ММ
                    int d = GameData.sideTurnLength[this.page] * GameData.sideStats[5][this.page];
                    int h = d / 60;
                    int m = d % 60;
                    info = new StringBuffer().append(info).append(h < 10 ? "0" : "")
                            .append(h).append(":").append(m < 10 ? "0" : "").append(m).toString();
                }

            } else {
                info = new StringBuffer().append(info)
                        .append(Text.strings[0][(0 + (GameData.engine.table[(GameData.engine.tableIndex[96] + i)] & 0xFF))])
                        .toString();
                info = new StringBuffer().append(info).append(':').toString();
                info = new StringBuffer().append(info).append('&').toString();

                switch (i) {
                    case 26:
                        value = new StringBuffer().append(GameData.sideStats[4][this.page]).append(" - ")
                                .append(GameData.sideStats[5][this.page]).toString();
                        break;

                    case 27:
                        if (GameData.sideStats[6][this.page] < 127) {
                            value = new StringBuffer().append(GameData.sideStats[6][this.page]).append(" ")
                                    .append(Text.suffix(0)).toString();
                        } else {
                            value = Text.suffix(1);
                        }
                        break;

                    default:
                        break;
                }

                if (value == "") {
                    if (i == 22) {
                        value = Text.read(GameData.raceNames, GameData.raceIndex[this.page],
                                GameData.raceIndex[(this.page + 1)] - GameData.raceIndex[this.page]);
                    } else {
                        int j = i == 23 ? GameData.sideStats[0][this.page] >> 1 & 1
                                : (i == 24 ? (int) GameData.sideStats[2][this.page] : (int) GameData.sideStats[3][this.page]);
                        value = Text.strings[0][(0 + (GameData.engine.table[(GameData.engine.tableIndex[94] + GameData.engine.table[(GameData.engine.tableIndex[95] + i)] + j)] & 0xFF))];
                    }
                }
            }

            info = new StringBuffer().append(info).append(value).toString();
            info = new StringBuffer().append(info).append('&').toString();
            info = new StringBuffer().append(info).append('&').toString();
        }

        if (extended) {
            info = new StringBuffer().append(info).append('&').toString();
            info = new StringBuffer().append(info).append(Text.strings[0][296]).toString();
        }

        Text.show(info, 1);
    }

    /**
     * Показать сведения о предмете.
     *
     * @param item индекс в таблицах предметов; меньше нуля - переносимый предмет
     */
    private void showItem(int item) {
        String info = "";

        info = new StringBuffer().append(info).append(Text.strings[0][255]).toString();
        info = new StringBuffer().append(info).append('&').toString();
        info = new StringBuffer().append(info).append(item >= 0 ? (int) GameData.itemStats[0][item] : (int) GameData.carriedStats[0]).toString();
        info = new StringBuffer().append(info).append('&').toString();


        info = new StringBuffer().append(info).append(Text.strings[0][256]).toString();
        info = new StringBuffer().append(info).append(' ').toString();
        info = new StringBuffer().append(info).append(item >= 0 ? GameData.itemValues[item] : this.defaultName).toString();

        if (item < 0) {
            info = new StringBuffer().append(info).append('&').toString();
            info = new StringBuffer().append(info).append(Text.strings[0][268]).toString();
            info = new StringBuffer().append(info).append(' ').toString();
            info = new StringBuffer().append(info).append(this.defaultAmount).toString();
        }

        if (((item >= 0) && (
                (GameData.itemBonuses[0][item] > 0) || (GameData.itemBonuses[1][item] > 0) || (GameData.itemBonuses[2][item] > 0))) ||
                ((item < 0) && ((GameData.carriedBonuses[0] > 0) || (GameData.carriedBonuses[1] > 0) || (GameData.carriedBonuses[2] > 0)))) {
            info = new StringBuffer().append(info).append('&').toString();
            boolean t = true;
            for (int i = 0; i < 3; i++) {
                if (((item >= 0) && (GameData.itemBonuses[i][item] > 0)) || (
                        (item < 0) && (GameData.carriedBonuses[i] > 0))) {
                    if (!t) {
                        info = new StringBuffer().append(info).append(' ').toString();
                    }

                    info = new StringBuffer().append(info).append((char) (144 + i)).toString();
                    info = new StringBuffer()
                            .append(info)
                            .append(item >= 0 ? (int) GameData.itemBonuses[i][item] : (int) GameData.carriedBonuses[i]).toString();
                    t = false;
                }
            }
        }
        info = new StringBuffer().append(info).append('&').toString();

        if (((item >= 0) && (GameData.itemFlags[item] > 0)) || (
                (item < 0) && (this.baseOffset > 0))) {
            info = new StringBuffer().append(info).append(Text.strings[0][257]).toString();
            info = new StringBuffer().append(info).append('&').toString();
            info = new StringBuffer()
                    .append(info)
                    .append(Text.read(item >= 0 ? GameData.nameTexts : GameData.carriedName,
                    item >= 0 ? (int) GameData.nameIndex[item] : 0,
                    (item >= 0 ? (int) GameData.nameIndex[(item + 1)] : GameData.carriedNameLength) - (item >= 0 ? GameData.nameIndex[item] :
                    (short) 0))).toString();
        } else {
            info = new StringBuffer().append(info).append(Text.strings[0][258]).toString();
        }

        info = new StringBuffer().append(info).append('&').toString();
        info = new StringBuffer().append(info).append(Text.strings[0][259]).toString();
        info = new StringBuffer().append(info).append(' ').toString();
        info = new StringBuffer().append(info).append(item >= 0 ? GameData.itemPoints[1][item] : (int) GameData.carriedPoints[1]).toString();

        info = new StringBuffer().append(info).append('&').toString();
        info = new StringBuffer().append(info).append(Text.strings[0][260]).toString();
        info = new StringBuffer().append(info).append(' ').toString();
        info = new StringBuffer().append(info).append(item >= 0 ? GameData.itemPoints[0][item] - GameData.itemPoints[1][item] : GameData.carriedPoints[0] - GameData.carriedPoints[1]).toString();


        info = new StringBuffer().append(info).append('&').toString();
        info = new StringBuffer().append(info).append('&').toString();
        info = new StringBuffer().append(info).append(Text.strings[0][261]).toString();
        info = new StringBuffer().append(info).append('&').toString();
        info = new StringBuffer().append(info).append(item >= 0 ? GameData.itemRates[item] : this.defaultRate).toString();
        info = new StringBuffer().append(info).append('&').toString();
        info = new StringBuffer().append(info).append(Text.strings[0][262]).toString();

        info = new StringBuffer().append(info).append('&').toString();
        info = new StringBuffer().append(info).append(item >= 0 ? GameData.itemLevels[item] : this.defaultLevel).toString();
        info = new StringBuffer().append(info).append('&').toString();
        info = new StringBuffer().append(info).append('&').toString();

        for (int i = 0; i <= 4; i++) {
            info = new StringBuffer().append(info).append(Text.strings[0][(i + 299)]).toString();
            info = new StringBuffer().append(info).append(' ').toString();
            info = new StringBuffer().append(info).append(item >= 0 ? (int) GameData.itemStats[(i + 1)][item] : (int) GameData.carriedStats[(i + 1)]).toString();
            info = new StringBuffer().append(info).append('&').toString();
        }

        info = new StringBuffer().append(info).append('&').toString();

        if (item < 0) {
            info = new StringBuffer().append(info).append(Text.strings[0][263]).toString();
            info = new StringBuffer().append(info).append('&').toString();
            info = new StringBuffer().append(info).append(Text.strings[0][(246 + this.kind2)]).toString();
            info = new StringBuffer().append(info).append('&').toString();
            info = new StringBuffer().append(info).append('&').toString();

            info = new StringBuffer().append(info).append(Text.strings[0][264]).toString();
            info = new StringBuffer().append(info).append('&').toString();
            info = new StringBuffer().append(info).append(this.owner).toString();
            info = new StringBuffer().append(info).append('&').toString();
            info = new StringBuffer().append(info).append('&').toString();
        }

        info = new StringBuffer().append(info).append(Text.strings[0][265]).toString();
        info = new StringBuffer().append(info).append('&').toString();
        info = new StringBuffer()
                .append(info)
                .append(Text.read(item >= 0 ? GameData.itemTexts : GameData.carriedText,
                item >= 0 ? (int) GameData.itemTextIndex[item] : 0,
                (item >= 0 ? (int) GameData.itemTextIndex[(item + 1)] : GameData.carriedTextLength) - (item >= 0 ? GameData.itemTextIndex[item] :
                (short) 0))).toString();

        if (((item >= 0) && (GameData.itemCurses[item] > 0)) || (
                (item < 0) && (GameData.carriedCurse > 0))) {
            info = new StringBuffer().append(info).append('&').toString();
            info = new StringBuffer().append(info).append('&').toString();
            info = new StringBuffer().append(info).append(Text.strings[0][(265 + (item >= 0 ? GameData.itemCurses[item] : GameData.carriedCurse))]).toString();
            info = new StringBuffer().append(info).append('&').toString();
            info = new StringBuffer()
                    .append(info)
                    .append(Text.read(item >= 0 ? GameData.itemCurseTexts : GameData.carriedCurseText,
                    item >= 0 ? (int) GameData.itemCurseIndex[item] : 0,
                    (item >= 0 ? (int) GameData.itemCurseIndex[(item + 1)] : GameData.carriedCurseLength) - (item >= 0 ? GameData.itemCurseIndex[item] :
                    (short) 0))).toString();
        }

        Text.show(info, 1);
    }

    private static void showUnit(int unit) {
        String information = "";
        information = new StringBuffer().append(information).append(Text.read(GameData.nameTexts, GameData.nameIndex[unit], GameData.nameIndex[(unit + 1)] - GameData.nameIndex[unit])).toString();
        if ((GameData.itemBonuses[0][unit] > 0) || (GameData.itemBonuses[1][unit] > 0) || (GameData.itemBonuses[2][unit] > 0)) {
            information = new StringBuffer().append(information).append('&').toString();
            information = new StringBuffer().append(information).append('&').toString();
            boolean t = true;
            for (int i = 0; i < 3; i++) {
                if (GameData.itemBonuses[i][unit] > 0) {
                    if (!t)
                        information = new StringBuffer().append(information).append('&').toString();
                    information = new StringBuffer().append(information).append((char) (144 + i)).toString();
                    information = new StringBuffer().append(information).append(GameData.itemBonuses[i][unit]).toString();
                    t = false;
                }
            }
        }
        information = new StringBuffer().append(information).append('&').toString();
        information = new StringBuffer().append(information).append('&').toString();

        information = new StringBuffer().append(information).append(Text.strings[0][269]).toString();
        information = new StringBuffer().append(information).append(' ').toString();
        information = new StringBuffer().append(information).append(Text.read(GameData.unitTypeText, 0, GameData.unitTypeLength)).toString();
        information = new StringBuffer().append(information).append('&').toString();

        information = new StringBuffer().append(information).append('&').toString();
        information = new StringBuffer().append(information).append(Text.strings[0][270]).toString();
        information = new StringBuffer().append(information).append(' ').toString();
        information = new StringBuffer().append(information).append(GameData.itemPoints[2][unit]).toString();

        information = new StringBuffer().append(information).append('&').toString();
        information = new StringBuffer().append(information).append(Text.strings[0][271]).toString();
        information = new StringBuffer().append(information).append(' ').toString();
        information = new StringBuffer().append(information).append(GameData.itemValues[unit]).toString();

        information = new StringBuffer().append(information).append('&').toString();
        information = new StringBuffer().append(information).append(Text.strings[0][272]).toString();
        information = new StringBuffer().append(information).append(' ').toString();
        information = new StringBuffer().append(information).append(GameData.itemPoints[1][unit]).toString();

        information = new StringBuffer().append(information).append('&').toString();
        information = new StringBuffer().append(information).append(Text.strings[0][273]).toString();
        information = new StringBuffer().append(information).append(' ').toString();
        information = new StringBuffer().append(information).append(GameData.itemPoints[0][unit] - GameData.itemPoints[1][unit]).toString();

        information = new StringBuffer().append(information).append('&').toString();
        information = new StringBuffer().append(information).append('&').toString();
        information = new StringBuffer().append(information).append(Text.strings[0][275]).toString();
        information = new StringBuffer().append(information).append(' ').toString();
        information = new StringBuffer().append(information).append(Text.read(GameData.unitNoteText, 0, GameData.unitNoteLength)).toString();

        Text.show(information, 1);
    }

    final void processFrame() {
        this.items = null;
        if (!GameData.session.pending) {
            return;
        }

        try {
            if (this.mode > 0) {
                this.mode = (byte)(this.codeLength > 0 ? 2 : 0);
            }
            if (this.state > 0) {
                this.state = (byte)(this.codeLength > 0 ? 2 : 0);
            }

            runScript();
            if (GameData.session.request == 30 && GameData.engine.phase == 1) {
                GameData.engine.phase = 2;
                GameData.selectedIndex = -1;
                GameData.step = 0;
            }
            if (GameData.session.request == 55) {
                GameData.engine.showStatus((String) null);
            }
        } catch (Exception ex) {
            this.codeLength = 0;
            GameData.errorCode = 7;
            if (this.base == 14 &&
                    !GameData.engine.silent &&
                    GameData.session.request != 60 &&
                    GameData.session.request != 0 &&
                    GameData.session.request != 39 &&
                    GameData.session.request != 31 &&
                    GameData.session.request != 30) {
                showScreen(63, true);
            }
        }

        GameData.session.pending = false;
    }

    /**
     * Выполнить команды из буфера data: у каждой 4 байта длины и байт кода.
     */
    final void runScript() {
        this.busy3 = true;

        if (maxValue >= codeLength) return;
        if (maxValue == 0)
            this.ready = false;
        while ((maxValue < codeLength) && (busy3)) {
            opArg = (data[(offset++)] & 0xFF) << 24 | (data[(offset++)] & 0xFF) << 16 | (data[(offset++)] & 0xFF) << 8 | data[(offset++)] & 0xFF;
            byte code = data[(offset++)];
            opArg -= 1;
            switch (code) {

                case 100:
                    readExtendedHeader();
                    break;

                case 71:
                    readEntry(0);
                    break;

                case 70:
                    readStatus();
                    break;

                case 40:
                    this.entryIndex = 0;
                    readMonster(0);
                    this.entryIndex = 1;
                    break;

                case 60:
                    readRecord(0);
                    break;

                case 102:
                case 20:
                    loadTables();
                    break;

                case 72:
                    loadEvents();
                    break;

                case 21:
                    loadState2();
                    break;

                case 61:
                    readBlock();
                    break;

                case 41:
                    loadMonsters();
                    break;

                case 22:
                    this.entryIndex = 0;
                    readLevel(0);
                    this.entryIndex = 1;
                    break;

                case 23:
                    loadLevelList();
                    break;

                case 50:
                    loadScene();
                    if (entryIndex == 0)
                        this.entryIndex = 1;
                    break;

                case 51:
                    loadAreas();
                    break;

                case 42:
                    loadBlocks();
                    break;

                case 25:
                    readShorts();
                    break;

                case 26:
                    loadTiles();
                    break;

                case 30:
                    processPacket();
                    break;

                case 101:
                    state = 1;
                    break;

                case 33:
                    loadHeader();
                    break;

                case 90:
                    readHeader();
                    break;

                case 62:
                    this.mode = 1;
                    break;

                case 4:
                    parseHeader();
                    break;

                case 13:
                    handleAction(3);
                    break;

                case 2:
                    handleAction(6);
                    break;

                case 11:
                    handleAction(0);
                    break;

                case 14:
                    handleAction(4);
                    break;

                case 15:
                    handleAction(7);
                    break;

                case 10:
                    handleAction(1);
                    break;

                case 12:
                    parseSession();
                    break;

                case 32:
                    handleAction(2);
                    break;

                case 91:
                    handleAction(5);
                    break;

                case 34:
                    handleAction(8);
                    break;

                case 3: {
                    int count = data[offset] & 0xFF;
                    if (count > 0)
                        this.mode2 = data[(offset + 1)];
                    break;
                }

                case 5: {
                    // строка: 2 байта длины, затем символы по байту
                    int length = (data[offset] & 0xFF) << 8 | data[(offset + 1)] & 0xFF;
                    text = "";
                    for (int i = 0; i < length; i++)
                        text = new StringBuffer().append(text).append((char) (data[(offset + 2 + i)] & 0xFF)).toString();
                    ready = true;
                    break;
                }

                default:
                    break;
            }

            if (!busy3) {
                this.ready = true;
            }

            // код 1 один раз перечитывается заново
            if ((code == 1) && ((jumpState & 0x1) == 0)) {
                jumpState = (byte)((jumpState & 0x1) + 1);
                maxValue = (byte)(maxValue - 1);
                offset -= 5;
            } else {
                offset += opArg;
            }
            maxValue = (byte)(maxValue + 1);
        }
        if ((maxValue >= codeLength) && (this.mode != 1)) {
            this.mode = 0;
        }

        if ((maxValue >= codeLength) && (this.state != 1)) {
            this.state = 0;
        }

        if ((!GameData.engine.silent) && (ready) && (busy3) && (base != (initialized == 0 ? curCode : anchor))) {
            showScreen(initialized == 0 ? curCode : anchor, false);
            focus = (initialized == 0 ? curMode : frame);
            GameData.engine.selection = -1;
        }
    }

    private void loadTables() {
        int t = 0;

        byte[] data = this.data;
        int offset = this.offset;
        t++;
        this.tableCount = data[(offset + 0)];

        for (int i = 0; i < tableCount; i++) {
            GameData.tableIds[i] = (short)((this.data[(this.offset + t)] & 0xFF) << 8 | this.data[(this.offset + t + 1)] & 0xFF);
            t += 2;
            for (int j = 0; j < 3; j++) {
                byte size =
                        this.data[(this.offset + (t++))];
                GameData.tableNames[j][i] = Text.read(this.data, this.offset + t, size);
                t += size;
            }
            t++;
        }

        showScreen(this.alternate ? 120 : 22, true);
        this.busy3 = false;
    }

    private void loadState2() {
        GameData.stateLength = ((this.data[this.offset] & 0xFF) << 24 | (this.data[(this.offset + 1)] & 0xFF) << 16 | (this.data[(this.offset + 2)] & 0xFF) << 8 | this.data[(this.offset + 3)] & 0xFF);

        for (int t = 0; t < GameData.stateLength; t++) {
            GameData.stateBytes[t] = this.data[(this.offset + 4 + t)];
        }

        GameData.engine.deadline = (System.currentTimeMillis() + 30000L);

        this.loaded = 1;
        GameData.activeSide = GameData.sideOrder[0];
        GameData.engine.side = (byte) (GameData.playerIds[0][0] == localPlayerId() ? 0 : 1);

        GameData.engine.sideFlag = (byte) (GameData.sideStats[0][0] >> GameData.engine.side & 0x1);

        if ((curCode != 1) && (curCode != 0) && (curCode != 16) && (curCode != 17)
                && (curCode != 18) && (curCode != 30) && (curCode != 13)) {
            this.curCode = 1;
            this.curMode = 0;
        }
        if ((anchor != 1) && (anchor != 0) && (anchor != 16) && (anchor != 17)
                && (anchor != 18) && (anchor != 30) && (anchor != 13)) {
            this.anchor = 1;
            this.frame = 0;
        }
        GameData.session.notifyReady();
    }
}
