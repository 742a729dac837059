package app.chat;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * Entry point screen to the chat, with screens to collect account information.
 * 
 */
class LoginScreen extends List implements CommandListener, Runnable {
    /** String used to initialize {@link #serverField} on first use. */
    private final static String DEFAULT_SERVER = "chat.example";

    /** Available protocol port numbers available in {@link #typeChoice}. */
    private int[] ports = new int[] {80, 8182, 8183};

    /** Client using the screen. */
    private ChatClient midlet;

    /** Name of the record store with the account data. */
    private final static String RECORD_STORE_NAME = "ix_login";

    /** Command to close the client. */
    private Command exitCommand = new Command("Exit", Command.EXIT, 1);

    /** Tab to enter account and server data. */
    private Form accountForm;
    /** Field with the string representation of registered <i>account id</i>. */
    private TextField userIdField;
    /** Field with the string representation of registered <i>password</i>. */
    private TextField passwordField;
    /** Choices of protocol type for communication. Based on {@link #ports}. */
    private ChoiceGroup typeChoice;
    /** Name of the server. */
    private TextField serverField;
    /** Command to save account data. */
    private Command saveCommand = new Command("Save", Command.SCREEN, 1);

    /** Tab displayed after a successful login. */
    private Form statusForm;
    /** Text to present login status. */
    private StringItem statusText;

    /** List of options. */
    private List optionsList;

    /** Tab to setup communication through other providers. */
    private Form emailForm;
    /** Text explaining where communication is forwarded. */
    private StringItem emailHint;
    /** Email/SMS/MSN/ICQ address to use as filled in the protocol types. */
    private TextField addressField;
    /** Password for the forwarding account. */
    private TextField secretField;
    /** Index on {@link #emailForm} of {@link #secretField}. */
    private int secretIndex = -1;

    /** Worker thread to process account data. */
    private Thread worker;

    /** Latest information about available allowance for the user to spend on sending messages. */
    private int credits;
    /** Latest information about days the user has available unlimited messaging without spending. */
    private int daysUnlimited;
    /** Latest information about the days left without subscription payment. */
    private int daysLeft;
    /** Stored listing of addresses and passwords for forwarding to email, sms, msn, and icq. */
    private String[] settings;

    /**
     * Initializes UI of the chat including the option to enroll.
     *
     * @param midlet Handler for commands from the UI.
     */
    LoginScreen(ChatClient midlet) {
        // Main list: item 0 logs in (or opens account setup when no user ID is set), and item 1
        // opens setup.
        super(midlet.getTitle(), List.IMPLICIT);
        this.midlet = midlet;

        accountForm = new Form("Account setup");
        userIdField = new TextField("User ID", "", 8, TextField.ANY);
        accountForm.append(userIdField);
        passwordField = new TextField("Password", "", 8, TextField.ANY);
        accountForm.append(passwordField);
        typeChoice = new ChoiceGroup("Type", Choice.EXCLUSIVE);
        // The choice order must follow ports: index 0 (http) uses 80 and index 1 (tcp/ip) uses
        // 8182.
        typeChoice.append("http", null);
        typeChoice.append("tcp/ip", null);
        accountForm.append(typeChoice);
        serverField = new TextField("Server", DEFAULT_SERVER, 20, TextField.ANY);
        accountForm.append(serverField);
        accountForm.addCommand(saveCommand);
        accountForm.addCommand(this.midlet.cancelCommand);
        accountForm.setCommandListener(this);
        // Runs after the fields exist and before item 0's label is built from the loaded user ID.
        loadAccount();

        String name = getUserId();
        if (name == null || name.length() == 0) name = " Login...";
        else name = " Login as "+name;
        append(name, this.midlet.lobbyIconTab);
        append(" Setup", this.midlet.optionsIconNormal);
        addCommand(this.midlet.selectCommand);
        addCommand(exitCommand);
        setCommandListener(this);

        optionsList = new List("options", Choice.IMPLICIT);
        optionsList.append("Account", null);
        optionsList.append("Email forward", null);
        optionsList.addCommand(this.midlet.selectCommand);
        optionsList.addCommand(this.midlet.backCommand);
        optionsList.setCommandListener(this);

        statusForm = new Form("");
        statusText = new StringItem(null, "");
        statusForm.append(statusText);
        statusForm.addCommand(this.midlet.okCommand);
        statusForm.setCommandListener(this);

        emailForm = new Form("");
        emailHint = new StringItem(null, "");
        emailForm.append(emailHint);
        addressField = new TextField("", "", 40, TextField.ANY);
        emailForm.append(addressField);
        secretField = new TextField("passwd:", "", 20, TextField.ANY);
        // secretIndex records where secretField sits. showTypeFields removes it for email and SMS
        // and appends it again for MSN and ICQ.
        secretIndex = emailForm.append(secretField);
        emailForm.addCommand(saveCommand);
        emailForm.addCommand(this.midlet.backCommand);
        emailForm.setCommandListener(this);
    }   // end of constructor

