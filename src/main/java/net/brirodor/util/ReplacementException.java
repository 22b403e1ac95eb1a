package net.brirodor.util;

/**
 * Signals that variable references cannot be replaced.
 */
public final class ReplacementException extends Exception {

   /**
    * Serialization version.
    */
   private static final long serialVersionUID = 1L;

   //--------------------------------------------------------------------------
   /**
    * Constructor.
    * @param message the description of the problem.
    */
   public ReplacementException (final String message) {
      super(message);
   }
}
