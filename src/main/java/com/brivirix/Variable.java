package com.brivirix;

public class Variable {
	//constants
		//commands
		public static final byte[] SELECT_APPLET = new byte[] {0x00,(byte)0xA4,0x04,0x00};//ADPU select
		public static final byte[] VERIFY = new byte[] {(byte)0x80,(byte)0xF0};			//ADPU verify PIN
		public static final byte[] CHANGE_PIN = new byte[] {(byte)0x80,(byte)0xAA};		//ADPU change PIN
		public static final byte[] READ = new byte[] {(byte)0x80,0x20};					//ADPU read file
		public static final byte[] WRITE = new byte[] {(byte)0x80,0x30};					//ADPU write file
		public static final byte[] DELETE = new byte[] {(byte)0x80,0x40};				//ADPU delete file
		public static final byte[] FORMAT = new byte[] {(byte)0x80,0x50};				//ADPU format card
		public static final byte[] CREATE_FILE = new byte[] {(byte)0x80,0x60};			//ADPU create file
		
		//directories
		public static final byte[] ID = new byte[] {0x00};
		public static final byte[] ACCESS = new byte[] {0x01};
		public static final byte[] TICKET = new byte[] {0x02};
		public static final byte[] MASTER = new byte[] {0x03};
		
		//let-length section
		public static final byte[] RETURN_LEN = new byte[] {0x7F};
		
		//variables
		public static byte[] AID;
		public static byte[]	KEY1 ;
		public static byte[]  KEY2 ;
		public static byte[]  KEY3 ;
		public static byte[]  KEY4 ;
	
	
}