    /**
     * Updates latest available account information for next display.
     *
     * @param credits Allowance for the user to spend on sending messages.
     * @param unlimited Days the user has available unlimited messaging without spending.
     * @param leftDays Days left without subscription payment.
     * @param settings Listing of addresses and passwords for forwarding to email, sms, msn, and icq.
     */
    void setAccountInfo(int credits, int unlimited, int leftDays, String[] settings) {
        this.credits = credits;
        this.daysUnlimited = unlimited;
        this.daysLeft = leftDays;
        this.settings = settings;
    }   // end of setAccountInfo

    /** Displays the list of options. */
    void showOptions() {
        midlet.display.setCurrent(optionsList);
    }   // end of showOptions

    /**
     * Displays the result of a (re)login.
     *
     * @param created Tells if it is the result of a successful account creation or only login.
     */
    void showResult(boolean created) {
        // Credits and the remaining days come from the last setAccountInfo call.
        statusForm.setTitle(getUserId());
        StringBuffer sb = new StringBuffer();

        if (created) {
            sb.append("Registered!\n");
        }   // end if (created)
        else {
            sb.append("Connected!\n");
        }   // end else (created)
        if (daysUnlimited > 0) {
            sb.append("You have unlimited usage for ");
            sb.append(daysUnlimited);
            sb.append(" day");
            // Plural only above one day. The credit text below uses != 1, so 0 credits reads "0
            // credits".
            if (daysUnlimited > 1) sb.append('s');
        }   // end if (unlimited > 0)
        else {
            sb.append("You have ");
            sb.append(credits);
            sb.append(" credit");
            if (credits != 1) sb.append('s');
            // The closing notice is shown only when there are no unlimited days and daysLeft is
            // positive.
            if (daysLeft > 0) {
                sb.append(". Without further payments your account will be closed in ");
                sb.append(daysLeft);
                sb.append(" day");
                if (daysLeft > 1) sb.append('s');
            }   // end if (daysLeft > 0)
        }   // end else (=> daysUnlimited > 0)
        statusText.setText(sb.toString());
        midlet.display.setCurrent(statusForm);
    }   // end of showResult

