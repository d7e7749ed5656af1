import static org.junit.jupiter.api.Assertions.*;

import java.applet.Applet;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.IntBinaryOperator;
import java.util.function.IntSupplier;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Each test writes a page, starts it through the stand-in host and reads the screen and the console.
class RiadaBillboardTest {
    static final int RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF, WHITE = 0xFFFFFF;
    static final ByteArrayOutputStream console = new ByteArrayOutputStream();
    @TempDir static Path dir;
    static Robot robot;
    static int pages;
    AppletViewer viewer;
    int mark;

    @BeforeAll
    static void host() throws Exception {
        robot = new Robot();
        PrintStream out = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            public synchronized void write(int b) {
                out.write(b);
                console.write(b);
            }
        }, true));
        for (int rgb : new int[] {RED, GREEN, BLUE, WHITE})
            png(Integer.toHexString(rgb) + ".png", 100, 60, (x, y) -> 0xFF000000 | rgb);
    }

    @BeforeEach
    void markConsole() {
        mark = console.size();
    }

    @AfterEach
    void close() {
        if (viewer != null)
            for (Applet each : viewer.applets)
                each.stop();
        for (Frame frame : Frame.getFrames())
            frame.dispose();
    }

    // --- helpers ---

    static String png(String name, int width, int height, IntBinaryOperator argb) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < width; x++)
            for (int y = 0; y < height; y++)
                image.setRGB(x, y, argb.applyAsInt(x, y));
        ImageIO.write(image, "png", dir.resolve(name).toFile());
        return name;
    }

    static String image(int rgb) {
        return Integer.toHexString(rgb) + ".png";
    }

    static String applet(String code, String... params) {
        StringBuilder tag = new StringBuilder("<applet code=\"" + code + ".class\" width=\"100\" height=\"60\">\n");
        for (int i = 0; i < params.length; i += 2)
            tag.append("<param name=\"" + params[i] + "\" value=\"" + params[i + 1] + "\">\n");
        return tag.append("</applet>\n").toString();
    }

    AppletViewer open(String... applets) throws Exception {
        Path page = dir.resolve("page" + ++pages + ".html");
        Files.writeString(page, "<html><body>\n" + String.join("", applets) + "</body></html>\n");
        return viewer = AppletViewer.open(page.toString());
    }

    RiadaBillboard start(String... params) throws Exception {
        return (RiadaBillboard) open(applet("RiadaBillboard", params)).applets.get(0);
    }

    static int colour(Applet applet, int x, int y) {
        Point at = applet.getLocationOnScreen();
        return robot.getPixelColor(at.x + x, at.y + y).getRGB() & 0xFFFFFF;
    }

    // Each change of what the probe reads, with how long it lasted: {value, ms}.
    static List<long[]> runs(IntSupplier probe, long ms) {
        List<long[]> runs = new ArrayList<>();
        long since = System.currentTimeMillis();
        for (long now = since; now < since + ms; now = System.currentTimeMillis()) {
            int value = probe.getAsInt();
            if (runs.isEmpty() || runs.get(runs.size() - 1)[0] != value)
                runs.add(new long[] {value, now});
            runs.get(runs.size() - 1)[1] = now;
            robot.delay(10);
        }
        return runs;
    }

    // The colours at the applet's centre, in the order they came up.
    static List<Integer> shown(Applet applet, long ms) {
        List<Integer> colours = new ArrayList<>();
        for (long[] run : runs(() -> colour(applet, 50, 30), ms))
            colours.add((int) run[0]);
        return colours;
    }

    static void eventually(String what, BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); robot.delay(20))
            if (System.currentTimeMillis() > end)
                fail(what);
    }

    static void mouse(Applet applet, int id, int x, int y, int clicks) throws Exception {
        EventQueue.invokeAndWait(() -> applet.dispatchEvent(
            new MouseEvent(applet, id, System.currentTimeMillis(), 0, x, y, clicks, false)));
    }

    String printed() {
        return console.toString().substring(mark);
    }

    // --- jobs ---

    @Test
    void startsAndPlaysEachEntryInTurn() throws Exception {
        RiadaBillboard billboard = start("Images0", image(RED) + "|" + image(GREEN) + "|" + image(BLUE),
            "Tokens0", "wait,300,duration,0",
            "Script0", "50 0 0 1 0 -1; 50 0 1 1 0 -1; 50 0 2 1 0 -1");
        List<Integer> colours = shown(billboard, 2000);
        assertTrue(Collections.indexOfSubList(colours, List.of(RED, GREEN, BLUE, RED)) >= 0, colours.toString());
    }

    @Test
    void randomOrderNeverShowsTheSameEntryTwiceInARow() throws Exception {
        RiadaBillboard billboard = start("Images0", image(RED) + "|" + image(GREEN),
            "Tokens0", "mode,1,wait,250,duration,0", "Script0", "50 0 0 1 0 -1; 50 0 1 1 0 -1");
        List<long[]> runs = runs(() -> colour(billboard, 50, 30), 3500);
        // The first and last runs are cut short by the window; a repeat would hold for two periods.
        for (int i = 1; i < runs.size() - 1; i++)
            assertTrue(runs.get(i)[1] - runs.get(i - 1)[1] < 400, "a picture stayed for two periods");
        assertTrue(runs.size() > 8, runs.size() + " changes");
    }

    // --- rules the jobs rest on ---

    @Test
    void oneEntryScheduleKeepsItsPictureAndRunsOnStart() throws Exception {
        RiadaBillboard billboard = start("Images0", image(RED), "Tokens0", "wait,100,duration,0",
            "Script0", "50 0 0 -1; 7 OnStart {7 started 1}");
        eventually("the picture is shown", () -> colour(billboard, 50, 30) == RED);
        assertEquals(List.of(RED), shown(billboard, 500));
        assertEquals("1", billboard.VariableGet("started"));
    }

    @Test
    void dragIsNoClick() throws Exception {
        RiadaBillboard billboard = start("Images0", image(RED), "Tokens0", "wait,100,duration,0",
            "Script0", "50 0 0 7 {1 'clicked.html' _self} -1; 7 OnMouseDrag {7 dragged ${mouseY}}");
        eventually("the picture is shown", () -> colour(billboard, 50, 30) == RED);
        int[][] drags = {{60, 20, 99, 20}, {50, 20, 50, 55}};
        for (int[] drag : drags) {
            mouse(billboard, MouseEvent.MOUSE_PRESSED, drag[0], drag[1], 1);
            mouse(billboard, MouseEvent.MOUSE_DRAGGED, drag[2], drag[3], 1);
            mouse(billboard, MouseEvent.MOUSE_RELEASED, drag[2], drag[3], 1);
        }
        assertFalse(printed().contains("clicked.html"), printed());
        assertEquals("55", billboard.VariableGet("dragged"));
    }
}
