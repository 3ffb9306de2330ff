import javax.microedition.lcdui.CommandListener;

public class CommandHandler implements CommandListener{

    protected final String[] labels = {null, null, null};

    int initialized;

    String label;

    boolean active3;

    int loadPhase;

    private int token;

    protected String[] items = null;

    long frameTime = 0;

    String name;

    int loaded = 0;
    boolean changed;

    private int connectTimeout;

    String extraData;

    private int delayB;
    private int delayC;

    int frame2;
    int height;
    int index;
    int kind2;
    int count;

    private int mode2;
    int level2;
    int flags3;

    String text;

    protected boolean paused = false;
    int depth;
    byte hint;
    byte turn;
    short angle;
    byte margin;
    byte step;
    int focus;
    int savedPos;
    int xPos;
    int yPos;
    int position;
    int pageIndex;
    int anchor;
    int frame;
    int base;
    boolean visible;

    long timer;

    private boolean inMenu;
    private boolean inAlpha;
    private int digitLimit;

    boolean hasTarget;
    boolean flagOne;
    int score;
    int rowIndex;
    int lastIndex;
    boolean dirty;


    byte[] data;
    int dataLen;

    private int defaultName;

    private int defaultRate;

    private int defaultLevel;

    private int defaultAmount;

    private int baseOffset;

    int cellType;

    private int bonusValue;

    int offset;

    boolean busy3;
    String owner;

    private void parseHeader() {
        setCounter((data[offset] & 0xFF) << 24
                | (data[offset + 1] & 0xFF) << 16
                | (data[offset + 2] & 0xFF) << 8
                | (data[offset + 3] & 0xFF));
        if (getCounter() != 0) {
            HintBox.showHint(getCounter());
        }

        count = data[offset + 4];
        kind2 = (count & 0x01) + (count >> 1 & 0x01) + (count >> 2 & 0x01);

        cellType = data[offset + 5];

        int i = 7;
        Game.listCount = data[offset + 6];
        for (int j = 0; j < Game.listCount; j++) {
            Game.listIds[j] = data[offset + i++];
        }

        defaultName = (data[offset + i] & 0xFF) << 24
                | (data[offset + i + 1] & 0xFF) << 16
                | (data[offset + i + 2] & 0xFF) << 8
                | (data[offset + i + 3] & 0xFF);
        i += 4;

        defaultRate = (data[offset + i] & 0xFF) << 24
                | (data[offset + i + 1] & 0xFF) << 16
                | (data[offset + i + 2] & 0xFF) << 8
                | (data[offset + i + 3] & 0xFF);
        i += 4;

        defaultLevel = (data[offset + i] & 0xFF) << 24
                | (data[offset + i + 1] & 0xFF) << 16
                | (data[offset + i + 2] & 0xFF) << 8
                | (data[offset + i + 3] & 0xFF);
        i += 4;

        for (int j = 0; j < 6; j++) {
            Game.headerFlags[j] = data[offset + i++];
        }
        for (int j = 0; j < 3; j++) {
            Game.headerValues[j] = (short) (((data[offset + i] & 0xFF) << 8) + (data[offset + i + 1] & 0xFF));
            i += 2;
        }

        baseOffset = (data[offset + i] & 0xFF) << 24
                | (data[offset + i + 1] & 0xFF) << 16
                | (data[offset + i + 2] & 0xFF) << 8
                | (data[offset + i + 3] & 0xFF);
        i += 4;

        Game.optionCount = data[offset + i];
        i++;
        for (int j = 0; j < Game.optionCount; j++) {
            Game.options[j] = data[offset + i];
            i++;
        }

        Game.extraCount = data[offset + i];
        i++;
        for (int j = 0; j < Game.extraCount; j++) {
            Game.extras[j] = data[offset + i];
            i++;
        }

        owner = "" + (((data[offset + i] & 0xFF) << 8) + (data[offset + i + 1] & 0xFF)) + "<";
        i += 2;

        mode2 = data[offset + i];
        i++;

        level2 = data[offset + i];
        i++;

        Game.headerMode = data[offset + i];
        i++;

        Game.entryCount = data[offset + i];
        i++;

        for (int j = 0; j < Game.entryCount; j++) {
            Game.entries[j] = data[offset + i];
            i++;
        }

        defaultAmount = (data[offset + i] & 0xFF) << 24 | (data[offset + i + 1] & 0xFF) << 16
                | (data[offset + i + 2] & 0xFF) << 8 | (data[offset + i + 3] & 0xFF);
        i += 4;

        connectTimeout = data[offset + i] * 1000;
        i++;

        delayC = data[offset + i] * 1000;
        i++;

        delayB = data[offset + i] * 1000;
        i++;

        int rankRecord;
        rankRecord = data[offset + i];
        i++;

        flags3 = rankRecord;
        if ((rankRecord & 0x04) != 0) {
            Game.featureMasks[3] |= 0x4000;
        }
        if ((rankRecord & 0x08) != 0) {
            Game.featureMasks[5] |= 0x0020;
        }

        bonusValue = (short) (((data[offset + i++] & 0xFF) << 8) + (data[offset + i++] & 0xFF));


        i++;

        i++;

        i += 4;

        for (int j = 0; j < 3; j++) {
            Game.limits[j] = (short) data[offset + i++];
        }

        int stringLen;
        if ((stringLen = data[offset + i++]) > 0) {
            name = "";
            for (int j = 0; j < stringLen; j++) {
                name += (char) (data[offset + i++] & 0xFF);
            }
        }

        if (Game.session.mode > 0 && Game.session.mode <= 4) {
            extraData = "";
        }
        saveState();

    }

