package app.chat;

import app.net.FriendSource;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * User's friends, updated based on account info.
 */
class FriendList implements CommandListener {
    /** Client using the list. */
    private ChatClient midlet;
    /** List of the friends (first item is special). */
    private List friendsList;
    /** Counter for items (number of online friends). */
    private int onlineCount = 0;
    /** Counter for items (number of friends of unknown state). */
    private int unknownCount = 0;

    /** Fixed label for an item in {@link #friendsList} to chat with a new friend. */
    private static String NEW_FRIEND_LABEL = "[New friend...]";

    /** List of options for a single friend. */
    private List contactMenu;
    /** Where to return from contact menu. */
    private Displayable returnScreen;
    /** For {@link #returnScreen}, the friend selected in friend list. */
    private String selectedName;

    /** Fixed label for an option in {@link #contactMenu} to send a message to the specified friend. */
    private static String SEND_MSG_LABEL = "Send msg";
    /** Fixed label for an option in {@link #contactMenu} to chat with the specified friend. */
    private static String CHAT_LABEL = "Chat";
    /** Fixed label for an option in {@link #contactMenu} to immediately add specified friend. */
    private static String ADD_FRIEND_LABEL = "Add friend";
    /** Fixed label for an option in {@link #contactMenu} to remove specified friend. */
    private static String REMOVE_FRIEND_LABEL = "Remove friend";
    /** Fixed prefix for an option in {@link #contactMenu} to start a play with the specified friend. */
    private static String PLAY_PREFIX = "Play ";

    /** Dialog to ask for the username of a new friend or a player started offline. */
    private TextBox usernameBox;
    /** For {@link #usernameBox} 0=chat, 1=chat offline, 2=add friend. */
    private int usernameAction = 0;
    /** Where to return from {@link #usernameBox}. */
    private Displayable usernameReturn;

    /**
     * Creates a friends list.
     * 
     * @param midlet Client using the list.
     */
    FriendList(ChatClient midlet) {
        this.midlet = midlet;

        friendsList = new List("My friends", List.IMPLICIT);
        // Index 0 is always this fixed item. Friend entries start at index 1, and loadFriends
        // re-adds it after clearing.
        friendsList.append(NEW_FRIEND_LABEL, this.midlet.userAvatarActive);
        friendsList.addCommand(this.midlet.selectCommand);
        friendsList.addCommand(this.midlet.backCommand);
        friendsList.setCommandListener(this);

        contactMenu = new List("", List.IMPLICIT);
        contactMenu.addCommand(this.midlet.selectCommand);
        contactMenu.addCommand(this.midlet.backCommand);
        contactMenu.setCommandListener(this);

        usernameBox = new TextBox("Username", "", 16, TextField.ANY);
        usernameBox.addCommand(this.midlet.okCommand);
        usernameBox.addCommand(this.midlet.backCommand);
        usernameBox.setCommandListener(this);
    }   // end of constructor

    /** Removes all items from the specified list. */
    private void clearList(List list) {
        // Deletes from the end, so the remaining indices never shift during the loop.
        while (list.size() > 0) {
            list.delete(list.size()-1);
        }   // end while
    }   // end of clearList

    /** Shows the {@link #friendsList}. */
    void show() {
        midlet.display.setCurrent(friendsList);
    }   // end of show

    /**
     * Shows the {@link #contactMenu} for the selected friend and to return to specified context.
     * 
     * @param selectedName Username of the friend selected in {@link #friendsList} (non-null).
     * @param returnScreen Where to return from {@link #contactMenu} (non-null)
     */
    void showContactMenu(String selectedName, Displayable returnScreen) {
        this.selectedName = selectedName;
        this.returnScreen = returnScreen;

        contactMenu.setTitle(selectedName);
        clearList(contactMenu);
        // The menu is rebuilt on every call: four fixed options, then one "Play " option per name
        // from getGameNames.
        contactMenu.append(SEND_MSG_LABEL, midlet.composeIconNormal);
        contactMenu.append(CHAT_LABEL, midlet.chatsIconNormal);
        contactMenu.append(ADD_FRIEND_LABEL, midlet.userAvatarActive);
        contactMenu.append(REMOVE_FRIEND_LABEL, midlet.userAvatarDisabled);
        String[] names = midlet.getGameNames();
        for (int i = 0; i < names.length; i++) {
            contactMenu.append(PLAY_PREFIX+names[i], midlet.gameIconNormal);
        }   // end for
        midlet.display.setCurrent(contactMenu);
    }   // end of showContactMenu

