package app.chat;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import app.net.ChatConnection;

/**
 * The main screen after login: friends, chats, the three game slots, a game with a random user
 * per game, and options.
 */
class GamesScreen extends List implements CommandListener {
    /** Client using the screen. */
    private ChatClient midlet;

    /** Index of the first slot item; "Friends" is 0 and "Chats" 1. */
    private final static int FIRST_SLOT = 2;
    /** Number of game slots, as in ChatClient. */
    private final static int SLOTS = 3;

    GamesScreen(ChatClient midlet) {
        super("", List.IMPLICIT);
        this.midlet = midlet;

        append("Friends", this.midlet.inboxIconNormal);
        append("Chats", this.midlet.chatsIconNormal);
        for (int i = 0; i < SLOTS; i++) {
            append("", null);
            refreshSlot(i);
        }   // end for
        // One "Play" item per game, then "Options" last.
        String[] names = this.midlet.getGameNames();
        for (int i = 0; i < names.length; i++) {
            append("Play "+names[i], this.midlet.gameIconNormal);
        }   // end for
        append("Options", this.midlet.optionsIconNormal);
        addCommand(this.midlet.selectCommand);
        addCommand(this.midlet.cancelCommand);
        setCommandListener(this);
    }   // end of constructor

    /** Shows the screen titled with the user ID. */
    void refresh(String userId) {
        setTitle(userId);
        midlet.display.setCurrent(this);
    }   // end of refresh

    /** Shows the screen with the slot selected. */
    void show(int slot) {
        setSelectedIndex(FIRST_SLOT+slot, true);
        midlet.display.setCurrent(this);
    }   // end of show

    /**
     * Redraws the slot's item, and tells every session how many other games wait for the
     * player's move.
     */
    void refreshSlot(int slot) {
        ConversationState state = midlet.getGameSlot(slot);
        String text;
        Image icon;
        // The order follows ChatClient: a session means a running game, invited an invitation,
        // requested a request the server registered.
        if (state.connection != null) {
            text = state.game+": "+state.opponent;
            icon = state.connection.isOwnTurn() ? midlet.gameIconActive : midlet.gameIconNormal;
        }   // end if (state.connection != null)
        else if (state.invited) {
            text = state.opponent+" invites to "+state.game;
            icon = midlet.itemIconActive;
        }   // end if (state.invited)
        else if (state.requested) {
            text = "waiting for "+state.opponent;
            icon = midlet.itemIconNormal;
        }   // end if (state.requested)
        else {
            text = "[free]";
            icon = midlet.itemIconDisabled;
        }   // end else
        set(FIRST_SLOT+slot, text, icon);

        for (int i = 0; i < SLOTS; i++) {
            ChatConnection conn = midlet.getGameSlot(i).connection;
            if (conn == null) continue;
            int n = 0;
            for (int j = 0; j < SLOTS; j++) {
                ChatConnection other = midlet.getGameSlot(j).connection;
                if (j != i && other != null && other.isOwnTurn()) n++;
            }   // end for j
            conn.setScreen(n);
        }   // end for i
    }   // end of refreshSlot

    /** Sets the Friends item from the friend counts. */
    void update(int online, int unknown) {
        set(0, "Friends", online > 0 ? midlet.inboxIconActive : midlet.inboxIconNormal);
    }   // end of update

    /** Sets the slot icon, active when color is not 0. */
    void setStatus(int slot, int color) {
        set(FIRST_SLOT+slot, getString(FIRST_SLOT+slot),
            color != 0 ? midlet.gameIconActive : midlet.gameIconNormal);
    }   // end of setStatus

    /** A game asks for the main screen at its slot, or for its opponent's contact menu. */
    void onSlotEvent(int slot, ChatConnection conn, boolean main) {
        if (main) {
            show(slot);
        }   // end if (main)
        else {
            midlet.showContactMenu(conn.getOpponentName(), midlet.display.getCurrent());
        }   // end else (main)
    }   // end of onSlotEvent

    public void commandAction(Command command, Displayable source) {
        int index = getSelectedIndex();
        int slot = index-FIRST_SLOT;
        String[] names = midlet.getGameNames();
        if (command == midlet.selectCommand || command == SELECT_COMMAND) {
            if (index == 0) {
                midlet.showInbox();
            }   // end if (index == 0)
            else if (index == 1) {
                midlet.refreshChat();
            }   // end if (index == 1)
            else if (slot < SLOTS) {
                ConversationState state = midlet.getGameSlot(slot);
                // A free slot or a request still waiting for the opponent does nothing.
                if (state.connection != null) {
                    state.connection.run();
                }   // end if (state.connection != null)
                else if (state.invited) {
                    midlet.openGameSlot(slot, false);
                }   // end if (state.invited)
            }   // end if (slot < SLOTS)
            else if (slot-SLOTS < names.length) {
                midlet.requestGame(".random", names[slot-SLOTS], this);
            }   // end if (slot-SLOTS < names.length)
            else {
                midlet.showOptions();
            }   // end else
        }   // end if (command == selectCommand || command == SELECT_COMMAND)
        else if (command == midlet.cancelCommand) {
            // Cancel acts on slot items only.
            if (slot >= 0 && slot < SLOTS) {
                if (midlet.getGameSlot(slot).connection != null) {
                    midlet.stopGame(slot);
                }   // end if (connection != null)
                else {
                    midlet.sendGameCancel(slot);
                }   // end else
            }   // end if (slot >= 0 && slot < SLOTS)
        }   // end if (command == cancelCommand)
    }   // end of commandAction
}   // end class GamesScreen
