package app.chat;

import app.net.ChatConnection;

/** Open chat between client and one server. */
class ConversationState {
  /** Server-defined account id. */
  int contactId;
  /** Identification for the server. */
  String username;
  /** Identification to use internally. */
  String displayName;
  /** Whether the conversation is waiting. */
  boolean waiting;
  /** Established connection with the server. */
  ChatConnection connection;

  ConversationState() {
    waiting = false;
    loggedIn = false;
  }

  /** Clears the connection and both flags. */
  void reset() {
    // contactId, username and displayName are kept; only the connection and both flags go back to
    // their constructor values.
    connection = null;
    waiting = false;
    loggedIn = false;
  }

  boolean loggedIn;
}
