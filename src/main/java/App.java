/*
 * Names two games, bships and four, for the chat client, gives its title, and builds a new session
 * object for a game name, or returns null for any other name.
 */
import app.game.Battleship;
import app.four.FourGame;
import app.net.ChatConnection;
import app.chat.ChatClient;

public class App extends ChatClient {
    private static String gameNames[] = { "bships", "four" };



    public String getTitle() {
        return "MIMbships 1.3";
    }

    public String[] getGameNames() {
        return gameNames;
    }

    public ChatConnection createSession(String game) {
        ChatConnection c = null;

        if ("bships".equals(game)) {
            c = new Battleship();
        } else if ("four".equals(game)) {
            c = new FourGame();
        }

        return c;
    }

}
