/*
 * Turns one card-reader record into text fields plus raw photo and fingerprint bytes. unPacket
 * (4-byte header) or unPacketExt (6-byte header adding a fingerprint length) reads big-endian
 * section lengths, copies the content, photo and fingerprint sections, and passes content to
 * decodeIdCardBaseInfo. That method slices the UTF-16LE text at fixed character offsets and
 * formats sex, nation, birth date and validity through the private helpers. The slices depend on
 * cardType, so setCardType must be called before unpacking; it defaults to 1. Strings are only
 * overwritten, so a short or rejected record leaves earlier values in the getters.
 */
package com.quanetia.android.biometric.module.idcard.meta;

import java.io.UnsupportedEncodingException;

public class IDCardInfo {
	
	/**
	 * Picks the slicing in decodeIdCardBaseInfo: 1 also decodes the nation code, 3 uses the
	 * 121-character pass layout, and any other value slices like 1 but skips the nation.
	 */
	private int                  cardType				= 1;				//证件类型
	
	public void setCardType(int cardType)
	{
		this.cardType = cardType;
	}
	
	private int					 contentLength      = 0;			    	//证件信息长度
	private int					 photolength		= 0;				 	//照片长度
	private int					 fplength			= 0;				 	//指纹长度
	
	private byte[]               content	        = null;             	//姓名、性别、民族、出生日期、住址、身份号码 
	private byte[]               photo   			= null;		     		//照片    (wlt)
	private byte[]               fpdata             = null;                //指纹数据
			
	/**
	 * Index 0 is empty, so a nation code from 1 to 56 indexes the table directly; getNation
	 * handles the codes outside that range.
	 */
	private static final String[] NATION_ARRAY  	= { "", "汉", "蒙古", "回", "藏",
			"维吾尔", "苗", "彝", "壮", "布依", "朝鲜", "满", "侗", "瑶", "白", "土家", "哈尼",
			"哈萨克", "傣", "黎", "傈僳", "佤", "畲", "高山", "拉祜", "水", "东乡", "纳西", "景颇",
			"柯尔克孜", "土", "达斡尔", "仫佬", "羌", "布朗", "撒拉", "毛南", "仡佬", "锡伯", "阿昌",
			"普米", "塔吉克", "怒", "乌孜别克", "俄罗斯", "鄂温克", "德昂", "保安", "裕固", "京",
			"塔塔尔", "独龙", "鄂伦春", "赫哲", "门巴", "珞巴", "基诺" } ;            //民族代码
	private String               name               = null;             	//姓名             
	private String               sex                = null;             	//性别
	private String               nation             = null;             	//民族
 	private String               birth              = null;     			//出生日期
 	private String               address            = null;             	//住址
 	private String               id                 = null;          		//身份号码
 	private String               depart             = null;             	//签发机关
 	private String               validityTime       = null;             	//有效期限
 	private String 				 passNum 			= null;				//通行证号码(港澳通行证/台湾通行证)
 	private int 				 visaTimes 			= 0;				//签发次数(港澳通行证/台湾通行证)
 	private String				 licType			= null;				//证件类别
 	
 	private final static String  BOY_CODE        	= "1";              //性别代码(1:男)
 	
	/**
	 * Encodes with the platform default charset and keeps the bytes before the first zero byte,
	 * dropping padding after a terminator. With no zero byte, or a zero as the very first byte,
	 * the whole string is trimmed instead. setAddress, setDepart and setPassNum cut the same way.
	 */
	private void setName(String name) {

		byte buf[] = name.getBytes();
		int nLen = buf.length;
		
		for( int i = 0 ; i < nLen ; i++ )
		{
			if( buf[i] == 0 )
			{
				nLen = i;
				break;
			}
		}
		
		if( nLen > 0 && nLen < buf.length )
		{
			this.name = new String(buf,0,nLen);
		}
		else
		{
			this.name = name.trim();
		}
		
		buf = null;
	}
 	
