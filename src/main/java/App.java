import app.game.Battleship;
import app.four.FourGame;
import app.net.ChatConnection;
import app.chat.ChatClient;

public class App extends ChatClient {
    private static String gameNames[] = { "bships", "four" };



    public String getHost() {
        return "MIMbships 1.3";
    }

    public String[] getUserNames() {
        return gameNames;
    }

    public ChatConnection createSession(String user) {
        ChatConnection c = null;

        if ("bships".equals(user)) {
            c = new Battleship();
        } else if ("four".equals(user)) {
            c = new FourGame();
        }

        return c;
    }

}
