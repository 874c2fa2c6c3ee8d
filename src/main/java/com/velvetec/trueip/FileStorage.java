package com.velvetec.trueip;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Files of the SDK in the app's private files folder: whole-text files, and record lists with one
 * record a line.
 */
public class FileStorage {
    private static File file(Context context, String name) {
        return new File(context.getFilesDir(), name);
    }

    /** The file's text, or "" when it does not exist or cannot be read. */
    public static synchronized String readFile(Context context, String name) {
        // Every public method locks the class, so within one process a save never interleaves with
        // a read or a write.
        File f = file(context, name);
        try {
            return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            Logger.logException(e, "Can not read {0}. Details: {1}", name, e.getMessage());
            return "";
        }
    }

    /** Replaces the file's text. */
    public static synchronized void writeFile(Context context, String name, String content) {
        write(context, name, content, false);
    }

    /** Appends the records to the list. */
    public static synchronized void save(Context context, String name, String[] records) {
        StringBuilder sb = new StringBuilder();
        for (String record : records) {
            // Only '\n' is replaced, so a record always stays one line and readList gets it back
            // whole; '\r' is kept.
            sb.append(record.replace('\n', ' ')).append('\n');
        }
        write(context, name, sb.toString(), true);
    }

    /** The records of a list, oldest first. */
    public static synchronized List<String> readList(Context context, String name) {
        List<String> records = new ArrayList<>();
        // split drops trailing empty strings and the check skips blank lines, so a missing or
        // empty file gives an empty list.
        for (String line : readFile(context, name).split("\n")) {
            if (!line.isEmpty()) {
                records.add(line);
            }
        }
        return records;
    }

    private static void write(Context context, String name, String content, boolean append) {
        // With append the bytes go after the existing text; without it the file is truncated
        // first. A missing file is created.
        try (FileOutputStream out = new FileOutputStream(file(context, name), append)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // A failed write is only logged; the caller is not told and may lose the records.
            Logger.logException(e, "Can not write {0}. Details: {1}", name, e.getMessage());
        }
    }
}
