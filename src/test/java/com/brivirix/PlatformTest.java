package com.brivirix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import pcsc.StandInProvider;

/**
 * Each command of Platform, with the stand-in reader of stubs/ as the default terminal factory.
 * The card is shared by all tests: each one works on its own files.
 */
public class PlatformTest {
	private static final byte[] AID = new byte[] {(byte)0xF0,0x42,0x52,0x56,0x01};
	private static final byte[] PIN = "1234".getBytes();
	private static final String NO_FILE = "Data reading error: "+0x6A82;

	@Before
	public void connect() {
		Platform.connect(0);
	}

	@Test
	public void connectFindsReaderWithCard() throws Exception {
		assertTrue(Platform.terminal.isCardPresent());
	}

	@Test
	public void getUidReadsCardUid() {
		assertEquals("043a5c7e", Platform.getUid());
	}

	@Test
	public void callsWithoutCardReportFailure() {
		byte[] file = {0x40};
		StandInProvider.cardPresent = false;
		Platform.card = null;	//as in a program whose first call finds no card
		try {
			assertNull(Platform.getUid());
			assertFalse(Platform.select(AID));
			assertFalse(Platform.verify(Variable.ID, PIN));
			assertFalse(Platform.changePin(Variable.ID, PIN));
			assertNull(Platform.read(Variable.ID, file, (short)0, (short)1));
			assertNull(Platform.readByte(Variable.ID, file, (short)0, (short)1));
			// These calls return nothing, so the test only checks that none of them throws.
			Platform.createFile(Variable.ID, file, (short)4);
			Platform.write(Variable.ID, file, (short)0, "none");
			Platform.writeByte(Variable.ID, file, (short)0, PIN);
			Platform.deleteFile(Variable.ID, file);
			Platform.format();
		} finally {
			// Put back in finally so that later tests on the shared reader find the card even when
			// an assertion above fails.
			StandInProvider.cardPresent = true;
		}
	}

	@Test
	public void selectAcceptsOnlyAppletAid() {
		assertTrue(Platform.select(AID));
		assertFalse(Platform.select(new byte[] {0x01,0x02,0x03,0x04,0x05}));
	}

	@Test
	public void verifyChecksPin() {
		assertFalse(Platform.verify(Variable.ID, "0000".getBytes()));
		assertTrue(Platform.verify(Variable.ID, PIN));
	}

	@Test
	public void changePinNeedsVerifyAndReplacesPin() {
		assertFalse(Platform.changePin(Variable.MASTER, "9999".getBytes()));
		assertTrue(Platform.verify(Variable.ACCESS, PIN));
		assertTrue(Platform.changePin(Variable.ACCESS, "4321".getBytes()));
		// The new PIN stays on the shared card, so the first PIN is refused from here on.
		assertFalse(Platform.verify(Variable.ACCESS, PIN));
		assertTrue(Platform.verify(Variable.ACCESS, "4321".getBytes()));
	}

	@Test
	public void createFileMakesEmptyFile() {
		byte[] file = {0x10};
		Platform.createFile(Variable.TICKET, file, (short)6);
		assertArrayEquals(new byte[6], Platform.readByte(Variable.TICKET, file, (short)0, (short)6));
	}

	@Test
	public void writeAndReadText() {
		byte[] file = {0x11};
		Platform.createFile(Variable.TICKET, file, (short)16);
		Platform.write(Variable.TICKET, file, (short)3, "ticket");
		assertEquals("ticket", Platform.read(Variable.TICKET, file, (short)3, (short)6));
	}

	@Test
	public void writeAndReadBytes() {
		byte[] file = {0x12};
		byte[] data = {0x00,(byte)0xFF,0x7F,(byte)0x80};
		Platform.createFile(Variable.TICKET, file, (short)8);
		Platform.writeByte(Variable.TICKET, file, (short)4, data);
		assertArrayEquals(data, Platform.readByte(Variable.TICKET, file, (short)4, (short)4));
	}

	@Test
	public void readMissingFileGivesStatus() {
		assertEquals(NO_FILE, Platform.read(Variable.TICKET, new byte[] {0x13}, (short)0, (short)1));
	}

	@Test
	public void writePastEndKeepsContent() {
		byte[] file = {0x14};
		Platform.createFile(Variable.TICKET, file, (short)4);
		Platform.write(Variable.TICKET, file, (short)0, "abcd");
		Platform.write(Variable.TICKET, file, (short)2, "xyz");
		assertEquals("abcd", Platform.read(Variable.TICKET, file, (short)0, (short)4));
	}

	@Test
	public void deleteFileRemovesOnlyThatFile() {
		byte[] file = {0x20};
		byte[] other = {0x21};
		Platform.createFile(Variable.ID, file, (short)4);
		Platform.createFile(Variable.ID, other, (short)4);
		Platform.write(Variable.ID, file, (short)0, "gone");
		Platform.write(Variable.ID, other, (short)0, "kept");
		Platform.deleteFile(Variable.ID, file);
		assertEquals(NO_FILE, Platform.read(Variable.ID, file, (short)0, (short)4));
		assertEquals("kept", Platform.read(Variable.ID, other, (short)0, (short)4));
	}

	@Test
	public void deleteMissingFileLeavesOthers() {
		byte[] file = {0x22};
		Platform.createFile(Variable.ID, file, (short)4);
		Platform.write(Variable.ID, file, (short)0, "stay");
		Platform.deleteFile(Variable.ID, new byte[] {0x23});
		assertEquals("stay", Platform.read(Variable.ID, file, (short)0, (short)4));
	}

	@Test
	public void formatRemovesEveryFile() {
		byte[] file = {0x30};
		Platform.createFile(Variable.ID, file, (short)4);
		Platform.createFile(Variable.MASTER, file, (short)4);
		Platform.format();
		assertEquals(NO_FILE, Platform.read(Variable.ID, file, (short)0, (short)4));
		assertEquals(NO_FILE, Platform.read(Variable.MASTER, file, (short)0, (short)4));
	}
}
