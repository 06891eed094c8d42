// Stand-in for the host platform's string compressor (branobex.tools.Compressor): deflate, then Base64.
package branobex.tools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

public class Compressor {
    public static String compress(String s) throws GeneralException {
        if (s == null) return null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(bos)) {
            out.write(s.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new GeneralException(e);
        }
        return Base64.encodeBytes(bos.toByteArray());
    }

    public static String decompress(String s) throws GeneralException {
        if (s == null) return null;
        try (InputStream in = new InflaterInputStream(new ByteArrayInputStream(Base64.decode(s)))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException | IllegalArgumentException e) {
            throw new GeneralException(e);
        }
    }
}
