/*
 * Defines the role name strings used as authorities, with all listing the four roles in a fixed
 * order.
 */
package de.sollezo.dcemodel;

public class Authorities {

    public static final String ROLE_USER = "ROLE_USER";
    public static final String ROLE_CONTROLLER = "ROLE_CONTROLLER";
    public static final String ROLE_INSTANCEMANAGER = "ROLE_INSTANCEMANAGER";
    public static final String ROLE_ADMIN = "ROLE_ADMIN";

    public static final String[] all = { ROLE_USER, ROLE_CONTROLLER, ROLE_INSTANCEMANAGER, ROLE_ADMIN };
    
    
}
