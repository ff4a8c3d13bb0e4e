/*
 * Shared constants and helpers for a binary exchange format. They cover error codes, command and
 * flag bit values, little-endian int packing, parsing of fields split by a separator byte, hex
 * digests, and mapping error codes to string resources. The field parsers keep their read position
 * in a one-element int array: each call reads from that position and moves it past the separator,
 * so repeated calls walk the fields in order.
 */
package pl.mp.library.appbase.legacy;

import java.nio.Buffer;
import java.nio.CharBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import pl.mp.library.appbase.R;

public class Tools{
    static public final String BRIBENEX_CODE="PHONE";
	static public final String HEALTH_CODE="MOJEZDROWIE";

	static public final int ERR_NOERROR=0;
	static public final int ERR_NOVAIDCDKEY=1;
	static public final int ERR_TOMANYCDKEYS=2;
	static public final int ERR_PHONENO_DIFF=3;
	static public final int ERR_INVALIDUSER=4;
	static public final int ERR_UNKNOWN=5;
	static public final int ERR_INVALIDPHONENO=6;
	static public final int ERR_LICENCEEXPIRED=7;
	static public final int ERR_INVALIDLOCALTIME=8;
	static public final int ERR_INVALIDREGISTRATIONFORM=9;
	static public final int ERR_INVALIDLASTUPDATEDATE=10;
	static public final int ERR_NONCONTINOUSUPDATE=11;
	static public final int ERR_SYNCHRONIZATION=12;
	static public final int ERR_FIXFORVISTA=14;
	static public final int ERR_TOMANYREGPERDAY=15;
	static public final int ERR_UNKNOWINVALID_LIC=16;
	static public final int ERR_WRONG_ITEMREQ_CD=17;
	static public final int ERR_NOHWFOUND=18;
	static public final int ERR_NOTOKEN=19;
	static public final int ERR_LOGIN=20;
	static public final int ERR_PRGTOOOLD=21;

	/**
	 * Command values use only the top byte, which RES_CMD_MASK selects.
	 */
	static public final int RES_CMD_CONTINUE=0x01000000;
	static public final int RES_CMD_GETPHARMA=0x32000000;
	static public final int RES_CMD_GETPHARMARETR=0x33000000;
	static public final int RES_CMD_XML=0x34000000;
	static public final int RES_CMD_GETGABINET=0x35000000;
	static public final int RES_CMD_GETGABINETRETR=0x36000000;
	static public final int RES_CMD_AUTHPHONE=0x38000000;
	static public final int RES_CMD_AUTHPHONE2=0x39000000;
	static public final int RES_CMD_AUTHPHONE2WITHSPECS=0x40000000;
	static public final int RES_CMD_REGISTERREQ=0x08000000;
	static public final int RES_CMD_REGISTERUPD=0x0D000000;
	static public final int RES_CMD_UPDATEREQ=0x0A000000;
	static public final int RES_CMD_UPDATEREP=0x0C000000;
	static public final int RES_CMD_UPDATENEXT=0x0B000000;
	static public final int RES_CMD_SHORTMSGS=0x37000000;

	static public final int RES_CMD_CHECKSMS=0x0E000000;
	static public final int RES_CMD_EOUPDATE=0x02000000;
	static public final int RES_CMD_INITREQ=0x09000000;
	static public final int RES_CMD_ERROR=0x03000000;
	static public final int RES_CMD_MASK=0xFF000000;

	/**
	 * Flag values are single bits in the second-highest byte, so they never overlap the command
	 * byte; RES_FLAG_NOBZIP sets no bit at all.
	 */
	static public final int RES_FLAG_NOBZIP=0;
	static public final int RES_FLAG_DES=0x00800000;
	static public final int RES_FLAG_FILEEND=0x00200000;
	static public final int RES_FLAG_FILECONTINUE=0x00100000;
	static public final int RES_FLAG_SUMMARY=0x00080000;
	static public final int RES_FLAG_VALIDTIME=0x00040000;//Record contains validity time
	static public final int RES_FLAG_VALIDMD5=0x00020000;
	static public final int RES_FLAG_ZIP=0x00400000;
	static public final int RES_FLAG_BZIP=0x00010000;

	/**
	 * Byte that ends each field for both getField methods.
	 */
	static public final byte FIELD_SEPARATOR=2;
	
	/**
	 * Reads four bytes starting at offset as a little-endian int, least significant byte first.
	 * For example, {0x01,0x02,0x03,0x04} gives 0x04030201. Masking with 0xFF stops sign extension
	 * of negative bytes.
	 */
	public static int byteArrayToIntBinary(final byte b[], int offset){
		int a=0;
		a|=b[offset+3]&0x00FF;a<<=8;
		a|=b[offset+2]&0x00FF;a<<=8;
		a|=b[offset+1]&0x00FF;a<<=8;
		a|=b[offset]&0x00FF;
		return a;
	}
	
	/**
	 * Inverse of byteArrayToIntBinary: b[0] holds the lowest byte of i.
	 */
	public static byte[] intBinaryToByteArray(final int i){
		byte b[];
		b=new byte[4];
		b[0]=(byte)(i&0x00FF);
		b[1]=(byte)((i>>8)&0x00FF);
		b[2]=(byte)((i>>16)&0x00FF);
		b[3]=(byte)((i>>24)&0x00FF);
		return b;
	}
	
