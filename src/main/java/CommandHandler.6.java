import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.rms.RecordStore;

public class CommandHandler implements CommandListener {
    protected final String[] labels = {
            null, null, null
    };
    int phase;
    String message;
    boolean confirmed;
    private byte state = 0;
    protected int volume = 0;
    String title;
    int seed;
    int loaded = 0;
    long startTime;
    long lastTime;
    private int timeout;
    String key;
    private int shortTimeout;
    private int idleTimeout;
    boolean active4;
    boolean firstPass = true;
    int total;
    int height;
    int value;
    private Counter counter2 = new Counter(0);
    int limit;
    private int storedSetting;
    String caption;
    protected boolean paused = false;
    boolean busy;
    int firstOption;
    int secondOption;
    int optionToggle;
    int connectionType;
    boolean alternate;
    int result;
    byte status;
    short marker;
    byte flags;
    byte level;
    int homeY;
    int spacing;
    int depth;
    private int step;
    int posX;
    int posY;
    int lastX;
    int lastY;
    int extent;
    int anchor;
    int scale;
    int homeX;
    protected static byte kind = 0;
    private int delay;
    boolean enabled;
    byte cursorRow;
    boolean muted;
    int commandType;
    byte[] data;
    byte selected;
    int offset;
    boolean busy3;
    int entryIndex;
    int storedOption;
    int bandA;
    int storedChoice;
    int storedLevel;
    private int pendingBytes;
    private int keyIndex;
    private int seedShift;
    private int checksum;
    private int checksumByte;
    byte[][][] table = new byte[2][2][2];

    private int readEntry(int rel) {
        int pos = offset + rel, nameLen, strLen, descLen;

        Globals.entityIds[entryIndex] = ((data[pos] & 0xff) << 24) | ((data[pos + 1] & 0xff) << 16) | ((data[pos + 2] & 0xff) << 8) | (data[pos + 3] & 0xff);
        pos += 4;
        nameLen = (data[pos++] & 0xff);

        Globals.nameOffsets[entryIndex + 1] = Globals.nameOffsets[entryIndex];
        for (int j = 0; j < nameLen; j++)
            Globals.nameBytes[Globals.nameOffsets[entryIndex + 1]++] = data[pos++];

        strLen = (data[pos++] & 0xff) << 8 |
                (data[pos++] & 0xff);

        Globals.stringOffsets[entryIndex + 1] = Globals.stringOffsets[entryIndex];
        for (int j = 0; j < strLen; j++)
            Globals.stringBytes[Globals.stringOffsets[entryIndex + 1]++] = data[pos++];
        Globals.wordA[entryIndex] = (short)(((data[pos++] & 0xff) << 8) | (data[pos++] & 0xff));
        Globals.byteA[entryIndex] = (byte)data[pos++];
        Globals.byteB[entryIndex] = (byte)data[pos++];
        Globals.wordB[entryIndex] = (short)(((data[pos++] & 0xff) << 8) |
                (data[pos++] & 0xff));

        for (int j = 0; j < 17; j++)
            Globals.attrs[j][entryIndex] = (byte)data[pos++];
        descLen = (data[pos++] & 0xff) << 8 |
                (data[pos++] & 0xff);

        Globals.descOffsets[entryIndex + 1] = Globals.descOffsets[entryIndex];
        for (int j = 0; j < descLen; j++)
            Globals.descBytes[Globals.descOffsets[entryIndex + 1]++] = data[pos++];

        return pos - (offset + rel);
    }

