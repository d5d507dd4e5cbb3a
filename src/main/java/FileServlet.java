/*
 * Serves small HTML pages that drive copy, move, rename, delete and new-folder actions on files,
 * and carries each action out as a WebDAV request (COPY, MOVE, DELETE, MKCOL, plus HEAD to test
 * whether a target exists) written over a raw socket. doGet reads the "method" parameter and the
 * file names, then either renders a form that posts to a fixed servlet path to collect a missing
 * name or confirmation, or calls doMethod. doMethod forwards the caller's session or credentials
 * and copies the server's reply into the page. getParameter caches the request body in a request
 * attribute so it can be called repeatedly, and convertParam and utf8Unescape move names between
 * escaped and plain form. The target host, port and scheme are read once from a settings file into
 * instance fields, under syncLock.
 */
import java.io.BufferedReader;
import java.io.CharArrayWriter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Socket;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * FileServlet
 * 
 * Servlet that services file GUI requests.
 *
 */


public class FileServlet extends HttpServlet {
	/**
	 * Target host for the WebDAV socket, filled on the first doMethod call from the settings file
	 * or, failing that, from the request's local name.
	 */
	String serverName=null;
	/**
	 * Raw ServerPort setting, or "set" when the file has none; the numeric value actually used is
	 * kept in port.
	 */
	String serverPort=null;
	/**
	 * Null until settings are loaded; after that it is the configured scheme or the marker "set",
	 * so the load in doMethod runs once per servlet instance.
	 */
	String serverProtocol=null;
	/**
	 * Guards the one-time settings load in doMethod so concurrent requests do not both read the
	 * file.
	 */
	Object syncLock = new Object();
	Object postDataSync = new Object();
	/**
	 * Port the socket connects to, parsed from ServerPort or taken from the request's local port.
	 */
	int port;
	/**
	 * Upper-case and lower-case digit tables let escapedToByte accept either case, as in "%3F" or
	 * "%3f".
	 */
	static String hexStr = "0123456789ABCDEF";	//	For unescaping utf8 strings
	static String hexStr2 = "0123456789abcdef";	//	For unescaping utf8 strings
	/**
	 * Chooses between the reflective secure socket factory and a plain Socket in doMethod.
	 */
	boolean isSecure = false;
	
	/** Converts escaped byte to int */
	private int escapedToByte(String str) {
		// The first character is the high nibble; it is looked up in upper case first, then lower
		// case.
		int high = hexStr.indexOf(str.charAt(0));
		if (-1 == high)
			high = hexStr2.indexOf(str.charAt(0));
		int val = hexStr.indexOf(str.charAt(1));
		if (-1 == val)
			val = hexStr2.indexOf(str.charAt(1));
		// A character that is not a hex digit yields 0 rather than an exception; otherwise, for
		// "3F", high is 3 and val is 15, giving (3 << 4) + 15 = 63.
		if (-1 == high || -1 == val)
			return 0;
		return (high << 4) + val;
	}
	
	/** Converts an escaped utf-8 string to unicode */
	private String utf8Unescape(String s) {
		// Decodes %XX escapes as UTF-8 sequences of one to three bytes and turns '+' into a space,
		// writing one char per decoded sequence.
		StringWriter out = new StringWriter();

		for (int i=0; i < s.length();) {
			if (s.charAt(i) == '%') {
				int orgByte = 0;
				// Reads the two hex digits after '%' and steps past all three characters of the
				// escape.
				int b = escapedToByte(s.substring(i+1, i+3));
				i += 3;
				// Bytes below 0x80 are plain ASCII and are written as they are.
				if (b < 0x80) {
					out.write(b);
				} else if (s.charAt(i) == '%') {
					orgByte = b;
					b = escapedToByte(s.substring(i+1, i+3));
					i += 3;
					// Lead bytes below 0xE0 start two-byte sequences: "%C3%A9" gives ((0xC3 &
					// 0x3F) << 6) + (0xA9 & 0x3F) = 0xC0 + 0x29 = 0xE9.
					if (orgByte < 0xE0) {
						b = ((orgByte & 0x3F) << 6) + (b & 0x3F);
						out.write(b);
					} else if (s.charAt(i) == '%') {
						int c = escapedToByte(s.substring(i+1, i+3));
						i += 3;
						// Three-byte sequence: "%E2%82%AC" gives (0x2 << 12) + (0x02 << 6) + 0x2C
						// = 0x20AC.
						b = ((orgByte & 0x0F) << 12)  + ((b & 0x3F) << 6) + (c & 0x3F);
						out.write(b);
					}
				}

			} else if (s.charAt(i) == '+') {
				// Form encoding uses '+' for a space.
				out.write(" ");
				i++;
			} else {
				out.write(s.charAt(i));
				i++;
			}
		}

		return out.toString();
	}

		/* convert a byte to a hex string */
	public static String byteToHex(byte b) {
		char hexDigit[] = {
			'0', '1', '2', '3', '4', '5', '6', '7',
			'8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
		};
		// Masking with 0x0f after the shift drops the sign extension of negative bytes, so
		// (byte)0xC3 yields "c3" instead of an out-of-range index.
		char[] array = { hexDigit[(b >> 4) & 0x0f], hexDigit[b & 0x0f] };
		return new String(array);
	}
	