	/**
	 * Returns the bytes from position[0] up to the next separator, or up to the end of the array,
	 * and moves position[0] past that end. For example, {a,b,2,c} gives "ab" with position 3, then
	 * "c" with position 5, then an empty array. A final separator byte is not included in the
	 * result.
	 */
	public static byte[] getField(byte[] dt, int[] position) {
		int index = 0, i;
		i = position[0];
		if (i >= dt.length) return new byte[0];
		while (i < dt.length && dt[i] != FIELD_SEPARATOR && i != dt.length - 1) i++;
		// The loop stops on the last index, so a last byte that is not a separator must be added
		// by this step.
		if (i == dt.length - 1 && dt[i] != FIELD_SEPARATOR) i++;

		byte[] temp;
		temp = new byte[i - position[0]];
		System.arraycopy(dt, position[0], temp, 0, i - position[0]);
		index = i + 1;

		position[0] = index;

		return temp;
	}
	
	/**
	 * Returns everything from position[0] to the end, separators included, and leaves position
	 * unchanged.
	 */
	public static byte[] getLastField(byte[] dt, int[] position){
		byte[] temp;
		temp=new byte[dt.length-position[0]];
		System.arraycopy(dt, position[0], temp, 0, dt.length-position[0]);
		return temp;
	}
	
	/**
	 * String version of getField with the same rules: each char is cast to a byte and compared
	 * with the separator.
	 */
	public static String getField(String dt, int[] position) {
		int index = 0, i;
		i = position[0];
		if (i >= dt.length()) return "";
		while (i < dt.length() && (byte) dt.charAt(i) != FIELD_SEPARATOR && i != dt.length() - 1)
			i++;
		if (i == dt.length() - 1 && (byte) dt.charAt(i) != FIELD_SEPARATOR)
			i++;

		CharBuffer temp;
		temp = CharBuffer.allocate(i - position[0]);
		temp.append(dt.subSequence(position[0], i));
		index = i + 1;
		position[0] = index;
		((Buffer) temp).rewind();
		return temp.toString();
	}
	
	/**
	 * Type codes: 0 gives an Integer, 1 gives the string unchanged, 2 gives a Float, and any other
	 * code gives null. Parse errors are thrown as NumberFormatException.
	 */
	public static Object convertFieldToType(String field,int type){
		if(type==1) 
			return field;
		if(type==0) 
			return Integer.parseInt(field);
		if(type==2)
			return Float.parseFloat(field);
		return null;
	}
	
	/**
	 * Keeps only characters with codes 33 to 249. Spaces and control characters are dropped, so
	 * "Pixel 5" becomes "Pixel5".
	 */
	public static String convertToAsciiAlphaNational(String txt){
		int x;
		String str="";
		for(x=0;x<txt.length();x++)
			if(txt.charAt(x)>32 && txt.charAt(x)<250)
				str+=txt.charAt(x);
		return str;
	}
	
	public static String hash256(String string) throws NoSuchAlgorithmException {
	    MessageDigest md = MessageDigest.getInstance("SHA-256");
	    md.update(string.getBytes());
	    byte byteData[] = md.digest();
	    //convert the byte to hex format method
	    StringBuffer sb = new StringBuffer();
	    for (int i = 0; i < byteData.length; i++) {
	            // Adding 0x100 makes every byte print as three hex digits, and substring(1) keeps
	            // the last two. For example, 0x0a becomes "10a" and then "0a".
	            sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
	     }
	    return sb.toString();
	  }
	
	/**
	 * Returns the MD5 digest as lowercase hex, padding each byte to two digits. If MD5 is
	 * unavailable, it returns an empty string.
	 */
	public static String md5(final byte[] b) {
	    String s = "";
	    try {
	        MessageDigest md = MessageDigest.getInstance("MD5");
	        md.update(b);
	        byte messageDigest[] = md.digest();
	        StringBuilder hexString = new StringBuilder();
	        for (byte aMessageDigest : messageDigest) {
	        	String h=Integer.toHexString(0xFF & aMessageDigest);
	        	while(h.length()<2)
	        		h="0"+h;
	            hexString.append(h);
	        }
	        s = hexString.toString();
	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    }
	    return s;
	}


	/**
	 * Maps a server error code to a string resource. ERR_NOERROR, ERR_FIXFORVISTA and any unlisted
	 * code fall through to the internal-error message.
	 */
	public static int getErrorForCode(int error) {
		switch (error)
		{
			case ERR_PHONENO_DIFF: return R.string.error_phoneno_diff;
			case ERR_INVALIDUSER: return R.string.error_invalid_user;
			case ERR_UNKNOWN: return R.string.error_unknown;
			case ERR_INVALIDPHONENO: return R.string.error_invalid_phoneno;
			case ERR_LICENCEEXPIRED: return R.string.error_license_expired;
			case ERR_INVALIDLOCALTIME: return R.string.error_invalid_localtime;
			case ERR_INVALIDREGISTRATIONFORM: return R.string.error_invalid_registration_form;
			case ERR_INVALIDLASTUPDATEDATE: return R.string.error_invalid_last_update_date;
			case ERR_NONCONTINOUSUPDATE: return R.string.error_no_continos_update;
			case ERR_SYNCHRONIZATION: return R.string.error_synchronization;
			case ERR_NOVAIDCDKEY: return R.string.error_novalidcdkey;
			case ERR_TOMANYREGPERDAY: return R.string.error_too_many_regperday;
			case ERR_TOMANYCDKEYS: return R.string.error_tomanycdkeys;
			case ERR_UNKNOWINVALID_LIC: return R.string.error_unknown_invalidlic;
			case ERR_PRGTOOOLD: return R.string.error_too_old_app;
			case ERR_NOHWFOUND: return R.string.error_nohw_found;
			case ERR_LOGIN: return R.string.error_login;
			case ERR_WRONG_ITEMREQ_CD: return R.string.error_wrong_itemreq_cd;
			case ERR_NOTOKEN: return R.string.error_notoken;
			default: return R.string.error_internal_error;
		}
	}
}
