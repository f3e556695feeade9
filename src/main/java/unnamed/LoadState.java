package unnamed;

/**
 * Обёртка для флага состояния загрузки.
 */

public final class LoadState {

  /**
   * The lock makes a cancel set by one thread visible to the threads polling isCancelled.
   */
  private Object lock;
  private boolean cancelled;


  /**
   * Конструктор класса.
   * @param cancelled состояние по умолчанию
   */
  public LoadState( boolean cancelled ){
    lock = new Object();
    this.cancelled = cancelled;
  }


  /**
   * Отмена загрузки.
   */
  public final void cancel(){
    // The flag is never cleared, so a new run needs a new LoadState.
    synchronized( lock ){ cancelled = true; }
  }


  /**
   * Проверка состояния загрузки.
   */
  public final boolean isCancelled(){
    synchronized( lock ){ return cancelled; }
  }

}
