/*
 * Provides a scriptable applet base. init draws a loading message into an offscreen image and
 * loads default variables. start checks a registration code, starts an advertising thread when
 * that check fails, and runs the startup script through ScriptStart and Read. A script is a string
 * of numbered commands: Script loops ActionExecute, which pulls tokens with TokenGetS and
 * TokenGetI, and tokens are expanded by Expand and VariableFormat against the shared
 * case-insensitive variables table. One run method serves both the advertising thread and timer
 * threads, which it tells apart by the Thread fields holding them. Subclasses supply ReadParams
 * and route mouse input through MouseEvent.
 */
import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

// Base Java applet class
public abstract class RiadaJfc3 extends Applet implements Runnable {
    /**
     * Wait in milliseconds between advertisements, so 120000 gives two minutes.
     */
    private static final int advertiseIdleInterval = 120000;
    /**
     * Time an advertisement stays on screen, so 20000 gives twenty seconds.
     */
    private static final int advertiseDisplayTime = 20000;
    /**
     * init compares requiredLibrary to this with String.compareTo, so the check is lexicographic
     * and only orders strings of the same layout correctly.
     */
    final static String libraryVersion = "1.03";
    /**
     * When non-null, ParamCheck and ParamGet read from these properties instead of the applet tag
     * parameters; Read sets it only while a file is being processed.
     */
    protected Properties paramProperties = null;

    /**
     * Flat comma-separated name,value pairs for ReadTokens; the Day and Month entries supply names
     * for %A and %B in VariableFormat, and AM and PM supply the text for %p.
     */
    private String defaultVariables =
        "Day0,Sunday," + "Day1,Monday," + "Day2,Tuesday,"
        + "Day3,Wednesday," + "Day4,Thursday,"
        + "Day5,Friday,"+"Day6,Saturday,"
        + "Month0,January,"+"Month1,February,"+"Month2,March,"
        + "Month3,April,"+"Month4,May,"+"Month5,June,"
        + "Month6,July,"+"Month7,August,"+"Month8,September,"
        + "Month9,October,"+"Month10,November,"+"Month11,December,"
        + "AM,AM,"
        + "PM,PM,"
        + "timeOffset,0";
    /**
     * Shared by ReadTokens, the audio list in Read and TokenGetS, so "a=b", "a,b" and "a|b" all
     * split into the same two tokens.
     */
    private String tokenDelimiters = " \t\n\f\r=,|";
    /**
     * Keys are always lowercased by VariableSet and VariableGet; values are Strings, except
     * "date", which VariableFormat sets to a Date.
     */
    protected Hashtable variables = null;
    /**
     * Holds pairs: an AudioClip at an even index followed by its source name, so clip n is at 2n
     * and its name at 2n+1.
     */
    protected Vector audio = null;
    /**
     * Number of timer slots; a script's timer command uses slot numbers below this.
     */
    private static final byte maxTimers = 10;
    /**
     * Each slot holds the thread currently waiting for that timer, or null once it has fired.
     */
    private Thread timers[] = null;
    /**
     * Delay in milliseconds for each slot, read by TimerHandle when the slot's thread starts.
     */
    private int timerDelays[] = null;

    protected String productName = null;
    protected String productCode = null;
    protected int majorVersion = 1;
    protected String requiredLibrary = "1.00";
    protected String serialNumber = "";
    private String copyrightNotice = "";
    protected String docBase = "";
    protected String script = "";

    // Advertising variables
    private Thread advertiseThread = null;
    /**
     * While true the applet shows the advertisement, mouse clicks open the advertiser link instead
     * of running scripts, and keyDown ignores keys.
     */
    protected boolean advertising = false;

    // Local variables
    protected Dimension projectSize = null;
    protected Graphics appletGraphics = null;
    protected Image appletImage = null;
    /**
     * Off-screen buffer that receives the loading message and the advertisement before repaint.
     */
    protected Graphics offGraphics = null;
    protected Image offImage = null;
    /**
     * Result of Register, refreshed on every start.
     */
    protected boolean registered = false;
    /**
     * True between start and stop; new timers start, and fired timers run their OnTimer scripts,
     * only while it is set.
     */
    protected boolean executing = false;
    /**
     * Cursor remembered by AdvertiseStart so AdvertiseStop can put it back.
     */
    private int savedCursor = Frame.DEFAULT_CURSOR;

