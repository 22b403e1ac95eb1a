package net.brirodor.util;

import java.util.logging.Level;

/**
 * Logger handing on to {@code java.util.logging}; debug messages are logged at level FINE.
 */
public final class Logger {

   /**
    * The logger handed on to.
    */
   private final java.util.logging.Logger target;

   //--------------------------------------------------------------------------
   /**
    * Get logger for a class.
    * @param type the class to log for, must not be {@code null}.
    * @return the logger.
    */
   public static Logger getLogger (final Class<?> type) {
      return new Logger(java.util.logging.Logger.getLogger(type.getName()));
   }

   //--------------------------------------------------------------------------
   /**
    * Check if debug messages are logged.
    * @return {@code true} if debug messages are logged, else {@code false}.
    */
   public boolean isDebugEnabled () {
      return this.target.isLoggable(Level.FINE);
   }

   //--------------------------------------------------------------------------
   /**
    * Log debug message.
    * @param message the message to log.
    */
   public void debug (final String message) {
      this.target.fine(message);
   }

   //--------------------------------------------------------------------------
   /**
    * Log warning.
    * @param message the message to log.
    */
   public void warn (final String message) {
      this.target.warning(message);
   }

   //--------------------------------------------------------------------------
   /**
    * Log warning with its cause.
    * @param message the message to log.
    * @param cause the cause of the warning.
    */
   public void warn (final String message, final Throwable cause) {
      this.target.log(Level.WARNING, message, cause);
   }

   //--------------------------------------------------------------------------
   // Privates
   //--------------------------------------------------------------------------

   /**
    * Constructor.
    * @param target the logger to hand on to.
    */
   private Logger (final java.util.logging.Logger target) {
      super();
      this.target = target;
   }
}
