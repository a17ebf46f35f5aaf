/*
 * Holds the C2D_MESSAGE permission name as a string constant.
 */
package jp.co.cyberagent.miami;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "jp.co.cyberagent.miami.permission.C2D_MESSAGE";
    }
}
