/*
 * The app's native root check (librootCheck.so), loaded through JNA by RootChecker.
 *
 * check_not_rooted() looks for the su binaries in the places that SystemEventReceiver's
 * BINARY_PATHS and SU_BINARY_NAMES name. It returns 0 when none is found, 1-255 (caution)
 * when only su's helpers (supolicy, libsupol, daemonsu) are found, and 256 and up (rooted)
 * when an su binary is found: 256 plus the number of such files.
 */
#include <stdio.h>
#include <unistd.h>

static const char *binary_paths[] = {"/system/bin/", "/system/sbin/", "/system/xbin/",
        "/vendor/bin/", "assets/armeabi/", "assets/"};
static const char *su_binary_names[] = {"su", "supolicy", "libsupol", "daemonsu"};

#define COUNT(a) (sizeof(a) / sizeof((a)[0]))

int check_not_rooted(void) {
    int su_found = 0;
    int helpers_found = 0;
    char path[256];
    for (unsigned i = 0; i < COUNT(binary_paths); i++) {
        for (unsigned j = 0; j < COUNT(su_binary_names); j++) {
            snprintf(path, sizeof(path), "%s%s", binary_paths[i], su_binary_names[j]);
            if (access(path, F_OK) == 0) {
                if (j == 0)
                    su_found++;
                else
                    helpers_found++;
            }
        }
    }
    if (su_found > 0)
        return 256 + su_found;
    return helpers_found;
}