    // Script variables
    protected boolean oldScriptStart = true;

    // ********************************************************************
    // Applet initialization, start and stop
    // ********************************************************************

    public void init() {

        // basic init
        projectSize = size();
        offImage = createImage(projectSize.width, projectSize.height);
        offGraphics = offImage.getGraphics();
        // Colors are parsed as hexadecimal RGB by ParamGet(String, Color).
        setBackground(ParamGet("InitBackColor", Color.black));

        show();
        // Clears the buffer and draws InitMessage at InitX, InitY, which default to 10 and 20 and
        // are read in base 10.
        offGraphics.clearRect(0, 0, projectSize.width, projectSize.height);
        offGraphics.setColor(ParamGet("InitTextColor", Color.white));
        offGraphics.drawString(ParamGet("InitMessage", "Loading...", false), ParamGet("InitX", 10, 10), ParamGet("InitY", 20, 10));
        repaint();

        // other init
        appletImage = createImage(projectSize.width, projectSize.height);
        appletGraphics = appletImage.getGraphics();
        serialNumber = getParameter("SerialNumber");
        // Host name of the page, used by Register to decide whether to check the code and sent
        // along with the advertisement link.
        docBase = getDocumentBase().getHost();
        copyrightNotice = getParameter("Copyright");

        variables = new Hashtable();
        // A subclass requiring "1.05" makes "1.05".compareTo("1.03") positive, so init throws with
        // the logged message; "1.00" passes.
        if (requiredLibrary.compareTo(libraryVersion) > 0)
            throw new RuntimeException(Message("Requires RiadaJfc3, version " + requiredLibrary + " or greater!"));

        // Must follow the creation of variables, since ScriptInit stores the default variables
        // into it.
        ScriptInit();
    }


    // initialize scripting
    protected void ScriptInit() {
        // Installs day, month and AM/PM names before any script runs.
        ReadTokens(defaultVariables);
    }


    // start scripting
    protected void ScriptStart() {
        // read in defaults, install variables
        script = Read(null, true, false);
        // A null filename makes Read use the applet tag parameters; false means the returned text
        // is run as script text, not as a variable name.
        Script(script, false);
    }


    // external functions
    protected void ReadTokens(String str) {
        // Tokens are consumed two at a time as name and value, so "Day0,Sunday" stores "Sunday"
        // under "day0".
        StringTokenizer t = new StringTokenizer(str, tokenDelimiters);
        while (t.hasMoreTokens())
            VariableSet(t.nextToken(), t.nextToken());
    }
    /**
     * Returning false makes Read return "" without loading defaults, audio or the script.
     */
    protected abstract boolean ReadParams(boolean first);
    /**
     * Synchronized because timer threads and the applet thread can both reach Read, and
     * paramProperties is swapped for the length of the call.
     */
    protected synchronized String Read(String filename, boolean initial, boolean execScript) {
        String str;
        InputStream in = null;
        try {
            // read page variables
            if ((filename = Expand(filename)) != null) {
                // The file is resolved against the document base. Its properties replace the
                // applet parameters until they are cleared below, however the read ends.
                URLConnection connection = (new URL(getDocumentBase(), filename)).openConnection();
                // Caching is disabled so a repeated read fetches the file again.
                connection.setUseCaches(false);
                in = connection.getInputStream();
                paramProperties = new Properties();
                paramProperties.load(in);
            }

            // parse table's page variables
            if (!ReadParams(initial)) {
                // The finally block still runs, so paramProperties is reset even on this early
                // return.
                return("");
            }

            // parse default variables
            if (initial) {
                // An initial read reinstalls the defaults, applies the Tokens pairs, and replaces
                // the timer arrays and audio list; a non-initial read keeps the existing clips and
                // timers.
                if (oldScriptStart)
                    ReadTokens(defaultVariables);

                ReadTokens(ParamGet("Tokens"));

                timers = new Thread[maxTimers];
                timerDelays = new int[maxTimers];
                audio = new Vector();
            }

            // load audio clips
            StringTokenizer t = new StringTokenizer(Expand(ParamGet("Audio")), tokenDelimiters);
            while (t.hasMoreTokens())
                AudioLoad(t.nextToken());

            // obtain script to run
            str = ParamGet("Script");
            if (in != null) {
                paramProperties = null;
                in.close();
                showStatus("");
            }
        } catch (Exception e) {
            // Any failure, including a missing file or bad properties, logs once and yields an
            // empty script.
            Message("Problem reading parameters");
            return("");
        } finally {
            paramProperties = null;
            try { if (in != null) in.close(); } catch (Exception e) {}
        }
        // With execScript the caller receives the script's result rather than its text.
        if (execScript)
            str = Script(str, false);
        return(str);
    }


