package com.wb.goog.legobdc;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Reads the lines the engine stand-in appends to $ENGINE_LOG. */
class EngineLog {
    /**
     * Paths.get throws on null, so this class cannot load unless ENGINE_LOG is set.
     */
    private static final Path LOG = Paths.get(System.getenv("ENGINE_LOG"));
    private long mark;

    EngineLog() throws IOException {
        // Only bytes appended after this point are read; a missing log starts at 0.
        mark = Files.exists(LOG) ? Files.size(LOG) : 0;
    }

    /** The lines written since this object was made or last read. */
    List<String> read() throws IOException {
        if (!Files.exists(LOG)) return Collections.emptyList();
        byte[] all = Files.readAllBytes(LOG);
        String text = new String(all, (int) mark, all.length - (int) mark, StandardCharsets.UTF_8);
        mark = all.length;
        // An empty tail gives no lines rather than one empty string.
        return text.isEmpty() ? Collections.emptyList() : Arrays.asList(text.split("\n"));
    }
}