    private void readStatus() {
        for (int i = 0; i < Game.statusValues.length; i++) {
            Game.statusValues[i] = 0;
        }
        Game.statusCode = (data[offset] & 0xFF) << 8 | (data[offset + 1] & 0xFF);

        setPhase(55, true);
        busy3 = false;
    }

    private void handleAction(int action) {

        initialized = action;
        Game.title = "";

        int pos = data[offset];
        Game.title = TextUtil.readText(data, offset + 1, pos);
        pos++;

        int bufferIndex = ((data[offset + pos] & 0xFF) << 8) + (data[offset + pos + 1] & 0xFF);
        pos += 2;

        TextUtil.showText(TextUtil.readText(data, offset + pos, bufferIndex), 1);

        switch (action) {
            case 2:
            case 8:
                if (Game.match.overlayMode != 0 && Game.match.overlayShown) {
                    angle = 270;
                    turn = 0;
                }


                Game.markers.selection = -1;
                Game.markers.viewMode = (action == 2 ? (byte) 1 : (byte) 2);
                Game.match.overlayMode = 0;
                hint = 4;

                base = -1;
                setPhase((action == 2 ? 42 : 92), true);
                dirty = true;


                break;
            case 3:
                setPhase(54, true);
                break;
            case 4:
                setPhase(87, true);
                anchor = 50;
                frame = 0;
                this.initialized = 1;


                break;
            case 5:
                if (hasTarget) {
                    base = 102;
                    focus = 11;
                } else {
                    if (inMenu) {
                        base = 17;
                        focus = digitLimit - 27;
                    } else {
                        if (inAlpha) {
                            base = 48;
                            focus = 6;
                        } else {
                            base = 88;
                            focus = lastIndex;
                        }
                    }
                }

                savedPos = pageIndex;

                setPhase(2, true);
                break;
            case 6:

                int labelPos = pos + bufferIndex;

                label = "";
                byte cur = data[offset + labelPos++];

                for (int n = 0; n < cur; n++) {
                    label += (char) (data[offset + labelPos++] & 0xFF);
                }
                if (!Game.match.login.complete) {
                    label += "&p2=" + Game.match.login.token;
                }

                active3 = data[offset + labelPos] > 0;


                setPhase(89, true);
                break;
            case 7:
                scheduleTimeout(127);
                break;
            default:
                if (initialized == 0 && (Game.session.mode == 1 || Game.session.mode == 2)) {
                    setCounter(0);
                    Game.listCursor = 0;
                    Game.listCount = 0;
                    saveState();
                }

                if (Game.session.mode == 0x42) {
                    base = 1;
                    focus = 0;
                    savedPos = 0;
                    Game.match.overlayMode = 0;
                    hint = 4;
                    loaded = 0;
                    Game.match.moving = false;
                    Game.match.scrolling = false;

                }

                setPhase(15, true);

                break;
        }
        if (action != 7) {
            busy3 = false;
        }
    }

