/*
 * Sends smart-card command APDUs through javax.smartcardio to a card in one reader and reports the
 * results on standard output. connect stores the chosen reader in a static field and must run
 * first. Every other public method then opens a new connection, builds a command from a two-byte
 * class/instruction pair in Variable plus parameter and data bytes, transmits it on the basic
 * channel and treats only status word 9000 as success. Errors are printed rather than thrown, so
 * callers get null, false or nothing back. Private helpers convert between bytes, hex text and
 * one-byte-per-character strings.
 */
package com.brivirix;

import java.util.Arrays;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

/**
 * This class defines the command to the card
 * 
 */
public class Platform {
	private static TerminalFactory terminalFactory;
	/**
	 * Set by connect and read by every card method; while it is null, each connection attempt
	 * fails with an exception that the method catches and prints.
	 */
	public static CardTerminal terminal;
	/**
	 * Overwritten by each method with the card from its own fresh connection, so it only ever
	 * holds the most recent one.
	 */
	public static Card card;
	
	public static void connect(int port)
	{
		terminalFactory = TerminalFactory.getDefault();			
		try {
			// The port is an index into the reader list in the order the factory reports it. If
			// listing fails, terminal keeps its previous value.
			terminal = terminalFactory.terminals().list().get(port);
		} catch(CardException ce) {
			System.out.println("Connection error : "+ce.getMessage());
		}			
	}	
/**
 * Get card UID
 */
	public static String getUid()
	{
		String resultstring = null;
		try {
			// The "*" argument accepts whatever protocol the card offers. Catching Exception also
			// covers a null terminal, so without a prior connect this method returns null.
			card = terminal.connect("*");
		} catch(Exception ce) {
			System.out.println("Connection error : "+ce.getMessage());
			return resultstring;
		}
		CardChannel channel = card.getBasicChannel();
		// This is the PC/SC Get Data command for the card UID. Its final Le of 0x00 asks for up to
		// 256 bytes.
		byte[] getUidApdu = new byte[] {(byte) 0xFF,(byte) 0xCA,0x00,0x00, 0x00};
		CommandAPDU command = new CommandAPDU(getUidApdu);	
		try {
			ResponseAPDU response = channel.transmit(command);
			if((response.getSW1()==0x90)&&(response.getSW2()==0x00)){
				// getBytes returns the data followed by SW1 and SW2, so the last two bytes are
				// dropped. For example, a 6-byte reply yields a 4-byte UID such as "04a1b2c3".
				byte[] uidbyte = response.getBytes();
				byte[] uid = new byte[uidbyte.length-2];
				System.arraycopy(uidbyte, 0, uid, 0, uidbyte.length-2);
				resultstring = byteToHexString(uid);
			}
			else {
				// Any status other than 9000 yields this text instead of null. Null comes only
				// from a connection or transmission failure.
				resultstring = "UID cannot be achieved.";
			}
		} catch(CardException ce) {
			System.out.println("Card error : "+ce.getMessage());
		}
		return resultstring;
	}
	/**
	 * Read card data 
	 * @return final String of the data
	 */
	public static String read(byte[] directory, byte[] file, short offset, short len)
	{
		String data = null;
		// Split big-endian into two bytes: offset 300 (0x012C) becomes {0x01, 0x2C}. The length is
		// split the same way.
		byte[] offbyte = new byte[]{(byte)((offset >> 8)&0xFF),(byte)(offset &0xFF)};
		byte[] lenbyte = new byte[]{(byte)((len >> 8)&0xFF),(byte)(len &0xFF)};
		System.out.println("byte :"+byteToHexString(lenbyte));
		try {
			card = terminal.connect("*");
		} catch(Exception ce) {
			System.out.println("Connection error : "+ce.getMessage());
			return data;
		}
		CardChannel channel = card.getBasicChannel();
		// The 10-byte layout is CLA, INS, P1 = directory, P2 = file, Lc = 4, two offset bytes, two
		// length bytes and Le. Lc counts the four parameter bytes, and CommandAPDU parses the
		// array using it.
		byte[] readcommand =  new byte[10];
		byte[] lc = new byte[]{0x04};
		System.arraycopy(Variable.READ, 0, readcommand, 0, 2);
		System.arraycopy(directory, 0, readcommand, 2, 1);
		System.arraycopy(file, 0, readcommand, 3, 1);
		System.arraycopy(lc, 0, readcommand, 4, 1);
		System.arraycopy(offbyte, 0, readcommand, 5, 2);
		System.arraycopy(lenbyte, 0, readcommand, 7, 2);
		// Le is 0x7F, so the card is asked for at most 127 bytes.
		System.arraycopy(Variable.RETURN_LEN, 0, readcommand, 9, 1);
		try {
			CommandAPDU command = new CommandAPDU(readcommand);
			ResponseAPDU response = channel.transmit(command);
			if((response.getSW1() == 0x90) && (response.getSW2() == 0x00)){
				byte[] resp = response.getBytes();
				byte[] databyte = new byte[resp.length-2];
				System.arraycopy(resp, 0, databyte, 0, resp.length-2);
				// Each byte becomes one char. The hex form is printed as well.
				data = byteToString(databyte);				
				System.out.println("APDU :"+byteToHexString(databyte));
				System.out.println(data);
			}
			else{
				// getSW combines both status bytes into one int printed in decimal, so status
				// 0x6A82 appears as "Data reading error: 27266".
				data = "Data reading error: "+response.getSW();
				System.out.println(" Data reading error : "+response.getSW());
			}
		} catch(CardException ce) {
			System.out.println("Card Error 01: "+ce.getMessage());
		} catch(IndexOutOfBoundsException ie) {
			System.out.println("Array Index error : "+ie.getMessage());
		}
		return data;
	}
	/**
	 * read card data with byte return format
	 */
	public static byte[] readByte(byte[] directory, byte[] file, short offset, short len)
	{
		// Uses the same command layout as read, but returns the raw data bytes. The result is null
		// on a non-9000 status as well as on connection or transmission failure.
		byte[] databyte = null;
		byte[] offbyte = new byte[]{(byte)((offset >> 8)&0xFF),(byte)(offset &0xFF)};
		byte[] lenbyte = new byte[]{(byte)((len >> 8)&0xFF),(byte)(len &0xFF)};
		System.out.println("byte :"+byteToHexString(lenbyte));
		try {
			card = terminal.connect("*");
		} catch(Exception ce) {
			System.out.println("Connection error : "+ce.getMessage());
			return databyte;
		}
		CardChannel channel = card.getBasicChannel();
		byte[] readcommand =  new byte[10];
		byte[] lc = new byte[]{0x04};
		System.arraycopy(Variable.READ, 0, readcommand, 0, 2);
		System.arraycopy(directory, 0, readcommand, 2, 1);
		System.arraycopy(file, 0, readcommand, 3, 1);
		System.arraycopy(lc, 0, readcommand, 4, 1);
		System.arraycopy(offbyte, 0, readcommand, 5, 2);
		System.arraycopy(lenbyte, 0, readcommand, 7, 2);
		System.arraycopy(Variable.RETURN_LEN, 0, readcommand, 9, 1);
		try {
			CommandAPDU command = new CommandAPDU(readcommand);
			ResponseAPDU response = channel.transmit(command);
			if((response.getSW1() == 0x90) && (response.getSW2() == 0x00)){
				byte[] resp = response.getBytes();
				databyte = new byte[resp.length-2];
				System.arraycopy(resp, 0, databyte, 0, resp.length-2);
				System.out.println("APDU :"+byteToHexString(databyte));
				
			}else{
				System.out.println(" Data reading error : "+response.getSW());
			}
		} catch(CardException ce) {
			System.out.println("Card Error 01: "+ce.getMessage());
		} catch(IndexOutOfBoundsException ie) {
			System.out.println("Array Index error : "+ie.getMessage());
		}
		return databyte;
	}
	/**
	 * write string data to file
	 */
	public static void write(byte[] directory, byte[] file, short offset, String data)
	{
		byte[] offbyte = new byte[]{(byte)((offset >> 8)&0xFF),(byte)(offset &0xFF)};
		// The length sent to the card is the character count, which matches the byte count because
		// stringToByte emits one byte per char.
		byte[] lenbyte = new byte[]{(byte)((data.length()>> 8)&0xFF),(byte)(data.length() &0xFF)};
		byte[] databyte = stringToByte(data);
		// The array is ten fixed bytes plus the data. With a 3-character string it is 13 bytes:
		// header 0–3, Lc at 4, offset 5–6, length 7–8, data 9–11 and Le at 12. Lc is 3 + 4 = 7,
		// covering offset, length and data. Because Lc is a single byte, the data can be at most
		// 251 characters.
		byte[] writecommand = new byte[10+data.length()];
		byte[] lc = {(byte)(data.length()+4)};
		System.arraycopy(Variable.WRITE, 0, writecommand, 0, 2);
		System.arraycopy(directory, 0, writecommand, 2, 1);
		System.arraycopy(file, 0, writecommand, 3, 1);
		System.arraycopy(lc, 0, writecommand, 4, 1);
		System.arraycopy(offbyte, 0, writecommand, 5, 2);
		System.arraycopy(lenbyte, 0, writecommand, 7, 2);
		System.arraycopy(databyte, 0, writecommand, 9, data.length());
		System.arraycopy(Variable.RETURN_LEN, 0, writecommand, data.length()+9, 1);
		// The command is built before connecting, so a null data string throws before any contact
		// with the card.
		try {
			card = terminal.connect("*");
		} catch(Exception ce) {
			System.out.println("Connection error : "+ce.getMessage());
			return;
		}
		CardChannel channel = card.getBasicChannel();
		try {
			CommandAPDU command = new CommandAPDU(writecommand);
			ResponseAPDU response = channel.transmit(command);
			// Success does nothing and the method returns no status, so only the printed message
			// shows whether the write failed.
			if((response.getSW1() == 0x90) && (response.getSW2() == 0x00)){
				
			}
			else{
				System.out.println("Writing error : "+response.getSW());
			}
		} catch(CardException ce) {
			System.out.println("Card error : "+ce.getMessage());
		}
	}

