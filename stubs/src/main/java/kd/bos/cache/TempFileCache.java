// Stand-in for the host platform's temporary file cache (kd.bos): files kept in the store by url; a saved file is printed.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import kd.bos.runner.Out;
import kd.bos.runner.Store;

public class TempFileCache {

    public String saveAsUrl(String name, InputStream in, int timeout) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            String url = "tempfile/" + (Store.get().files().size() + 1) + "/" + name;
            Store.get().files().put(url, out.toByteArray());
            Out.line("tempfile " + url + ": " + new String(out.toByteArray(), StandardCharsets.UTF_8));
            return url;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The file's content, or null when no file has that url. */
    public InputStream getInputStream(String url) {
        byte[] content = Store.get().files().get(url);
        return content == null ? null : new ByteArrayInputStream(content);
    }
}
