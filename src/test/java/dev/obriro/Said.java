/*
 * Test helper that captures everything written to System.out while a runnable runs. It echoes the
 * text to the real output and returns it split into lines. The finally block restores the original
 * stream even when the step throws.
 */
package dev.obriro;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** What was printed (chat and command feedback, a line each) while a step that is no console line ran: an item used, a block touched. */
public final class Said {
    private Said() {
    }

    public static List<String> during(Runnable step) {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush and UTF-8 make sure the buffer holds every line when it is decoded below.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            step.run();
        } finally {
            System.setOut(out);
        }
        String text = printed.toString(StandardCharsets.UTF_8);
        out.print(text);
        return text.lines().toList();
    }
}
