package com.brivirix;

/**
 * Example of a caller: reads the UID, selects the applet, verifies the PIN,
 * then writes a text to a new file and reads it back
 */
public class Example {
	public static void main(String[] args)
	{
		Variable.AID = new byte[] {(byte)0xF0,0x42,0x52,0x56,0x01};	//applet of the stand-in card
		Variable.KEY1 = "1234".getBytes();
		byte[] file = new byte[] {0x01};
		Platform.connect(0);
		System.out.println("UID : "+Platform.getUid());
		System.out.println("Applet selected : "+Platform.select(Variable.AID));
		System.out.println("PIN verified : "+Platform.verify(Variable.ID, Variable.KEY1));
		Platform.createFile(Variable.ID, file, (short)32);
		Platform.write(Variable.ID, file, (short)0, "Hello card");
		System.out.println("Read back : "+Platform.read(Variable.ID, file, (short)0, (short)10));
	}
}