    public void start() {
        // check registration
        if ((registered = Register()) == false) {
            Message("Unregistered version");
            if (copyrightNotice != null)
                Message(copyrightNotice);
            if (advertiseThread == null) {
                advertiseThread = new Thread(this);
                advertiseThread.start();
            }
        }

        // perform script startup
        executing = true;
        // With oldScriptStart cleared, a subclass is left to start its own script.
        if (oldScriptStart)
            ScriptStart();
    }

    public void stop() {
        // Cleared first so that timer threads woken below skip their OnTimer scripts.
        executing = false;

        // stop any timers
        if (timers != null)
            for (int i = 0; i < maxTimers; i++)
                if (timers[i] != null)
                    timers[i].interrupt();

        // shutdown
        advertiseThread = null;
        // Only even indices hold clips; the odd ones are their names.
        if (audio != null)
            for (int i = 0; i < audio.size() / 2; i++)
                ((AudioClip) audio.elementAt(i * 2)).stop();
    }


    // ********************************************************************
    // Advertising thread tasks
    // ********************************************************************

    // advertiser thread methods
    protected void AdvertiseStart() {
        // Switching to a hand cursor signals that a click opens the link.
        advertising = true;
        savedCursor = CursorSet(java.awt.Frame.HAND_CURSOR);
    }

    protected void AdvertiseStop() {
        CursorSet(savedCursor);
        advertising = false;
    }


    // thread for timers and advertising
    public void run() {
        // Only the thread stored in advertiseThread loops here; timer threads, and the advertising
        // thread after stop, fall through to TimerHandle.
        while (Thread.currentThread() == advertiseThread) {
            Pause(advertiseIdleInterval);

            // perform advertisement
            AdvertiseStart();
            offGraphics.setFont(new Font("Arial", Font.BOLD, 11));
            offGraphics.setColor(Color.black);
            offGraphics.fillRect(0, 0, projectSize.width, projectSize.height);
            offGraphics.setColor(Color.white);
            FontMetrics f = offGraphics.getFontMetrics();
            int x = 0, y = f.getAscent();

            // Draws the line in a staircase, each copy 10 pixels further right and one line lower,
            // until past the bottom; at least one line is always drawn.
            do {
                offGraphics.drawString("Courtesy of ExampleSoft - click here", x, y);
                x += 10;
                y += f.getHeight();
            } while (y <= projectSize.height);
            repaint();

            Pause(advertiseDisplayTime);
            AdvertiseStop();
        }
        // A timer thread handles its slot here; for the ended advertising thread no slot matches,
        // so nothing happens.
        TimerHandle();
    }

    // handle timer events
    protected void TimerHandle() {
        // Finds the slot by thread identity; for slot 3 with delay 500 it sleeps 500 ms and then
        // runs the script stored in variable OnTimer3.
        Thread current = Thread.currentThread();
        if (timers != null)
            for (int i = 0; i < maxTimers; i++)
                if (timers[i] == current) {
                    Pause(timerDelays[i]);
                    // Cleared before the script runs, so the script can start the same slot again.
                    timers[i] = null;
                    if (executing == true)
                        Script("OnTimer" + i, true);
                }
    }

    // wait pause time
    protected void Pause (long time) {
        try {
            // An interruption ends the sleep early without an error.
            Thread.currentThread().sleep(time);
        } catch (InterruptedException e) {}
    }


    // ********************************************************************
    // Utility functions
    // ********************************************************************