    /**
     * Ask for a friend username, then perform the specified action (if not empty).
     * 
     * @param usernameAction Action to perform when OK is pressed (0=chat, 1=chat offline, 2=add friend).
     * @param usernameReturn source screen after action is performed (non-null).
     */
    void promptUsername(int usernameAction, Displayable usernameReturn) {
        // The box is emptied on every prompt, so an earlier entry never carries over.
        usernameBox.setString("");
        this.usernameAction = usernameAction;
        this.usernameReturn = usernameReturn;
        midlet.display.setCurrent(usernameBox);
    }   // end of promptUsername

    /**
     * Called when an action should be performed.
     * Depending on the source of the UI event, the appropriate processing is executed.
     * 
     * @param command  Command triggered by the action (non-null).
     * @param source  Screen that triggered the command (non-null).
     */
    public void commandAction(Command command, Displayable source) {
        if (source == friendsList) {
            if (command == midlet.selectCommand || command == List.SELECT_COMMAND) {
                int index = friendsList.getSelectedIndex();
                // This is the fixed first item, not a friend.
                if (index == 0) {
                    midlet.promptUsername(2, friendsList);
                }   // end if (index == 0) - can add new friend
                else {
                    // remove status suffix to restore the username
                    String sel = friendsList.getString(index);
                    // setEntry may append " (?)", so the username is the text before the first
                    // space. k > 0 also leaves a name starting with a space whole.
                    int k = sel.indexOf(' ');
                    if (k > 0)
                        sel = sel.substring(0, k);

                    showContactMenu(sel, friendsList);
                }   // end else (index == 0) - can add new friend
            }   // end if (command == SELECT_COMMAND)
            else if (command == midlet.backCommand) {
                midlet.showMainScreen();
            }   // end if (command == backCommand)
        }   // end if (source == friendsList)
        else if (source == contactMenu) {
            if (command == midlet.selectCommand || command == List.SELECT_COMMAND) {
                // Options are told apart by their label text. The fixed labels are tested first,
                // so they win over a game option with the same text.
                String cmd = contactMenu.getString(contactMenu.getSelectedIndex());
                if (SEND_MSG_LABEL.equals(cmd)) {
                    midlet.showChat(selectedName, null, returnScreen);
                }   // end if (SEND_MSG_LABEL.equals(cmd))
                else if (CHAT_LABEL.equals(cmd)) {
                    midlet.showChatHistory(selectedName, returnScreen);
                }   // end if (CHAT_LABEL.equals(cmd))
                else if (ADD_FRIEND_LABEL.equals(cmd)) {
                    // true asks to add the friend and false removes them. Either way a one-second
                    // alert is shown, then returnScreen.
                    midlet.sendSubscription(selectedName, true);
                    Alert dialog = new Alert("Friends",
                        "Asking "+selectedName+" to be a friend", null, AlertType.INFO);
                    dialog.setTimeout(1000);
                    midlet.showAlert(dialog, returnScreen);
                }   // end if (ADD_FRIEND_LABEL.equals(cmd))
                else if (REMOVE_FRIEND_LABEL.equals(cmd)) {
                    midlet.sendSubscription(selectedName, false);
                    Alert dialog = new Alert("Friends",
                        "Removing "+selectedName+" from friends", null, AlertType.INFO);
                    dialog.setTimeout(1000);
                    midlet.showAlert(dialog, returnScreen);
                }   // end if (REMOVE_FRIEND_LABEL.equals(cmd))
                else if (cmd.startsWith(PLAY_PREFIX)) {
                    String gameId = cmd.substring(PLAY_PREFIX.length());
                    midlet.requestGame(selectedName, gameId, returnScreen);
                }   // end if (cmd.startsWith(PLAY_PREFIX))
            }   // end if (command == SELECT_COMMAND)
            else if (command == midlet.backCommand) {
                midlet.display.setCurrent(returnScreen);
            }   // end if (command == backCommand)
        }   // end if (source == contactMenu)
        else if (source == usernameBox) {
            if (command == midlet.okCommand) {
                String s = usernameBox.getString();
                // An empty username does nothing, and the box stays on screen.
                if (s.length() < 1) return;
                if (usernameAction == 0)
                    midlet.showChat(s, null, usernameReturn);
                else if (usernameAction == 1)
                    midlet.showChatHistory(s, usernameReturn);
                else if (usernameAction == 2) {  // send subscription and go back to original screen
                    midlet.sendSubscription(s, true);
                    midlet.display.setCurrent(usernameReturn);
                }   // end else
            }   // end if (command == okCommand)
            else if (command == midlet.backCommand) {
                midlet.display.setCurrent(usernameReturn);
            }   // end if (command == backCommand)
        }   // end if (source == usernameBox)
    }   // end of commandAction

