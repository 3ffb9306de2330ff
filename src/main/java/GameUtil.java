import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/** 
 * Класс служебных методов.
 * Выполняет HTTP запросы, 
 *          читает настройки MIDlet,
 *          разбирает и форматирует строки, 
 *          работает с хранилищем записей и случайными числами.
 */
public final class GameUtil {
	/**
	 * Вспомогательный метод для закрытия соединения.
	 */
	public static final void closeQuietly(Connection c) {
		if (c == null) return;
		try { c.close(); } catch (Exception e) { }
	}

	/**
	 * Вспомогательный метод для закрытия потока ввода.
	 */
	public static final void closeQuietly(InputStream is) {
		if (is == null) return;
		try { is.close(); } catch (Exception e) { }
	}

	protected static aow2ol midlet = null;

	/** Игра MIDlet. */
	public static void setMidlet(aow2ol m) { midlet = m; }

	public static final byte[] emptyBytes = new byte[] { };
	
	private static int sessionCounter = 0;
	private static String phoneNumber = null;

	private static String versionString = "1.0.0";
	public static String displayVersion = "1.0.0";
	public static int versionCode = 0;
	public static String primaryLink = null;

	public static String portalUrl = null;

	public static String secondaryLink = null;

	private static boolean extendedFormat = false;
	public static String[] settingsData = null;
	private static final byte[] emptyKey = new byte[] { };
	public static int serverCode = -1;
	public static String[] primaryServer = null;
	public static String[] secondaryServer = null;
	private static String gameId = null;
	private static String providerId = null;
	public static String languageId = null;
	public static String productId = null;
	private static String channelId = null;
	public static boolean debugMode = false;
	public static int maxRequestSize = 100;
	public static int minRequestSize = 50;
	public static String installId = null;

	private static final byte[] prefixBytes = new byte[] { };
	private static final String prefix = new String(prefixBytes);

	public static final String headerKey = prefix + "";

	public static final String cookieKey = prefix + "";

	public static final String paramKey = prefix + "";

	private static String countKey = prefix + "";

	public static RecordStore dataStore = null;
	
	private static String jadPropPrefix = "JADPRP-";

	// Таблица настроек
	public static final Hashtable settings = new Hashtable();
	
	// Префикс ссылок, которые не подменяются свойствами JAD
	private static byte[] schemeBytes = new byte[] { };
	
	private static final Random random = new Random(System.currentTimeMillis());
	private static byte[] sysPropKeyBytes = new byte[] { };

