/*
 * Parses card-reader records whose text carries type letter "I" or "Y", and classifies records by
 * type before parsing. CheckType and CheckTypeEx are static: they read only the header and the
 * letter at character 124 and return a type number or a negative error. unPacket and unPacketExt
 * split a record into content, photo and fingerprint bytes and hand content to
 * decodeIdCardBaseInfo, which picks the field layout from that letter and, for "Y", derives oldId
 * with a check digit. Fields a decode does not write keep their earlier values, so a short or
 * unrecognised record changes none of them.
 */
package com.quanetia.android.biometric.module.idcard.meta;

import java.io.UnsupportedEncodingException;

public class IDPRPCardInfo {
	private int 				contentLength = 0;
	private int 				photolength   = 0;
	private int             	fplength      = 0;
	
	private byte[]              content     = null;   //姓名、性别、民族、出生日期、住址、身份号码 
	private byte[]         		photo   	= null;   //照片(WLT)
	private byte[]  	        fpdata      = null;   //指纹

	private String 				enName;				//英文姓名
	private String 				sex;				//性别
	private String 				id;					//证件号码
	private String 				country;			//国籍
	private String 				cnName;				//中文姓名
	private String 				validityTime;		//有效期限
	private String 				birth;				//出生日期
	private String 				licVer;				//证件版本
	private String 				deptCode;			//机关代码
	private String 				licType;			//证件类别
	/**
	 * Stored straight from the slice; country holds what CountryCodes.getCountry returns for it.
	 */
	private String 				countryCode;		//国家地区代码
	private int					visaTimes;			//签发次数
	/**
	 * Three characters from 125–128 in the "Y" layout; when empty, oldId is empty too.
	 */
	private String 				relateCode;			//同行人代码
	/**
	 * Derived only in the "Y" layout; "" for "I" and whenever a source field is too short.
	 */
	private String 				oldId;				//原证件号
	
	private final static String  BOY_CODE        = "1";    //性别代码(1:男)
	
	private void setRelateCode(String code){
		this.relateCode = code;
	}
	
	public String getRelateCode(){
		return this.relateCode;
	}
	
	public String getOldId(){
		return this.oldId;
	}
	
	public String getEnName(){
		return this.enName;
	}
	
	/**
	 * Encodes with the platform default charset and keeps the bytes before the first zero byte;
	 * with no zero byte, or a zero first byte, the whole string is trimmed instead. setId and
	 * setCnName cut the same way.
	 */
	private void setEnName(String name) {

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
			this.enName = new String(buf,0,nLen);
		}
		else
		{
			this.enName = name.trim();
		}
		
