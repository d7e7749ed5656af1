/*
 * Drives RiadaBillboard from the outside through AppletViewer: a test builds applet tags with
 * applet(), has open() write them into a numbered HTML page and load it, then checks pixels read
 * by a shared Robot and text printed to System.out. host() must run before any test, because it
 * installs the console tee and writes the four solid pictures that image() names. The static
 * buffer, Robot, temporary folder and page counter are shared by all tests. The per-test fields
 * are viewer, which the latest open() call replaces, and mark, so that printed() returns only what
 * appeared after the test began.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.IntBinaryOperator;
import java.util.function.IntSupplier;
import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Each test writes a page, starts it through the stand-in host and reads the screen and the console.
class RiadaBillboardTest {
    /**
     * Plain 24-bit RGB values with no alpha; colour() strips alpha from screen pixels, so its
     * results compare directly with these.
     */
    static final int RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF, WHITE = 0xFFFFFF;
    /**
     * Collects every byte printed during the whole run and is never cleared; tests read only the
     * part after mark.
     */
    static final ByteArrayOutputStream console = new ByteArrayOutputStream();
    /**
     * Being static, JUnit creates one folder for the whole class, so pictures written in host()
     * remain available to every test and page names must not repeat.
     */
    @TempDir static Path dir;
    static Robot robot;
    /**
     * Gives each page a new file name in the shared folder: page1.html, page2.html and so on.
     */
    static int pages;
    /**
     * Holds only the latest viewer; a test that calls start() twice can reach the first applet
     * only through its returned reference.
     */
    AppletViewer viewer;
    int mark;

    @BeforeAll
    static void host() throws Exception {
        // Creating a Robot fails in a headless environment, so these tests need a real display.
        robot = new Robot();
        PrintStream out = System.out;
        // Each byte goes both to the real output and into the buffer, so output stays visible
        // while tests can search it; the PrintStream flushes on println.
        System.setOut(new PrintStream(new OutputStream() {
            public synchronized void write(int b) {
                out.write(b);
                console.write(b);
            }
        }, true));
        // Produces ff0000.png, ff00.png, ff.png and ffffff.png, each 100 by 60 and fully opaque
        // through the 0xFF000000 alpha.
        for (int rgb : new int[] {RED, GREEN, BLUE, WHITE})
            png(image(rgb), 100, 60, (x, y) -> 0xFF000000 | rgb);
    }

    @BeforeEach
    void markConsole() {
        // Taken as a byte count, which printed() uses as a cut-off into the buffer.
        mark = console.size();
    }

    // The applets are left running, hidden: stop() ends the worker with Thread.stop, which can
    // leave an AWT lock held when it lands inside AWT code. The tests of stop() call it while the
    // worker sleeps.
    @AfterEach
    void hide() {
        for (Frame frame : Frame.getFrames())
            frame.setVisible(false);
    }

    // --- helpers ---

    static String png(String name, int width, int height, IntBinaryOperator argb) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < width; x++)
            for (int y = 0; y < height; y++)
                image.setRGB(x, y, argb.applyAsInt(x, y));
        // Returns the bare name, because pages in the same folder resolve it against their own
        // location.
        ImageIO.write(image, "png", dir.resolve(name).toFile());
        return name;
    }

    static String image(int rgb) {
        // Integer.toHexString drops leading zeros, so image(BLUE) is "ff.png" and image(GREEN) is
        // "ff00.png", matching the files written in host().
        return Integer.toHexString(rgb) + ".png";
    }

    /**
     * params alternates names and values, so for example ("Tokens0", "wait,100") becomes one param
     * tag; every applet is 100 by 60, which is why the tests probe the centre at 50,30.
     */
    static String applet(String code, String... params) {
        StringBuilder tag = new StringBuilder("<applet code=\"" + code + ".class\" width=\"100\" height=\"60\">\n");
        for (int i = 0; i < params.length; i += 2)
            tag.append("<param name=\"" + params[i] + "\" value=\"" + params[i + 1] + "\">\n");
        return tag.append("</applet>\n").toString();
    }

    AppletViewer open(String... applets) throws Exception {
        // The counter is incremented before use, so the first page is page1.html.
        Path page = dir.resolve("page" + ++pages + ".html");
        Files.writeString(page, "<html><body>\n" + String.join("", applets) + "</body></html>\n");
        // By the time AppletViewer.open returns, each applet on the page has had init() and
        // start() called.
        return viewer = AppletViewer.open(page.toString());
    }

    RiadaBillboard start(String... params) throws Exception {
        // Only the first applet of the page is returned.
        return (RiadaBillboard) open(applet("RiadaBillboard", params)).applets.get(0);
    }

    // A one-entry billboard in red, once its picture is on screen and its worker waits 3 s.
    RiadaBillboard plain(String script) throws Exception {
        RiadaBillboard billboard = start("Images0", image(RED), "Tokens0", "duration,0",
            "Script0", "50 0 0 1 0 -1; " + script);
        // Blocks for up to 15 s until red is at the centre, so the statements a test sends next
        // run once the picture is showing.
        showing(billboard, RED);
        return billboard;
    }

    static int colour(Applet applet, int x, int y) {
        // The coordinates are relative to the applet's top-left corner; getLocationOnScreen fails
        // if the applet is not showing.
        Point at = applet.getLocationOnScreen();
        return robot.getPixelColor(at.x + x, at.y + y).getRGB() & 0xFFFFFF;
    }

    // Each change of what the probe reads: {value, when it was last read}.
    static List<long[]> runs(IntSupplier probe, long ms) {
        List<long[]> runs = new ArrayList<>();
        long since = System.currentTimeMillis();
        // Samples the probe about every 10 ms, plus the probe's own time, until ms milliseconds
        // have passed.
        for (long now = since; now < since + ms; now = System.currentTimeMillis()) {
            int value = probe.getAsInt();
            // A new run begins only when the value differs from the previous one; otherwise only
            // that run's last-read time moves on. For example, readings RED, RED, GREEN give two
            // runs, with RED's time being the second reading.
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
        // Consecutive identical colours collapse into one, but a colour can come back later, as in
        // RED, GREEN, RED.
        for (long[] run : runs(() -> colour(applet, 50, 30), ms))
            colours.add((int) run[0]);
        return colours;
    }

    static void showing(Applet applet, int rgb) {
        eventually("colour " + Integer.toHexString(rgb) + " is shown", () -> colour(applet, 50, 30) == rgb);
    }

    static void eventually(String what, BooleanSupplier condition) {
        // The condition is checked before the deadline, so one that already holds returns at once;
        // otherwise it is polled every 20 ms and fail() throws after 15 s.
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); robot.delay(20))
            if (System.currentTimeMillis() > end)
                fail(what);
    }

    static void mouse(Applet applet, int id, int x, int y, int clicks) throws Exception {
        // invokeAndWait returns only after the event has been dispatched on the event thread, so
        // the assertions that follow see what the applet's listeners stored.
        EventQueue.invokeAndWait(() -> applet.dispatchEvent(
            new MouseEvent(applet, id, System.currentTimeMillis(), 0, x, y, clicks, false)));
    }

    String printed() {
        // Everything printed since markConsole(), decoded with the platform charset.
        return console.toString().substring(mark);
    }

    // --- jobs ---

    @Test
    void startsAndPlaysEachEntryInTurn() throws Exception {
        // With wait 300 and duration 0, three entries cycle in about 0.9 s, so 2 s covers a wrap
        // back to red.
        RiadaBillboard billboard = start("Images0", image(RED) + "|" + image(GREEN) + "|" + image(BLUE),
            "Tokens0", "wait,300,duration,0",
            "Script0", "50 0 0 1 0 -1; 50 0 1 1 0 -1; 50 0 2 1 0 -1");
        List<Integer> colours = shown(billboard, 2000);
        // indexOfSubList requires the four runs to be adjacent, so no other colour may appear
        // between the entries.
        assertTrue(Collections.indexOfSubList(colours, List.of(RED, GREEN, BLUE, RED)) >= 0, colours.toString());
    }

    @Test
    void everyEffectEndsOnTheNewPicture() throws Exception {
        StringBuilder images = new StringBuilder(), script = new StringBuilder();
        Set<Integer> pictures = new HashSet<>();
        // Entries 0 to 26 each get their own picture and, in the fifth field, the matching effect
        // number. The red component effect*9 rises with each step, which keeps all 27 colours
        // distinct.
        for (int effect = 0; effect <= 26; effect++) {
            int rgb = (effect * 9) << 16 | (250 - effect * 9) << 8 | effect * 53 % 256;
            pictures.add(rgb);
            images.append(png("effect" + effect + ".png", 100, 60, (x, y) -> 0xFF000000 | rgb)).append('|');
            script.append("50 0 " + effect + " 1 " + effect + " -1; ");
        }
        RiadaBillboard billboard = start("Images0", images.toString(), "Tokens0", "wait,150,duration,60",
            "Script0", script.toString());
        Rectangle area = new Rectangle(billboard.getLocationOnScreen(), billboard.getSize());
        Set<Integer> whole = new HashSet<>();
        // A capture counts only when every pixel of the applet equals the first one. Frames caught
        // mid-effect mix two pictures and are skipped, so this succeeds only after each effect has
        // ended on its whole new picture.
        eventually("every picture is shown whole", () -> {
            int[] pixels = robot.createScreenCapture(area).getRGB(0, 0, area.width, area.height, null, 0, area.width);
            if (Arrays.stream(pixels).allMatch(pixel -> pixel == pixels[0]))
                whole.add(pixels[0] & 0xFFFFFF);
            return whole.containsAll(pictures);
        });
        // a low smooth still gives each effect a frame
        RiadaBillboard low = start("Images0", image(RED) + "|" + image(GREEN), "Tokens0", "wait,150,duration,60,smooth,10",
            "Script0", "50 0 0 1 23 -1; 50 0 1 1 23 -1");
        assertTrue(shown(low, 1500).containsAll(List.of(RED, GREEN)));
    }

    @Test
    void randomOrderNeverShowsTheSameEntryTwiceInARow() throws Exception {
        // mode,1 is what this test uses to select random order.
        RiadaBillboard billboard = start("Images0", image(RED) + "|" + image(GREEN),
            "Tokens0", "mode,1,wait,250,duration,0", "Script0", "50 0 0 1 0 -1; 50 0 1 1 0 -1");
        List<long[]> runs = runs(() -> colour(billboard, 50, 30), 3500);
        // The first and last runs are cut short by the window; a repeat would hold for two periods.
        for (int i = 1; i < runs.size() - 1; i++)
            assertTrue(runs.get(i)[1] - runs.get(i - 1)[1] < 400, "a picture stayed for two periods");
        // At wait 250, more than 8 changes in 3.5 s shows that the two pictures really alternate.
        assertTrue(runs.size() > 8, runs.size() + " changes");
    }

    @Test
    void borderFrameAndMarginsSurroundTheContent() throws Exception {
        // A 200 by 20 picture: red for x below 40, fully transparent for 40 to 59, green from 60
        // on.
        String picture = png("wide.png", 200, 20, (x, y) -> x < 40 ? 0xFF000000 | RED : x < 60 ? 0 : 0xFF000000 | GREEN);
        // bgColor 255 is 0x0000FF, borderMidColor 16711935 is 0xFF00FF and frameColor 65535 is
        // 0x00FFFF, the values the expected table checks.
        RiadaBillboard billboard = start("Images0", picture, "Tokens0", "wait,100,duration,0,bgColor,255,"
            + "borderStyle,1,borderSize,3,borderMidColor,16711935,frameSize,2,frameColor,65535,hMargin,4,vMargin,4",
            "Script0", "50 0 0 1 0 -1");
        // Content starts at 9, so applet x 19 is picture x 10, which is red.
        eventually("the picture is shown", () -> colour(billboard, 19, 14) == RED);
        // frame 0-1, border 2-4, margin 5-8, content 9-90 by 9-50: the picture is cropped on the
        // right, its transparent part and the area below it show bgColor
        int[][] expected = {{0, 30, 0x00FFFF}, {3, 30, 0xFF00FF}, {6, 30, BLUE}, {59, 14, BLUE},
            {79, 14, GREEN}, {92, 14, BLUE}, {96, 14, 0xFF00FF}, {99, 14, 0x00FFFF}, {19, 39, BLUE}};
        // For example, applet x 59 is picture x 50, inside the transparent band, so it shows blue;
        // x 79 is picture x 70, green; row 39 is below the picture's 20 rows (content rows 9 to
        // 28), so it shows blue.
        for (int[] point : expected)
            assertEquals(point[2], colour(billboard, point[0], point[1]), point[0] + "," + point[1]);
    }

    @Test
    void scheduleTakesOnlyEnabledEntriesOfTodayWithinTheirDates() throws Exception {
        Calendar day = Calendar.getInstance();
        // DAY_OF_WEEK runs from 1 for Sunday, so Sunday is bit 0 and Saturday bit 6; 127 - today
        // sets every day bit except today's.
        int today = 1 << day.get(Calendar.DAY_OF_WEEK) - 1;
        SimpleDateFormat format = new SimpleDateFormat("M/d/yyyy");
        day.add(Calendar.DATE, -1);
        String yesterday = format.format(day.getTime());
        day.add(Calendar.DATE, 2);
        String tomorrow = format.format(day.getTime());
        String magenta = png("magenta.png", 100, 60, (x, y) -> 0xFFFF00FF);
        // Only record 4 should appear. Record 0 has 0 under field 9; record 1's day mask lacks
        // today; record 2 has yesterday under 5; record 3 has tomorrow under 6; record 4 has
        // tomorrow under 5 and yesterday under 6; record 5's file does not exist.
        RiadaBillboard billboard = start("Images0", String.join("|", image(RED), image(GREEN), image(BLUE),
                image(WHITE), magenta, "missing.png"), "Tokens0", "wait,100,duration,0",
            "Script0", "50 0 0 1 0 9 0 -1; 50 0 1 1 0 4 " + (127 - today) + " -1; 50 0 2 1 0 5 " + yesterday
                + " -1; 50 0 3 1 0 6 " + tomorrow + " -1; 50 0 4 1 0 5 " + tomorrow + " 6 " + yesterday
                + " -1; 50 0 5 1 0 -1");
        showing(billboard, 0xFF00FF);
        assertEquals(List.of(0xFF00FF), shown(billboard, 1000));
        eventually("the missing image is reported", () -> printed().contains("Problem loading image 'missing.png'"));
    }

    @Test
    void actionFiftyOneEnablesThatManyRandomRecords() throws Exception {
        RiadaBillboard billboard = start("Images0", String.join("|", image(RED), image(GREEN), image(BLUE), image(WHITE)),
            "Tokens0", "wait,100,duration,0",
            "Script0", "50 0 0 1 0 -1; 50 0 1 1 0 -1; 50 0 2 1 0 -1; 50 0 3 1 0 -1; 7 random 2; 51");
        // Gives action 51 time to take effect before sampling, so pictures shown under the old set
        // are not counted.
        robot.delay(300);
        assertEquals(2, new HashSet<>(shown(billboard, 1500)).size());
        // a count that is not below the number of records enables them all
        billboard.Script("7 random 4; 51", false);
        robot.delay(300);
        assertEquals(4, new HashSet<>(shown(billboard, 1500)).size());
    }

    @Test
    void pointerAndKeysRunTheirScripts() throws Exception {
        RiadaBillboard billboard = start("Images0", image(RED), "Tokens0", "wait,100,duration,0,cursor,12",
            "Script0", "50 0 0 7 {1 'clicked.html' _self} 8 {7 entered ${mouseX}} -1; 7 OnMouseMove {7 moved ${mouseY}}; "
                + "7 OnMouseDblClick {5 1 double}; 7 OnKeyDown {7 key ${keyDown}}");
        showing(billboard, RED);
        mouse(billboard, MouseEvent.MOUSE_ENTERED, 5, 6, 0);
        assertEquals("5", billboard.VariableGet("entered"));
        // The hand cursor is expected on the viewer's frame, not only on the applet.
        assertEquals(Cursor.HAND_CURSOR, viewer.frame.getCursor().getType());
        mouse(billboard, MouseEvent.MOUSE_MOVED, 30, 40, 0);
        assertEquals("40", billboard.VariableGet("moved"));
        // The release is 2 px away from the press and still counts as a click, unlike the 35 and
        // 39 px drags in dragIsNoClick.
        mouse(billboard, MouseEvent.MOUSE_PRESSED, 50, 20, 1);
        mouse(billboard, MouseEvent.MOUSE_RELEASED, 52, 22, 1);
        assertTrue(printed().contains("clicked.html _self"), printed());
        mouse(billboard, MouseEvent.MOUSE_PRESSED, 50, 20, 2);
        assertTrue(printed().contains("double"));
        // The key code is VK_A (65) and the character is 'a' (97); expecting 97 means keyDown
        // carries the character.
        EventQueue.invokeAndWait(() -> billboard.dispatchEvent(
            new KeyEvent(billboard, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_A, 'a')));
        assertEquals("97", billboard.VariableGet("key"));
    }

    @Test
    void lifeCycleScriptsRunAndStopEndsTheWorker() throws Exception {
        RiadaBillboard billboard = start("Images0", image(RED) + "|" + image(GREEN), "Tokens0", "wait,400,duration,0",
            "Script0", "50 0 0 1 0 -1; 50 0 1 1 0 -1; 7 OnInitialize {7 initialized 1}; 7 OnStart {7 started 1}; "
                + "7 OnStop {5 1 stopped}");
        // Waiting for green puts the worker in its 400 ms sleep after switching, which is where
        // stop() is meant to land.
        showing(billboard, GREEN);
        billboard.stop();
        assertEquals("1", billboard.VariableGet("initialized"));
        assertEquals("1", billboard.VariableGet("started"));
        assertTrue(printed().contains("stopped"));
        // Seeing only green for 800 ms, twice the wait, shows that no worker switches pictures
        // after stop().
        assertEquals(List.of(GREEN), shown(billboard, 800));
    }

    @Test
    void scriptStatementsComputeFromTheirInput() throws Exception {
        RiadaBillboard billboard = plain("");
        // The expected results match 2 + 0x10 = 18 and 10 - 3 = 7, so hexadecimal operands are
        // accepted.
        assertEquals("18", billboard.Script("11 2 0x10", false));
        assertEquals("7", billboard.Script("12 10 3", false));
        // The braces store the statement text unevaluated in sum; 3 'sum' is then expected to give
        // its result, 5.
        assertEquals("5", billboard.Script("7 sum {11 2 3}; 3 'sum'", false));
        assertEquals(new SimpleDateFormat("yyyy").format(new Date()), billboard.Script("13 date.%Y", false));
        // Status 0 goes through showStatus and status 1 goes straight to the console; 6 12 asks
        // for cursor 12, the hand.
        billboard.Script("5 0 status; 5 1 console; 6 12", false);
        assertTrue(printed().contains("showStatus status") && printed().contains("console"), printed());
        assertEquals(Cursor.HAND_CURSOR, viewer.frame.getCursor().getType());
        // With no target given, the printed line is expected to name _self.
        billboard.Script("1 'page.html'", false);
        assertTrue(printed().contains("page.html _self"), printed());
        long before = System.currentTimeMillis();
        billboard.Script("10 200", false);
        // Script() returns only after the 200 ms pause, so the pause runs on the calling thread.
        assertTrue(System.currentTimeMillis() - before >= 200);
        // The unknown statement 99 reports a script error; the statement before it keeps its
        // effect and the one after it never runs.
        billboard.Script("7 ok 1; 99 x; 7 after 1", false);
        assertEquals("1", billboard.VariableGet("ok"));
        assertTrue(printed().contains("Script Error '"));
        assertNull(billboard.VariableGet("after"));
    }

    @Test
    void timersRunTheirScriptAndStopCancelsThem() throws Exception {
        RiadaBillboard billboard = plain("7 OnTimer1 {5 1 fired1}; 7 OnTimer2 {5 1 fired2}; 2 1 100; 2 2 1000");
        eventually("timer 1 fires", () -> printed().contains("fired1"));
        billboard.stop();
        // 1300 ms is longer than timer 2's 1000 ms period, counted from when the timers were set.
        robot.delay(1300);
        assertFalse(printed().contains("fired2"));
    }

    @Test
    void soundCommandsPlayLoopAndStopTheClip() throws Exception {
        // 8000 Hz, 8-bit signed mono: 800 zero bytes make 0.1 s of silence.
        AudioFormat format = new AudioFormat(8000, 8, 1, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[800]), format, 800),
            AudioFileFormat.Type.WAVE, dir.resolve("beep.wav").toFile());
        RiadaBillboard billboard = start("Images0", image(RED), "Tokens0", "duration,0", "Audio0", "beep.wav",
            "Script0", "50 0 0 1 0 -1");
        showing(billboard, RED);
        // The audio vector holds the loaded clip at index 0 and its file name at index 1.
        assertNotNull(billboard.audio.elementAt(0));
        assertEquals("beep.wav", billboard.audio.elementAt(1));
        // the clip as the sound device would hear it
        StringBuilder heard = new StringBuilder();
        // Swapping in a recorder lets the test observe the calls without a sound device.
        billboard.audio.setElementAt(new AudioClip() {
            public void play() { heard.append("play "); }
            public void loop() { heard.append("loop "); }
            public void stop() { heard.append("stop "); }
        }, 0);
        billboard.Script("4 0 0; 4 1 beep.wav; 4 2 0", false);
        billboard.stop();
        // 4 0 0 plays, 4 1 beep.wav loops, 4 2 0 stops, and stop() of the applet stops the clip
        // once more.
        assertEquals("play loop stop stop ", heard.toString());
    }

    @Test
    void scriptRunsInTheAppletOfThatName() throws Exception {
        open(applet("RiadaBillboard", "Images0", image(BLUE), "Script0", "50 0 0 -1"),
            applet("RiadaBillboard", "name", "first", "Images0", image(RED), "Script0", "50 0 0 -1"),
            applet("RiadaBillboard", "name", "second", "Images0", image(GREEN), "Script0", "50 0 0 -1"));
        RiadaBillboard first = (RiadaBillboard) viewer.applets.get(1), second = (RiadaBillboard) viewer.applets.get(2);
        // The unnamed applet is no match; an unknown name runs nothing and the line goes on.
        first.Script("8 0 second {7 greeting hello}; 8 0 nobody {7 greeting wrong}; 7 after yes", false);
        assertEquals("hello", second.VariableGet("greeting"));
        assertNull(first.VariableGet("greeting"));
        assertEquals("yes", first.VariableGet("after"));
        assertFalse(printed().contains("Script Error"));
    }

    @Test
    void parameterFileStandsInForThePage() throws Exception {
        // The file holds the same parameters a page would, one name=value per line.
        Files.writeString(dir.resolve("params.txt"), "Images0=" + image(GREEN) + "\nTokens0=wait,100,fromFile,7\n"
            + "Script0=50 0 0 1 0 -1; 7 random 0; 51; 5 1 'file script ran'\n");
        // The Tokens0 value ends in a name without a value.
        Files.writeString(dir.resolve("odd.txt"), "Images0=" + image(BLUE) + "\nTokens0=wait,100,odd\n");
        RiadaBillboard billboard = plain("");
        // a file that fails after it is read leaves the page's parameters in force for a restart
        billboard.Script("9 odd.txt 1", false);
        billboard.stop();
        billboard.start();
        // Exactly one report so far: the restart does not read odd.txt again.
        assertEquals(1, printed().split("Problem reading parameters", -1).length - 1);
        billboard.Script("9 params.txt 1; 9 missing.txt 0", false);
        // fromFile comes from params.txt, so its tokens, script and picture replaced those of the
        // page.
        assertEquals("7", billboard.VariableGet("fromFile"));
        assertTrue(printed().contains("file script ran"));
        assertTrue(printed().contains("Problem reading parameters"));
        showing(billboard, GREEN);
    }

    @Test
    void unregisteredPageSaysSo() throws Exception {
        RiadaBillboard billboard = start("Images0", image(RED), "Script0", "50 0 0 -1", "RegDebug", "1",
            "SerialNumber", "006-1", "Copyright", "Notice of the page");
        assertFalse(billboard.registered);
        assertTrue(printed().contains("RiadaBillboard: Unregistered version"));
        assertTrue(printed().contains("RiadaBillboard: Notice of the page"));
    }

    /**
     * Public and static so that AppletViewer can load it as RiadaBillboardTest$Newer and call its
     * no-argument constructor; requiredLibrary is set before init() runs.
     */
    public static class Newer extends RiadaBillboard {
        public Newer() {
            requiredLibrary = "1.04";
        }
    }

    @Test
    void newerLibraryRequiredFailsInit() {
        // The exception thrown by init() is expected to propagate out of AppletViewer.open.
        Exception failure = assertThrows(RuntimeException.class, () -> open(applet("RiadaBillboardTest$Newer")));
        assertTrue(failure.getMessage().contains("Requires RiadaJfc3, version 1.04 or greater!"));
    }

    @Test
    void animatedImageKeepsAnimating() throws Exception {
        // Path.of resolves against the working directory, so the test must run from the project
        // root.
        Files.copy(Path.of("example/blink.gif"), dir.resolve("blink.gif"));
        RiadaBillboard billboard = start("Images0", "blink.gif", "Tokens0", "duration,0", "Script0", "50 0 0 -1");
        showing(billboard, 0x7CFC00);
        assertTrue(shown(billboard, 2000).contains(0x006400));
    }

    // --- rules the jobs rest on ---

    @Test
    void scriptParsingAndQuoting() throws Exception {
        RiadaBillboard billboard = plain("");
        // Single quotes and braces keep text literal, including ${x} and inner braces; a bare
        // ${x}y expands to 5y; parentheses run the statement inside; a bare variable name gives
        // its value; 0x1F is read as 31.
        billboard.Script("7 x 5; 7 quoted '${x} y'; 7 braced {a {b} ${x}}; 7 expanded ${x}y; 7 sub (11 2 3);"
            + "7 named x; 7 hex 0x1F", false);
        assertEquals("${x} y", billboard.VariableGet("quoted"));
        assertEquals("a {b} ${x}", billboard.VariableGet("braced"));
        assertEquals("5y", billboard.VariableGet("expanded"));
        assertEquals("5", billboard.VariableGet("sub"));
        assertEquals("5", billboard.VariableGet("named"));
        assertEquals("31", billboard.VariableGet("hex"));
    }

    @Test
    void expansionEscapesAndDateFormats() throws Exception {
        RiadaBillboard billboard = plain("7 name World");
        billboard.VariableSet("when", new Date(124, 2, 5, 13, 7, 9));
        assertEquals("2024/03/05 5 13:07:09 01 PM Tuesday March 24",
            billboard.Script("13 'when.%Y/%m/%d %#d %H:%M:%S %I %p %A %B %y'", false));
        // name holds text rather than a date, so the format part is ignored and the plain value
        // comes back.
        assertEquals("World", billboard.Script("13 name.%Y", false));
        assertEquals("???", billboard.Script("13 nosuch", false));
        // Printing by statement 5 expands ${name} and the \t and \x41 escapes even inside quotes;
        // 0x41 is the letter A.
        billboard.Script("5 1 '${name}\\t\\x41'", false);
        assertTrue(printed().contains("World\tA"));
    }

    @Test
    void recordFieldsCloseAtSemicolonAndStopAtTen() throws Exception {
        RiadaBillboard billboard = plain("");
        // A record with no -1 ends at its semicolon, so next still prints. In the second record,
        // field 10 stops parsing with an error that quotes the rest of the line.
        billboard.Script("50 0 0; 5 1 next; 50 0 0 10 1 -1; 5 1 after", false);
        assertTrue(printed().contains("next"));
        assertTrue(printed().contains("Script Error ' -1; 5 1 after'"), printed());
    }

    @Test
    void borderBandWidths() throws Exception {
        // Top band red (16711680 = 0xFF0000), middle green (65280 = 0x00FF00), bottom blue (255);
        // borderSmooth 0 keeps each band a single flat colour for the pixel checks.
        String colours = "borderSmooth,0,borderTopColor,16711680,borderMidColor,65280,borderBotColor,255,";
        open(applet("RiadaBillboard", "Images0", image(WHITE), "Script0", "50 0 0 1 0 -1",
                "Tokens0", colours + "borderStyle,3,borderSize,5"),
            applet("RiadaBillboard", "Images0", image(WHITE), "Script0", "50 0 0 1 0 -1",
                "Tokens0", colours + "borderStyle,4,borderSize,7"));
        Applet invert = viewer.applets.get(0), triple = viewer.applets.get(1);
        showing(invert, WHITE);
        showing(triple, WHITE);
        // invert 5: 2 then 3, the inner band reversed; triple 7: 2 + 3 + 2, the middle one flat
        int[] top = new int[5], bottom = new int[5], middle = new int[8];
        for (int y = 0; y < 5; y++) {
            top[y] = colour(invert, 50, y);
            // The bottom rows are read from row 59 upward, so index 0 is the outer edge.
            bottom[y] = colour(invert, 50, 59 - y);
        }
        for (int y = 0; y < 8; y++)
            middle[y] = colour(triple, 50, y);
        assertArrayEquals(new int[] {RED, RED, BLUE, BLUE, BLUE}, top);
        assertArrayEquals(new int[] {BLUE, BLUE, RED, RED, RED}, bottom);
        // Row 7 is the first row inside the 7-pixel border, so it shows the white picture.
        assertArrayEquals(new int[] {RED, RED, GREEN, GREEN, GREEN, BLUE, BLUE, WHITE}, middle);
    }

    @Test
    void oneEntryScheduleKeepsItsPictureAndRunsOnStart() throws Exception {
        RiadaBillboard billboard = start("Images0", image(RED), "Tokens0", "wait,100,duration,0",
            "Script0", "50 0 0 -1; 7 OnStart {7 started 1}");
        showing(billboard, RED);
        // With a single entry, the picture stays for the whole 500 ms sample.
        assertEquals(List.of(RED), shown(billboard, 500));
        assertEquals("1", billboard.VariableGet("started"));
    }

    @Test
    void dragIsNoClick() throws Exception {
        RiadaBillboard billboard = start("Images0", image(RED), "Tokens0", "wait,100,duration,0",
            "Script0", "50 0 0 7 {1 'clicked.html' _self} -1; 7 OnMouseDrag {7 dragged ${mouseY}}");
        showing(billboard, RED);
        // A 39 px horizontal drag and a 35 px vertical drag; neither may count as a click.
        int[][] drags = {{60, 20, 99, 20}, {50, 20, 50, 55}};
        for (int[] drag : drags) {
            mouse(billboard, MouseEvent.MOUSE_PRESSED, drag[0], drag[1], 1);
            mouse(billboard, MouseEvent.MOUSE_DRAGGED, drag[2], drag[3], 1);
            mouse(billboard, MouseEvent.MOUSE_RELEASED, drag[2], drag[3], 1);
        }
        assertFalse(printed().contains("clicked.html"), printed());
        // Only the last drag's value remains, its y of 55.
        assertEquals("55", billboard.VariableGet("dragged"));
    }

    @Test
    void registrationBranchesLeaveThePageUnregistered() throws Exception {
        // a serial number of another product, and a Reg that does not match its serial number
        open(applet("RiadaBillboard", "Images0", image(RED), "Script0", "50 0 0 -1", "RegDebug", "1",
                "Copyright", "c", "Reg", "none", "SerialNumber", "999-1"),
            applet("RiadaBillboard", "Images0", image(RED), "Script0", "50 0 0 -1", "RegDebug", "1",
                "Copyright", "c", "Reg", "none", "SerialNumber", "006-1"));
        for (Applet each : viewer.applets)
            assertFalse(((RiadaBillboard) each).registered);
        // Only the applet whose serial number starts with 999 is reported as invalid, while both
        // applets print the unregistered notice.
        assertEquals(1, printed().split("Invalid serial number", -1).length - 1);
        assertEquals(2, printed().split("Unregistered version", -1).length - 1);
    }
}