    // calculate new cursor for main window
    protected int CursorSet(int newCursor) {
        int oldCursor = Frame.DEFAULT_CURSOR;
        Container currentFrame = null;

        // find frame top
        if ((currentFrame = getParent()) instanceof Frame) {
            oldCursor = ((Frame) currentFrame).getCursorType();
            ((Frame) currentFrame).setCursor(newCursor);
        }
        return(oldCursor);
    }


    // check registration
    protected boolean Register() {
        String regCode = getParameter("Reg"), regDebugStr;

        // only checked when debugging or when served from a foreign host
        if ((regDebugStr = getParameter("RegDebug")) != null && regDebugStr.equals("1")
                || docBase != null && docBase.length() > 0 && docBase.indexOf("examplesoft") == -1) {
            // A missing notice, serial number or code fails without a message.
            if (copyrightNotice == null || serialNumber == null || regCode == null)
                return(false);
            else if (serialNumber.startsWith(productCode) == false) {
                Message("Invalid serial number");
                return(false);
            } else {
                // checksum over product, version, serial number and copyright notice
                char serialArray[] = (productCode + (char) (majorVersion + '0') + serialNumber + copyrightNotice).toUpperCase().toCharArray();
                int regValue = 230567;
                // XORs each character, shifted left by its position modulo 8, into the seed; the
                // decimal text of the result must equal the Reg parameter.
                for (int i = 0; i < serialArray.length; i++)
                    regValue ^= (serialArray[i] << i % 8);
                return((Integer.toString(regValue).equals(regCode)) ? true : false);
            }
        }

        // page registered?
        return(true);
    }


    // align text
    protected int Align(int size, int textSize, int start, int alignStyle, int indentSize) {
        // Centering: size 100, text 40, start 0 gives 50 - 20 = 30; right alignment with indent 5
        // gives 100 - 5 - 40 = 55; anything else gives start + indent.
        if (alignStyle == java.awt.Label.CENTER)
            return(start + size / 2 - textSize / 2);
        else if (alignStyle == java.awt.Label.RIGHT)
            return(start + size - indentSize - textSize);
        else
            return(start + indentSize);
    }


    // log to console (stdout)
    protected String Message(String message) {
        // The formatted line is also returned, so init can use it as an exception message.
        message = productName + ": " + message + ": " + new Date().toString();
        System.out.println(message);
        return(message);
    }


    // verify existence of parameter
    protected boolean ParamCheck(String name) {
        return(((paramProperties != null) ? paramProperties.getProperty(name) : getParameter(name)) != null);
    }

    // join the numbered parameters name0, name1, ... into one string
    protected String ParamGet(String name) {
        String str = "";
        // Stops at the first missing index, so Script0="a", Script1="b", with no Script2, gives
        // "ab"; with no Script0 the result is "".
        for (int j = 0; ParamCheck(name + j); j++)
            str += ParamGet(name + j, "", false);
        return(str);
    }

    // get parameters
    protected Color ParamGet(String name, Color defaultColor) {
        // Black's default getRGB is negative, so it becomes "-1000000" in base 16, which parses
        // back to the same value.
        return(new Color(ParamGet(name, defaultColor.getRGB(), 16)));
    }
    protected int ParamGet(String name, int defaultInt, int radix) {
        try {
            // A missing, blank or badly formed value returns the default.
            return(Integer.parseInt(ParamGet(name, Integer.toString(defaultInt, radix), false).trim(), radix));
        } catch (Exception e) {
            return(defaultInt);
        }
    }
    protected String ParamGet(String name, String defaultStr, boolean checkVariable) {
        // Only a found value is expanded; a default is returned unexpanded.
        String str = ((paramProperties != null) ? paramProperties.getProperty(name) : getParameter(name));
        if (str != null) {
            defaultStr = str;

            // check if variable, and fetch variable
            if (checkVariable)
                defaultStr = Expand(defaultStr);
        }

        // strip + at beginning and end
        if (defaultStr.length() > 0 && defaultStr.charAt(0) == '+' && defaultStr.charAt(defaultStr.length() - 1) == '+')
            defaultStr = defaultStr.substring(1, defaultStr.length() - 1);

        // return the value
        return(defaultStr);
    }


