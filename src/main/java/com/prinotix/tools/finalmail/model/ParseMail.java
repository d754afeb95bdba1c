/*
 * Wraps one JavaMail MimeMessage and pulls display-ready fields from it: sender, recipient lists,
 * subject, dates, flags, message id, attachment presence and body text. Header strings go through
 * the static getDecodeText, which decodes RFC 2047 encoded words and otherwise reinterprets the
 * raw bytes as GBK. getMailContent walks the MIME tree recursively and appends text/plain and
 * text/html parts to two instance buffers. getHtmlBodyText starts that walk and getTxtBodyText
 * only reads its buffer, so the HTML getter must run first. The buffers keep accumulating across
 * walks and across setMsg.
 */
package com.prinotix.tools.finalmail.model;

import com.prinotix.tools.finalmail.utils.StringUtils;
import com.prinotix.tools.finalmail.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

public class ParseMail { 
	private MimeMessage msg = null; 
	/**
	 * Filled by getMailContent; each walk appends to what is already here.
	 */
	private StringBuffer htmlbodytext = new StringBuffer();
	private StringBuffer txtBodyText = new StringBuffer();
	/**
	 * SimpleDateFormat pattern shared by getSendDate and getReceiveDate and replaced through
	 * setDateFormat.
	 */
	private String dateFormat = "yy-MM-dd HH:mm";
	

	public ParseMail(MimeMessage msg) { 
		this.msg = msg; 
	}

	public void setMsg(MimeMessage msg) { 
		this.msg = msg; 
	}

	/**
	 * Only the first From address is used, decoded with type 1 so that an unterminated encoded
	 * word is closed before the address's '<'. An empty From array or any other exception is
	 * printed and yields "".
	 */
	public String getFrom() throws MessagingException { 
		String from = ""; 
		try {
			if(msg.getFrom()[0] != null){
				from =  msg.getFrom()[0].toString();
				from = getDecodeText(from, 1); 
			} 
		} catch ( Exception e) {
			e.printStackTrace();
		}catch(OutOfMemoryError ex) {
			ex.printStackTrace();
			System.gc();
		} 
		return from; 
	} 
	/**
	 * Reinterprets the string's ISO-8859-1 bytes as GBK; null input or any failure gives null.
	 */
	public String strToChinese(String str){ 
		String s = null; 
		try { 
			s = str == null ? null : new String(str.getBytes("ISO8859_1"), "GBK"); 
		} catch (Exception e) { 
			s = null; 
		} 
		return s; 
	} 

