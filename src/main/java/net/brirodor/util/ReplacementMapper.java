package net.brirodor.util;

/**
 * Replaces variable references such as {@code %NAME%} in text by the values of the variables.
 */
public final class ReplacementMapper {

   /**
    * Text that starts a variable reference.
    */
   private String prefix;

   /**
    * Text that ends a variable reference.
    */
   private String suffix;

   /**
    * Look variables up in the environment.
    */
   private boolean backWithEnvironmentVariables;

   /**
    * Replace unknown variables with empty text instead of failing.
    */
   private boolean replaceMissingVariablesWithEmpty;

   //--------------------------------------------------------------------------
   /**
    * Set the texts that surround a variable name in a reference.
    * @param prefix the text that starts a reference, must not be {@code null} or empty.
    * @param suffix the text that ends a reference, must not be {@code null} or empty.
    */
   public void setVariableReferenceStrings (final String prefix, final String suffix) {
      this.prefix = prefix;
      this.suffix = suffix;
   }

   //--------------------------------------------------------------------------
   /**
    * Set whether variables are looked up in the environment.
    * @param back {@code true} to look variables up in the environment.
    */
   public void setBackWithEnvironmentVariables (final boolean back) {
      this.backWithEnvironmentVariables = back;
   }

   //--------------------------------------------------------------------------
   /**
    * Set whether unknown variables are replaced with empty text.
    * @param replace {@code true} to replace unknown variables with empty text, {@code false} to fail.
    */
   public void setReplaceMissingVariablesWithEmpty (final boolean replace) {
      this.replaceMissingVariablesWithEmpty = replace;
   }

   //--------------------------------------------------------------------------
   /**
    * Replace every variable reference in text by the value of the variable; the reference strings
    * must have been set.
    * @param text the text to fill in, must not be {@code null}.
    * @return the filled in text.
    * @exception net.brirodor.util.ReplacementException if a reference has no end, or
    *            a variable is unknown and unknown variables are not replaced.
    */
   public String fill (final String text) throws ReplacementException {
      final StringBuilder result = new StringBuilder();
      int index = 0;
      int start = text.indexOf(this.prefix);
      while (start >= 0) {
         final int nameStart = start + this.prefix.length();
         final int end = text.indexOf(this.suffix, nameStart);
         if (end < 0) {
            throw new ReplacementException("missing '" + this.suffix + "' after variable reference at "
               + start + " in '" + text + "'");
         }
         final String name = text.substring(nameStart, end);
         String value = (this.backWithEnvironmentVariables ? System.getenv(name) : null);
         if (value == null) {
            if (!this.replaceMissingVariablesWithEmpty) {
               throw new ReplacementException("unknown variable '" + name + "' in '" + text + "'");
            }
            value = "";
         }
         result.append(text, index, start).append(value);
         index = end + this.suffix.length();
         start = text.indexOf(this.prefix, index);
      }
      return result.append(text.substring(index)).toString();
   }
}