    /**
     * Sets the entire list of friends from the specified source.
     * 
     * @param friends  Friend names with statuses.
     */
    void loadFriends(FriendSource friends) {
        // The counters are reset together with the list. setEntry counts again while appending,
        // and updateFriends gets the fresh totals.
        clearList(friendsList);
        onlineCount = 0;
        unknownCount = 0;
        friendsList.append(NEW_FRIEND_LABEL, midlet.userAvatarActive);
        int len = friends.getCount();
        // getName and getStatus read the packet in order, so each pass takes the next friend.
        for (int i = 0; i < len; i++) {
            setEntry(-1, friends.getName(), (byte) friends.getStatus());
        }   // end for
        midlet.updateFriends(onlineCount, unknownCount);
    }   // end of loadFriends

    /**
     * Updates status of a specific friend.
     * The update can affect any number of entries with that name.
     * 
     * @param who User that needs status update.
     * @param status The new status.
     */
    void updateStatus(String who, byte status) {
        int whoLen = who.length();
        int size = friendsList.size();

        // Starts at 1 to skip the fixed new-friend item.
        for (int i = 1; i < size; i++) {
            String comp = friendsList.getString(i);

            // the entire first word is matched
            if (!comp.startsWith(who)) continue;
            // Only the whole first word matches. "bob" matches "bob" and "bob (?)", but not
            // "bobby".
            if (comp.length() != whoLen && comp.charAt(whoLen) != ' ') continue;

            // it could be the right one, let's set the status
            if (friendsList.getImage(i) == midlet.itemIconActive) {
                if (comp.length() == whoLen) onlineCount--;
                else unknownCount--;
            }   // end if (friendsList.getImage(i) == ...)
            setEntry(i, who, status);
        }   // end for i
        midlet.updateFriends(onlineCount, unknownCount);
    }   // end of updateStatus

    /**
     * Sets an entry at specified index (for internal use).
     * The image is set to match the status.
     * 
     * @param i Index of the item or -1 to append a new item.
     * @param who User to set.
     * @param status The new status.
     */
    private void setEntry(int i, String who, byte status) {
        // Status mapping: 1 gives an active icon and counts online. 3 adds " (?)" with a disabled
        // icon and is not counted. 4 gives an active icon plus " (?)" and counts unknown. Anything
        // else gives a disabled icon and the plain name.
        Image image = midlet.itemIconDisabled;
        switch (status) {
        case 1:
            image = midlet.itemIconActive;
            onlineCount++;
            break;
        case 3:
            // The space in this suffix is what commandAction cuts at and what updateStatus checks
            // for at charAt(whoLen).
            who += " (?)";
            break;
        case 4:
            image = midlet.itemIconActive;
            who += " (?)";
            unknownCount++;
            break;
        default:
            break;
        }   // end switch
        if (i >= 0) {
            friendsList.set(i, who, image);
        }   // end if (i >= 0)
        else {
            friendsList.append(who, image);
        }   // end else
    }   // end of setEntry
}   // end class FriendList
