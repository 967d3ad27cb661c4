/*
 * Holds the package's custom C2D_MESSAGE permission name as a string constant for use in code.
 */
package ch.melrenia.liveevent.hallenstadion;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="ch.melrenia.liveevent.hallenstadion.permission.C2D_MESSAGE";
    }
}