    private void readBlock() {
        boolean firstBlock = false;

        int count = ((data[offset + 4] & 0xff) << 8) |
                (data[offset + 5] & 0xff);

        firstBlock = firstPass;
        int pos = 6;
        firstPass = false;
        // Drop the oldest units when the new ones would not fit
        if (Globals.unitCount + count > Globals.maxUnits) {
            int num = Globals.unitCount + count - Globals.maxUnits;
            if (!firstBlock) {
                Globals.unitController.dropOldest(num);
            }

            for (int i = Globals.stateOffsets[num]; i < Globals.stateOffsets[Globals.unitCount]; i++) {
                Globals.stateBytes[i - Globals.stateOffsets[num]] = (byte)Globals.stateBytes[i];
            }

            for (int i = 0; i < 2; i++) {
                for (int j = Globals.tileOffsets[i][num]; j < Globals.tileOffsets[i][Globals.unitCount]; j++) {
                    Globals.tileBytes[i][j - Globals.tileOffsets[i][num]] = Globals.tileBytes[i][j];
                }
            }

            int b1 = Globals.stateOffsets[num];
            int l = Globals.tileOffsets[0][num];
            int j1 = Globals.tileOffsets[1][num];

            for (int k = num; k <= Globals.unitCount; k++) {
                Globals.stateOffsets[k - num] = (short)(Globals.stateOffsets[k] - b1);

                for (int i = 0; i < 2; i++) {
                    Globals.tileOffsets[i][k - num] = (short)(Globals.tileOffsets[i][k] - (i == 0 ? l : j1));
                }
            }

            for (int k = num; k < Globals.unitCount; k++) {
                Globals.kinds[k - num] = (byte)Globals.kinds[k];
                for (int i = 0; i < 2; i++) {
                    Globals.intValues[i][k - num] = Globals.intValues[i][k];
                }

                Globals.levels[k - num] = (byte)Globals.levels[k];
                Globals.flagsB[k - num] = (byte)Globals.flagsB[k];
            }

            Globals.unitCount -= num;
            if (!active4) {
                if ((Globals.scrollIndex -= num) < 0) {
                    Globals.scrollIndex = 0;
                }
            }
        }

        int size;
        for (int i = 0; i < count; i++) {
            size = readRecord(pos);
            pos += size;
            Globals.unitCount++;
        }

        if (count > 0 || firstBlock) {
            Globals.unitController.refresh(Globals.viewA, Globals.viewB, Globals.viewC, firstBlock ? 0 : Globals.unitCount - count);
            if (active4 || Globals.unitCount - count > 0 || firstBlock) {
                Globals.scrollIndex = Globals.unitCount - 1;
            }
        }
    }

    private int readRecord(int rel) {
        int pos = offset + rel, l1, i2;
        int i, j, k;
        if (Globals.game.battleActive) {
            Globals.fieldA = (data[pos] & 0xff) << 24 |
                    (data[pos + 1] & 0xff) << 16 |
                    (data[pos + 2] & 0xff) << 8 |
                    (data[pos + 3] & 0xff);
            pos += 13;
            for (int j1 = 0; j1 < 3; j1++) {
                l1 = (data[pos++] & 0xff);
                pos += l1;
            }
            pos += 2;

            Globals.countA = ((data[pos++] & 0xff) << 8) |
                    (data[pos++] & 0xff);

            for (int j1 = 0; j1 < Globals.countA; j1++)
                Globals.recordBytes[j1] = (byte)data[pos++];

            Globals.unitStats = Globals.game.frameStartTime;
        }
        else {
            Globals.fieldB = (data[pos] & 0xff) << 24 |
                    (data[pos + 1] & 0xff) << 16 |
                    (data[pos + 2] & 0xff) << 8 |
                    (data[pos + 3] & 0xff);
            pos += 4;

            Globals.kinds[Globals.unitCount] = (byte)data[pos++];

            for (j = 0; j < 2; j++) {
                Globals.intValues[j][Globals.unitCount] = (data[pos] & 0xff) << 24 |
                        (data[pos + 1] & 0xff) << 16 |
                        (data[pos + 2] & 0xff) << 8 |
                        (data[pos + 3] & 0xff);
                pos += 4;
            }

            l1 = (data[pos++] & 0xff);
            Globals.stateOffsets[Globals.unitCount + 1] = Globals.stateOffsets[Globals.unitCount];

            for (i = 0; i < l1; i++) {
                Globals.stateBytes[Globals.stateOffsets[Globals.unitCount + 1]++] = (byte)data[pos++];
            }

            for (int j1 = 0; j1 < 2; j1++) {
                if (j1 == 0 && (Globals.kinds[Globals.unitCount] == 2 || Globals.kinds[Globals.unitCount] == 3)) {
                    Globals.stateBytes[Globals.stateOffsets[Globals.unitCount + 1]++] = (byte)(byte)123;
                }

                if ((i2 = (data[pos++] & 0xff)) > 0) {
                    Globals.stateBytes[Globals.stateOffsets[Globals.unitCount + 1]++] = (byte)(j1 == 0 ? 32 : 125);
                }

                Globals.tileOffsets[j1][Globals.unitCount + 1] = Globals.tileOffsets[j1][Globals.unitCount];

                // Bytes before this index belong to an escape sequence and are kept out of the tile text
                k = 0;
                for (int k1 = 0; k1 < i2; k1++) {
                    if (data[pos] == (byte)-70) {
                        k = k1 + 5;
                    }
                    else if (data[pos] == (byte)-69) {
                        k = k1 + 1;
                    }

                    Globals.stateBytes[Globals.stateOffsets[Globals.unitCount + 1]++] = data[pos];
                    if (k1 >= k) {
                        Globals.tileBytes[j1][Globals.tileOffsets[j1][Globals.unitCount + 1]++] = data[pos++];
                    }
                    else {
                        pos++;
                    }
                }
            }

            Globals.levels[Globals.unitCount] = (byte)data[pos++];
            Globals.flagsB[Globals.unitCount] = (byte)data[pos++];

            Globals.stateBytes[Globals.stateOffsets[Globals.unitCount + 1]++] = (byte)(byte)38;

            l1 = (data[pos++] & 0xff) << 8 |
                    (data[pos++] & 0xff);

            for (int j1 = 0; j1 < l1; j1++) {
                Globals.stateBytes[Globals.stateOffsets[Globals.unitCount + 1]++] = data[pos++];
            }
        }

        return pos - (offset + rel);
    }