    /**
     * Called when an action should be performed.
     * Depending on the source of the UI event, the appropriate processing is executed.
     *
     * @param command  Command triggered by the action.
     * @param source  Screen that triggered the command.
     */
    public void commandAction(Command command, Displayable source) {
        if (source == this) {
            if (command == midlet.selectCommand || command == SELECT_COMMAND) {
                int index = getSelectedIndex();
                if (index == 0) {
                    String name = getUserId();
                    if (name == null || name.length() == 0) {
                        midlet.display.setCurrent(accountForm);
                    }   // end if (name == null || name.length() == 0)
                    else {
                        midlet.connect();
                    }   // end else (name != null && name.length() > 0)
                }   // end if (index == 0)
                else if (index == 1) {
                    midlet.display.setCurrent(accountForm);
                }   // end else if (index == 1)
            }   // end if (command == selectCommand || command == SELECT_COMMAND)
            else if (command == exitCommand) {
                midlet.quit();
            }   // end if (command == exitCommand)
        }   // end if (source == this)
        else if (source == accountForm) {
            // Only Save is validated. An empty user ID or password passes isValidName because the
            // loop never runs.
            if (command == saveCommand && (!isValidName(getUserId()) || !isValidName(getPassword()))) {
                Alert dialog = new Alert("Login", "Username and password must consist of latin letters and digits", null, AlertType.INFO);
                dialog.setTimeout(2000);
                midlet.showAlert(dialog, accountForm);
                return;
                }
            // Save and cancel both relabel item 0 and return to the list. Cancel does not revert
            // what was typed into the fields.
            String name = getUserId();
            if (name == null || name.length() == 0) name = " Login...";
            else name = " Login as "+name;
            set(0, name, midlet.lobbyIconTab);
            midlet.display.setCurrent(this);

            if (command == saveCommand) {
                // This only stores the account, on a worker thread; connecting happens later from
                // item 0.
                startSave();
            }   // end if (command == saveCommand)
        }   // end else if (source == accountForm)
        else if (source == optionsList) {
            if (command == midlet.backCommand) {
                midlet.showMainScreen();
            }   // end if (command == backCommand)
            else {
                int index = optionsList.getSelectedIndex();
                if (index == 0)
                    showResult(false);
                else {
                    // Options item 1 maps to forwarding type 0 (email) in showTypeFields.
                    showTypeFields(index-1);
                    midlet.display.setCurrent(emailForm);
                }
            }   // end else (command == backCommand)
        }   // end if (source == optionsList)
        else if (source == emailForm) {
            // The type is read back from optionsList, so its selection must not change while
            // emailForm is shown.
            int index = optionsList.getSelectedIndex()-1;
            if (command == saveCommand) {
                saveFields(index);
                midlet.showMainScreen();
            }   // end if (command == saveCommand)
            else if (command == midlet.backCommand) {
                showOptions();
            }   // end else if (command == backCommand)
        }   // end if (source == emailForm)
        else if (source == statusForm) {
            midlet.showMainScreen();
        }   // end else if (source == statusForm)
    }   // end of commandAction

    /**
     * Checks that just latin letters, digits, '_' and '-' are used for a username or password.
     *
     * @param  name  Username or password to check
     * @return true if the name contains only allowed characters, false otherwise
     */
    private boolean isValidName(String name){
        char c;
        for (int i = 0; i < name.length(); i++){
            c = name.charAt(i);
            if ((c >= 'a' && c <= 'z') ||
                (c >= 'A' && c <= 'Z') ||
                (c >= '0' && c <= '9') ||
                (c == '_') ||
                (c == '-')) continue;
            else return false;
            }
        return true;
        }

    /**
     * Updates {@link #emailForm} with the options of the selected forwarding type.
     *
     * @param index 0=email, 1=sms, 2=msn, 3=icq.
     */
    private void showTypeFields(int index) {
        // The field is appended first, so email and SMS always end up without it and MSN and ICQ
        // always with it.
        if (secretIndex < 0) secretIndex = emailForm.append(secretField);
        if (index == 0) {
            emailForm.setTitle("Email");
            emailHint.setText("When you are offline, all messages will be forwarded to this email address");
            addressField.setLabel("");
            if (secretIndex >= 0) {
                emailForm.delete(secretIndex);
                secretIndex = -1;
            }   // end if (secretIndex >= 0)
        }   // end if (index == 0)
        else if (index == 1) {
            emailForm.setTitle("SMS");
            emailHint.setText("When you are offline, messages from your friends will be forwarded via SMS to this phone number");
            addressField.setLabel("");
            if (secretIndex >= 0) {
                emailForm.delete(secretIndex);
                secretIndex = -1;
            }   // end if (secretIndex >= 0)
        }   // end if (index == 1)
        else if (index == 2) {
            emailForm.setTitle("MSN");
            emailHint.setText("Your MSN Messenger account");
            addressField.setLabel("email:");
        }   // end if (index == 2)
        else if (index == 3) {
            emailForm.setTitle("ICQ");
            emailHint.setText("Your ICQ account");
            addressField.setLabel("icq #:");
        }   // end if (index == 3)
        // settings holds one address/password pair per type: type 2 (MSN) uses slots 4 and 5.
        // setAccountInfo must have supplied at least index*2+2 entries.
        addressField.setString(settings[index*2+0]);
        secretField.setString(settings[index*2+1]);
    }   // end of showTypeFields

