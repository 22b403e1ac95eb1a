package net.brirodor.install.shortcut;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.brirodor.util.Assignable;
import net.brirodor.util.Duplicatable;

/**
 * Shortcut file representation.
 */
public interface Shortcut extends Assignable<Shortcut>, Duplicatable<Shortcut> {
   //--------------------------------------------------------------------------
   /**
    * Check if contained data is valid.
    * @return {@code true} if data is valid, else {@code false}.
    */
   public boolean isValid ();

   //--------------------------------------------------------------------------
   /**
    * Get shortcut target.
    * @return the target.
    */
   public String getTarget ();

   //--------------------------------------------------------------------------
   /**
    * Set shortcut target. Also configures shortcut for target.
    * @param target the target to set.
    */
   public void setTarget (final String target);

   //--------------------------------------------------------------------------
   /**
    * Set shortcut target. Also configures shortcut for target.
    * @param target the target to set.
    * @param workingDirectory default working directory used to resolve relative pathnames.
    */
   public void setTarget (final String target, final String workingDirectory);

   //--------------------------------------------------------------------------
   /**
    * Get shortcut target working directory.
    * @return the target working directory.
    */
   public String getWorkingDirectory ();

   //--------------------------------------------------------------------------
   /**
    * Set shortcut target working directory.
    * @param workingDirectory the target working directory to set (may be {@code null} for none).
    */
   public void setWorkingDirectory (final String workingDirectory);

   //--------------------------------------------------------------------------
   /**
    * Get shortcut target command-line.
    * @return the target command-line.
    */
   public String getCommandLine ();

   //--------------------------------------------------------------------------
   /**
    * Set shortcut target command-line.
    * @param commandLine the target command-line to set (may be {@code null} for none).
    */
   public void setCommandLine (final String commandLine);

   //--------------------------------------------------------------------------
   /**
    * Get shortcut icon file name.
    * @return the icon file name (may be {@code null} to use target).
    */
   public String getIconFileName ();

   //--------------------------------------------------------------------------
   /**
    * Set shortcut icon file name.
    * @param fileName the icon file name to set (may be {@code null} to use target).
    */
   public void setIconFileName (final String fileName);

   //--------------------------------------------------------------------------
   /**
    * Get shortcut icon index.
    * @return the icon index.
    */
   public int getIconIndex ();

   //--------------------------------------------------------------------------
   /**
    * Set shortcut icon index.
    * @param index the icon index to set.
    */
   public void setIconIndex (final int index);

   //--------------------------------------------------------------------------
   /**
    * Get shortcut description.
    * @return the description (may be {@code null} for none).
    */
   public String getDescription ();

   //--------------------------------------------------------------------------
   /**
    * Set shortcut description.
    * @param description the description to set (may be {@code null} for none).
    */
   public void setDescription (final String description);

   //--------------------------------------------------------------------------
   /**
    * Read from stream and set content.
    * @param stream the stream to read from.
    * @exception java.io.IOException if data cannot be read.
    */
   public void readFrom (final InputStream stream) throws IOException;

   //--------------------------------------------------------------------------
   /**
    * Write to stream.
    * @param stream the stream to write to.
    * @exception java.io.IOException if data cannot be written.
    */
   public void writeTo (final OutputStream stream) throws IOException;
}