    private void readHeader() {
        entryIndex = (byte)data[offset];
        int pos = offset + 1;

        for (int j = 0; j < entryIndex; j++) {
            Globals.entityIds[j] = (byte)data[pos++];

            int k = (data[pos++] & 0xff);
            Globals.actionOffsets[j + 1] = Globals.actionOffsets[j];
            for (int n = 0; n < k; n++) {
                Globals.actionBytes[Globals.actionOffsets[j + 1]++] = (byte)data[pos++];
            }
        }
        seekTo(88, true);
        busy3 = false;
    }

    private void readExtendedHeader() {
        bandA = ((data[offset] & 0xff) << 24) |
                ((data[offset + 1] & 0xff) << 16) |
                ((data[offset + 2] & 0xff) << 8) |
                (data[offset + 3] & 0xff);

        entryIndex = ((data[offset + 4] & 0xff) << 8) |
                (data[offset + 5] & 0xff);
        int pos = offset + 6, i;

        for (i = 0; i < entryIndex; i++) {
            Globals.entityIds[i] = ((data[pos] & 0xff) << 24) | ((data[pos + 1] & 0xff) << 16) | ((data[pos + 2] & 0xff) << 8) | (data[pos + 3] & 0xff);
            pos += 4;
            int j = (data[pos++] & 0xff);
            Globals.nameOffsets[i + 1] = Globals.nameOffsets[i];
            for (int j2 = 0; j2 < j; j2++)
                Globals.nameBytes[Globals.nameOffsets[i + 1]++] = (byte)data[pos++];
            j = (data[pos++] & 0xff);
            Globals.actionOffsets[i + 1] = Globals.actionOffsets[i];
            for (int k2 = 0; k2 < j; k2++)
                Globals.actionBytes[Globals.actionOffsets[i + 1]++] = (byte)data[pos++];
        }

        seekTo(110 - delay, true);
        busy3 = false;
    }

    // The counter is stored with a fixed offset
    final void setCounter(int i) {
        if (i == 0) {
            Settings.cachedData = null;
            Settings.cachedTable = null;
        }
        counter2.set(i + 12321);
    }

    final int getCounter() {
        return counter2.get() - 12321;
    }

    final void copyBuffer() {
        try {
            for (int i = 0; i < Globals.responseLength; i++) {
                data[i] = Globals.responseBytes[i];
            }
            return;
        } catch (Exception exception) {
            return;
        }
    }