    // variable management routines
    protected int VariableGetI(String name) {
        // Throws when the variable is missing or not numeric text.
        return(Integer.parseInt((String) VariableGet(name)));
    }
    protected Object VariableGet(String name) {
        return(variables.get(name.toLowerCase()));
    }
    protected void VariableSet(String name, Object value) {
        variables.put(name.toLowerCase(), value);
    }
    // year: %Y, %y: month: %m, %B: day: %d: day of week: %w, %A: hour: %H 24, %I 12: %p PM, AM: min: %M: sec: %S
    // %# = non 0 padding: %c local time: %g GMT time
    protected String VariableFormat(String format) {
        // The text before the first '.' names the variable; the rest is the date pattern, so
        // "date.%H:%M" reads variable "date".
        if (format.length() <= 0)
            return("");

        // Refreshed on each call, so ${date...} always shows the current time.
        VariableSet("date", new Date());
        StringTokenizer s = new StringTokenizer(format, ".");
        StringBuffer str = new StringBuffer();
        boolean secondFormat = false, padding = true;
        String varString = s.nextToken();
        Date date;
        Object variable = VariableGet(varString);
        int loc, num;

        if (variable == null)
            return("???");

        // A Date with time at or before the epoch gives "???".
        if (variable instanceof Date) {
            if ((date = (Date) variable).getTime() <= 0)
                return("???");

            // prepare output
            if (format.length() <= 0)
                format = "%y/%m/%d";

            // Starts just past "name."; at 14:05, "%H:%M" gives "14", ":" and then "05", because
            // values below 10 are zero-padded unless '#' came first.
            for (loc = varString.length() + 1; loc < format.length(); loc++) {
                num = -1;
                // A '%' in the last position is not a directive and is copied as text.
                if (format.charAt(loc) == '%' && loc + 1 < format.length()) {
                    secondFormat = (secondFormat == true) ? false : true;
                    continue;
                }
                if (secondFormat) {
                    switch (format.charAt(loc)) {
                    case '#': // next is non-0-padded
                        padding = false;
                        continue;
                    case 'w':
                        num = date.getDay() + 1;
                        break;
                    case 'A':
                        str.append(VariableGet("Day" + date.getDay()));
                        break;
                    case 'B':
                        str.append(VariableGet("Month" + date.getMonth()));
                        break;
                    case 'p':
                        str.append((date.getHours() >= 12) ? VariableGet("PM") : VariableGet("AM"));
                        break;
                    case 'g':
                        str.append(date.toGMTString());
                        break;
                    case 'c':
                        str.append(date.toLocaleString());
                        break;
                    case 'Y':
                        num = date.getYear() + 1900;
                        break;
                    case 'y':
                        // getYear counts from 1900, so 2024 gives 124 and then 24.
                        if ((num = date.getYear()) >= 100)
                            num -= 100;
                        break;
                    case 'm':
                        num = date.getMonth() + 1;
                        break;
                    case 'd':
                        num = date.getDate();
                        break;
                    case 'H':
                        num = date.getHours();
                        break;
                    case 'I':
                        // Hours above 12 drop by 12, so 15 gives 3.
                        if ((num = date.getHours()) > 12)
                            num -= 12;
                        break;
                    case 'M':
                        num = date.getMinutes();
                        break;
                    case 'S':
                        num = date.getSeconds();
                        break;
                    default:
                        // Unknown directive letters are copied as text.
                        str.append(format.charAt(loc));
                        break;
                    }
                    if (num != -1)
                        str.append((num <= 9 && padding == true) ? "0" + num : Integer.toString(num));
                } else
                    str.append(format.charAt(loc));
                // Padding and directive mode reset after every character, so "%#" affects only the
                // next directive.
                secondFormat = false;
                padding = true;
            }
        } else if (variable instanceof String)
            return((String) variable);

        return(str.toString());
    }


