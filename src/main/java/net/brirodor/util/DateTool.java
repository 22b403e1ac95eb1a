package net.brirodor.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date utilities.
 */
public final class DateTool {

   //--------------------------------------------------------------------------
   /**
    * Format date.
    * @param pattern the {@link java.text.SimpleDateFormat} pattern.
    * @param date the date to format.
    * @return the formatted date.
    */
   public static String format (final String pattern, final Date date) {
      return new SimpleDateFormat(pattern).format(date);
   }

   //--------------------------------------------------------------------------
   // Privates
   //--------------------------------------------------------------------------

   /**
    * Class "cannot" be instantiated.
    */
   private DateTool () {
      super();
   }
}