	/**
	 *  write data in byte format to file
	 */
	public static void writeByte(byte[] directory, byte[] file, short offset, byte[] data)
	{
		// Uses the same layout and limits as write, with the bytes copied as given. The length
		// field and Lc come from data.length.
		byte[] offbyte = new byte[]{(byte)((offset >> 8)&0xFF),(byte)(offset &0xFF)};
		byte[] lenbyte = new byte[]{(byte)((data.length>> 8)&0xFF),(byte)(data.length &0xFF)};
		byte[] writecommand = new byte[10+data.length];
		byte[] lc = {(byte)(data.length+4)};
		System.arraycopy(Variable.WRITE, 0, writecommand, 0, 2);
		System.arraycopy(directory, 0, writecommand, 2, 1);
		System.arraycopy(file, 0, writecommand, 3, 1);
		System.arraycopy(lc, 0, writecommand, 4, 1);
		System.arraycopy(offbyte, 0, writecommand, 5, 2);
		System.arraycopy(lenbyte, 0, writecommand, 7, 2);
		System.arraycopy(data, 0, writecommand, 9, data.length);
		System.arraycopy(Variable.RETURN_LEN, 0, writecommand, data.length+9, 1);
		try {
			card = terminal.connect("*");
		} catch(Exception ce) {
			System.out.println("Connection error : "+ce.getMessage());
			return;
		}
		CardChannel channel = card.getBasicChannel();
		try {
			CommandAPDU command = new CommandAPDU(writecommand);
			ResponseAPDU response = channel.transmit(command);
			if((response.getSW1() == 0x90) && (response.getSW2() == 0x00)){
				
			}
			else{
				System.out.println("Writing error : "+response.getSW());
			}
		} catch(CardException ce) {
			System.out.println("Card error : "+ce.getMessage());
		}
	}
	/**
	 * verify user PIN, return false if the card rejects it
	 */
	public static boolean verify(byte[] dir, byte[] pin){
		// The layout is CLA, INS, P1 = directory, P2 = 0, Lc = PIN length, the PIN bytes and Le. A
		// 4-byte PIN gives a 10-byte command.
		byte[] verifycommand = new byte[6+pin.length];
		byte[] lc = {(byte)pin.length};
		byte[] file = new byte[]{0x00};
		System.arraycopy(Variable.VERIFY, 0, verifycommand, 0, 2);
		System.arraycopy(dir, 0, verifycommand, 2, 1);
		System.arraycopy(file, 0, verifycommand, 3, 1);
		System.arraycopy(lc, 0, verifycommand, 4, 1);
		System.arraycopy(pin, 0, verifycommand, 5, pin.length);
		System.arraycopy(Variable.RETURN_LEN, 0, verifycommand, 5+pin.length, 1);
		try {
			card = terminal.connect("*");
		} catch(Exception ce) {
			System.out.println("Connection error : "+ce.getMessage());
			return false;
		}
		CardChannel channel = card.getBasicChannel();
		// only the header is logged, the PIN stays out of the log
		System.out.println("Verify command: "+byteToHexString(Arrays.copyOf(verifycommand, 5)));
		try {
			CommandAPDU command = new CommandAPDU(verifycommand);
			ResponseAPDU response = channel.transmit(command);
			// The full response, status bytes included, is logged. The command itself is logged
			// only up to its header.
			System.out.println("Verify response :"+byteToHexString(response.getBytes()));
			// Only status 9000 returns true. Every other status and any card error return false.
			if((response.getSW1() == 0x90) && (response.getSW2() == 0x00)){ //verify success
				System.out.println("Response :"+response.getSW());
				return true;
			}
			else{
				System.out.println("Change Pin error : "+response.getSW());
				return false;
			}
		} catch(CardException ce) {
			System.out.println("Error : "+ce.getMessage());
		}
		return false;
	}
	/**
	 * change PIN number, return false if the card rejects it
	 */
	public static boolean changePin(byte[] dir, byte[] newpin){
		// Same layout as verify, but with the CHANGE_PIN instruction and only the new PIN in the
		// data field.
		byte[] changecommand = new byte[6+newpin.length];
		byte[] lc = {(byte)newpin.length};
		byte[] file = new byte[]{0x00};
		System.arraycopy(Variable.CHANGE_PIN, 0, changecommand, 0, 2);
		System.arraycopy(dir, 0, changecommand, 2, 1);
		System.arraycopy(file, 0, changecommand, 3, 1);
		System.arraycopy(lc, 0, changecommand, 4, 1);
		System.arraycopy(newpin, 0, changecommand, 5, newpin.length);
		System.arraycopy(Variable.RETURN_LEN, 0, changecommand, 5+newpin.length, 1);
		try {
			card = terminal.connect("*");
		} catch(Exception ce) {
			System.out.println("Connection error : "+ce.getMessage());
			return false;
		}
		CardChannel channel = card.getBasicChannel();
		try {
			CommandAPDU command = new CommandAPDU(changecommand);
			ResponseAPDU response = channel.transmit(command);
			if((response.getSW1() == 0x90) && (response.getSW2() == 0x00)){ //change pin success
				return true;
			}
			else{
				System.out.println("Change pin error : "+response.getSW());
				return false;
			}
		} catch(CardException ce) {
			System.out.println("Card error :"+ce.getMessage());
		}
		return false;
	}
	
