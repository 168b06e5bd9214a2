// Stand-in for the Samsung Knox framework: one black or white list as ApplicationPolicy reports it.
package android.app.enterprise;

import java.util.List;

public class AppControlInfo {
    public List<String> entries;
}
