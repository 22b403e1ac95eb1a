package net.brirodor.util;

/**
 * Object that can create an equal, independent copy of itself.
 * @param <T> the type of the copy.
 */
public interface Duplicatable<T> {
   //--------------------------------------------------------------------------
   /**
    * Create an equal, independent copy.
    * @return the copy, not {@code null}.
    */
   public T duplicate ();
}
