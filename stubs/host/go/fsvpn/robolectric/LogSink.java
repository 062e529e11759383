// Stands in for the device log buffer that logcat reads: Robolectric's log lines ("L/TAG: msg") are written
// to a file in logcat's threadtime format ("yyyy-MM-dd HH:mm:ss.SSS  PID  TID L TAG: msg"), read by stubs/bin/logcat.
package go.fsvpn.robolectric;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.robolectric.shadows.ShadowLog;

public final class LogSink extends OutputStream {
    private static final Pattern LINE = Pattern.compile("([VDIWEA])/(.*?): (.*)", Pattern.DOTALL);
    private static final long PID = ProcessHandle.current().pid();
    private static File installed;
    private static PrintStream stream;
    private final OutputStream out;
    private final ByteArrayOutputStream line = new ByteArrayOutputStream();
    private String level = "I", tag = "System";

    private LogSink(OutputStream out) { this.out = out; }

    /** Sends ShadowLog's output to file (appending); call inside the Robolectric sandbox. */
    public static synchronized void install(File file) {
        if (file.equals(installed) && ShadowLog.stream == stream && stream != null) return;
        file.getAbsoluteFile().getParentFile().mkdirs();
        try {
            stream = new PrintStream(new LogSink(new FileOutputStream(file, true)), true, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ShadowLog.stream = stream;
        installed = file;
    }

    /** Lines that are not "L/TAG: msg" (stack traces, multi-line messages) keep the level and tag of the line before. */
    @Override public synchronized void write(int b) throws IOException {
        if (b == '\r') return;
        if (b != '\n') {
            line.write(b);
            return;
        }
        String s = line.toString(StandardCharsets.UTF_8);
        line.reset();
        Matcher m = LINE.matcher(s);
        if (m.matches()) {
            level = m.group(1);
            tag = m.group(2);
            s = m.group(3);
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
        out.write(String.format("%s %5d %5d %s %s: %s%n", time, PID, Thread.currentThread().getId(), level, tag, s).getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