    // expand escape sequences and ${variable} references
    protected String Expand(String str) {
        if (str == null)
            return(null);

        StringBuffer s = new StringBuffer();
        // The first half holds the letters after a backslash, the second half the characters they
        // stand for at the same offset, so "\n" gives a newline and "\{" gives a literal brace.
        String escapeTable = "btnfr\"'\\{}\b\t\n\f\r\"\'\\{}";
        char curChar;
        int loc = 0;

        for (int i = 0; i < str.length(); i++) {
            curChar = str.charAt(i);

            // check for escape sequence expansion
            if (i + 1 < str.length())
                if (curChar == '\\' && str.charAt(i + 1) == 'x' && i + 4 <= str.length()) {
                    try {
                        curChar = (char) Integer.parseInt(str.substring(i + 2, i + 4), 16);
                        i += 3;
                    } catch (NumberFormatException e) {
                        continue;
                    }
                } else if (curChar == '\\' && (loc = escapeTable.indexOf(str.charAt(i + 1))) != -1 && loc < escapeTable.length() / 2) {
                    curChar = escapeTable.charAt(loc + escapeTable.length() / 2);
                    i++;
                } else if (curChar == '$' && str.charAt(i + 1) == '{') {
                    i++;
                    // The text between "${" and "}" goes to VariableFormat, so "${date.%d}" gives
                    // the day of the month.
                    if ((loc = str.indexOf('}', i)) != -1 && loc != i) {
                        s.append(VariableFormat(str.substring(i + 1, loc)));
                        i = loc;
                        continue;
                    }
                }

            // just another ordinary character
            s.append(curChar);
        }

        // return the formatted string
        return(s.toString());
    }


    // retrieve token
    protected String TokenGetS(char[] script, int[] oldLoc, String defaultString, boolean checkVariable) {
        int newLoc;
        String token = defaultString;
        char startToken = 0, endToken, previousChar;
        // Opening characters sit at indices 0 to 2 and their closers three places later: ( to ), {
        // to }, ' to '.
        String bracketPairs = "({')}'";

        // read past blanks
        while (oldLoc[0] < script.length && tokenDelimiters.indexOf(script[oldLoc[0]]) != -1)
            oldLoc[0]++;

        // check for EOL
        if (oldLoc[0] >= script.length)
            return(defaultString);
        // Remembers where the token begins so it can be copied out afterwards.
        newLoc = oldLoc[0];

        // expand function
        if ((startToken = script[oldLoc[0]++]) == ';')
            return("-2");
        else if (bracketPairs.indexOf(startToken) != -1 && bracketPairs.indexOf(startToken) < 3) {
            endToken = bracketPairs.charAt(bracketPairs.indexOf(startToken) + 3);
            previousChar = 0;

            // find end of quote
            for (int j = 1; oldLoc[0] < script.length && j > 0; oldLoc[0]++) {
                if (script[oldLoc[0]] == endToken && previousChar != '\\')
                    j--;
                else if (script[oldLoc[0]] == startToken && previousChar != '\\')
                    j++;
                previousChar = script[oldLoc[0]];
            }

            // save string in quotes
            token = String.copyValueOf(script, newLoc + 1, oldLoc[0] - newLoc - 2);
            // Parenthesized text runs as a script and its result becomes the token.
            if (startToken == '(')
                token = Script(token, false);

            // no more expanding in quotes
            if (startToken == '\'' || startToken == '{')
                checkVariable = false;
        } else {
            // find the next delimiter
            for (oldLoc[0]--; oldLoc[0] < script.length && tokenDelimiters.indexOf(script[oldLoc[0]]) == -1 && script[oldLoc[0]] != ';'; oldLoc[0]++)
                ;

            // save string
            token = String.copyValueOf(script, newLoc, oldLoc[0] - newLoc);
        }

        // expand variables
        if (checkVariable) {
            // After expansion, a token naming a String variable is replaced by its value, so token
            // "score" with score="10" gives "10".
            token = Expand(token);
            Object variable = VariableGet(token);

            if (variable != null && variable instanceof String)
                token = (String) variable;
        }

        return(token);
    }
    protected int TokenGetI(char[] script, int[] oldLoc, int defaultInt, boolean checkVariable, String token[]) {
        if ((token[0] = TokenGetS(script, oldLoc, "", checkVariable)) != null && token[0] != "")
            try {
                // A "0x" prefix selects hexadecimal, so "0x1F" returns 31.
                int value = Integer.parseInt((token[0].indexOf("0x") == 0) ?
                        token[0].substring(2) : token[0], (token[0].indexOf("0x") == 0) ? 16 : 10);
                // The token is rewritten as decimal text; after a failed parse it keeps the raw
                // text, which case 7 then stores as a string.
                token[0] = Integer.toString(value);
                return(value);
            } catch (NumberFormatException e) {}
        return(defaultInt);
    }