    final void saveState() {
        Exception exception;
        RecordStore recordstore = null;
        try {
            try {
                RecordStore.deleteRecordStore("aow2olhc");
            } catch (Exception _ex) {
            }
            recordstore = RecordStore.openRecordStore("aow2olhc", true);
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            dataoutputstream.writeInt(Globals.game.registration.code);
            dataoutputstream.writeByte(Globals.game.sessionState);
            dataoutputstream.writeByte(Globals.game.productionLevel);
            // Format version of the saved record
            dataoutputstream.writeByte(3);
            dataoutputstream.writeByte(Globals.savedFlag);
            dataoutputstream.write(Globals.keyBuf);
            dataoutputstream.writeByte(Globals.muted);
            dataoutputstream.write(Globals.saveBuf);
            dataoutputstream.writeInt(Settings.seedValue);
            dataoutputstream.writeByte(storedSetting);
            dataoutputstream.writeByte(firstOption);
            dataoutputstream.writeByte(secondOption);
            dataoutputstream.writeByte(optionToggle);
            dataoutputstream.writeByte(storedOption);
            dataoutputstream.writeByte(storedChoice);
            dataoutputstream.writeByte(storedLevel);
            dataoutputstream.writeByte(connectionType);
            dataoutputstream.writeByte(key.length());
            for (int i = 0; i < key.length(); i++) {
                dataoutputstream.writeByte(key.charAt(i));
            }

            dataoutputstream.writeByte(Globals.codeLength);
            for (int i = 0; i < Globals.codeLength; i++) {
                dataoutputstream.writeByte(Globals.codes[i]);
            }

            byte[] abyte0 = encodeBytes(bytearrayoutputstream.toByteArray());
            dataoutputstream.close();
            recordstore.addRecord(abyte0, 0, abyte0.length);
            recordstore.closeRecordStore();
        } catch (Exception exception1) {
            exception = exception1;
            exception.printStackTrace();
        }
    }

    // Masks the bytes with a random key that is appended at the end
    private static byte[] encodeBytes(byte[] abyte0) {
        byte[] abyte1 = new byte[abyte0.length + 4];

        int seed = Globals.random.nextInt(-1) & 0x7fffffff;

        for (int j = 0; j < abyte0.length; j++) {
            abyte1[j] = (byte)(abyte0[j] ^ seed >> ((j & 3) << 3));
        }

        for (int i = 0; i < 4; i++) {
            abyte1[abyte0.length + i] = (byte)(seed >> ((i & 3) << 3));
        }

        return abyte1;
    }

    private static byte[] decodeBytes(byte[] abyte0) {
        try {
            byte[] abyte1 = new byte[abyte0.length - 4];
            int i = 0;

            for (int k = 0; k < 4; k++) {
                i |= (abyte0[abyte1.length + k] & 0xff) << ((k & 3) << 3);
            }

            for (int j = 0; j < abyte1.length; j++) {
                abyte1[j] = (byte)(abyte0[j] ^ i >> ((j & 3) << 3));
            }

            return abyte1;
        } catch (Exception exception) {
            return null;
        }
    }