	/**
	 * The type is matched case-insensitively against TO, CC and BCC, and anything else throws.
	 * Each address becomes personal<address> with both parts MIME-decoded and missing parts left
	 * empty, joined by ';'. For example, "Ann" a@x plus nameless b@y gives "Ann<a@x>;<b@y>", and
	 * no recipients gives "".
	 */
	public String getMailAddress(String type) throws MessagingException, 
	UnsupportedEncodingException { 
		String mailaddr = "";
		String addrType = type.toUpperCase(); 
		InternetAddress[] address = null; 
		if (addrType.equals("TO") || addrType.equals("CC") 
				|| addrType.equals("BCC")) {
			if (addrType.equals("TO")) { 
				address = (InternetAddress[]) msg.getRecipients(Message.RecipientType.TO); 
			} 
			if (addrType.equals("CC")) { 
				address = (InternetAddress[]) msg.getRecipients(Message.RecipientType.CC); 
			} 
			if (addrType.equals("BCC")) { 
				address = (InternetAddress[]) msg 
				.getRecipients(Message.RecipientType.BCC); 
			} 
			if (address != null) { 
				for (int i = 0; i < address.length; i++) { 
					String mail = address[i].getAddress(); 
					if (mail == null) { 
						mail = ""; 
					} else { 
						mail = javax.mail.internet.MimeUtility.decodeText(mail); 
					} 
					String personal = address[i].getPersonal(); 
					if (personal == null) { 
						personal = ""; 
					} else { 
						personal = javax.mail.internet.MimeUtility 
						.decodeText(personal); 
					}
					String compositeto= personal + "<" + mail + ">";
					mailaddr += (";" + compositeto); 
				}
				// Drops the ';' that was put before the first entry.
				if(mailaddr.length() >= 2){
					mailaddr = mailaddr.substring(1); 
				}
			} 
		} else { 
			throw new RuntimeException("Error email Type!"); 
		} 
		return mailaddr; 
	} 
	public String getSubject() throws MessagingException { 
		msg.getSubject();
		// The raw header is read so that getDecodeText, with type 0 for subjects, does the
		// decoding.
		String subject = msg.getHeader("Subject", null);
		if (subject == null) {
			subject = "";
		}else{
			subject = getDecodeText(subject, 0);
		}
		return subject; 
	}
	/**
	 * Type 0 is used for subjects and 1 for From addresses; it only matters when an encoded word
	 * lacks its closing "?=". Null input returns null.
	 */
	public static String getDecodeText(String text, int type){
		if(text == null){
			return null;
		}else{
			String eword = text;
			try{
				// The greedy match runs from the first "=?" to the last "?=" on a line, so
				// adjacent encoded words reach decodeText as one string. In "Re: =?a?=x=?b?= end",
				// the prefix "Re: " and tail " end" are kept and the middle span is decoded.
				Pattern p = Pattern.compile("=\\?.+\\?=");   
				Matcher m = p.matcher(eword);   
				StringBuffer sb = new StringBuffer(); 

				boolean result = m.find();   
				if(result) { 
					do   
					{   
						String  groupString = m.group();         
						// strip blanks that sit two characters before the end of the encoded word
						while (groupString != null && groupString.length() >= 3){
							char end = groupString.charAt(groupString.length() - 3);
							if(end == ' '){    
								groupString = groupString.substring(0, groupString.lastIndexOf(" ")) + groupString.substring(groupString.lastIndexOf (" ") + 1); 
							}else{
								break;   
							} 
						}
						// quoteReplacement stops '$' or '\' in decoded text from being read as
						// group references.
						m.appendReplacement(sb,Matcher.quoteReplacement(javax.mail.internet.MimeUtility.decodeText(groupString)));       
					}   
					while(m.find());   
					m.appendTail(sb); 
					text = sb.toString();
					return text;
				}else if(eword.startsWith("=?")){  
					// Text that starts with "=?" and contains "?=" yet failed to match goes
					// through StringUtils.replaceSpecialChar and is decoded again recursively.
					if(eword.contains("?=")){    
						text = getDecodeText(StringUtils.replaceSpecialChar(eword), type);
					}else{
						// The missing "?=" is appended at the end for subjects and for addresses
						// without '<'. Otherwise it is inserted before the first '<', so
						// "=?cs?B?xx <a@b>" becomes "=?cs?B?xx?=<a@b>".
						if(type == 0){   
							eword = eword + "?=";
						}else if(eword.lastIndexOf("<") != -1){   
							String[] ewords = eword.split("<", 2);  
							eword = ewords[0].trim() + "?=" + "<"+ ewords[1];
						}else{
							eword = eword + "?=";
						}
						text = javax.mail.internet.MimeUtility.decodeText(eword);
					}  
				}else{
					// Text with no encoded word is treated as GBK bytes read as ISO-8859-1 and is
					// re-read as GBK.
					text = new String(eword.getBytes("ISO8859-1"), "GBK");
				}
			}catch(UnsupportedEncodingException ex){
				// A GB18030 label in one of these four casings is rewritten by
				// StringUtils.replaceGB180ToGbk and decoding is retried. Other unsupported
				// charsets return the text as last assigned.
				if(text.startsWith("=?gb18030") || text.startsWith("=?GB18030") 
						|| text.startsWith("=?Gb18030") || text.startsWith("=?gB18030")){
					text = getDecodeText(StringUtils.replaceGB180ToGbk(text), type);
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		return text;
	}

	/**
	 * Formats with dateFormat, default "yy-MM-dd HH:mm". Returns null when there is no sent date.
	 */
	public String getSendDate() throws MessagingException { 
		Date sendDate = msg.getSentDate(); 
		String s = null; 
		if (sendDate != null) {  
			SimpleDateFormat smd = new SimpleDateFormat(dateFormat); 
			s = smd.format(sendDate); 
		}  
		return s; 
	} 

	public String getReceiveDate() throws MessagingException { 
		// Falls back to the sent date when the store gives no received date; returns null when
		// both are absent.
		Date receiveDate = msg.getReceivedDate(); 
		if(receiveDate == null){
			try {
				receiveDate = msg.getSentDate();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
		String s = null; 
		if (receiveDate != null) {  
			SimpleDateFormat smd = new SimpleDateFormat(dateFormat); 
			s = smd.format(receiveDate);
		} 
		return s; 
	} 

	/**
	 * Runs a full walk on every call, so repeated calls append the same text again to both
	 * buffers.
	 */
	public String getHtmlBodyText() throws MessagingException, IOException { 
		getMailContent(msg);
		return htmlbodytext.toString();
	} 
	
	/**
	 * Stays empty until getHtmlBodyText or getMailContent has walked the message.
	 */
	public String getTxtBodyText() throws MessagingException, IOException {
		return txtBodyText.toString();
	}

	public void getMailContent(Part part) throws IOException, MessagingException { 
		try {
			String contentType = part.getContentType();
			StringBuffer sb = new StringBuffer();  
			// Any "name" in the content type, such as a file name parameter, marks the part as an
			// attachment, so text parts carrying one are not collected.
			int nameindex = contentType.indexOf("name"); 
			boolean conname = false;   
			if(nameindex != -1){    
				conname = true;   
			}   
			if (part.isMimeType("text/plain") && !conname) {    
				txtBodyText.append((String) part.getContent());
			}else if (part.isMimeType("text/html") && !conname) {    
				htmlbodytext.append((String) part.getContent());
			}else if (part.isMimeType("multipart/*")) {    
				Multipart multipart = (Multipart) part.getContent();
				// An out-of-memory error while counting leaves count at 0, so the multipart's
				// children are skipped.
				int count = 0;
				try {
					count = multipart.getCount();
				} catch(OutOfMemoryError ex) {
				}
				for (int i = 0; i < count; i++) {     
					getMailContent(multipart.getBodyPart(i));     
				}    
			}else if (part.isMimeType("message/rfc822")) {    
				getMailContent((Part) part.getContent());    
			}
		}catch(UnsupportedEncodingException e){
			// When decoding fails on an unsupported charset, the raw stream is read as UTF-8
			// instead.
			InputStream is = part.getInputStream();
			if(part.isMimeType("text/plain")){
				txtBodyText.append(Utils.inputStream2String(is, "utf-8"));
			}else if(part.isMimeType("text/html")){
				htmlbodytext.append(Utils.inputStream2String(is, "utf-8"));
			}
		}catch(Exception e){
			e.printStackTrace();
		}catch(OutOfMemoryError ex) {
			System.gc();
		}
	}

	public boolean getReplySign() throws MessagingException { 
		boolean replySign = false; 
		// Any Disposition-Notification-TO header, whatever its value, counts as a read-receipt
		// request.
		String[] needreply = msg.getHeader("Disposition-Notification-TO"); 
		if (needreply != null) { 
			replySign = true; 
		} 
		return replySign; 
	}

	public String getMessageId() throws MessagingException { 
		String messageID = null;
		try {
			messageID = msg.getMessageID(); 
		} catch(OutOfMemoryError ex) {
			ex.printStackTrace();
		}
		return messageID; 
	}

	public boolean isNew() throws MessagingException { 
		boolean isnew = false; 
		Flags flags = msg.getFlags(); 
		// New means the SEEN flag is absent.
		if(!flags.contains(Flags.Flag.SEEN)){ 
			isnew = true;  
		}
		return isnew; 
	} 
	
	/**
	 * Only the second body part is inspected, or the first when there is just one. It counts as an
	 * attachment if its disposition is attachment or inline, if a nested multipart holds one, or
	 * if its content type contains "application" or "name". Non-Multipart content and an
	 * out-of-memory error both count as true.
	 */
	public boolean isContainAttach(Part part) throws MessagingException,IOException {  
        boolean flag = false;  
        if (part != null && part.isMimeType("multipart/*")) {  
        	Multipart multipart = null;
        	try {
        		multipart = (Multipart) part.getContent();
        	}catch(ClassCastException e) {
        		e.printStackTrace();
        		return true;
        	}
        	
        	int mpCount = 1;
            MimeBodyPart mpart = null;
            try {
            	mpart = (MimeBodyPart)multipart.getBodyPart(mpCount);
            }catch(ArrayIndexOutOfBoundsException e) {
            	mpart = (MimeBodyPart)multipart.getBodyPart(0);
            }catch(OutOfMemoryError ex) {
            	flag = true;
            }
            if(mpart != null) {
                String disposition = mpart.getDisposition();  
                if ((disposition != null) && (disposition.equals(Part.ATTACHMENT) || disposition.equals(Part.INLINE))){   
                    flag = true;
                }else if (mpart.isMimeType("multipart/*")) {  
                    flag = isContainAttach(mpart);  
                }else{
                	String conType = mpart.getContentType();
                    if(conType.toLowerCase().indexOf("application")!=-1){   
                        flag = true;
                    }if(conType.toLowerCase().indexOf("name")!=-1){   
                        flag = true;  
                    }  
                }
            }
        }else if (part.isMimeType("message/rfc822")) {  
            flag = isContainAttach((Part)part.getContent());  
        }
        return flag;
    } 
	
	public void setDateFormat(String dateFormat) { 
		this.dateFormat = dateFormat; 
	} 
}
