/*
 * Orders installer file entries by path, ignoring letter case.
 */
package inst.refactedclasses;

import java.util.Comparator;

class PathComparator implements Comparator<Installer.FileEntry> {
    @Override
    public int compare(
            Installer.FileEntry entry1,
            Installer.FileEntry entry2) {
        // Paths differing only in case compare equal, so "Lib/A" and "lib/a" give zero.
        return entry1.path.compareToIgnoreCase(entry2.path);
    }
}