	/**
	 * Получение с серверов данных {@link #primaryServer первичного} и {@link #secondaryServer вторичного} сервера.
	 * @param stage Номер этапа, подставляемый в запрос.
	 */
	public static final void loadServerList(int stage) {
		if (!getBoolSetting("SMPE", true)) return;
		if (primaryServer == null || secondaryServer == null || serverCode == -1) {
			String replaceTag = "";
			String phone = phoneNumber;
			String params = replaceAllPairs(bytesToUtf(emptyKey, true), new String[] { "", "", "", "", "", "", "", "" }, 
					new String[] { gameId, "" + sessionCounter, replaceTag, phone, "" + stage, channelId, getSetting(""), languageId });
			String[] hosts = new String[] { "", "" };
			String[][] servers = new String[hosts.length][];
			for (int index = 0; index < hosts.length; index++) {
				try {
					byte[] data = httpRequestWithRetry(replaceAll(params, "", hosts[index]), "GET", null, 5);
					DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
					String reply = dis.readUTF();
					closeQuietly(dis);
					String[] fields = splitOn(reply, '|');
					servers[index] = new String[] { null, fields[2], fields[0], fields[1] };
					if (index == 0)
						serverCode = Integer.parseInt(fields[3]);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			primaryServer = servers[0];
			secondaryServer = servers[1];
		}
		gcAndPause();
	}

	public static void loadSettings() {
		extendedFormat = getIntSetting(new String(new byte[] {  }), 0) > 0;
		if (extendedFormat) { 
			phoneNumber = getSystemProperty();
			if (phoneNumber != null && phoneNumber.startsWith("+")) {
				phoneNumber = phoneNumber.substring(1);
			}
		}

		if (getBoolSetting(new String(new byte[] {  }), false)) {
			// Ссылки без заданного префикса читаются из свойств JAD
			String key = "";
			primaryLink = getNonEmptySetting(key);
			if (primaryLink != null && !primaryLink.startsWith(new String(schemeBytes)) && !primaryLink.startsWith("market:")) {
				putSetting(key, jadPropPrefix + primaryLink);
				primaryLink = getNonEmptySetting(key);
			}

			key = "";
			secondaryLink = getNonEmptySetting(key);
			if (secondaryLink != null && !secondaryLink.startsWith(new String(schemeBytes)) && !secondaryLink.startsWith("market:")) {
				putSetting(key, jadPropPrefix + secondaryLink);
				secondaryLink = getNonEmptySetting(key);
			}

			portalUrl = getNonEmptySetting(new String(new byte[] {  }));
		}

		try {
			String serverList = getNonEmptySetting(new String(new byte[] {  }));
			settingsData = parseServerList(serverList);
		} catch (Exception e) { }

		// Настройки GMG из ресурса и свойств MIDlet
		int adv = getIntSetting("gmgPlayerX", 0);
		if (adv == 1) {
			boolean mpe = false;
			String advScheme = "";
			try {
				InputStream is = getResourceStream("/GMG/GMG_settings.txt");
				DataInputStream dis = new DataInputStream(is);
				String line;
				try {
					while ((line = readLine(dis, false)) != null) {
						int index = line.indexOf(':');
						if (index >= 0) {
							String key = line.substring(0, index);
							if (key.equals("")) { 
								String value = line.substring(index + 2, line.length());
								if (value.equals("Off"))
									mpe = false;
								else if (value.equals(""))
									mpe = true;
							}
							if (key.equals("")) {
								advScheme = line.substring(index + 2, line.length());
							}
						}
					}
				} catch (EOFException e) { }
				dis.close();
			} catch (Exception e) { }

			String property = midlet.getAppProperty("");
			if (property == null) {
				property = System.getProperty("");
			}
			if (property != null) {
				if (property.equals("Off")) {
					mpe = false;
				} else if (property.equals("")) {
					property = midlet.getAppProperty("");
					if (property == null) {
						property = System.getProperty("");
					}
					if (property != null) {
						mpe = true;
						advScheme = property;
					}
				}
			}

			if (mpe && advScheme.length() > 0) {
				primaryLink = advScheme;
			} else {
				primaryLink = null;
			}
		}
	}

	/**
	 * Загрузка настроек MIDlet из ресурса и из закодированного свойства JAD.
	 */
	public static void loadConfig() {
		loadSettingsFrom("", true, true);

		try {
			String encoded = midlet.getAppProperty(prefix + new String(new byte[] { 'P' }));
			if (encoded != null) {
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(decodeProperty(encoded)));
				try {
					while (true) settings.put(dis.readUTF(), dis.readUTF());
				} catch (Exception e) { }
				closeQuietly(dis);
			}
		} catch (Exception e) { }

		sessionCounter = getIntSetting(countKey, 0);

		gameId = getSetting("GAME_ID");
		providerId = getSetting("PROV_ID");

		languageId = getSetting("LANG_ID");
		productId = getSetting("PROD_ID");
		getSetting("PORT_ID");

		debugMode = getBoolSetting("", false);

		channelId = getSetting("");

		installId = decodeString("IAID");
	}

	/**
	 * Перенос текстов из {@link #settings хеш-таблицы настроек} в таблицу {@link TextPanel#textTable}.
	 */
	public static void persistPages(CommandHandler c) {
		loadSettingsFrom("", true, false);

		System.gc();
		sleep(10);
		Vector buffer = new Vector(200);
		for (int index = 0; index < TextPanel.textTable.length; index++) {
			int size = 0;
			while (true) {
				String key = "" + index + "_" + size;
				Object val = settings.get(key);
				if (val == null) {
					break;
				}
				settings.remove(key);
				buffer.addElement(val);
				size++;
			}
			buffer.addElement("!");
			if (index == 2) {
				while (buffer.size() <= 20) { // Дополнить содержимое массива до 21 элемента
					buffer.addElement("!");
				}
			}
			TextPanel.textTable[index] = vectorToArray(buffer);
			buffer.removeAllElements();
			System.gc();
			sleep(10);
		}
		String code = new String(TextFont.codeTable[TextFont.MODE_IMAGE]);
		TextFont.keyTable[TextFont.MODE_IMAGE] = TextPanel.verifyLicense(midlet, settings, code, c.layoutUnit);
		gcAndPause();
	}

	/**
	 * Определение версии приложения.
	 */
	public static final void applyVersion() {
		String val = midlet.getAppProperty(new String(new byte[] { }));
		if (val != null) versionString = val;
		try {
			String[] vars = splitOn(versionString, '.');
			versionCode = Integer.parseInt(vars[0] + "" + 
					padToLength(vars[1], '0', 2, true) + 
					padToLength(vars[2], '0', 2, true));
		} catch (Exception e) { }

		displayVersion = versionString;
		if (providerId != null) {
			displayVersion += " (" + providerId + ")";
		}
	}
	
	/**
	 * Чтение строки из потока ввода.
	 * @param utf true — читать строку в формате UTF, иначе читать байты до символа CR.
	 */
	public static final String readLine(DataInputStream dis, boolean utf) throws IOException {
		if (utf)
			return dis.readUTF();
		else {
			StringBuffer line = new StringBuffer();
			try {
				byte b;
				while ((b = dis.readByte()) != 13) {	// found CR
					line.append((char)b);
				}
				dis.readByte();
			} catch (Exception e) { }
			return line.length() > 0 ? line.toString() : null;
		}
	}

	/**
	 * Загрузка из ресурса пар ключ-значение в {@link #settings таблицу настроек}.
	 * @param resName Имя ресурса.
	 * @param settingsOnly true — читать ключи до первого ключа вида T?_, false — читать только такие ключи.
	 */
	private static void loadSettingsFrom(String resName, boolean secondary, boolean settingsOnly) {
		InputStream stream = getResourceStream(resName); DataInputStream dis = stream == null ? null : bufferedStream(stream);
		if (settings.size() == 0)
			settings.put(midlet, new String(TextFont.sourceTables[TextFont.MODE_SAVE]));
		if (dis == null) return;
		try {
			String line;
			while ((line = readLine(dis, true)) != null) {
				int index = line.indexOf(':');
				if (index >= 0) {
					String key = line.substring(0, index);
					String val = line.substring(index + 2, line.length());
					boolean isText = key.charAt(0) == 'T' && key.charAt(2) == '_';
					if (settingsOnly) {
						if (isText) break;
					} else {
						if (!isText) continue;
					}
					settings.put(key, val);
				}
			}
		} catch (EOFException e) { } catch (IOException e) { e.printStackTrace(); } finally {
			if (dis != null) try { dis.close(); } catch (Exception e2) { }
		}
	}

	/**
	 * Получение значения настройки по ключу.
	 * Значения, начинающиеся с префикса jadPropPrefix, заменяются свойством MIDlet с именем после префикса.
	 * @param key Идентификатор параметра настроек.
	 * @return Значение параметра настроек.
	 */
	public static String getSetting(String key) {
		String val = (String)settings.get(key);
		if (val != null && val.startsWith(jadPropPrefix)) {
			try { 
				val = midlet.getAppProperty(val.substring(jadPropPrefix.length()).trim());
			} catch (Throwable e) { 
				val = null;
			}
		}
		return val;
	}

	private static String decodeString(String key) {
		String val = null;
		try {
			val = bytesToUtf(hexToBytes(getSetting(key), 171, false), false);
		} catch (Exception e) { }
		return val;
	}

	/**
	 * Получение из хранилища настроек значений числового типа для настроек.
	 * @param key Идентификатор параметра.
	 * @param defaultValue Значение по умолчанию.
	 * @return Значение параметра или defaultValue, если оно не задано или не является числом.
	 */
	public static int getIntSetting(String key, int defaultValue) {
		String val = getSetting(key);
		int result = defaultValue;
		if (val != null) {
			try {
				result = Integer.parseInt(val);
			} catch (Exception e) { }
		}
		return result;
	}

	/**
	 * Получение из хранилища настроек значений логического типа для настроек.
	 * @param key Идентификатор параметра.
	 * @param defaultValue Значение по умолчанию.
	 * @return Значение параметра или defaultValue, если оно не задано.
	 */
	public static boolean getBoolSetting(String key, boolean defaultValue) {
		String val = getSetting(key);
		if (val == null) return defaultValue;
		if ("1".equals(val) || "true".equals(val) || "TRUE".equals(val))
			return true;
		else
			return false;
	}

	public static void putSetting(String key, String val) {
		settings.put(key, val);
	}

	/**
	 * Получение значения настройки; пустое значение заменяется на null.
	 * @param key Идентификатор параметра.
	 * @return Непустое значение или null.
	 */
	public static String getNonEmptySetting(String key) {
		String val = getSetting(key);
		if (val != null && val.trim().length() <= 0) val = null;
		return val;
	}

	private static String padToLength(String text, char pad, int size, boolean front) {
		try {
			int length = size - text.length();
			for (int index = 0; index < length; index++)
				text = pad + text;
		} catch (Exception e) { }
		return text;
	}

	/**
	 * Разбиение входящей строки на строки, не превышающие заданную ширину.
	 * Разбиение выполняется по символу пробела и по переводу строки; символ '&' заменяется на перевод строки.
	 * @param width Ширина окна в пикселях.
	 * @param str Входящая строка.
	 * @param font Шрифт, которым измеряется ширина текста.
	 */
	public static Vector wrapText(int width, String str, TextFont font) {
		char guardChars[] = new char[] { };
		str = str.replace('&', '\n');

		Vector lines = new Vector();
		if (width <= 0) return lines;
		int end = -1, midWord = 0;
		try {
			do {
				int beg;
				if (midWord == 0) {
					beg = end + 1;
				} else {
					// предыдущая строка разорвана внутри слова: продолжаем с места разрыва
					midWord = 0;
					beg = end;
					end--;
				}
				int last;
				int lineEnd;
				do {
					int offset = str.indexOf(" ", end + 1);
					last = (offset != -1) ? offset : str.length();
					offset = str.indexOf("\n", end + 1);
					lineEnd = (offset != -1) ? offset : str.length();
					if (lineEnd < last) last = lineEnd;
					if (font.measureWidth(str.substring(beg, last)) > width) {
						if (end < beg) {
							// слово шире строки: режем его по ширине
							int fit;
							for (fit = 0; beg + fit < str.length() && font.measureWidth(str.substring(beg, beg + fit)) < width; fit++) { }
							String line = str.substring(beg, beg + fit - 1);
							for (int pos = fit - 1; pos > 0; pos--) {
								int index = 0;
								while (index < guardChars.length) {
									if (line.charAt(pos - 1) != guardChars[index]) {
										index++;
										continue;
									}
									for (int j = 1; j < 5 && pos - 1 - j >= 0; j++) {
										line.charAt(pos - 1 - j);
									}
									fit = pos + 1;
									pos = 0;
									break;
								}
							}
							end = beg + (fit - 1);
							midWord = 1;
						}
						break;
					}
					end = last;
				} while (last != lineEnd && end != str.length());
				int offset = end - 5;
				if (offset > beg && str.charAt(offset) == TextPanel.openChar) {
					end = offset;
				}
				lines.addElement(str.substring(beg, end));
			} while (end < str.length());
			return lines;
		} catch (Exception e) { }
		return lines;
	}

	/**
	 * Замена в строке text всех вхождений target на replacement.
	 * Если text равна null, возвращается null; если target равна null, строка возвращается без изменений; null вместо replacement означает пустую строку.
	 */
	public static String replaceAll(String text, String target, String replacement) {
		if (text == null) return null;
		String result = text;
		if (target == null) return result;
		if (replacement == null) replacement = "";
		int index;
		try {
			while ((index = result.indexOf(target)) >= 0) {
				result = result.substring(0, index) + // <- head
					replacement + // <- replacement
					result.substring(index + target.length()); // <- tail
			}
		} catch (Exception e) { }
		return result;
	}

	private static String replaceAllPairs(String value, String[] keys, String[] values) {
		for (int l = 0; l < keys.length; l++) { // replace pairs
			value = replaceAll(value, keys[l], values[l]);
		}
		return value;
	}

	/**
	 * Разбиение строки на части по разделителю delim.
	 */
	public static String[] splitOn(String text, char delim) {
		int count = 1;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == delim) count++;
		}
		String[] parts = new String[count];
		while (--count > 0) {
			parts[count] = text.substring(text.lastIndexOf(delim) + 1);
			text = text.substring(0, text.lastIndexOf(delim));
		}
		parts[0] = text;
		return parts;
	}

	/**
	 * Открыть сайт в браузере.
	 */
	public static boolean openUrl(String url) {
		if (url != null) {
			gcAndPause();
			boolean res = false;
			try {
				res = midlet.platformRequest(url);
				sleep(res ? 10 : 500L);
			} catch (Exception e) {
				res = false;
			}
			return res;
		} else return false;
	}

	/**
	 * Отправка запроса по http.
	 */
	public static byte[] httpRequest(String url, String method, byte[] body) throws Exception {
		byte[] response = null;
		HttpConnection conn = null;
		DataInputStream dis = null;
		try {
			conn = (HttpConnection)Connector.open(url, Connector.READ_WRITE);
			conn.setRequestMethod(method);
			if (method == "POST") {
				conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
			}
			conn.setRequestProperty("Connection", "close");
			if (body != null) {
				OutputStream os = conn.openDataOutputStream();
				os.write(body);
				os.close();
			}
			if (conn.getResponseCode() == HttpConnection.HTTP_OK) {
				int length = (int)conn.getLength();
				dis = conn.openDataInputStream();

				if (length < 0) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(baos);
					int ch;
					while ((ch = dis.read()) >= 0) {
						dos.write(ch);
					}
					response = baos.toByteArray();
				} else if (length > 0) {
					response = new byte[length];
					dis.readFully(response);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (dis != null) dis.close();
			if (conn != null) conn.close();
		}
		return response;
	}

	/**
	 * До пяти попыток запроса по http с паузой в 700 миллисекунд.
	 */
	private static byte[] httpRequestWithRetry(String url, String method, byte[] body, int ignore) {
		for (int count = 0; count < 5; count++) {
			try {
				byte[] response;
				if ((response = httpRequest(url, method, null)) != null)
					return response;
			} catch (Exception e) { e.printStackTrace(); }
			sleep(700L);
		}
		return null;
	}

	private static int hexDigitValue(int ch) {
	   if (ch >= '0' && ch <= '9') { 
		   ch += -48; // ASCII
	   } else if (ch >= 'A' && ch <= 'Z') {
		   ch += -65 + 10;
	   } else if (ch >= 'a' && ch <= 'z') {
		   ch += -97 + 10;
	   } else {
		   ch = 0;
	   }
	   return ch;
	}

	/**
	 * Преобразование строки шестнадцатеричных цифр в массив байтов, каждый байт складывается по XOR с code.
	 * Если lengthPrefix == true, в первые два байта записывается длина данных.
	 */
	public static byte[] hexToBytes(String hex, int code, boolean lengthPrefix) {
		byte[] out = new byte[(hex.length() >> 1) + (lengthPrefix ? 2 : 0)];
		if (lengthPrefix) {
			out[0] = (byte)((out.length - 2) >> 8 & 255);
			out[1] = (byte)(out.length - 2 & 255);
		}
		for (int inIndex = 0, outIndex = lengthPrefix ? 2 : 0; inIndex < hex.length(); inIndex += 2, outIndex++) {
			byte b = (byte)((hexDigitValue(hex.charAt(inIndex)) << 4 & 240) |
					(hexDigitValue(hex.charAt(inIndex + 1)) & 15));
			out[outIndex] = (byte)(b ^ code);
		}
		return out;
	}

	public static String bytesToUtf(byte[] bytes, boolean hasLength) {
		if (bytes == null) return "";
		byte[] value = bytes;
		if (!hasLength) {
			byte[] prefixed = new byte[value.length + 2];
			int len = value.length;
			prefixed[0] = (byte) (len >> 8);
			prefixed[1] = (byte)len;
			System.arraycopy(value, 0, prefixed, 2, value.length);
			value = prefixed;
		}
		String val = null;
		try { val = new DataInputStream(new ByteArrayInputStream(value)).readUTF(); } catch (IOException e) { }
		return val;
	}

	/**
	 * Декодирование Base64 и снятие цепочного XOR (начальное значение 49).
	 */
	private static byte[] decodeProperty(String encoded) {
		byte[] out;
		byte[] decoded = Base64Decoder.decode(encoded);
		out = new byte[decoded.length];
		byte previous = 49;
		for (int j = 0; j < decoded.length; j++) {
			out[j] = (byte)(previous ^ decoded[j]);
			previous = decoded[j];
		}
		return out;
	}
	
	/**
	 * Вспомогательный метод для освобождения потока.
	 */
	public static final void closeQuietly(OutputStream os) {
		if (os == null) return;
		try { os.close(); } catch (Exception e) { }
	}

	/**
	 * Вспомогательный метод для освобождения хранилища данных.
	 */
	private static void closeQuietly(RecordStore rs) {
		if (rs == null) return;
		try { rs.closeRecordStore(); } catch (Exception e) { }
	}

	/**
	 * Открытие ресурса из JAR MIDlet.
	 */
	public static InputStream getResourceStream(String name) {
		return midlet == null ? null : midlet.getClass().getResourceAsStream(name);
	}

	/**
	 * Получение системного свойства с именем {@link #sysPropKeyBytes}.
	 */
	private static String getSystemProperty() {
		String value = null;
		try {
			value = System.getProperty(new String(sysPropKeyBytes));
		} catch (Throwable e) { } 
		return value;
	}

	/**
	 * Ожидание в миллисекундах (не менее 3).
	 */
	public static void sleep(long millis) {
		if (millis < 3)
			millis = 3;
		try { Thread.sleep(millis); } catch (final InterruptedException error) { }
	}

	/**
	 * Сборка мусора и ожидание 30 миллисекунд.
	 */
	public static void gcAndPause() { System.gc(); sleep(30); }

	/**
	 * Получение потока ввода, при настройке BUFRD полностью считанного в память.
	 */
	public static final DataInputStream bufferedStream(InputStream is) {
		if (getBoolSetting("BUFRD", false)) {
			return new DataInputStream(new ByteArrayInputStream(readAllBytes(is)));
		} else return new DataInputStream(is);
	}

	/**
	 * Чтение всех байтов из потока ввода.
	 */
	public static final byte[] readAllBytes(InputStream is) {
		byte[] bytes = new byte[1024];
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int read;
		try { while ((read = is.read(bytes)) != -1) out.write(bytes, 0, read); } catch (IOException ignore) { }
		try { is.close(); } catch (IOException ignore) { }
		return out.toByteArray();
	}

	public static String[] vectorToArray(Vector vector) {
		String[] array = new String[vector.size()];
		for (int l = 0; l < array.length; l++) {
			array[l] = (String)vector.elementAt(l);
		}
		return array;
	}

	/**
	 * Возврат случайного числа из диапазона [min, max].
	 */
	public static int randomInRange(int min, int max) {
		if (++max <= min) max = min + 1; // [min, min+1)
		return Math.abs(random.nextInt()) % (max - min) + min;
	}

	/**
	 * Чтение записи с индексом 1 из хранилища записей storeName.
	 */
	public static final DataInputStream readRecord(String storeName) {
		RecordStore rs = null;
		DataInputStream dis = null;
		try {
			rs = RecordStore.openRecordStore(storeName, false);
			dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
		} catch (Exception e) { }
		closeQuietly(rs);
		return dis;
	}

	/**
	 * Пересоздание хранилища записей storeName с единственной записью data.
	 * Если data == null, хранилище только удаляется.
	 * @return true при успешной записи или если data == null.
	 */
	public static final boolean writeRecordStore(String storeName, byte[] data) {
		boolean written = false;
		try {
			RecordStore.deleteRecordStore(storeName);
		} catch (Exception e) { }
		if (data != null) {
			RecordStore store = null;
			try {
				store = RecordStore.openRecordStore(storeName, true); 
				store.addRecord(data, 0, data.length);
				written = true;
			} catch (Exception e) { e.printStackTrace(); }
			closeQuietly(store);
		} else written = true;
		return written;
	}

	/** Хранилища записей с сохранёнными именем и ключом игрока. */
	public static String nameRecord = "aow2olname";
	public static String keyRecord = "aow2olkey";

	/** Ответ сервера для покупки: {null, a, b, c}, как у {@link #primaryServer}. */
	public static String[] serverReply = null;

	/** Часы диалога типа 3 и их начальное значение. */
	public static long clock = 0L;
	public static long clockStart = 0L;

	/**
	 * Строка из записи 1 хранилища storeName (writeUTF), или null, если её нет.
	 */
	public static final String loadRecord(String storeName) {
		DataInputStream dis = readRecord(storeName);
		String value = null;
		try {
			if (dis != null) value = dis.readUTF();
		} catch (Exception e) { }
		closeQuietly(dis);
		return value;
	}

	/**
	 * Сохранение строки value (writeUTF) единственной записью хранилища storeName.
	 */
	public static final boolean saveRecord(String storeName, String value) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			new DataOutputStream(baos).writeUTF(value);
		} catch (Exception e) { }
		return writeRecordStore(storeName, baos.toByteArray());
	}

	/**
	 * Скрытые строки не раскодируются: строка возвращается как есть.
	 */
	public static final String decode(String text) {
		return text;
	}

	/**
	 * Разбор закодированной таблицы настроек: строка декодируется, разбивается по символу '|'
	 * и раскладывается в массив из шести строк. Для формата из десяти полей выбирается запись
	 * по префиксу номера телефона; если номер неизвестен или не подходит, возвращается null.
	 */
	private static String[] parseServerList(String buffer) {
		String[] result = null;
		byte[] data = hexToBytes(buffer, CommandHandler.loadingStep, true);
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bais);
		try {
			buffer = dis.readUTF();
		} catch (Exception e) {
			return null;
		} finally {
			try {
				dis.close();
				bais.close();
			} catch (Exception e) { }
		}
		String[] fields = null;
		if ((fields = splitOn(buffer, '|')).length > 7) {
			result = new String[6];
			result[0] = fields[0];
			result[1] = fields[1];
			if (extendedFormat) {
				result[4] = fields[5];
				result[5] = fields[6];
			} else {
				result[4] = fields[7];
			}
			if (fields.length == 10) {
				String phone = phoneNumber;
				if (phone == null) return null;
				if (phone.startsWith("+"))
					phone = phone.substring(1);

				String[] serverNames = splitOn(fields[3], ';');
				String[] serverLogins = splitOn(fields[4], ';');
				String[] serverRegions = splitOn(fields[8], ';');
				String[] codes = splitOn(fields[9], ';');

				for (int l = 0; l < serverRegions.length; l++) {
					if (phone.startsWith(serverRegions[l])) {
						result[1] += serverNames[l] + " (" + codes[l] + ").";
						if (extendedFormat)
							result[1] += " " + fields[2];
						result[2] = serverNames[l];
						result[3] = serverLogins[l];
						return result;
					}
				}
				return null;
			}
			if (extendedFormat) {
				result[1] += " " + fields[2];
				result[2] = fields[3];
				result[3] = fields[4];
			}
		}
		return result;
	}

	static int computeFlag(String param, int key) {
		int seed = PlayerUnit.getSeed();
		int value = 0;

		String val = (String)settings.get(param);
		if (val == null) {
			settings.put(new String(PlayerUnit.headerKeyH), 
					"" + (value = -seed));
			return value;
		}

		value = seed;
		try {
			String idKey = new String(PlayerUnit.headerKeyH);
			String emulator = ((MIDlet)midlet).getAppProperty(idKey);
			String id = new String(hexToBytes(val, key, false));

			boolean equals;
			if ((equals = id.equals(new String(PlayerUnit.headerKeyK)))) {
				return value;
			}
			if (emulator.startsWith(new String(PlayerUnit.shiftTable)) &&
					emulator.startsWith(new String(PlayerUnit.shiftTable))) {
				if (emulator.startsWith(new String(PlayerUnit.shiftTable)))
					emulator = emulator.substring(PlayerUnit.shiftTable.length);
				if (emulator.startsWith(new String(PlayerUnit.urlPrefixB)))
					emulator = emulator.substring(PlayerUnit.urlPrefixB.length);

				String[] temp = splitOn(emulator, '/');
				String[] possible = splitOn(id, '$');
				for (int l = 0; l < possible.length; l++) {
					if (temp[0].indexOf(possible[l]) >= 0) {
						equals = true;
						break;
					}
				}
			}
			int exit = 0;
			byte[] buffer = new byte[emulator.length()];
			{
				int j = buffer.length, k = 0;
				for (int l = 0; l < j; l++, k++) {
					if (k >= idKey.length()) 
						k = 0;
					buffer[l] = (byte)(idKey.charAt(k) & emulator.charAt(l));
					if (buffer[l] == 0)
						exit += 1;
				}
			}
			if (equals)
				value = -(exit * idKey.length()) - value;
			settings.put(idKey, "" + value); 
		} catch (Exception e) {
		}
		return value;
	}
	
}
