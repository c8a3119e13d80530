import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game canvas on the first start and ends when the game asks.
 */
public final class NET_Lizard extends MIDlet {
    static NET_Lizard midlet;

    public NET_Lizard() {
        midlet = this;
    }

    protected final void startApp() {
        // startApp runs again after each pause; the check keeps a single canvas.
        if (RacingCanvas.instance == null) {
            new RacingCanvas().start();
        }
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
    }

    static void exit() {
        // notifyDestroyed does not make the platform call destroyApp, so it is called first.
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }
}
