package app.chat;

import app.net.ChatConnection;

/** One game slot of the client. */
class ConversationState {
  /** Index of the slot. */
  int slotId;
  /** The game, such as "bships". */
  String game;
  /** The opponent's name. */
  String opponent;
  /** Whether an invitation from the opponent waits. */
  boolean invited;
  /** The game session, while one runs. */
  ChatConnection connection;

  ConversationState() {
    invited = false;
    requested = false;
  }

  /** Clears the connection and both flags. */
  void reset() {
    // slotId, game and opponent are kept; only the connection and both flags go back to their
    // constructor values.
    connection = null;
    invited = false;
    requested = false;
  }

  /** Whether the server registered a request that waits for the opponent. */
  boolean requested;
}
