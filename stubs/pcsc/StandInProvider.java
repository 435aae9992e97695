/*
 * Stand-in for a PC/SC reader with a card in it, for machines with no reader attached.
 * Not a device driver: a javax.smartcardio provider whose TerminalFactory type "StandIn"
 * lists one reader (index 0) holding one card that keeps its PINs and files in memory.
 * A test takes the card out of the reader with cardPresent = false.
 * Plugged in with stubs/standin.security and -Djavax.smartcardio.TerminalFactory.DefaultType=StandIn.
 */
package pcsc;

import java.nio.ByteBuffer;
import java.security.Provider;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactorySpi;

public class StandInProvider extends Provider {
	public static final byte[] UID = new byte[] {0x04,0x3A,0x5C,0x7E};
	public static final byte[] AID = new byte[] {(byte)0xF0,0x42,0x52,0x56,0x01};
	public static final byte[] FIRST_PIN = new byte[] {'1','2','3','4'};

	public static volatile boolean cardPresent = true;

	private static final StandInCard CARD = new StandInCard();
	private static final CardTerminal READER = new Reader();

	public StandInProvider() {
		super("StandInPCSC", "1.0", "Stand-in PC/SC reader with a card");
		put("TerminalFactory.StandIn", Factory.class.getName());
	}

	public static class Factory extends TerminalFactorySpi {
		public Factory(Object params) {
		}

		protected CardTerminals engineTerminals() {
			return new CardTerminals() {
				// The state argument is ignored and the reader is always listed, even with no
				// card; javax.smartcardio's list(State) returns only the terminals in that state.
				public List<CardTerminal> list(State state) {
					return List.of(READER);
				}

				// Throws, where javax.smartcardio waits for a terminal change.
				public boolean waitForChange(long timeout) {
					throw new UnsupportedOperationException();
				}
			};
		}
	}

	static class Reader extends CardTerminal {
		public String getName() {
			return "Stand-in reader 0";
		}

		// a shared connection: the same card each time, never reset
		public Card connect(String protocol) throws CardNotPresentException {
			if(!cardPresent) {
				throw new CardNotPresentException("No card present");
			}
			return CARD;
		}

		public boolean isCardPresent() {
			return cardPresent;
		}

		public boolean waitForCardPresent(long timeout) {
			throw new UnsupportedOperationException();
		}

		public boolean waitForCardAbsent(long timeout) {
			throw new UnsupportedOperationException();
		}
	}

	static class StandInCard extends Card {
		private final Map<Integer, byte[]> pins = new HashMap<>();
		private final Set<Integer> verified = new HashSet<>();
		private final Map<Integer, byte[]> files = new HashMap<>();
		private final CardChannel channel = new Channel(this);

		StandInCard() {
			for(int dir = 0; dir < 4; dir++) {
				pins.put(dir, FIRST_PIN);
			}
		}

		synchronized ResponseAPDU answer(CommandAPDU apdu) {
			byte[] data = apdu.getData();
			int dir = apdu.getP1();
			int name = dir << 8 | apdu.getP2();
			byte[] file = files.get(name);
			switch(apdu.getCLA() << 8 | apdu.getINS()) {
			case 0xFFCA: //get UID
				return response(UID, 0x9000);
			case 0x00A4: //select applet
				return status(Arrays.equals(data, AID) ? 0x9000 : 0x6A82);
			case 0x80F0: //verify PIN
				if(!Arrays.equals(pins.get(dir), data)) {
					return status(0x6300);
				}
				verified.add(dir);
				return status(0x9000);
			case 0x80AA: //change PIN
				if(!verified.contains(dir)) {
					return status(0x6982);
				}
				pins.put(dir, data);
				return status(0x9000);
			case 0x8060: //create file
				if(file != null) {
					return status(0x6A89);
				}
				files.put(name, new byte[number(data, 0)]);
				return status(0x9000);
			case 0x8030: //write file
			case 0x8020: //read file
				if(file == null) {
					return status(0x6A82);
				}
				int offset = number(data, 0);
				int len = number(data, 2);
				if(offset + len > file.length) {
					return status(0x6A84);
				}
				if(apdu.getINS() == 0x20) {
					return response(Arrays.copyOfRange(file, offset, offset + len), 0x9000);
				}
				System.arraycopy(data, 4, file, offset, len);
				return status(0x9000);
			case 0x8040: //delete file
				return status(files.remove(name) == null ? 0x6A82 : 0x9000);
			case 0x8050: //format card
				files.clear();
				return status(0x9000);
			default:
				return status(0x6D00);
			}
		}

		private static int number(byte[] data, int at) {
			return (data[at] & 0xFF) << 8 | (data[at + 1] & 0xFF);
		}

		private static ResponseAPDU status(int sw) {
			return response(new byte[0], sw);
		}

		private static ResponseAPDU response(byte[] data, int sw) {
			byte[] apdu = Arrays.copyOf(data, data.length + 2);
			apdu[data.length] = (byte)(sw >> 8);
			apdu[data.length + 1] = (byte)sw;
			return new ResponseAPDU(apdu);
		}

		public CardChannel getBasicChannel() {
			return channel;
		}

		/**
		 * Throws, where a javax.smartcardio Card returns the card's ATR.
		 */
		public ATR getATR() {
			throw new UnsupportedOperationException();
		}

		public String getProtocol() {
			throw new UnsupportedOperationException();
		}

		public CardChannel openLogicalChannel() {
			throw new UnsupportedOperationException();
		}

		public void beginExclusive() {
			throw new UnsupportedOperationException();
		}

		public void endExclusive() {
			throw new UnsupportedOperationException();
		}

		public byte[] transmitControlCommand(int controlCode, byte[] command) {
			throw new UnsupportedOperationException();
		}

		/**
		 * Throws, where a javax.smartcardio Card ends the connection on disconnect.
		 */
		public void disconnect(boolean reset) {
			throw new UnsupportedOperationException();
		}
	}

	static class Channel extends CardChannel {
		private final StandInCard card;

		Channel(StandInCard card) {
			this.card = card;
		}

		public Card getCard() {
			return card;
		}

		public int getChannelNumber() {
			return 0;
		}

		public ResponseAPDU transmit(CommandAPDU command) {
			return card.answer(command);
		}

		public int transmit(ByteBuffer command, ByteBuffer response) {
			throw new UnsupportedOperationException();
		}

		public void close() {
			throw new UnsupportedOperationException();
		}
	}
}
