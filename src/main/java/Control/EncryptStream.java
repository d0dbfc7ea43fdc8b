/*
 * Saves one object to a file with Java serialization and loads it back; each direction catches any
 * failure, logs it with the path and returns normally, so read yields null on error.
 */
package Control;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Writes an object to a file as a serialized stream and reads it back.
 */
public class EncryptStream {

    static Logger logger = Logger.getLogger(EncryptStream.class.getName());

    public static Object read(String path) {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(path))) {
            // Returns the stored object graph as a plain Object; callers cast it themselves.
            return in.readObject();
        } catch (Exception e) {
            logger.error("Lesen von " + path + " fehlgeschlagen: " + e);
            return null;
        }
    }

    public static void write(String path, Object object) {
        // FileOutputStream replaces any existing file at the path.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(path))) {
            out.writeObject(object);
        } catch (Exception e) {
            logger.error("Schreiben von " + path + " fehlgeschlagen: " + e);
        }
    }
}