		/* 
		 *	Using java's Utf8 encoder 
		 */
	public static String convertParam(String s) {
		// Re-escapes a plain path for use in a WebDAV request line: the six characters space, '#',
		// '&', ':', '=' and '?' become fixed %XX escapes, and other bytes pass through unless they
		// fall below 0x14.
		try {
			// The check works on the UTF-8 bytes, so a non-ASCII character is handled byte by
			// byte.
			byte[] str = s.getBytes("UTF8");

			int i = 0;
			CharArrayWriter out = new CharArrayWriter();

			/* do utf-8-bit conversions */
			if (s != null) {
				for (i=0; i<str.length; i++) {
					switch (str[i])  /* escape only characters that would break the request or query */
					{
					case 0x20:
						out.write("%20");
						break;
					case 0x23:
						out.write("%23");
						break;
					case 0x26:
						out.write("%26");
						break;
					case 0x3a:
						out.write("%3A");
						break;
					case 0x3d:
						out.write("%3D");
						break;
					case 0x3f:
						out.write("%3F");
						break;
					default:
						// Java bytes are signed, so every byte from 0x80 to 0xFF reads as negative
						// and passes this test; "é" (bytes C3 A9) becomes "%c3%a9" with lower-case
						// digits from byteToHex.
						if (str[i] < 0x14) {
							// non-ascii bytes and control characters
							out.write("%" + byteToHex(str[i]));
						} else {
							out.write(str[i]);
						}
					}
				}
			}

			s = out.toString();
			out.flush();
			out.close();
		} catch (IOException e) {
			// UnsupportedEncodingException is an IOException, so a failed encoding returns null to
			// the caller.
			return null;
		}

		return s;
	}	

	/* 
	 * initialize the servlet 
	 */
	public void init(ServletConfig config)
	throws ServletException {
		super.init(config);
	}
	
	/* 
	 * handle POST method
	 */
	public void doPost(HttpServletRequest req,
					   HttpServletResponse resp) throws ServletException, IOException {
		// Both verbs share one handler; getParameter reads values from the body for POST and from
		// the query string for GET.
		doGet(req, resp);
	}
	
