package pelvarix;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtils {

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                // Only an IOException from close is swallowed. Unchecked exceptions still
                // propagate.
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Copies the whole stream; more than maxBytes throws IOException.
     */
    public static long copy(InputStream input, OutputStream output, long maxBytes) throws IOException {
        byte[] buffer = new byte[8192];
        long total = 0;
        int read;
        while ((read = input.read(buffer)) != -1) {
            total += read;
            // The check comes before the write, so the failing buffer is not written. With
            // maxBytes 10000, the second 8192-byte read throws, and 8192 bytes are already
            // written.
            if (total > maxBytes) {
                throw new IOException("stream is larger than " + maxBytes + " bytes");
            }
            output.write(buffer, 0, read);
        }
        output.flush();
        return total;
    }
}