		buf = null;
	}
	
	public String getSex(){
		return this.sex;
	}
	
	private void setSex(String sex){
		this.sex = sex;
	}
	
	public String getId(){
		return this.id;
	}
	
	/**
	 * The "Y" layout later reads characters 1 and 2 of the stored id to build oldId.
	 */
	private void setId(String id){
		byte buf[] = id.getBytes();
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
			this.id = new String(buf,0,nLen);
		}
		else
		{
			this.id = id.trim();
		}
		
		buf = null;
	}
	
	public String getCountryCode(){
		return this.countryCode;
	}
	
	private void setCountry(String country){
		this.country = country;
	}
	
	private void setCountryByCountryCode(String strCountryCode){
		this.setCountry( CountryCodes.getCountry(strCountryCode) );
	}
	
	public String getCountry(){
		return this.country;
	}
	
	public String getCnName(){
		return this.cnName;
	}
	
	private void setCnName(String name){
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
			this.cnName = new String(buf,0,nLen);
		}
		else
		{
			this.cnName = name.trim();
		}
		
		buf = null;
	}
	
	public String getValidityTime(){
		return this.validityTime;
	}
	
	public String getBirth(){
		return this.birth;
	}
	
	private void setBirth(String birth){
		this.birth = birth;
	}
	
	private void setLicVer(String licVer){
		this.licVer = licVer;
	}
	
	public String getLicVer(){
		return this.licVer;
	}
	
	private void setDeptCode(String deptCode){
		this.deptCode = deptCode;
	}
	
	public String getDeptCode(){
		return this.deptCode;
	}
	
	private void setLicType(String licType){
		this.licType = licType;
	}
	
	public String getLicType(){
		return this.licType;
	}
	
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
	
	private void setValidityTime(String validityTime) {
		this.validityTime = validityTime;
	}
	
	private String getSex(String sexCodeString) {
		if (sexCodeString.equals(BOY_CODE)) {
			return "男";
		} else {
			return "女";
		}
	}

	private String getBirthDay(String birthdayString) {
		return birthdayString.substring(0, 4) + "年"
				+ birthdayString.substring(4, 6) + "月"
				+ birthdayString.substring(6, 8) + "日";
	}
	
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
	
	
	/**
	 * Needs 125 characters (250 UTF-16LE bytes) to read the type letter at 124; shorter text, or a
	 * letter other than "I" or a "Y" record of at least 128 characters, returns with no field
	 * changed.
	 */
	private void decodeIdCardBaseInfo(byte[] dataByte) throws UnsupportedEncodingException {
		
		String stringBuffer = new String(dataByte, "UTF-16LE");
		stringBuffer = new String(stringBuffer.getBytes("UTF-8"));
		
		if( stringBuffer.length() < 125 )
		{
			return;
		}
		String strLicType = stringBuffer.substring(124, 125);
		if ( strLicType.equals( "I" ) )
		{
			// "I" layout: English name 0–60, sex 60, id 61–76, country code 76–79, Chinese name
			// 79–94, validity 94–110, birth 110–118, version 118–120, authority code 120–124.
			setEnName(stringBuffer.substring(0, 60));
			setSex(getSex(stringBuffer.substring(60, 61).trim()));
			setId(stringBuffer.substring(61, 76));
			countryCode = stringBuffer.substring(76, 79).trim();
			setCountryByCountryCode( countryCode );
			setCnName(stringBuffer.substring(79, 94));
			setValidityTime(getValidityTime(stringBuffer.substring(94, 110)));
			setBirth(getBirthDay(stringBuffer.substring(110, 118)));
			setLicVer(stringBuffer.substring(118, 120));
			setDeptCode(stringBuffer.substring(120, 124));
			setLicType(stringBuffer.substring(124, 125));
			
			this.relateCode = "";
			this.oldId = "";
		}
		else if( strLicType.equals( "Y" ) && stringBuffer.length() >= 128 )
		{
			// "Y" layout shares birth 18–26, id 61–79 and validity 94–110 with IDCardInfo; the
			// English name is split over 26–61 and 110–121 and joined before trimming, holding up
			// to 46 characters.
			setCnName(stringBuffer.substring(0, 15));
			setSex(getSex(stringBuffer.substring(15, 16).trim()));
			setVisaTimes(stringBuffer.substring(16, 18).trim() );
			setBirth(getBirthDay(stringBuffer.substring(18, 26)));
			setEnName( ( stringBuffer.substring(26, 61) + stringBuffer.substring(110, 121) ).trim() );
			setId(stringBuffer.substring(61, 79));
			setValidityTime(getValidityTime(stringBuffer.substring(94, 110)));
			countryCode = stringBuffer.substring(121, 124).trim();
			setCountryByCountryCode( countryCode );
			setLicVer( "" );
			setDeptCode( "" );
			setLicType(stringBuffer.substring(124, 125));
			setRelateCode( stringBuffer.substring(125, 128).trim() );
			
			if( null == this.relateCode || this.relateCode.isEmpty() ){
				relateCode = "";
				oldId = "";
			}else if( this.relateCode.length() < 3 || this.id.length() < 3 || this.countryCode.length() < 3 ){
				oldId = "";
			}else{
				// 原证件号由各字段拼接，末位为按 7-3-1 权重计算的校验位
				oldId = this.countryCode + this.id.substring( 1 , 3 ) + this.relateCode.substring( 0 , 2 ) + stringBuffer.substring(20, 26) + this.relateCode.substring( 2 , 3 );
				// Digits become 0–9 and any other byte becomes byte − 'A' + 10, so 'A' is 10 and
				// 'C' is 12. With countryCode "ABC", id "X12…", relateCode "010" and birth
				// 19900101, the joined text is "ABC" + "12" + "01" + "900101" + "0" =
				// "ABC12019001010", where 900101 comes from characters 20–26, the birth date
				// without its century.
				byte[] bufOldId = oldId.getBytes();
				for( int i = 0 ; i < bufOldId.length ; i++ ){
					if( bufOldId[i] >= 0x30 && bufOldId[i] <= 0x39 )
					{
						bufOldId[i] -= 0x30;
					}
					else
					{
						bufOldId[i] = (byte) ( bufOldId[i] - 0x41 + 10 );
					}
				}
				
				// Weights 7, 3, 1 repeat over the 14 values. For the example:
				// 70+33+12+7+6+0+7+27+0+0+3+0+7+0 = 172, so 172 % 10 = 2 is appended, giving
				// "ABC120190010102".
				int sum = bufOldId[0] * 7 + bufOldId[1] * 3 + bufOldId[2] * 1 + bufOldId[3] * 7 +
						bufOldId[4] * 3 + bufOldId[5] * 1 + bufOldId[6] * 7 + bufOldId[7] * 3 + bufOldId[8] * 1 +
						bufOldId[9] * 7 + bufOldId[10] * 3 + bufOldId[11] * 1 + bufOldId[12] * 7 + bufOldId[13] * 3 ;
				
				oldId += String.valueOf( sum % 10 ) ;
			}
		}
	}
	
	private int getContentLength() {
		return contentLength;
	}

	public int getPhotolength() {
		return photolength;
	}
	
	public int getFplength(){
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
	 * Same 4-byte big-endian header and bounds check as IDCardInfo.unPacket; a failed check zeroes
	 * the lengths and copies nothing.
	 */
	public void unPacket(byte[] buffer, int length) {
		
		this.contentLength = 0;
		this.photolength   = 0;
		this.fplength	   = 0;
		
		if( length < 4 ){
			return;
		}
		int offset = 0;
		// Masks keep signed bytes from going negative, so 0x80 reads as 128.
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
	 *  @return	-1--长度不够，肯定不是全部数据
	 *  		-2--判断数据头时错误
	 *  		-3--其他异常错误
	 *  		1~4--证件类型
	 * @param buffer
	 * @param length
	 */
	public static int CheckType( byte[] buffer , int length ){
		// Parses the header into locals, so the check needs no instance and changes no object
		// state.
		int contentLength 	= 0;
		int photolength		= 0;
		
		if( length < 4 ){
			return -1;
		}
		int offset = 0;
		contentLength = (((buffer[offset++] << 8) & 0xFF00) );
		contentLength += (buffer[offset++] & 0xFF);
		
		photolength   = (((buffer[offset++] << 8) & 0xFF00) );
		photolength   += (buffer[offset++] & 0xFF);
		
		// The bounds test runs before the size test, so a record whose sections overrun the data
		// reports -2 even when its content is also too short.
		if( offset + contentLength + photolength > Math.min( length , buffer.length ) ){
			return -2;
		}
		// Content under 250 bytes cannot hold the 125 UTF-16LE characters needed to read index
		// 124, so it gives -3; zero-length content also ends at -3 below.
		if( contentLength > 0 && contentLength < 125 * 2 ){
			return -3;
		}
		
		if( contentLength > 0 ){
			byte[] content = new byte[contentLength];
			System.arraycopy(buffer,offset,content,0,contentLength);
			
			String stringBuffer = null;
			try {
				stringBuffer = new String(content, "UTF-16LE");
				stringBuffer = new String(stringBuffer.getBytes("UTF-8"));
				// I, Y and J give 2, 4 and 3, the same numbering IDCardInfo's cardType uses, where
				// 3 selects the pass layout.
				String strLicType = stringBuffer.substring(124, 125);
				if ( strLicType.equals( "I" ) )
				{
					return 2; 
				}
				else if ( strLicType.equals( "Y" ) )
				{
					return 4;
				}
				else if ( strLicType.equals( "J" ) )
				{
					return 3;
				}
				else
				{
					// With no known letter, a non-blank value at 16–18, where IDCardInfo reads the
					// nation code, means type 1.
					String strCheckValue = stringBuffer.substring(16, 18);
					strCheckValue = strCheckValue.trim();
					if( !strCheckValue.isEmpty() )
					{
						return 1;
					}
					else
					{
						// With no nation code, id characters 61–67 equal to "810000", "820000" or
						// "830000" give 3, and anything else gives 1; an id starting "810000" with
						// a blank nation field returns 3.
						strCheckValue = stringBuffer.substring(61, 67).trim();
						if(	strCheckValue.equals("810000") ||
	        					strCheckValue.equals("820000") ||
	        					strCheckValue.equals("830000") )
						{
							return 3;
						}
						else
						{
							return 1;
						}
					}
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return -3;
			}
		}
		
		return -3;
	}
	
	/**
	 * Same 6-byte header as IDCardInfo.unPacketExt: content, photo and fingerprint lengths, with
	 * the sections copied in that order.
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
	
	/**
	 *  @return	-1--长度不够，肯定不是全部数据
	 *  		-2--判断数据头时错误
	 *  		-3--其他异常错误
	 *  		1~4--证件类型
	 * @param buffer
	 * @param length
	 */
	public static int CheckTypeEx( byte[] buffer , int length ){
		// Reads the 6-byte header. The size test fires only when the sections fit: lengths 100, 0,
		// 0 in a 106-byte record give -3, since 6 + 100 = 106 fits, while the same header in a
		// 50-byte record falls through to -2.
		int contentLength 	= 0;
		int photolength		= 0;
		int fplength		= 0 ;
		
		if( length < 6 ){
			return -1;
		}
		int offset = 0;
		contentLength = (((buffer[offset++] << 8) & 0xFF00) );
		contentLength += (buffer[offset++] & 0xFF);
		
		photolength   = (((buffer[offset++] << 8) & 0xFF00) );
		photolength   += (buffer[offset++] & 0xFF);
		
		fplength	= (((buffer[offset++] << 8) & 0xFF00) );
		fplength   += (buffer[offset++] & 0xFF);
		
		if( contentLength > 0 && contentLength < 125 * 2 && offset + contentLength + photolength + fplength <= Math.min( length , buffer.length ) ){
			return -3;
		}
		if( offset + contentLength + photolength + fplength > Math.min( length , buffer.length ) ){
			return -2;
		}
		
		if( contentLength > 0 ){
			byte[] content = new byte[contentLength];
			System.arraycopy(buffer,offset,content,0,contentLength);
			
			String stringBuffer = null;
			try {
				stringBuffer = new String(content, "UTF-16LE");
				stringBuffer = new String(stringBuffer.getBytes("UTF-8"));
				// Only the type letter decides here: I, Y and J give 2, 4 and 3, and anything else
				// gives 1, with no fallback test on the nation or id fields as CheckType does.
				String strLicType = stringBuffer.substring(124, 125);
				if ( strLicType.equals( "I" ) )
				{
					return 2; 
				}
				else if ( strLicType.equals( "Y" ) )
				{
					return 4;
				}
				else if ( strLicType.equals( "J" ) )
				{
					return 3;
				}
				else
				{
					return 1;
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return -3;
			}
		}
		
		// Reached only when contentLength is 0.
		return -3;
	}
}
