/*
 * Reads the basic-data record from a health card through the Java PC/SC API and returns it as a
 * string map. getData lists the readers and picks the first one holding a card. read then selects
 * the card application and fetches a 57-byte record, which it slices into named fields. A token
 * stored earlier by setCsrf is copied into every result under "csrf", and reader or card failures
 * come back as a "result" value rather than as exceptions.
 */
package helper;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

/**
 * 透過PC/SC讀取健保卡基本資料
 */
public class HealthCardReader {

    //選取健保卡應用程式(AID D1 58 00 00 01 00 00 00 00 00 00 00 00 00 11 00)
    private static final byte[] SELECT_NHI = {0x00, (byte) 0xA4, 0x04, 0x00, 0x10,
        (byte) 0xD1, 0x58, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x11, 0x00};
    //讀取基本資料
    private static final byte[] READ_BASIC = {0x00, (byte) 0xCA, 0x11, 0x00, 0x02, 0x00, 0x00};
    private static final int SW_OK = 0x9000;
    private static final Charset BIG5 = Charset.forName("Big5");
    //登入token，隨讀卡資料回傳
    private static volatile String csrf = "";

    /**
     * 列出讀卡機名稱，每個一行
     *
     * @return 讀卡機名稱，沒有讀卡機時為空字串
     */
    public static String getReaderList() {
        // With one reader the result is its name plus "\r\n"; a failed listing counts as no
        // readers.
        StringBuilder list = new StringBuilder();
        for (CardTerminal terminal : terminals()) {
            list.append(terminal.getName()).append("\r\n");
        }
        return list.toString();
    }

    public static void setCsrf(String csrf) {
        HealthCardReader.csrf = csrf;
    }

    /**
     * 讀取第一台插有卡片的讀卡機中的健保卡
     *
     * @return 卡片資料，result為SUCCESS或FAIL加上錯誤碼與訊息
     */
    public static Optional<Map<String, String>> getData() {
        Map<String, String> data = new HashMap<>();
        data.put("csrf", csrf);
        List<CardTerminal> terminals = terminals();
        if (terminals.isEmpty()) {
            data.put("result", "FAIL1:找不到讀卡機");
            return Optional.of(data);
        }
        // FAIL2 is set first and replaced only when read runs, so if no reader has a card it stays
        // the result; only the first reader with a card is read.
        data.put("result", "FAIL2:讀卡機中沒有卡片");
        try {
            for (CardTerminal terminal : terminals) {
                if (terminal.isCardPresent()) {
                    read(terminal, data);
                    break;
                }
            }
        } catch (CardException ex) {
            // Replaces any result already set but leaves fields already put; e.g. a failing
            // disconnect after SUCCESS leaves the card fields beside a FAIL3 result.
            data.put("result", "FAIL3:卡片讀取失敗(" + ex.getMessage() + ")");
        }
        return Optional.of(data);
    }

    private static List<CardTerminal> terminals() {
        try {
            return TerminalFactory.getDefault().terminals().list();
        } catch (CardException ex) {
            return Collections.emptyList();
        }
    }

    private static void read(CardTerminal terminal, Map<String, String> data) throws CardException {
        Card card = terminal.connect("*");
        try {
            CardChannel channel = card.getBasicChannel();
            ResponseAPDU response = channel.transmit(new CommandAPDU(SELECT_NHI));
            // READ is sent only after a successful SELECT; otherwise the SELECT response is
            // checked below, so its status word ends up in the FAIL3 message.
            if (response.getSW() == SW_OK) {
                response = channel.transmit(new CommandAPDU(READ_BASIC));
            }
            byte[] basic = response.getData();
            // 57 is the end of the last field sliced below; e.g. SW 9000 with only 40 bytes gives
            // "FAIL3:卡片讀取失敗(9000)".
            if (response.getSW() != SW_OK || basic.length < 57) {
                data.put("result", "FAIL3:卡片讀取失敗(" + Integer.toHexString(response.getSW()).toUpperCase() + ")");
                return;
            }
            // Offsets: cardNo 0-11, name 12-31 in Big5, idNo 32-41, birthday 42-48, sex 49,
            // issueDate 50-56; trim drops padding spaces and NULs, both being at most U+0020.
            data.put("cardNo", new String(basic, 0, 12, StandardCharsets.US_ASCII).trim());
            data.put("name", new String(basic, 12, 20, BIG5).trim());
            data.put("idNo", new String(basic, 32, 10, StandardCharsets.US_ASCII).trim());
            data.put("birthday", new String(basic, 42, 7, StandardCharsets.US_ASCII).trim());
            data.put("sex", new String(basic, 49, 1, StandardCharsets.US_ASCII).trim());
            data.put("issueDate", new String(basic, 50, 7, StandardCharsets.US_ASCII).trim());
            data.put("result", "SUCCESS");
        } finally {
            // Runs on every path, including the early FAIL3 return and exceptions.
            card.disconnect(false);
        }
    }
}