 	public String getName(){
 		return this.name;
 	}
 	
 	public String getBirth(){
 		return this.birth;
 	}
 	
 	public String getId(){
 		return this.id;
 	}
 	
	private void setBirth(String birth) {
		this.birth = birth;
	}

	private void setId(String id) {
		this.id = id;
	}
	
	private void setAddress(String address) {
		
		byte buf[] = address.getBytes();
		int nLen = buf.length;
		
		for( int i = 0 ; i < nLen ; i++ )
		{
			if( buf[i] == 0 )
			{
				nLen = i;
				break;
			}
		}
		
		if( nLen > 0 && nLen < buf.length )
		{
			this.address = new String(buf,0,nLen);
		}
		else
		{
			this.address = address.trim();
		}
		
		buf = null;
	}
	
	public String getAddress(){
		return this.address;
	}
	
	public String getDepart(){
		return this.depart;
	}
	
	private void setDepart(String depart) {
		
		byte buf[] = depart.getBytes();
		int nLen = buf.length;
		
		for( int i = 0 ; i < nLen ; i++ )
		{
			if( buf[i] == 0 )
			{
				nLen = i;
				break;
			}
		}
		
		if( nLen > 0 && nLen < buf.length )
		{
			this.depart = new String(buf,0,nLen);
		}
		else
		{
			this.depart = depart.trim();
		}
		
		buf = null;
	}
	

	private void setSex(String sex) {
		this.sex = sex;
	}

	public String getSex(){
		return this.sex;
	}
	
	public String getNation(){
		return this.nation;
	}
	
	private void setNation(String nation) {
		this.nation = nation;
	}
	
	public String getValidityTime(){
		return this.validityTime;
	}
	
    private static boolean isChinese(char c) {  
        Character.UnicodeBlock ub = Character.UnicodeBlock.of(c);  
        if ((ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS)  
        		|| (ub == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS)  
        		|| (ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A)  
        		|| (ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B)  
        		|| (ub == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION)  
        		|| (ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS)  
        		|| (ub == Character.UnicodeBlock.GENERAL_PUNCTUATION)) {  
        	return true;  
        }  
        return false;  
    }    
	
	private void setValidityTime(String validityTime) {
		this.validityTime = validityTime;
	}
	
	/**
	 * Only the exact code "1" gives 男; a blank or any other code gives 女.
	 */
	private String getSex(String sexCodeString) {
		if (sexCodeString.equals(BOY_CODE)) {
			return "男";
		} else {
			return "女";
		}
	}

	/**
	 * Blank input gives "". Codes 59, 60, 95, 97 and 98 have their own labels, 1 to 56 come from
	 * NATION_ARRAY, and others such as 0 or 57 give "". Non-numeric text makes Integer.parseInt
	 * throw NumberFormatException, which nothing in this class catches.
	 */
	private String getNation(String nationNumString) {
		
		nationNumString = nationNumString.trim();
		if( nationNumString.length() <= 0 )
		{
			return "";
		}
		int nationNum = Integer.parseInt(nationNumString);
		if (nationNum == 97) {
			return "其他";
		} else if (nationNum == 98) {
			return "外籍人士";
		} else if( nationNum == 59 ){
			return "穿青人";
		} else if( nationNum == 60 ){
			return "亻革家人";
		} else if( nationNum == 95 ){
			return "摩梭人";
		} else if (0 < nationNum && nationNum <= 56) {
			return NATION_ARRAY[nationNum];
		} else {
			return "";
		}
	}
	/**
	 * YYYYMMDD to Chinese date form: "19900101" becomes "1990年01月01日".
	 */
	private String getBirthDay(String birthdayString) {
		return birthdayString.substring(0, 4) + "年"
				+ birthdayString.substring(4, 6) + "月"
				+ birthdayString.substring(6, 8) + "日";
	}
	
