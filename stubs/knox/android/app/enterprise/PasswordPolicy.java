// Stand-in for the Samsung Knox framework: the failed-password wipe limit.
package android.app.enterprise;

public class PasswordPolicy {
    private int maximumFailedPasswords;

    public boolean setMaximumFailedPasswordsForDeviceDisable(int count) {
        maximumFailedPasswords = count;
        return true;
    }

    public int getMaximumFailedPasswordsForDeviceDisable() {
        return maximumFailedPasswords;
    }

    /**
     * The argument is ignored and nothing is stored here, unlike Knox, which records whether the
     * failed-password wipe spares external storage.
     */
    public boolean excludeExternalStorageForFailedPasswordsWipe(boolean exclude) {
        return true;
    }
}
