/*
 * Fetches an advertisement over HTTP and shows it in a form on the MIDlet's display. init builds
 * the request URL and starts a load task (state 0) on its own thread. That task reads a stored
 * client id, sends a GET request, parses the XML reply by plain string search, saves a newly
 * issued client id to a record store and downloads the ad image. showAd starts a show task (state
 * 1) and polls until it ends; that task shows the form and waits on the static showing flag, which
 * the command callbacks clear. The ad fields and the loading and showing flags are static and
 * shared by every thread the class starts, so init must run before showAd, and showAd returns
 * false until a load has filled in both the image and the link.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class DialogHelper implements Runnable, CommandListener, ItemCommandListener {
    private static javax.microedition.lcdui.Image adImage = null;
    private static String adText = null;
    private static String adUrl = null;
    private static String requestUrl = null;
    private static Display display = null;
    private static MIDlet midlet = null;
    private static Displayable previousDisplayable = null;
    private static int adWidth = 0;
    private static int adHeight = 0;
    /**
     * Selects what run does: 0 loads and 1 shows. The finally block in run sets it back to -1,
     * which is what showAd polls for. It is volatile so the polling thread sees that change.
     */
    private volatile byte taskState = -1;
    private static Form adForm = null;
    private static Command okCommand = null;
    private static Command cancelCommand = null;
    /**
     * Set by the show task and cleared by commandAction on the UI thread; it is volatile so the
     * wait loop in run sees the change.
     */
    private static volatile boolean showing = false;
    private static boolean userAccepted = false;
    private static String formTitle = null;
    private static String okLabel = "GO";
    private static String cancelLabel = "Cancel";
    private static String recordStoreName = "sgiuyq";
    /**
     * True while a load task runs. showAd refuses to show during a load, and a new load task waits
     * until it is false.
     */
    private static volatile boolean loading = false;
    /**
     * When false, an accepted ad at once starts a fresh load for the next ad; when true, no new
     * load is started after acceptance.
     */
    private static boolean waitForUser = false;
    private static final byte[] urlBytes = new byte[]{0, 86, 104, 116, 116, 112, 58, 47, 47, 109, 50, 109, 49, 46, 105, 110, 110, 101, 114, 45, 97, 99, 116, 105, 118, 101, 46, 99, 111, 109, 47, 115, 105, 109, 112, 108, 101, 77, 50, 77, 47, 99, 108, 105, 101, 110, 116, 82, 101, 113, 117, 101, 115, 116, 65, 100, 63, 97, 105, 100, 61, 91, 105, 100, 93, 38, 118, 61, 83, 109, 50, 109, 45, 49, 46, 53, 46, 49, 38, 112, 111, 61, 91, 112, 111, 114, 116, 93};
    private static final String imageMarker = new String(new byte[]{60, 116, 110, 115, 58, 73, 109, 97, 103, 101, 62});
    private static String hexDigits = "0123456789ABCDEF";
    /**
     * This must stay below hexDigits because static initializers run in textual order and
     * buildPercentTable reads hexDigits; above it, the table would be built from a null string.
     */
    private static String[] percentEscapes = buildPercentTable();

    private DialogHelper(byte state) {
        this.taskState = state;
    }

    /**
     * The ad id replaces "[id]" in the URL template and 519 replaces "[port]". display and midlet
     * are set here, and show tasks use them. The first load runs on its own thread, so this
     * returns before the ad is fetched.
     */
    public static final void init(MIDlet owner, String adId, int reserved, int width, int height) {
        midlet = owner;
        display = Display.getDisplay(owner);
        requestUrl = GameUtil.bytesToUtf(urlBytes, true);
        requestUrl = replaceAll(requestUrl, "[id]", adId);
        requestUrl = replaceAll(requestUrl, "[port]", new StringBuffer().append("").append(519).toString());
        adWidth = width;
        adHeight = height;
        startTask((byte) 0);
    }

    public static final boolean showAd(String title, String okText, String cancelText, boolean waitForUserFlag) {
        waitForUser = waitForUserFlag;
        formTitle = title;
        // Proceeds only when no load is running, a load has produced both an image and a link, and
        // no form is up; otherwise it returns false at once and nothing is shown.
        if (!loading && adImage != null && adUrl != null && !showing) {
            if (okText != null) {
                okLabel = okText;
            }

            if (cancelText != null) {
                cancelLabel = cancelText;
            }

            // A null ok or cancel text keeps the label from the last call, which starts as "GO" or
            // "Cancel".
            DialogHelper helper = startTask((byte) 1);

            // Blocks the caller, checking every 20 ms, until the show task's finally resets
            // taskState, that is, after the user has answered and the previous screen has been
            // restored.
            while (helper.taskState != -1) {
                sleepQuietly(20L);
            }

            return userAccepted;
        } else {
            return false;
        }
    }

    /**
     * Each call starts a new thread. The returned helper lets the caller watch that task's
     * taskState.
     */
    private static final DialogHelper startTask(byte state) {
        DialogHelper helper = new DialogHelper(state);
        (new Thread(helper)).start();
        return helper;
    }

    private static final void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception ignored) {
        }

    }

    /**
     * The store is created if absent. Record 1 holds the 8-byte long written by the load task. An
     * empty store or any failure yields 0, which the load task treats as having no id yet.
     */
    private static final long readStoredClientId() {
        long clientId = 0L;

        try {
            Object stream = null;
            RecordStore store;
            if ((store = RecordStore.openRecordStore(recordStoreName, true)).getNumRecords() != 0) {
                byte[] record = store.getRecord(1);
                stream = new ByteArrayInputStream(record);
            }

            // The store can be closed before parsing because the record's bytes are already held
            // in the array.
            store.closeRecordStore();
            if (stream != null) {
                clientId = (new DataInputStream((InputStream) stream)).readLong();
                ((InputStream) stream).close();
            }
        } catch (Exception ignored) {
        }

        return clientId;
    }

    /**
     * Throws if the start marker is missing. A missing end marker also throws, because substring
     * gets -1. After each replacement of &amp; with & the value is rescanned, so "a&amp;amp;b"
     * becomes "a&b".
     */
    private static String extractTag(String source, String startMarker, String endMarker) throws Exception {
        int markerIndex;
        if ((markerIndex = source.indexOf(startMarker)) == -1) {
            throw new Exception(new StringBuffer().append("no ").append(startMarker).toString());
        } else {
            int start = markerIndex + startMarker.length();
            String value = source.substring(start, source.indexOf(endMarker, start));

            int entityIndex;
            for (; (entityIndex = value.indexOf("&amp;")) != -1; value = new StringBuffer().append(value.substring(0, entityIndex)).append("&").append(value.substring(entityIndex + "&amp;".length())).toString()) {
            }

            return value;
        }
    }

    /**
     * Returns "" for null input and null if readUTF fails on malformed or truncated data; the load
     * task treats both as an error.
     */
    private static String readUtf(byte[] data, boolean flag) {
        if (data == null) {
            return "";
        } else {
            int length = data.length;
            // Prepend a two-byte length so the bytes can be read as a modified UTF-8 string
            byte[] prefixed = new byte[data.length + 2];
            prefixed[0] = (byte) (length >> 8);
            prefixed[1] = (byte) length;
            System.arraycopy(data, 0, prefixed, 2, data.length);
            data = prefixed;
            String text = null;

            try {
                // readUTF first reads the two-byte big-endian length written above, then decodes
                // that many bytes as modified UTF-8.
                text = (new DataInputStream(new ByteArrayInputStream(data))).readUTF();
            } catch (IOException ignored) {
            }

            return text;
        }
    }

    /**
     * Returns null for a null source and the source unchanged for a null target, and treats a null
     * replacement as empty. Each pass rebuilds the string and searches again from the start, e.g.
     * ("a[id]b", "[id]", "7") gives "a7b".
     */
    private static String replaceAll(String source, String target, String replacement) {
        if (source == null) {
            return null;
        } else {
            String result = source;
            if (target == null) {
                return result;
            } else {
                if (replacement == null) {
                    replacement = "";
                }

                try {
                    int index;
                    for (; (index = result.indexOf(target)) >= 0; result = new StringBuffer().append(result.substring(0, index)).append(replacement).append(result.substring(index + target.length())).toString()) {
                    }
                } catch (Exception ignored) {
                }

                return result;
            }
        }
    }

    /**
     * Holds "%XX" with uppercase hex for each of the 256 byte values, e.g. 32 gives "%20" and 255
     * gives "%FF"; urlEncode indexes it by byte value.
     */
    private static String[] buildPercentTable() {
        String[] result = new String[256];
        StringBuffer buffer = new StringBuffer();

        for (int i = 0; i < result.length; ++i) {
            buffer.setLength(0);
            buffer.append('%');
            buffer.append(hexDigits.charAt((i & 0xF0) >> 4));
            buffer.append(hexDigits.charAt(i & 0x0F));
            result[i] = buffer.toString();
        }

        return result;
    }

    /**
     * Letters, digits and -_.!~*'() pass through and a space becomes '+'. Any other character is
     * written as its UTF-8 bytes, each as %XX.
     */
    private static String urlEncode(String source) {
        if (source == null) {
            return null;
        } else {
            StringBuffer buffer = new StringBuffer();
            int length = source.length();

            for (int i = 0; i < length; ++i) {
                char ch = source.charAt(i);
                if ('A' <= ch && ch <= 'Z') {
                    buffer.append(ch);
                } else if ('a' <= ch && ch <= 'z') {
                    buffer.append(ch);
                } else if ('0' <= ch && ch <= '9') {
                    buffer.append(ch);
                } else if (ch == ' ') {
                    buffer.append('+');
                } else if (ch != '-' && ch != '_' && ch != '.' && ch != '!' && ch != '~' && ch != '*' && ch != '\'' && ch != '(' && ch != ')') {
                    if (ch <= 127) {
                        buffer.append(percentEscapes[ch]);
                    } else if (ch <= 2047) {
                        // Two-byte form for 128..2047, e.g. 'é' (233): 192|(233>>6) is 195 and
                        // 128|(233&63) is 169, giving "%C3%A9".
                        buffer.append(percentEscapes[192 | ch >> 6]);
                        buffer.append(percentEscapes[128 | ch & 63]);
                    } else {
                        // Three-byte form above 2047, e.g. '€' (8364) gives 226, 130 and 172,
                        // which is "%E2%82%AC".
                        buffer.append(percentEscapes[224 | ch >> 12]);
                        buffer.append(percentEscapes[128 | ch >> 6 & 63]);
                        buffer.append(percentEscapes[128 | ch & 63]);
                    }
                } else {
                    buffer.append(ch);
                }
            }

            return buffer.toString();
        }
    }

    /**
     * The finally block resets taskState on every path, including exceptions, so a waiting showAd
     * always returns.
     */
    public final void run() {
        try {
            switch (this.taskState) {
                case 0:
                    // Waits until no other load or show is running before the shared ad fields are
                    // cleared.
                    while (loading || showing) {
                        sleepQuietly(30L);
                    }

                    loading = true;
                    // Clearing the fields first means showAd returns false during a load and after
                    // a failed one.
                    adImage = null;
                    adText = null;
                    adUrl = null;
                    sleepQuietly(60L);
                    long idValue = readStoredClientId();

                    try {
                        // Optional parameters are appended only when set, e.g. width 176 and
                        // height 208 add "&w=176&h=208". cid is sent only once an id has been
                        // stored.
                        String requestUrlWithParams = this.requestUrl;
                        if (adWidth > 0) {
                            requestUrlWithParams = new StringBuffer().append(requestUrlWithParams).append("&w=").append(adWidth).toString();
                        }
                        if (adHeight > 0) {
                            requestUrlWithParams = new StringBuffer().append(requestUrlWithParams).append("&h=").append(adHeight).toString();
                        }
                        if (idValue != 0L) {
                            requestUrlWithParams = new StringBuffer().append(requestUrlWithParams).append("&cid=").append(idValue).toString();
                        }

                        try {
                            // The platform name is optional. If it is missing, empty or fails to
                            // read, the URL is left without "&ua=".
                            String userAgent = System.getProperty("microedition.platform");
                            if (userAgent != null && userAgent.length() > 0) {
                                requestUrlWithParams = new StringBuffer().append(requestUrlWithParams).append("&ua=").append(urlEncode(userAgent)).toString();
                            }
                        } catch (Exception ignored) {
                        }

                        byte[] response;
                        // A null or empty response skips parsing, so the ad fields stay null and
                        // showAd keeps returning false.
                        if ((response = GameUtil.httpRequest(requestUrlWithParams, "GET", null)) != null && response.length > 0) {
                            String xml;
                            if ((xml = readUtf(response, false)) == null || xml.length() == 0) {
                                throw new Exception("xml null");
                            }

                            // When no id is stored, the reply's Client Id is required: a missing
                            // tag or a bad number throws to the outer catch and ends the load. The
                            // parsed id overwrites record 1, or is added when the store is empty;
                            // failures while saving are ignored.
                            if (idValue == 0L) {
                                long clientId = Long.parseLong(extractTag(xml, "Client Id=\"", "\""));

                                try {
                                    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                                    DataOutputStream dataStream = new DataOutputStream(byteStream);
                                    dataStream.writeLong(clientId);
                                    dataStream.close();
                                    byte[] record = byteStream.toByteArray();
                                    RecordStore store = RecordStore.openRecordStore(recordStoreName, true);
                                    try {
                                        if (store.getNumRecords() != 0) {
                                            store.setRecord(1, record, 0, record.length);
                                        } else {
                                            store.addRecord(record, 0, record.length);
                                        }
                                    } finally {
                                        // A full store throws above; it is closed all the same.
                                        store.closeRecordStore();
                                    }
                                } catch (Exception ignored) {
                                }
                            }

                            // Any Error value other than "OK" ends the load; the value goes into
                            // the message that is logged.
                            String errorCode = extractTag(xml, "Error=\"", "\"");
                            if (!"OK".equals(errorCode)) {
                                throw new Exception(new StringBuffer().append("ia-stat-").append(errorCode).toString());
                            }

                            // The image URL is the text between the image marker and the next '<'.
                            String imageUrl = extractTag(xml, imageMarker, "<");
                            byte[] imageData;
                            // The fields are set in this order. If the image downloads but the URL
                            // tag is missing, adImage is set and adUrl stays null, so showAd still
                            // refuses. A missing Text tag leaves adText null, and the form then
                            // shows the image alone.
                            if ((imageData = GameUtil.httpRequest(imageUrl, "GET", null)) != null && imageData.length > 0) {
                                adImage = javax.microedition.lcdui.Image.createImage(imageData, 0, imageData.length);
                                adUrl = extractTag(xml, "<tns:URL>", "<");
                                adText = extractTag(xml, "<tns:Text>", "<");
                            }
                        }
                    } catch (Exception e) {
                        // Every exception raised in the load lands here, so loading is still
                        // cleared below.
                        System.out.println(new StringBuffer().append("error ia ").append(e.getMessage()).toString());
                        e.printStackTrace();
                    }

                    loading = false;
                    return;
                case 1:
                    showing = true;
                    userAccepted = false;
                    okCommand = new Command(okLabel, Command.OK, 1);
                    cancelCommand = new Command(cancelLabel, Command.CANCEL, 2);
                    adForm = new Form(formTitle);
                    ImageItem imageItem;
                    (imageItem = new ImageItem(null, adImage, Item.LAYOUT_CENTER, null, Item.BUTTON)).setDefaultCommand(okCommand);
                    imageItem.setItemCommandListener(this);
                    adForm.append(imageItem);
                    if (adText != null) {
                        adForm.append(adText);
                    }

                    adForm.addCommand(okCommand);
                    adForm.setCommandListener(this);
                    // The current screen is saved so it can be restored whatever the user chooses.
                    previousDisplayable = display.getCurrent();
                    display.setCurrent(adForm);
                    long startTime = System.currentTimeMillis();
                    boolean cancelAdded = false;

                    // The cancel command only appears after the ad has been shown for a while
                    while (showing) {
                        sleepQuietly(30L);
                        // Cancel is added only after 6000 ms, so for the first six seconds the
                        // form can only be accepted. Math.abs lets the timer still expire if the
                        // clock moves backwards.
                        if (!cancelAdded && Math.abs(System.currentTimeMillis() - startTime) >= 6000L) {
                            cancelAdded = true;
                            adForm.addCommand(cancelCommand);
                        }
                    }

                    if (userAccepted) {
                        try {
                            // platformRequest asks the device to open the ad link. A failure is
                            // printed, and the previous screen is still restored below.
                            midlet.platformRequest(adUrl);
                            sleepQuietly(1000L);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Starts a load for the next ad right away unless the caller asked for
                        // waitForUser.
                        if (!waitForUser) {
                            startTask((byte) 0);
                        }
                    }

                    display.setCurrent(previousDisplayable);
                    Thread.yield();
                    adForm = null;
                    return;
                default:
                    return;
            }
        } finally {
            this.taskState = -1;
        }

    }

    /**
     * Only OK is checked here because okCommand is the only command attached to the image item.
     */
    public final void commandAction(Command command, Item item) {
        if (command == okCommand) {
            userAccepted = true;
            showing = false;
        }

    }

    /**
     * Either form command ends the wait loop in the show task; only OK sets userAccepted, which
     * showAd returns.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            userAccepted = true;
            showing = false;
        } else if (command == cancelCommand) {
            userAccepted = false;
            showing = false;
        }

    }
}
