/*
 * Starts the web app in an in-process Jetty server, a fake file server on a raw socket and a
 * GreenMail SMTP server, then drives the servlets over HTTP. Each test checks both the page the
 * servlet returns and the raw request heads the fake file server received. The fake server reads a
 * request head, records it in heads and replies with the canned answer stored under that request's
 * method, or with 404 when there is none. Tests fill answers before a request and read heads
 * afterwards. reset empties both, and the mailboxes, before each test so that counts start at
 * zero.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Runs the web app as web.xml joins it, in Jetty, against a file server peer
 * on the port that src/test/sys:/.../Settings.properties names, and GreenMail.
 */
public class ServletsTest {
	/**
	 * Values are whole raw HTTP responses, status line and blank line included. The map is
	 * concurrent because the peer thread reads it while the test thread writes it.
	 */
	static final Map<String, String> answers = new ConcurrentHashMap<>();	//	method -> answer of the file server
	/**
	 * The peer thread appends here while tests read. readLine drops the CRLF and each line is
	 * rejoined with '\n', which is why assertions look for "\n".
	 */
	static final List<String> heads = Collections.synchronizedList(new ArrayList<String>());	//	request heads it got
	static ServerSocket fileServer;
	static GreenMail mailServer;
	static Server server;
	static String base;
	/**
	 * Assertions look up the localized message texts from these bundles instead of copying the
	 * literals.
	 */
	static ResourceBundle fileTexts = ResourceBundle.getBundle("FileServlet");
	static ResourceBundle emailTexts = ResourceBundle.getBundle("email");

	@BeforeClass
	public static void start() throws Exception {
		fileServer = new ServerSocket(18081, 50, InetAddress.getByName("localhost"));
		// Serves one connection at a time and reads only the head, up to the blank line, never a
		// body; try-with-resources closes each socket after the reply, so the client sees end of
		// stream.
		Thread peer = new Thread(() -> {
			while (true) {
				try (Socket s = fileServer.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
					StringBuilder head = new StringBuilder();
					for (String l = in.readLine(); l != null && l.length() > 0; l = in.readLine())
						head.append(l).append('\n');
					heads.add(head.toString());
					// The method is the text before the first space, so "COPY /a.txt HTTP/1.0"
					// gives "COPY".
					String method = head.substring(0, head.indexOf(" "));
					s.getOutputStream().write(answers.getOrDefault(method, "HTTP/1.1 404 Not Found\r\n\r\n").getBytes("UTF-8"));
				} catch (IOException e) {
					// accept throws once stop closes the socket, which ends the thread; an I/O
					// error on any single connection ends it as well.
					return;
				}
			}
		});
		// Daemon, so a thread blocked in accept does not keep the JVM alive.
		peer.setDaemon(true);
		peer.start();
		mailServer = new GreenMail(new ServerSetup(13025, "localhost", "smtp"));
		mailServer.start();
		// Sets the JavaMail SMTP port property to the port GreenMail listens on.
		System.setProperty("mail.smtp.port", "13025");
		// Port 0 lets the system choose a free port; the real port is read back from the first
		// connector once the server has started.
		server = new Server(new InetSocketAddress("localhost", 0));
		// If the basedir property is unset, the concatenated path begins with "null".
		server.setHandler(new WebAppContext(System.getProperty("basedir") + "/src/main/webapp", "/NetStorage"));
		server.start();
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/NetStorage/servlet/";
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
		mailServer.stop();
		fileServer.close();
	}

	@Before
	public void reset() throws Exception {
		answers.clear();
		heads.clear();
		mailServer.purgeEmailFromAllMailboxes();
	}

	/* sends a GET, or a POST of the form when one is given */
	static HttpURLConnection request(String servlet, String query, String form) throws IOException {
		// base ends in "servlet/", so the servlet name is appended directly; the query is added
		// only when it is non-null.
		HttpURLConnection c = (HttpURLConnection) new URL(base + servlet + (query == null ? "" : "?" + query)).openConnection();
		if (form != null) {
			// Enabling output makes HttpURLConnection send a POST. A query and a form may be
			// combined, as the mkdir test does.
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			c.getOutputStream().write(form.getBytes("UTF-8"));
		}
		return c;
	}

	static String page(HttpURLConnection c) throws IOException {
		// Reading the response code sends the request. getInputStream throws for codes of 400 and
		// above, so the error stream is read in that case.
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		// The "\\A" delimiter makes the whole stream one token; an empty body makes next throw
		// NoSuchElementException.
		return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
	}

	static String fileServlet(String query, String form) throws IOException {
		return page(request("FileServlet", query, form));
	}