	public static void createFile(byte[] dir, byte[] file, short maxsize){
		// The 8-byte layout is CLA, INS, P1 = directory, P2 = file, Lc = 2, two size bytes and Le.
		// A maxsize of 512 is sent as 0x02 0x00.
		byte[] createcommand = new byte[8];
		byte[] sizebyte = new byte[]{(byte)((maxsize >> 8)&0xFF),(byte)(maxsize &0xFF)};
		byte[] lc = new byte[]{0x02};
		System.arraycopy(Variable.CREATE_FILE, 0, createcommand, 0, 2);
		System.arraycopy(dir, 0, createcommand, 2, 1);
		System.arraycopy(file, 0, createcommand, 3, 1);
		System.arraycopy(lc, 0, createcommand, 4, 1);
		System.arraycopy(sizebyte, 0, createcommand, 5, 2);
		System.arraycopy(Variable.RETURN_LEN, 0, createcommand, 7, 1);
		try {
			card = terminal.connect("*");
		} catch(Exception ce) {
			System.out.println("Connection error : "+ce.getMessage());
			return;
		}
		CardChannel channel = card.getBasicChannel();
		try {
			CommandAPDU command = new CommandAPDU(createcommand);
			ResponseAPDU response = channel.transmit(command);
			// As with write, success does nothing and failure is only printed.
			if((response.getSW1() == 0x90) && (response.getSW2() == 0x00)){ //creating file success
				
			}
			else{
				System.out.println("Creating file failed : "+response.getSW());
			}
		} catch(CardException e) {
			System.out.println("Error : "+e.getMessage());
		}
	}
	
