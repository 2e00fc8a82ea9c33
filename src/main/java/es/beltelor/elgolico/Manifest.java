/*
 * Holds the custom C2D_MESSAGE permission name as a string constant.
 */
package es.beltelor.elgolico;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="es.beltelor.elgolico.permission.C2D_MESSAGE";
    }
}