	/* the one request head that the file server got */
	static String onlyHead() {
		// When the count is not 1, the failure message lists every recorded head.
		assertEquals(heads.toString(), 1, heads.size());
		return heads.get(0);
	}

	@Test
	public void copyAsksBeforeReplacingAndSendsCopy() throws Exception {
		// HEAD answering 200 means the target exists, so the servlet returns an overwrite form and
		// sends only the HEAD.
		answers.put("HEAD", "HTTP/1.1 200 OK\r\n\r\n");
		String prompt = fileServlet("method=Copy&filename=/a.txt&newName=/b.txt", null);
		assertTrue(prompt, prompt.contains("name=\"overwrite\" value=\"1\""));
		String head = onlyHead();
		assertTrue(head, head.startsWith("HEAD /b.txt HTTP/1.0\n"));

		heads.clear();
		// With the target missing, heads[0] is the HEAD check and heads[1] is the COPY with
		// Overwrite F.
		answers.put("HEAD", "HTTP/1.1 404 Not Found\r\n\r\n");
		answers.put("COPY", "HTTP/1.1 201 Created\r\n\r\n");
		fileServlet("method=Copy&filename=/a.txt&newName=/b.txt", null);
		assertEquals(2, heads.size());
		String copy = heads.get(1);
		assertTrue(copy, copy.startsWith("COPY /a.txt HTTP/1.0\n"));
		assertTrue(copy, copy.contains("Destination: http://localhost/b.txt\n"));
		assertTrue(copy, copy.contains("Overwrite: F\n"));

		heads.clear();
		// Confirming the overwrite sends the COPY straight away, with no HEAD, and with Overwrite
		// T.
		fileServlet("overwrite=1&method=Copy&oldName=%2Fa.txt&newName=%2Fb.txt&overwritebutton=yes", null);
		copy = onlyHead();
		assertTrue(copy, copy.startsWith("COPY /a.txt HTTP/1.0\n"));
		assertTrue(copy, copy.contains("Overwrite: T\n"));
	}

	/* the posted name holds an escaped ampersand: it stays in the name */
	@Test
	public void movePostedFormSendsMove() throws Exception {
		answers.put("MOVE", "HTTP/1.1 201 Created\r\n\r\n");
		// Form decoding turns "Tom+%26+Jerry" into "Tom & Jerry"; the Destination escapes it again
		// as %20 and %26.
		String answer = fileServlet(null, "newName=%2Fdir%2FTom+%26+Jerry.txt&method=Move&oldName=%2Fa.txt");
		assertTrue(answer, answer.contains("No Error: HTTP/1.1 201"));
		String move = heads.get(heads.size() - 1);
		assertTrue(move, move.startsWith("MOVE /a.txt HTTP/1.0\n"));
		assertTrue(move, move.contains("Destination: http://localhost/dir/Tom%20%26%20Jerry.txt\n"));
		assertTrue(move, move.contains("Overwrite: F\n"));
	}

	/* the new name holds a hash, escaped so that it isn't read as a fragment */
	@Test
	public void renameShowsOldNameThenMovesInItsFolder() throws Exception {
		// The rename form is prefilled with the last path segment, and the file server is not
		// contacted.
		String form = fileServlet("method=Rename&filename=/dir/a.txt", null);
		assertTrue(form, form.contains("name='newName' value=\"a.txt\""));
		assertTrue(heads.isEmpty());

		answers.put("MOVE", "HTTP/1.1 201 Created\r\n\r\n");
		// "take%231.txt" decodes to "take#1.txt", which is placed in /dir and escaped again as %23
		// in the Destination.
		fileServlet(null, "newName=take%231.txt&method=Rename&oldName=%2Fdir%2Fa.txt");
		String move = onlyHead();
		assertTrue(move, move.startsWith("MOVE /dir/a.txt HTTP/1.0\n"));
		assertTrue(move, move.contains("Destination: http://localhost/dir/take%231.txt\n"));
	}

	@Test
	public void deleteConfirmsThenSendsDelete() throws Exception {
		// With confirm=1 only a form comes back; the later POST without confirm sends the DELETE.
		String form = fileServlet("method=Delete&filename=/dir/a.txt&confirm=1", null);
		assertTrue(form, form.contains("name='method' value='Delete'"));
		assertTrue(heads.isEmpty());

		answers.put("DELETE", "HTTP/1.1 204 No Content\r\n\r\n");
		fileServlet(null, "method=Delete&filename=%2Fdir%2Fa.txt");
		assertTrue(heads.toString(), onlyHead().startsWith("DELETE /dir/a.txt HTTP/1.0\n"));
	}