	public static void deleteFile(byte[] dir, byte[] file){
		// No Lc or data is sent, so CommandAPDU reads the fifth byte as Le: header plus 0x7F.
		byte[] deletecommand = new byte[5];
		System.arraycopy(Variable.DELETE, 0, deletecommand, 0, 2);
		System.arraycopy(dir, 0, deletecommand, 2, 1);
		System.arraycopy(file, 0, deletecommand, 3, 1);
		System.arraycopy(Variable.RETURN_LEN, 0, deletecommand, 4, 1);
		try {
			card = terminal.connect("*");
		} catch(Exception ce) {
			System.out.println("Connection error : "+ce.getMessage());
			return;
		}
		CardChannel channel = card.getBasicChannel();
		try {
			CommandAPDU command = new CommandAPDU(deletecommand);
			ResponseAPDU response = channel.transmit(command);
			if((response.getSW1() == 0x90) && (response.getSW2() == 0x00)){
				
			}
			else{
				System.out.println("Delete error : "+response.getSW());
			}
		} catch(CardException ce) {
			System.out.println("Card error : "+ce.getMessage());
		}
	}
	
	public static void format(){
		// Format takes no directory or file, so P1 and P2 are both zero.
		byte[] p1p2 = new byte[]{0x00,0x00};
		byte[] formatcommand = new byte[5];
		System.arraycopy(Variable.FORMAT, 0, formatcommand, 0, 2);
		System.arraycopy(p1p2, 0, formatcommand, 2, 2);
		System.arraycopy(Variable.RETURN_LEN, 0, formatcommand, 4, 1);
		try {
			card = terminal.connect("*");
		} catch(Exception ce) {
			System.out.println("Connection error : "+ce.getMessage());
			return;
		}
		CardChannel channel = card.getBasicChannel();
		try {
			CommandAPDU command = new CommandAPDU(formatcommand);
			ResponseAPDU response = channel.transmit(command);
			if((response.getSW1() == 0x90) && (response.getSW2() == 0x00)){
				
			}
			else{
				System.out.println("Format error : "+response.getSW());
			}
		} catch(CardException ce) {
			System.out.println("Card error : "+ce.getMessage());
		}
	}
	