		/* 
		 * handle get method.
		 */
	public void doGet(HttpServletRequest req,
					  HttpServletResponse resp)
	throws ServletException, IOException {
		String filename=null;
		String preFilename=null;
		String newName=null;
		String newNameTag=null;
		OutputStreamWriter out;
			
		req.getRemoteUser();

		// Each page is closed after one response.
		resp.addHeader("Connection", "close");
		// All page output goes through this UTF-8 writer, which is flushed in the finally block at
		// the end of doGet.
		out = new OutputStreamWriter(resp.getOutputStream(), "UTF-8");
		// The "method" parameter picks the action: mkdir, Copy, Move, Rename or Delete, compared
		// ignoring case.
		String action = getParameter(req, "method");
		ResourceBundle rb = null;
		MessageFormat mf = new MessageFormat("");
		
		String debug = getParameter(req, "debug");
		if(debug != null)
			out.write((req.getLocale() + " debug<br>"));
		resp.setContentType("text/html; charset=utf-8");
		try {
			// Localized titles, prompts and button labels come from the FileServlet bundle for the
			// client's locale; the action name itself is also used as a bundle key.
			rb = ResourceBundle.getBundle("FileServlet", 
				req.getLocale());
		}
		catch (MissingResourceException e) {
		}
		try {
			// Without an action only a bad-request page is written.
			if(null == action) {
				out.write("<html><head><meta http-equiv='Content-Type' content='text/html; charset=UTF-8'><title>" + 
					rb.getString("msgBadMethod") +
					"</title>");
				out.write("</HEAD><BODY>" + 
					rb.getString("msgBadRequest") + 
					"</Body></HTML>\n");

				return;
			}	
			// File names are taken from the raw query string, still escaped; they are decoded
			// further down.
			String qs = req.getQueryString();
			if(qs != null) {
				int idx;
				int et;

				idx = qs.indexOf("filename=");
				if(idx != -1) {
					et = qs.indexOf("&", idx);
					filename = qs.substring(idx + "filename=".length(), et!=-1?et:qs.length());
					preFilename = filename;
				}	
				// oldName is checked after filename, so when both are present oldName wins.
				idx = qs.indexOf("oldName=");
				if(idx != -1) {
					et = qs.indexOf("&", idx);
					filename = qs.substring(idx + "oldName=".length(), et!=-1?et:qs.length());
					preFilename = filename;
				}	
				idx = qs.indexOf("newName=");
				if(idx != -1) {
					et = qs.indexOf("&", idx);
					newName = qs.substring(idx + "newName=".length(), et!=-1?et:qs.length());
					newNameTag = newName;
				}	

			}		
			String title;
			// mkdir titles need no file name; every other action formats its title pattern with
			// the selected name.
			if(action.compareToIgnoreCase("mkdir") == 0){
				if(filename == null)
					filename = getParameter(req, "filename");
				title = rb.getString("msgNewFolder");
			} else {
				if(filename == null) {
					filename = getParameter(req, "filename");
					if(filename == null)
						filename = getParameter(req, "oldName");
					preFilename = filename;
				}
				// Nothing selected: the action's title is formatted with an empty name and a
				// no-selection message ends the page.
				if(filename == null){
					Object[] temp = {""};
					mf.setLocale(req.getLocale());
					mf.applyPattern(rb.getString(action));
					title = mf.format(temp);		//	Undefined error title
					out.write("<html><head><meta http-equiv='Content-Type' content='text/html; charset=UTF-8'><title>" + escapeHtml(action) + "</title>" +
						"<STYLE>BODY {font-family:'Trebuchet MS'; font-size:10pt}" +
						"td.small {font-family:'Trebuchet MS'; font-size:8pt}" +
						"td {font-family:'Trebuchet MS'}" +
						"</STYLE>" +
						"</HEAD><BODY><CENTER><TABLE BORDER=0 WIDTH='100%'>" +
						"<TR><TD WIDTH='100%' BGCOLOR=#cccc99><B>&nbsp;" + 
						title +
						"</B>" +
						"</TD></TR></TABLE>");
					out.write(rb.getString("msgNoSelection") + "</BODY></html>");
					return;	
				}
				if(newName == null)
					newName = getParameter(req, "newName");
				// The plain name is HTML-escaped before it fills {0} of the title pattern.
				Object[] temp = {escapeHtml(preFilename)};
				mf.setLocale(req.getLocale());
				mf.applyPattern(rb.getString(action));
				title = mf.format(temp);				
			}	

			//	Decode browser escaped string
			String overwrite = getParameter(req, "overwrite");
			if(filename != null) {
				// The overwrite prompt resubmits names in URL-encoded form, so they are decoded
				// fully only on that second pass.
				if (overwrite != null)
					filename = java.net.URLDecoder.decode(filename);

				// Each "%20" becomes a space, so "My%20Docs/a.txt" becomes "My Docs/a.txt", which
				// is kept in preFilename for display.
				int ci = filename.indexOf("%20");
				while (-1 != ci) {
					filename = filename.substring(0, ci) + " " + filename.substring(ci + 3);
					ci = filename.indexOf("%20");
				}
					
				preFilename = filename;

				// convertParam re-escapes the plain name for the request line, turning "My
				// Docs/a.txt" back into "My%20Docs/a.txt".
				filename = convertParam(filename);
			}
			if(newName != null) {
				if (overwrite != null)
					newName = java.net.URLDecoder.decode(newName);
					
				// Same space restoring as for filename; newNameTag keeps the readable destination
				// for the prompt form.
				int ci = newName.indexOf("%20");
				while (-1 != ci) {
					newName = newName.substring(0, ci) + " " + newName.substring(ci + 3);
					ci = newName.indexOf("%20");
				}
				newNameTag = newName;
					
				newName = convertParam(newName);	
			}	
			out.write("<html><head><meta http-equiv='Content-Type' content='text/html; charset=UTF-8'><title>" +	escapeHtml(action) + "</title>" +
								"<STYLE>BODY {font-family:'Trebuchet MS'; font-size:10pt}" +
								"td.small {font-family:'Trebuchet MS'; font-size:8pt}" +
								"td {font-family:'Trebuchet MS'}" +
								"</STYLE>" +
								"</HEAD><BODY><CENTER><TABLE BORDER=0 WIDTH='100%'>" +
								"<TR><TD WIDTH='100%' BGCOLOR=#cccc99><B>&nbsp;" + 
								title +
								"</B>" +
								"</TD></TR></TABLE>");
			// Copy runs in up to three rounds: a form asks for the destination, a popup asks
			// before replacing an existing target, and then the COPY request is sent.
			if(action.compareToIgnoreCase("Copy") == 0) {
				if(newName == null) {
					newName = getParameter(req, "newName");
					newNameTag = newName;
				}
				if(newName == null) {
					// The form carries oldName and method as hidden fields, so the resubmitted
					// request returns here with both names set.
					out.write("<FORM action='/NetStorage/servlet/FileServlet' method='post'>" + 
						rb.getString("msgPathPrompt") + ":&nbsp;<Input type='text' name='newName' value=\"" +
						escapeHtml(preFilename) + "\"/>" + 
						"<input type='hidden' name='method' value='Copy'>" +
						"<input type='hidden' name='oldName' value=\"" + escapeHtml(preFilename) + "\">" +
						"<Button type='Submit'>" + rb.getString("msgOK") + "</Button>" + 
						"<Button onClick='window.close()'>" + rb.getString("msgCancel") + "</Button>" +
						"</Form>");
				} else {
					// With no overwrite parameter, a HEAD on the destination tests whether it
					// exists; out is null, so the probe writes nothing to the page.
					if(getParameter(req, "overwrite") == null && doMethod(req, resp, null, "HEAD", newName, null)) {
						Object[] temp = {java.net.URLDecoder.decode(preFilename)};
						if(debug != null)
							out.write("File exists propmpting for overwrite<br>");

						mf.setLocale(req.getLocale());
						mf.applyPattern(rb.getString("msgReplace"));
						// The popup's form adds overwrite=1, so its submission skips this check
						// and sends "Overwrite: T".
						out.write("<script language=\"JavaScript\" type=\"text/javascript\">promptWin = window." +
						"open(\"\", \"_blank\", \"height=150,width=400," +
						"location=0,menubar=0,status=0,titlebar=0," +
						"toolbar=0,resizable=1\");" +
						"promptWin.document.write('<html><body><form><input type=\"hidden\" name=\"overwrite\" value=\"1\">');\r\n");
						out.write("promptWin.document.write('<input type=\"hidden\" name=\"method\" value=\"Copy\">');\r\n");
						out.write("promptWin.document.write('<input type=\"hidden\" name=\"oldName\" value=\"" + escapeHtml(preFilename) + "\">');\r\n");
						out.write("promptWin.document.write('<input type=\"hidden\" name=\"newName\" value=\"" + escapeHtml(newNameTag) + "\">');\r\n");
						if(getParameter(req, "debug") != null)
							out.write("promptWin.document.write('<input type=\"hidden\" name=\"debug\" value=1>');\r\n");
						// The name is escaped before it fills the msgReplace pattern, because the
						// result is placed inside a double-quoted script string.
						temp[0] = escapeHtml((String) temp[0]);
						out.write("promptWin.document.write(\"" + mf.format(temp) +
							"\");\r\n" +
							"promptWin.document.write('<br><br><div align=center><button type=submit value=\"yes\" name=\"overwritebutton\">');\r\n" +
							"promptWin.document.write('" + rb.getString("msgYes") + "</button>&nbsp;<button onclick=\"window.close()\">" + rb.getString("msgNo") + "</button></div></form></body></html>');\r\n" +
							"</script></body></html>");
						return;
					}
					if(debug != null) {
						out.write("overwrite = " + escapeHtml(getParameter(req, "overwrite")) + "<br>");
					}
				
					// Both names are fully decoded for display and then HTML-escaped for the two
					// slots of the msgCopying pattern.
					Object[] temp = {escapeHtml(java.net.URLDecoder.decode(preFilename)), escapeHtml(java.net.URLDecoder.decode(newNameTag))};
					mf.setLocale(req.getLocale());
					if(debug != null)
						out.write("10 here I am debug<br>");
					mf.applyPattern(rb.getString("msgCopying"));
					out.write(mf.format(temp));
					// The escaped forms are sent; doMethod prefixes the destination with the
					// server name.
					doMethod(req, resp, out, "COPY", filename, newName);
				}
			} else if(action.compareToIgnoreCase("Move") == 0) {
				if(newName == null) {
					newName = getParameter(req, "newName");
					newNameTag = newName;
				}	
				if(newName == null) {
					out.write("<FORM action='/NetStorage/servlet/FileServlet' method='post'>" + 
						rb.getString("msgPathPrompt") + ":&nbsp;<Input type='text' name='newName' value=\"" +
						escapeHtml(preFilename) + "\"/>" + 
						"<input type='hidden' name='method' value='Move'>" +
						"<input type='hidden' name='oldName' value=\"" + escapeHtml(preFilename) + "\">" +
						"<Button type='Submit'>" + rb.getString("msgOK") + "</Button>" + 
						"<Button onClick='window.close()'>" + rb.getString("msgCancel") + "</Button>" + 
						"</Form>");
				} else {
					// Existence probe on the destination, as for Copy.
					if(getParameter(req, "overwrite") == null && doMethod(req, resp, null, "HEAD", newName, null)) {
						Object[] temp = {java.net.URLDecoder.decode(preFilename)};
						if(debug != null)
							out.write("File exists propmpting for overwrite<br>");
						mf.setLocale(req.getLocale());
						mf.applyPattern(rb.getString("msgReplace"));
						out.write("<script language=\"JavaScript\" type=\"text/javascript\">promptWin = window." +
						"open(\"\", \"_blank\", \"height=150,width=400," +
						"location=0,menubar=0,status=0,titlebar=0," +
						"toolbar=0,resizable=1\");" +
						
						"promptWin.document.write('<html><body><form><input type=\"hidden\" name=\"overwrite\" value=\"1\">');\r\n");
						out.write("promptWin.document.write('<input type=\"hidden\" name=\"method\" value=\"Move\">');\r\n");
						out.write("promptWin.document.write('<input type=\"hidden\" name=\"oldName\" value=\"" + escapeHtml(preFilename) + "\">');\r\n");
						out.write("promptWin.document.write('<input type=\"hidden\" name=\"newName\" value=\"" + escapeHtml(newNameTag) + "\">');\r\n");
						if(getParameter(req, "debug") != null)
							out.write("promptWin.document.write('<input type=\"hidden\" name=\"debug\" value=1>');\r\n");
						temp[0] = escapeHtml((String) temp[0]);
						out.write("promptWin.document.write(\"" + mf.format(temp) +
							"\");\r\n" +
							"promptWin.document.write('<br><br><div align=center><button type=submit value=\"yes\" name=\"overwritebutton\">');\r\n" +
							"promptWin.document.write('" + rb.getString("msgYes") + "</button>&nbsp;<button onclick=\"window.close()\">" + rb.getString("msgNo") + "</button></div></form></body></html>');\r\n" +
							"</script></body></html>");
							return;
					}
					if(debug != null) {
						out.write("overwrite = " + escapeHtml(getParameter(req, "overwrite")) + "<br>");
					}
					// Both names are decoded for display and fill the msgMoving pattern.
					Object[] temp = {escapeHtml(java.net.URLDecoder.decode(preFilename)), escapeHtml(java.net.URLDecoder.decode(newNameTag))};
					mf.setLocale(req.getLocale());
					mf.applyPattern(rb.getString("msgMoving"));
					out.write(mf.format(temp));
					doMethod(req, resp, out, "MOVE", filename, newName);
				}
			} else if(action.compareToIgnoreCase("Rename") == 0) {
				// Rename traces go to standard output only when debug is set.
				if(debug != null){	
					System.out.println("rename: ");
					System.out.println("  src= " + filename);
				} 
				if(newName == null) {
					newName = getParameter(req, "newName");
					newNameTag = newName;
				}	
				
				if(debug != null) 
					System.out.println("  dest= " + newName);

				if(newName == null) {	//	New name hasn't been filled yet
					// The form's default is only the last path segment, since a rename keeps the
					// file in its folder.
					int lastSlash = preFilename.lastIndexOf('/');	//	Get old name
					String oldName = preFilename.substring(lastSlash + 1, preFilename.length());
					out.write("<FORM action='/NetStorage/servlet/FileServlet' method='post'>" + 
						rb.getString("msgRename") + ":&nbsp;<Input type='text' name='newName' value=\"" +
						escapeHtml(oldName) + "\"/>" + 
						"<input type='hidden' name='method' value='Rename'>" +
						"<input type='hidden' name='oldName' value=\"" + escapeHtml(preFilename) + "\">" +
						"<Button type='Submit'>" + rb.getString("msgOK") + "</Button>" + 
						"<Button onClick='window.close()'>" + rb.getString("msgCancel") + "</Button>" + 
						"</Form>");
				} else {
					// The new name is joined to the source's parent path: "/a/b.txt" renamed to
					// "c.txt" moves to "/a/c.txt".
					String prefix = filename.substring(0, filename.lastIndexOf('/') + 1);	//	Get parent path
					String newPath = prefix + newName;					//	Build full name
					Object[] temp = {escapeHtml(java.net.URLDecoder.decode(preFilename)), escapeHtml(java.net.URLDecoder.decode(newPath))};
					mf.setLocale(req.getLocale());
					mf.applyPattern(rb.getString("msgRenaming"));
					out.write("<br>" + mf.format(temp));		
					doMethod(req, resp, out, "MOVE", filename, newPath);
				}
			} else if(action.compareToIgnoreCase("Delete") == 0) {
				// A confirm parameter first shows a confirmation form; without it the DELETE is
				// sent at once.
				String confirm = getParameter(req,"confirm");
				if(null != confirm) {								//	Ask before deleting
					// A name without any '/' is treated as no selection.
					if(filename == null || filename.lastIndexOf('/') == -1){
						out.write(rb.getString("msgNoSelection"));
					}else{
						String name = filename.substring(filename.lastIndexOf('/') + 1, filename.length());
						Object[] temp = {escapeHtml(preFilename), escapeHtml(preFilename)};
						mf.setLocale(req.getLocale());
						mf.applyPattern(rb.getString("msgDeletePrompt"));
						// The hidden method value comes from msgDelete, so the resubmission
						// reaches this branch again only when that string equals "Delete" ignoring
						// case.
						out.write("<FORM action='/NetStorage/servlet/FileServlet' method='post'>" + 
							mf.format(temp) +
							"<input type='hidden' name='method' value='" +
							rb.getString("msgDelete") +
							"'>" +
							"<input type='hidden' name='filename' value=\"" + escapeHtml(preFilename) + "\">" +
							"<Button type='Submit'>" + rb.getString("msgOK") + "</Button>" + 
							"<Button onClick='window.close()'>" + rb.getString("msgCancel") + "</Button>" + 
							"</Form>");
					}
				} else {
					doMethod(req, resp, out, "DELETE", filename, null);
				}
			} else if(action.compareToIgnoreCase("mkdir") == 0) {
				
				//	The parent folder
				String parentPath = getParameter(req,"parent");
				
				if (null != filename && null != parentPath) {
					// A trailing slash is added when missing so "docs" and "new" join as
					// "docs/new".
					if (!parentPath.endsWith("/"))
						parentPath += "/";
					
					// filename was already converted above; convertParam leaves '%' alone, so
					// running it again only changes characters from the parent part.
					filename = convertParam(parentPath + filename);
					System.out.println(filename);
				}
				
				if(filename == null) {
					// Without a name, a form collects one and carries the parent path as a hidden
					// field.
					out.write("<FORM action='/NetStorage/servlet/FileServlet?method=mkdir' method='post'>" + 
						rb.getString("msgMkdir") +
						"&nbsp;<Input type='text' name='filename' id='filename'/>" +
						"<input type='hidden' name='method' value='mkdir'>" +
						
						"<input type='hidden' name='parent' value=\"" + escapeHtml(parentPath) + "\">" +
						"<Button type='Submit'>" + rb.getString("msgOK") + "</Button>" + 
						"<Button onClick='window.close()'>" + rb.getString("msgCancel") + "</Button>" + 
						"</Form>" +
						"<script>document.getElementById('filename').focus()</script>");
				} else {
					// MKCOL creates the folder at the joined path.
					doMethod(req, resp, out, "MKCOL", filename, null);
				}
			}
			out.write("</BODY></html>");
		} catch (Exception e) {
			// Any failure while building the page appends a generic bad-request page after
			// whatever was already written.
			out.write("<html><head><meta http-equiv='Content-Type' content='text/html; charset=UTF-8'><title>" +
				rb.getString("msgBadMethod") + 
				"</title>");
			out.write("</HEAD><BODY>" +
				rb.getString("msgBadRequest") + 
				"</Body></HTML>");
			if(getParameter(req, "debug") != null) {
				e.printStackTrace(System.out);
			}	
		} finally {
			// Flushing here sends the buffered page whether the handler returned early, finished,
			// or failed.
			out.flush();
		}
	}
		
