package ct.nativeaccess;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Gives class path resources as files.
 */
public class ResourceService {

    /**
     * Resolves the name relative to the anchor's package, as Class.getResource does. A resource
     * inside a jar is copied to a temporary file.
     *
     * @throws FileNotFoundException when there is no such resource
     */
    public File getResourceAsFile(Class<?> anchor, String name) throws FileNotFoundException {
        URL url = anchor.getResource(name);
        if (url == null) {
            throw new FileNotFoundException("Resource " + name + " of " + anchor.getName() + " not found");
        }
        try {
            if ("file".equals(url.getProtocol())) {
                return new File(url.toURI());
            }
            String fileName = new File(name).getName();
            Path copy = Files.createTempFile(null, "-" + fileName);
            copy.toFile().deleteOnExit();
            try (InputStream in = url.openStream()) {
                Files.copy(in, copy, StandardCopyOption.REPLACE_EXISTING);
            }
            return copy.toFile();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }
}