    // execute single statement
    protected boolean ActionExecute(char script[], int oldLoc[], String retStr[]) {
        String varString[] = {""};
        int savedLoc = oldLoc[0];

        // execute script code
        switch (TokenGetI(script, oldLoc, -1, true, varString)) {
        case -2:
            break;

        case 1: // jump URL
            // The URL is resolved against the document base; the target defaults to "_self".
            JumpUrl(true, TokenGetS(script, oldLoc, "", true), TokenGetS(script, oldLoc, "_self", true));
            break;

        case 2: // timer
            int timerLevel;
            timerLevel = TokenGetI(script, oldLoc, 0, true, varString);
            // "2 3 500" sets slot 3 to 500 ms; the new thread enters run, reaches TimerHandle and
            // then runs OnTimer3.
            timerDelays[timerLevel] = TokenGetI(script, oldLoc, 0, true, varString);
            if (executing == true && timers != null)
                (timers[timerLevel] = new Thread(this)).start();
            break;

        case 3: // functions
            // Runs the script held in the named variable and returns its result.
            retStr[0] = Script(TokenGetS(script, oldLoc, "", true), true);
            break;

        case 4: // audio
            int audioCmd, audioNum;
            audioCmd = TokenGetI(script, oldLoc, 0, true, varString);
            // The clip may be given by number or, when not numeric, by source name, which
            // AudioLoad finds or loads; command 0 plays, 1 loops and 2 stops.
            if ((audioNum = TokenGetI(script, oldLoc, -1, true, varString)) == -1)
                audioNum = AudioLoad(varString[0]);
            switch (audioCmd) {
            case 0:
                ((AudioClip) audio.elementAt(audioNum * 2)).play();
                break;
            case 1:
                ((AudioClip) audio.elementAt(audioNum * 2)).loop();
                break;
            case 2:
                ((AudioClip) audio.elementAt(audioNum * 2)).stop();
                break;
            }
            break;

        case 5: // displays
            // 0 shows the text in the status bar; any other value prints it to standard output.
            if (TokenGetI(script, oldLoc, 0, true, varString) == 0)
                showStatus(Expand(TokenGetS(script, oldLoc, "", true)));
            else
                System.out.println(Expand(TokenGetS(script, oldLoc, "", true)));
            break;

        case 6: // cursor
            CursorSet(TokenGetI(script, oldLoc, 0, true, varString));
            break;

        case 7: // set variable
            String varName;
            // The name is taken unexpanded; "7 score 10" stores "10" under "score".
            varName = TokenGetS(script, oldLoc, "error", false);
            TokenGetI(script, oldLoc, 0, true, varString);
            VariableSet(varName, varString[0]);
            break;

        case 8: // execute script in another applet instance
            // The argument must be 0, followed by the target applet's "name" parameter and the
            // script, which runs in the first matching applet; an applet without a name is no match.
            if (TokenGetI(script, oldLoc, 0, true, varString) == 0) {
                varName = TokenGetS(script, oldLoc, "", true);
                String targetScript = TokenGetS(script, oldLoc, "", true);
                Enumeration applets = getAppletContext().getApplets();
                Applet applet;

                while (applets.hasMoreElements()) {
                    applet = (Applet) applets.nextElement();
                    if (applet != null && applet instanceof RiadaJfc3)
                        if (varName.equals(applet.getParameter("name"))) {
                            // The result of the other applet's script becomes this statement's
                            // result.
                            retStr[0] = ((RiadaJfc3) applet).Script(targetScript, false);
                            break;
                        }
                }
            }
            break;

        case 9: // Read Params
            // Reads a properties file and runs its script; the second value picks an initial read.
            Read(TokenGetS(script, oldLoc, "error", true), TokenGetI(script, oldLoc, 0, true, varString) != 0, true);
            break;

        case 10: // pause
            // Blocks whichever thread runs the script.
            Pause(TokenGetI(script, oldLoc, 0, true, varString));
            break;

        case 11:
            // "11 2 3" yields "5"; arguments can be nested, so "12 7 (11 1 1)" yields 7 - 2 = "5".
            retStr[0] = Integer.toString(TokenGetI(script, oldLoc, 0, true, varString) +
                    TokenGetI(script, oldLoc, 0, true, varString));
            break;

        case 12:
            retStr[0] = Integer.toString(TokenGetI(script, oldLoc, 0, true, varString) -
                    TokenGetI(script, oldLoc, 0, true, varString));
            break;

        case 13:
            // Formats a variable, so "13 date.%H" yields the current hour.
            retStr[0] = VariableFormat(TokenGetS(script, oldLoc, "", true));
            break;

        default:
            oldLoc[0] = savedLoc;
            return(false);
        }

        return(true);
    }


