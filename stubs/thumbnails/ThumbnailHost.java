/*
 * Stand-in for the thumbnail host (https://i.ytimg.com/vi/ID/NAME.jpg), which can't be reached
 * here. Installed for the JVM with URL.setURLStreamHandlerFactory, it answers such an address from
 * the image file ID/NAME.jpg in the folder it is given, and with 404 where there is none, so that
 * KeepService.loadArtwork runs unchanged. Other https hosts are not served.
 */
package thumbnails;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public final class ThumbnailHost {
    // A system property, so that a handler installed from another class loader reads it too.
    private static final String FOLDER = "thumbnails.folder";

    private ThumbnailHost() {}

    /** Serves the images under folder from now on. */
    public static synchronized void serve(File folder) {
        if (System.getProperty(FOLDER) == null) {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new URLStreamHandler() {
                @Override protected URLConnection openConnection(URL u) { return new Connection(u); }
            } : null);
        }
        System.setProperty(FOLDER, folder.getAbsolutePath());
    }

    private static final class Connection extends HttpURLConnection {
        private File file;

        Connection(URL url) { super(url); }

        @Override public void connect() throws IOException {
            if (connected) return;
            if (!"i.ytimg.com".equals(url.getHost())) throw new ConnectException("not served here: " + url);
            String path = url.getPath();
            File f = path.startsWith("/vi/") ? new File(System.getProperty(FOLDER), path.substring(4)) : null;
            file = f != null && f.isFile() ? f : null;
            responseCode = file != null ? HTTP_OK : HTTP_NOT_FOUND;
            connected = true;
        }

        @Override public int getResponseCode() throws IOException {
            connect();
            return responseCode;
        }

        @Override public InputStream getInputStream() throws IOException {
            connect();
            if (file == null) throw new FileNotFoundException(url.toString());
            return new FileInputStream(file);
        }

        @Override public void disconnect() {}

        @Override public boolean usingProxy() { return false; }
    }
}
