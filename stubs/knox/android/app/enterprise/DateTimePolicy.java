// Stand-in for the Samsung Knox framework: automatic time and manual date/time change.
package android.app.enterprise;

public class DateTimePolicy {
    private boolean automaticTime = true;
    private boolean dateTimeChangeEnabled = true;

    public boolean setAutomaticTime(boolean enable) {
        // Only stored; Knox also switches the device's automatic time setting.
        automaticTime = enable;
        return true;
    }

    public boolean getAutomaticTime() {
        return automaticTime;
    }

    public boolean setDateTimeChangeEnabled(boolean enable) {
        dateTimeChangeEnabled = enable;
        return true;
    }

    public boolean isDateTimeChangeEnabled() {
        return dateTimeChangeEnabled;
    }
}