    // execute the script
    public String Script(String cmd, boolean command) {
        String retValue[] = {""};
        String str = cmd;
        int loc[] = {0};
        Object variable;

        // With command true, cmd names a variable whose String value is run; a missing or
        // non-String variable gives "".
        if (command) {
            if ((variable = VariableGet(cmd)) == null || !(variable instanceof String))
                return("");
            str = (String) variable;
        }

        // get the char[] version of the script
        char[] scriptArray = str.toCharArray();

        try {
            // steps through each command
            while (loc[0] < scriptArray.length)
                if (!ActionExecute(scriptArray, loc, retValue))
                    break;

            // error notify
            if (loc[0] < scriptArray.length)
                Message("Script Error '" + str.substring(loc[0]) + "'");
        } catch (Exception e) {
        }

        return(retValue[0]);
    }


    // run a script, ignoring its result
    public void ScriptNR(String cmd, boolean command) {
        Script(cmd, command);
    }


    // load audio
    protected int AudioLoad(String audioSrc) {
        // Checks the names at the odd indices; a name already loaded returns its existing clip
        // number.
        for (int i = 0; i < audio.size(); i += 2)
            if (((String) audio.elementAt(i + 1)).equals(audioSrc))
                return(i / 2);
        audio.addElement(getAudioClip(getDocumentBase(), audioSrc));
        audio.addElement(audioSrc);

        // A new clip gets the next number, so the first is 0 and the second is 1.
        return(audio.size() / 2 - 1);
    }


    // jump to URL
    protected void JumpUrl(boolean base, String URL, String target) {
        try {
            // With base false the URL must be absolute; malformed URLs and failures are ignored.
            getAppletContext().showDocument(new URL((base) ?
                    getDocumentBase() : null, URL), target);
        } catch (Exception e) {
        }
    }


    // use scripts when clicked or for actions
    protected boolean MouseEvent(Event evt, int x, int y,int in,String script) {
        // advertiser thread on?
        if (advertising) {
            // format advertisement
            String baseURL = (docBase != null && docBase.length() > 0) ? docBase : "(Local)";

            // activate advertisement
            if (evt.id == Event.MOUSE_UP)
                JumpUrl(true, "http://www.examplesoft.example/cgi-bin/main.cgi?prod=" + productCode + "&serialNumber=" + serialNumber + "&baseURL=" + baseURL, "_blank");

            return(false);
        }

        // Stores the position as text before the script runs, so the script can read mouseX and
        // mouseY.
        VariableSet("mouseX", Integer.toString(x));
        VariableSet("mouseY", Integer.toString(y));
        Script(script,true);
        // A second press also runs OnMouseDblClick after the normal script.
        if (evt.id == java.awt.Event.MOUSE_DOWN && evt.clickCount == 2)
            Script("OnMouseDblClick", true);

        return(true);
    }

    public boolean keyDown(Event evt, int key) {
        if (executing && !advertising) {
            // The key code is stored as text for the OnKeyDown script; the event is always
            // reported as handled.
            VariableSet("keyDown", String.valueOf(key));
            Script("OnKeyDown", true);
        }

        return(true);
    }
}