    /**
     * Saves values of the fields into arrays.
     *
     * @param index 0=email, 1=sms, 2=msn, 3=icq.
     */
    private void saveFields(int index) {
        settings[index*2+0] = addressField.getString();
        settings[index*2+1] = secretField.getString();
        // The server gets the type index with the new pair. The local copy in settings is updated
        // first.
        midlet.sendForwarding(index, settings[index*2+0], settings[index*2+1]);
    }   // end of saveFields

    /**
     * Record layout: 1 holds the type index byte, 3 the server, 4 the user ID and 5 the password.
     * Record 2 is never read. A missing store, or a record over 32 bytes, throws; the catch keeps
     * the defaults for every field not yet set.
     */
    private void loadAccount() {
        try {
            RecordStore store = RecordStore.openRecordStore(RECORD_STORE_NAME, false);
            byte[] buffer = new byte[32];
            store.getRecord(1, buffer, 0);
            typeChoice.setSelectedIndex(buffer[0], true);
            int len = store.getRecord(3, buffer, 0);
            serverField.setString(new String(buffer, 0, len));
            len = store.getRecord(4, buffer, 0);
            userIdField.setString(new String(buffer, 0, len));
            len = store.getRecord(5, buffer, 0);
            passwordField.setString(new String(buffer, 0, len));
            store.closeRecordStore();
        }   // end try
        catch (Exception ex) {}    // assume the store does not exist
    }   // end of loadAccount

    private void startSave() {
        // Only one save runs at a time; a Save pressed while the worker is alive is ignored.
        if (worker == null) {
            worker = new Thread(this);
            worker.start();
        }   // end if (worker == null)
    }   // end of startSave

    public void run() {
        saveAccount();
        // Cleared so that the next Save can start a new thread.
        worker = null;
    }   // end of run

    private void saveAccount() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(RECORD_STORE_NAME, true);
            byte[] buffer = new byte[2];
            // A new store gets five one-byte placeholders, so record IDs 1 to 5 exist before
            // setRecord writes into them.
            if (store.getNumRecords() == 0) {
                for (int i = 0; i < 5; i++) store.addRecord(buffer, 0, 1);
            }   // end if (store.getNumRecords() == 0)
            buffer[0] = (byte) getTypeIndex();
            store.setRecord(1, buffer, 0, 1);
            // getBytes here and new String in loadAccount both use the platform default encoding.
            buffer = getServer().getBytes();
            store.setRecord(3, buffer, 0, buffer.length);
            buffer = getUserId().getBytes();
            store.setRecord(4, buffer, 0, buffer.length);
            buffer = getPassword().getBytes();
            store.setRecord(5, buffer, 0, buffer.length);
            store.closeRecordStore();
        }   // end try
        catch (Exception ex) {
            ex.printStackTrace();
            try {
                if (store != null) store.closeRecordStore();
            } catch (Exception e) {}
            Alert dialog = new Alert("Login", "The account could not be saved", null, AlertType.ERROR);
            dialog.setTimeout(2000);
            midlet.showAlert(dialog, this);
        }   // end catch
    }   // end of saveAccount

    public String getUserId() {
        return userIdField.getString();
    }   // end of getUserId

    public String getPassword() {
        return passwordField.getString();
    }   // end of getPassword

    public int getTypeIndex() {
        return typeChoice.getSelectedIndex();
    }   // end of getTypeIndex

    public String getServer() {
        return serverField.getString();
    }   // end of getServer

    public int getPort() {
        // The port follows the selected type index through ports.
        return ports[getTypeIndex()];
    }   // end of getPort
}   // end class LoginScreen
