import javax.microedition.lcdui.Display;

// The engine: shows the canvas and runs the game loop (update, then paint, every frameInterval ms).
public final class AppState implements Runnable
{
    static GameBase canvas;
    static AppState engine;
    static int engineStatus;
    static boolean createViewOnStart = true;
    static int frameInterval = 50;
    static String exitUrl;
    static volatile boolean running;

    private int status;         // 0 not started, 1 running, 2 paused

    static void prepare()
    {
        engine = new AppState();
    }

    static void start()
    {
        if (canvas == null)
        {
            BoxALMidlet.createView();
        }
        Display.getDisplay(BoxALMidlet.instance).setCurrent(canvas);
        running = true;
        engine.status = 1;
        new Thread(engine).start();
    }

    // MIDP 2.0 phones need no platform-specific settings
    static void updatePlatform()
    {
    }

    int getStatus()
    {
        return status;
    }

    // the phone paused the MIDlet: the game shows its pause screen
    void pause()
    {
        status = 2;
        synchronized (GameBase.lock)
        {
            canvas.onPause();
        }
    }

    // the phone resumed the MIDlet after pause(); show: bring the canvas back to the screen.
    // The game stays on its pause screen until a key is pressed.
    void resume(boolean show)
    {
        if (status != 2)
        {
            return;
        }
        status = 1;
        Display display = Display.getDisplay(BoxALMidlet.instance);
        if (show && display.getCurrent() != canvas)
        {
            display.setCurrent(canvas);
        }
        synchronized (GameBase.lock)
        {
            canvas.onResume();
        }
    }

    public void run()
    {
        while (running)
        {
            long frameStart = GameBase.currentTime();
            // MainGameCanvas lays itself out on its first paint: update only after it
            if (GameBase.canvasWidth != 0)
            {
                synchronized (GameBase.lock)
                {
                    canvas.update();
                }
            }
            if (running)
            {
                canvas.repaint();
                canvas.serviceRepaints();
            }
            long wait = frameStart + frameInterval - GameBase.currentTime();
            try
            {
                Thread.sleep(wait > 1 ? wait : 1);
            }
            catch (InterruptedException e)
            {
                return;
            }
        }
    }
}