    static void scheduleTimeout(int value) {
        Game.pendingEvent = value;
        Game.eventPending = true;
        Game.eventTime = Game.match.currentTime + 5000;
    }

    private void parseSession() {
        loadPhase = data[offset];

        token = ((data[offset + 1] & 0xFF) << 24) | ((data[offset + 2] & 0xFF) << 16)
                | ((data[offset + 3] & 0xFF) << 8) | (data[offset + 4] & 0xFF);

        Game.title = "";
        int nameLen = data[offset + 5];

        for (int n = 0; n < nameLen; n++) {
            Game.title += (char) (data[offset + 6 + n] & 0xFF);
        }

        int len = ((data[offset + 6 + nameLen] & 0xFF) << 8)
                | (data[offset + 7 + nameLen] & 0xFF);

        TextUtil.showText(TextUtil.readText(data, offset + nameLen + 8, len), 1);

        setPhase(31, true);
        busy3 = false;

    }

    void reset() {
    }

    // Applies the next update in sequence: both length-prefixed blocks are copied into the
    // shared packet buffer, then decoded in two passes.
    private void processPacket() {
        if ((((data[offset] & 0xFF) << 8) + (data[offset + 1] & 0xFF)) == Game.expectedSeq[0] && (((data[offset] & 0xFF) << 8) + (data[offset + 1] & 0xFF)) > Game.lastSeq
                && blocksFit(offset + 3)) {
            Game.lastSeq++;


            reset();

            if (index >= 0) {
                index = -2;
            }

            int pos = offset + 3;
            int len = 0;
            int cnt;

            for (cnt = ((data[pos] & 0xFF) << 8) + (data[pos + 1] & 0xFF) + 2; cnt > 0; cnt--) {
                Game.packet[len++] = data[pos++];
            }

            for (cnt = ((data[pos] & 0xFF) << 8) + (data[pos + 1] & 0xFF) + 2; cnt > 0; cnt--) {
                Game.packet[len++] = data[pos++];
            }

            dataLen = len;

            for (int type = 0; type < 2; type++) {
                Game.readPos = 0;
                for (int n = 0; n < 2; n++) {
                    int end = Game.readPos + (((Game.packet[Game.readPos] & 0xff) << 8) + (Game.packet[Game.readPos + 1] & 0xff)) + 2;

                    byte kind = Game.packet[Game.readPos + 2];
                    Game.readPos += 3;

                    loop:
                    while (Game.readPos < end) {
                        if (!decodeOp(kind, type)) {
                            Game.readPos = end;
                            break loop;
                        }
                    }
                }

            }


            dataLen = 0;
            step = 0;
            margin = 0;
            Game.match.syncState = 3;
            Game.selected = -1;

            if (depth == 1 && Game.expectedSeq[0] < 2) {
                scheduleTimeout(2);
            }
            frame2 = 0;
        }
    }

    private boolean blocksFit(int pos) {
        int len = 0;
        for (int n = 0; n < 2; n++) {
            if (pos < 0 || pos + 2 > data.length) {
                return false;
            }
            int cnt = ((data[pos] & 0xFF) << 8) + (data[pos + 1] & 0xFF) + 2;
            if (pos + cnt > data.length || len + cnt > Game.packet.length) {
                return false;
            }
            pos += cnt;
            len += cnt;
        }
        return true;
    }

