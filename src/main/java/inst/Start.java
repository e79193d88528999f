/*
 * Entry point that passes the command-line arguments unchanged to the installer's main method.
 */
package inst;

import inst.refactedclasses.Installer;

public class Start {
    public static void main(String[] args) {
        Installer.main(args);
    }
}