	/**
	 * The 16-character slice holds a start date and then an end date or the 长期 marker:
	 * "2010010120200101" becomes "2010.01.01-2020.01.01", while "20100101长期" becomes
	 * "2010.01.01-长期".
	 */
	private String getValidityTime( String validityTimeString ){
		if( validityTimeString.indexOf( "长期" ) != -1 )
		{
			return validityTimeString.substring( 0 , 4 ) + "." + validityTimeString.substring( 4 , 6 ) + "." + validityTimeString.substring( 6 , 8 ) + "-长期" ;
		}
		else
		{
			return validityTimeString.substring( 0 , 4 ) + "." + validityTimeString.substring( 4 , 6 ) + "." + validityTimeString.substring( 6 , 8 ) + "-" + validityTimeString.substring( 8 , 12 ) + "." + validityTimeString.substring( 12 , 14 ) + "." + validityTimeString.substring( 14 , 16 );
		}
	}
	
	private void setPassNum(String passNum) {
		
		byte buf[] = passNum.getBytes();
		int nLen = buf.length;
		
		for( int i = 0 ; i < nLen ; i++ )
		{
			if( buf[i] == 0 )
			{
				nLen = i;
				break;
			}
		}
		
		if( nLen > 0 && nLen < buf.length )
		{
			this.passNum = new String(buf,0,nLen);
		}
		else
		{
			this.passNum = passNum.trim();
		}
		
		buf = null;
	}
	
	public String getPassNum(){
		return this.passNum;
	}
	
	/**
	 * A blank slice stores 0; non-numeric text throws NumberFormatException.
	 */
	private void setVisaTimes(String stimes) {
		stimes = stimes.trim();
		if( stimes.length() <= 0 )
		{
			this.visaTimes = 0;
			return;
		}
		this.visaTimes = Integer.parseInt( stimes );
	}
	
	public int getVisaTimes(){
		return this.visaTimes;
	}
	
	private void setLicType(String licType) {
		this.licType = licType;
	}
	
	public String getLicType(){
		return this.licType;
	}
	
	
	/**
	 * The bytes are UTF-16LE, two per character, so 250 bytes give 125 characters. The text is
	 * then re-encoded as UTF-8 and decoded with the platform default charset; the fixed offsets
	 * below assume this round trip leaves the text unchanged.
	 */
	private void decodeIdCardBaseInfo(byte[] dataByte) throws UnsupportedEncodingException {
		
		String stringBuffer = new String(dataByte, "UTF-16LE");
		stringBuffer = new String(stringBuffer.getBytes("UTF-8"));
	
		// The pass layout ends at character 121, after the pass number and issue count; the others
		// read a letter at 124 and so need 125. Shorter text returns with no field changed.
		int requiredLength = ( 3 == cardType ) ? 121 : 125;
		if( stringBuffer.length() < requiredLength )
		{
			return;
		}
		
		// Shared slices: name 0–15, sex 15, birth 18–26, address 26–61, id 61–79, issuing
		// authority 79–94, validity 94–110.
		setName(stringBuffer.substring(0, 15));
		setSex(getSex(stringBuffer.substring(15, 16)));
		
		// Other types leave nation at its previous value.
		if( 1 == cardType )
		{
			setNation(getNation(stringBuffer.substring(16, 18)));
		}
		
		setBirth(getBirthDay(stringBuffer.substring(18, 26)));
		setAddress(stringBuffer.substring(26, 61));
		setId(stringBuffer.substring(61, 79).trim());
		setDepart(stringBuffer.substring(79, 94).trim());
		setValidityTime(getValidityTime(stringBuffer.substring(94, 110)));
		
		// The pass layout has no letter at 124, so licType gets "J", the letter
		// IDPRPCardInfo.CheckType maps to 3.
		if( 3 == cardType )
		{
			setPassNum( stringBuffer.substring(110, 119).trim() );
			setVisaTimes( stringBuffer.substring(119, 121) );
			setLicType( "J" );
		}
		else
		{
			setLicType( stringBuffer.substring(124, 125) );
		}
		
	}