	/* 
	 * write error messages to OutputStreamWriter
	 * using alert()
	 */
	private void alert(OutputStreamWriter out, String mess) {
		try {
			// The message is written into a single-quoted script string.
			out.write("<script> alert('" + mess + "')</script>");
		} catch (Exception e) {
		}	
	}

	/**
	 * Sends one WebDAV request over its own socket and returns true when returnStatus stays 0,
	 * which is the case for a status line containing "20" and also for the 401/417 path that ends
	 * in sendError. When out is null, as for the HEAD probe, nothing goes to the page.
	 */
	private boolean doMethod(HttpServletRequest req, 
												HttpServletResponse resp, 
												OutputStreamWriter out, 
												String method,
												 String filename, 
												 String newName) 
	throws IOException {
		OutputStream ostream=null;
		BufferedReader ireader = null;
		Socket sc = null;
		PrintWriter iwriter = null;
		int returnStatus = 0;

		// A session in the xtier-session1 header takes priority over the Authorization header, the
		// session parameter and the client's Cookie header when credentials are forwarded below.
		String xTierSession = req.getHeader("xtier-session1");
		String auth = req.getHeader("Authorization");
		String cookie = req.getHeader("Cookie");
		String session = getParameter(req, "session");
		String debug = getParameter(req, "debug");
		ResourceBundle rb = ResourceBundle.getBundle("FileServlet", 
			req.getLocale());
		resp.setContentType("text/html; charset=utf-8");
		synchronized (syncLock) {
			// Only the first call reads the settings; "set" fills serverProtocol or serverPort
			// when the file lacks them, so the fields are non-null afterwards.
			if(serverProtocol == null)
			{
				FileInputStream settings = null;
				try {
					settings = new FileInputStream("sys:/webapps/NetStorage/WEB-INF/classes/Settings.properties");
					Properties p = new Properties();
					p.load(settings);
					settings.close();
					settings = null;
					serverProtocol = p.getProperty("ServerProtocol");
					if(serverProtocol == null) {
						serverProtocol = "set";
						isSecure = req.isSecure();
					} else {
						isSecure = serverProtocol.equals("https://");
					}
					// ServerName defaults to the request's local name.
					serverName = p.getProperty("ServerName", req.getLocalName());
					serverPort = p.getProperty("ServerPort");
					if(serverPort == null) {
						serverPort = "set";
						port = req.getLocalPort();
					} else {
						// A non-numeric ServerPort throws here and falls into the catch, which
						// uses the request's local port instead.
						port = new Integer(serverPort).intValue();
					}
					if(debug != null) {
						System.out.println("read from settings: \r\n" + "serverProtocol = " + serverProtocol + "\r\n" + "serverName= " + serverName + " \r\n" + "serverPort= " + serverPort);
						if(out != null)
							out.write("read from settings: <br>" + "serverProtocol = " + serverProtocol + "<br>" + "serverName= " + serverName + " <br>" + "serverPort= " + serverPort + "<br>");
					}	
				} catch(Exception e) {
					if(settings != null)
						try {
							settings.close();
						} catch(Exception e2) {

						}
					if(debug != null) {
						e.printStackTrace(System.out);		// Print the stack trace
					}
					// Any failure to read or parse the settings falls back to the incoming
					// request's scheme, port and local name.
					isSecure = req.isSecure();
					serverProtocol = "set";
					port = req.getLocalPort();
					serverName = req.getLocalName();
					if(debug != null) {
						System.out.println("read from settings: \r\n" + "serverProtocol = " + serverProtocol + "\r\n" + "serverName= " + serverName + " \r\n" + "serverPort= " + serverPort);
						if(out != null)
							out.write("read from settings: <br>" + "serverProtocol = " + serverProtocol + "<br>" + "serverName= " + serverName + " <br>" + "serverPort= " + serverPort + "<br>");
					}	
				}
			}	
		} //	end synchLock
		try {
			
			if(isSecure) {
				try{
					// The secure socket factory is looked up by class name and called reflectively
					// via getDefault() and createSocket(String, int); if any step fails, an
					// SSL-unavailable message is shown and false is returned.
					Class factoryClass = Class.forName("com.novell.service.security.net.SecureSocketFactory");
					Class[] argTypes = {String.class, Integer.TYPE};
					Object[] args = {serverName, new Integer(port)};
					Object factory = factoryClass.getMethod("getDefault", null).invoke(factoryClass, null);
					sc = (Socket) factoryClass.getMethod("createSocket", argTypes).invoke(factory, args);
				} catch(Exception se){
					if(out!=null)
						out.write(rb.getString("msgSSLNotAvailable"));
					returnStatus = 1;
					return(returnStatus == 0);
				}
			} else {
				sc = new Socket(serverName, port);
			}
			ostream = sc.getOutputStream();
			iwriter = new PrintWriter(ostream);
			ireader = new BufferedReader(new InputStreamReader(sc.getInputStream()));
			
			// The request line uses the already escaped path; a blank line at the end of the
			// headers and Content-Length 0 make it a body-less request.
			iwriter.println(method + " " + filename + " HTTP/1.0");
			if(debug != null) {
				System.out.println("xtierSession = " + (xTierSession != null ? "****" : null));
				System.out.println("Sending WebDAV request:");
				System.out.println(method + " " + filename + " HTTP/1.1");
				if(out!=null) 
					out.write("</CENTER>" + "Sending WebDAV request:" + "<br>");
				if(out!=null)
					out.write(method + " " + escapeHtml(filename) + " HTTP/1.1" + "<br>");
			}
			
			if(null != newName) {
				// The destination is sent as an absolute URL on the same host name, without a
				// port.
				iwriter.println("Destination: http://" + serverName  + newName);
				if(debug != null) {
					System.out.println("Destination: http://" + serverName + newName);
				}		
				if(out!=null)
					out.write("Destination: http://" + escapeHtml(serverName + newName) + "<br>");

			}	
			
			/*	Overwrite is true only when the overwrite parameter was passed,
			*	otherwise it is false
			*/
			if(getParameter(req, "overwrite") != null) {
				iwriter.println("Overwrite: T");
				if(debug != null) {
					System.out.println("Overwrite: T");
					if(out!=null)
						out.write("Overwrite: T<br>");
				}
			} else {
				iwriter.println("Overwrite: F");
				if(debug != null) {
					System.out.println("Overwrite: F");
					if(out!=null)
						out.write("Overwrite: F<br>");
				}	
			}	
								
			// Depth infinity makes COPY and DELETE act on whole folder trees.
			iwriter.println("Depth: infinity");
			iwriter.println("Translate: f");
			iwriter.println("Connection: close");
			iwriter.println("Content-Length: 0");
			iwriter.println("Host: " + serverName);
			
			if(debug != null) {
				System.out.println("Depth: infinity");
				System.out.println("Translate: f");
				System.out.println("Connection: close");
				System.out.println("Content-Length: 0");
				System.out.println("Host: " + serverName);
				
				if(out!=null) {
					out.write("Depth: infinity" + "<br>");
					out.write("Translate: f" + "<br>");
					out.write("Connection: close" + "<br>");
					out.write("Content-Length: 0" + "<br>");
					out.write("Host: " + serverName + "<br>");
				}	
			}	
			
			// The session header is forwarded as a session cookie; only without it are
			// Authorization, the session parameter or the client's cookies passed on.
			if(xTierSession != null){
				iwriter.println("Cookie: novellsession1=" + xTierSession);
				if(debug != null) {
					System.out.println("Cookie (from xtier-session): novellsession1=****");
					if(out!=null)
						out.write("Cookie (from xtier-session): novellsession1=" +  xTierSession + "<br>");
				}	
			} else {
				if(debug != null) {
					System.out.println("Not using NetIdenity");
					if(out!=null)
						out.write("Not using NetIdenity");
				}
					
				if(auth != null) {
					iwriter.println("Authorization: " + auth);
					if(debug != null) {
						if(out != null) {
							System.out.println("Authorization: ****");
							if(out!=null)
								out.write("Authorization: " + auth + "<br>");
						}
					}
				}
									
				if(session != null) {
					// The session parameter is unescaped and stripped of CR and LF so it cannot
					// end the header line and start another.
					iwriter.println("Cookie: novellsession1=" +  utf8Unescape(session).replaceAll("[\r\n]", ""));
					if(debug != null) {
						System.out.println("Cookie: novellsession1=****");
						if(out != null)
							out.write("Cookie: novellsession1=" +  escapeHtml(utf8Unescape(session)) + "<br>");
					}
				} else if(cookie != null) {
					iwriter.println("Cookie: " +  cookie);
					if(debug != null) {
						System.out.println("Cookie: ****");
						if(out != null)
							out.write("Cookie: " +  cookie + "<br>");
					}
				}
			}	
			// The empty line ends the request headers.
			iwriter.println("");
			
			if(debug != null) {
				System.out.println("");
				if(out!=null)
					out.write("<br>");
			}
			iwriter.flush();
			
			String firstLine = ireader.readLine();
			// A closed connection with no status line is turned into an IOException and handled by
			// the catch below.
			if(firstLine == null)
				throw new IOException("no reply");
			if(debug != null) {
				System.out.println("Reply from request:");
				System.out.println(firstLine);
				if(out != null)
					out.write("Reply from request:" + "<br>");
				if(out != null)
					out.write(firstLine + "<br>");
			}
			// Any status line without "20", as a 2xx reply has, is treated as an error.
			if(firstLine.indexOf("20") == -1) {
				// For 401 and 417 the remaining headers are scanned and the WWW-Authenticate and
				// Set-Cookie values are copied to the servlet response, so the browser can
				// authenticate and retry.
				if((firstLine.indexOf("401") != -1) || (firstLine.indexOf("417") != -1)) {
					String l=null;
					
					while((l=ireader.readLine())!=null) {
						if(debug != null) {
							System.out.println(l);	
							if(out != null)
								out.write(l + "<br>");
						}	
						if(l.toLowerCase().startsWith("www-authenticate:"))
							resp.addHeader("WWW-Authenticate", l.substring(18));
						if(l.toLowerCase().startsWith("set-cookie:"))
							resp.addHeader("Set-Cookie", l.substring(12));
					}
					
					resp.sendError(401);
					return(returnStatus == 0);
				}
				
				if(debug != null)
					System.out.println("Error:\r\n" + firstLine);
						
				if(out!=null)
					out.write("Error:" + "<br>");
				if(out!=null)
					out.write(firstLine + "<br>");
				
				String l = null;
				// Headers are read up to the blank line, then the error body is echoed to the
				// page.
				while((l=ireader.readLine())!=null) {
					if(debug != null) {
						System.out.println(l);	
						if(out != null)
							out.write(l + "<br>");
					}
					
					if(l.length() == 0)	//	Start body
						break;		
				}
				while((l=ireader.readLine())!=null) {
					if(out != null) {
						out.write(l + "<br>");		//	print resp body if any
					} else if(debug != null) {
						System.out.println(l);
					}
				}
				returnStatus = 1;
				if(out != null) {
					alert(out, firstLine);
				}
			}	else {
				
				if(debug!= null)
					System.out.println("\r\nNo Error: " + firstLine);
				if(out!=null)
					out.write("<br>No Error: " + firstLine + "<br>");
				String l = null;
				// On success, cookies set by the server are passed through to the client, and the
				// body is written to the page below.
				while((l=ireader.readLine())!=null) {
					if(l.length() == 0)	//	Start body
						break;
					if(l.toLowerCase().startsWith("set-cookie:"))
						resp.addHeader("Set-Cookie", l.substring(12));
				}
				while((l=ireader.readLine())!=null) {
					if(debug != null)
						System.out.println(l);
					if(out!=null)
						out.write(l);
				}
			}
		} catch (IOException e) {
			// An I/O failure echoes the target and the request line to the page, then raises a
			// script alert with the error text.
			if(out!=null) {
				out.write(escapeHtml(serverName) + ":" + port + "<br>");
				out.write(method + " " + escapeHtml(filename) + " HTTP/1.1" + "<br>");
				if(null != newName) {
					out.write("Destination: http://" + escapeHtml(serverName + newName) + "<br>");
					if(auth != null)
						out.write("Authorization: " + auth + "<br>");
					out.write("IO error" + "<br>");
					
				}	
				out.write(e.getLocalizedMessage());
				alert(out, "IO error: " + e.getLocalizedMessage());	
			} else if(debug != null) {
				
				System.out.println(serverName + ":" + port);
				System.out.println(method + " " + filename + " HTTP/1.1");
				if(null != newName) {
					System.out.println("Destination: http://" + serverName + newName);
					if(auth != null)
						System.out.println("Authorization: ****");
					System.out.println("IO error");
				}	
				System.out.println(e.getLocalizedMessage());
			}	
			returnStatus = 1;
		} finally {
			// A non-null ostream means the socket was opened, so the reader, writer and socket are
			// closed here.
			if(ostream != null) {
				if(debug != null)
					System.out.println("\r\nclosing socket");
				if(out!=null)
					out.write("<br>closing socket");
				
				try {
					iwriter.close();
					ireader.close();
					sc.close();
				}catch(IOException e) {
					if(out!=null)
						out.write("<br>error closing socket");
					else
						System.out.println("\r\nerror closing socket");
					returnStatus = 1;
				}
			}
		}	
		if(out != null) {
			// After a successful action the window closes itself unless it sits in a frameset with
			// a second frame.
			if(returnStatus == 0)
				out.write("<Script>if(window.parent.frames[1] == null) " +
									"window.close()" +
									"</script>");
			out.write("</body></html>");
				
		}	
		return(returnStatus == 0);
	}
	
