package com.tortenia.hifree.android.util;

public class StringCrypt {
	private final static char[] map1 = {};
	
	
	private final static char[] map2 = {};	
	
	static private boolean USE_NDK			= false;
	
	static public short[] unsignedcrypt(byte[] buffer){
		short rsbuf[] = new short[buffer.length];
    	int encodeCount = buffer.length;		
		int xcode3 = ((buffer.length * 0x5)+0x3 & 0xff);
		int ASCII_SPACE=0x20;

		int offset = 153;
		for (int i = 0; i < encodeCount; i++){
			short cd = buffer[i];
			if (cd < ASCII_SPACE){
				rsbuf[i]=cd;
			}
			else{
				// shift within the range 0x20..0xFF, then substitute through map1
				int idx=(cd+xcode3+(0xE0*2)-ASCII_SPACE)%0xE0+ASCII_SPACE;
				short adt=  (short) map1[idx];
				xcode3 = xcode3 ^ offset ^ adt;
				offset++;
				rsbuf[i]=adt;
			}
		}
		return rsbuf;
	}		

	static public String toHexString(short[] rs){
		String strResult = "";
		for(int i=0;i<rs.length;i++){
			short value =  rs[i];
			String strHexString = Integer.toHexString((int) value);
			strResult += strHexString;
		}
		return strResult;
	}
	
	static public byte[] crypt(byte[] buffer){
		byte rsbuf[] = new byte[buffer.length];
		int xcode3 = ((buffer.length * 0x5)+0x3 & 0xff);
		int ASCII_SPACE=0x20;
		int offset = 153;
		for (int i = 0; i < buffer.length; i++){
			int cd = buffer[i] & 0xff;
			if (cd < ASCII_SPACE){
				rsbuf[i]=(byte) cd;
			}
			else{
				// shift within the range 0x20..0xFF, then substitute through map1
				int idx=((cd+xcode3+(0xE0*2)-ASCII_SPACE)%0xE0+ASCII_SPACE) & 0xff;
				byte adt=  (byte) map1[idx];
				xcode3 = ((offset & 0xff) ^ xcode3 ^ adt) & 0xff;
				offset++;
				rsbuf[i]=adt;
			}
		}
		return rsbuf;
	}

	static public String toHexString(String str){
		String strResult = "";
		for (int i = 0; i < str.length(); i++) {
			char value=str.charAt(i) ;
				String strHexString = Integer.toHexString((int) value);
				strResult += strHexString;
		}
		return strResult;
	}
	
	static public byte[] decrypt(byte[] buffer){
		byte rsbuf[] = new byte[buffer.length];
		int xcode3 = ((buffer.length * 0x5 + 0x3) & 0xff);
		int ASCII_SPACE=0x20;
		int offset = 153;
		for (int i = 0; i < buffer.length; i++){
			int cd = buffer[i] & 0xff;
			if (cd < ASCII_SPACE){
				rsbuf[i]= (byte) (cd &0xff);
			}
			else{
				// reverse substitution through map2, then undo the shift
				int idx= map2[cd];
				int  cw= ((idx-xcode3+(0xE0*2)-ASCII_SPACE)%0xE0+ASCII_SPACE)&0xff;
				rsbuf[i]=(byte) cw;
				xcode3 = (((offset & 0xff) ^ xcode3) & 0xff) ^ cd;
				offset++;
			}
		}
		return rsbuf;
	}
			
	static public byte[] decryptHex(String s){
	    char[] cinputs = s.toCharArray();
    	int length =cinputs.length;
    	byte bin[] = new byte[length >> 1];
    	
    	int index = 0;
    	int j = 0;
    	while(index < length){
    		int result=0;
    		int i = cinputs[index++];
    		result = Character.digit(i, 0x10);
    		result = result << 4;
    		i = cinputs[index++];
    		result = result | Character.digit(i, 0x10);
    		bin[j++] = (byte)(result&0xFF);
    	}
    	return decrypt(bin);
	}

	static public void main(String[] args)
	{
		byte[] result = crypt(args[0].getBytes());
		byte[] dresult = decrypt(result);
		int length=result.length;
		System.out.println("Encode:");
		for (int i = 0; i < length; i++)
			System.out.print(" " + Integer.toString(result[i] & 0xff, 16));
		System.out.println("\nDecode:");
		for (int i = 0; i < length; i++)
			System.out.print(" " + Integer.toString(dresult[i] & 0xff, 16));
		System.out.println("");
	}

	
}
