package app.net;

/** Receives the events of a game session: 0 ended, 2 turn changed, 3 main screen, 4 game screen. */
public interface SessionListener {
    void onSessionEvent(ChatConnection conn, int event);
}
