package unnamed;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Loads the game's texts: a UTF-8 text file with one text per line, line n
 * holding the text of id n. The two characters backslash-n in a line stand
 * for a line break inside that text.
 */
public final class TextLoader {

    /**
     * Reads the text file at the given class path location.
     *
     * @param path Resource path, such as /res/common/txt.lang.
     * @return The texts indexed by id.
     */
    public final String[] load(String path) {
        Vector lines = new Vector();
        try {
            InputStreamReader reader = new InputStreamReader(getClass().getResourceAsStream(path), "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            while ((c = reader.read()) != -1) {
                // Drops whatever character follows any backslash, so every backslash pair, not
                // only backslash-n, becomes a line break.
                if (c == '\\') {
                    reader.read();
                    line.append('\n');
                } else if (c == '\n') {
                    // Only '\n' ends a line; a '\r' before it stays in the text.
                    lines.addElement(line.toString());
                    line.setLength(0);
                } else {
                    line.append((char) c);
                }
            }
            // A last line without a final newline still counts; an empty one adds no id.
            if (line.length() > 0) {
                lines.addElement(line.toString());
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        String[] texts = new String[lines.size()];
        lines.copyInto(texts);
        return texts;
    }
}
