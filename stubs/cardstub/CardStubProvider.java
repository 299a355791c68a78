/*
 * 替身(stand-in)：本機沒有實體讀卡機與健保卡，此javax.smartcardio provider提供一台讀卡機，
 * 其中的健保卡由系統屬性 cardstub.card 所指的properties檔模擬；檔案不存在時讀卡機中沒有卡片。
 * 以JVM參數安裝，程式本身不需修改：
 *   -Djava.security.properties=stubs/cardstub.security -Djavax.smartcardio.TerminalFactory.DefaultType=CardStub
 */
package cardstub;

import java.io.IOException;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Provider;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactorySpi;

public final class CardStubProvider extends Provider {

    private static final byte[] NHI_AID = {(byte) 0xD1, 0x58, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x11, 0x00};

    public CardStubProvider() {
        super("CardStub", "1.0", "stand-in PC/SC reader with an emulated NHI card");
        put("TerminalFactory.CardStub", Factory.class.getName());
    }

    public static final class Factory extends TerminalFactorySpi {
        @Override
        protected CardTerminals engineTerminals() {
            return new Terminals();
        }
    }

    static final class Terminals extends CardTerminals {
        private final Terminal terminal = new Terminal();

        @Override
        public List<CardTerminal> list(State state) {
            boolean present = terminal.isCardPresent();
            if ((state == State.CARD_PRESENT && !present) || (state == State.CARD_ABSENT && present)) {
                return Collections.emptyList();
            }
            return List.of(terminal);
        }

        /**
         * Throws here, unlike the JDK PC/SC provider, where it blocks until a reader or card
         * changes or the timeout passes.
         */
        @Override
        public boolean waitForChange(long timeout) {
            throw new UnsupportedOperationException();
        }
    }

    static final class Terminal extends CardTerminal {
        @Override
        public String getName() {
            return "CardStub NHI Reader 0";
        }

        private static Path cardFile() {
            return Path.of(System.getProperty("cardstub.card", ""));
        }

        @Override
        public boolean isCardPresent() {
            return Files.isRegularFile(cardFile());
        }

        @Override
        public Card connect(String protocol) throws CardException {
            Properties card = new Properties();
            try (Reader in = Files.newBufferedReader(cardFile(), StandardCharsets.UTF_8)) {
                card.load(in);
            } catch (IOException ex) {
                throw new CardException("no card", ex);
            }
            Charset ascii = StandardCharsets.US_ASCII;
            ByteBuffer record = ByteBuffer.allocate(57);
            record.put(field(card.getProperty("cardNo", ""), 12, ascii))
                    .put(field(card.getProperty("name", ""), 20, Charset.forName("Big5")))
                    .put(field(card.getProperty("idNo", ""), 10, ascii))
                    .put(field(card.getProperty("birthday", ""), 7, ascii))
                    .put(field(card.getProperty("sex", ""), 1, ascii))
                    .put(field(card.getProperty("issueDate", ""), 7, ascii));
            return new NhiCard(record.array());
        }

        private static byte[] field(String value, int length, Charset charset) {
            return Arrays.copyOf(value.getBytes(charset), length);
        }

        /**
         * Both wait methods throw here, unlike the JDK provider, where they block until a card is
         * inserted or removed or the timeout passes.
         */
        @Override
        public boolean waitForCardPresent(long timeout) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean waitForCardAbsent(long timeout) {
            throw new UnsupportedOperationException();
        }
    }

    static final class NhiCard extends Card {
        private final byte[] basicData;

        NhiCard(byte[] basicData) {
            this.basicData = basicData;
        }

        @Override
        public CardChannel getBasicChannel() {
            return new Channel(this);
        }

        /**
         * Does nothing here, so the card keeps answering after disconnect; a JDK card throws
         * IllegalStateException on later use.
         */
        @Override
        public void disconnect(boolean reset) {
        }

        ResponseAPDU answer(CommandAPDU command) {
            switch (command.getINS()) {
                case 0xA4:
                    return new ResponseAPDU(Arrays.equals(command.getData(), NHI_AID)
                            ? new byte[]{(byte) 0x90, 0x00} : new byte[]{0x6A, (byte) 0x82});
                case 0xCA:
                    byte[] response = Arrays.copyOf(basicData, basicData.length + 2);
                    response[basicData.length] = (byte) 0x90;
                    return new ResponseAPDU(response);
                default:
                    return new ResponseAPDU(new byte[]{0x6D, 0x00});
            }
        }

        /**
         * Throws here, unlike the JDK provider, which returns the card's answer-to-reset.
         */
        @Override
        public ATR getATR() {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getProtocol() {
            throw new UnsupportedOperationException();
        }

        @Override
        public CardChannel openLogicalChannel() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void beginExclusive() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void endExclusive() {
            throw new UnsupportedOperationException();
        }

        @Override
        public byte[] transmitControlCommand(int controlCode, byte[] command) {
            throw new UnsupportedOperationException();
        }
    }

    static final class Channel extends CardChannel {
        private final NhiCard card;

        Channel(NhiCard card) {
            this.card = card;
        }

        @Override
        public ResponseAPDU transmit(CommandAPDU command) {
            return card.answer(command);
        }

        @Override
        public Card getCard() {
            return card;
        }

        @Override
        public int getChannelNumber() {
            return 0;
        }

        @Override
        public int transmit(ByteBuffer command, ByteBuffer response) {
            throw new UnsupportedOperationException();
        }

        /**
         * Does nothing here, whereas the library's CardChannel.close throws IllegalStateException
         * on the basic channel.
         */
        @Override
        public void close() {
        }
    }
}
