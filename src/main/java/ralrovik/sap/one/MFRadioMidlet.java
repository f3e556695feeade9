/*
 * Entry point of the MIDlet. The first startApp builds the radio controller with a StationStore
 * and loads the stations, and each later startApp only shows the main menu again. destroyApp saves
 * through the controller, and exit and exitMIDlet both save before notifying destruction,
 * differing only in the unconditional flag.
 */
package ralrovik.sap.one;

import javax.microedition.midlet.MIDlet;

import unnamed.RadioController;
import unnamed.StationStore;

public class MFRadioMidlet extends MIDlet {
    private RadioController controller;

    private void initialize() {
        controller = new RadioController(this, new StationStore(this));
        controller.loadStations();
    }

    public void exitMIDlet() {
        destroyApp(true);
        notifyDestroyed();
    }

    public void exit() {
        destroyApp(false);
        notifyDestroyed();
    }

    public void startApp() {
        if (controller == null) {
            initialize();
        } else {
            controller.showMainMenu();
        }
    }

    public void pauseApp() {

    }

    public void destroyApp(boolean unconditional) {
        try {
            controller.save();
        } catch (InterruptedException error) {
            error.printStackTrace();
        }
    }

}
