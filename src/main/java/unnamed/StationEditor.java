package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Экран редактирования радиостанции.
 */

public final class StationEditor extends Form implements CommandListener, ItemCommandListener {

  private RadioController owner;

  // состояние: 0 - станция нулевая, 1 - новая, 2 - выбрана из списка
  private int state;

  private Command okCommand;
  private Command backCommand;
  private Command helpCommand;

  private Command goCommand;

  // поля ввода
  private TextField titleField;
  private TextField urlField;

  // список радиостанций
  private StringItem listItem;
  /**
   * -1 while the list link is not on the form; otherwise it holds the index returned by append.
   */
  private int listIndex;


  /**
   * Конструктор класса.
   * @param owner контроллер
   */
  public StationEditor( RadioController owner ){
    super( "" );
    this.owner = owner;
    // In state 0 all screen commands are ignored until showStation sets 1 or 2.
    state = 0;
    listIndex = -1;
    initCommands();
    initFields();
  }


  /**
   * Показывает станцию для редактирования или пустую форму для добавления.
   */
  public final void showStation( Station station ){

    if( station == null ){      // добавление
      state = 1;
      setTitle( "Станция" );
      titleField.setString( "" );
      urlField.setString( "" );
      showListItem();

    } else {                    // редактирование
      state = 2;
      setTitle( "Станция" );
      titleField.setString( station.title );
      urlField.setString( station.url );
      hideListItem();
    }

  }


  /**
   * Добавляет на форму ссылку на список радиостанций.
   */
  private void showListItem(){
    // The guard keeps the link from being appended twice.
    if( listIndex == -1 ) listIndex = append( getListItem() );
  }


  /**
   * Убирает с формы ссылку на список радиостанций.
   */
  private void hideListItem(){
    if( listIndex != -1 ){
      // Deletes by the stored index, which stays right only while no item is inserted before the
      // link.
      this.delete( listIndex );
      listIndex = -1;
    }
  }


  /**
   * Обработчик команды элемента списка.
   */
  public final void commandAction( final Command command, final Item item ){
    // Identity check against the single lazily created link; the call creates it if it is absent.
    if( item == getListItem() && command == goCommand )
      owner.loadRepository();
  }


  /**
   * Создаёт при необходимости элемент-ссылку на список радиостанций.
   */
  private StringItem getListItem(){
    if( listItem == null ){
      // Created once and reused, so the identity check in commandAction and the stored index refer
      // to the same item.
      listItem = new StringItem( "",
        "Список радиостанций", Item.HYPERLINK );
      listItem.setDefaultCommand( goCommand );
      listItem.setItemCommandListener( this );
    }
    return ( listItem );
  }


  /**
   * Обработчик событий на экране.
   * @param command действие
   * @param displayable окно
   */
  public final void commandAction( final Command command,
    final Displayable displayable ){

    // Editing replaces the current station and adding appends a new one; the help topics differ, 2
    // for editing and 3 for adding.
    if( state == 2 ){     // выбрана из списка
      handleEditCommand( command );

    } else if( state == 1 ){   // новая

      handleAddCommand( command );

    } else return;    // state == 0
  }


  /**
   * Команды при редактировании станции.
   */
  private void handleEditCommand( final Command command ){
    // Only emptiness is checked here; the URL format is not validated. The URL is checked before
    // the title, so only the first missing field is reported.
    if( command == okCommand ){
      // проверка URL
      if( urlField.getString().length() == 0 ){
        owner.showWarning( "Заполните, пожалуйста, поле ссылки (URL).",
          this );
        return;
      // проверка заголовка
      } else if( titleField.getString().length() == 0 ){
        owner.showWarning( "Заполните, пожалуйста, поле заголовка.",
          this );
        return;
      }

      // сохраняем изменения в списке станций
      owner.setCurrentStation( new Station( urlField.getString(), titleField.getString() ) );

      // Leaves the form only after a save succeeds; on a warning the form stays open.
      owner.backToMenu();
      return;

    } else if( command == backCommand ){
      owner.backToMenu();
      return;
    } else if( command == helpCommand ){
      owner.showHelp( 2 );
    } else return;
  }


  /**
   * Команды при добавлении станции.
   */
  private void handleAddCommand( final Command command ){
    if( command == okCommand ){
      // проверка URL
      if( urlField.getString().length() == 0 ){
        owner.showWarning( "Заполните, пожалуйста, поле ссылки (URL).",
          this );
        return;
      // проверка заголовка
      } else if( titleField.getString().length() == 0 ){
        owner.showWarning( "Заполните, пожалуйста, поле заголовка.",
          this );
        return;
      }

      // Duplicates are not checked here; the same station can be added twice.
      owner.addStation( new Station( urlField.getString(), titleField.getString() ) );

      owner.backToMenu();
      return;

    } else if( command == backCommand ){
      owner.backToMenu();
      return;
    } else if( command == helpCommand ){
      owner.showHelp( 3 );
    } else return;

  }


  /**
   * Создаёт поля для ввода информации о станции.
   */
  private void initFields(){
    // название станции
    titleField = new TextField( "Заголовок", "", 120, TextField.ANY );
    // Title and URL are each limited to 120 characters by the field size.
    append( titleField );

    // ссылка
    urlField = new TextField( "Ссылка", "", 120, TextField.URL );
    append( urlField );
  }


  /**
   * Создаёт команды.
   */
  private void initCommands(){
    // Not added to the form; it works only as the default command of the list link.
    goCommand = new Command(
      "Перейти", Command.ITEM, 1 );

    okCommand = new Command( "ОК", Command.OK, 1 );
    addCommand( okCommand );
    backCommand = new Command( "Назад", Command.CANCEL, 2 );
    addCommand( backCommand );
    helpCommand = new Command( "Помощь", Command.SCREEN, 2 );
    addCommand( helpCommand );

    setCommandListener( this );
  }
}
