/*
 * Contract for a display that reports cancellation, toggles activity, advances and shows text.
 */
package unnamed;

public interface DisplayView {

  public boolean isCancelled();


  public void setActive( boolean active );


  boolean isActive();


  void advance();


  void setText( String text );

}
