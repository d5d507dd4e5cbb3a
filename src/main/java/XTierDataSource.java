import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.activation.DataSource;
import javax.activation.FileTypeMap;

// reads a file from the file server for an e-mail attachment, sending the
// caller's session the way FileServlet does; the file cannot be written
public class XTierDataSource implements DataSource
{
    String url = null;
    String session = null;

    public XTierDataSource(String url, String session)
    {
        this.url = url;
        this.session = session;
    }

    public InputStream getInputStream() throws IOException
    {
        URLConnection connection = new URL(url).openConnection();
        if (session != null) connection.setRequestProperty("Cookie", "novellsession1=" + session);
        return connection.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException
    {
        throw new IOException("read-only: " + url);
    }

    public String getContentType()
    {
        return FileTypeMap.getDefaultFileTypeMap().getContentType(getName());
    }

    public String getName()
    {
        return url.substring(url.lastIndexOf('/') + 1);
    }
}