		/* 
		 * Get posted data from the request.
		 */
	private String getParameter(HttpServletRequest req, String name) {
		String value = null;
		// The body can be read only once, so the raw parameter string is stored in the "postData"
		// request attribute and reused by every later call for the same request.
		String postData = (String) req.getAttribute("postData");	//	read once for each request
		
		try {
				if(postData == null) {
					// GET values come from the query string; POST reads a single line from the
					// body.
					if(req.getMethod().compareToIgnoreCase("GET") == 0) {
						postData = req.getQueryString();
					} else {
						BufferedReader reader = new BufferedReader(new InputStreamReader(req.getInputStream()));
						System.out.println("getting post string");
						String str = reader.readLine();       // Expecting only one line in the Post string
						System.out.println(str);								
						postData = str;
					}
					req.setAttribute("postData", postData);
				}
				int st, et;
				// The first "name=" occurrence anywhere in the string is used, and its value runs
				// to the next '&' or the end.
				if((st = postData.indexOf(name + "=")) != -1) {
					et = postData.indexOf("&", st);
					value = postData.substring(st + name.length() + 1, et!=-1?et:postData.length());
					// Only posted values are unescaped; GET values stay escaped and doGet decodes
					// them itself.
					if(req.getMethod().compareToIgnoreCase("GET") != 0)
						value = utf8Unescape(value);	//	posted values are decoded once split
				}
		} catch(Exception e) {
			// A missing query string or body leaves postData null, so the lookup throws, the trace
			// is printed, and null is returned.
			e.printStackTrace(System.out);		// Print the stack trace
		}
		return value;
	}
	/** Encodes text for output inside HTML content, attributes and script string literals */
	private static String escapeHtml(String s) {
		// Both quote kinds and the backslash are replaced because the results are placed in
		// single- and double-quoted attributes and script strings; for example "a<b" becomes
		// "a&lt;b".
		if (s == null)
			return null;
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			case '\\': sb.append("&#92;"); break;
			default:
				// Characters below 0x20 become numeric references, so a tab is written as "&#9;".
				if (c < 0x20)
					sb.append("&#").append((int) c).append(';');
				else
					sb.append(c);
			}
		}
		return sb.toString();
	}
}
