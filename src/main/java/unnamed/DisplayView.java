package unnamed;

public interface DisplayView {

  public boolean isBusy();


  public void setActive( boolean active );


  boolean isTicking();


  void advance();


  void setText( String text );

}
