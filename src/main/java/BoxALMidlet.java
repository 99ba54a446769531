/*
 * MIDlet entry point that, when constructed, loads /boxal.inf into a table keyed by numeric config
 * id, copies the fields the game uses into static flags, then drops the table before preparing and
 * starting AppState. Each config line is a comma-separated record whose first field is its id.
 * hasFlag, getIntValue and getConfigField read fields through a one-line cache, and getCsvField
 * splits text on any separator. startApp and pauseApp forward to AppState.engine only when the
 * loaded flags allow it, and the shared stopped flag keeps them away from the engine once
 * destroyApp has run.
 */
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class BoxALMidlet extends MIDlet
{
    static MainGameCanvas canvas = null;
    static BoxALMidlet instance = null;
    static String platform = "";
    /**
     * True until the constructor runs, and again after destroyApp; while it is set, startApp and
     * pauseApp leave the engine alone.
     */
    static boolean stopped = true;
    /**
     * Id of the line held in cachedConfigLine, or -1 when no line is cached, so the next lookup
     * has to read the table.
     */
    static int cachedConfigId = -1;
    static String cachedConfigLine;
    /**
     * Holds whole config lines keyed by Integer id only while readConfigFile runs; it is null
     * afterwards, so later lookups fall back to defaults.
     */
    static Hashtable configTable = null;

    // Config flags read from /boxal.inf
    static boolean musicEnabled;           // flag 1
    static boolean sfxEnabled;             // flag 2
    static int tempoLevel;               // flag 2, second field
    static boolean ignorePauseResume;      // flag 11
    static int introDelay;               // flag 11, second field
    static boolean noPauseOnExit;          // flag 12
    static boolean resumeEnabled;              // flag 13
    static boolean fullScreen;             // flag 14
    static boolean showHelp;               // flag 21
    static int helpPage;                 // flag 21, second field
    static int helpCount;               // flag 21, third field
    static boolean hasTimer;               // flag 23
    static int timerSeconds;               // flag 23, second field
    static boolean showTutorial;               // flag 25
    static boolean showStats;              // flag 26
    static boolean demoMode;               // flag 27, later overwritten by flag 206
    static boolean showCredits;            // flag 28
    static boolean hasTable;               // flag 41
    public static int[][] rangeTable = new int[19][2];    // flag 41, value pairs from fields 1-19
    static boolean showBonus;              // flag 61
    static boolean showHint;               // flag 63
    static boolean customSoftKeys;         // flag 65
    static int leftSoftKeyIndex;          // flag 65, second field
    static int rightSoftKeyIndex;         // flag 65, third field
    static boolean useColors;              // flag 68
    static int colorA;                   // flag 68, field 1
    static int colorB;	   		   // flag 68, field 2
    static int colorC;		   	   // flag 68, field 3
    static int colorD; 		  // flag 68, field 4
    static boolean showLogo;	   	   // flag 73
    static boolean showScore;		   // flag 74
    static int scoreLimit;		   // flag 74, second field
    static boolean enableUndo;	   	   // flag 77
    static boolean enableHints;		   // flag 78
    static boolean enableSound;	   	   // flag 79
    static boolean useSoundMode; 	   // flag 80
    static boolean showMenu; 	  	   // flag 81
    /**
     * Set from flag 82.
     */
    static boolean configFlag82;
    static boolean timedSounds;        	   // flag 83
    static int maxLevel;	   	   // flag 101, second field
    static boolean platformRequestEnabled;  // flag 103
    static int platformRequestMode; 	   // flag 103, second field
    static String extraFlagText; 		   // flag 200, second field
    static boolean showIntro; 	   	   // flag 111
    static boolean showRules; 	   	   // flag 112
    static boolean showLeaderboard; 	   // flag 113
    static boolean showSettings; 	   	   // flag 114
    static boolean showExtras; 	  	   // flag 115
    static boolean hasPrize; 	   	       // flag 131
    static boolean prizeTypeOne; 	   	   // flag 131, second field is 1
    static boolean prizeTypeTwo; 	   	   // flag 131, second field is 2
    static boolean prizeTypeThree; 	   	   // flag 131, second field is 3
    static boolean stopSoundOnPause; 	   // flag 200 text contains STOP_SOUND_IN_PAUSEAPP
    static boolean showAds; 	   	       // flag 234
    static boolean useNetwork; 	  	       // flag 208
    static boolean showBonusScreen; 	   // flag 236
    static boolean showQuit; 	   	       // flag 221
    static boolean showExit;
    static boolean legacyMode; 	   	       // flag 206, also copied to demoMode

    static String getSystemProperty(String key)
    {
        // Never returns null: a missing property comes back as the text "NULL from " plus the key,
        // and detectPlatform then matches against that text like any platform name.
        String value = System.getProperty(key);
        if(value == null)
        {
            value = new StringBuffer().append("NULL from ").append(key).toString();
        }
        return value;
    }

    /**
     * Case-insensitive substring test; an empty match is found in any source, since indexOf("") is
     * 0.
     */
    static boolean containsIgnoreCase(String source, String match)
    {
        source = source.toLowerCase();
        match = match.toLowerCase();
        return source.indexOf(match) >= 0;
    }

    static void detectPlatform()
    {
        if (platform == null)
          platform = "NULL";
        // the vendor checks have no effect on the result
        if (!containsIgnoreCase(platform, "nokia") && !containsIgnoreCase(platform, "samsung")
                && !containsIgnoreCase(platform, "motorola") && !containsIgnoreCase(platform, "sharp")
                && !containsIgnoreCase(platform, "ericsson") && !containsIgnoreCase(platform, "j2me")
                && !containsIgnoreCase(platform, "vs") && !containsIgnoreCase(platform, "benq"))
        {
            containsIgnoreCase(platform, "sagem");
        }
        // Runs whatever the platform text is: the engine's status is copied into AppState before
        // AppState.updatePlatform is called.
        AppState.engineStatus = AppState.engine.getStatus();
        AppState.updatePlatform();
    }

    /**
     * A flag is set when its field exists and is not empty. For example, a line "14" makes
     * hasFlag(14, 0) true, while for a line "14," field 1 is "" and so gives false. Once
     * configTable is null, every call returns the default: false, or true for id 111.
     */
    static boolean hasFlag(int configId, int fieldIdx) {

        boolean result = false;

        // flag 111 defaults to true when the config has no entry for it
        if (configId == 111) {
            result = true;
        }

        if (configTable == null) {

            return result;

        } else {

            String fld = getConfigField(configId, fieldIdx);

            if (fld != null) {
                result = !fld.equals("");
            }
        }

        return result;
    }

    /**
     * Returns -999 when the table is gone, the line or field is missing, or the field is empty.
     * Integer.valueOf throws NumberFormatException on any other non-numeric text, and inside
     * readConfigFile that makes the whole load fail.
     */
    static int getIntValue(int configId, int fieldIdx)
    {
        if (configTable == null)
        {
            return -999;
        }
        String fld = getConfigField(configId, fieldIdx);
        if (fld != null)
        {
            if(fld.equals(""))
            {
                return -999;
            }
            return Integer.valueOf(fld).intValue();
        }
        else
        {
            return -999;
        }
    }

    /**
     * Field 0 is the id itself, because readConfigFile stores each whole line; for "21, 3, 5",
     * field 1 is "3" and field 2 is "5".
     */
    static String getConfigField(int configId, int fieldIdx)
    {
        if (configTable == null)
        {
            return null;
        }
        // Only the last line looked up is cached, so a run of calls with the same id, as in
        // loadConfigFlags, reads the table once. A missing id resets the cache to -1.
        if (cachedConfigId != configId)
        {
            cachedConfigLine = (String)configTable.get(new Integer(configId));
            if (cachedConfigLine == null)
            {
                cachedConfigId = -1;
                return null;
            }
            cachedConfigId = configId;
        }
        return getCsvField(cachedConfigLine, fieldIdx, ',');
    }

    /**
     * Skips fieldIdx separators and returns the trimmed text up to the next separator or the end
     * of the line. For "41, 1:2, 3:4" with ',' and index 1, that text is " 1:2", trimmed to "1:2";
     * split on ':', it then gives "1" and "2". A null line, or fewer separators than fieldIdx,
     * returns null.
     */
    static String getCsvField(String line, int fieldIdx, char sep)
    {
        if (line == null)
        {
            return null;
        }
        // Starting at -1 lets the first indexOf search from position 0, so index 0 needs no
        // separator at all.
        int start = -1;
        for (int i = 0; i < fieldIdx; i++)
        {
            start = line.indexOf(sep, start + 1);
            if (start == -1)
            {
                return null;
            }
        }
        int end = line.indexOf(sep, start + 1);
        if (end == -1)
        {
            return line.substring(start + 1).trim();
        }
        else
        {
            return line.substring(start + 1, end).trim();
        }
    }

    /**
     * Must run while configTable is still loaded, as readConfigFile arranges. Flags whose line is
     * absent come out false (except id 111), and numeric fields come out -999.
     */
    static void loadConfigFlags()
    {
        musicEnabled = hasFlag(1, 0);
        sfxEnabled = hasFlag(2, 0);
        tempoLevel = getIntValue(2, 1);
        hasFlag(3, 0);
        ignorePauseResume = hasFlag(11, 0);
        introDelay = getIntValue(11, 1);
        noPauseOnExit = hasFlag(12, 0);
        resumeEnabled = hasFlag(13, 0);
        fullScreen = hasFlag(14, 0);
        showHelp = hasFlag(21, 0);
        helpPage = getIntValue(21, 1);
        helpCount = getIntValue(21, 2);
        hasFlag(22, 0);
        hasTimer = hasFlag(23, 0);
        timerSeconds = getIntValue(23, 1);
        showTutorial = hasFlag(25, 0);
        showStats = hasFlag(26, 0);
        demoMode = hasFlag(27, 0);
        showCredits = hasFlag(28, 0);

        hasTable = hasFlag(41, 0);
        if (hasTable)
        {
            for (int i = 0; i < 19; i++)
            {
                String intStr;
                String fld = getConfigField(41, i + 1);
                intStr = getCsvField(fld, 0, ':');
                try
                {
                    rangeTable[i][0] = Integer.parseInt(intStr);
                }
                catch (NumberFormatException exception)
                {
                    rangeTable[i][0] = -999;
                }
                intStr = getCsvField(fld, 1, ':');
                try
                {
                    rangeTable[i][1] = Integer.parseInt(intStr);
                }
                catch (NumberFormatException exception)
                {
                    rangeTable[i][1] = -999;
                }
            }

        }

        hasFlag(42, 0);
        hasFlag(43, 0);
        hasFlag(60, 0);
        showBonus = hasFlag(61, 0);
        getIntValue(61, 1);
        showHint = hasFlag(63, 0);
        getIntValue(63, 1);
        customSoftKeys = hasFlag(65, 0);
        leftSoftKeyIndex = getIntValue(65, 1);
        rightSoftKeyIndex = getIntValue(65, 2);
        useColors = hasFlag(68, 0);
        colorA = getIntValue(68, 1);
        colorB = getIntValue(68, 2);
        colorC = getIntValue(68, 3);
        colorD = getIntValue(68, 4);
        showLogo = hasFlag(73, 0);
        showScore = hasFlag(74, 0);
        scoreLimit = getIntValue(74, 1);
        hasFlag(76, 0);
        enableUndo = hasFlag(77, 0);
        enableHints = hasFlag(78, 0);
        enableSound = hasFlag(79, 0);
        useSoundMode = hasFlag(80, 0);
        showMenu = hasFlag(81, 0);
        configFlag82 = hasFlag(82, 0);
        timedSounds = hasFlag(83, 0);
        maxLevel = getIntValue(101, 1);
        hasFlag(102, 0);
        platformRequestEnabled = hasFlag(103, 0);
        platformRequestMode = getIntValue(103, 1);
        showIntro = hasFlag(111, 0);
        showRules = hasFlag(112, 0);
        showLeaderboard = hasFlag(113, 0);
        showSettings = hasFlag(114, 0);
        showExtras = hasFlag(115, 0);
        extraFlagText = getConfigField(200, 1);
        hasPrize = hasFlag(131, 0);
        prizeTypeOne = (getIntValue(131, 1) == 1) ? true : false;
        prizeTypeTwo = (getIntValue(131, 1) == 2) ? true : false;
        prizeTypeThree = (getIntValue(131, 1) == 3) ? true : false;
        useNetwork = hasFlag(208, 0);
        hasFlag(210, 0);
        showQuit = hasFlag(221, 0);

        if (extraFlagText != null)
        {
            stopSoundOnPause = (extraFlagText.indexOf("STOP_SOUND_IN_PAUSEAPP") != -1);
        }

        if (customSoftKeys)
        {
            // only take indices that exist in the soft-key table
            if (leftSoftKeyIndex >= 0 && leftSoftKeyIndex < GameBase.softKeyCodes.length)
            {
                GameBase.leftSoftKey = GameBase.softKeyCodes[leftSoftKeyIndex];
            }
            if (rightSoftKeyIndex >= 0 && rightSoftKeyIndex < GameBase.softKeyCodes.length)
            {
                GameBase.rightSoftKey = GameBase.softKeyCodes[rightSoftKeyIndex];
            }
        }

        hasFlag(232, 0);
        showAds = hasFlag(234, 0);
        hasFlag(229, 0);
        getIntValue(229, 1);
        getIntValue(229, 2);
        legacyMode = hasFlag(206, 0);
        demoMode = legacyMode;
        hasFlag(231, 0);
        hasFlag(235, 0);
        showBonusScreen = hasFlag(236, 0);

    }

    /**
     * Reads the resource byte by byte and casts each byte straight to a char, so the file is read
     * as single-byte text. Returns false, which makes the constructor shut the MIDlet down, when
     * the resource is missing or when a line id or a field read through getIntValue is not a
     * number.
     */
    static boolean readConfigFile()
    {
        String path = "/boxal.inf";
        try
        {
            // String.class is used only to reach getResourceAsStream; the leading slash makes the
            // path absolute within the application's jar.
            Class type = path.getClass();
            InputStream instream = type.getResourceAsStream(path);
            if (instream != null)
            {
                try
                {
                    char ch;
                    int c;
                    StringBuffer oneLine = new StringBuffer();

                    // each line is stored under the config id in front of its first comma
                    configTable = new Hashtable();

                    // The second condition keeps the loop going once more after end of stream, so
                    // a last line without a trailing newline is still stored; after that line is
                    // cleared, the next read returns -1 and the loop ends.
                    while ((c = instream.read()) != -1 || oneLine.length() > 0)
                    {
                        ch = (char)c;
                        if (ch == '\n' || c == -1)
                        {
                            String lineStr = oneLine.toString();
                            // A line with no comma is taken whole as its id, and trim drops spaces
                            // and a trailing carriage return. Empty lines and lines that start
                            // with a comma are skipped, and a repeated id replaces the earlier
                            // line.
                            int idEnd = lineStr.indexOf(',');
                            if (idEnd == -1)
                            {
                                idEnd = lineStr.length();
                            }
                            String configId = lineStr.substring(0, idEnd).trim();
                            if (idEnd > 0)
                            {
                                configTable.put(new Integer(Integer.parseInt(configId)), lineStr);
                            }
                            oneLine.delete(0, oneLine.length());
                        }
                        else
                        {
                            oneLine.append(ch);
                        }
                    }

                    instream.close();
                    loadConfigFlags();
                    configTable = null;
                    return true;
                }
                catch (Exception ex)
                {
                    instream.close();
                    System.out.println(ex.toString());
                    return false;
                }
            }
            else
            {
                System.out.println("no stream");
                return false;
            }
        }
        catch (Exception ex)
        {
            System.out.println(ex.toString());
            return false;
        }
    }

    static boolean loadConfig()
    {
        return readConfigFile();
    }

    public BoxALMidlet()
    {
        // instance is set first because AppInfo.readProperty reads application attributes through
        // it.
        instance = this;
        stopped = false;
        // A missing or unreadable config file ends the MIDlet here, before AppState is prepared.
        if (!loadConfig())
        {
            System.out.println("Exit after readConfigData()");
            destroyApp(true);
            notifyDestroyed();
            return;
        }
        AppState.prepare();
        // The view is created now only if AppState asks for it and the config does not give flag
        // 23 with second field 1; a line "23,1", for example, skips it.
        if ((!hasTimer || timerSeconds != 1) && AppState.createViewOnStart)
        {
            System.out.println("makeBoxALApplication in BoxALMidlet()");
            createView();
        }
        AppState.start();
        // The platform string is read last, after AppState.start, and detectPlatform then passes
        // the engine status on.
        platform = getSystemProperty("microedition.platform");
        detectPlatform();
    }

    static void createView()
    {
        canvas = new MainGameCanvas();
        AppState.canvas = canvas;
    }

    public final void startApp() throws MIDletStateChangeException
    {
        // Nothing resumes unless flag 13 was set, the MIDlet is not stopped, an engine exists and
        // flag 11 is absent; the engine is then resumed with true.
        if (!resumeEnabled)
            return;
        if (stopped || AppState.engine == null)
        {
            return;
        }
        if (!ignorePauseResume)
        {
            AppState.engine.resume(true);
        }
    }

    public final void pauseApp() 
    {
        // The engine is paused only under the same conditions as in startApp, plus flag 12 being
        // absent. Playback is halted whenever the flag 200 text asked for it, even after
        // destroyApp.
        if (resumeEnabled && !noPauseOnExit && !stopped && AppState.engine != null && !ignorePauseResume)
        {
            AppState.engine.pause();
        }
        if (stopSoundOnPause)
        {
            GameBase.haltAllPlayback();
        }
    }

    public final void destroyApp(boolean unconditional)
    {
        // Setting stopped first makes later startApp and pauseApp calls leave the engine alone.
        // With flag 103 in mode 2, the exit URL is passed to platformRequest, and any exception it
        // throws is ignored.
        stopped = true;
        if (platformRequestEnabled && platformRequestMode == 2)
        {
            if (AppState.exitUrl != null)
            {
                try
                {
                    instance.platformRequest(AppState.exitUrl);
                }
                catch (Exception ex)
                {
                }
            }
        }
    }

}