    // Decodes one operation at the read position; in phase 0 only operations below 3 are applied,
    // in phase 1 the unit lists of operations 0 to 2 are skipped.
    private boolean decodeOp(int unit, int phase) {
        if (phase == 0 && Game.packet[Game.readPos] >= 3) {
            return false;
        }

        int pos = Game.readPos + 1;
        byte[] cells = Game.match.unitData;

        switch (Game.packet[Game.readPos]) {
            case 0:
                pos++;
                if (phase == 1) {
                    pos += Game.packet[Game.readPos + 1] * 6;
                } else {
                    for (int n = 0; n < Game.packet[Game.readPos + 1]; n++) {

                        if (Game.packet[pos + 3] == 127) {
                            if ((cells[2929 + Game.packet[pos]] & 0x60) == 0
                                    && Game.match.tables[Game.match.tableOffsets[69] + cells[2323 + Game.packet[pos]]] >= 2) {
                                cells[1717 + Game.packet[pos]] = Game.packet[pos + 1];
                                cells[1818 + Game.packet[pos]] = Game.packet[pos + 2];
                                cells[1919 + Game.packet[pos]] = 127;
                                cells[1111 + Game.packet[pos]] = 0;
                                cells[4545 + Game.packet[pos]] = 0;
                                cells[707 + Game.packet[pos]] = cells[404 + Game.packet[pos]];
                                cells[1515 + Game.packet[pos]] = 1;
                            }
                        } else {
                            if ((cells[2929 + Game.packet[pos]] & 0x60) == 0 && Game.packet[pos + 5] == 1) {
                                cells[3535 + Game.packet[pos]] = -1;
                            } else {
                                cells[3535 + Game.packet[pos]] = Game.packet[pos + 1];
                                cells[3636 + Game.packet[pos]] = Game.packet[pos + 2];
                            }
                            if ((cells[2929 + Game.packet[pos]] & 0x60) == 0
                                    && (Game.packet[pos + 5] == 1 || Game.packet[pos + 5] == 0)) {
                                cells[4545 + Game.packet[pos]] = 0;
                            } else {
                                cells[4545 + Game.packet[pos]] = 1;
                            }
                            if (Game.packet[pos + 5] != 1 && Game.packet[pos + 5] != 0) {
                                touchCell(Game.packet[pos]);
                            }
                            cells[1717 + Game.packet[pos]] = Game.packet[pos + 1];
                            cells[1818 + Game.packet[pos]] = Game.packet[pos + 2];
                            cells[1111 + Game.packet[pos]] = 0;
                            cells[1919 + Game.packet[pos]] = Game.packet[pos + 3];
                            cells[3131 + Game.packet[pos]] = Game.packet[pos + 4];
                            cells[1515 + Game.packet[pos]] = (byte) (Game.packet[pos + 5] > 0 ? 1 : 0);
                            cells[2828 + Game.packet[pos]] &= 0xbf;
                            if ((cells[2828 + Game.packet[pos]] & 0x80) != 0) {
                                cells[1515 + Game.packet[pos]] = 0;
                            }
                        }

                        cells[2828 + Game.packet[pos]] &= 0xf8;
                        cells[2727 + Game.packet[pos]] = cells[2525 + Game.packet[pos]] = cells[2626 + Game.packet[pos]] = 0;
                        cells[2222 + Game.packet[pos]] = cells[2020 + Game.packet[pos]] = cells[2121 + Game.packet[pos]] = 0;
                        pos += 6;
                    }
                }
                break;

            case 1:
                pos++;
                if (phase == 1) {
                    pos += Game.packet[Game.readPos + 1];
                } else {
                    for (int n = 0; n < Game.packet[Game.readPos + 1]; n++) {
                        cells[2828 + Game.packet[pos]] |= 0x40;
                        pos++;
                    }
                }
                break;

            case 2:
                pos++;
                if (phase == 1) {
                    pos += Game.packet[Game.readPos + 1];
                } else {
                    for (int n = 0; n < Game.packet[Game.readPos + 1]; n++) {
                        touchCell(Game.packet[pos]);

                        if (cells[1919 + Game.packet[pos]] == 127) {
                            cells[1919 + Game.packet[pos]] = 0;

                            cells[1717 + Game.packet[pos]] = cells[0 + Game.packet[pos]];
                            cells[1818 + Game.packet[pos]] = cells[101 + Game.packet[pos]];
                        }

                        cells[2828 + Game.packet[pos]] &= 0xf8;
                        cells[2727 + Game.packet[pos]] = cells[2525 + Game.packet[pos]] = cells[2626 + Game.packet[pos]] = 0;
                        cells[2222 + Game.packet[pos]] = cells[2020 + Game.packet[pos]] = cells[2121 + Game.packet[pos]] = 0;

                        pos++;
                    }
                }
                break;

            case 3:
                pos += 2;

                if (cells[6767 + Game.packet[Game.readPos + 1]] >= 0) {
                    for (int n = cells[6767 + Game.packet[Game.readPos + 1]];
                            n < 60 && Game.markers.ownerIds[n] == Game.packet[Game.readPos + 1];
                            n++) {
                        Game.markers.ownerIds[n] = 0;
                    }
                    cells[6767 + Game.packet[Game.readPos + 1]] = -1;
                }

                if (Game.packet[Game.readPos + 2] > 0) {
                    byte slot;

                    if ((slot = Game.markers.allocSlot(Game.packet[Game.readPos + 2])) >= 0) {
                        for (byte k = 0; k < Game.packet[Game.readPos + 2]; k++) {
                            Game.markers.ownerIds[slot + k] = Game.packet[Game.readPos + 1];
                            Game.markers.slotX[slot + k] = Game.packet[pos];
                            Game.markers.slotY[slot + k] = Game.packet[pos + 1];
                            pos += 2;
                        }
                        cells[6767 + Game.packet[Game.readPos + 1]] = slot;
                    }
                } else if (cells[6868 + Game.packet[Game.readPos + 1]] >= 0) {
                    byte slot;
                    if ((slot = Game.markers.allocSlot(1)) >= 0) {
                        Game.markers.ownerIds[slot] = Game.packet[Game.readPos + 1];
                        Game.markers.slotX[slot] = cells[6868 + Game.packet[Game.readPos + 1]];
                        Game.markers.slotY[slot] = 0;
                        cells[6767 + Game.packet[Game.readPos + 1]] = slot;
                    }
                }
                break;

            case 4:
                pos += 4;
                boolean fail;
                fail = true;
                for (int y = Game.packet[Game.readPos + 4];
                        fail && y < Game.packet[Game.readPos + 4]
                        + (Game.packet[Game.readPos + 1] >= 0x79
                        ? (byte) 1 : Game.match.typeSizes[19][Game.packet[Game.readPos + 1]]);
                        y++) {

                    for (int x = Game.packet[Game.readPos + 3];
                            fail && x < Game.packet[Game.readPos + 3]
                            + (Game.packet[Game.readPos + 1] >= 0x79
                            ? (byte) 1 : Game.match.typeSizes[18][Game.packet[Game.readPos + 1]]);
                            x++) {
                        if (Game.match.grid[y][x] != 0) {
                            fail = false;

                            if (unit == Game.match.localPlayer) {
                                Game.match.playerStats[unit][4] += Game.match.costs[Game.match.costOffsets[6] + Game.packet[Game.readPos + 2]];
                                score += Game.match.costs[Game.match.costOffsets[6] + Game.packet[Game.readPos + 2]] << 1;
                                if ((flags3 & 0x02) != 0 && index == -1 && score != computeScore()) {
                                    initSlot(6);
                                }
                                if (Game.packet[Game.readPos + 1] < 0xf) {
                                    Game.match.playerStats[Game.match.localPlayer][1]--;

                                }
                            }
                        }
                    }

                }

                if (fail) {
                    if (unit != Game.match.localPlayer) {
                        Game.match.playerStats[unit][4] -= Game.match.costs[Game.match.costOffsets[6] + Game.packet[Game.readPos + 2]];
                        score -= Game.match.costs[Game.match.costOffsets[6] + Game.packet[Game.readPos + 2]] << 1;
                        if ((flags3 & 0x02) != 0 && index == -1 && score != computeScore()) {
                            initSlot(7);
                        }
                    }
                    if (Game.packet[Game.readPos + 1] < 0xf) {
                        placeSprite(Game.packet[Game.readPos + 1], Game.packet[Game.readPos + 3], Game.packet[Game.readPos + 4], unit, 0, false);
                    } else {
                        Game.match.grid[Game.packet[Game.readPos + 4]][Game.packet[Game.readPos + 3]]
                                = (short) (Game.packet[Game.readPos + 1] >= 0x79 ? Game.packet[Game.readPos + 1] : 1001 + (unit * 100));
                        hint = 4;
                    }
                }

                break;

            case 5:
                pos += 2;
                cells[6868 + Game.packet[Game.readPos + 1]] = Game.packet[Game.readPos + 2];
                cells[6767 + Game.packet[Game.readPos + 1]] = (byte) (10000 / (100 + (Game.playerBonuses[unit][4] * Game.bonusRates[4]) / 100));
                cells[6565 + Game.packet[Game.readPos + 1]] = 0;
                Game.markers.seenMask |= 1L << Game.packet[Game.readPos + 2];

                if (unit != Game.match.localPlayer) {
                    Game.match.playerStats[unit][4] -= (Game.match.costs[Game.match.costOffsets[7] + Game.packet[Game.readPos + 2]] * 100) / (100 + (Game.playerBonuses[unit][4] * Game.bonusRates[5]) / 100);
                    score -= ((Game.match.costs[Game.match.costOffsets[7] + Game.packet[Game.readPos + 2]] * 100) / (100 + (Game.playerBonuses[unit][4] * Game.bonusRates[5]) / 100)) << 1;
                    if ((flags3 & 0x02) != 0 && index == -1 && score != computeScore()) {
                        initSlot(8);
                    }
                }
                break;

            case 6:
                pos += 3;
                cells[6161 + Game.packet[Game.readPos + 1]] = Game.packet[Game.readPos + 2];
                cells[6262 + Game.packet[Game.readPos + 1]] = Game.packet[Game.readPos + 3];
                break;

            case 7:
                pos++;
                Game.markers.setValue(Game.packet[Game.readPos + 1], cells[5454 + Game.packet[Game.readPos + 1]] & 0xff);
                break;

            case 8:
                Game.markers.clearSlots(unit);
                Game.deadlines[unit] = Game.match.gameTime + (((((Game.packet[pos] & 0xff) << 8) + (Game.packet[pos + 1] & 0xff)) * 60) << 3);
                pos += 2;

                for (int n = 0; n < 17; n++) {
                    Game.playerSetup[unit][n] = Game.packet[pos++];
                }

                for (int n = 0; n < 2; n++) {
                    if (Game.playerSetup[unit][n + 6] > 0) {
                        for (int k = 1 + (unit * 50); k <= 50 + (unit * 50); k++) {
                            if (((16447 >> cells[k + 2323]) & 1) == (n ^ 1)) {
                                int tmp = cells[k + 404] & 1;

                                byte kindByte = Game.match.levels[0][cells[k + 2323]];
                                cells[k + 1212] = Game.match.tables[Game.match.tableOffsets[tmp + 25 + ((Game.playerSetup[unit][n + 6] - 1) << 1)]
                                        + Game.match.tables[Game.match.tableOffsets[20 + (tmp << 1)] + kindByte] + cells[k + 1212]];
                            }
                        }

                        int nz = Game.match.tableOffsets[33 + (unit << 1) + n];

                        while (nz < Game.match.tableOffsets[33 + (unit << 1) + n + 1]) {
                            Game.match.levels[0][Game.match.tables[nz]] -= Game.playerSetup[unit][n + 6];
                            nz++;
                        }
                    }
                }
                Game.markers.ready[unit] = true;
                break;

        }
        Game.readPos = pos;
        return true;
    }
}