	public static boolean select(byte[] aid){
		byte[] selectcommand = new byte[6+aid.length];
		byte[] lc = {(byte)aid.length};
		// SELECT_APPLET already holds all four header bytes, including P1 = 0x04 for selection by
		// name. The AID length then goes in as Lc.
		System.arraycopy(Variable.SELECT_APPLET, 0, selectcommand, 0, 4);
		System.arraycopy(lc, 0, selectcommand, 4, 1);
		System.arraycopy(aid, 0, selectcommand, 5, aid.length);
		// Le goes right after the AID. A 7-byte AID makes a 13-byte command.
		System.arraycopy(Variable.RETURN_LEN, 0, selectcommand, 5+aid.length, 1);
		try {
			card = terminal.connect("*");
		} catch(Exception ce) {
			System.out.println("Connection error : "+ce.getMessage());
			return false;
		}
		CardChannel channel = card.getBasicChannel();
		try {
			CommandAPDU command = new CommandAPDU(selectcommand);
			ResponseAPDU response = channel.transmit(command);
			if((response.getSW1() == 0x90) && (response.getSW2() == 0x00)){
				return true;
			}
			else{
				System.out.println("Select applet error : "+response.getSW());
				return false;
			}
		} catch(CardException e) {
			System.out.println("Card error : "+e.getMessage());
		}
		return false;
	}
	/**
	 * change byte to formatted hex-decimal string
	 */
	private static String byteToHexString(byte[] bytes) {
		// Each byte becomes two lowercase hex digits with no separator, so {0x0A, (byte)0xFF}
		// gives "0aff". The %x format on a Byte treats negative values as unsigned.
		StringBuilder sb = new StringBuilder(bytes.length*2);
		for(int i = 0; i < bytes.length; i++) {
			sb.append(String.format("%02x", bytes[i]));
		}
		return sb.toString();
	}
	/**
	 * change byte to formatted string
	 */
	private static String byteToString(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length);
		for(int i = 0; i < bytes.length; i++) {
			// A negative byte sign-extends when cast, so 0xE9 becomes U+FFE9 rather than U+00E9.
			// stringToByte keeps only the low 8 bits, so converting back restores the original
			// byte.
			sb.append((char)bytes[i]);
		}
		System.out.println("Converted: "+sb.toString());
		return sb.toString();
	}
	
	private static byte[] stringToByte(String data){
		byte[] databyte = new byte[data.length()];
		for(int i=0;i<data.length();i++){
			// Only the low 8 bits of each char are kept: 'A' becomes 0x41, and characters above
			// U+00FF lose their high byte.
			databyte[i]=(byte)data.charAt(i);
		}
		return databyte;
	}
}