    final void loadState() {
        DataInputStream datainputstream = null;
        try {
            Globals.game.volume = Globals.game.scriptBytes[32];
            Globals.game.seed = Globals.game.scriptBytes[33];
            Globals.game.loaded = 0;
            boolean flag = false;
            RecordStore recordstore;
            recordstore = RecordStore.openRecordStore("aow2olhc", true);
            byte version = 0;

            if (recordstore.getNumRecords() > 0) {
                byte[] abyte0 = recordstore.getRecord(1);
                abyte0 = decodeBytes(abyte0);
                try {
                    ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
                    datainputstream = new DataInputStream(bytearrayinputstream);
                    Globals.game.registration.code = datainputstream.readInt();
                    Globals.game.sessionState = datainputstream.readByte();
                    Globals.game.productionLevel = datainputstream.readByte();

                    try {
                        version = datainputstream.readByte();
                        Globals.savedFlag = datainputstream.readByte();
                        datainputstream.read(Globals.keyBuf);
                        Globals.muted = datainputstream.readByte();
                        datainputstream.read(Globals.saveBuf);
                        datainputstream.readInt();
                        storedSetting = datainputstream.readByte();
                        firstOption = datainputstream.readByte();
                        secondOption = datainputstream.readByte();
                        optionToggle = datainputstream.readByte();
                        storedOption = datainputstream.readByte();
                        storedChoice = datainputstream.readByte();
                        storedLevel = datainputstream.readByte();
                        connectionType = datainputstream.readByte();
                        byte byte0 = datainputstream.readByte();
                        key = "";
                        for (int i = 0; i < byte0; i++) {
                            key = (new StringBuffer()).append(key).append((char)(datainputstream.readByte() & 0xff)).toString();
                        }

                        Globals.codeLength = datainputstream.readByte();
                        for (int k = 0; k < Globals.codeLength; k++) {
                            Globals.codes[k] = datainputstream.readByte();
                        }
                    } catch (Exception exception1) {
                        exception1.printStackTrace();
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }

                if (datainputstream != null) {
                    datainputstream.close();
                }
            }

            if (version >= 3) {
                flag = Globals.game.registration.checkCode(Globals.game.registration.code);

                // Integrity check over the game's stored values
                int i = (Globals.game.volume ^ Globals.game.scriptBytes[Globals.game.scriptOffsets[0] + 38]) ^ Globals.game.seed ^ Globals.game.loaded;
                for (int j = 0; j < 8; j++) {
                    i = i & 1 | i >> 1;
                }

                if (flag) {
                    flag = i == 0;
                }
            }

            recordstore.closeRecordStore();

            if (!flag) {
                Globals.game.registration.checkCode(0);
                Globals.game.sessionState = -1;
                firstOption = Config.sizeClass == 0 ? Globals.firstOptions.length - 1 : Config.sizeClass == 1 ? 2 : 0;
                secondOption = Config.sizeClass == 0 ? Globals.secondOptions.length - 1 : Config.sizeClass == 1 ? 1 : 0;
                optionToggle = 1;
                connectionType = Settings.getSetting("DCNTYPE", 1);
                Globals.codes[0] = 43;
                Globals.codes[1] = 55;
                Globals.codeLength = 2;
            }

            if (connectionType != 0) {
                checkReady();
            }

            if (Config.sizeClass == 2) {
                secondOption = 0;
                firstOption = 0;
            }
            if (Config.sizeClass == 1) {
                firstOption = 2;
                secondOption = 1;
            }

            if (Config.soundEnabled) {
                seekTo(7, true);
            } else {
                seekTo(0, true);
            }

            byte production = Globals.game.productionLevel;
            Globals.game.productionLevel = production;

            Globals.game.aiEnabled = production >= 2;
            Globals.game.hudVisible = production > 0;
            Globals.game.mapVisible = production > 0;
            Globals.game.statusVisible = production > 0;
            Globals.game.menuVisible = production > 0;
            Globals.game.cursorVisible = production > 0;
            Globals.game.selectedTab = production > 0 ? (byte) 0 : (byte) 1;

            if (production == 0) {
                Globals.random.margin = (byte) (Config.rowCount - Layout.defaultStep);
            }
            if (production > 0) {
                Globals.random.margin = Config.rowCount;
                if (Globals.game.battleActive) {
                    Globals.random.seed = (byte) Math.min(Globals.random.seed, Globals.random.title - Config.rowCount);
                }
            }
            commandType = -100;
            saveState();
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    static boolean checkReady() {
        return Globals.game.notificationQueue.isReady();
    }

    private void writeBits(int i, int j, boolean flag) {
        for (int k = 0; k < j; k++) {
            int l = i >> ((j - 1 - k) << 3);
            if (flag) {
                l = l ^ Globals.game.scriptBytes[Globals.game.scriptOffsets[161] + keyIndex] ^ seed >> (24 - 8 * seedShift);
                seedShift = seedShift + 1 & 3;
                keyIndex = (keyIndex + 1) % 15;
            }
            int b = l & 0xff;
            checksum ^= b << (8 * checksumByte);
            checksumByte ^= 1;
            Globals.bufferOut[Globals.bufferPos++] = (byte) b;
            pendingBytes++;
            // Every three bytes are turned into four base64 characters in place
            if (pendingBytes == 3) {
                encodeBase64Group(Globals.bufferOut, Globals.bufferPos - 3, 3);
                pendingBytes = 0;
                Globals.bufferPos++;
            }
        }
    }

    private static void encodeBase64Group(byte[] abyte0, int i, int j) {
        int k = 0;
        for (int l = 0; l < j; l++) {
            k += (abyte0[i + l] & 0xff) << 16 - l * 8;
        }
        for (int i1 = 0; i1 <= j; i1++) {
            abyte0[i + i1] = (byte) Globals.alphabet[(k >> 18 - i1 * 6) & 0x3f];
        }
    }

    static String getVideoEncodings() {
        Globals.game.seed += Globals.game.scriptBytes[Globals.game.scriptOffsets[0] + 36];
        String s = System.getProperty("video.encodings");
        return s != null ? s : "";
    }

    protected static void allocateArrays() {
        kind = (byte) ((Ui.fonts[0].getSize() + (Ui.fonts[0].getSize() > 12 ? 2 : 0)));
        Globals.maxUnits = Config.sizeClass == 0 ? 100 : Config.sizeClass == 1 ? 50 : 25;
        Globals.stateBytes = new byte[Config.sizeClass == 0 ? 10000 : Config.sizeClass == 1 ? 5000 : 2500];
        Globals.stateOffsets = new short[Globals.maxUnits + 1];
        Globals.tileBytes = new byte[2][Globals.maxUnits * 25];
        Globals.tileOffsets = new short[2][Globals.maxUnits + 1];
        Globals.intValues = new int[2][Globals.maxUnits];
        Globals.kinds = new byte[Globals.maxUnits];
        Globals.levels = new byte[Globals.maxUnits];
        Globals.flagsB = new byte[Globals.maxUnits];
        Globals.slotCount = Config.sizeClass == 0 ? 100 : Config.sizeClass == 1 ? 50 : 10;
        Globals.nameBytes = new byte[(Config.sizeClass == 0 ? Globals.slotCount : 80) * 25 + 500];
        Globals.nameOffsets = new short[(Config.sizeClass < 2 ? Globals.slotCount : 20) + 1];
        Globals.entityIds = new int[(Config.sizeClass < 2 ? Globals.slotCount : 40)];
        Globals.unitBaseIds = new byte[Globals.slotCount];
        Globals.unitLevels = new byte[Globals.slotCount];
        Globals.unitHpArr = new int[Globals.slotCount];
        Globals.unitAtkArr = new int[Globals.slotCount];
        Globals.unitDefArr = new int[Globals.slotCount];
        Globals.unitStatFlags = new byte[6][Globals.slotCount];
        Globals.unitPosArr = new int[3][Globals.slotCount];
        Globals.unitLayoutArr = new int[Globals.slotCount];
        Globals.actionBytes = new byte[Globals.slotCount * 30];
        Globals.actionOffsets = new short[(Config.sizeClass < 2 ? Globals.slotCount : 40) + 1];
        Globals.rowBytes = new byte[Globals.slotCount * 25];
        Globals.rowOffsets = new short[Globals.slotCount + 1];
        Globals.sideA = new byte[Globals.slotCount];
        Globals.sideB = new byte[Globals.slotCount];
        Globals.cellBytes = new byte[Globals.slotCount * 25];
        Globals.cellOffsets = new short[Globals.slotCount + 1];
        Globals.cellA = new short[Globals.slotCount];
        Globals.cellB = new short[Globals.slotCount];
        Globals.cellC = new short[Globals.slotCount];
        Globals.randIdx = new int[Globals.slotCount];
        Globals.pendingTable = new short[3][Globals.slotCount];
        Globals.extraBytes = new byte[Globals.slotCount * 25];
        Globals.extraOffsets = new short[Globals.slotCount + 1];
        Globals.slotValues = new int[Globals.slotCount];
        Globals.slotFlags = new byte[7][Globals.slotCount];
        Globals.slotStats = new int[4][Globals.slotCount];
        Globals.fieldBytes = new byte[4][Globals.slotCount * 25];
        Globals.fieldOffsets = new short[4][Globals.slotCount + 1];
        Globals.slotCounts = new short[4][Globals.slotCount];
        Globals.slotTotals = new short[Globals.slotCount];
        Globals.noteBytes = new byte[Globals.slotCount * 25];
        Globals.noteOffsets = new short[Globals.slotCount + 1];
        Globals.slotTypes = new byte[Globals.slotCount];
        Globals.slotStates = new byte[Globals.slotCount];
    }

    // Falls back to defaults when a timeout is out of range
    private void clampTimeouts() {
        if (timeout < 2000 || timeout > 60000) {
            timeout = 15000;
        }
        if (shortTimeout < 1000 || shortTimeout > 40000) {
            shortTimeout = 5000;
        }
        if (idleTimeout < 2000 || idleTimeout > 60000) {
            idleTimeout = 14000;
        }
    }

    final void begin() {
        startTime = System.currentTimeMillis();
        seed = Globals.random.nextInt(-1) & 0x7fffffff;
        Globals.request.commandCode = Globals.game.battleActive ? 64 : 61;
        enterState(2);
        phase = 2;
        posX = lastX = homeX;
        posY = lastY = homeY;
        Globals.request.send();
    }
}
