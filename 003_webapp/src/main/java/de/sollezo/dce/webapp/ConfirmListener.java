/*
 * Callback interface receiving the yes or no outcome of a confirmation.
 */
package de.sollezo.dce.webapp;

import java.io.Serializable;

public interface ConfirmListener extends Serializable{
   void confirmTrue();
   void confirmFalse();
}
