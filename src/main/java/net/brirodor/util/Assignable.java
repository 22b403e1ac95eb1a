package net.brirodor.util;

/**
 * Object whose content can be set from another object of the same class.
 * @param <T> the type of object to assign from.
 */
public interface Assignable<T> {
   //--------------------------------------------------------------------------
   /**
    * Set content from other object.
    * @param other the object to copy the content from, must not be {@code null}.
    * @exception java.lang.ClassCastException if the classes of both objects differ.
    */
   public void assign (final T other);
}
