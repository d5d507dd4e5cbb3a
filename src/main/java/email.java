import java.io.FileInputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.activation.DataHandler;
import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class email extends HttpServlet
{
    String host = "mail.example";
    String serverName = null;
    String serverPort = null;
    String serverProtocol = null;


    public void getSettings(HttpServletRequest req)
    {
        FileInputStream in = null;
        try
        {
            in = new FileInputStream("sys:/webapps/NetStorage/WEB-INF/classes/Settings.properties");
            Properties prop = new Properties();

            prop.load(in);
            in.close();
            in = null;
            serverProtocol = prop.getProperty("ServerProtocol");
            if (serverProtocol == null) serverProtocol = req.isSecure() ? "https://" : "http://";
            serverName = prop.getProperty("ServerName", req.getServerName());
            serverPort = prop.getProperty("ServerPort", "" + req.getServerPort());
            // keep the default mail host when the settings do not name one
            host = prop.getProperty("MailHost", host);
        }
        catch (Exception e)
        {
            try
            {
                if (in != null) in.close();
            }
            catch (Exception e1)
            {
                e1.printStackTrace(System.out);
            }
            serverProtocol = req.isSecure() ? "https://" : "http://";
            serverPort = "" + req.getServerPort();
            serverName = req.getServerName();
        }
    }

    // escapes HTML special characters so request values can be echoed safely
    private static String escapeHtml(String value)
    {
        if (value == null) return null;
        StringBuffer sb = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            switch (c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    // builds the URL of the file on this server; the file part may only add a path
    private String fileUrl(String file) throws MalformedURLException
    {
        String authority = serverName + ":" + serverPort;
        String spec = serverProtocol + authority + file;
        URL url = new URL(spec);
        if (!authority.equalsIgnoreCase(url.getAuthority()))
        {
            throw new MalformedURLException(spec);
        }
        return spec;
    }

    public void doPost(HttpServletRequest req, HttpServletResponse resp)
    {
        String from = req.getParameter("from");
        String to = req.getParameter("to");
        String cc = req.getParameter("cc");
        String bcc = req.getParameter("bcc");
        String file = req.getParameter("file");
        PrintStream pr = null;
        ResourceBundle res = ResourceBundle.getBundle("email",
            req.getLocale());
        ResourceBundle htmlres = ResourceBundle.getBundle("emailhtml");
        String debug = req.getParameter("debug");
        MessageFormat fmt = new MessageFormat("");

        // See if the HTTP server is secured with SSL or not.
        // Then build the HTTP URL as needed.
        // Each request keeps its own settings and mail properties, as requests run at once.
        email settings = new email();
        settings.getSettings(req);
        Properties prop = new Properties(System.getProperties());

        prop.put("mail.smtp.host", settings.host);
        Session session = Session.getInstance(prop,null);
        Message message = new MimeMessage(session);
        try
        {
            Address address;
            pr = new PrintStream(resp.getOutputStream());
            resp.setContentType("text/html");
            
            // this is our from address - for now assume a single address
            address = new InternetAddress(from);
            message.setFrom(address);
            
            // setup the to address addresses - for now assume a single 
            // address
            address = new InternetAddress(to);
            message.addRecipient(Message.RecipientType.TO, address);
            
            // this time we'll see if cc emails were provided. if there are 
            // add them as necessary.
            if ((cc != null) && (cc.length() > 0))
            {
                // add the cc address
                address = new InternetAddress(cc);
                message.addRecipient(Message.RecipientType.CC, address);
            }
            
            // we'll do the same as we did for cc.
            if ((bcc != null) && (bcc.length() > 0))
            {
                // add the bcc address
                address = new InternetAddress(bcc);
                message.addRecipient(Message.RecipientType.BCC, address);
            }
            message.setSubject(req.getParameter("subject"));
            
            // now, create a multipart message with the emails text and 
            // attached file
            BodyPart body = new MimeBodyPart();
            body.setText(req.getParameter("message"));
            Multipart multipartMessage = new MimeMultipart();
            multipartMessage.addBodyPart(body);
            body = new MimeBodyPart();
            
            XTierDataSource dataSource = new XTierDataSource(settings.fileUrl(file), req.getParameter("session"));
            body.setDataHandler(new DataHandler(dataSource));
            body.setFileName(file);
            multipartMessage.addBodyPart(body);
            
            // attach the multipart to our email
            message.setContent(multipartMessage);
            
            // send the email
            Transport.send(message);
            fmt.setLocale(req.getLocale());
            fmt.applyPattern(htmlres.getString("emailHTML"));
            Object[] args={ escapeHtml(file), res.getString("msgTitle"),
                res.getString("msgSuccess"), res.getString("msgCloseButton")}
            ;
            
            // okay, we finished successfully.
            pr.println(fmt.format(args));
        }
        catch (AddressException e)
        {
            // the address was invalid
            pr.println("<html><body>");
            pr.println(res.getString("msgBadAddress"));
            if (debug != null)
            {
                e.printStackTrace(System.out);
                System.out.println(res.getString("msgBadAddress"));
                if (pr != null) pr.println(escapeHtml(e.toString()));
            }
        }
        catch (MessagingException e)
        {
            // notify the user that we failed for some reason 
            pr.println("<html><body>");
            pr.println(res.getString("msgBadMessage"));
            if (debug != null)
            {
                System.out.println(res.getString("msgBadMessage"));
                e.printStackTrace(System.out);
                if (pr != null) pr.println(escapeHtml(e.toString()));
            }
        }
        catch (MalformedURLException e)
        {
            pr.println("<html><body>");
            pr.println(res.getString("msgFileAccess"));
            if (debug != null)
            {
                e.printStackTrace(System.out);
                System.out.println(res.getString("msgFileAccess"));
                if (pr != null) pr.println(escapeHtml(e.toString()));
            }
        }
        catch (Exception e)
        {
            pr.println("<html><body>");
            pr.println(res.getString("msgUnknownError"));
            if (debug != null)
            {
                System.out.println(res.getString("msgUnknownError"));
                e.printStackTrace(System.out);
                if (pr != null) pr.println(escapeHtml(e.toString()));
            }
        }
        finally
        {
            pr.println("</body></html>");
        }
    }
}