	public int getContentLength() {
		return contentLength;
	}

	public int getPhotolength() {
		return photolength;
	}

	public int getFplength() {
		return fplength;
	}

	public byte[] getContent() {
		return content;
	}

	public byte[] getPhoto() {
		return photo;
	}
	
	public byte[] getFpdata(){
		return fpdata;
	}
	
	/**
	 * The header holds two big-endian 16-bit lengths, content then photo. For bytes 01 00 04 00,
	 * content is 256 bytes and photo 1024, so 4 + 256 + 1024 = 1284 must not exceed length or
	 * buffer.length; otherwise both lengths return to 0 and nothing is copied.
	 */
	public void unPacket(byte[] buffer, int length) {
		
		// Only the lengths are reset; content, photo and decoded strings from an earlier call stay
		// until overwritten.
		this.contentLength = 0;
		this.photolength   = 0;
		this.fplength	   = 0;
		
		if( length < 4 ){
			return;
		}
		int offset = 0;
		// The masks undo Java's byte sign extension, so a byte 0x80 counts as 128, not -128.
		this.contentLength = (((buffer[offset++] << 8) & 0xFF00) );
		this.contentLength += (buffer[offset++] & 0xFF);
		this.photolength   = (((buffer[offset++] << 8) & 0xFF00) );
		this.photolength   += (buffer[offset++] & 0xFF);
		
		if( offset + this.contentLength + this.photolength > Math.min( length , buffer.length ) ){
			this.contentLength = 0;
			this.photolength = 0;
			return;
		}
		
		if( this.contentLength > 0 ){
			this.content = new byte[this.contentLength];
			System.arraycopy(buffer,offset,this.content,0,this.contentLength);
			offset += this.contentLength;
			try {
				decodeIdCardBaseInfo(this.content);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		if( this.photolength > 0 ){
			this.photo = new byte[this.photolength];
			System.arraycopy(buffer,offset,this.photo,0,this.photolength);
		}
	}
	
	/**
	 * Same as unPacket with a third big-endian length, so the header is 6 bytes and content, photo
	 * and fingerprint data follow each other in that order.
	 */
	public void unPacketExt( byte[] buffer , int length ){
		this.contentLength	= 0;
		this.photolength	= 0;
		this.fplength		= 0;
		
		if( length < 6 ){
			return;
		}
		int offset = 0;
		this.contentLength	= ( ( buffer[ offset++ ] << 8 ) & 0xFF00 );
		this.contentLength  += ( buffer[ offset++ ] & 0xFF );
		
		this.photolength	= ( ( buffer[ offset++ ] << 8 ) & 0xFF00 );
		this.photolength	+=( buffer[ offset++ ] & 0xFF );
		
		this.fplength		= ( ( buffer[ offset++ ] << 8 ) & 0xFF00 );
		this.fplength		+= ( buffer[ offset++ ] & 0xFF );
		
		if( offset + this.contentLength + this.photolength + this.fplength > Math.min( length , buffer.length ) ){
			this.contentLength 	= 0;
			this.photolength	= 0;
			this.fplength		= 0;
			return;
		}
		
		if( this.contentLength > 0 ){
			this.content = new byte[ this.contentLength ];
			System.arraycopy( buffer , offset , this.content , 0 , this.contentLength );
			offset += this.contentLength;
			
			try {
				this.decodeIdCardBaseInfo( this.content );
			} catch ( UnsupportedEncodingException e ) {
				e.printStackTrace();
			}
		}
		
		if( this.photolength > 0 ){
			this.photo = new byte[ this.photolength ];
			System.arraycopy( buffer , offset , this.photo , 0 , this.photolength );
			offset += this.photolength;
		}
		
		if( this.fplength > 0 ){
			this.fpdata = new byte[ this.fplength ];
			System.arraycopy( buffer , offset , this.fpdata , 0 , this.fplength );
 		}
	}

}