	/* the posted name has a space and a non-ASCII letter: both reach the file server escaped */
	@Test
	public void newFolderAsksNameThenSendsEscapedMkcol() throws Exception {
		String form = fileServlet("method=mkdir&parent=/dir", null);
		assertTrue(form, form.contains("name='filename'"));
		assertTrue(heads.isEmpty());

		answers.put("MKCOL", "HTTP/1.1 201 Created\r\n\r\n");
		fileServlet("method=mkdir", "filename=New+caf%C3%A9&method=mkdir&parent=%2Fdir");
		// The UTF-8 bytes C3 A9 of é appear in lower-case hex in the MKCOL path.
		assertTrue(heads.toString(), onlyHead().startsWith("MKCOL /dir/New%20caf%c3%a9 HTTP/1.0\n"));
	}

	@Test
	public void emailSendsFileOfFileServerAsAttachment() throws Exception {
		// Content-Length 11 matches the 11 characters of "report body".
		answers.put("GET", "HTTP/1.1 200 OK\r\nContent-Length: 11\r\nConnection: close\r\n\r\nreport body");
		String answer = page(request("email", null,
			"from=me%40example.com&to=you%40example.com&subject=Report&message=Attached&file=%2Fdir%2Freport.txt&session=s1"));
		assertTrue(answer, answer.contains(emailTexts.getString("msgSuccess")));
		// This fetch goes out as HTTP/1.1 and carries the posted session s1 as a cookie.
		assertTrue(heads.get(0), heads.get(0).startsWith("GET /dir/report.txt HTTP/1.1\n"));
		assertTrue(heads.get(0), heads.get(0).contains("Cookie: novellsession1=s1\n"));
		MimeMessage[] mails = mailServer.getReceivedMessages();
		assertEquals(1, mails.length);
		MimeMultipart parts = (MimeMultipart) mails[0].getContent();
		// Body part 1 holds the attachment, which must equal the file server's body.
		assertEquals("report body", parts.getBodyPart(1).getContent());
	}

	@Test
	public void requestWithoutMethodOrFileIsRefused() throws Exception {
		// A missing method and a missing file name each give their own message, and neither
		// request reaches the file server.
		String answer = fileServlet("filename=/a.txt", null);
		assertTrue(answer, answer.contains(fileTexts.getString("msgBadRequest")));
		answer = fileServlet("method=Copy", null);
		assertTrue(answer, answer.contains(fileTexts.getString("msgNoSelection")));
		assertTrue(heads.isEmpty());
	}

	@Test
	public void fileServerErrorsReachTheCaller() throws Exception {
		answers.put("DELETE", "HTTP/1.1 403 Forbidden\r\n\r\n");
		String answer = fileServlet("method=Delete&filename=/a.txt", null);
		// The file server's status line is shown to the caller inside an alert script.
		assertTrue(answer, answer.contains("<script> alert('HTTP/1.1 403 Forbidden')</script>"));

		// The 401 status and its challenge header are passed back to the caller. heads.get(1) is
		// used because heads.get(0) is the DELETE from the 403 case.
		answers.put("DELETE", "HTTP/1.1 401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"files\"\r\n\r\n");
		HttpURLConnection c = request("FileServlet", "method=Delete&filename=/a.txt", null);
		c.setRequestProperty("Authorization", "Basic dTpw");
		assertEquals(401, c.getResponseCode());
		assertEquals("Basic realm=\"files\"", c.getHeaderField("WWW-Authenticate"));
		assertTrue(heads.get(1), heads.get(1).contains("Authorization: Basic dTpw\n"));
	}

	@Test
	public void emailRefusesBadAddressAndFileOffTheServer() throws Exception {
		// Three refusals: an address with no domain; a debug page that must show the address
		// HTML-escaped; a file path beginning with "@other.host". None sends mail or reaches the
		// file server.
		String answer = page(request("email", null, "from=me%40example.com&to=you%40&subject=s&message=m&file=%2Fa.txt"));
		assertTrue(answer, answer.contains(emailTexts.getString("msgBadAddress")));
		answer = page(request("email", null, "from=me%40example.com&to=You+%3Cyou%40example.com&subject=s&message=m&file=%2Fa.txt&debug=1"));
		assertTrue(answer, answer.contains("You &lt;you@example.com"));	//	the debug text is escaped
		answer = page(request("email", null, "from=me%40example.com&to=you%40example.com&subject=s&message=m&file=%40other.host%2Fx"));
		assertTrue(answer, answer.contains(emailTexts.getString("msgFileAccess")));
		assertEquals(0, mailServer.getReceivedMessages().length);
		assertTrue(heads.isEmpty());
	}
}
