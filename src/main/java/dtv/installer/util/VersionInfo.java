/*
 * Holds a major.minor.build version and an optional base path, which stays null until setBasePath.
 */
package dtv.installer.util;

public class VersionInfo {

    int _major;
    int _minor;
    int _build;

    String _basePath = null;

    public VersionInfo(final int major, final int minor, final int build) {
        _major = major;
        _minor = minor;
        _build = build;
    }

    public String getBasePath() {
        return _basePath;
    }

    public int getBuild() {
        return _build;
    }

    /**
     * Example: 2.3.45 gives 20000 + 3000 + 45 = 23045. This number follows version order only
     * while minor stays below 10 and build below 1000.
     */
    public int getComparableNumeric() {
        return (getMajor() * 10000) + (getMinor() * 1000) + getBuild();
    }

    public int getMajor() {
        return _major;
    }

    public int getMinor() {
        return _minor;
    }

    public void setBasePath(final String path) {
        _basePath = path;
    }

}
