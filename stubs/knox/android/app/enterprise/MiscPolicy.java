// Stand-in for the Samsung Knox framework: the camera switch.
package android.app.enterprise;

public class MiscPolicy {
    private boolean cameraEnabled = true;

    public boolean setCameraState(boolean enable) {
        cameraEnabled = enable;
        return true;
    }

    /**
     * showMessage is ignored in this stub; Knox can show the user a message when the camera is
     * disabled.
     */
    public boolean isCameraEnabled(boolean showMessage) {
        return cameraEnabled;
    }
}
