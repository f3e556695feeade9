package unnamed;

public interface DisplayView {

  public boolean isBusy();


  public void setBusy( boolean busy );


  boolean hasError();


  void finish();


  void showStatus( String msg );

}
